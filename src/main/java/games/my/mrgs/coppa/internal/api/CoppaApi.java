package games.my.mrgs.coppa.internal.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.List;

/** The MRGS server's COPPA requests. */
public interface CoppaApi {
    /** Sends a parent's email and the child's birthday (Unix seconds, as text). */
    void createEmail(String email, String birthdayPosix, Callback<JSONObject> callback);

    /** Asks which of these emails the parents have accepted. */
    void checkEmail(List<String> emails, Callback<JSONArray> callback);
}
