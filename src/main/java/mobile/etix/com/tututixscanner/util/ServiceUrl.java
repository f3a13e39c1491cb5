package mobile.etix.com.tututixscanner.util;

import okhttp3.HttpUrl;

/**
 * Where the service requests go. The system property scanner.serverUrl, a base URL such as
 * http://127.0.0.1:8080, sends every one of them to that server with its path and query unchanged;
 * without it each request goes to the host it names.
 */
public class ServiceUrl {

    public static final String PROPERTY = "scanner.serverUrl";

    public static HttpUrl route(HttpUrl url) {
        String base = System.getProperty(PROPERTY);
        if (base == null) {
            return url;
        }
        HttpUrl server = HttpUrl.get(base);
        return url.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
    }
}
