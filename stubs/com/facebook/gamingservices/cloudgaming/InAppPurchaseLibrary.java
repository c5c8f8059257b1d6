// Stand-in for the Facebook SDK's cloud-gaming purchases (InAppPurchaseLibrary) and Facebook's side
// of them: the catalogue (catalogue.properties beside this class), the user's purchases on the
// device, and the check of a signed request that a back end makes. Every purchase is answered
// unpaid; only a test may set paid.
package com.facebook.gamingservices.cloudgaming;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No payment screen appears in purchase: the answer comes at once from the catalogue and paid,
 * where the SDK's cloud-gaming purchase waits for the user to pay.
 */
public final class InAppPurchaseLibrary {
    /** false: the user pays nothing here; a test may set true. */
    public static volatile boolean paid = false;

    private static final String PURCHASES = "facebook-cloud-purchases";
    /**
     * Signed requests live only in memory while purchases persist in SharedPreferences, so after a
     * restart verifySignedRequest returns null for purchases stored before it.
     */
    private static final Map<String, JSONObject> SIGNED = new ConcurrentHashMap<>();
    private static Properties catalogue;

    private InAppPurchaseLibrary() {
    }

    /** Facebook's check of a purchase's signed request: the purchase it signed, or null. */
    public static JSONObject verifySignedRequest(String signedRequest) {
        return signedRequest == null ? null : SIGNED.get(signedRequest);
    }

    public static void onReady(Context context, DaemonRequest.Callback callback) {
        answer(callback, new JSONObject());
    }

    public static void getCatalog(Context context, DaemonRequest.Callback callback) {
        JSONArray items = new JSONArray();
        try {
            for (String sku : catalogue().stringPropertyNames()) {
                String[] field = catalogue().getProperty(sku).split("\\|");
                items.put(new JSONObject().put("productID", sku).put("priceAmount", Double.parseDouble(field[0]))
                        .put("priceCurrencyCode", field[1]).put("price", "$" + field[0])
                        .put("title", field[2]).put("description", field[3]));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(callback, items);
    }

    public static void getPurchases(Context context, DaemonRequest.Callback callback) {
        JSONArray purchases = new JSONArray();
        for (Object purchase : purchases(context).getAll().values()) {
            try {
                JSONObject json = new JSONObject((String) purchase);
                if (!json.getBoolean("isConsumed")) {
                    purchases.put(json);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer(callback, purchases);
    }

    public static void purchase(Context context, String productID, String developerPayload, DaemonRequest.Callback callback) {
        String line = catalogue().getProperty(productID == null ? "" : productID);
        if (line == null) {
            fail(callback, 2581001, "Unknown product " + productID);
            return;
        }
        if (!paid) {
            fail(callback, 2581002, "The payment was not completed");
            return;
        }
        try {
            String[] field = line.split("\\|");
            JSONObject purchase = new JSONObject().put("productID", productID)
                    .put("paymentID", String.valueOf(Math.abs(UUID.randomUUID().getMostSignificantBits())))
                    .put("purchaseTime", System.currentTimeMillis() / 1000).put("purchaseToken", UUID.randomUUID().toString())
                    .put("developerPayload", developerPayload).put("isConsumed", false)
                    .put("purchasePrice", new JSONObject().put("amount", field[0]).put("currency", field[1]));
            String signedRequest = UUID.randomUUID() + "." + Base64.encodeToString(purchase.toString().getBytes("UTF-8"), Base64.NO_WRAP | Base64.URL_SAFE);
            purchase.put("signedRequest", signedRequest);
            SIGNED.put(signedRequest, purchase);
            purchases(context).edit().putString(purchase.getString("purchaseToken"), purchase.toString()).apply();
            answer(callback, purchase);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void consumePurchase(Context context, String purchaseToken, DaemonRequest.Callback callback) {
        String stored = purchases(context).getString(purchaseToken == null ? "" : purchaseToken, null);
        if (stored == null) {
            fail(callback, 2581005, "No purchase with this token");
            return;
        }
        try {
            purchases(context).edit().putString(purchaseToken, new JSONObject(stored).put("isConsumed", true).toString()).apply();
            answer(callback, new JSONObject().put("success", true));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SharedPreferences purchases(Context context) {
        return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
    }

    private static synchronized Properties catalogue() {
        if (catalogue == null) {
            catalogue = new Properties();
            try (InputStream in = InAppPurchaseLibrary.class.getResourceAsStream("catalogue.properties")) {
                catalogue.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("cloud-gaming catalogue not read", e);
            }
        }
        return catalogue;
    }

    private static void answer(DaemonRequest.Callback callback, JSONObject json) {
        post(callback, new GraphResponse(null, null, json.toString(), json));
    }

    private static void answer(DaemonRequest.Callback callback, JSONArray json) {
        post(callback, new GraphResponse(null, null, json.toString(), json));
    }

    private static void fail(DaemonRequest.Callback callback, int code, String message) {
        post(callback, new GraphResponse(null, null, new FacebookRequestError(code, "PAYMENT_ERROR", message)));
    }

    private static void post(DaemonRequest.Callback callback, GraphResponse response) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
    }
}
