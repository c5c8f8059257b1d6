package games.my.mrgs.billing.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the game gave with a purchase, kept on the device by sku from the launch of the purchase
 * until it succeeds: the developer payload, the user who bought and the promo code. GoogleBilling
 * and ValidatedBilling call it under their own names (savePayload/save, getPayload/
 * getDeveloperPayload, removePayload/remove, getUserIdForSku/getUserId).
 */
public final class PayloadStorageV2 {
    private static final String PREFERENCES = "mrgs.billing.payloads";

    public void save(String sku, String userId, String developerPayload, String promoCode) {
        try {
            JSONObject entry = new JSONObject().put("payload", developerPayload).put("userId", userId).put("promoCode", promoCode);
            preferences().edit().putString(sku, entry.toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void savePayload(String sku, String userId, String developerPayload, String promoCode) {
        save(sku, userId, developerPayload, promoCode);
    }

    public String getDeveloperPayload(String sku, String defaultValue) {
        return value(sku, "payload", defaultValue);
    }

    public String getPayload(String sku, String defaultValue) {
        return getDeveloperPayload(sku, defaultValue);
    }

    public String getUserId(String sku, String defaultValue) {
        return value(sku, "userId", defaultValue);
    }

    public String getUserIdForSku(String sku, String defaultValue) {
        return getUserId(sku, defaultValue);
    }

    /** The promo code, or null. */
    public String getPromoCode(String sku) {
        return value(sku, "promoCode", null);
    }

    public void remove(String sku) {
        preferences().edit().remove(sku).apply();
    }

    public void removePayload(String sku) {
        remove(sku);
    }

    private static String value(String sku, String name, String defaultValue) {
        String entry = preferences().getString(sku, null);
        try {
            JSONObject json = entry == null ? null : new JSONObject(entry);
            return json != null && json.has(name) ? json.getString(name) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
