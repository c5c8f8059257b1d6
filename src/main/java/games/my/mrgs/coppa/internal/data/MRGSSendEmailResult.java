package games.my.mrgs.coppa.internal.data;

import org.json.JSONObject;

/** The server's answer to a parent's email: the email and its status ("pending" until accepted). */
public final class MRGSSendEmailResult {
    private final String email;
    private final String status;

    private MRGSSendEmailResult(String email, String status) {
        this.email = email;
        this.status = status;
    }

    public static MRGSSendEmailResult from(JSONObject json) {
        return new MRGSSendEmailResult(json.optString("email"), json.optString("status"));
    }

    public String getEmail() {
        return email;
    }

    public String getStatus() {
        return status;
    }
}
