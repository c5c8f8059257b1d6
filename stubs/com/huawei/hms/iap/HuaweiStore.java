// Stand-in for AppGallery's side of HMS IAP (no part of the SDK): the app's catalogue
// (catalogue.properties beside this class), the purchases of the device's HUAWEI ID, and the
// purchase token check that a back end asks. Every payment is answered unpaid; only a test may
// set paid.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class HuaweiStore {
    /** Payment return codes: paid, failed (unpaid). */
    public static final int ORDER_STATE_SUCCESS = 0;
    public static final int ORDER_STATE_FAILED = -1;
    public static final int ORDER_PRODUCT_NOT_EXIST = 60001;
    public static final int ORDER_PRODUCT_OWNED = 60051;
    public static final int ORDER_PRODUCT_NOT_OWNED = 60052;

    /** false: the user pays nothing here; a test may set true. */
    public static volatile boolean paid = false;

    private static final Map<String, JSONObject> PURCHASES = new ConcurrentHashMap<>();
    private static Map<String, JSONObject> catalogue;
    private static KeyPair keys;

    private HuaweiStore() {
    }

    /** The Order service's check of a purchase token: the purchase's data, or null for an unknown token. */
    public static JSONObject verifyToken(String purchaseToken) throws JSONException {
        JSONObject purchase = PURCHASES.get(purchaseToken == null ? "" : purchaseToken);
        return purchase == null ? null : new JSONObject(purchase.toString());
    }

    /** Product id to its JSON; each line is "id=price type|price micros|currency|name|description". */
    static synchronized Map<String, JSONObject> catalogue() {
        if (catalogue == null) {
            Properties lines = new Properties();
            try (InputStream in = HuaweiStore.class.getResourceAsStream("catalogue.properties")) {
                lines.load(in);
                catalogue = new HashMap<>();
                for (String id : lines.stringPropertyNames()) {
                    String[] field = lines.getProperty(id).split("\\|");
                    long micros = Long.parseLong(field[1]);
                    NumberFormat price = NumberFormat.getCurrencyInstance(Locale.US);
                    price.setCurrency(Currency.getInstance(field[2]));
                    catalogue.put(id, new JSONObject().put("productId", id).put("priceType", Integer.parseInt(field[0]))
                            .put("microsPrice", micros).put("currency", field[2]).put("price", price.format(micros / 1e6))
                            .put("productName", field[3]).put("productDesc", field[4]));
                }
            } catch (Exception e) {
                throw new IllegalStateException("AppGallery catalogue not read", e);
            }
        }
        return catalogue;
    }

    /** The payment screen's result: a paid purchase of the product, or a failure. */
    static Intent pay(Context context, String productId, String developerPayload) {
        JSONObject product = catalogue().get(productId);
        if (!paid || product == null) {
            return new Intent().putExtra("returnCode", ORDER_STATE_FAILED).putExtra("errMsg", "The payment was not completed.");
        }
        try {
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject().put("productId", productId).put("kind", product.getInt("priceType"))
                    .put("orderId", "HW" + System.nanoTime()).put("purchaseToken", token).put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0).put("developerPayload", developerPayload).put("account", account(context))
                    .put("price", product.getLong("microsPrice") / 10000).put("currency", product.getString("currency"));
            PURCHASES.put(token, purchase);
            String data = purchase.toString();
            return new Intent().putExtra("returnCode", ORDER_STATE_SUCCESS).putExtra("inAppPurchaseData", data)
                    .putExtra("inAppDataSignature", sign(data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account's purchases of this price type not consumed, of one product or (null) all. */
    static List<JSONObject> owned(Context context, int priceType, String productId) {
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject purchase : PURCHASES.values()) {
            if (purchase.optString("account").equals(account(context)) && purchase.optInt("kind") == priceType
                    && !purchase.optBoolean("consumed") && (productId == null || productId.equals(purchase.optString("productId")))) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    /** Consumes the account's consumable of this token; false if it owns none. */
    static boolean consume(Context context, String purchaseToken) {
        JSONObject purchase = PURCHASES.get(purchaseToken == null ? "" : purchaseToken);
        if (purchase == null || !owned(context, 0, null).contains(purchase)) {
            return false;
        }
        try {
            purchase.put("consumed", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /** The data signed (SHA256WithRSA) with the app's IAP key. */
    static synchronized String sign(String data) {
        try {
            if (keys == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                keys = generator.generateKeyPair();
            }
            Signature signature = Signature.getInstance("SHA256WithRSA");
            signature.initSign(keys.getPrivate());
            signature.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The HUAWEI ID signed in on this device. */
    private static String account(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("huawei-appgallery", Context.MODE_PRIVATE);
        String account = preferences.getString("account", null);
        if (account == null) {
            account = UUID.randomUUID().toString();
            preferences.edit().putString("account", account).apply();
        }
        return account;
    }
}
