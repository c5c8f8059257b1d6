// Stand-in for the Galaxy Store's side of Samsung IAP (no part of the SDK): the app's items
// (catalogue.properties beside this class), the purchases of the device's Samsung account, and the
// receipt check that a back end asks. Every payment is answered unpaid; only a test may set paid.
package com.samsung.android.sdk.iap.lib;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class GalaxyStore {
    /** The payment was not completed. */
    public static final int IAP_ERROR_COMMON = -1002;
    public static final int IAP_ERROR_ALREADY_PURCHASED = -1003;
    public static final int IAP_ERROR_PRODUCT_DOES_NOT_EXIST = -1005;

    /** false: the user pays nothing here; a test may set true. */
    public static volatile boolean paid = false;

    private static final Map<String, JSONObject> PURCHASES = new ConcurrentHashMap<>();
    private static Map<String, JSONObject> catalogue;

    private GalaxyStore() {
    }

    /** The store's receipt check: the purchase and whether it is paid, or null for an unknown purchase id. */
    public static JSONObject verifyReceipt(String purchaseId) throws JSONException {
        JSONObject purchase = PURCHASES.get(purchaseId == null ? "" : purchaseId);
        return purchase == null ? null : new JSONObject().put("itemId", purchase.getString("mItemId"))
                .put("paymentId", purchase.getString("mPaymentId")).put("status", "true");
    }

    /** Item id to the item's JSON, in the catalogue's order; each line is "id=type|consumable|price|currency|name|description". */
    public static synchronized Map<String, JSONObject> catalogue() {
        if (catalogue == null) {
            Properties lines = new Properties();
            try (InputStream in = GalaxyStore.class.getResourceAsStream("catalogue.properties")) {
                lines.load(in);
                catalogue = new LinkedHashMap<>();
                for (String id : lines.stringPropertyNames()) {
                    String[] field = lines.getProperty(id).split("\\|");
                    NumberFormat price = NumberFormat.getCurrencyInstance(Locale.US);
                    price.setCurrency(Currency.getInstance(field[3]));
                    catalogue.put(id, new JSONObject().put("mItemId", id).put("mType", field[0])
                            .put("mConsumableYN", Boolean.parseBoolean(field[1])).put("mItemPrice", Double.parseDouble(field[2]))
                            .put("mItemPriceString", price.format(Double.parseDouble(field[2]))).put("mCurrencyCode", field[3])
                            .put("mItemName", field[4]).put("mItemDesc", field[5]));
                }
            } catch (Exception e) {
                throw new IllegalStateException("Galaxy Store catalogue not read", e);
            }
        }
        return catalogue;
    }

    /** A new paid purchase of the item by the device's account, or the error code that refuses it. */
    public static Object pay(Context context, String itemId, String passThroughParam) throws JSONException {
        JSONObject item = catalogue().get(itemId);
        if (item == null) {
            return IAP_ERROR_PRODUCT_DOES_NOT_EXIST;
        }
        if (!item.getBoolean("mConsumableYN") && !owned(context, itemId).isEmpty()) {
            return IAP_ERROR_ALREADY_PURCHASED;
        }
        if (!paid) {
            return IAP_ERROR_COMMON;
        }
        JSONObject purchase = new JSONObject(item.toString()).put("account", account(context))
                .put("mPurchaseId", UUID.randomUUID().toString()).put("mPaymentId", "TPMTID" + System.nanoTime())
                .put("mPurchaseDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()))
                .put("mPassThroughParam", passThroughParam).put("mVerifyUrl", "");
        PURCHASES.put(purchase.getString("mPurchaseId"), purchase);
        return purchase;
    }

    /** The account's purchases not consumed, of one item or (null) all. */
    public static List<JSONObject> owned(Context context, String itemId) {
        List<JSONObject> owned = new ArrayList<>();
        for (JSONObject purchase : PURCHASES.values()) {
            if (purchase.optString("account").equals(account(context)) && !purchase.optBoolean("consumed")
                    && (itemId == null || itemId.equals(purchase.optString("mItemId")))) {
                owned.add(purchase);
            }
        }
        return owned;
    }

    /** Consumes the account's consumable purchase; false if it has none of this id. */
    public static boolean consume(Context context, String purchaseId) throws JSONException {
        JSONObject purchase = PURCHASES.get(purchaseId);
        if (purchase == null || !purchase.getBoolean("mConsumableYN") || !owned(context, null).contains(purchase)) {
            return false;
        }
        purchase.put("consumed", true);
        return true;
    }

    /** The Samsung account signed in on this device. */
    private static String account(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("galaxy-store", Context.MODE_PRIVATE);
        String account = preferences.getString("account", null);
        if (account == null) {
            account = UUID.randomUUID().toString();
            preferences.edit().putString("account", account).apply();
        }
        return account;
    }
}
