package mobile.etix.com.tututixscanner;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A loopback server that gives each route the answers a test lines up (the last one repeats) and
 * records the requests, for the status and error paths the stub services never take.
 */
public class ScriptedServer {

    private final HttpServer server;
    private final Map<String, Deque<String[]>> answers = new HashMap<>();
    /** "METHOD /path User-Agent body" of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ScriptedServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            requests.add(route + " " + exchange.getRequestHeaders().getFirst("User-Agent") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] answer;
            synchronized (answers) {
                Deque<String[]> queue = answers.get(route);
                answer = queue == null ? new String[]{"404", "{}"} : queue.size() > 1 ? queue.poll() : queue.peek();
            }
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            // An empty body is sent as none at all.
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public ScriptedServer answer(String route, int status, String body) {
        synchronized (answers) {
            answers.computeIfAbsent(route, r -> new ArrayDeque<>()).add(new String[]{String.valueOf(status), body});
        }
        return this;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
