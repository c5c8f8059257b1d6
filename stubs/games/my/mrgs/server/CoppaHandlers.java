// Stand-in for the MRGS back end: the COPPA requests (a parent's email for a child's account, and
// which of the emails the parents have confirmed). The parent's click in the email is confirm().
package games.my.mrgs.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CoppaHandlers {
    /** app id + "/" + email -> "pending" until the parent confirms, then "accepted". */
    private static final Map<String, String> EMAILS = new ConcurrentHashMap<>();

    private CoppaHandlers() {
    }

    /** The parent follows the link of the email that the app sent for this app. */
    public static void confirm(String appId, String email) {
        EMAILS.replace(appId + "/" + email, "accepted");
    }

    static void register() {
        // /coppa/APP_ID/email/ (email, birthday) and /coppa/APP_ID/check/ (emails, comma-joined)
        MRGSServer.path("/coppa/", request -> {
            if (request.path.endsWith("/email/")) {
                String email = request.param("email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || request.param("birthday") == null) {
                    throw new MRGSServer.HttpError(400, "a parent's email and the birthday are needed");
                }
                String status = EMAILS.merge(request.appId() + "/" + email, "pending", (old, created) -> old);
                return new JSONObject().put("email", email).put("status", status);
            }
            if (request.path.endsWith("/check/")) {
                JSONArray emails = new JSONArray();
                for (String email : request.param("emails") == null ? new String[0] : request.param("emails").split(",")) {
                    String status = EMAILS.getOrDefault(request.appId() + "/" + email, "unknown");
                    emails.put(new JSONObject().put("email", email).put("status", status));
                }
                return new JSONObject().put("emails", emails);
            }
            throw new MRGSServer.HttpError(404, "no COPPA request " + request.path);
        });
    }
}
