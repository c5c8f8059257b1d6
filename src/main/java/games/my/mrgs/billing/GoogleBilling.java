/*
 * Connects the app to the Google Play Billing client and turns its callbacks into delegate
 * notifications for loading products, buying, changing subscriptions and restoring. Work that
 * needs a live connection goes through runWhenBillingReady, which queues it until
 * onBillingSetupFinished posts the queue to the UI thread. A purchased item goes from
 * onPurchasesUpdated or restoreTransaction through proceedPurchase to handlePurchasedState, which
 * sends the receipt for server checking. requestSuccess then consumes or acknowledges it, and
 * notifySuccessfulPurchase reports it. All steps share the cached products, the per-sku data in
 * payloadStorage, and the last purchase request and result.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorageV2;
import games.my.mrgs.billing.internal.PurchaseQueryHelper;
import games.my.mrgs.billing.internal.PendingPurchaseStore;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.BillingRequestListener;
import games.my.mrgs.billing.internal.PendingPurchase;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// Billing class for google play
final class GoogleBilling extends MRGSBilling implements ConnectionStarter, PurchasesUpdatedListener, BillingClientStateListener, Startable, BillingRequestListener {

    /**
     * The %s slot takes the activity's package name in openSubscriptionManager.
     */
    public static final String SUBSCRIPTIONS_URL_FORMAT = "https://play.google.com/store/account/subscriptions?package=%s";

    /**
     * Built once in the constructor with this object as the purchase listener; every query,
     * launch, consume and acknowledge call goes through it.
     */
    private final BillingClient billingClient; // The billing client
    /**
     * Empty until setDelegate is called; each notify method then skips only the delegate call, and
     * still does its other work such as advancing a restore.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty(); // Billing delegate
    /**
     * When set, every successful products response starts restoreTransaction from
     * notifyProductsResponse.
     */
    private boolean autoRestoreEnabled; // Will be true if auto restore is enabled
    /**
     * Written from billing callbacks and the executor thread, hence volatile; true only after a
     * setup result with response code 0, and reset by onBillingServiceDisconnected.
     */
    private volatile boolean isConnected; // Will be true if connected
    /**
     * Guards connect so that only one startConnection is in flight; both the setup callback and
     * the disconnect callback clear it.
     */
    private volatile boolean isConnecting; // Will be true while connecting

    /**
     * Set by restoreTransaction and cleared either when the query returns nothing or when
     * advanceRestoreQueue empties pendingPurchases; while set, further restore calls are ignored.
     */
    private volatile boolean restoringTransactions; // Will be true while restoring transactions from google play

    /**
     * Holds purchases already verified and acknowledged, looked up by transaction id and user id;
     * a hit in handlePurchasedState skips sending the receipt again.
     */
    private final PendingPurchaseStore transactionStorage = new PendingPurchaseStore(); // Transaction storage
    /**
     * Filled by addProduct from GoogleLoadCallback; a purchase or restore for a sku missing here
     * is reported as a failure.
     */
    private final Map<String, GoogleBillingProduct> loadedProducts = new ConcurrentHashMap<>(); // Loaded products by sku
    // List of queued runnables
    private final ConcurrentLinkedQueue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();
    // List of the purchases being restored
    private final ConcurrentLinkedQueue<Purchase> pendingPurchases = new ConcurrentLinkedQueue<>();

    /**
     * Set when a purchase or subscription change is launched, so cancel and error callbacks that
     * carry no purchase list can still name the product and payload.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingPurchaseRequest = Optional.empty(); // Last purchase request

    /**
     * Set by handlePurchasedState just before sendReceipt; buildPurchaseResult reuses its
     * transaction and payload when the order id matches.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = Optional.empty(); // Last purchase result waiting for verification

    /**
     * A single thread runs the startConnection calls made by connect, one after another.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();

    /**
     * A sku stays here from sendReceipt until requestSuccess or requestFail, so the same sku is
     * not sent twice while its check is pending; an unknown sku in those callbacks clears the
     * whole list.
     */
    private final List<String> inFlightSkus = Collections.synchronizedList(new ArrayList<>()); // Skus of receipts sent for verification

    /**
     * Keyed by sku: the developer payload, user id and promo code saved after a successful launch,
     * read back when the purchase arrives and removed after success.
     */
    private final PayloadStorageV2 payloadStorage = new PayloadStorageV2(); // Payload storage

    public static GoogleBilling create() {
        return new GoogleBilling();
    }

    // Returns name of current billing SDK as string value
    @Override
    public String getBillingName() {
        // Also sent as the billing field of every receipt built in sendReceipt.
        return "google";
    }

    GoogleBilling() {
        super();
        MRGSLog.d("MRGSGoogleBilling init");

        // Pending purchases are enabled for one-time products and prepaid plans, which is why
        // proceedPurchase handles the pending state.
        billingClient = BillingClient.newBuilder(MRGService.getAppContext())
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build())
                .setListener(this)
                .build();
    }

    /**
     * Does nothing while connected or connecting, so repeated calls from runWhenBillingReady start
     * at most one connection.
     */
    private void connect() {
        MRGSLog.d("MRGSGoogleBilling connectToService: connected=" + this.isConnected + " connecting=" + this.isConnecting);
        if (!this.isConnected && !this.isConnecting) {
            this.isConnecting = true;
            Log.d("MRGSGoogleBilling", "startConnection");
            // The connection is started on the executor thread, and its result arrives in
            // onBillingSetupFinished.
            this.executor.execute(() -> {
                try {
                    this.billingClient.startConnection(this);
                } catch (Exception ex) {
                    Log.e("MRGSGoogleBilling", "connection failed: " + ex);
                    String errorMessage = ex.getMessage();
                    errorMessage = MRGSStringUtils.isEmpty(errorMessage) ? "Couldn't make the billing connection" : errorMessage;
                    onBillingSetupFinished(BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage(errorMessage)
                            .build());
                }

            });
        }
    }

    /**
     * Copies the queue and removes the copied runnables before posting, so each runnable is posted
     * to the UI thread once per setup result.
     */
    private void runPendingRunnables() {
        final LinkedList<Runnable> runnables = new LinkedList<>(this.pendingRunnables);
        this.pendingRunnables.removeAll(runnables);
        while (!runnables.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(runnables.poll());
        }
    }

    // Auto Restore Transactions After Updating Products
    @Override
    public void autoRestoreTransactions(boolean enabled) {
        MRGSLog.d("autoRestoreTransactions is " + (enabled ? "enabled" : "disabled"));
        this.autoRestoreEnabled = enabled;
    }

    // Purchase the product with the specified sku
    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        this.buyItem(sku, "");
    }

    // Returns list of all loaded products
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list, so callers can't change the cache; the order follows the concurrent
        // map's iteration and is not fixed.
        return new ArrayList<>(loadedProducts.values());
    }

    // Returns the product with the specified sku
    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // Null when the sku is null or has not been loaded.
        return findProduct(sku).orElse(null);
    }

    // Will be true if billing is available
    @Override
    public boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        // True only when the connected flag and the client's own readiness check both hold; this
        // never starts a connection.
        return this.isBillingReady();
    }

    // Called to notify that connection to the billing client was lost
    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected");
        // Clearing both flags lets the next runWhenBillingReady call reconnect; runnables already
        // queued wait for that next setup result.
        this.isConnecting = false;
        this.isConnected = false;
    }

    // Called to notify that setup is complete
    @Override
    public void onBillingSetupFinished(BillingResult result) {
        this.isConnecting = false;
        // Response code 0 is BillingResponseCode.OK.
        this.isConnected = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!this.isConnected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + result.getDebugMessage());
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished");
        }
        // The queue is posted whatever the result; after a failed setup the queued work runs while
        // the client is not ready.
        this.runPendingRunnables();
    }

    // Listener to the updated purchases. The listener is registered at the Billing Client level and is called for all purchase updates
    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        MRGSLog.function();
        // Code 0 is OK; code 0 with a null list falls through to the failure branch.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
            BillingMetrics.logPurchasedEvent();
            this.proceedPurchases(list);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            this.handleUserCanceledOrPurchases(Optional.ofNullable(list));
        } else {
            BillingMetrics.logFailedEvent();
            String debugMessage = result.getDebugMessage();
            // The debug message is used for the error text when present; the bare response code is
            // used only when the message is empty.
            String errorText = MRGSStringUtils.isNotEmpty(debugMessage) ? "onPurchasesUpdated with debugMessage: " + debugMessage : "onPurchasesUpdated with responseCode: " + result.getResponseCode();
            this.handlePurchaseError(Optional.ofNullable(list), result.getResponseCode(), errorText);
        }

    }

    @Override
    public void onStart() {
        // Connecting at start means later calls usually find the client ready instead of being
        // queued.
        this.connect();
    }

    // Open the screen with user subscriptions for the current package
    @Override
    public void openSubscriptionManager(Activity activity) {
        // Needs a non-null activity; the subscriptions page opens through a plain ACTION_VIEW
        // intent.
        String url = String.format(SUBSCRIPTIONS_URL_FORMAT, activity.getPackageName());

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    // Redeem the promo code
    @Override
    public void redeemPromoCode(String promoCode) {
        Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        String url = "https://play.google.com/redeem?code=" + promoCode;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // With no current activity the request is dropped and no callback follows.
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        }
    }

    @Override
    public void requestFail(int errorCode, String errorMessage, String sku, MRGSMap mrgsMap) {
        if (sku == null) {
            sku = this.pendingPurchaseRequest.isPresent() ? this.pendingPurchaseRequest.get().getProductId() : null;
        }

        MRGSBillingProduct product = this.getProductInfo(sku);
        if (product != null) {
            // Only this sku leaves the in-flight list; when the code is 5, its saved payload is
            // dropped as well.
            this.inFlightSkus.remove(sku);
            if (errorCode == 5) {
                this.payloadStorage.removePayload(product.getSku());
            }
        } else {
            // With no cached product the failed sku can't be matched, so all in-flight skus are
            // released.
            this.inFlightSkus.clear();
        }

        // The failure reaches the delegate through notifyFailedPurchase, which also advances a
        // running restore.
        this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(errorCode, errorMessage), product);
    }

    // Request to load products information from Google Play
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // An empty request is rejected at once, without connecting.
        if (request.isEmpty()) {
            this.notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
        } else {
            // Once billing is ready, the loader starts on the UI thread and reports through
            // GoogleLoadCallback, which caches the products.
            this.runWhenBillingReady(() ->
                    new GoogleBilling.SkuDetailsLoader(request, this.billingClient, new GoogleLoadCallback(this, request)).queryNextType());
        }

    }

    @Override
    public void requestSuccess(ValidationResult vResult, MRGSMap params) {
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: " + vResult.getError());
        MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
        String sku = vResult.getSq();
        // Fall back to the sku from the sent purchase info
        if (MRGSStringUtils.isEmpty(sku) && sendingParams != null) {
            String googleId = (String) sendingParams.get("GOOGLE_ITEM");
            if (!MRGSStringUtils.isEmpty(googleId)) {
                sku = BillingProduct.createWithPurchaseInfo(googleId).getSku();
            }
        }

        GoogleBillingProduct product = findProduct(sku).orElse(null);
        // A cached product goes to completePurchase to be consumed or acknowledged; an unknown sku
        // is reported and clears all in-flight skus.
        if (product != null) {
            this.inFlightSkus.remove(sku);
            this.completePurchase(vResult, product);
        } else {
            this.inFlightSkus.clear();
            this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sku), new BillingProduct(sku));
        }

    }

    // Restore previous transactions
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();
        // Needs loaded products, because each restored purchase is matched against loadedProducts;
        // a second call during a restore is ignored.
        if (this.loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
        } else if (this.restoringTransactions) {
            MRGSLog.d("restoreTransaction is already running");
        } else {
            this.restoringTransactions = true;
            // Once billing is ready, the query runs in the background and asks for both in-app and
            // subscription purchases.
            this.runWhenBillingReady(() -> ThreadUtils.invokeInBackground(() -> {
                this.pendingPurchases.clear();

                final List<String> globalTypes = Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS);
                PurchaseQueryHelper.queryPurchases(billingClient, globalTypes).setListener(purchases -> {
                    // With nothing to restore, the flag is cleared and completion is reported at
                    // once.
                    if (purchases.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        this.restoringTransactions = false;
                        this.notifyRestoreCompleted();
                    } else {
                        // Each purchase stays queued until a success, failure or pending
                        // notification polls one entry in advanceRestoreQueue; the last poll
                        // reports completion.
                        this.pendingPurchases.addAll(purchases);
                        for (Purchase purchase : this.pendingPurchases) {
                            this.proceedPurchase(purchase);
                        }
                    }
                });

            }));
        }
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // A null delegate becomes empty, which silences the delegate callbacks.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void startConnection() {
        this.connect();
    }

    /**
     * Delivers on the UI thread. With auto restore on, a restore starts right after the products
     * arrive, when restoreTransaction has products to match.
     */
    void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (this.delegate.isPresent()) {
                this.delegate.get().onReceiveProductsResponse(response);
            }

            if (this.autoRestoreEnabled) {
                this.restoreTransaction();
            }

        });
    }

    /**
     * Delivered on the UI thread; unlike the products response, no restore follows.
     */
    void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (this.delegate.isPresent()) {
                this.delegate.get().onReceiveProductsError(response);
            }
        });
    }

    // Notify delegate with purchase error
    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // The restore queue is advanced after the delegate call, so a failed restored purchase
        // still counts toward completion.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (this.delegate.isPresent()) {
                this.delegate.get().onReceiveFailedPurchase(result);
            }

            this.advanceRestoreQueue();
        });
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null sku is reported with a null product; otherwise the payload goes with the request
        // into launchPurchaseFlow.
        if (sku == null) {
            this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        } else {
            this.launchPurchaseFlow(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
        }

    }

    // Executes the provided actions when the billing service has been initialized
    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        // When billing is already ready, the callback runs on the caller's thread. Otherwise it
        // runs on the UI thread after setup, and gets false if setup failed.
        if (this.isBillingReady()) {
            if (callback != null) {
                callback.onAvailable(this.isBillingReady());
            }

        } else {
            this.runWhenBillingReady(() -> MRGSThreadUtil.runOnUiThread(() -> {
                if (callback != null) {
                    callback.onAvailable(this.isBillingReady());
                }

            }));
        }
    }

    /**
     * Does nothing when the result is empty. The stored payload for the sku is removed before the
     * delegate call, so later lookups get the default.
     */
    private void notifySuccessfulPurchase(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResultOptional) {
        if (purchaseResultOptional.isPresent()) {
            MRGSBillingEntities.MRGSBankPurchaseResult result = purchaseResultOptional.get();
            this.payloadStorage.removePayload(result.getProductId());
            MRGSThreadUtil.runOnUiThread(() -> {
                if (this.delegate.isPresent()) {
                    this.delegate.get().onReceiveSuccessfulPurchase(result);
                }

                this.advanceRestoreQueue();
            });
        }
    }

    /**
     * Each call removes the head of pendingPurchases and ends the restore when the queue is empty;
     * for example, a restore of three purchases completes on the third notification. Outside a
     * restore, nothing happens.
     */
    private void advanceRestoreQueue() {
        if (this.restoringTransactions) {
            this.pendingPurchases.poll();
            if (this.pendingPurchases.isEmpty()) {
                this.restoringTransactions = false;
                this.notifyRestoreCompleted();
            }
        }
    }

    private boolean isBillingReady() {
        boolean isReady = this.isConnected && this.billingClient.isReady();
        MRGSLog.d("isBillingAvailable: " + isReady);
        return isReady;
    }

    private void handlePendingPurchase(Purchase purchase) {
        // A pending purchase is neither verified nor acknowledged; the delegate only learns of it.
        // If the sku is not cached, a bare BillingProduct is built from the sku.
        BankTransaction transaction = BankTransaction.fromPurchase(purchase);
        Optional<GoogleBillingProduct> productOptional = findProduct(getPurchaseSku(purchase));
        MRGSBillingProduct product = productOptional.isPresent() ? productOptional.get() : new BillingProduct(getPurchaseSku(purchase));
        String devPayload = this.payloadStorage.getPayload(getPurchaseSku(purchase), "");
        MRGSBillingEntities.MRGSBankPurchaseResult result = new BankPurchaseResult(getPurchaseSku(purchase), product, transaction, devPayload);
        this.notifyPendingPurchase(result);
    }

    /**
     * Unlike the failed, pending and successful notifications, this does not advance the restore
     * queue.
     */
    private void notifyCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (this.delegate.isPresent()) {
                this.delegate.get().onReceiveCancelledPurchase(result);
            }

        });
    }

    /**
     * Reached once per restore, from either the empty-query branch or advanceRestoreQueue.
     */
    private void notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (this.delegate.isPresent()) {
                this.delegate.get().onTransactionsRestoreCompleted();
            }

        });
    }

    /**
     * A null or uncached sku gives an empty Optional instead of a map lookup.
     */
    private Optional<GoogleBillingProduct> findProduct(String sku) {
        MRGSLog.function();
        GoogleBillingProduct found = null;
        if (sku != null && this.loadedProducts.containsKey(sku)) {
            found = this.loadedProducts.get(sku);
            MRGSLog.d("getProductInfoInternal item is: " + found);
        } else {
            MRGSLog.d("getProductInfoInternal item is: null");
        }

        return Optional.ofNullable(found);
    }

    /**
     * Pending purchases also count toward restore completion.
     */
    private void notifyPendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (this.delegate.isPresent()) {
                this.delegate.get().onReceivePendingPurchase(result);
            }

            this.advanceRestoreQueue();
        });
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
        } else {
            String oldSubscriptionId = request.getOldSubscriptionId();
            if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
                this.changeSubscription(request.getProductId(), oldSubscriptionId, request.getDeveloperPayload().orElse(""), request.getPromoCode());
            } else {
                this.launchPurchaseFlow(request);
            }

        }
    }

    /**
     * With a purchase list, each purchase gets a cancelled notification. Without one, a single
     * failure with code 0 is built from the last purchase request.
     */
    private void handleUserCanceledOrPurchases(Optional<List<Purchase>> purchases) {
        MRGSLog.function();
        if (purchases.isPresent()) {
            for (Purchase purchase : purchases.get()) {
                String sku = getPurchaseSku(purchase);
                BankTransaction transaction = BankTransaction.fromPurchase(purchase);
                Optional<GoogleBillingProduct> productOptional = findProduct(sku);
                MRGSBillingProduct product = productOptional.isPresent() ? productOptional.get() : new BillingProduct(sku);
                String payload = this.payloadStorage.getPayload(sku, "");
                BankPurchaseResult result = new BankPurchaseResult(product.getSku(), product, transaction, payload);
                this.notifyCancelledPurchase(result);
            }
        } else {
            // The product is null when no purchase has been requested yet, and the sku is then
            // empty.
            MRGSBillingProduct product = this.pendingPurchaseRequest.isPresent() ? new BillingProduct(this.pendingPurchaseRequest.get().getProductId()) : null;
            String sku = product != null ? product.getSku() : "";
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            Optional<String> devPayload = Optional.of("");
            if (this.pendingPurchaseRequest.isPresent()) {
                devPayload = this.pendingPurchaseRequest.get().getDeveloperPayload();
            }
            // The payload falls back to an empty string when the request carries none.
            Optional<String> payload = devPayload == null || !devPayload.isPresent() ? Optional.of("") : devPayload;
            this.notifyFailedPurchase(new BankPurchaseResult(sku, product, error, payload.get()));
        }
    }

    private void completePurchase(ValidationResult validResult, GoogleBillingProduct product) {
        MRGSLog.function();
        // The type comes from the products request. "cons" items are consumed so they can be
        // bought again, and every other type is acknowledged.
        if (product.getType().equals("cons")) {
            this.consumePurchase(validResult, product);
        } else {
            this.acknowledgePurchase(validResult, product);
        }
    }

    // Called on transaction purchased state
    private void handlePurchasedState(Purchase purchase) {
        // Steps: log the data, dispatch the tracking event, and copy the transaction data onto the
        // cached product. Then either report a purchase already stored as verified, or send its
        // receipt for checking.
        MRGSLog.function();
        String sku = getPurchaseSku(purchase);
        Optional<GoogleBillingProduct> productOptional = this.findProduct(sku);
        if (productOptional.isPresent()) {
            GoogleBillingProduct product = productOptional.get();
            String purchaseInfo = product.getRawPurchaseInfo();
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();
            String devPayload = this.payloadStorage.getPayload(sku, "");
            this.logPurchaseData(purchaseInfo, purchaseData, dataSignature, devPayload);
            this.dispatchPurchaseEvent(purchaseInfo, purchaseData, dataSignature);
            BankTransaction transaction = BankTransaction.fromPurchase(purchase);
            // These fields are written on the shared cached product before sendReceipt, which
            // reads transactionId from it.
            product.transactionId = transaction.getTransactionId();
            product.rawPurchaseInfo = transaction.getRawPurchaseResult();
            product.purchaseToken = purchase.getPurchaseToken();
            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResult = Optional.of(new BankPurchaseResult(product.getSku(), product, transaction, devPayload));
            String transactionId = transaction.getTransactionId();
            // The stored-transaction lookup uses the current user, or an empty id when no user is
            // signed in.
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            PendingPurchase pendingPurchase = this.transactionStorage.findTransaction(transactionId, userId);
            // A hit means this purchase was verified and acknowledged earlier. Its saved receipt
            // data is merged in and no new receipt is sent.
            if (pendingPurchase != null) {
                BillingUtils.mergeTransactionData(transaction, new ValidationResult(pendingPurchase));
                this.notifySuccessfulPurchase(purchaseResult);
            } else {
                // Kept for buildPurchaseResult, which runs after the server answers.
                this.pendingPurchaseResult = purchaseResult;
                this.sendReceipt(purchase, product, devPayload);
            }

        } else {
            // With an uncached sku no receipt can be built; getProductInfo then returns null, so
            // the failure carries no product.
            this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(3, "purchaseComplete failed, cause: Couldn't find product in cache."), this.getProductInfo(getPurchaseSku(purchase)));
        }
    }

    void addProduct(GoogleBillingProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        // Replaces any product already cached under the same sku.
        this.loadedProducts.put(product.getSku(), product);
        MRGSLog.d("size: " + this.loadedProducts.size());
    }

    // Handle each purchase separately
    private void proceedPurchases(List<Purchase> purchases) {
        MRGSLog.function();
        // The list is copied before the work moves to a background thread.
        LinkedList<Purchase> processPurchases = new LinkedList<>(purchases);
        ThreadUtils.invokeInBackground(() -> {
            Iterator<Purchase> purchaseIterator = processPurchases.iterator();

            while(purchaseIterator.hasNext()) {
                Purchase purchase = purchaseIterator.next();
                this.proceedPurchase(purchase);
            }

        });
    }

    // Handle the purchase by its state
    private void proceedPurchase(Purchase purchase) {
        MRGSLog.function();
        // States follow Purchase.PurchaseState: 0 is unspecified, 1 is purchased and 2 is pending.
        switch(purchase.getPurchaseState()) {
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), this.getProductInfo(getPurchaseSku(purchase)));
                break;
            case Purchase.PurchaseState.PURCHASED:
                this.handlePurchasedState(purchase);
                break;
            case Purchase.PurchaseState.PENDING:
                this.handlePendingPurchase(purchase);
                break;
        }
    }

    // Launch the purchase request for the current user
    private void launchPurchaseFlow(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        // Checks run in this order: record the request, find the cached product, get the current
        // activity, get the signed-in user, check the payload size. Each failing check reports
        // through notifyRequestFailure and stops.
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Recorded before any check, so error and cancel callbacks can still find the sku.
        this.pendingPurchaseRequest = Optional.of(request);
        String productId = request.getProductId();
        Optional<GoogleBillingProduct> productOptional = this.findProduct(productId);
        if (!productOptional.isPresent()) {
            this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + productId), new BillingProduct(productId));
        } else {
            GoogleBillingProduct product = productOptional.get();
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            } else {
                Optional<String> userIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
                if (!userIdOptional.isPresent()) {
                    this.notifyRequestFailure(MRGSBillingError.unknownUser(), product);
                } else {
                    String developerPayload = request.getDeveloperPayload().orElse(null);
                    // The limit counts bytes in the platform charset, UTF-8 on Android, not
                    // characters; for example, 128 two-byte characters make 256 bytes and are
                    // rejected.
                    if (developerPayload != null && developerPayload.getBytes().length > 255) {
                        this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
                    } else {
                        this.runWhenBillingReady(() -> {
                            BillingMetrics.logPurchasingEvent();
                            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                                    .setSkuDetails(product.getSkuDetails());
                            // An explicit account id wins. Otherwise the user id is passed through
                            // MRGS.md5, and an empty user id gives no account id at all.
                            String accountId = request.getObfuscatedAccountId();
                            if (MRGSStringUtils.isEmpty(accountId)) {
                                accountId = MRGSStringUtils.isNotEmpty(userIdOptional.get()) ? MRGS.md5(userIdOptional.get()) : null;
                            }

                            if (MRGSStringUtils.isNotEmpty(accountId)) {
                                MRGSLog.vp("setObfuscatedAccountId: " + accountId);
                                builder.setObfuscatedAccountId(accountId);
                            }

                            // A profile id is sent only together with an account id.
                            if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(request.getObfuscatedProfileId())) {
                                MRGSLog.vp("setObfuscatedProfileId: " + request.getObfuscatedProfileId());
                                builder.setObfuscatedProfileId(request.getObfuscatedProfileId());
                            }

                            BillingResult result = this.billingClient.launchBillingFlow(activity, builder.build());
                            // Code 0 means the flow opened; any other code is reported as a
                            // failure, using the debug message or the code.
                            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                String debugMessage = result.getDebugMessage();
                                String errorText = MRGSStringUtils.isNotEmpty(debugMessage) ? "launchBillingFlow with debugMessage: " + debugMessage : "launchBillingFlow with responseCode: " + result.getResponseCode();
                                this.notifyRequestFailure(MRGSBillingError.GoogleBillingError(result.getResponseCode(), errorText), product);
                            } else {
                                String promoCode = request.getPromoCode();
                                // The payload, user id and promo code are saved, keyed by product
                                // id, only after a successful launch; sendReceipt and the result
                                // builders read them back.
                                this.payloadStorage.savePayload(productId, userIdOptional.get(), developerPayload, promoCode);
                            }

                        });
                    }
                }
            }
        }
    }

    private void logPurchaseData(String validPurchaseInfoResponse, String purchaseData, String dataSignature, String devPayload) {
        MRGSLog.vp("purchaseData = " + purchaseData);
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("purchaseInfo = " + validPurchaseInfoResponse);
        MRGSLog.vp("payload = " + devPayload);
    }

    /**
     * Finds the in-app purchase for the sku again to get its token, consumes it, then reports
     * success with the validation data merged in.
     */
    private void consumePurchase(ValidationResult vResult, GoogleBillingProduct product) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> {
            this.billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (result, list) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    this.notifyRequestFailure(MRGSBillingError.GoogleBillingError(result.getResponseCode(), "queryPurchases with debugMessage: " + result), product);
                } else {
                    // Matches on the first sku of each purchase.
                    Optional<Purchase> purchaseOptional = MRGSCollections.find(list, product.sku, (purchase, s) -> {
                        return getPurchaseSku(purchase).equals(s);
                    });
                    if (!purchaseOptional.isPresent()) {
                        this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product);
                    } else {
                        Purchase purchase = purchaseOptional.get();
                        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                        this.billingClient.consumeAsync(consumeParams, (consumeResult, token) -> {
                            if (consumeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                this.notifySuccessfulPurchase(Optional.ofNullable(this.buildPurchaseResult(product, vResult, purchase, this.pendingPurchaseResult)));
                            } else {
                                this.notifyRequestFailure(MRGSBillingError.GoogleBillingError(consumeResult.getResponseCode(), "consumeAsync with error: " + consumeResult), product);
                            }

                        });
                    }
                }
            });
        });
    }

    /**
     * Both the new sku and the old sku must be cached. The payload is set on the cached new
     * product, where launchSubscriptionChange reads it.
     */
    private void changeSubscription(String sku, String oldSku, String devPayload, String promoCode) {
        MRGSLog.function();
        Optional<GoogleBillingProduct> productOptional = this.findProduct(sku);
        Optional<GoogleBillingProduct> oldProductOptional = this.findProduct(oldSku);
        if (productOptional.isPresent() && oldProductOptional.isPresent()) {
            GoogleBillingProduct product = productOptional.get();
            GoogleBillingProduct oldProduct = oldProductOptional.get();
            product.developerPayload = devPayload;
            this.launchSubscriptionChange(product, oldProduct, promoCode);
        } else {
            this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
        }

    }

    private void launchSubscriptionChange(GoogleBillingProduct product, GoogleBillingProduct oldProduct, String promoCode) {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
        } else {
            // Recorded before the user and payload checks, so failures and cancels still name the
            // new sku.
            this.pendingPurchaseRequest = Optional.of(new MRGSBillingEntities.MRGSBankPurchaseRequest(product.getSku(), product.developerPayload));
            Optional<String> userIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
            if (!userIdOptional.isPresent()) {
                this.notifyRequestFailure(MRGSBillingError.unknownUser(), product);
            } else {
                String devPayload = product.developerPayload;
                if (devPayload != null && devPayload.getBytes().length > 255) {
                    this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(1, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), product);
                } else {
                    this.runWhenBillingReady(() ->
                            ThreadUtils.invokeInBackground(() ->
                                    this.billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (queryResult, list) -> {
                                        if (queryResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                            this.notifyRequestFailure(MRGSBillingError.GoogleBillingError(queryResult.getResponseCode(), "queryPurchases with error: " + queryResult), oldProduct);
                                        } else {
                                            Optional<Purchase> purchaseOpt = MRGSCollections.find(list, oldProduct.sku, (purchase, s) ->
                                                    purchase.getSkus().contains(s));
                                            if (!purchaseOpt.isPresent()) {
                                                this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(3, "queryPurchases cannot return purchase token for old subscription"), oldProduct);
                                            } else {
                                                Purchase purchase = purchaseOpt.get();
                                                // The launch is queued again through
                                                // runWhenBillingReady. It waits for a fresh
                                                // connection if the client dropped during the query,
                                                // and runs on the UI thread.
                                                runWhenBillingReady(() -> {
                                                    BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                            .setOldPurchaseToken(purchase.getPurchaseToken())
                                                            .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION).build();
                                                    BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                                            .setSkuDetails(product.getSkuDetails())
                                                            .setSubscriptionUpdateParams(subscriptionUpdateParams).build();
                                                    BillingResult result = this.billingClient.launchBillingFlow(activity, flowParams);
                                                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                                        this.notifyRequestFailure(MRGSBillingError.GoogleBillingError(result.getResponseCode(), "launchBillingFlow with error: " + result), product);
                                                        return;
                                                    }

                                                    String sku = product.sku;
                                                    this.payloadStorage.savePayload(sku, userIdOptional.get(), devPayload, promoCode);
                                                });
                                            }
                                        }
                                    })
                            )
                    );
                }
            }
        }
    }

    /**
     * If ready, the runnable is posted to the UI thread now. If not, it is queued and a connection
     * starts; onBillingSetupFinished posts the queue.
     */
    private void runWhenBillingReady(Runnable runnable) {
        if (this.isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(runnable);
        } else {
            this.pendingRunnables.add(runnable);
            this.connect();
        }

    }

    // Send request failure notification to the delegate
    private void notifyRequestFailure(MRGSError error, MRGSBillingProduct product) {
        // Every failure is logged, sent to the server log and passed to the delegate as a failed
        // purchase. It carries a transaction from BillingResultFactory and any saved payload; a
        // null product gives an empty sku and payload.
        MRGSLog.function(true);
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        String sku = product != null ? product.getSku() : "";
        MRGSBillingEntities.MRGSBankTransaction transaction = BillingResultFactory.createTransaction(product);
        String developerPayload = product != null ? this.payloadStorage.getPayload(product.getSku(), "") : "";
        BankPurchaseResult purchaseResult = new BankPurchaseResult(sku, product, transaction, error, developerPayload);
        this.notifyFailedPurchase(purchaseResult);
    }

    /**
     * With purchases, one failure is sent per purchase. Without them, one failure is sent for the
     * last requested product, or with no product if none was requested or it isn't cached.
     */
    private void handlePurchaseError(Optional<List<Purchase>> purchases, int code, String errorText) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorText);
        Optional<GoogleBillingProduct> product;
        if (purchases.isPresent()) {
            for (Purchase purchase : purchases.get()) {
                MRGSError error = MRGSBillingError.GoogleBillingError(code, errorText);
                product = findProduct(getPurchaseSku(purchase));
                notifyRequestFailure(error, product.isPresent() ? product.get() : new BillingProduct(getPurchaseSku(purchase)));
            }
        } else {
            product = this.findProduct(this.pendingPurchaseRequest.isPresent() ? this.pendingPurchaseRequest.get().getProductId() : "");
            notifyRequestFailure(MRGSBillingError.GoogleBillingError(code, errorText), product.isPresent() ? product.get() : null);
        }
    }

    /**
     * The tracking event goes out whenever a purchase reaches the purchased state with a cached
     * product, before server verification.
     */
    private void dispatchPurchaseEvent(String purchaseInfo, String purchaseData, String dataSignature) {
        MRGSMobTrackingDispatcher.dispatchPurchase(purchaseInfo, purchaseData, dataSignature);
    }

    // Sending a receipt to the server verification
    private void sendReceipt(Purchase purchase, GoogleBillingProduct product, String developerPayload) {
        // Skipped entirely while the same sku is in flight, so a repeated update or a restore
        // during verification sends nothing.
        if (!this.inFlightSkus.contains(getPurchaseSku(purchase))) {
            // The receipt is a JSON object holding the signature and the original purchase JSON.
            MRGSMap receiptJson = new MRGSMap()
                    .addObject("signature", purchase.getSignature())
                    .addObject("data", purchase.getOriginalJson());
            String transactionReceipt = MRGSJson.stringWithMap(receiptJson);
            String purchaseInfo = product.getRawPurchaseInfo();
            String purchaseData = purchase.getOriginalJson();
            String dataSignature = purchase.getSignature();
            MRGSRequest.BankCheckReceipt billingParams = new MRGSRequest.BankCheckReceipt(false);
            billingParams.setGooglePurchaseInfo(purchaseInfo, purchaseData, dataSignature);
            double priceValue;
            // Micros are used when positive and a currency code exists; for example, 990000 micros
            // gives 0.99. Otherwise the product's own price field is sent.
            if (product.getSkuDetails().getPriceAmountMicros() > 0L && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
                priceValue = product.getSkuDetails().getPriceAmountMicros() * 1e-06;
                billingParams.setPrice(priceValue, product.getSkuDetails().getPriceCurrencyCode());
            } else {
                billingParams.setPrice(product.price);
            }

            String promoCode = this.payloadStorage.getPromoCode(product.sku);
            billingParams
                    .setProductDescription(product.description)
                    .setProductTitle(product.title)
                    .setProductSku(product.sku)
                    .setTransactionReceipt(transactionReceipt)
                    .setTransactionId(product.transactionId)
                    .setDeveloperPayload(developerPayload)
                    .setQuantity(purchase.getQuantity())
                    .setPromoCode(promoCode)
                    .setBilling(this.getBillingName());
            if (product.type.equals("cons")) {
                // For consumables, the user saved at launch time is sent, falling back to the
                // current user; other types always use the current user.
                billingParams.setUserId(this.payloadStorage.getUserIdForSku(getPurchaseSku(purchase), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                billingParams.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            // An empty order id sets the promo flag.
            if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
                billingParams.setPromoFlag(true);
            }

            double microPrice;
            if (product.hasIntroOffer()) {
                // The intro price follows the same micros rule, using the regular price's currency
                // code; otherwise the formatted introductory price is sent.
                if (product.getSkuDetails().getIntroductoryPriceAmountMicros() > 0L && !MRGSStringUtils.isEmpty(product.getSkuDetails().getPriceCurrencyCode())) {
                    microPrice = product.getSkuDetails().getIntroductoryPriceAmountMicros() * 1e-06;
                    billingParams.addOfferPrice(microPrice, product.getSkuDetails().getPriceCurrencyCode());
                } else {
                    billingParams.addOfferPrice(product.getSkuDetails().getIntroductoryPrice());
                }
            }

            billingParams.setProductType(product.type);
            MRGSLog.d("billing params2Send = " + billingParams.build());
            // The sku is marked in flight before the request is buffered, matching the removal in
            // requestSuccess and requestFail.
            this.inFlightSkus.add(getPurchaseSku(purchase));
            MRGSTransferManager.addToSendingBuffer(billingParams);
        }

    }

    /**
     * Looks up the purchase among in-app or subscription purchases by product type, acknowledges
     * it if needed, stores it as verified and reports success.
     */
    private void acknowledgePurchase(ValidationResult vResult, GoogleBillingProduct product) {
        MRGSLog.function();
        ThreadUtils.invokeInBackground(() -> {
            String type = BillingClient.SkuType.INAPP;
            if (product.type.equals("subs")) {
                type = BillingClient.SkuType.SUBS;
            }
            this.billingClient.queryPurchasesAsync(type, (result, list) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    this.notifyRequestFailure(MRGSBillingError.GoogleBillingError(result.getResponseCode(), "queryPurchases with error: " + result), product);
                } else {
                    Optional<Purchase> purchaseOptional = MRGSCollections.find(list, product.sku, (p, value) ->
                            getPurchaseSku(p).equals(value));

                    if (!purchaseOptional.isPresent()) {
                        this.notifyRequestFailure(MRGSBillingError.MRGSBillingError(1, "Couldn't find purchase."), product);
                    } else {
                        Purchase purchase = purchaseOptional.get();
                        // The transaction id keys the stored transaction, as handlePurchasedState
                        // looks it up (an md5 of the purchase when it has no order id).
                        String transactionId = BankTransaction.getTransactionId(purchase);
                        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                        JSONObject receipt = vResult.getOriginalJson();
                        PendingPurchase pendingPurchase = new PendingPurchase(transactionId, userId, receipt);
                        // An already acknowledged purchase is stored and reported without a second
                        // acknowledge call.
                        if (purchase.isAcknowledged()) {
                            this.transactionStorage.storeTransaction(pendingPurchase);
                            this.notifySuccessfulPurchase(Optional.ofNullable(this.buildPurchaseResult(product, vResult, purchase, this.pendingPurchaseResult)));
                        } else {
                            AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                            this.billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgeResult -> {
                                if (acknowledgeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    // Stored only after the acknowledgment succeeds, so
                                    // handlePurchasedState skips re-sending only for completed
                                    // purchases.
                                    this.transactionStorage.storeTransaction(pendingPurchase);
                                    this.notifySuccessfulPurchase(Optional.ofNullable(this.buildPurchaseResult(product, vResult, purchase, this.pendingPurchaseResult)));
                                } else {
                                    this.notifyRequestFailure(MRGSBillingError.GoogleBillingError(acknowledgeResult.getResponseCode(), "onAcknowledgePurchaseResponse with error: " + acknowledgeResult), product);
                                }

                            });
                        }

                    }
                }
            });
        });
    }

    /**
     * Uses only the first sku, so the purchase's sku list must not be empty.
     */
    private String getPurchaseSku(Purchase purchase) {
        return purchase.getSkus().get(0);
    }

    /**
     * The saved pending result is reused when its transaction is a BankTransaction with the
     * purchase's order id. Otherwise the transaction is rebuilt from the purchase and the payload
     * is read from storage. Validation data is merged in either way.
     */
    private BankPurchaseResult buildPurchaseResult(MRGSBillingProduct product, ValidationResult vResult, Purchase purchase, Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResultOptional) {
        String sku = product.getSku();
        MRGSBillingEntities.MRGSBankPurchaseResult result = null;
        if (purchaseResultOptional.isPresent()) {
            result = purchaseResultOptional.get();
        }

        MRGSBillingEntities.MRGSBankTransaction transaction = result != null ? result.getTransaction() : null;
        BankTransaction bTransaction;
        String developerPayload;
        if (transaction instanceof BankTransaction && transaction.getTransactionId().equals(purchase.getOrderId())) {
            developerPayload = purchaseResultOptional.get().getDeveloperPayload();
            bTransaction = (BankTransaction) transaction;
        } else {
            developerPayload = this.payloadStorage.getPayload(this.getPurchaseSku(purchase), "");
            bTransaction = BankTransaction.fromPurchase(purchase);
        }

        BillingUtils.mergeTransactionData(bTransaction, vResult);
        return new BankPurchaseResult(sku, product, bTransaction, developerPayload);
    }

    /**
     * Loads details for a products request one sku type at a time, starting each query from the
     * previous response, and collects products for the callback.
     */
    static class SkuDetailsLoader implements SkuDetailsResponseListener {
        private final BillingClient billingClient;
        private final GoogleBilling.SkuDetailsLoader.LoadCallback callback;
        /**
         * Maps each sku to its requested type, used to stamp each loaded product; a repeated sku
         * keeps its last type.
         */
        private final TreeMap<String, String> skuTypes = new TreeMap<>();
        private final ArrayList<GoogleBillingProduct> products;
        /**
         * Holds at most two queries: in-app first, then subscriptions.
         */
        private final Queue<MRGSPair<String, List<String>>> pendingQueries = new LinkedList<>();

        SkuDetailsLoader(MRGSBillingEntities.MRGSBankProductsRequest request, BillingClient billingClient, GoogleBilling.SkuDetailsLoader.LoadCallback callback) {
            this.billingClient = billingClient;
            this.callback = callback;

            List<String> inappIds = new ArrayList<>();
            List<String> subIds = new ArrayList<>();
            this.products = new ArrayList<>(request.getItems().size());

            MRGSPair<String, String> item;
            // Any type other than "subs", "cons" included, is queried as in-app; for example,
            // items A:cons and B:subs give an inapp query [A] and a subs query [B].
            for (Iterator<MRGSPair<String, String>> itemIterator = request.getItems().iterator(); itemIterator.hasNext(); this.skuTypes.put(item.first, item.second)) {
                item = itemIterator.next();
                if ("subs".equals(item.second)) {
                    subIds.add(item.first);
                } else {
                    inappIds.add(item.first);
                }
            }

            if (inappIds.size() > 0) {
                this.pendingQueries.add(new MRGSPair<>("inapp", inappIds));
            }

            if (subIds.size() > 0) {
                this.pendingQueries.add(new MRGSPair<>("subs", subIds));
            }

        }

        /**
         * Each call sends the next queued query with this object as listener. Once the queue is
         * empty, the collected products go to the callback, even when nothing was queued.
         */
        void queryNextType() {
            MRGSPair<String, List<String>> pair = this.pendingQueries.poll();
            if (pair != null) {
                SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
                paramsBuilder.setSkusList(pair.second).setType(pair.first);
                this.billingClient.querySkuDetailsAsync(paramsBuilder.build(), this);
            } else {
                this.callback.onProductsLoaded(this.products);
            }

        }

        @Override
        public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
            // A failed query stops the chain and reports an error; products from earlier queries
            // are not delivered.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                this.collectProducts(skuDetailsList);
                this.queryNextType();
            } else {
                String message = "Error loading skuDetails. Response code: " + billingResult.getResponseCode();
                MRGSLog.error(message);
                this.callback.onProductsFailed(MRGSBillingError.GoogleBillingError(1, message));
            }

        }

        private void collectProducts(List<SkuDetails> skuDetailsList) {
            Iterator<SkuDetails> skuDetailsIterator = skuDetailsList.iterator();

            while (skuDetailsIterator.hasNext()) {
                SkuDetails skuDetails = skuDetailsIterator.next();
                GoogleBillingProduct product = GoogleBillingProduct.fromSkuDetails(skuDetails);
                // The type comes from the request, not from the store's details; completePurchase
                // and sendReceipt check it.
                product.type = this.skuTypes.get(skuDetails.getSku());
                this.products.add(product);
            }

        }

        /**
         * Each loader run ends in exactly one of these two calls, once its queries answer.
         */
        public interface LoadCallback {
            void onProductsLoaded(List<GoogleBillingProduct> products);

            void onProductsFailed(MRGSError error);
        }
    }
}
