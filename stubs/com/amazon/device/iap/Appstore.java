// Stand-in for the Amazon Appstore's side of in-app purchasing (no part of the SDK): the app's
// catalogue (catalogue.properties beside this class), the receipts of its users, and the Receipt
// Verification Service that a back end asks. Every purchase is answered unpaid; only a test may
// set paid.
package com.amazon.device.iap;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class Appstore {
    /** false: the user pays nothing here; a test may set true. */
    public static volatile boolean paid = false;

    private static final Map<String, Receipt> RECEIPTS = new ConcurrentHashMap<>();
    private static final Map<String, String> OWNERS = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> FULFILLED = new ConcurrentHashMap<>();
    private static Properties catalogue;

    private Appstore() {
    }

    /** The Receipt Verification Service's answer for a user's receipt, or null for a receipt the user doesn't hold. */
    public static JSONObject verifyReceipt(String userId, String receiptId) throws JSONException {
        Receipt receipt = RECEIPTS.get(receiptId == null ? "" : receiptId);
        if (receipt == null || !OWNERS.get(receiptId).equals(userId)) {
            return null;
        }
        return receipt.toJSON().put("productType", product(receipt.getSku()).getProductType().name())
                .put("fulfilled", FULFILLED.containsKey(receiptId));
    }

    static synchronized Product product(String sku) {
        if (catalogue == null) {
            catalogue = new Properties();
            try (InputStream in = Appstore.class.getResourceAsStream("catalogue.properties")) {
                catalogue.load(in);
            } catch (Exception e) {
                throw new IllegalStateException("Appstore catalogue not read", e);
            }
        }
        String line = catalogue.getProperty(sku);
        if (line == null) {
            return null;
        }
        String[] field = line.split("\\|");
        return new Product(sku, ProductType.valueOf(field[0]), field[1], field[2], field[3]);
    }

    /** The Amazon user signed in on this device. */
    static UserData user(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("amazon-appstore", Context.MODE_PRIVATE);
        String userId = preferences.getString("userId", null);
        if (userId == null) {
            userId = "amzn1.account." + UUID.randomUUID();
            preferences.edit().putString("userId", userId).apply();
        }
        return new UserData(userId, "US");
    }

    static PurchaseResponse purchase(RequestId id, UserData user, String sku) {
        Product product = product(sku);
        if (product == null) {
            return new PurchaseResponse(id, PurchaseResponse.RequestStatus.INVALID_SKU, user, null);
        }
        if (!paid) {
            return new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, user, null);
        }
        Receipt receipt = new Receipt(UUID.randomUUID().toString(), sku, new Date());
        RECEIPTS.put(receipt.getReceiptId(), receipt);
        OWNERS.put(receipt.getReceiptId(), user.getUserId());
        return new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, user, receipt);
    }

    /** The user's entitlements and subscriptions, and the consumables not yet fulfilled. */
    static List<Receipt> receipts(String userId) {
        List<Receipt> receipts = new ArrayList<>();
        for (Receipt receipt : RECEIPTS.values()) {
            boolean fulfilledConsumable = FULFILLED.containsKey(receipt.getReceiptId())
                    && product(receipt.getSku()).getProductType() == ProductType.CONSUMABLE;
            if (OWNERS.get(receipt.getReceiptId()).equals(userId) && !fulfilledConsumable) {
                receipts.add(receipt);
            }
        }
        return receipts;
    }

    static void fulfil(String receiptId) {
        if (RECEIPTS.containsKey(receiptId)) {
            FULFILLED.put(receiptId, true);
        }
    }
}
