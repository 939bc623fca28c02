/*
 * Runs a small JDK HttpServer that answers only GET and HEAD by matching the request path against
 * registered exact and prefix routes. Callers register handlers with onExact or onPrefix, then
 * call start, which binds the socket, creates a bounded daemon thread pool and sends every request
 * through dispatchRequest. dispatchRequest splits the path and query into an immutable
 * HttpRequestContext, tries exact routes before prefix routes, and turns unmatched paths and
 * handler exceptions into JSON 404 and 500 payloads. Routes sit in a copy-on-write list, so routes
 * added after start are seen by later requests. close stops the server and pool and resets the
 * port so start can run again.
 */
package io.github.garmerio.server.api.http;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bounded JDK {@link HttpServer} for optional loopback dashboards, serving GET/HEAD routes only.
 */
public final class EmbeddedHttpServer implements AutoCloseable {

    private final String threadPoolPrefix;

    public EmbeddedHttpServer(String threadPoolPrefix) {
        // A null or blank prefix falls back to "LeafHttp"; worker threads are then named prefix-1,
        // prefix-2 and so on.
        this.threadPoolPrefix = threadPoolPrefix == null || threadPoolPrefix.isBlank()
            ? "LeafHttp" : threadPoolPrefix.trim();
    }

    public record HttpRequestContext(
        String method,
        String rawPathAndQuery,
        String path,
        Map<String, String> queryParams,
        List<String> pathSegments
    ) {
        public HttpRequestContext {
            Objects.requireNonNull(method, "method");
            Objects.requireNonNull(rawPathAndQuery, "rawPathAndQuery");
            Objects.requireNonNull(path, "path");
            // Copying into a LinkedHashMap keeps the query's insertion order and cuts the context
            // off from later changes to the caller's map.
            queryParams = Collections.unmodifiableMap(new LinkedHashMap<>(Objects.requireNonNull(queryParams, "queryParams")));
            pathSegments = List.copyOf(Objects.requireNonNull(pathSegments, "pathSegments"));
        }

        public String queryParam(String key, String defaultValue) {
            return queryParams.getOrDefault(key, defaultValue);
        }

        public int queryInt(String key, int defaultValue) {
            // Missing or non-numeric values give the default, so "?limit=abc" with default 50
            // yields 50.
            return parseInt(queryParams.get(key), defaultValue);
        }
    }

    public record HttpResponsePayload(int statusCode, String contentType, byte[] body) {
        public HttpResponsePayload {
            Objects.requireNonNull(contentType, "contentType");
            Objects.requireNonNull(body, "body");
            // The array is cloned on the way in and on the way out of body(), so no caller can
            // change a payload's bytes. This is also why equals, hashCode and toString are
            // overridden: the record defaults would compare arrays by reference.
            body = body.clone();
        }

        @Override
        public byte[] body() {
            return body.clone();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o instanceof HttpResponsePayload that) {
                return statusCode == that.statusCode && contentType.equals(that.contentType)
                    && Arrays.equals(body, that.body);
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(statusCode, contentType);
            return 31 * result + Arrays.hashCode(body);
        }

        @Override
        public String toString() {
            return "HttpResponsePayload[statusCode=" + statusCode + ", contentType=" + contentType + ", body="
                + Arrays.toString(body) + "]";
        }

        public String bodyUtf8() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /**
         * A null body becomes "{}", so the response is still valid JSON.
         */
        public static HttpResponsePayload json(int statusCode, String jsonBody) {
            return new HttpResponsePayload(
                statusCode,
                "application/json; charset=utf-8",
                Objects.requireNonNullElse(jsonBody, "{}").getBytes(StandardCharsets.UTF_8)
            );
        }

        public static HttpResponsePayload html(int statusCode, String htmlBody) {
            return new HttpResponsePayload(
                statusCode,
                "text/html; charset=utf-8",
                Objects.requireNonNullElse(htmlBody, "").getBytes(StandardCharsets.UTF_8)
            );
        }

        public static HttpResponsePayload binary(int statusCode, String contentType, byte[] data) {
            // A null array becomes an empty body, but contentType is still checked for null by the
            // constructor.
            return new HttpResponsePayload(statusCode, contentType, Objects.requireNonNullElse(data, new byte[0]));
        }

        /**
         * Minimal Server-Sent Events frame body holding a single event.
         */
        public static HttpResponsePayload sse(String eventName, String dataJson) {
            String ev = eventName == null || eventName.isBlank() ? "message" : eventName.trim();
            // sse(null, null) gives "event: message\ndata: {}\n\n"; the blank line ends the event,
            // and dataJson goes onto a single data line as given.
            String payload = "event: " + ev + "\n"
                + "data: " + Objects.requireNonNullElse(dataJson, "{}") + "\n\n";
            return new HttpResponsePayload(
                200,
                "text/event-stream; charset=utf-8",
                payload.getBytes(StandardCharsets.UTF_8)
            );
        }
    }

    @FunctionalInterface
    public interface RouteHandler {
        HttpResponsePayload handle(HttpRequestContext ctx) throws Exception;
    }

    /**
     * For exact routes, prefix holds the whole path that must match.
     */
    private record RouteEntry(String prefix, boolean exactMatch, RouteHandler handler) {}

    private final List<RouteEntry> routes = new CopyOnWriteArrayList<>();
    private HttpServer httpServer;
    private ExecutorService httpExecutor;
    /**
     * Stays -1 whenever no server is bound.
     */
    private int boundPort = -1;

    public EmbeddedHttpServer onExact(String exactPath, RouteHandler handler) {
        Objects.requireNonNull(exactPath, "exactPath");
        Objects.requireNonNull(handler, "handler");
        routes.add(new RouteEntry(exactPath, true, handler));
        return this;
    }

    public EmbeddedHttpServer onPrefix(String pathPrefix, RouteHandler handler) {
        Objects.requireNonNull(pathPrefix, "pathPrefix");
        Objects.requireNonNull(handler, "handler");
        routes.add(new RouteEntry(pathPrefix, false, handler));
        return this;
    }

    /**
     * Once running, a second call returns the existing port and ignores the new arguments. Workers
     * are clamped to 1..8, so 0 gives 1 and 20 gives 8. A negative port becomes 0, which lets the
     * OS choose one.
     */
    public synchronized int start(String host, int port, int workerThreads) throws IOException {
        if (httpServer != null) {
            return boundPort;
        }
        String bindHost = host == null || host.isBlank() ? "127.0.0.1" : host.trim();
        int threads = Math.max(1, Math.min(8, workerThreads));
        AtomicInteger threadId = new AtomicInteger(1);
        httpExecutor = Executors.newFixedThreadPool(threads, r -> {
            Thread t = new Thread(r, threadPoolPrefix + "-" + threadId.getAndIncrement());
            // Daemon threads keep the pool from holding the JVM open.
            t.setDaemon(true);
            return t;
        });
        httpServer = HttpServer.create(new InetSocketAddress(bindHost, Math.max(0, port)), 32);
        httpServer.setExecutor(httpExecutor);
        httpServer.createContext("/", exchange -> {
            try {
                URI uri = exchange.getRequestURI();
                // The raw path and query keep their percent escapes, and parseQuery does not
                // decode them, so handlers see the encoded values.
                String pathAndQuery = uri.getRawPath() + (uri.getRawQuery() != null ? ("?" + uri.getRawQuery()) : "");
                HttpResponsePayload resp = dispatchRequest(exchange.getRequestMethod(), pathAndQuery);
                byte[] bodyBytes = resp.body();
                exchange.getResponseHeaders().set("Content-Type", resp.contentType());
                exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                // The length comes from the body bytes. In the JDK API a length of 0 selects
                // chunked encoding, so an empty body is sent chunked. HEAD sends -1 and no body.
                boolean headRequest = "HEAD".equalsIgnoreCase(exchange.getRequestMethod());
                exchange.sendResponseHeaders(resp.statusCode(), headRequest ? -1 : bodyBytes.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    if (!headRequest) {
                        os.write(bodyBytes);
                    }
                }
            } finally {
                // Closing in finally releases the exchange even when dispatch or the write throws.
                exchange.close();
            }
        });
        httpServer.start();
        // The port is read back so that binding to port 0 reports the port actually chosen.
        boundPort = httpServer.getAddress().getPort();
        return boundPort;
    }

    public synchronized boolean isRunning() {
        return httpServer != null;
    }

    public synchronized int boundPort() {
        return boundPort;
    }

    @Override
    public synchronized void close() {
        if (httpServer != null) {
            // stop(0) does not wait for exchanges in progress, and shutdownNow below interrupts
            // running handlers.
            httpServer.stop(0);
            httpServer = null;
        }
        if (httpExecutor != null) {
            httpExecutor.shutdownNow();
            httpExecutor = null;
        }
        boundPort = -1;
    }

    public HttpResponsePayload dispatchRequest(String method, String pathAndQuery) {
        // A null or blank method counts as GET, and case is ignored, so "post" becomes "POST" and
        // gets a 405.
        String reqMethod = method == null || method.isBlank() ? "GET" : method.toUpperCase(Locale.ROOT);
        if (!"GET".equals(reqMethod) && !"HEAD".equals(reqMethod)) {
            return HttpResponsePayload.json(405, "{\"error\":\"Method Not Allowed\"}");
        }
        String raw = Objects.requireNonNullElse(pathAndQuery, "/");
        int qIdx = raw.indexOf('?');
        String path = qIdx >= 0 ? raw.substring(0, qIdx) : raw;
        // A request of just "?a=1" has an empty path and is routed as "/".
        if (path.isEmpty()) {
            path = "/";
        }
        Map<String, String> query = qIdx >= 0 ? parseQuery(raw.substring(qIdx + 1)) : Map.of();
        List<String> segments = splitSegments(path);
        HttpRequestContext ctx = new HttpRequestContext(reqMethod, raw, path, query, segments);

        try {
            // Exact routes take precedence over prefix routes.
            for (RouteEntry r : routes) {
                if (r.exactMatch && r.prefix.equals(path)) {
                    return r.handler.handle(ctx);
                }
            }
            for (RouteEntry r : routes) {
                // The first matching prefix in registration order wins, not the longest one:
                // "/api" registered before "/api/v1" also catches "/api/v1/x". The match is a
                // plain string test, so "/api" also matches "/apiary".
                if (!r.exactMatch && path.startsWith(r.prefix)) {
                    return r.handler.handle(ctx);
                }
            }
            return HttpResponsePayload.json(404, "{\"error\":\"Not Found\",\"path\":\"" + escapeJson(path) + "\"}");
        } catch (Exception ex) {
            // String.valueOf turns a null exception message into the text "null".
            return HttpResponsePayload.json(500, "{\"error\":\"" + escapeJson(String.valueOf(ex.getMessage())) + "\"}");
        }
    }

    public static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> out = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isBlank()) {
            return out;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            // Requiring eq > 0 sends a pair with an empty key to the else branch, which stores the
            // whole pair as a key. "a=1&=x&flag" gives {a=1, =x=, flag=}. For a repeated key, the
            // later value overwrites the earlier one.
            if (eq > 0) {
                out.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            } else if (!pair.isBlank()) {
                out.put(pair.trim(), "");
            }
        }
        return out;
    }

    public static List<String> splitSegments(String path) {
        if (path == null || path.isBlank() || "/".equals(path)) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Empty pieces from leading, trailing or doubled slashes are dropped, so "/a//b/" gives
        // [a, b].
        for (String s : path.split("/")) {
            if (!s.isBlank()) {
                out.add(s);
            }
        }
        return out;
    }

    public static int parseInt(String s, int def) {
        if (s == null || s.isBlank()) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    public static String escapeJson(String s) {
        if (s == null) {
            return "";
        }
        // The backslash is replaced first so the backslashes added by the later replacements are
        // not doubled. Other control characters pass through unchanged.
        return s.replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("\n", "\\n")
            .replace("\r", "\\r");
    }
}
