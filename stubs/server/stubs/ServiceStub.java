// Stand-in for the ticketing/auth API and the scanner validation service, which can't be had here:
// a small HTTP server on the JDK's com.sun.net.httpserver that answers from its own state.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Users, passwords and ticket serials come from a data file (see accounts.txt beside this package).
 * Tokens live for the token lifetime given at start; each ticket remembers whether its holder is
 * inside and every scan made of it.
 */
public class ServiceStub {

    private static class Scan {
        boolean valid;
        String mode, timestamp, prevTimestamp, station, message;
        int num;
    }

    private static class Ticket {
        boolean inside;
        final List<Scan> history = new ArrayList<>();
    }

    private final HttpServer server;
    private final long tokenMillis;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Ticket> tickets = new HashMap<>();
    private final Map<String, String> tokenOwners = new HashMap<>();
    private final Map<String, Long> tokenExpiries = new HashMap<>();
    private final Map<String, String> apiKeyOwners = new HashMap<>();

    /**
     * Listens on 127.0.0.1 at the port (0 picks a free one) until stop().
     */
    public ServiceStub(int port, Path data, long tokenSeconds) throws IOException {
        this.tokenMillis = tokenSeconds * 1000;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].equals("user") && words.length == 3) {
                passwords.put(words[1], words[2]);
            } else if (words[0].equals("ticket") && words.length == 2) {
                tickets.put(words[1], new Ticket());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] answer;
        switch (route) {
            case "POST /v3/login":
                String user = header(exchange, "username");
                String password = header(exchange, "password");
                answer = password != null && password.equals(passwords.get(user))
                        ? newToken(user) : error(401, "invalidCredentials", "Wrong username or password");
                break;
            case "GET /v1/apikey/exchange":
                user = liveTokenOwner(exchange);
                answer = user == null ? error(401, "invalidToken", "The session has expired")
                        : apiKey(keyOf(user), header(exchange, "apiKeyType"));
                break;
            case "POST /v1/apikey/login":
                user = apiKeyOwners.get(header(exchange, "apiKey"));
                answer = user == null ? error(401, "invalidApiKey", "Unknown API key") : newToken(user);
                break;
            case "PUT /v1/apikey/refresh":
                user = apiKeyOwners.remove(header(exchange, "apiKey"));
                answer = user == null ? error(401, "invalidApiKey", "Unknown API key")
                        : apiKey(keyOf(user), header(exchange, "apiKeyType"));
                break;
            case "POST /v1/logout":
                String query = exchange.getRequestURI().getQuery();
                String token = query != null && query.startsWith("authentication=") ? query.substring(15) : null;
                tokenOwners.remove(token);
                answer = new String[]{"200", "{}"};
                break;
            case "PUT /v1/validate":
                user = liveTokenOwner(exchange);
                answer = user == null ? error(401, "invalidToken", "The session has expired") : validate(user, body);
                break;
            case "GET /v1/timestamp":
                answer = liveTokenOwner(exchange) == null ? error(401, "invalidToken", "The session has expired")
                        : new String[]{"200", "{\"timestamp\":" + quote(iso(new Date())) + "}"};
                break;
            case "GET /ticket/alive.jsp":
            case "GET /":
                answer = new String[]{"200", "OK"};
                break;
            default:
                answer = error(404, "other", "No such service");
        }
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * IN while the holder is outside and OUT while inside are valid, and move the holder; the other
     * two are invalid. The scan joins the ticket's history with the time the scanner sent.
     */
    private String[] validate(String station, String body) {
        Ticket ticket = tickets.get(field(body, "serial"));
        String mode = field(body, "mode");
        if (ticket == null) {
            return error(404, "invalidSerialNumber", "Unknown serial number");
        }
        if (!"IN".equals(mode) && !"OUT".equals(mode)) {
            return error(400, "modeIsRequired", "Scan mode IN or OUT is required");
        }
        boolean in = mode.equals("IN");
        Scan scan = new Scan();
        scan.valid = in != ticket.inside;
        String code = in ? (scan.valid ? "valid" : "alreadyValidated") : (scan.valid ? "scanOut" : "holderOutsideFacility");
        scan.message = in ? (scan.valid ? "Welcome in" : "Ticket already used to enter")
                : (scan.valid ? "Checked out" : "Holder is already outside");
        scan.mode = mode;
        scan.timestamp = field(body, "timestamp");
        scan.prevTimestamp = ticket.history.isEmpty() ? null : ticket.history.get(ticket.history.size() - 1).timestamp;
        scan.num = ticket.history.size() + 1;
        scan.station = station;
        if (scan.valid) {
            ticket.inside = in;
        }
        ticket.history.add(scan);

        StringBuilder history = new StringBuilder();
        for (Scan item : ticket.history) {
            history.append(history.length() == 0 ? "" : ",")
                    .append("{\"valid\":").append(item.valid)
                    .append(",\"mode\":").append(quote(item.mode))
                    .append(",\"timestamp\":").append(quote(item.timestamp))
                    .append(",\"prevTimestamp\":").append(quote(item.prevTimestamp))
                    .append(",\"num\":").append(item.num)
                    .append(",\"station\":").append(quote(item.station))
                    .append(",\"message\":").append(quote(item.message)).append("}");
        }
        return new String[]{"200", "{\"valid\":" + scan.valid + ",\"code\":" + quote(code)
                + ",\"message\":" + quote(scan.message) + ",\"msg\":" + quote(scan.message)
                + ",\"history\":[" + history + "]}"};
    }

    private String[] newToken(String user) {
        String token = UUID.randomUUID().toString();
        long expiry = System.currentTimeMillis() + tokenMillis;
        tokenOwners.put(token, user);
        tokenExpiries.put(token, expiry);
        return new String[]{"200", "{\"token\":" + quote(token) + ",\"expirationTime8601\":" + quote(iso(new Date(expiry))) + "}"};
    }

    private String[] apiKey(String key, String type) {
        return new String[]{"200", "{\"apiKey\":" + quote(key) + ",\"apiKeyType\":" + quote(type) + ",\"expiration\":null}"};
    }

    /**
     * The user's API key, made anew when the user has none.
     */
    private String keyOf(String user) {
        for (Map.Entry<String, String> entry : apiKeyOwners.entrySet()) {
            if (entry.getValue().equals(user)) {
                return entry.getKey();
            }
        }
        String key = UUID.randomUUID().toString();
        apiKeyOwners.put(key, user);
        return key;
    }

    private String liveTokenOwner(HttpExchange exchange) {
        String token = header(exchange, "authToken");
        Long expiry = tokenExpiries.get(token);
        return expiry != null && expiry > System.currentTimeMillis() ? tokenOwners.get(token) : null;
    }

    private static String[] error(int status, String code, String message) {
        return new String[]{String.valueOf(status),
                "{\"valid\":false,\"code\":" + quote(code) + ",\"message\":" + quote(message) + "}"};
    }

    private static String header(HttpExchange exchange, String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /**
     * A string field of a flat JSON object, or null.
     */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String iso(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Arguments: [port, 8080] [data file, stubs/server/accounts.txt] [token lifetime in seconds, 3600].
     */
    public static void main(String[] args) throws IOException {
        ServiceStub stub = new ServiceStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/accounts.txt"),
                args.length > 2 ? Long.parseLong(args[2]) : 3600);
        System.out.println("Stub services at " + stub.baseUrl());
    }
}
