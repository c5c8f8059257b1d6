// Stand-in for the MRGS back end: the GDPR requests (the user's compliance by country, and the
// agreement's open and accept events). Both are asked before the app's secret is known, so unsigned.
package games.my.mrgs.server;

import org.json.JSONObject;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GDPRHandlers {
    /** The EU, the EEA and the UK: the countries under GDPR. */
    private static final Set<String> GDPR_COUNTRIES = new HashSet<>(Arrays.asList("AT", "BE", "BG", "HR", "CY",
            "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO",
            "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB"));
    private static final Map<String, JSONObject> AGREEMENTS = new ConcurrentHashMap<>();

    private GDPRHandlers() {
    }

    /** Sets the agreement of a project, as the back office does: its version and publisher. */
    public static void setAgreement(String projectId, int version, String publisher) throws Exception {
        AGREEMENTS.put(projectId, new JSONObject().put("agreement_version", version).put("publisher", publisher));
    }

    /** On each start of the server: agreements set before are forgotten. */
    static void register() {
        AGREEMENTS.clear();
        // the laws of the country that the device names, and the project's agreement (version 1 until set)
        MRGSServer.publicPath("/gdpr/compliance/", request -> {
            String country = request.param("country") == null ? "" : request.param("country").toUpperCase();
            JSONObject agreement = AGREEMENTS.getOrDefault(request.param("project_id"), new JSONObject());
            return new JSONObject()
                    .put("country", country)
                    .put("gdpr", GDPR_COUNTRIES.contains(country))
                    .put("pipa", country.equals("KR"))
                    .put("ccpa", country.equals("US"))
                    .put("coppa", country.equals("US"))
                    .put("agreement_version", agreement.optInt("agreement_version", 1))
                    .put("publisher", agreement.optString("publisher"));
        });
        // an event of the agreement dialog; the server keeps it (MRGSServer.received())
        MRGSServer.publicPath("/gdpr/event/", request -> {
            if (request.param("type") == null || request.param("project_id") == null) {
                throw new MRGSServer.HttpError(400, "event without type or project");
            }
            return new JSONObject().put("status", "OK");
        });
    }
}
