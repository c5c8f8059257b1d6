/*
 * Implements the billing interface on top of the Amazon Appstore in-app purchasing SDK: it loads
 * and caches product data, starts purchases and restores past purchases. Purchase receipts,
 * whether from a new purchase or a restore, go through verifyPurchaseOnServer, which queues them
 * for the backend or simulates success in sandbox mode. The answer comes back through
 * requestSuccess or requestFail, which fulfill or drop the receipt and report to the delegate on
 * the UI thread. Products must be loaded first, because buying and restoring both look up the
 * products cache. Shared state includes pending requests, the receipts of the current restore run,
 * receipts awaiting verification, and a preferences file mapping receipt ids to user ids.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction;
import games.my.mrgs.billing.internal.AmazonBillingUtils;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PendingPurchaseStore;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.BillingRequestListener;
import games.my.mrgs.billing.internal.PendingPurchase;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Gets store callbacks as a PurchasingListener and backend validation answers as a
 * BillingRequestListener; both paths end in the same delegate notifications.
 */
final class AmazonBilling extends MRGSBilling implements PurchasingListener, BillingRequestListener {

    private static final String logTag = "AmazonBilling";

    // Log tag
    private static final String logPrefix = "AmazonBilling ";
    /**
     * Preferences file mapping each receipt id to the user id that was current when the purchase
     * succeeded; a restore reads it back to attribute the receipt.
     */
    private static final String receiptPrefsName = "amazon.receipt.preferences";
    private static final String subscriptionsUrl = "https://www.amazon.com/yourmembershipsandsubscriptions";
    // 5 minutes;
    private static final long cacheDuration = TimeUnit.MINUTES.toMillis(5);

    /**
     * Stays empty until setDelegate is called; every notify helper checks isPresent, so results
     * produced while no delegate is set are dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Epoch millis of the last successful product response; the starting 0 makes the first load
     * always go to the store.
     */
    private long lastProductsFetch = 0;
    /**
     * Keyed by sku. It is concurrent because restore validation reads it on a background thread
     * while store responses write to it.
     */
    private final Map<String, MRGSBillingProduct> products = new ConcurrentHashMap<>();

    /**
     * When true, every products response that is delivered also starts restoreTransaction.
     */
    private boolean autoRestore;
    /**
     * Guards against overlapping restore runs; it is cleared on background and UI threads, hence
     * volatile.
     */
    private volatile boolean restoreRunning;
    /**
     * Receipts of the current restore run, keyed by receipt id; the run is complete once this map
     * is empty again.
     */
    private final Map<String, ReceiptRecord> pendingReceipts = new ConcurrentHashMap<>();
    /**
     * Maps SDK request ids to the product being bought, so a failed purchase response, which has
     * no receipt, can still report the product.
     */
    private final Map<RequestId, MRGSBillingProduct> pendingPurchases = new ConcurrentHashMap<>();

    /**
     * Written asynchronously by the license check callback; until that runs it stays false and
     * purchases go to the real backend.
     */
    private boolean sandbox = false;
    /**
     * Developer payload per product id, stored when a purchase starts and read back when its
     * result is reported.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    /**
     * Holds verified non-consumable purchases, so a later purchase response with the same
     * transaction id and user is reported without another server check.
     */
    private final PendingPurchaseStore transactionCache = new PendingPurchaseStore();
    /**
     * Receipts sent for verification and not yet answered, keyed by receipt id; an entry here
     * blocks a second send of the same receipt.
     */
    private final Map<String, ReceiptRecord> unfulfilledPurchases = Collections.synchronizedMap(new HashMap<>());

    /**
     * Class.forName throws when the Amazon SDK is absent, so create() fails before any listener is
     * registered.
     */
    private AmazonBilling(Context context) throws ClassNotFoundException {
        Class.forName("com.amazon.device.drm.LicensingService");

        // Listener registration and the license check are posted to the UI thread; an exception
        // there is only logged and leaves the instance without a listener.
        MRGSThreadUtil.runOnUiThread(() -> {
            try {
                PurchasingService.registerListener(context, this);
                Activity current = MRGService.getInstance().getCurrentActivity();
                if (current != null) {
                    AmazonBillingUtils.notifyActivityVisible(current);
                }
                LicensingService
                        .verifyLicense(
                                context,
                                response -> {
                                    MRGSLog.d("AmazonBilling#verifyLicense - " + response.toString());
                                    String sdkMode = LicensingService.getAppstoreSDKMode();
                                    // The sandbox flag is derived from the SDK mode reported after
                                    // license verification and is used later by
                                    // verifyPurchaseOnServer.
                                    sandbox = AppstoreSDKModes.SANDBOX.name().equals(sdkMode);
                                });
            } catch (Exception e) {
                MRGSLog.error("Couldn't initialize MRGSAmazonBilling.", e);
            }
        });
    }

    private void notifyProductsError(MRGSBankProductsResponse productsResponse) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(productsResponse);
            }
        });
    }

    public static AmazonBilling create() throws ClassNotFoundException {
        return new AmazonBilling(appContext());
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(logTag + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        this.autoRestore = autoRestore;
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, null);
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so callers cannot change the cache; the order is that of the hash map.
        return new ArrayList<>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // Null or empty skus and skus that were never loaded both give null; callers treat null as
        // an unknown product.
        if (sku == null || sku.length() == 0) return null;
        if (!products.containsKey(sku)) return null;
        return products.get(sku);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            // Only checks that the SDK class is present, not that the store can be reached.
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onProductDataResponse(final ProductDataResponse response) {
        switch (response.getRequestStatus()) {
            case SUCCESSFUL:
                final Map<String, Product> amazonProducts = response.getProductData();
                final List<MRGSBillingProduct> billingProducts = new ArrayList<>(amazonProducts.size());

                // Each returned product is converted and cached; products from earlier loads stay
                // in the cache even if absent from this response.
                for (Product amazonProduct : amazonProducts.values()) {
                    BillingProduct product = toBillingProduct(amazonProduct);
                    billingProducts.add(product);
                    cacheProduct(product);
                }

                // A null unavailable set from the SDK is replaced with an empty one, so the
                // delegate never gets null.
                Set<String> unavailableSkus = (response.getUnavailableSkus() != null)
                        ? response.getUnavailableSkus() : new HashSet<>();

                // The timestamp is updated only on success, so a failed request leaves the cache
                // age unchanged.
                lastProductsFetch = System.currentTimeMillis();
                notifyProductsResponse(BankProductsResponse.newInstance(billingProducts, unavailableSkus));
                break;

            case FAILED:
            default:
                // Every non-successful status maps to error code 3, with the status ordinal in the
                // message.
                notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(
                        3,
                        "Amazon just return failed status: " + response.getRequestStatus().ordinal()))
                );
        }
    }

    // Successful purchases are verified on the server before they are reported to the delegate.
    @Override
    public void onPurchaseResponse(final PurchaseResponse response) {
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            handlePurchaseResponse(response);
        } else {
            failPurchase(response);
        }
        // Removed after handling because failPurchase still reads the product stored under this
        // request id.
        pendingPurchases.remove(response.getRequestId());
    }

    // Receives all purchases of the user; each non-canceled one is verified on the server in background.
    @Override
    public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
        // Ends a restore run: logs the reason if there is one, clears the receipts, resets the
        // flag and notifies the delegate. It is used when nothing was sent for verification.
        final Consumer<String> completeRestore = (error) -> {
            if (MRGSStringUtils.isNotEmpty(error)) {
                MRGSLog.d(error);
            }
            pendingReceipts.clear();
            restoreRunning = false;
            notifyRestoreCompleted();
        };

        // Check restore transactions result
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            completeRestore.accept("restoreTransaction failed: status - "
                    + response.getRequestStatus().ordinal());
            return;
        }

        // 1) Collect all purchases, which listed in response.
        for (Receipt receipt : response.getReceipts()) {
            // Skip canceled purchases.
            if (receipt.isCanceled()) {
                MRGSLog.d(logTag + " canceled purchase: " + receipt.getSku()
                        + " transactionId: " + receipt.getReceiptId()
                        + " purchase date: " + receipt.getPurchaseDate()
                        + " cancelData: " + receipt.getCancelDate());
                continue;
            }
            // Remember each not cancelled purchase until it is verified.
            pendingReceipts.put(receipt.getReceiptId(), new ReceiptRecord(receipt, response.getUserData()));
        }
        // Reached when the list is empty or every receipt was canceled; the run ends at once.
        if (pendingReceipts.isEmpty()) {
            completeRestore.accept("restoreTransaction receipts list is empty");
            return;
        }

        // 2) Validate collected purchases in background.
        ThreadUtils.invokeInBackground(() -> {
            boolean isProceed = false;
            //check saved transactions
            for (final ReceiptRecord record : new ArrayList<>(pendingReceipts.values())) {
                final String productId = record.sku;

                BillingProduct product = (BillingProduct) getProductInfo(productId);
                // A receipt for a product that is not cached is reported as failed (code 3) with a
                // placeholder product carrying the receipt id and raw JSON.
                if (product == null) {
                    final String msg = "Couldn't find product in cache: " + productId
                            + " for receipt: " + record.receipt.getReceiptId();
                    MRGSLog.d(logTag + " restoreTransaction error: " + msg);

                    pendingReceipts.remove(record.receiptId);

                    MRGSError error = MRGSBillingError.MRGSBillingError(3, msg);
                    product = new BillingProduct(productId);
                    product.transactionId = record.receiptId;
                    product.rawPurchaseInfo = record.receipt.toJSON().toString();
                    sendFailedPurchase(error, product);
                } else {
                    // Prefers the user id saved on this device when the purchase happened, and
                    // falls back to the current user.
                    String userId = getReceiptUserId(record.receipt);
                    if (MRGSStringUtils.isEmpty(userId)) {
                        // Try use current user id
                        userId = MRGSUsers.getInstance().getCurrentUserId();
                    }
                    // Without any user id the receipt cannot be checked and is reported as failed
                    // with code 2.
                    if (MRGSStringUtils.isEmpty(userId)) {
                        MRGSLog.d(logTag + "Couldn't restore purchase, cause: userId cannot be null or empty.");
                        pendingReceipts.remove(record.receiptId);

                        MRGSError error = MRGSBillingError.MRGSBillingError(2,
                                "Couldn't restore purchase, cause: userId cannot be null or empty.");
                        product.transactionId = record.receiptId;
                        product.rawPurchaseInfo = record.receipt.toJSON().toString();
                        sendFailedPurchase(error, product);
                        continue;
                    }
                    // Once a receipt is sent, completion is left to completeRestoreIfDone, which
                    // runs after each purchase result.
                    isProceed = true;
                    verifyPurchaseOnServer(product, record, userId, payloadStorage.getPayload(productId).orElse(""));
                }
            }
            // No receipt reached the server, so the run is finished here.
            if (!isProceed) {
                completeRestore.accept(null);
            }
        });
    }

    @Override
    public void onUserDataResponse(final UserDataResponse response) {
        Log.w(logPrefix, "PurchasingListener.onUserDataResponse not implemented");
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        // Opens the store's subscription management page in a viewing activity; the activity must
        // be able to start it.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(subscriptionsUrl));
        activity.startActivity(intent);
    }

    @Override
    public void requestFail(int serverCode, String serverResponse, String itemId, MRGSMap request) {
        MRGSPayLog.log(logPrefix, "request fail for item: " + itemId);
        // The receipt id is read from POST.transactionId of the map built by
        // verifyPurchaseOnServer; a null request gives a null id.
        Object receiptIdObj = request == null ? null
                : request.getFromPath("POST", "transactionId");

        String receiptId = receiptIdObj == null ? null : receiptIdObj.toString();
        // Clears the receipt from the preferences, the restore run and the unverified map, so a
        // later purchase or restore can send it again.
        if (receiptId != null) {
            removeReceipt(receiptId);
            this.pendingReceipts.remove(receiptId);
            this.unfulfilledPurchases.remove(receiptId);
        }
        MRGSPayLog.instance().sendToServer(serverResponse);
        // The product may be null for an unknown sku; the failure is still reported, with the
        // server code as the error code.
        BillingProduct product = (BillingProduct) getProductInfo(itemId);
        if (product != null) {
            product.transactionId = receiptId;
        }

        MRGSError error = MRGSBillingError.MRGSBillingError(serverCode, serverResponse);
        sendFailedPurchase(error, product);
    }

    @Override
    public void requestProductsInfo(MRGSBankProductsRequest request) {
        MRGSLog.function();
        // A null or empty request is answered through the error callback with code 3, without
        // calling the store.
        if (request == null || request.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(
                    MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }

        Set<String> skus = new HashSet<>();
        // Only the first value of each pair, the sku, is used.
        for (MRGSPair<String, String> productInfo : request.getItems()) {
            skus.add(productInfo.first);
        }
        loadProducts(skus);
    }

    @Override
    public void requestSuccess(ValidationResult response, MRGSMap request) {
        // sq is the product sku echoed by the backend; the sandbox path sets it to product.sku.
        String sq = response.getSq();
        MRGSPayLog.log(logPrefix, "request success for item: " + sq);
        MRGSPayLog.instance().clear();

        // We've already proved it on our server.
        Object receiptIdObj = request.getFromPath("POST", "transactionId");
        String receiptId = receiptIdObj == null ? null : receiptIdObj.toString();
        // Without a receipt id the purchase cannot be matched to a record, so it is reported as
        // failed.
        if (receiptId == null) {
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(3, "Unknown receiptId"), getProductInfo(sq));
            return;
        }
        // The receipt leaves the restore map before notification, so completeRestoreIfDone can see
        // the run is empty.
        removeReceipt(receiptId);
        this.pendingReceipts.remove(receiptId);

        // Removing also serves as the lookup. Null means this instance did not send the receipt or
        // it was already handled.
        ReceiptRecord recordToNotify = this.unfulfilledPurchases.remove(receiptId);
        if (recordToNotify == null) {
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(3, "couldn't find purchase info."), getProductInfo(sq));
            return;
        }

        // Fulfill only after the purchase was verified on our server.
        PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);

        BillingProduct product = (BillingProduct) getProductInfo(sq);
        // Only fresh answers for products that are not consumables are cached; answers that came
        // from the cache are not saved twice.
        if (!response.isCache() && product != null && !product.getType().equals("cons")) {
            transactionCache.savePendingPurchase(
                    new PendingPurchase(recordToNotify.receiptId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""), response.getOriginalJson()));
        }

        String devPayload = payloadStorage.getPayload(sq).orElse("");
        BankTransaction transaction = new BankTransaction();
        // We work with receiptId during this billing implementation
        transaction.setTransactionId(recordToNotify.receiptId);
        transaction.setRawPurchaseResult(recordToNotify.receipt.toJSON().toString());
        Date purchaseDate = recordToNotify.receipt.getPurchaseDate();
        // A missing purchase date becomes 0.
        transaction.setOriginalPurchaseTime(purchaseDate == null ? 0 : purchaseDate.getTime());
        // Copies the validation fields from the server answer into the transaction before it is
        // reported.
        BillingUtils.mergeTransactionData(transaction, response);
        notifyPurchaseSuccess(Optional.ofNullable(new BankPurchaseResult(sq, product, transaction, devPayload)));
    }

    @Override
    public void restoreTransaction() {
        // Requires loaded products because every restored receipt needs a cached product; when
        // there are none it returns without any delegate callback.
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreRunning = true;
        pendingReceipts.clear();
        // Passing true asks the SDK for the full purchase history rather than only the changes
        // since the last call.
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate billingDelegate) {
        MRGSLog.function();
        // Passing null clears the delegate, which silences all callbacks.
        delegate = Optional.ofNullable(billingDelegate);
    }

    // private/utils
    private static final class ReceiptRecord {
        final Receipt receipt;
        final UserData userData;
        final String sku;
        final String receiptId;

        ReceiptRecord(Receipt receipt, UserData userData) {
            this.receipt = receipt;
            this.userData = userData;
            this.sku = receipt.getSku();
            this.receiptId = receipt.getReceiptId();
        }
    }

    private void failPurchase(PurchaseResponse response) {
        // The product is null when the request id is unknown, and the failure is then reported
        // without a product.
        MRGSBillingProduct product = pendingPurchases.get(response.getRequestId());
        MRGSError error;
        switch (response.getRequestStatus()) {
            // Already purchased maps to code 1; every other failure status maps to code 3.
            case ALREADY_PURCHASED:
                error = MRGSBillingError.MRGSBillingError(1, "[Billing] Already purchased");
                break;
            case INVALID_SKU:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Invalid sku");
                break;
            case NOT_SUPPORTED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Not supported");
                break;
            case FAILED:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Failed");
                break;
            default:
                error = MRGSBillingError.MRGSBillingError(3, "[Billing] Unknown error");
                break;
        }
        sendFailedPurchase(error, product);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        // Answers synchronously using the class check; a null callback is ignored.
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void buyItem(String sku, String devPayload) {
        MRGSLog.function();
        // A null sku fails at once; an empty sku goes on and fails in startPurchase as an invalid
        // SKU because it is not cached.
        if (sku == null) {
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        startPurchase(devPayload == null ? new MRGSBankPurchaseRequest(sku) : new MRGSBankPurchaseRequest(sku, devPayload));
    }

    private static Context appContext() {
        return MRGService.getAppContext();
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest request) {
        if (request == null) {
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        startPurchase(request);
    }

    /**
     * Promo codes are not supported by this billing; no callback is made.
     */
    @Override
    public void redeemPromoCode(String promoCode) {
        // Do nothing
    }

    /**
     * For example, with skus a and b loaded 3 minutes ago, a request for {a, b} is served from the
     * cache. A request for {a, c}, or any request after 5 minutes, goes to the store for the whole
     * set.
     */
    private void loadProducts(Set<String> productIdentifiers) {
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        boolean cacheIsEmpty = products.isEmpty();
        boolean cacheNotValid = System.currentTimeMillis() > lastProductsFetch + cacheDuration;

        if (cacheIsEmpty || cacheNotValid) {
            PurchasingService.getProductData(productIdentifiers);
            return;
        }

        for (String id : productIdentifiers) {
            if (!products.containsKey(id)) {
                PurchasingService.getProductData(productIdentifiers);
                return;
            }
        }

        // The cached reply contains every cached product, not only the requested ones, and an
        // empty unavailable list.
        notifyProductsResponse(BankProductsResponse.newInstance(new ArrayList<>(products.values()), Collections.emptyList()));
    }

    private void cacheProduct(MRGSBillingProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    private void notifyProductsResponse(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // Auto-restore runs after the delegate has seen the products, so restored receipts can
            // find them in the cache.
            if (autoRestore) {
                restoreTransaction();
            }
        });
    }

    /**
     * Checks run in this order: product cached, activity present, user known, payload size; the
     * first failure is reported and nothing is sent to the store.
     */
    private void startPurchase(MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        MRGSBillingProduct product = getProductInfo(request.getProductId());
        if (product == null) {
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(
                    3,
                    "Invalid SKU: " + request.getProductId()),
                    new BillingProduct(request.getProductId()));
            return;
        }
        if (currentActivity == null) {
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(1,
                    "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        Optional<String> optUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!optUserId.isPresent()) {
            sendFailedPurchase(MRGSBillingError.unknownUser(), product);
            return;
        }

        String devPayload = request.getDeveloperPayload().orElse(null);
        // bytes length
        if (devPayload != null && devPayload.getBytes().length > 255) {
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(
                    1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                    product);
            return;
        }

        // The payload is stored before the store call so that any response handler can read it
        // back by product id.
        payloadStorage.putPayload(request.getProductId(), devPayload);
        BillingMetrics.logPurchasingEvent();
        RequestId requestId = PurchasingService.purchase(product.getSku());
        // The request id from the SDK lets onPurchaseResponse and failPurchase find the product
        // again.
        pendingPurchases.put(requestId, product);
    }

    /**
     * Runs after every reported purchase result. With three restored receipts, the run ends only
     * after the third has been answered.
     */
    private void completeRestoreIfDone() {
        if (restoreRunning && pendingReceipts.isEmpty()) {
            restoreRunning = false;
            notifyRestoreCompleted();
        }
    }

    // Save current user id to compare userId during restoreTransaction
    private static void saveReceipt(Receipt receipt) {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(receiptPrefsName);
        SharedPreferences.Editor editor = prefs.edit();
        // The user id current at purchase time is saved so that a restore on this device
        // attributes the receipt to that user.
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        editor.putString(receipt.getReceiptId(), userId);
        editor.apply();
    }

    // Clean old preferences
    private static void removeReceipt(String receiptId) {
        SharedPreferences prefs = MRGSSharedPreferences.newInstance(receiptPrefsName);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(receiptId);
        editor.apply();
    }

    private void handlePurchaseResponse(PurchaseResponse response) {
        MRGSLog.function();
        // The receipt's user is saved before any check, so later restores can use it even if this
        // verification fails.
        saveReceipt(response.getReceipt());

        String productId = response.getReceipt().getSku();
        BillingProduct product = (BillingProduct) getProductInfo(productId);

        if (product == null) {
            // A receipt whose sku is not cached is reported as failed without a product.
            sendFailedPurchase(MRGSBillingError.MRGSBillingError(3, "[Billing] MRGSPurchaseItem not found by sku: "
                    + productId), null);
            return;
        }
        String devPayload = payloadStorage.getPayload(productId).orElse("");
        BankTransaction transaction = BankTransaction.fromPurchase(response);
        product.transactionId = transaction.getTransactionId();
        product.rawPurchaseInfo = transaction.getRawPurchaseResult();

        String transactionId = transaction.getTransactionId();
        String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
        // A cached verified purchase for the same transaction and user is reported as successful
        // without another server check.
        PendingPurchase pendingPurchase = transactionCache.findPendingPurchase(transactionId, currentUserId);
        if (pendingPurchase != null) {
            BillingUtils.mergeTransactionData(transaction, new ValidationResult(pendingPurchase));
            notifyPurchaseSuccess(Optional.of(new BankPurchaseResult(productId, product, transaction, devPayload)));
            return;
        }
        // Otherwise the receipt is verified with the current user id, or an empty one if no user
        // is logged in.
        verifyPurchaseOnServer(product, new ReceiptRecord(response.getReceipt(), response.getUserData()), currentUserId, devPayload);
    }

    private void sendFailedPurchase(MRGSError error, MRGSBillingProduct prod) {
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), prod);
        // A null product gives an empty product id and a payload lookup with a null key.
        String productId = prod != null ? prod.getSku() : "";
        MRGSBankTransaction transaction = BillingResultFactory.createTransaction(prod);
        Optional<String> devPayload = payloadStorage
                .getPayload(prod != null ? prod.getSku() : null);
        BankPurchaseResult result = new BankPurchaseResult(productId, prod, transaction, error, devPayload.orElse(""));
        notifyPurchaseFailed(result);
    }

    private void notifyPurchaseSuccess(Optional<MRGSBankPurchaseResult> result) {
        // An empty result is ignored without notifying the delegate.
        if (!result.isPresent()) return;

        MRGSBankPurchaseResult purchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            completeRestoreIfDone();
        });
    }

    private void notifyPurchaseFailed(MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            completeRestoreIfDone();
        });
    }

    private void notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    // Provide a parameters to send to server (it will be validated);
    private void verifyPurchaseOnServer(final BillingProduct product, final ReceiptRecord record, final String userId, String devPayload) {
        // A receipt already waiting for an answer is not sent again, so repeated purchase or
        // restore callbacks produce one request.
        if (unfulfilledPurchases.containsKey(record.receiptId)) return;
        unfulfilledPurchases.put(record.receiptId, record);

        MRGSPayLog.log(logPrefix, "verify purchase on server");
        MRGSMap productMap = new MRGSMap();
        productMap.put("localizedDescription", product.description);
        productMap.put("localizedTitle", product.title);
        productMap.put("price", product.price);
        productMap.put("productIdentifier", product.sku);
        productMap.put("type", product.type);
        MRGSMap params2Send = new MRGSMap();

        MRGSMap get = new MRGSMap();
        get.put("action", "BankCheckReceipt");
        get.put("sq", product.sku);
        params2Send.put("GET", get);

        MRGSMap post = new MRGSMap();
        // transactionIdentifier carries the sku, while transactionId carries the receipt id that
        // requestSuccess and requestFail read back.
        post.put("transactionIdentifier", product.sku);
        post.put("transactionId", record.receiptId);
        post.put("transactionUser", record.userData.getUserId());
        post.put("product", productMap);
        post.put("platform", "Android");

        post.put("billing", "amazon");
        post.put("userId", userId);
        post.put("sandbox", sandbox);
        post.put("developerPayload", devPayload);
        params2Send.put("POST", post);

        MRGSMap sending_params = new MRGSMap();
        // SEND_NOW and SECURE are transfer manager flags for immediate, secure delivery of this
        // request.
        sending_params.put("SEND_NOW", true);
        sending_params.put("SECURE", true);
        params2Send.put("SENDING_PARAMS", sending_params);

        MRGSLog.vp("billing params2Send = " + params2Send);

        // In sandbox mode the answer is built locally and passed to requestSuccess synchronously,
        // with the same request map so that the receipt lookup works.
        if (sandbox) {
            // Simulate a successful server verification
            Map<String, Object> answer = new HashMap<>();
            answer.put("response", "[SANDBOX_MODE] Everything is OK");
            answer.put("sq", product.sku);
            answer.put("transactionId", record.receiptId);
            answer.put("isTestPurchase", 1); // int!
            JSONObject response = new JSONObject(answer);
            requestSuccess(new ValidationResult(response, false), params2Send);
        } else {
            // The real answer arrives later through requestSuccess or requestFail.
            MRGSTransferManager.addToSendingBuffer(params2Send);
        }
    }

    private BillingProduct toBillingProduct(Product amazonProduct) {
        BillingProduct product = new BillingProduct();
        product.sku = amazonProduct.getSku();
        product.price = amazonProduct.getPrice();
        product.title = amazonProduct.getTitle();
        product.type = productTypeName(amazonProduct.getProductType());
        product.description = amazonProduct.getDescription();
        return product;
    }

    /**
     * Maps store product types to the names used by the backend; requestSuccess checks for "cons"
     * to skip caching consumables.
     */
    private String productTypeName(ProductType type) {
        switch (type) {
            case CONSUMABLE:
                return "cons";
            case ENTITLED:
                return "noncons";
            case SUBSCRIPTION:
                return "subs";
        }
        return "Unknown";
    }

    /**
     * Returns an empty string when no user was saved for the receipt, which makes the restore fall
     * back to the current user.
     */
    private static String getReceiptUserId(Receipt receipt) {
        return MRGSSharedPreferences.newInstance(receiptPrefsName)
                .getString(receipt.getReceiptId(), "");
    }
}
