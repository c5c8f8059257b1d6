/*
 * Turns the check reply's JSON array into the list of emails whose entry has the exact status
 * "accepted". from walks the array once, and the private constructor leaves it as the only way to
 * build one.
 */
package games.my.mrgs.coppa.internal.data;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The server's answer to an email check: the emails whose parent has accepted. */
public final class MRGSCheckEmailResult {
    private final List<String> acceptedEmails;

    private MRGSCheckEmailResult(List<String> acceptedEmails) {
        this.acceptedEmails = acceptedEmails;
    }

    public static MRGSCheckEmailResult from(JSONArray json) {
        List<String> accepted = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject entry = json.optJSONObject(i);
            // Entries that are not objects are skipped; an accepted entry without an "email" key
            // adds an empty string, since optString gives that.
            if (entry != null && "accepted".equals(entry.optString("status"))) {
                accepted.add(entry.optString("email"));
            }
        }
        return new MRGSCheckEmailResult(accepted);
    }

    public List<String> getAcceptedEmails() {
        return acceptedEmails;
    }
}
