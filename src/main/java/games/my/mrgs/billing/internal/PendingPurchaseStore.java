package games.my.mrgs.billing.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import org.json.JSONObject;

/**
 * The purchases the MRGS server has validated, kept on the device by transaction id and user, so
 * that a purchase met again (a restore, a repeated update) is not sent for validation twice. The
 * stores call it under their own names: find/save, findTransaction/storeTransaction,
 * findPendingPurchase/savePendingPurchase, find/add.
 */
public final class PendingPurchaseStore {
    private static final String PREFERENCES = "mrgs.billing.pending_purchases";

    /** The validated purchase, or null. */
    public PendingPurchase find(String transactionId, String userId) {
        String json = preferences().getString(key(transactionId, userId), null);
        try {
            return json == null ? null : new PendingPurchase(new JSONObject(json));
        } catch (Exception e) {
            MRGSLog.error("PendingPurchaseStore: stored purchase not read", e);
            return null;
        }
    }

    public void save(PendingPurchase purchase) {
        try {
            preferences().edit().putString(key(purchase.getTransactionId(), purchase.getUserId()), purchase.toJson().toString()).apply();
        } catch (Exception e) {
            MRGSLog.error("PendingPurchaseStore: purchase not stored", e);
        }
    }

    public PendingPurchase findTransaction(String transactionId, String userId) {
        return find(transactionId, userId);
    }

    public void storeTransaction(PendingPurchase purchase) {
        save(purchase);
    }

    public PendingPurchase findPendingPurchase(String transactionId, String userId) {
        return find(transactionId, userId);
    }

    public void savePendingPurchase(PendingPurchase purchase) {
        save(purchase);
    }

    public void add(PendingPurchase purchase) {
        save(purchase);
    }

    private static String key(String transactionId, String userId) {
        return transactionId + "/" + userId;
    }

    private static SharedPreferences preferences() {
        return MRGService.getAppContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
