/*
 * Implements the SDK's billing interface on the Huawei IAP client. It checks the IAP environment,
 * loads product info in typed batches, starts purchases through a proxy activity and sends
 * purchases to the server for receipt validation. It then consumes or re-checks the owned purchase
 * before telling the delegate. Calls made before the connection is ready wait in a queue that is
 * drained once the environment check answers. Purchases, restores and validation answers all
 * resolve products through one sku-keyed map, so products must be loaded first. A restore feeds
 * every owned purchase through the normal purchase path and reports completion once each has
 * produced a delegate notification; delegate callbacks are posted to the UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PendingPurchaseStore;
import games.my.mrgs.billing.internal.PendingPurchase;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.billing.internal.HuaweiProduct;
import games.my.mrgs.billing.internal.ProductTypeMapper;
import games.my.mrgs.billing.internal.PurchaseResultListener;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.BillingRequestListener;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides the billing API, the class receives purchase outcomes through onPurchaseResult and
 * server validation answers through requestSuccess and requestFail. Those callbacks use state left
 * by earlier calls, such as the last purchase request.
 */
public final class HuaweiBilling extends MRGSBilling implements ConnectionStarter,
        PurchaseResultListener, Startable, BillingRequestListener {
    private static final String TAG = "HuaweiBilling";

    /**
     * Built from the application context and shared by every request except
     * openSubscriptionManager, which builds its own client from the given activity.
     */
    private final IapClient iapClient;

    /**
     * When true, each products-loaded notification triggers restoreTransaction right after the
     * delegate has been told.
     */
    private boolean autoRestore;
    /**
     * True from the start of a restore until its completion or error; RestoreResultHandler also
     * writes it. While it is true, each success, failure or pending notification drains one entry
     * of restoredPurchases.
     */
    volatile boolean restoreRunning;

    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    private final Map<String, HuaweiProduct> productsMap = new ConcurrentHashMap<>();
    /**
     * Owned purchases of the running restore, used as a countdown: RestoreResultHandler fills it,
     * and each purchase notification polls one entry. With three restored purchases, the third
     * notification empties it and reports completion.
     */
    final ConcurrentLinkedQueue<PurchaseResultInfo> restoredPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Work waiting for the IAP environment check; drained after the check either succeeds or
     * fails.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();
    /**
     * connecting stops a second isEnvReady call from starting while one is in flight; connected
     * holds whether the last check returned code 0 and is what isBillingReady reports.
     */
    private boolean connecting;
    private boolean connected;
    /**
     * Last IsEnvReadyResult received, kept so sendReceipt can attach its carrier id; it keeps its
     * previous value, null at first, when the check fails with an exception.
     */
    private IsEnvReadyResult envReadyResult = null;
    /**
     * Last request passed to startPurchase; error, cancellation and parse-failure reports fall
     * back to its product id when the callback carries none.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> purchaseRequest = Optional.empty();
    /**
     * Purchase result built by handlePurchaseData while its receipt awaits server validation;
     * buildPurchaseResult reuses its transaction and payload when the order id matches.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = Optional.empty();
    /**
     * Developer payload by sku, written in startPurchase and read back when reporting results; a
     * later purchase of the same sku replaces the earlier payload.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Validated purchases keyed by transaction id and user id; handlePurchaseData checks it so an
     * already validated purchase is reported without sending its receipt again.
     */
    private final PendingPurchaseStore transactionStorage = new PendingPurchaseStore();
    /**
     * Skus whose receipt has been queued for validation and not yet answered; sendReceipt skips
     * those skus, and the validation callbacks remove them.
     */
    private final List<String> purchasedSkus = Collections.synchronizedList(new ArrayList<>());

    HuaweiBilling() {
        MRGSLog.d(TAG + " init");
        Context context = MRGService.getAppContext();
        iapClient = Iap.getIapClient(context);
        iapClient.enablePendingPurchase();
    }

    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);
        // No new check starts while one is in flight or after a successful connection; the flags
        // change only in the two result callbacks.
        if (connected || connecting) {
            return;
        }

        connecting = true;
        // Success and failure both end in runPendingActions, so queued work runs once the check
        // answers either way.
        Task<IsEnvReadyResult> task = iapClient.isEnvReady(true);
        task.addOnSuccessListener(this::onEnvReady)
                .addOnFailureListener(this::onBillingSetupFailed);
    }

    public static HuaweiBilling newInstance() {
        return new HuaweiBilling();
    }

    private void runPendingActions() {
        // Takes a snapshot and removes it from the queue before running anything. An action that
        // calls runWhenReady while still not connected re-enqueues itself instead of looping in
        // this drain.
        LinkedList<Runnable> actionsCopy = new LinkedList<>(pendingActions);
        pendingActions.removeAll(actionsCopy);
        while (!actionsCopy.isEmpty()) {
            Runnable runnable = actionsCopy.poll();
            // Each action is posted to the UI thread even after a failed check, so queued work
            // runs against an unready client. isBillingAvailable's queued callback then reports
            // false.
            MRGSThreadUtil.runOnUiThread(runnable);
        }
    }

    /**
     * Builds the cancellation result from the last purchase request, falling back to an empty sku,
     * a null product and an empty payload when no request or payload exists. Unlike the success,
     * failure and pending paths, it does not drain restoredPurchases.
     */
    private void notifyUserCancelled() {
        MRGSLog.function();
        MRGSBillingProduct product = null;
        if (purchaseRequest.isPresent()) {
            product = new BillingProduct(purchaseRequest.get().getProductId());
        }
        final String sku = (product != null) ? product.getSku() : "";
        MRGSError error = MRGSBillingError.MRGSBillingError(0,
                "User canceled purchase");
        Optional<String> developerPayload = purchaseRequest.isPresent() ?
                purchaseRequest.get().getDeveloperPayload() : Optional.of("");
        developerPayload = (developerPayload == null || !developerPayload.isPresent()) ?
                Optional.of("") : developerPayload;
        notifyCancelledPurchase(
                new BankPurchaseResult(sku, product, error, developerPayload.get()));
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestoreEnabled) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestoreEnabled ? "enabled" : "disabled"));
        autoRestore = autoRestoreEnabled;
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        buyItem(productId, "");
    }

    @Override
    public String getBillingName() {
        return "huawei";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Copy of the map values, so later loads don't alter the returned list.
        return new ArrayList<>(productsMap.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Null for a null or not-yet-loaded product id.
        return findProduct(productId).orElse(null);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        // Reports only the state of the last environment check; unlike the callback overload, it
        // never starts a connection.
        return isBillingReady();
    }

    @Override
    public void onStart() {
        MRGSLog.function();
        connectToService();
    }

    @Override
    public void openSubscriptionManager(final Activity activity) {
        StartIapActivityReq req = new StartIapActivityReq();
        req.setType(2);
        IapClient iapClient = Iap.getIapClient(activity);
        Task<StartIapActivityResult> task = iapClient.startIapActivity(req);
        // The subscription screen opens from the success result; a null result or a failure is
        // only logged.
        task.addOnSuccessListener(result -> {
                    if (result != null) {
                        result.startActivity(activity);
                    }
                })
                .addOnFailureListener(e -> MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage()));
    }

    @Override
    public void redeemPromoCode(String promoCode) {

    }

    @Override
    public void requestFail(int resultCode, String errorText, String productId, MRGSMap extraMap) {
        // Sku comes from the answer, else from the last purchase request, else stays null. For a
        // loaded product only that sku leaves purchasedSkus, so its receipt can be sent again;
        // otherwise the whole list is cleared.
        final String sku = (productId != null) ? productId : ((purchaseRequest.isPresent()) ? purchaseRequest.get().getProductId() : null);
        Optional<HuaweiProduct> itemOptional = findProduct(sku);
        if (itemOptional.isPresent()) {
            purchasedSkus.remove(sku);
        } else {
            purchasedSkus.clear();
        }
        // The product passed on is null when the sku is unknown, so the failure result carries an
        // empty sku.
        reportFailure(MRGSBillingError.MRGSBillingError(resultCode, errorText),
                itemOptional.isPresent() ? itemOptional.get() : null,
                false);
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();

        BillingDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagnosticInfo.loadProducts();

        // An empty request is rejected at once with error code 3, without connecting.
        if (productsRequest.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3,
                            "productsRequest with empty products")));
            return;
        }
        // Each call builds a fresh loader with its own batch queue; the handler merges the results
        // into productsMap and notifies the delegate.
        Runnable task = () -> new ProductInfoLoader(productsRequest, iapClient, new ProductsLoadHandler(this, productsRequest))
                .queryNextBatch();
        runWhenReady(task);
    }

    @Override
    public void requestSuccess(ValidationResult answer, MRGSMap extraMap) {
        MRGSLog.d(TAG + " requestSuccess answer: " + answer.getError());
        // The answer's sq field is used as the product sku.
        final String sq = answer.getSq();
        HuaweiProduct product = findProduct(sq).orElse(null);
        // A validated sku that is not loaded ends as a failure carrying a bare BillingProduct, and
        // every sku is released from purchasedSkus.
        if (product == null) {
            MRGSError error = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sq);
            purchasedSkus.clear();
            reportFailure(error, new BillingProduct(sq), false);
            return;
        }
        // Only this sku is released before the purchase is consumed or checked, so a new receipt
        // for it may be sent afterwards.
        purchasedSkus.remove(sq);
        handleOwnedProduct(product, answer);
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Restoring needs loaded products, since each restored purchase is resolved through
        // productsMap; with none loaded it returns without any delegate notification.
        if (productsMap.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }
        // Set before the task is queued, so a second call made while waiting for the connection is
        // also turned away.
        restoreRunning = true;
        Runnable task = () -> ThreadUtils.invokeInBackground((() -> {
            // Leftovers from an earlier restore are dropped so the countdown starts from the new
            // purchases only.
            restoredPurchases.clear();
            new RestoreTransactionsTask(iapClient, new RestoreResultHandler(this)).queryNextType();
        }));
        runWhenReady(task);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        connectToService();
    }

    private void onBillingSetupFailed(Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        // Both flags are reset, so the next runWhenReady or startConnection tries the check again.
        connecting = false;
        connected = false;

        if (e instanceof IapApiException) {
            IapApiException iapApiException = (IapApiException) e;
            Status status = iapApiException.getStatus();
            if (status.getStatusCode() == 60050) {
                MRGSLog.d(TAG + " connection failed, case: " + e);

            } else if (status.getStatusCode() == 60054) {
                MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");

            } else {
                // Other errors.
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }

        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }

        // Queued actions still run after a failure.
        runPendingActions();
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null sku is reported as a failure with a null product, so the result carries an empty
        // sku.
        if (sku == null) {
            reportFailure(MRGSBillingError.MRGSBillingError(3,
                    "Sku can not be null"), null, false);
            return;
        }
        MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest = new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload);
        startPurchase(purchaseRequest);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback availableCallback) {
        // When already connected, the callback runs at once on the caller's thread. Otherwise it
        // is queued and later posted to the UI thread with whatever state the check left, possibly
        // false.
        if (isBillingReady()) {
            if (availableCallback != null) {
                availableCallback.onAvailable(isBillingReady());
            }
            return;
        }

        Runnable task = () -> {
            MRGSThreadUtil.runOnUiThread(() -> {
                if (availableCallback != null) {
                    availableCallback.onAvailable(isBillingReady());
                }
            });
        };
        runWhenReady(task);
    }

    private void handleOwnedProduct(final HuaweiProduct item, final ValidationResult answer) {
        MRGSLog.function(true);
        // Products typed "cons" go through consumption; every other type goes through the
        // owned-purchase check.
        if (item.getType().equals("cons")) {
            consumeBoughtItem(item, answer);
        } else {
            acknowledgeBoughtItem(item, answer);
        }
    }

    private void notifyPendingPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult pendingResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceivePendingPurchase(pendingResult);
            }
            // Pending results count toward restore completion, like success and failure
            // notifications.
            onRestoredItemHandled();
        });
    }

    private void onEnvReady(IsEnvReadyResult result) {
        connecting = false;
        // Only return code 0 counts as connected; any other code still ends in runPendingActions
        // below.
        connected = (result.getReturnCode() == 0);
        envReadyResult = result;
        if (!connected) {
            Status status = result.getStatus();
            int code = status != null ? status.getStatusCode() : -1;
            String message = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", code, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }
        runPendingActions();
    }

    private void onRestoredItemHandled() {
        if (restoreRunning) {
            // Removes one entry regardless of which purchase finished; the queue serves as a
            // counter, not a lookup.
            restoredPurchases.poll();
            if (restoredPurchases.isEmpty()) {
                restoreRunning = false;
                notifyRestoreCompleted();
            }
        }
    }

    private boolean isBillingReady() {
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseData) {
        if (purchaseData == null) {
            reportFailure(MRGSBillingError.MRGSBillingError(3,
                    "MRGSBankPurchaseRequest can not be null"), null, false);
            return;
        }
        startPurchase(purchaseData);
    }

    /**
     * Called by ProductsLoadHandler after the loaded products are already in productsMap, so the
     * auto restore below finds them.
     */
    void notifyProductsLoaded(final MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(productsResponse);
            }
            if (autoRestore) {
                // Runs on the UI thread after the delegate callback; restoreTransaction itself
                // does nothing if a restore is already running.
                restoreTransaction();
            }
        });
    }

    private void notifySuccessfulPurchase(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> successfulResult) {
        // An empty result produces no notification and does not drain restoredPurchases.
        if (!successfulResult.isPresent()) {
            return;
        }
        MRGSBillingEntities.MRGSBankPurchaseResult result = successfulResult.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(result);
            }
            onRestoredItemHandled();
        });
    }

    void notifyProductsError(final MRGSBillingEntities.MRGSBankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(productsResponse);
            }
        });
    }

    private void notifyFailedPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult failedResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(failedResult);
            }
            onRestoredItemHandled();
        });
    }

    /**
     * Package-private so RestoreResultHandler can report an empty restore.
     */
    final void notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void notifyCancelledPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult cancelledResult) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(cancelledResult);
            }
        });
    }

    private Optional<HuaweiProduct> findProduct(final String sku) {
        MRGSLog.function();
        // The null check comes first because ConcurrentHashMap rejects null keys.
        if ((sku != null) && (productsMap.containsKey(sku))) {
            HuaweiProduct huaweiProduct = productsMap.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + huaweiProduct);
            return Optional.ofNullable(huaweiProduct);
        }
        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.empty();
    }

    /**
     * Looks up the owned purchase of this sku among those of its price type, then consumes it by
     * token in consumePurchase. A missing list, no match or an unparsable match each end as a
     * failure with code 1.
     */
    private void consumeBoughtItem(final HuaweiProduct item, final ValidationResult answer) {
        MRGSLog.function();
        Runnable task = () -> {
            OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
            ownedPurchasesReq.setPriceType(ProductTypeMapper.toProductTypeCode(item.type));
            iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                    .addOnSuccessListener(billingResult -> {
                        if ((billingResult == null) || (billingResult.getInAppPurchaseDataList() == null)) {
                            reportFailure(MRGSBillingError.HuaweiError(
                                    1,
                                    "consumeBoughtItemAsync(item), failed: result is empty"),
                                    item, false);
                            return;
                        }
                        SignedPurchase signedPurchase = null;
                        for (int i = 0; i < billingResult.getInAppPurchaseDataList().size(); i++) {
                            // Matches through the item list entry at the same index; the data and
                            // signature lists are read at that index too, so all three lists must
                            // line up.
                            if (!item.sku.equals(billingResult.getItemList().get(i))) {
                                continue;
                            }
                            try {
                                String inAppPurchaseData = billingResult.getInAppPurchaseDataList().get(i);
                                String inAppSignature = billingResult.getInAppSignature().get(i);
                                signedPurchase = new SignedPurchase(inAppPurchaseData, inAppSignature);
                            } catch (Exception e) {
                                MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                            }
                            // Stops at the first matching sku even when its data failed to parse;
                            // the null purchase is then reported as a failure below.
                            break;
                        }
                        if (signedPurchase != null) {
                            consumePurchase(item, signedPurchase, answer);
                        } else {
                            reportFailure(MRGSBillingError.HuaweiError(
                                    1,
                                    "inAppPurchaseData, inAppPurchaseData is null "),
                                    item, false);
                        }
                    })
                    .addOnFailureListener(e -> {
                        reportFailure(MRGSBillingError.HuaweiError(
                                1,
                                "consumeBoughtItemAsync(item), failed: " + e),
                                item, false);
                    });
        };
        ThreadUtils.invokeInBackground(task);
    }

    /**
     * Entry point for both a fresh purchase and each restored one. Data that doesn't parse is
     * reported against the product of the last purchase request.
     */
    void proceedPurchase(PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        InAppPurchaseData inAppPurchaseData;
        try {
            inAppPurchaseData = new InAppPurchaseData(purchaseResultInfo.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            final String sku = purchaseRequest.isPresent() ? purchaseRequest.get().getProductId() : "";
            reportFailure(MRGSBillingError.MRGSBillingError(3, "" + e),
                    getProductInfo(sku), false);
            return;
        }
        // States 3 and Integer.MIN_VALUE go to the delegate as pending without validation. State 0
        // goes through validation, and any other state becomes a failure with error code 0.
        switch (inAppPurchaseData.getPurchaseState()) {
            case Integer.MIN_VALUE:
            case 3:
                deliverPurchase(inAppPurchaseData, purchaseResultInfo);
                break;
            case 0:
                handlePurchaseData(inAppPurchaseData, purchaseResultInfo);
                break;
            default:
                reportFailure(MRGSBillingError.MRGSBillingError(0,
                                "proceedPurchase state: " + inAppPurchaseData.getPurchaseState()),
                        getProductInfo(inAppPurchaseData.getProductId()), false);
        }
    }

    private void proceedPurchaseInBackground(PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // Moves parsing and storage lookups off the caller's thread.
        ThreadUtils.invokeInBackground(() -> proceedPurchase(purchaseResultInfo));
    }

    void addProduct(HuaweiProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        // A reload of the same sku replaces the earlier entry, including any transaction data
        // handlePurchaseData set on it.
        productsMap.put(item.getSku(), item);
        MRGSLog.d("size: " + productsMap.size());
    }

    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        // Stored before the checks below, so failure and cancellation reports, made here or later,
        // can use its product id.
        this.purchaseRequest = Optional.of(purchaseRequest);

        MRGService service = MRGService.getInstance();
        final Activity activity = service.getCurrentActivity();

        // Checks run in this order: loaded product, current activity, signed-in user, payload
        // size. The first one that fails is reported and stops the purchase.
        Optional<HuaweiProduct> optionalItem = findProduct(purchaseRequest.getProductId());
        if (!optionalItem.isPresent()) {
            reportFailure(MRGSBillingError.MRGSBillingError(
                    3,
                    "Invalid SKU: " + purchaseRequest.getProductId()),
                    new BillingProduct(purchaseRequest.getProductId()), false);
            return;
        }

        final HuaweiProduct item = optionalItem.get();

        if (activity == null) {
            reportFailure(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: activity is null"), item, false);
            return;
        }
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportFailure(MRGSBillingError.unknownUser(), item, false);
            return;
        }
        String customPayload = purchaseRequest.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset, UTF-8 on Android: 128 two-byte
        // characters make 256 bytes and fail, though they are only 128 characters.
        if ((customPayload != null) && (customPayload.getBytes().length > 255)) {
            reportFailure(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), item, false);
            return;
        }

        // Saved only after every check passes, so a rejected request leaves the stored payload for
        // this sku unchanged.
        payloadStorage.putPayload(purchaseRequest.getProductId(), customPayload);

        // Intent creation waits for a ready connection through runWhenReady; the activity captured
        // above is used when the intent result arrives.
        Runnable runnable = () -> {
            MRGSLog.d(TAG + " call createPurchaseIntent");
            BillingMetrics.logPurchasingEvent();
            PurchaseIntentReq req = new PurchaseIntentReq();
            req.setProductId(item.sku);
            req.setPriceType(ProductTypeMapper.toProductTypeCode(item.type));
            if (purchaseRequest.hasDeveloperPayload()) {
                req.setDeveloperPayload(purchaseRequest.getDeveloperPayload().get());
            }
            Task<PurchaseIntentResult> task = iapClient.createPurchaseIntent(req);
            task.addOnSuccessListener(result -> {
                        MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
                        if (result == null) {
                            MRGSLog.d(TAG + " result is null");
                            reportFailure(MRGSBillingError.HuaweiError(1, "result is null"), item, false);
                            return;
                        }
                        Status status = result.getStatus();
                        if (status == null) {
                            MRGSLog.d(TAG + " status is null");
                            reportFailure(MRGSBillingError.HuaweiError(1, "status is null"), item, false);
                            return;
                        }
                        // A status without a resolution is reported as a failure, since there is
                        // nothing to show the user.
                        if (status.hasResolution()) {
                            HuaweiBillingProxyActivity.start(
                                    activity, new StatusFix(status));
                        } else {
                            MRGSLog.d(TAG + " resolution intent is null");
                            reportFailure(MRGSBillingError.HuaweiError(1, "resolution intent is null"), item, false);
                        }
                    })
                    .addOnFailureListener(e -> {
                        MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);
                        reportFailure(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
                    });
        };
        runWhenReady(runnable);
    }

    /**
     * Pending states skip server validation and consumption. The order id and signature go
     * straight to the delegate as a pending purchase, and the product falls back to a bare
     * BillingProduct when not loaded.
     */
    private void deliverPurchase(
            InAppPurchaseData inAppPurchaseData,
            PurchaseResultInfo purchaseResultInfo) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(inAppPurchaseData.getOrderID());
        transaction.setSignature(purchaseResultInfo.getInAppDataSignature());
        String productId = inAppPurchaseData.getProductId();
        Optional<HuaweiProduct> optionalProduct = findProduct(productId);
        MRGSBillingProduct billingProduct = optionalProduct.isPresent()
                ? optionalProduct.get()
                : new BillingProduct(productId);
        String developerPayload = payloadStorage.getPayload(productId).orElse("");
        notifyPendingPurchase(new BankPurchaseResult(
                productId,
                billingProduct,
                transaction,
                developerPayload
        ));
    }

    /**
     * When connected, the action is posted to the UI thread. Otherwise it is queued and a
     * connection attempt starts, which does nothing if one is already in flight.
     */
    private void runWhenReady(final Runnable runnable) {
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            pendingActions.add(runnable);
            connectToService();
        }
    }

    /**
     * On success the delegate receives a result built with pendingPurchaseResult, so a purchase
     * just validated keeps the transaction and payload from handlePurchaseData. On failure an
     * IapApiException's status code becomes the error code, and other exceptions use code 1.
     */
    private void consumePurchase(
            final HuaweiProduct item,
            final SignedPurchase signedPurchase,
            final ValidationResult validationResult) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> {
            ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
            req.setPurchaseToken(signedPurchase.getPurchaseToken());
            Task<ConsumeOwnedPurchaseResult> task = iapClient.consumeOwnedPurchase(req);
            task.addOnSuccessListener(result -> {
                        MRGSLog.d(TAG + " consumeOwnedPurchase success");
                        notifySuccessfulPurchase(Optional.ofNullable(
                                buildPurchaseResult(item, validationResult, signedPurchase, pendingPurchaseResult)));
                    })
                    .addOnFailureListener(e -> {
                        MRGSLog.d(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
                        if (e instanceof IapApiException) {
                            IapApiException apiException = (IapApiException) e;
                            int returnCode = apiException.getStatusCode();
                            MRGSLog.d(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
                            reportFailure(MRGSBillingError.HuaweiError(returnCode, e.getMessage()), item, false);
                        } else {
                            reportFailure(MRGSBillingError.HuaweiError(1, e.getMessage()), item, false);
                        }
                    });
        });
    }

    /**
     * Sends no acknowledge request: it reloads the owned purchases of this price type, finds this
     * sku by parsed product id and treats state 0 as success.
     */
    private void acknowledgeBoughtItem(final HuaweiProduct item, final ValidationResult answer) {
        MRGSLog.function();
        Runnable task = () -> {
            OwnedPurchasesReq ownedPurchasesReq = new OwnedPurchasesReq();
            ownedPurchasesReq.setPriceType(ProductTypeMapper.toProductTypeCode(item.type));
            iapClient.obtainOwnedPurchases(ownedPurchasesReq)
                    .addOnSuccessListener(billingResult -> {
                        if ((billingResult == null) || (billingResult.getInAppPurchaseDataList() == null)) {
                            reportFailure(MRGSBillingError.HuaweiError(
                                    1,
                                    "acknowledgeBoughtItemAsync, failed: result is empty"),
                                    item, false);
                            return;
                        }
                        ArrayList<SignedPurchase> signedPurchases = new ArrayList<>();
                        // Entries whose data fails to parse are skipped, so a corrupt entry only
                        // matters if it is the one for this sku.
                        for (int i = 0; i < billingResult.getInAppPurchaseDataList().size(); i++) {
                            try {
                                String inAppPurchaseData = billingResult.getInAppPurchaseDataList().get(i);
                                String inAppSignature = billingResult.getInAppSignature().get(i);
                                signedPurchases.add(new SignedPurchase(inAppPurchaseData, inAppSignature));
                            } catch (Exception e) {
                                MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                            }
                        }
                        // Purchases are matched by the product id parsed from the purchase JSON.
                        Optional<SignedPurchase> iap = MRGSCollections.find(signedPurchases, item.sku, (purchase, sku) -> purchase.getProductId().equals(sku));
                        if (!iap.isPresent()) {
                            reportFailure(MRGSBillingError.HuaweiError(
                                    1,
                                    "acknowledgeBoughtItemAsync, failed: purchase is not owned"),
                                    item, false);
                            return;
                        }
                        SignedPurchase signedPurchase = iap.get();
                        if (signedPurchase.getPurchaseState() == 0) {
                            String transactionId = answer.getTransactionId();
                            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                            JSONObject originalJson = answer.getOriginalJson();
                            // Lets handlePurchaseData later find this transaction id for the same
                            // user and report success without sending the receipt again.
                            transactionStorage.save(new PendingPurchase(transactionId, userId, originalJson));
                            notifySuccessfulPurchase(Optional.ofNullable(buildPurchaseResult(item, answer, signedPurchase, pendingPurchaseResult)));
                        } else {
                            // Any other state is reported with the state itself as the error code.
                            reportFailure(MRGSBillingError.HuaweiError(
                                    signedPurchase.getPurchaseState(),
                                    "onAcknowledgePurchaseResponse, state: " + signedPurchase.getPurchaseState()),
                                    item, false);
                        }
                    })
                    .addOnFailureListener(e -> {
                        reportFailure(MRGSBillingError.HuaweiError(1, "acknowledgeBoughtItemAsync, failed: " + e),
                                item, false);
                    });
        };
        ThreadUtils.invokeInBackground(task);
    }

    /**
     * Every failure path ends here. The error is logged, sent to the server unless
     * dontNotifyServer is true, and passed to the delegate with the payload stored for the sku, or
     * an empty one; a null product gives an empty sku.
     */
    private void reportFailure(MRGSError error, MRGSBillingProduct item, boolean dontNotifyServer) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), item);
        if (!dontNotifyServer) {
            MRGSPayLog.instance().sendToServer(error.getErrorText());
        }
        final String sku = item != null ? item.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingResultFactory.createTransaction(item);
        Optional<String> developerPayload = (payloadStorage.getPayload(item != null ? item.getSku() : null));
        notifyFailedPurchase(new BankPurchaseResult(
                sku,
                item,
                transaction,
                error,
                developerPayload.orElse("")
        ));
    }

    @Override
    public void onPurchaseResult(int resultCode, PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        // A success code without result info falls to the last branch and is reported with the
        // message "unknown".
        if (resultCode == 0 && purchaseResultInfo != null) {
            BillingMetrics.logPurchasedEvent();
            proceedPurchaseInBackground(purchaseResultInfo);
        } else if (resultCode == 60000) {
            BillingMetrics.logCanceledEvent();
            notifyUserCancelled();
        } else {
            BillingMetrics.logFailedEvent();
            reportPurchaseError(resultCode, "" + ((purchaseResultInfo != null) ? purchaseResultInfo.getErrMsg() : "unknown"));
        }
    }

    /**
     * Handles a purchase in state 0. If transactionStorage already holds the transaction for the
     * current user, the stored validation data is merged in and success is reported at once.
     * Otherwise the result is parked in pendingPurchaseResult and the receipt goes to the server,
     * whose answer returns through requestSuccess or requestFail.
     */
    private void handlePurchaseData(InAppPurchaseData inAppPurchaseData, PurchaseResultInfo purchaseResultInfo) {
        MRGSLog.function();
        final String sku = inAppPurchaseData.getProductId();
        Optional<HuaweiProduct> optionalItem = findProduct(sku);
        if (optionalItem.isPresent()) {
            HuaweiProduct item = optionalItem.get();
            // These fields are written on the shared product object in productsMap, so they
            // reflect the most recent purchase of this sku.
            item.transactionId = inAppPurchaseData.getOrderID();
            item.rawPurchaseInfo = purchaseResultInfo.getInAppPurchaseData();
            item.purchaseToken = inAppPurchaseData.getPurchaseToken();
            final String purchaseData = purchaseResultInfo.getInAppPurchaseData();
            final String dataSignature = purchaseResultInfo.getInAppDataSignature();
            final String developerPayload = payloadStorage.getPayload(sku).orElse("");
            logPurchaseData(purchaseData, dataSignature, developerPayload);
            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(inAppPurchaseData.getOrderID());
            transaction.setRawPurchaseResult(purchaseData);
            transaction.setSignature(dataSignature);
            transaction.setOriginalPurchaseTime(inAppPurchaseData.getPurchaseTime());
            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResult = Optional.of(
                    new BankPurchaseResult(
                            item.getSku(),
                            item,
                            transaction,
                            developerPayload
                    ));
            final String transactionId = transaction.getTransactionId();
            final String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            PendingPurchase pendingPurchase = transactionStorage.find(transactionId, userId);
            if (pendingPurchase != null) {
                ValidationResult validationResult = new ValidationResult(pendingPurchase);
                BillingUtils.mergeTransactionData(transaction, validationResult);
                notifySuccessfulPurchase(purchaseResult);
            } else {
                // Overwrites any earlier parked result; buildPurchaseResult reuses it only when
                // the order id matches.
                pendingPurchaseResult = purchaseResult;
                sendReceipt(inAppPurchaseData, purchaseResultInfo, item, developerPayload);
            }
        } else {
            // An unknown sku is reported with getProductInfo's result, which is null here.
            reportFailure(MRGSBillingError.MRGSBillingError(
                    3, "[MRGS] purchaseComplete. Ошибка при покупке item is null"),
                    getProductInfo(sku), false);
        }
    }

    private void logPurchaseData(String purchaseData, String dataSignature, String developerPayload) {
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("dataSignature = " + dataSignature);
        MRGSLog.d("payload = " + developerPayload);
    }

    /**
     * Queues a receipt check request for server validation unless one for this sku is already
     * waiting for an answer.
     */
    private void sendReceipt(InAppPurchaseData inAppPurchaseData, PurchaseResultInfo purchaseResultInfo, HuaweiProduct item, String developerPayload) {
        if (!purchasedSkus.contains(inAppPurchaseData.getProductId())) {
            MRGSMap map = new MRGSMap()
                    .addObject("signature", purchaseResultInfo.getInAppDataSignature())
                    .addObject("data", purchaseResultInfo.getInAppPurchaseData());
            final String receipt = MRGSJson.stringWithMap(map);

            final long micros = item.getProductInfo().getMicrosPrice();
            String currency = item.getProductInfo().getCurrency();

            MRGSRequest.BankCheckReceipt request = new MRGSRequest.BankCheckReceipt(false);
            if ((micros > 0) && (!MRGSStringUtils.isEmpty(currency))) {
                // Micros convert to a unit price: 990000 micros becomes 0.99 in the given
                // currency. Without a positive micros price or a currency, the product's own price
                // field is used.
                final double price = micros * 0.000001;
                request.setPrice(price, currency);
            } else {
                request.setPrice(item.price);
            }
            request.setProductDescription(item.description)
                    .setProductTitle(item.title)
                    .setProductSku(item.sku)
                    .setTransactionReceipt(receipt)
                    .setTransactionId(inAppPurchaseData.getOrderID())
                    .setDeveloperPayload(developerPayload)
                    .setBilling("huawei");
            // The carrier id is attached only when the last environment check supplied a non-empty
            // one.
            if ((envReadyResult != null) && (MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())))
                request.setCarrierId(envReadyResult.getCarrierId());

            if (item.type.equals("cons")) {
                // Consumables take the user id payloadStorage returns for this sku, falling back
                // to the current user, then to an empty string.
                String userId = payloadStorage.retrieveUserFromPayload(item.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                request.setUserId(userId);
            } else {
                request.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            request.setProductType(item.type);
            request.setHuaweiPurchaseInfo(item.sku, inAppPurchaseData.getOrderID(), item.type, micros, item.getCurrency());
            MRGSLog.d("billing params2Send = " + request.build());
            // Marked before queuing, so a second purchase result for the same sku that arrives
            // before the answer sends no duplicate receipt.
            purchasedSkus.add(item.getSku());
            MRGSTransferManager.addToSendingBuffer(request);
            MRGSLog.d("Product info was send");
        }
    }

    private void reportPurchaseError(int resultCode, String errorMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorMessage);
        final String sku = (purchaseRequest.isPresent()) ? purchaseRequest.get().getProductId() : "";
        Optional<HuaweiProduct> optionalItem = findProduct(sku);
        reportFailure(
                MRGSBillingError.HuaweiError(resultCode, errorMessage),
                optionalItem.isPresent() ? optionalItem.get() : null, false);
    }

    /**
     * Reuses the parked transaction and its payload when it has the same order id. Otherwise it
     * builds a transaction from the owned purchase data and takes the payload from that JSON.
     * Validation data from the answer is merged in either case.
     */
    private BankPurchaseResult buildPurchaseResult(MRGSBillingProduct item, ValidationResult answer, SignedPurchase signedPurchase, Optional<MRGSBillingEntities.MRGSBankPurchaseResult> preSavedResult) {
        InAppPurchaseData purchaseData = signedPurchase.purchaseInfo;
        String sku = item.getSku();
        MRGSBillingEntities.MRGSBankTransaction preSavedTransaction = preSavedResult.isPresent() ? preSavedResult.get().getTransaction() : null;
        BankTransaction transaction;
        final String orderId = purchaseData.getOrderID();
        String developerPayload;
        if ((preSavedTransaction instanceof BankTransaction)
                && (preSavedTransaction.getTransactionId().equals(orderId))) {
            developerPayload = preSavedResult.get().getDeveloperPayload();
            transaction = (BankTransaction) preSavedTransaction;
        } else {
            developerPayload = purchaseData.getDeveloperPayload();
            transaction = new BankTransaction();
            transaction.setTransactionId(orderId);
            transaction.setOriginalPurchaseTime(purchaseData.getPurchaseTime());
            transaction.setRawPurchaseResult(signedPurchase.purchaseJson);
            transaction.setSignature(signedPurchase.signature);
        }
        BillingUtils.mergeTransactionData(transaction, answer);
        return new BankPurchaseResult(
                sku,
                item,
                transaction,
                developerPayload
        );
    }

    /**
     * Purchase JSON paired with its signature. That JSON is parsed eagerly, so bad data fails at
     * construction.
     */
    private static final class SignedPurchase {
        final String signature;
        final InAppPurchaseData purchaseInfo;
        final String purchaseJson;

        SignedPurchase(String purchaseJson, String signature) throws JSONException {
            this.purchaseJson = purchaseJson;
            this.signature = signature;
            purchaseInfo = new InAppPurchaseData(purchaseJson);
        }

        public String getProductId() {
            return purchaseInfo.getProductId();
        }

        public int getPurchaseState() {
            return purchaseInfo.getPurchaseState();
        }

        public String getPurchaseToken() {
            return purchaseInfo.getPurchaseToken();
        }
    }

    /**
     * Loads product info one batch at a time: each success collects its products and requests the
     * next batch, and an empty queue delivers everything to the listener. A failure stops the
     * chain, so later batches are not requested and products already collected are not delivered.
     */
    static class ProductInfoLoader implements OnSuccessListener<ProductInfoResult>, OnFailureListener {
        interface ProductsLoadListener {
            void onProductsLoaded(List<HuaweiProduct> products);

            void onError(MRGSError error);
        }

        /**
         * Most sku ids sent in one product info request.
         */
        private static final int SKU_BATCH_SIZE = 350;
        private final IapClient iapClient;
        /**
         * Requested type string per sku, used to tag each returned product with the type the
         * request gave it.
         */
        private final TreeMap<String, String> skuTypes = new TreeMap<>();
        private final ArrayList<HuaweiProduct> products;
        private final ProductsLoadListener listener;
        /**
         * Pairs of price type code and sku sublist, taken in order by queryNextBatch.
         */
        private final Queue<MRGSPair<Integer, List<String>>> batchQueue = new LinkedList<>();

        ProductInfoLoader(MRGSBillingEntities.MRGSBankProductsRequest request, IapClient iapClient, ProductsLoadListener listener) {
            this.iapClient = iapClient;
            this.listener = listener;
            products = new ArrayList<>(request.getItems().size());
            List<String> consumeList = new ArrayList<>();
            List<String> nonConsumeList = new ArrayList<>();
            List<String> subscriptionsList = new ArrayList<>();
            for (MRGSPair<String, String> entry : request.getItems()) {
                // A sku listed twice keeps its last type here but is still added to a list once
                // for each occurrence.
                skuTypes.put(entry.first, entry.second);
                // The types map to price type codes 0, 1 and 2 below. A sku with any other type is
                // logged and never queried, so ProductsLoadHandler lists it among the errors.
                switch (entry.second) {
                    case "cons":
                        consumeList.add(entry.first);
                        break;
                    case "noncons":
                        nonConsumeList.add(entry.first);
                        break;
                    case "subs":
                        subscriptionsList.add(entry.first);
                        break;
                    default:
                        MRGSLog.d(TAG + " unknown product type: " + entry.first);
                        break;
                }
            }

            if (!consumeList.isEmpty()) {
                enqueueBatch(0, consumeList);
            }
            if (!nonConsumeList.isEmpty()) {
                enqueueBatch(1, nonConsumeList);
            }
            if (!subscriptionsList.isEmpty()) {
                enqueueBatch(2, subscriptionsList);
            }
        }

        /**
         * Splits into sublists of at most SKU_BATCH_SIZE: 800 skus give batches of 350, 350 and
         * 100. The sublists are views of the lists built in the constructor.
         */
        private void enqueueBatch(int type, List<String> items) {
            for (int i = 0; i < items.size(); i += SKU_BATCH_SIZE) {
                batchQueue.add(new MRGSPair<>(type, items.subList(i, Math.min(i + SKU_BATCH_SIZE, items.size()))));
            }
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            listener.onError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        void queryNextBatch() {
            MRGSPair<Integer, List<String>> batch = batchQueue.poll();
            if (batch != null) {
                ProductInfoReq req = new ProductInfoReq();
                req.setPriceType(batch.first);
                req.setProductIds(batch.second);
                Task<ProductInfoResult> task = iapClient.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                // With nothing left, including when no sku had a known type, the collected list
                // goes to the listener.
                listener.onProductsLoaded(products);
            }
        }

        @Override
        public void onSuccess(ProductInfoResult result) {
            // A null result adds nothing but still moves on to the next batch.
            if (result != null) {
                collectProducts(result.getProductInfoList());
            }
            queryNextBatch();
        }

        private void collectProducts(List<ProductInfo> productInfoList) {
            for (ProductInfo productInfo : productInfoList) {
                HuaweiProduct huaweiProduct = HuaweiProduct.of(productInfo);
                // A returned id that was not requested gets a null type.
                huaweiProduct.type = skuTypes.get(productInfo.getProductId());
                products.add(huaweiProduct);
            }
        }
    }

    /**
     * Collects owned purchases for price types 0, 1 and 2 one request after another, then hands
     * the combined list to the listener. A failure for any type stops the chain, and only the
     * error is reported.
     */
    static class RestoreTransactionsTask implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {
        interface RestoreResultListener {
            void onPurchasesLoaded(List<PurchaseResultInfo> purchases);

            void onError(MRGSError error);
        }

        private final IapClient iapClient;
        private final Queue<Integer> typeQueue = new LinkedList<>();
        private final List<PurchaseResultInfo> purchases = new ArrayList<>();
        private final RestoreResultListener listener;

        RestoreTransactionsTask(IapClient iapClient, RestoreResultListener listener) {
            this.iapClient = iapClient;
            this.listener = listener;
            typeQueue.add(0);
            typeQueue.add(1);
            typeQueue.add(2);
        }

        void queryNextType() {
            Integer type = typeQueue.poll();
            if (type != null) {
                OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(type);
                Task<OwnedPurchasesResult> restoreTask = iapClient.obtainOwnedPurchases(req);
                restoreTask.addOnSuccessListener(this);
                restoreTask.addOnFailureListener(this);
            } else {
                listener.onPurchasesLoaded(purchases);
            }
        }

        @Override
        public void onSuccess(OwnedPurchasesResult result) {
            if (result != null) {
                if (result.getInAppPurchaseDataList() != null) {
                    collectPurchases(result);
                }
            }
            queryNextType();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            listener.onError(MRGSBillingError.HuaweiError(1, e.getMessage()));
        }

        private void collectPurchases(OwnedPurchasesResult result) {
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                PurchaseResultInfo purchase = new PurchaseResultInfo();
                purchase.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                // The signature list is read at the same index as the data list, so both must have
                // equal length and order.
                purchase.setInAppDataSignature(result.getInAppSignature().get(i));
                purchases.add(purchase);
            }
        }
    }
}
