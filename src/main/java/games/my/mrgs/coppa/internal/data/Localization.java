package games.my.mrgs.coppa.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

/** The COPPA pages' texts in one language: an entry of the coppa/mrgscoppa_langs.json asset. */
public final class Localization {
    private final JSONObject json;
    private final String language;

    public Localization(JSONObject json) throws JSONException {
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
