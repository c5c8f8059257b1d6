// Stand-in for the sign-in services of the social dialogs (Mail.ru Connect and Mail.ru OAuth,
// My.com OAuth, Twitter's OAuth 1.0a), which can't be reached here: a local HTTP server on
// 127.0.0.1 where the one local test user signs in at once. A request for https://HOST/PATH comes
// to it as /HOST/PATH (the setting mcsocial.auth.url points the app here); the codes and tokens it
// gives are kept in memory and checked when they come back.
package com.my.mcsocial.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SignInServer {
    /** The system property that points the app at this server. */
    public static final String PROPERTY = "mcsocial.auth.url";
    public static final String USER_ID = "7700000001";
    public static final String USER_NAME = "local.tester";
    static final int TOKEN_SECONDS = 24 * 3600;

    private HttpServer mServer;
    // code or token -> the client id (consumer key for Twitter) it was given to, and more
    private final Map<String, String[]> mCodes = new HashMap<>();
    private final Map<String, String> mAccessTokens = new HashMap<>();
    private final Map<String, String> mRefreshTokens = new HashMap<>();
    private final Map<String, String[]> mRequestTokens = new HashMap<>();

    /** Starts on a free port and returns the URL that the setting takes. */
    public String start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** Where a request for a service URL goes with the setting given: BASE/HOST/PATH. */
    public static String local(String base, String url) {
        return base + "/" + url.substring(url.indexOf("://") + 3);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        String client = basicClient(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = 200;
        String type = "application/json";
        String body;
        try {
            synchronized (this) {
                if (path.endsWith("/oauth/authorize")) {
                    // Mail.ru Connect: the token comes in the redirect's fragment
                    String[] tokens = issue(params.get("client_id"));
                    redirect(exchange, params.get("redirect_uri") + "#access_token=" + tokens[0] + "&token_type=bearer&expires_in="
                            + TOKEN_SECONDS + "&refresh_token=" + tokens[1] + "&x_mailru_vid=" + USER_ID);
                    return;
                } else if (path.endsWith("/login") || path.endsWith("/oauth2/")) {
                    // Mail.ru OAuth and My.com: a code for the token endpoint
                    String code = newToken();
                    mCodes.put(code, new String[]{require(params, "client_id"), require(params, "redirect_uri")});
                    String state = params.get("state");
                    redirect(exchange, params.get("redirect_uri") + "?code=" + code + (state == null ? "" : "&state=" + encode(state)));
                    return;
                } else if (path.endsWith("/token")) {
                    body = token(params, client);
                } else if (path.endsWith("/userinfo") || path.endsWith("/check")) {
                    if (!mAccessTokens.containsKey(params.get("access_token"))) throw new Refused("invalid_token");
                    body = new JSONObject().put("user_id", USER_ID).put("username", USER_NAME).toString();
                } else if (path.endsWith("/oauth/request_token")) {
                    String token = newToken();
                    mRequestTokens.put(token, new String[]{require(params, "oauth_consumer_key"), require(params, "oauth_callback"), newToken()});
                    type = "text/plain";
                    body = "oauth_token=" + token + "&oauth_token_secret=" + newToken() + "&oauth_callback_confirmed=true";
                } else if (path.endsWith("/oauth/authenticate")) {
                    String[] request = mRequestTokens.get(params.get("oauth_token"));
                    if (request == null) throw new Refused("invalid_token");
                    redirect(exchange, request[1] + "?oauth_token=" + params.get("oauth_token") + "&oauth_verifier=" + request[2]);
                    return;
                } else if (path.endsWith("/oauth/access_token")) {
                    String[] request = mRequestTokens.remove(params.get("oauth_token"));
                    if (request == null || !request[0].equals(params.get("oauth_consumer_key")) || !request[2].equals(params.get("oauth_verifier")))
                        throw new Refused("invalid_verifier");
                    type = "text/plain";
                    body = "oauth_token=" + USER_ID + "-" + issue(request[0])[0] + "&oauth_token_secret=" + newToken()
                            + "&user_id=" + USER_ID + "&screen_name=" + USER_NAME;
                } else {
                    status = 404;
                    body = "{\"error\":\"not_found\"}";
                }
            }
        } catch (Refused | JSONException e) {
            status = 400;
            body = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The token endpoint: an authorization code (given to the client that authenticates) or a refresh token. */
    private String token(Map<String, String> params, String client) throws Refused, JSONException {
        String[] tokens;
        if ("authorization_code".equals(params.get("grant_type"))) {
            String[] code = mCodes.remove(params.get("code"));
            if (code == null || !code[0].equals(client)) throw new Refused("invalid_grant");
            tokens = issue(code[0]);
        } else if ("refresh_token".equals(params.get("grant_type"))) {
            // a new access token; the refresh token stays
            String clientId = mRefreshTokens.get(params.get("refresh_token"));
            if (clientId == null || !clientId.equals(params.get("client_id"))) throw new Refused("invalid_grant");
            tokens = new String[]{newToken(), params.get("refresh_token")};
            mAccessTokens.put(tokens[0], clientId);
        } else {
            throw new Refused("unsupported_grant_type");
        }
        return new JSONObject().put("access_token", tokens[0]).put("refresh_token", tokens[1])
                .put("expires_in", TOKEN_SECONDS).put("token_type", "bearer").toString();
    }

    /** A new access token and refresh token for the client. */
    private String[] issue(String clientId) throws Refused {
        if (clientId == null || clientId.isEmpty()) throw new Refused("invalid_client");
        String[] tokens = {newToken(), newToken()};
        mAccessTokens.put(tokens[0], clientId);
        mRefreshTokens.put(tokens[1], clientId);
        return tokens;
    }

    private static String require(Map<String, String> params, String name) throws Refused {
        String value = params.get(name);
        if (value == null || value.isEmpty()) throw new Refused("invalid_request");
        return value;
    }

    private static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static String basicClient(String header) {
        if (header == null || !header.startsWith("Basic ")) return null;
        String credentials = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        return credentials.substring(0, credentials.indexOf(':'));
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static class Refused extends Exception {
        Refused(String error) {
            super(error);
        }
    }
}
