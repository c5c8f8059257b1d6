/*
 * Stands in for a store while none is installed, so every call answers with nothing or a failure.
 * Purchase and product requests log an error and build an MRGS error with code 1 from NO_STORE.
 * They then hand a failed result to the delegate later, on the UI thread. Availability checks
 * answer false, queries return empty values, and the other requests only log or do nothing.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Collections;
import java.util.List;

/**
 * The base of MRGSBilling until MRGService starts and the billing module installs the store of the
 * platform: no store is there, so requests are answered with an error.
 */
final class DefaultBilling extends MRGSBilling {
    private static final String NO_STORE = "no store yet, MRGService is not started.";

    /**
     * The lambdas read this field only when they run on the UI thread. A delegate set after the
     * request but before the post runs still gets the failure; with none set, the failure is
     * dropped.
     */
    private MRGSBillingDelegate delegate;

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
    }

    @Override
    public void buyItem(String productId) {
        // A purchase without a payload goes out with an empty developer payload, so the failed
        // result carries "" rather than null.
        buyItem(productId, "");
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.error("MRGSBilling#buyItem: " + NO_STORE);
        // The result is built before the post, from just the sku, since no store has loaded any
        // product data.
        BankPurchaseResult result = new BankPurchaseResult(productId, new BillingProduct(productId), noStore(), developerPayload);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveFailedPurchase(result);
            }
        });
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // An absent payload in the request becomes "", matching the one-argument overload.
        buyItem(request.getProductId(), request.getDeveloperPayload().orElse(""));
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // The callback is called at once on the caller's thread, not posted.
        callback.onAvailable(false);
    }

    @Override
    public String getBillingName() {
        return BILLING_UNKNOWN;
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        return Collections.emptyList();
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Returns null for every id, so callers must handle a missing product.
        return null;
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        return false;
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.error("MRGSBilling#openSubscriptionManager: " + NO_STORE);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.error("MRGSBilling#redeemPromoCode: " + NO_STORE);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.error("MRGSBilling#requestProductsInfo: " + NO_STORE);
        BankProductsResponse response = BankProductsResponse.newInstance(noStore());
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate != null) {
                delegate.onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.error("MRGSBilling#restoreTransaction: " + NO_STORE);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = delegate;
    }

    private static MRGSError noStore() {
        return MRGSBillingError.innerError("MRGSBilling: " + NO_STORE);
    }
}
