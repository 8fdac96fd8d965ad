/*
 * The shared plumbing of the stand-in servers (stubs.app.AppServer, stubs.chat.ChatServer): a JDK
 * HttpServer on 127.0.0.1 with a daemon executor, each request read and recorded (method, path,
 * query, headers, body, query and form values), routed under the server's lock, and answered in
 * JSON or HTML, with an HttpError's status, or 500 when routing fails otherwise.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

public abstract class LoopbackHttp<R extends LoopbackHttp.Request> {

    /** One request as received; form holds the query and the form-encoded body. */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** The body as text; "" for a multipart one. */
        public final String body;
        public final Map<String, String> form = new LinkedHashMap<>();

        protected Request(HttpExchange exchange, byte[] bytes) {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(k, v.get(0)));
            String contentType = headers.get("Content-Type");
            body = contentType != null && contentType.startsWith("multipart/") ? "" : new String(bytes, StandardCharsets.UTF_8);
            parseForm(query, form);
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, form);
            }
        }
    }

    public static final class HttpError extends RuntimeException {
        public final int status;

        public HttpError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    protected final Gson gson = new GsonBuilder().serializeNulls().create();
    private final BiFunction<HttpExchange, byte[], R> reader;
    private final List<R> requests = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private ExecutorService executor;

    protected LoopbackHttp(BiFunction<HttpExchange, byte[], R> reader) {
        this.reader = reader;
    }

    /** Starts on the given loopback port (0: a free one), its threads named threadName. */
    protected synchronized void open(int port, String threadName) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, threadName);
            thread.setDaemon(true);
            return thread;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public synchronized void stop() {
        if (http != null) http.stop(0);
        if (executor != null) executor.shutdownNow();
        http = null;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public List<R> requests() {
        return new ArrayList<>(requests);
    }

    /** The answer to a request, under the server's lock: JSON of it, a String as HTML, null as 204. */
    protected abstract Object route(R request, byte[] body);

    /** The answer that tells of a failed request. */
    protected abstract Object error(HttpError error);

    /** Answers an exchange that is neither recorded nor routed (true); false for all the others. */
    protected boolean bypass(HttpExchange exchange) throws IOException {
        return false;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (bypass(exchange)) return;
            byte[] body = exchange.getRequestBody().readAllBytes();
            R request = reader.apply(exchange, body);
            requests.add(request);
            Object answer;
            int status = 200;
            try {
                synchronized (this) {
                    answer = route(request, body);
                }
            } catch (HttpError e) {
                status = e.status;
                answer = error(e);
            }
            reply(exchange, status, answer);
        } catch (RuntimeException e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    protected void reply(HttpExchange exchange, int status, Object answer) throws IOException {
        if (answer == null) {
            exchange.sendResponseHeaders(204, -1);
        } else if (answer instanceof String) {
            send(exchange, status, "text/html; charset=utf-8", ((String) answer).getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, status, "application/json; charset=utf-8", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Sends status and body, with contentType unless it is null. */
    protected static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) exchange.getResponseBody().write(body);
    }

    public static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
