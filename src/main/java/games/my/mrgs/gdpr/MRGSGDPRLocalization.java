package games.my.mrgs.gdpr;

import org.json.JSONException;
import org.json.JSONObject;

/** The dialog's texts in one language: an entry of the mrgsgdpr_langs.json asset. */
public final class MRGSGDPRLocalization {
    private final JSONObject json;
    private final String language;

    public MRGSGDPRLocalization(JSONObject json) throws JSONException {
        this.json = json;
        this.language = json.getString("language");
    }

    public String getLanguage() {
        return language;
    }

    public JSONObject toJson() {
        return json;
    }
}
