package games.my.mrgs.gdpr.internal;

import org.json.JSONObject;

/** The agreement dialog's texts in one language ("accept", "cancel", "advertising"). */
public final class Localization {
    private final JSONObject json;

    Localization(JSONObject json) {
        this.json = json;
    }

    /** The text of this key, or the fallback when the language has none. */
    public String get(String key, String fallback) {
        String text = json.optString(key);
        return text.isEmpty() ? fallback : text;
    }
}
