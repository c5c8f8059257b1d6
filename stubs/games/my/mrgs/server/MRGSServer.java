// Stand-in for the MRGS back end (a game's server that can't be had here): a local HTTP server on
// 127.0.0.1 that checks each request's signature and hands it to the handler of its action or path.
package games.my.mrgs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import games.my.mrgs.internal.MRGSDefine;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * start() listens on a free port and returns it; stop() ends it. Requests to /sdk/APP_ID/ (what
 * MRGSTransferManager sends) go to the handler of their "action"; any other path to the handler
 * whose path prefix matches it. Each area writes its handlers in a file of its own beside this one
 * and registers them with one line in registerHandlers().
 */
public final class MRGSServer {

    /** Answers one kind of request with the JSON object sent back (status 200). */
    public interface Handler {
        JSONObject handle(Request request) throws JSONException;
    }

    /** Thrown by a handler to answer with an HTTP error status and {"error": message}. */
    public static final class HttpError extends RuntimeException {
        final int status;

        public HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Answers an unsigned GET or HEAD of a path (a file, a tracking link) with its bytes; null: 404. */
    public interface FileHandler {
        byte[] get(Request request);
    }

    /** Thrown by a handler to send the browser on to another URL (status 302). */
    public static final class Redirect extends RuntimeException {
        final String location;

        public Redirect(String location) {
            super(location);
            this.location = location;
        }
    }

    private static final Map<String, FileHandler> FILES = new ConcurrentHashMap<>();
    private static final Map<String, Handler> ACTIONS = new ConcurrentHashMap<>();
    private static final Map<String, Handler> PATHS = new ConcurrentHashMap<>();
    private static final Map<String, Handler> PUBLIC_PATHS = new ConcurrentHashMap<>();
    private static final Map<String, String> APPS = new ConcurrentHashMap<>();
    private static final List<Request> RECEIVED = Collections.synchronizedList(new ArrayList<>());
    private static HttpServer server;

    private MRGSServer() {
    }

    /** The one line per area. */
    private static void registerHandlers() {
        CoreHandlers.register();
        BillingHandlers.register();
        OneStoreFacebookMyGamesHandlers.register();
        AdsHandlers.register();
        ServerDataHandlers.register();
        GDPRHandlers.register();
        CoppaHandlers.register();
        AuthHandlers.register();
    }

    public static void action(String action, Handler handler) {
        ACTIONS.put(action, handler);
    }

    public static void path(String pathPrefix, Handler handler) {
        PATHS.put(pathPrefix, handler);
    }

    /** A path that the server answers without a signature (asked before the app's secret is known). */
    public static void publicPath(String pathPrefix, Handler handler) {
        PUBLIC_PATHS.put(pathPrefix, handler);
    }

    /** Unsigned paths, as a CDN serves them (answered with an ETag of the bytes' MD5). */
    public static void files(String pathPrefix, FileHandler handler) {
        FILES.put(pathPrefix, handler);
    }

    /** Makes the server know an app and its secret, as the MRGS back office does. */
    public static void addApp(String appId, String secret) {
        APPS.put(appId, secret);
    }

    /** Starts on a free port of 127.0.0.1 (if not running) and returns the port. */
    public static synchronized int start() throws IOException {
        if (server == null) {
            registerHandlers();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", MRGSServer::serve);
            server.start();
        }
        return server.getAddress().getPort();
    }

    /** The URL to give the mrgs.host setting. */
    /** The secret of an app that addApp gave the server, or null. */
    static String secret(String appId) {
        return appId == null ? null : APPS.get(appId);
    }

    public static String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        RECEIVED.clear();
    }

    /** The requests that passed the signature check, in order. */
    public static List<Request> received() {
        synchronized (RECEIVED) {
            return new ArrayList<>(RECEIVED);
        }
    }

    private static void serve(HttpExchange exchange) throws IOException {
        for (Map.Entry<String, FileHandler> entry : FILES.entrySet()) {
            if (exchange.getRequestURI().getPath().startsWith(entry.getKey())) {
                serveFile(exchange, entry.getValue());
                return;
            }
        }
        int status = 200;
        JSONObject answer;
        try {
            Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    read(exchange.getRequestBody()));
            Handler publicHandler = null;
            for (Map.Entry<String, Handler> entry : PUBLIC_PATHS.entrySet()) {
                if (request.path.startsWith(entry.getKey())) {
                    publicHandler = entry.getValue();
                }
            }
            String secret = publicHandler != null ? null : APPS.get(request.query("app_id"));
            if (secret == null && publicHandler == null) {
                throw new HttpError(403, "unknown app");
            }
            String signed = request.signedQuery + (request.body.isEmpty() ? "" : "&" + request.body)
                    + "&" + MRGSDefine.SERVER_ENCRYPT + "&" + secret;
            if (publicHandler == null && !md5(signed).equals(request.query("hash"))) {
                throw new HttpError(403, "bad signature");
            }
            Handler handler = publicHandler != null ? publicHandler : request.path.startsWith("/sdk/") ? ACTIONS.get(request.query("action")) : null;
            for (Map.Entry<String, Handler> entry : PATHS.entrySet()) {
                if (handler == null && request.path.startsWith(entry.getKey())) {
                    handler = entry.getValue();
                }
            }
            if (handler == null) {
                throw new HttpError(404, "no handler for " + request.path + " " + request.query("action"));
            }
            RECEIVED.add(request);
            answer = handler.handle(request);
        } catch (Redirect e) {
            status = 302;
            answer = new JSONObject();
            exchange.getResponseHeaders().add("Location", e.location);
        } catch (HttpError e) {
            status = e.status;
            answer = error(e.getMessage());
        } catch (Exception e) {
            status = 500;
            answer = error(String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void serveFile(HttpExchange exchange, FileHandler handler) throws IOException {
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(), "");
        RECEIVED.add(request);
        byte[] bytes = handler.get(request);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (bytes != null) {
            exchange.getResponseHeaders().add("ETag", "\"" + md5(bytes) + "\"");
        }
        exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null || head ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (bytes != null && !head) {
                out.write(bytes);
            }
        }
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(String text) {
        return md5(text.getBytes(StandardCharsets.UTF_8));
    }

    static String md5(byte[] bytes) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }

    /** A request as the server got it: path, query and form params (decoded), raw body. */
    public static final class Request {
        public final String path;
        public final String body;
        public final Map<String, String> query;
        public final Map<String, String> form;
        final String signedQuery;

        Request(String path, String rawQuery, String body) {
            this.path = path;
            this.body = body;
            String raw = rawQuery == null ? "" : rawQuery;
            int hash = raw.lastIndexOf("&hash=");
            this.signedQuery = hash < 0 ? raw : raw.substring(0, hash);
            this.query = parseForm(raw);
            this.form = body.startsWith("{") ? Collections.emptyMap() : parseForm(body);
        }

        public String query(String name) {
            return query.get(name);
        }

        /** A form param (nested ones as "product[price]"), else a query param. */
        public String param(String name) {
            String value = form.get(name);
            return value != null ? value : query.get(name);
        }

        public String action() {
            return query.get("action");
        }

        public String appId() {
            return query.get("app_id");
        }

        /** The body as a JSON object (for JSON posts). */
        public JSONObject json() throws JSONException {
            return new JSONObject(body);
        }

        private static Map<String, String> parseForm(String form) {
            Map<String, String> params = new LinkedHashMap<>();
            for (String pair : form.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
                params.merge(key, value, (a, b) -> a + "," + b);
            }
            return params;
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (Exception e) {
                return text;
            }
        }
    }
}
