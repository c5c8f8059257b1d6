/*
 * Defines the public billing API that each store implementation provides, plus two final
 * operations shared by all of them. getInstance lazily creates one BillingWrapper and returns that
 * same object on every call. checkPromoCode checks its input, then asks the server asynchronously
 * and reports through a callback, while notifyMRGSAboutConsume builds a request map and hands it
 * to the transfer manager's sending buffer. The abstract methods cover purchasing, product info,
 * restore, promo codes, availability and setting the delegate.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.io.IOException;
import java.util.List;

/**
 * Base class of the billing implementations; the shared instance is a {@link BillingWrapper}.
 */
public abstract class MRGSBilling {
    //Billing available strings
    public static final String BILLING_GOOGLE = "google";
    public static final String BILLING_AMAZON = "amazon";
    public static final String BILLING_HUAWEI = "huawei";
    public static final String BILLING_SAMSUNG = "samsung";
    public static final String BILLING_ONE_STORE = "onestore";
    public static final String BILLING_CATAPPULT = "catappult";
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";
    public static final String BILLING_UNKNOWN = "unknown";

    /**
     * Volatile so the double-checked lock in getInstance never hands another thread a reference
     * before the BillingWrapper it points to is fully published.
     */
    private volatile static MRGSBilling instance;

    /**
     * The first null check avoids locking once the instance exists; the second, inside the lock,
     * stops two threads that both saw null from creating two wrappers.
     */
    public static MRGSBilling getInstance() {
        if (instance == null) {
            synchronized (MRGSBilling.class) {
                if (instance == null)
                    instance = new BillingWrapper();
            }
        }
        return instance;
    }

    /**
     * This method allows to check the user PromoCode.
     *
     * @param promoCode user promo code
     * @param resultCallback callback receiving whether the code is valid, or an error
     */
    public final void checkPromoCode(final String promoCode, final BiConsumer<Boolean, MRGSError> resultCallback) {
        // Checked with Preconditions.checkNotNull before anything else, since every outcome below
        // is reported through this callback.
        Preconditions.checkNotNull(resultCallback, "Callback cannot be null");
        // Both early returns call the callback on the caller's thread with false and an error, and
        // send no request.
        if (!MRGService.getInstance().isInitialized()) {
            resultCallback.accept(false, MRGSBillingError.innerError("MRGService is not initialized."));
            return;
        }
        if (MRGSStringUtils.isEmpty(promoCode)) {
            resultCallback.accept(false, MRGSBillingError.innerError("PromoCode cannot be null or empty"));
            return;
        }
        TransferManager.requestAsync(BillingUtils.createPromoCodeRequest(promoCode), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MRGSLog.error("MRGSBilling#checkPromoCode onFailure", e);
                resultCallback.accept(false, MRGSBillingError.innerError(e.getMessage()));
            }

            @Override
            public void onResponse(Call call, HttpResponse response) {
                // A successful HTTP status still needs the body parsed; if parsing throws, the
                // result is false with the exception message as the error.
                if (response.isSuccessful()) {
                    try {
                        final boolean isValid = BillingUtils.isPromoCodeValid(response.body());
                        resultCallback.accept(isValid, null);
                    } catch (Exception e) {
                        MRGSLog.error("MRGSBilling#checkPromoCode failed onResponse", e);
                        resultCallback.accept(false, MRGSBillingError.innerError(e.getMessage()));
                    }
                } else {
                    // A non-success status becomes an error built by BillingUtils from the
                    // response, with false as the result.
                    resultCallback.accept(false, BillingUtils.invalidPromoCode(response));
                }
            }
        });
    }

    public abstract void autoRestoreTransactions(boolean autoRestore);

    public abstract void buyItem(String productId);
    public abstract void buyItem(String productId, String developerPayload);
    public abstract void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest mrgsBankPurchaseRequest);
    public abstract void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback);

    public abstract String getBillingName();

    public abstract List<MRGSBillingProduct> getLoadedProducts();

    /**
     * Tells MRGS that the purchase was consumed by queueing a "BankFinishReceipt" request.
     *
     * @param billingName value sent as the transaction identifier
     * @param transactionId identificator of transaction for current purchase
     */
    public final void notifyMRGSAboutConsume(final String billingName, final String transactionId) {
        // An empty or null argument is only logged, and the method returns with nothing queued;
        // there is no callback, so callers cannot see the failure.
        MRGSLog.function(true);
        if (MRGSStringUtils.isEmpty(billingName)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(transactionId)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
            return;
        }
        // The map has three sections: GET names the server action, POST holds the body fields, and
        // SENDING_PARAMS sets the SEND_NOW and SECURE flags to true. The request is queued rather
        // than sent here, so this method returns before the server is reached.
        MRGSMap virtualData = new MRGSMap();
        virtualData.put("GET", new MRGSMap("action", "BankFinishReceipt"));
        MRGSMap postParams = new MRGSMap();
        postParams.put("transactionIdentifier", billingName);
        postParams.put("transactionId", transactionId);
        postParams.put("platform", "Android");
        virtualData.put("POST", postParams);
        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        virtualData.put("SENDING_PARAMS", sendingParams);
        MRGSTransferManager.addToSendingBuffer(virtualData);
    }

    public abstract MRGSBillingProduct getProductInfo(String productId);

    public abstract boolean isBillingAvailable(final Context context);

    public abstract void openSubscriptionManager(Activity activity);

    /**
     * Redeems a promotional code.
     *
     * @param promoCode – The promotional code that user wants to redeem.
     */
    public abstract void redeemPromoCode(String promoCode);

    public abstract void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest);

    /**
     * Restores the user's transactions.
     */
    public abstract void restoreTransaction();

    public abstract void setDelegate(MRGSBillingDelegate delegate);

    /**
     * Receives the answer of the asynchronous isBillingAvailable overload.
     */
    public interface MRGSBillingAvailableCallback {
        void onAvailable(boolean available);
    }

}
