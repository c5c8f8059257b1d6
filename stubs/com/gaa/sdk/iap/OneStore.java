// Stand-in for ONE store's side of in-app purchasing (no part of the SDK): the app's catalogue
// (catalogue.properties beside this class), the user's purchases on the device, and the receipt
// check that a back end asks for. Every purchase is answered unpaid; only a test may set paid.
package com.gaa.sdk.iap;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class OneStore {
    /** false: the user pays nothing here; a test may set true. */
    public static volatile boolean paid = false;

    static final String MARKET_CODE = "MKT_ONE";
    private static final String PURCHASES = "onestore-purchases";
    /**
     * Signatures are random UUIDs kept only in memory while purchases persist in
     * SharedPreferences, so after a restart verifyReceipt returns null for receipts stored before
     * it, unlike a store-signed receipt.
     */
    private static final Map<String, String> SIGNATURES = new ConcurrentHashMap<>();
    private static Properties catalogue;

    private OneStore() {
    }

    /** The store's check of a receipt: the purchase it signed, or null. */
    public static JSONObject verifyReceipt(String data, String signature) {
        try {
            JSONObject purchase = new JSONObject(data);
            String signed = SIGNATURES.get(purchase.optString("purchaseToken"));
            return signed != null && signed.equals(signature) ? purchase : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A catalogue product as the SDK describes it, or null. */
    static ProductDetail product(String productId) throws JSONException {
        String line = catalogue().getProperty(productId == null ? "" : productId);
        if (line == null) {
            return null;
        }
        String[] field = line.split("\\|");
        return new ProductDetail(new JSONObject().put("productId", productId).put("type", field[0])
                .put("priceAmountMicros", field[1]).put("priceCurrencyCode", field[2]).put("title", field[3]));
    }

    static IapResult purchase(Context context, PurchaseFlowParams params, List<PurchaseData> purchases) throws JSONException {
        ProductDetail product = product(params.productId);
        if (product == null) {
            return new IapResult(4, "The product is not on sale: " + params.productId);
        }
        if (!paid) {
            return new IapResult(9, "The payment was not completed");
        }
        String token = UUID.randomUUID().toString();
        JSONObject data = new JSONObject().put("orderId", "ONE-" + Math.abs(UUID.randomUUID().getMostSignificantBits()))
                .put("packageName", context.getPackageName()).put("productId", params.productId)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseToken", token)
                .put("developerPayload", params.developerPayload).put("purchaseState", 0)
                .put("acknowledgeState", 0).put("quantity", params.quantity);
        String signature = UUID.randomUUID().toString();
        SIGNATURES.put(token, signature);
        store(context, product.getType(), data, signature);
        purchases.add(new PurchaseData(data.toString(), signature));
        return new IapResult(0, "OK");
    }

    /** The user's purchases of a type ("inapp", "subscription") that are not consumed. */
    static List<PurchaseData> purchases(Context context, String type) throws JSONException {
        List<PurchaseData> result = new ArrayList<>();
        for (Object value : preferences(context).getAll().values()) {
            JSONObject stored = new JSONObject((String) value);
            if (stored.getString("type").equals(type)) {
                result.add(new PurchaseData(stored.getString("data"), stored.getString("signature")));
            }
        }
        return result;
    }

    static boolean consume(Context context, PurchaseData purchase) {
        if (purchase == null || !preferences(context).contains(purchase.getPurchaseToken())) {
            return false;
        }
        preferences(context).edit().remove(purchase.getPurchaseToken()).apply();
        return true;
    }

    static boolean acknowledge(Context context, PurchaseData purchase) throws JSONException {
        String stored = purchase == null ? null : preferences(context).getString(purchase.getPurchaseToken(), null);
        if (stored == null) {
            return false;
        }
        JSONObject json = new JSONObject(stored);
        store(context, json.getString("type"), new JSONObject(json.getString("data")).put("acknowledgeState", 1), json.getString("signature"));
        return true;
    }

    private static void store(Context context, String type, JSONObject data, String signature) throws JSONException {
        preferences(context).edit().putString(data.getString("purchaseToken"), new JSONObject().put("type", type)
                .put("data", data.toString()).put("signature", signature).toString()).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PURCHASES, Context.MODE_PRIVATE);
    }

    private static synchronized Properties catalogue() {
        if (catalogue == null) {
            catalogue = new Properties();
            try (InputStream in = OneStore.class.getResourceAsStream("catalogue.properties")) {
                catalogue.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("ONE store catalogue not read", e);
            }
        }
        return catalogue;
    }
}
