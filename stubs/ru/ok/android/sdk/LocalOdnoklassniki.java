// Stand-in for Odnoklassniki's servers (OAuth and the REST API), which can't be reached here: one
// local test user with friends; tokens, shared links and app invites kept in memory.
package ru.ok.android.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers sign-in, token refresh and REST calls in process from the fixed USERS table and static
 * maps that last only as long as the process, where the real Odnoklassniki service answers over
 * the network; call returns the response JSON as text, or an error object when the access token is
 * unknown, belongs to another application key or has expired.
 */
final class LocalOdnoklassniki {
    private static final long ACCESS_TOKEN_LIFETIME_MS = 30L * 60 * 1000;
    private static final String[] PICTURES = {"pic50x50", "pic128x128", "pic190x190", "pic640x480"};

    // uid, first name, last name, gender, birthday, city, whether a friend; the first one is the local user
    private static final String[][] USERS = {
            {"570000000001", "Local", "Tester", "male", "1990-05-20", "Moscow", "0"},
            {"570000000002", "Anna", "Friend", "female", "1992-01-15", "Kazan", "1"},
            {"570000000003", "Boris", "Friend", "male", "03-08", "Samara", "1"},
            {"570000000004", "Clara", "Friend", "female", "", "Omsk", "1"},
            {"570000000005", "Dmitry", "Stranger", "male", "1980-11-02", "Tver", "0"},
    };

    // token -> application key, and for access tokens the time it expires
    private static final Map<String, String> accessTokens = new HashMap<>();
    private static final Map<String, Long> expiries = new HashMap<>();
    private static final Map<String, String> refreshTokens = new HashMap<>();
    private static final List<String> links = new ArrayList<>();

    private LocalOdnoklassniki() {
    }

    /** Signs the local user in to the application: {access token, refresh token}. */
    static synchronized String[] authorize(String appKey) {
        String refresh = newToken();
        refreshTokens.put(refresh, appKey);
        return new String[]{issue(appKey), refresh};
    }

    /** A new access token for a refresh token that the application was given, else null. */
    static synchronized String refresh(String appKey, String refreshToken) {
        return appKey.equals(refreshTokens.get(refreshToken)) ? issue(appKey) : null;
    }

    static synchronized String call(Map<String, String> params) {
        String token = params.get("access_token");
        Long expiry = expiries.get(token);
        if (token == null || !params.get("application_key").equals(accessTokens.get(token)) || expiry < System.currentTimeMillis())
            return error(102, "PARAM_SESSION_EXPIRED : Session expired");
        try {
            switch (params.get("method")) {
                case "users.getCurrentUser":
                    return user(USERS[0]).toString();
                case "users.getInfo":
                    JSONArray users = new JSONArray();
                    for (String uid : ids(params.get("uids"))) {
                        String[] user = find(uid);
                        if (user != null) users.put(user(user));
                    }
                    return users.toString();
                case "friends.get":
                    JSONArray friends = new JSONArray();
                    for (String[] user : USERS) {
                        if (user[6].equals("1")) friends.put(user[0]);
                    }
                    return friends.toString();
                case "share.addLink":
                    if (params.get("linkUrl") == null)
                        return error(100, "PARAM : Missing required parameter linkUrl");
                    links.add(params.get("linkUrl"));
                    return new JSONObject().put("object_id", String.valueOf(links.size())).toString();
                case "friends.appInvite":
                    int count = 0;
                    JSONArray errors = new JSONArray();
                    for (String uid : ids(params.get("uids"))) {
                        String[] user = find(uid);
                        if (user != null && user[6].equals("1")) count++;
                        else errors.put(new JSONObject().put("uid", uid));
                    }
                    return new JSONObject().put("count", count).put("errors", errors).toString();
                default:
                    return error(3, "METHOD : Method not found");
            }
        } catch (JSONException e) {
            return error(1, "UNKNOWN : " + e.getMessage());
        }
    }

    private static String issue(String appKey) {
        String token = newToken();
        accessTokens.put(token, appKey);
        expiries.put(token, System.currentTimeMillis() + ACCESS_TOKEN_LIFETIME_MS);
        return token;
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static List<String> ids(String list) {
        return list == null || list.isEmpty() ? new ArrayList<String>() : Arrays.asList(list.split(","));
    }

    private static String[] find(String uid) {
        for (String[] user : USERS) {
            if (user[0].equals(uid)) return user;
        }
        return null;
    }

    private static JSONObject user(String[] user) throws JSONException {
        JSONObject json = new JSONObject().put("uid", user[0]).put("first_name", user[1]).put("last_name", user[2])
                .put("name", user[1] + " " + user[2]).put("gender", user[3])
                .put("location", new JSONObject().put("city", user[5]).put("country", "RUSSIAN_FEDERATION"));
        if (!user[4].isEmpty()) json.put("birthday", user[4]);
        for (String picture : PICTURES) {
            // Picture fields are built from the uid and size on a host under the reserved .example
            // domain, so no real image sits behind them; for example, pic128x128 for uid
            // 570000000002 ends in /570000000002/128x128.jpg.
            json.put(picture, "https://ok.example/i/" + user[0] + "/" + picture.substring(3) + ".jpg");
        }
        return json;
    }

    private static String error(int code, String message) {
        return "{\"error_code\":" + code + ",\"error_msg\":\"" + message + "\",\"error_data\":null}";
    }
}
