package games.my.mrgs.gdpr.internal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the MRGS server says about the user's region: the laws that apply (GDPR, PIPA, CCPA,
 * COPPA), the country, the publisher and the current agreement version.
 */
public final class ComplianceInfo {
    private final JSONObject json;

    ComplianceInfo(JSONObject json) {
        this.json = json;
    }

    public boolean isUnderGDPR() {
        return json.optBoolean("gdpr");
    }

    public boolean isUnderPIPA() {
        return json.optBoolean("pipa");
    }

    public boolean isUnderCCPA() {
        return json.optBoolean("ccpa");
    }

    public boolean isUnderCOPPA() {
        return json.optBoolean("coppa");
    }

    public String getCountry() {
        return json.optString("country", null);
    }

    public String getPublisher() {
        return json.optString("publisher", null);
    }

    /** The version of the agreement now in force; 1 when the server gives none. */
    int getAgreementVersion() {
        return json.optInt("agreement_version", 1);
    }

    static ComplianceInfo fromJson(String text) throws JSONException {
        return new ComplianceInfo(new JSONObject(text));
    }

    String toJson() {
        return json.toString();
    }

    @Override
    public String toString() {
        return "ComplianceInfo" + json;
    }
}
