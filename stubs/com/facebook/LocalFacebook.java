// Stand-in for Facebook's servers (the login service and the Graph API), which can't be reached
// here: one local test user with friends, and the app requests and wall posts made through them,
// kept in memory. GraphRequest, LoginManager and WebDialog go through it.
package com.facebook;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalFacebook {
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;

    // id, first name, last name, whether the user plays the game; the first one is the local user
    private static final String[][] USERS = {
            {"100000000000001", "Local", "Tester", "1"},
            {"100000000000002", "Anna", "Friend", "1"},
            {"100000000000003", "Boris", "Friend", "1"},
            {"100000000000004", "Clara", "Friend", "1"},
            {"100000000000005", "Dmitry", "Friend", "0"},
    };
    private static final String ME = USERS[0][0];

    private static final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private static final List<JSONObject> posts = new ArrayList<>();
    private static String issuedToken;
    private static long lastId = 200000000000000L;

    private LocalFacebook() {
    }

    /** Signs the local test user in and issues a new token. */
    public static synchronized AccessToken logIn() {
        // Each log-in replaces the one token that answer accepts, so a token issued earlier stops
        // working at once.
        issuedToken = UUID.randomUUID().toString().replace("-", "");
        return new AccessToken(issuedToken, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
    }

    /** Revokes the token issued last. */
    public static synchronized void logOut() {
        // The SDK's own log-out only forgets the token on the device; here answer rejects it from
        // now on with error 190.
        issuedToken = null;
    }

    static synchronized GraphResponse answer(GraphRequest request) {
        if (request.accessToken == null)
            return error(request, 104, "An access token is required to request this resource.");
        if (!request.accessToken.getToken().equals(issuedToken) || request.accessToken.isExpired())
            return error(request, 190, "Invalid OAuth access token.");
        try {
            JSONObject answer = route(request);
            return answer == null ? error(request, 2500, "Unknown path components: /" + request.graphPath)
                    : new GraphResponse(request, null, answer.toString(), answer);
        } catch (GraphError e) {
            return error(request, e.code, e.getMessage());
        } catch (JSONException e) {
            return error(request, 1, e.getMessage());
        }
    }

    private static JSONObject route(GraphRequest request) throws JSONException, GraphError {
        String[] path = request.graphPath.split("/");
        String node = "me".equals(path[0]) ? ME : path[0];
        String edge = path.length == 2 ? path[1] : null;
        Bundle params = request.parameters;
        String fields = params.getString("fields", "id,name");
        HttpMethod method = request.httpMethod;
        if (path.length > 2) return null;
        if (node.isEmpty() && method == HttpMethod.GET) {
            JSONObject result = new JSONObject();
            for (String id : params.getString("ids", "").split(","))
                result.put(id, user(userRow(id), fields));
            return result;
        }
        if (requests.containsKey(node) && edge == null) {
            if (method == HttpMethod.GET) return requests.get(node);
            if (method == HttpMethod.DELETE) {
                requests.remove(node);
                return new JSONObject().put("success", true);
            }
            return null;
        }
        String[] row = userRow(node);
        if (edge == null) return method == HttpMethod.GET ? user(row, fields) : null;
        if (!row[0].equals(ME))
            throw new GraphError(200, "(#200) The user hasn't authorized the application to perform this action");
        if ("friends".equals(edge) && method == HttpMethod.GET) {
            // Graph lists only the friends who use the app.
            JSONArray data = new JSONArray();
            for (int i = 1; i < USERS.length; i++)
                if ("1".equals(USERS[i][3])) data.put(user(USERS[i], fields));
            // Graph also sends paging and a summary with the friend count; this answer carries
            // data only.
            return new JSONObject().put("data", data);
        }
        if ("apprequests".equals(edge) && method == HttpMethod.GET) {
            // The requests that the user has received.
            JSONArray data = new JSONArray();
            for (JSONObject r : requests.values()) {
                JSONArray to = r.getJSONArray("to");
                for (int i = 0; i < to.length(); i++)
                    if (ME.equals(to.getString(i))) data.put(r);
            }
            return new JSONObject().put("data", data);
        }
        if ("apprequests".equals(edge) && method == HttpMethod.POST) return sendRequest(params);
        if ("feed".equals(edge) && method == HttpMethod.POST) {
            String message = params.getString("message", "");
            String link = params.getString("link", "");
            if (message.isEmpty() && link.isEmpty())
                throw new GraphError(100, "(#100) Missing message or attachment");
            JSONObject post = new JSONObject().put("id", ME + "_" + (++lastId)).put("message", message)
                    .put("link", link).put("name", params.getString("name", ""))
                    .put("caption", params.getString("caption", "")).put("description", params.getString("description", ""))
                    .put("picture", params.getString("picture", ""));
            posts.add(post);
            return new JSONObject().put("id", post.getString("id"));
        }
        return null;
    }

    /**
     * A request goes to the ids in "to"; without them, to every friend that the "filters"
     * parameter offers (app_users or app_non_users), as if the user had picked them all.
     */
    private static JSONObject sendRequest(Bundle params) throws JSONException, GraphError {
        JSONArray to = new JSONArray();
        String toParam = params.getString("to", "");
        if (!toParam.isEmpty()) {
            for (String id : toParam.split(",")) to.put(userRow(id.trim())[0]);
        } else {
            String filter = params.getString("filters", "");
            for (int i = 1; i < USERS.length; i++) {
                boolean plays = "1".equals(USERS[i][3]);
                if (!("app_users".equals(filter) && !plays) && !("app_non_users".equals(filter) && plays))
                    to.put(USERS[i][0]);
            }
        }
        if (to.length() == 0) throw new GraphError(100, "(#100) No recipients");
        String id = String.valueOf(++lastId);
        // created_time is Unix seconds here, where Graph gives an ISO 8601 date string.
        requests.put(id, new JSONObject().put("id", id).put("from", user(USERS[0], "id,name")).put("to", to)
                .put("message", params.getString("message", "")).put("data", params.getString("data", ""))
                .put("created_time", new Date().getTime() / 1000));
        return new JSONObject().put("request", id).put("to", to);
    }

    private static String[] userRow(String id) throws GraphError {
        for (String[] row : USERS)
            if (row[0].equals(id)) return row;
        throw new GraphError(803, "(#803) Some of the aliases you requested do not exist: " + id);
    }

    private static JSONObject user(String[] row, String fields) throws JSONException {
        JSONObject user = new JSONObject();
        for (String field : fields.split(",")) {
            switch (field.trim()) {
                case "id": user.put("id", row[0]); break;
                case "name": user.put("name", row[1] + " " + row[2]); break;
                case "first_name": user.put("first_name", row[1]); break;
                case "last_name": user.put("last_name", row[2]); break;
                // Unknown fields are dropped silently; Graph answers a field that doesn't exist
                // with error 100.
                default: break;
            }
        }
        return user;
    }

    private static GraphResponse error(GraphRequest request, int code, String message) {
        // Every error is typed OAuthException here, while Graph uses other types, such as
        // GraphMethodException, for some of its errors.
        return new GraphResponse(request, null, new FacebookRequestError(code, "OAuthException", message));
    }

    private static final class GraphError extends Exception {
        final int code;

        GraphError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
