/*
 * Connects the Huawei in-app purchase client and drives product queries, purchases, receipt
 * submission, consumption and restores on top of ValidatedBilling. Every store call goes through
 * runWhenConnected: while the environment check is outstanding, tasks wait in a queue that is
 * drained onto the UI thread once the check succeeds or fails. startPurchaseFlow opens the store's
 * resolution screen through a proxy activity. Results come back through onPurchaseResult, are
 * parsed on a background thread, and a purchased item is queued as a receipt for the server. In
 * processValidatedPurchase, consumables are consumed before success is reported, while other types
 * succeed at once.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.common.ApiException;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;

@SuppressWarnings({"unused", "WeakerAccess", "deprecation"})
public final class HuaweiBilling extends ValidatedBilling<HuaweiStoreProduct, PurchaseTransaction> implements PurchaseResultListener {

    // Tasks deferred by runWhenConnected until the current connection attempt ends;
    // runPendingRequests drains and clears it.
    private final ConcurrentLinkedQueue<Runnable> pendingRequests = new ConcurrentLinkedQueue<>();
    // Remembers the developer payload per SKU at purchase start so sendReceipt can later recover
    // the user id for consumables.
    private final PayloadStorage skuPayloads = new PayloadStorage();

    private final IapClient iapClient;

    // Becomes true only when the environment check returns code 0, and false again on any failure.
    private boolean connected;
    // True while an environment check is in flight, so connectToService never starts a second one
    // in parallel.
    private boolean connecting;
    // Last environment check result; sendReceipt attaches its carrier id to receipts when that id
    // is non-empty.
    private IsEnvReadyResult envReadyResult = null;

    public HuaweiBilling(final Context context) {
        super("huawei");

        Preconditions.checkNotNull(context, "Context cannot be null.");

        iapClient = Iap.getIapClient(context);
        // Pending purchases are enabled on the client; proceedPurchase routes state 3 to
        // onPurchasePending.
        iapClient.enablePendingPurchase();
    }

    private boolean isConnected() {
        MRGSLog.d("MRGSBilling isBillingAvailable: " + connected);
        return connected;
    }

    private void runPendingRequests() {
        // Snapshot then clear, so the loop walks a fixed list and each task is posted to the UI
        // thread once.
        LinkedList<Runnable> pending = new LinkedList<>(pendingRequests);
        pendingRequests.clear();

        while (!pending.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(pending.poll());
        }
    }

    /**
     * @return Returns the current connection state.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        return this.isConnected();
    }

    /**
     * Reports the billing availability to the callback on the UI thread.
     * If the service is not connected yet, the connection is set up first.
     *
     * @param context  - Application context.
     * @param callback - This listener is called with the current connection state.
     */
    @Override
    public void isBillingAvailable(Context context, final MRGSBilling.MRGSBillingAvailableCallback callback) {
        // Answers at once when connected; otherwise the callback waits for the connection attempt
        // and receives its outcome, which is false if the check failed.
        if (this.isConnected()) {
            if (callback != null) {
                callback.onAvailable(this.isConnected());
            }
        } else
            runWhenConnected(() -> MRGSThreadUtil.runOnUiThread(() -> {
                if (callback != null) {
                    callback.onAvailable(HuaweiBilling.this.isConnected());
                }
            }));
    }

    private void connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=" + connected + " connecting=" + connecting);
        // After success nothing is redone, and while a check runs new callers only queue; after a
        // failure both flags are false, so the next request retries.
        if (!connected && !connecting) {
            connecting = true;


            iapClient.isEnvReady(true)
                    .addOnSuccessListener(result -> handleEnvReady(result))
                    .addOnFailureListener(this::onBillingSetupFailed);
        }
    }

    private void handleEnvReady(IsEnvReadyResult envResult) {
        connecting = false;
        // Any non-zero return code leaves the client disconnected, though the result is still
        // stored for its carrier id.
        connected = envResult.getReturnCode() == 0 ? true : false;
        envReadyResult = envResult;
        if (!connected) {
            Status status = envResult.getStatus();
            // A missing status is logged as code -1 with a generic message instead of throwing.
            int statusCode = status != null ? status.getStatusCode() : -1;
            String statusMsg = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(String.format(
                    "MRGSBilling couldn't connect to billing service cause code=%d and message=%s ",
                    statusCode, statusMsg));
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        }
        // Queued tasks run whatever the outcome, so availability callbacks receive the result
        // instead of waiting for a connection that may never come.
        runPendingRequests();
    }

    private void onBillingSetupFailed(Exception error) {
        MRGSLog.d("MRGSBilling onBillingSetupFailed");
        connecting = false;
        connected = false;
        if (error instanceof IapApiException) {
            Status status = ((IapApiException) error).getStatus();
            // Only 60054 gets its own region message; 60050 and every other code log the exception
            // text.
            if (status.getStatusCode() == 60050) {
                MRGSLog.d("MRGSBilling connection failed, case: " + error);
            } else if (status.getStatusCode() == 60054) {
                MRGSLog.d("MRGSBilling connection failed, case: The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d("MRGSBilling connection failed, case: " + error);
            }
        } else {
            MRGSLog.d(" MRGSBilling connection failed, case: " + error);
        }
        // Both flags are now false, so the queue is released here too and the next
        // runWhenConnected starts a fresh check.
        runPendingRequests();
    }

    /**
     * Retrieves production details for available products.
     *
     * @param productIds Product identifiers of the products to be queried.
     */
    @Override
    public void requestProducts(final Set<? extends MRGSPair<String, String>> productIds) {
        // The SKU query runs on the UI thread once connected; ProductQueryCallback receives the
        // store details for the requested id pairs.
        runWhenConnected(() -> {
            Collector collector = new SkuDetailsCollector(iapClient, productIds);
            collector.collect(new ProductQueryCallback(HuaweiBilling.this, productIds));
        });
    }

    /**
     * Start the purchase of the given product.
     *
     * @param activity            - Activity used to show the purchase screen.
     * @param purchaseFlowRequest - Product to be purchased and its developer payload.
     */
    @Override
    public void startPurchaseFlow(Activity activity, PurchaseFlowRequest<HuaweiStoreProduct> purchaseFlowRequest) {
        final MRGSBillingProduct product = purchaseFlowRequest.getProduct();
        final String developerPayload = purchaseFlowRequest.getDeveloperPayload();

        // Stored before waiting for the connection, so the payload is in place by the time
        // sendReceipt looks it up for this SKU.
        skuPayloads.putPayload(product.getSku(), developerPayload);

        runWhenConnected(() -> {
            final PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(product.getSku());
            // The price type comes from ProductTypeMapper; an unrecognised product type is sent as
            // -1.
            req.setPriceType(ProductTypeMapper.toProductTypeCode(product.getType()));

            // Null or empty payloads are left off the request.
            if (MRGSStringUtils.isNotEmpty(developerPayload)) {
                req.setDeveloperPayload(developerPayload);
            }
            BillingMetrics.logPurchasingEvent();

            iapClient.createPurchaseIntent(req)
                    .addOnSuccessListener(intentResult -> {
                        if (intentResult == null) {
                            onPurchaseFailed(MRGSBillingError
                                    .MRGSBillingError(1, "result is null."), product, null, null);
                            return;
                        }

                        Status status = intentResult.getStatus();
                        if (status == null) {
                            onPurchaseFailed(MRGSBillingError
                                    .MRGSBillingError(1, "status is null."), product, null, null);
                            return;
                        }

                        // Only a status carrying a resolution can show the store's payment screen,
                        // which the proxy activity launches; without one the purchase fails with
                        // code 1.
                        if (status.hasResolution()) {
                            HuaweiBillingProxyActivity.start(activity, new StatusFix(status));
                        } else {
                            onPurchaseFailed(MRGSBillingError
                                    .MRGSBillingError(1, "resolution intent is null."), product, null, null);
                        }
                    })
                    .addOnFailureListener(error -> {
                        MRGSLog.d("MRGSBilling createPurchaseIntent, onFiled: " + error);

                        String errorMsg = error.getMessage();
                        // Store API errors keep their status code in a Huawei error; any other
                        // exception becomes code 1 with its message.
                        final MRGSError mrgsError = error instanceof ApiException
                                ? MRGSBillingError.huawei(((ApiException) error).getStatusCode(), errorMsg)
                                : MRGSBillingError.MRGSBillingError(1, errorMsg);
                        onPurchaseFailed(mrgsError, product, null, null);
                    });
        });
    }

    // Runs on a background thread and routes by raw purchase state: 0 sends the receipt, 3 or
    // Integer.MIN_VALUE report a pending purchase, and any other state fails with a message naming
    // that state.
    private void proceedPurchase(PurchaseResultInfo info) {
        PurchaseTransaction purchase;
        MRGSBillingProduct product;

        try {
            // A parse failure ends here and is reported against an "unknown" product with code 3,
            // since no SKU could be read.
            purchase = new PurchaseTransaction(info);
            // Null when no cached product matches the SKU; handleProductPurchase then reports an
            // unknown product.
            product = findCachedProduct(purchase.getSku());
        } catch (JSONException e) {
            MRGSLog.d("MRGSBilling proceedPurchase failed: " + e);
            product = new BillingProduct("unknown");
            onPurchaseFailed(MRGSBillingError.MRGSBillingError(3, ""+e), product, null, null);
            return;
        }
        switch (purchase.getRawPurchaseState()) {
            case 0: // purchased
                handleProductPurchase((HuaweiStoreProduct) product, purchase);
                break;
            case Integer.MIN_VALUE:
            case 3: { // pending
                deliverPurchase(product, purchase);
                break;
            }
            default:
                reportPurchaseError(
                        MRGSBillingError.MRGSBillingError(0,
                                "proceedPurchase state: " + purchase.getRawPurchaseState()),
                        (HuaweiStoreProduct) product,
                        purchase);
        }
    }

    /**
     * @param product  - purchased product or null if not found.
     * @param purchase - transaction data
     */
    private void handleProductPurchase(HuaweiStoreProduct product, PurchaseTransaction purchase) {
        if (product == null) {
            String sku = purchase.getSku();
            BillingProduct billingProduct = new BillingProduct(sku);
            onPurchaseFailed(
                    MRGSBillingError.unknownProduct(sku),
                    billingProduct,
                    purchase,
                    null);
        } else {
            sendReceipt(product, purchase);
        }
    }

    // Builds the receipt request from the signed purchase data and product details and hands it to
    // MRGSTransferManager's buffer; nothing is sent synchronously here.
    private void sendReceipt(HuaweiStoreProduct product, PurchaseTransaction transaction) {
        // The receipt body is a JSON object holding the store signature and the raw purchase data
        // string.
        String signedRequest = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", transaction.getSignature())
                .addObject("data", transaction.getResultInfo().getInAppPurchaseData()));

        // Long.parseLong throws NumberFormatException if the product's micro price is not a
        // whole-number string.
        long price = Long.parseLong(product.getPriceMicros());
        String currency = product.getCurrency();

        MRGSRequest.BankCheckReceipt receiptBank = new MRGSRequest.BankCheckReceipt(false);
        // A positive micro price with a currency is converted to units, e.g. 1990000 micros
        // becomes 1.99; otherwise the product's price string is used.
        if (price > 0 && !MRGSStringUtils.isEmpty(currency)) {
            receiptBank.setPrice(price * 0.000001d, currency);
        } else {
            receiptBank.setPrice(product.getPrice());
        }

        receiptBank.setProductDescription(product.getDescription())
                .setProductTitle(product.getTitle())
                .setProductSku(product.getSku())
                .setTransactionReceipt(signedRequest)
                .setTransactionId(transaction.getTransactionId())
                .setDeveloperPayload(transaction.getDeveloperPayload())
                .setBilling("huawei");

        if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
            receiptBank.setCarrierId(envReadyResult.getCarrierId());
        }

        // For consumables the user comes from the payload stored at purchase start, falling back
        // to the current user and then to an empty string; other types use the current user or an
        // empty string.
        if (product.getType().equals("cons")) {
            receiptBank.setUserId(skuPayloads.retrieveUserFromPayload(product.getSku())
                    .orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
        } else {
            receiptBank.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }

        receiptBank.setProductType(product.getType());

        // Unlike setPrice above, this passes the raw micro value.
        receiptBank.setHuaweiPurchaseInfo(product.getSku(), transaction.getTransactionId(),
                product.getType(), price, product.getCurrency());

        MRGSTransferManager.addToSendingBuffer(receiptBank);
    }

    // The info may be null or unparseable; the cancellation is reported anyway, against the cached
    // product, a bare product built from the SKU, or "unknown".
    private void cancelPurchase(PurchaseResultInfo info) {
        PurchaseTransaction transaction = null;
        if (info != null) {
            try {
                transaction = new PurchaseTransaction(info);
            } catch (JSONException ex) {
                MRGSLog.d("MRGSBilling Couldn't parse transaction while canceling purchase.");
            }
        }

        String sku = (transaction != null) ? transaction.getSku() : null;
        MRGSBillingProduct product = findCachedProduct(sku);

        if (product == null) {
            // A null or empty SKU becomes "unknown" so the product is never built without an id.
            if (!MRGSStringUtils.isNotEmpty(sku)) {
                sku = "unknown";
            }
            product = new BillingProduct(sku);
        }
        onPurchaseCanceled(product, transaction);
    }

    private void proceedPurchasesError(int errorCode, PurchaseResultInfo info) {
        // With no info the error message falls back to "unknown".
        String message = info != null ? info.getErrMsg() : "unknown";
        MRGSLog.d("MRGSBilling proceedPurchasesError: errorCode - " + errorCode + " message - " + message);

        PurchaseTransaction transaction = null;
        if (info != null) {
            try {
                transaction = new PurchaseTransaction(info);
            } catch (JSONException ex) {
                MRGSLog.d("MRGSBilling Couldn't parse transaction while error purchase.");
            }
        }

        String sku = transaction != null ? transaction.getSku() : null;
        MRGSBillingProduct product = findCachedProduct(sku);
        if (product == null) {
            if (!MRGSStringUtils.isNotEmpty(sku)) {
                sku = "unknown";
            }
            product = new BillingProduct(sku);
        }
        // The Huawei result code and message become the failure, with the transaction attached
        // when it parsed.
        onPurchaseFailed(MRGSBillingError.huawei(errorCode, message), product, transaction, null);
    }

    /**
     * Launches showing the Subscription Management Screen.
     */
    @Override
    public void openSubscriptionManager(Activity activity) {
        StartIapActivityReq req = new StartIapActivityReq();
        req.setType(2);
        iapClient.startIapActivity(req)
                .addOnSuccessListener(result -> {
                    // A null result opens nothing, and failures are only logged, so the caller
                    // gets no signal either way.
                    if (result != null) {
                        result.startActivity(activity);
                    }
                })
                .addOnFailureListener(e -> {
                    MRGSLog.d("MRGSBilling startIapActivity onFailure: " + e);
                });
    }

    @Override
    public void onPurchaseResult(int resultCode, PurchaseResultInfo data) {
        // Code 0 with data counts as purchased and 60000 as canceled; everything else, including 0
        // with null data, is a failure.
        if (resultCode == 0 && data != null) {
            BillingMetrics.logPurchasedEvent();
            handlePurchaseResult(data);
        } else if (resultCode == 60000) {
            BillingMetrics.logCanceledEvent();
            cancelPurchase(data);
        } else {
            BillingMetrics.logFailedEvent();
            proceedPurchasesError(resultCode, data);
        }
    }

    // When connected, the task is posted to the UI thread now; otherwise it is queued and a
    // connection attempt starts unless one is running, and the task runs once that attempt ends.
    private void runWhenConnected(Runnable runnable) {
        if (this.isConnected()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            pendingRequests.add(runnable);
            connectToService();
        }
    }

    private void handlePurchaseResult(final PurchaseResultInfo result) {
        // Parsing and receipt building move off the calling thread.
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchase(result));
    }

    /**
     * Starts restoring a user's previous purchase transactions in the background
     * once the billing service is connected.
     */
    @Override
    public void startRestoreTransactions() {
        // Waits for the connection, then collects on a background thread;
        // RestoreTransactionsCallback fills the list and hands it to onTransactionsRestored.
        runWhenConnected(() -> {
            MRGSThreadUtil.invokeInBackground(() -> {
                List<PurchaseTransaction> transactions = new ArrayList<>();
                Collector collector = new PurchasesCollector(iapClient);
                collector.collect(new RestoreTransactionsCallback(HuaweiBilling.this, transactions));
            });
        });
    }

    private void deliverPurchase(MRGSBillingProduct product, PurchaseTransaction purchase) {
        MRGSBillingProduct p = product;
        // A pending purchase with no cached product is still reported, with a bare product built
        // from its SKU.
        if (p == null) {
            p = new BillingProduct(purchase.getSku());
        }

        onPurchasePending(p, purchase);
    }

    private void reportPurchaseError(MRGSError error, MRGSBillingProduct product, PurchaseTransaction purchase) {
        // Without a product, the purchase's SKU names a bare product so the failure still has an
        // id.
        String productId = product != null ? product.getSku() : purchase.getSku();
        MRGSBillingProduct p = product != null ? product : new BillingProduct(productId);
        onPurchaseFailed(error, p, purchase, null);
    }

    @Override
    public HttpRequest createValidationRequest(HuaweiStoreProduct product, PurchaseTransaction transaction) throws Exception {

        return null;
    }

    @Override
    public void processValidatedPurchase(final HuaweiStoreProduct product, final PurchaseTransaction transaction, final ValidationResult result) {
        // Only the "cons" type is consumed; every other type succeeds at once with the validation
        // result.
        if (!product.getType().equals("cons")) {
            // skip ownedPurchase
            onPurchaseSuccess(product, transaction, result);
            return;
        }

        // Consumption runs on a background thread; success is reported only when the response
        // status equals Status.SUCCESS, otherwise the store's return code and message become the
        // failure.
        MRGSThreadUtil.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(transaction.getPurchaseToken());
            //ownedPurchase goods
            iapClient.consumeOwnedPurchase(req)
                    .addOnSuccessListener(purchaseResult -> {
                        if (purchaseResult.getStatus() == Status.SUCCESS) {
                            onPurchaseSuccess(product, transaction, result);
                        } else {
                            onPurchaseFailed(MRGSBillingError.huawei(purchaseResult.getReturnCode(),purchaseResult.getErrMsg()),
                                    product, transaction, result);
                        }
                    })
                    .addOnFailureListener(error -> {
                        MRGSLog.d("MRGSBilling consumeOwnedPurchase failed: " + error);
                        String errorMsg = error.getMessage();
                        // API errors keep their status code; other exceptions use code 1, and a
                        // consuming-failed metric is logged before the failure is reported.
                        MRGSError mrgsError = error instanceof ApiException
                                ? MRGSBillingError.huawei(((IapApiException) error).getStatusCode(), errorMsg)
                                : MRGSBillingError.MRGSBillingError(1, error.getMessage());
                        BillingMetrics.logConsumingFailedEvent();
                        onPurchaseFailed(mrgsError, product, transaction, result);
                    });
        });
    }

}
