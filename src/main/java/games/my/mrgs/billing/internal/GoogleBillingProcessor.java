/*
 * Connects the app to Google Play Billing and carries purchases from launch to consume or
 * acknowledge. Play reports purchase results through onPurchasesUpdated. That method sends each
 * result to processing, cancellation or failure, and validated purchases come back through
 * processValidatedPurchase. Work that needs a connection goes through runWhenConnected. It queues
 * the task in pendingTasks and starts at most one connection at a time. onBillingSetupFinished
 * then posts the queue to the UI thread, whether setup succeeded or not. The purchase launches
 * save payload, user and promo code under the SKU in the payload storage. processPurchase, restore
 * and createValidationRequest read them back from there. pendingRequest remembers the last
 * successfully launched request, so cancel and failure reports can name a product.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes "google" as the store name to the base class and registers itself both as the purchase
 * listener and as the connection listener of its own billing client.
 */
public final class GoogleBillingProcessor extends ValidatedBilling<GoogleStoreProduct, GoogleTransaction>
        implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * Format string with a single placeholder, which openSubscriptionManager fills with the
     * calling activity's package name.
     */
    public static final String SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions?package=%s";

    /**
     * A single worker thread, so calls to startConnection run one after another and never on the
     * caller's thread.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Set only after launchBillingFlow returns OK. No method here resets it, so it keeps pointing
     * at the most recently launched request.
     */
    private volatile PurchaseFlowRequest<GoogleStoreProduct> pendingRequest = null;
    /**
     * Tasks waiting for a connection, in arrival order. They are drained by runPendingTasks each
     * time a setup attempt finishes.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private final BillingClient billingClient;
    /**
     * True only after a setup that returned OK. A disconnect or a failed setup resets it.
     */
    private boolean billingConnected;
    /**
     * Guards connectToService against a second concurrent startConnection. It is cleared when
     * setup finishes or the service disconnects.
     */
    private boolean billingConnecting;

    /**
     * The client is built here but not connected. The first runWhenConnected call starts the
     * connection.
     */
    public GoogleBillingProcessor(Context context) {
        super("google");
        Preconditions.checkNotNull(context, "Context cannot be null.");
        // Lets Play return purchases in the PENDING state for one-time products and prepaid plans.
        // processPurchase reports these as pending rather than completed.
        PendingPurchasesParams params =
                PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .enablePrepaidPlans()
                        .build();

        billingClient = BillingClient
                .newBuilder(context)
                .enablePendingPurchases(params)
                .setListener(this)
                .build();
    }

    /**
     * Takes a snapshot of the queue before removing it. A task added while the drain runs stays
     * queued for the next setup instead of being lost. Each snapshot task is posted to the UI
     * thread in FIFO order.
     */
    private void runPendingTasks() {
        LinkedList<Runnable> tasks = new LinkedList<>(pendingTasks);
        pendingTasks.removeAll(tasks);
        while (!tasks.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(tasks.poll());
        }
    }

    @Override
    public void processValidatedPurchase(final GoogleStoreProduct productInfo, final GoogleTransaction purchaseData, final ValidationResult validation) {
        // Consumables ("cons") are consumed, so Play lets them be bought again. Every other type
        // is only acknowledged, which keeps ownership with the user.
        if (productInfo.getType().equals("cons")) {
            consumePurchase(productInfo, purchaseData, validation);
        } else {
            acknowledgePurchase(productInfo, purchaseData, validation);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // The context is ignored. This only reports current readiness and never starts a
        // connection; the callback overload does that.
        return isBillingReady();
    }

    @Override
    public void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected");
        // Both flags are cleared first, so connectToService is allowed to start a fresh attempt.
        billingConnecting = false;
        billingConnected = false;
        // Reconnects only while the app is active. Otherwise the next runWhenConnected call
        // reconnects on demand.
        if (MRGService.getInstance().isAppActive()) {
            connectToService();
        }
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        billingConnecting = false;
        // Any response code other than OK leaves the processor disconnected. Queued tasks then see
        // isBillingReady() as false.
        billingConnected = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        if (!billingConnected) {
            MRGSLog.d("MRGSBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        }
        // Runs even after a failed setup, so each queued task must cope with an unready client.
        // Without this call, queued callers would never be answered.
        runPendingTasks();
    }

    @Override
    public void onPurchasesUpdated(final BillingResult result, final List<com.android.billingclient.api.Purchase> purchases) {

        // Mobile tracking receives a copy of every non-null purchase list, whatever the response
        // code.
        if (purchases != null) {

            // Dispatch purchase updates to mobtracking
            MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(result.getResponseCode(), new ArrayList<>(purchases));
        }

        // Success needs both OK and a non-null list. An OK with a null list takes the last branch
        // and is reported through failPurchases with code OK.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            processPurchases(purchases);
        } else if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            BillingMetrics.logCanceledEvent();
            processCancelled(purchases);
        } else {
            BillingMetrics.logFailedEvent();
            String errorDescription = result.getDebugMessage();
            // Prefers Play's debug message. For example, an empty message with code 7 yields
            // "onPurchasesUpdated with responseCode: 7".
            String errorDetails = (MRGSStringUtils.isNotEmpty(errorDescription))
                    ? "onPurchasesUpdated with debugMessage: " + errorDescription
                    : "onPurchasesUpdated with responseCode: " + result.getResponseCode();

            failPurchases(result.getResponseCode(), errorDetails, purchases);
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        // For a package named com.example.game, the placeholder becomes "com.example.game". This
        // opens the subscription page for that app.
        final String url = String.format(SUBSCRIPTIONS_URL, activity.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        Activity activity = MRGService.getInstance().getCurrentActivity();

        // With no current activity, nothing is opened and nothing is reported.
        if (null != activity) {
            // The promo code is appended unchanged to the redeem address.
            String url = "https://play.google.com/redeem?code=" + promoCode;

            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    private void connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=" + billingConnected + " connecting=" + billingConnecting);
        // Skipped when already connected or connecting. Every caller has already queued its task,
        // so that task still runs when the current attempt finishes.
        if (!billingConnected && !billingConnecting) {
            // Set before handing work to the executor. A second call arriving meanwhile then sees
            // connecting=true and does not start another attempt.
            billingConnecting = true;
            MRGSLog.d("MRGSBilling startConnection");
            executor.execute(() -> {
                // An exception from startConnection is turned into a synthetic ERROR result. That
                // resets billingConnecting and still drains pendingTasks, so waiting callers get
                // an answer. An empty exception message is replaced by a fixed description.
                try {
                    billingClient.startConnection(GoogleBillingProcessor.this);
                } catch (Exception ex) {
                    MRGSLog.error("MRGSBilling connection failed: " + ex.getMessage(), ex);
                    String errorDescription = ex.getMessage();
                    errorDescription = MRGSStringUtils.isEmpty(errorDescription) ? "Couldn't make the billing connection" : errorDescription;
                    onBillingSetupFinished(BillingResult.newBuilder()
                            .setResponseCode(BillingClient.BillingResponseCode.ERROR)
                            .setDebugMessage(errorDescription)
                            .build());
                }
            });
        }
    }

    @Override
    public void isBillingAvailable(final Context context, final MRGSBilling.MRGSBillingAvailableCallback callback) {

        // Fast path: when already ready, the callback is answered at once on the calling thread.
        if (isBillingReady()) {
            if (callback != null) {
                callback.onAvailable(isBillingReady());
            }
            return;
        }

        // Otherwise the check is deferred until a setup attempt finishes. The callback then
        // receives the real outcome, false if setup failed, on the UI thread. A null callback is
        // tolerated on both paths.
        runWhenConnected(() -> MRGSThreadUtil.runOnUiThread(() -> {
            if (callback != null) {
                callback.onAvailable(isBillingReady());
            }
        }));
    }

    private boolean isBillingReady() {
        // Requires both the flag set by onBillingSetupFinished and the client's own readiness, so
        // a silently dropped client also counts as unavailable.
        boolean isReady = (billingConnected && billingClient.isReady());
        MRGSLog.d("MRGSBilling isBillingAvailable: " + isReady);
        return isReady;
    }

    @Override
    public void requestProducts(final Set<? extends MRGSPair<String, String>> requestedSKUs) {
        runWhenConnected(() -> {
            // Runs once connected. ProductQueryCallback passes the loaded products to this
            // processor and lists every requested SKU, by first pair element, that Play did not
            // return.
            final ProductQuery query = new ProductQuery(billingClient, requestedSKUs);
            query.collect(new ProductQueryCallback(GoogleBillingProcessor.this, requestedSKUs));
        });
    }

    private void processPurchases(final List<com.android.billingclient.api.Purchase> purchases) {
        // The background loop works on a private copy, so later changes to the listener's list
        // cannot affect it. Purchases are processed one by one in the order Play gave.
        final LinkedList<com.android.billingclient.api.Purchase> copy = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> {
            for (com.android.billingclient.api.Purchase purchase : copy) {
                processPurchase(purchase);
            }
        });
    }

    @Override
    public void startPurchaseFlow(final Activity activity, final PurchaseFlowRequest<GoogleStoreProduct> purchaseRequest) {
        // A non-empty old subscription id turns the request into a subscription replacement. An
        // empty or null id means a plain purchase.
        String oldSku = purchaseRequest.getOriginalRequest().getOldSubscriptionId();
        if (MRGSStringUtils.isNotEmpty(oldSku)) {
            changeSubscription(activity, purchaseRequest, oldSku);
        } else {
            launchPurchaseFlow(activity, purchaseRequest);
        }
    }

    private void launchPurchaseFlow(final Activity activity,
                                    final PurchaseFlowRequest<GoogleStoreProduct> request) {
        final GoogleStoreProduct productInfo = request.getProduct();
        runWhenConnected(() -> {

            // Reads the ProductDetails that requestProducts cached, so the product must have been
            // loaded before purchase.
            BillingFlowParams.ProductDetailsParams.Builder detailsBuilder =
                    BillingFlowParams
                            .ProductDetailsParams
                            .newBuilder()
                            .setProductDetails(productInfo.getProductDetails());

            String offerToken = productInfo.getOfferToken();

            // The offer token is set only when present, for example for a subscription base plan
            // or offer. An empty token leaves it unset.
            if (MRGSStringUtils.isNotEmpty(offerToken)) {
                detailsBuilder.setOfferToken(offerToken);
            }

            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(Collections.singletonList(detailsBuilder.build()));

            final String userId = request.getUserId();
            String obfuscatedAccountId = request.getOriginalRequest().getObfuscatedAccountId();
            // When the caller gave no account id, the MD5 of the purchasing user id is used. If
            // that result is also empty, no account id is sent at all.
            if (MRGSStringUtils.isEmpty(obfuscatedAccountId)) {
                obfuscatedAccountId = MRGS.md5(userId);
            }
            if (MRGSStringUtils.isNotEmpty(obfuscatedAccountId)) {
                builder.setObfuscatedAccountId(obfuscatedAccountId);
            }

            String obfuscatedProfileId = request.getOriginalRequest().getObfuscatedProfileId();
            // A profile id is attached only together with an account id. A profile id given alone
            // is dropped.
            if (
                    MRGSStringUtils.isNotEmpty(obfuscatedAccountId) &&
                            MRGSStringUtils.isNotEmpty(obfuscatedProfileId)) {
                builder.setObfuscatedProfileId(obfuscatedProfileId);
            }

            BillingMetrics.logPurchasingEvent();
            final BillingResult billingResult = billingClient.launchBillingFlow(activity, builder.build());
            final int responseCode = billingResult.getResponseCode();
            // Only a launched flow records pendingRequest and the stored payload. The purchase
            // result itself arrives later in onPurchasesUpdated.
            if (responseCode == BillingClient.BillingResponseCode.OK) {
                pendingRequest = request;
                final String sku = productInfo.getSku();
                final String developerPayload = request.getDeveloperPayload();
                String promoCode = request.getOriginalRequest().getPromoCode();
                // Stored under the SKU, so processPurchase and restore can recover the payload,
                // user and promo code later.
                getPayloadStorage().save(sku, userId, developerPayload, promoCode);

            } else {
                String errorDetails;
                String errorDescription = billingResult.getDebugMessage();

                if (MRGSStringUtils.isNotEmpty(errorDescription)) {
                    errorDetails = "launchBillingFlow with debugMessage: " + errorDescription;
                } else {
                    errorDetails = "launchBillingFlow with responseCode: " + responseCode;
                }

                // A failed launch is reported at once with no transaction and no validation, and
                // pendingRequest stays unchanged.
                final MRGSError error = MRGSBillingError.google(responseCode, errorDetails);
                onPurchaseFailed(error, productInfo, null, null);
            }
        });
    }

    private void processCancelled(final List<com.android.billingclient.api.Purchase> purchases) {
        // Each cancelled purchase is reported on its own. A SKU missing from the cache gets a
        // placeholder BillingProduct. The payload comes from the last launched request, not from
        // storage.
        if (purchases != null && !purchases.isEmpty()) {
            for (final com.android.billingclient.api.Purchase purchase : purchases) {
                String sku = getPurchasedSku(purchase);
                MRGSBillingProduct productInfo = findCachedProduct(sku);

                productInfo = productInfo != null ? productInfo : new BillingProduct(sku);
                String developerPayload = (pendingRequest != null) ? pendingRequest.getDeveloperPayload() : null;
                final GoogleTransaction purchaseData = new GoogleTransaction(purchase, developerPayload);
                onPurchaseCanceled(productInfo, purchaseData);
            }
            return;
        }

        // Play often sends no purchases on cancel. The report then names the last launched
        // product, or a placeholder SKU "unknown" if nothing was ever launched.
        final MRGSBillingProduct productInfo = (pendingRequest != null) ? pendingRequest.getProduct() : new BillingProduct("unknown");

        onPurchaseCanceled(productInfo, null);
    }

    private void processPurchase(final com.android.billingclient.api.Purchase purchase) {
        // Only the purchase's first product id is used for lookup and for the stored payload.
        final String sku = getPurchasedSku(purchase);
        final GoogleStoreProduct product = findCachedProduct(sku);
        // A purchase with no stored payload falls back to an empty payload.
        final String developerPayload = sku != null ? getPayloadStorage().getDeveloperPayload(sku, "") : "";
        final GoogleTransaction purchaseData = new GoogleTransaction(purchase, developerPayload);

        // A purchase whose SKU was never loaded through requestProducts fails as an unknown
        // product before its state is checked. The transaction is still attached so the caller can
        // see it.
        if (product == null) {
            final BillingProduct fakeProduct = new BillingProduct(sku);
            final MRGSError error = MRGSBillingError.unknownProduct(sku);
            onPurchaseFailed(error, fakeProduct, purchaseData, null);
            return;
        }

        // PENDING is reported as pending and waits for a later update. PURCHASED goes on to
        // onPurchaseCompleted. UNSPECIFIED_STATE fails with code 0. A state matching none of these
        // cases produces no callback.
        switch (purchase.getPurchaseState()) {
            case com.android.billingclient.api.Purchase.PurchaseState.PENDING:
                BillingMetrics.logPendingEvent();
                onPurchasePending(product, purchaseData);
                break;

            case com.android.billingclient.api.Purchase.PurchaseState.PURCHASED:
                onPurchaseCompleted(product, purchaseData);
                break;

            case com.android.billingclient.api.Purchase.PurchaseState.UNSPECIFIED_STATE:
                final MRGSError error = MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE");
                onPurchaseFailed(error, product, purchaseData, null);
                break;
        }
    }

    private void consumePurchase(final GoogleStoreProduct productInfo,
                                 final GoogleTransaction purchaseData,
                                 final ValidationResult validation) {
        //noinspection CodeBlock2Expr
        MRGSThreadUtil.invokeInBackground(() -> {
            // Consumes by purchase token on a background thread. Success is reported only after
            // Play confirms the consume.
            final ConsumeParams params = ConsumeParams
                    .newBuilder()
                    .setPurchaseToken(purchaseData.getPurchaseToken())
                    .build();

            billingClient.consumeAsync(params, (billingResult, purchaseToken) -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // The validation result passes through unchanged to the success or failure
                    // callback.
                    onPurchaseSuccess(productInfo, purchaseData, validation);
                } else {
                    final String errorDetails = "consumeAsync with error: " + billingResult;
                    final MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), errorDetails);
                    BillingMetrics.logConsumingFailedEvent();
                    // A failed consume is reported with the transaction and validation, so the
                    // caller can tell it apart from a failed purchase.
                    onPurchaseFailed(error, productInfo, purchaseData, validation);
                }
            });
        });
    }

    private void changeSubscription(final Activity activity,
                                    final PurchaseFlowRequest<GoogleStoreProduct> request,
                                    final String oldSKU) {

        // The old subscription's product must already be cached. Only the cache is checked, not
        // ownership, which is verified later against Play.
        final GoogleStoreProduct oldProduct = findCachedProduct(oldSKU);

        if (oldProduct == null) {
            final String errorDescription = "Couldn't change subscription, cause: old subscription ('" +
                    oldSKU + "') wasn't loaded. Please load the product before to interact with it";
            // Error code 3 marks a missing old subscription here, and also in
            // changeSubscriptionToProduct when Play returns no matching purchase.
            final MRGSError error = MRGSBillingError.MRGSBillingError(3, errorDescription);
            onPurchaseFailed(error, request.getProduct(), null, null);
        } else {
            changeSubscriptionToProduct(activity, request, oldProduct);
        }
    }

    private void changeSubscriptionToProduct(final Activity activity,
                                             final PurchaseFlowRequest<GoogleStoreProduct> request,
                                             final GoogleStoreProduct oldProduct) {

        //noinspection CodeBlock2Expr
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // Queries owned subscriptions on a background thread to get the purchase token of
                // the subscription being replaced.
                MRGSThreadUtil.invokeInBackground(() -> {
                    final QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build();

                    billingClient.queryPurchasesAsync(params, (billingResult, list) -> {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            // Finds the first owned subscription whose product list contains the
                            // old SKU.
                            final Optional<com.android.billingclient.api.Purchase> optOldPurchase = MRGSCollections.find(
                                    list,
                                    oldProduct.getSku(),
                                    (p, s) -> p.getProducts().contains(s));

                            if (optOldPurchase.isPresent()) {
                                final GoogleStoreProduct newProductInfo = request.getProduct();
                                final com.android.billingclient.api.Purchase oldPurchase = optOldPurchase.get();
                                // The launch goes through runWhenConnected again. The launch
                                // therefore runs on the UI thread, or after a reconnect, instead
                                // of on the query callback's thread.
                                runWhenConnected(() -> {
                                    final BillingFlowParams.ProductDetailsParams.Builder detailsBuilder =
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                    .setProductDetails(newProductInfo.getProductDetails());

                                    String offerToken = newProductInfo.getOfferToken();
                                    if (MRGSStringUtils.isNotEmpty(offerToken)) {
                                        detailsBuilder.setOfferToken(offerToken);
                                    }

                                    final BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams =
                                            BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                    .setOldPurchaseToken(oldPurchase.getPurchaseToken())
                                                    .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                                                    .build();

                                    final BillingFlowParams billingFlowParams =
                                            BillingFlowParams.newBuilder()
                                                    .setProductDetailsParamsList(Collections.singletonList(detailsBuilder.build()))
                                                    .setSubscriptionUpdateParams(subscriptionUpdateParams)
                                                    .build();

                                    final BillingResult changeResult = billingClient.launchBillingFlow(activity, billingFlowParams);
                                    if (changeResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                        // On success the same bookkeeping as a plain purchase is
                                        // done. The payload is stored under the new SKU, because
                                        // the resulting purchase reports the new product.
                                        pendingRequest = request;
                                        // store the mapping to really useful info as new SKU
                                        final String sku = newProductInfo.getSku();
                                        final String userId = request.getUserId();
                                        final String developerPayload = request.getDeveloperPayload();
                                        final String promoCode = request.getOriginalRequest().getPromoCode();

                                        getPayloadStorage().save(sku, userId, developerPayload, promoCode);
                                    } else {
                                        final String errorDetails = "launchBillingFlow with error: " + changeResult;
                                        final MRGSError error = MRGSBillingError.google(changeResult.getResponseCode(), errorDetails);
                                        // Failures in the replacement path are reported against
                                        // the old product, not the requested one.
                                        onPurchaseFailed(error, oldProduct, null, null);
                                    }
                                });
                            } else {
                                final MRGSError error = MRGSBillingError.MRGSBillingError(3,
                                        "queryPurchases cannot return purchase token for old subscription");
                                onPurchaseFailed(error, oldProduct, null, null);
                            }
                        } else {
                            // A failed purchase query reports Play's response code and the full
                            // result text.
                            final String errorDetails = "queryPurchases with error: " + billingResult;
                            final MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), errorDetails);
                            onPurchaseFailed(error, oldProduct, null, null);
                        }
                    });
                });
            }
        });
    }

    /**
     * Ready: the task is posted to the UI thread. Not ready: the task is queued and a connection
     * is requested. A queued task runs after the next setup attempt, whatever its outcome.
     */
    private void runWhenConnected(final Runnable task) {
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(task);
        } else {
            pendingTasks.add(task);
            connectToService();
        }
    }

    /**
     * Updates list of user's purchased items.
     */
    @Override
    public void startRestoreTransactions() {
        // Queries both one-time and subscription purchases in the background. Each purchase gets
        // its stored payload, or "" when none was saved. onTransactionsRestored receives the whole
        // list once, even when it is empty.
        runWhenConnected(() -> MRGSThreadUtil.invokeInBackground(() -> {
            final List<String> types = Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS);
            PurchaseQueryHelper.query(billingClient, types).then(purchases -> {
                final List<GoogleTransaction> purchaseList = new ArrayList<>();
                for (final com.android.billingclient.api.Purchase p : purchases) {
                    final String sku = getPurchasedSku(p);
                    final String developerPayload = sku != null ? getPayloadStorage().getDeveloperPayload(sku, "") : "";
                    final GoogleTransaction purchaseData = new GoogleTransaction(p, developerPayload);
                    purchaseList.add(purchaseData);
                }
                onTransactionsRestored(purchaseList);
            });
        }));
    }

    private void failPurchases(final int code, final String errorDescription,
                               final List<com.android.billingclient.api.Purchase> purchases) {
        final MRGSError error = MRGSBillingError.google(code, errorDescription);

        // Each purchase fails with the same error. The payload comes from pendingRequest, not
        // from stored payloads.
        if (purchases != null && !purchases.isEmpty()) {
            for (final com.android.billingclient.api.Purchase purchase : purchases) {
                String sku = getPurchasedSku(purchase);
                MRGSBillingProduct product = findCachedProduct(sku);
                product = product != null ? product : new BillingProduct(sku);
                String developerPayload = (pendingRequest != null) ? pendingRequest.getDeveloperPayload() : null;
                GoogleTransaction purchaseData = new GoogleTransaction(purchase, developerPayload);
                onPurchaseFailed(error, product, purchaseData, null);
            }
            return;
        }

        // With no purchases, the failure names the last launched product, or a placeholder SKU
        // "unknown", and carries no transaction.
        MRGSBillingProduct productInfo = (pendingRequest != null) ? pendingRequest.getProduct() : new BillingProduct("unknown");
        onPurchaseFailed(error, productInfo, null, null);
    }

    private void acknowledgePurchase(final GoogleStoreProduct productInfo,
                                     final GoogleTransaction purchaseData,
                                     final ValidationResult validation) {
        MRGSThreadUtil.invokeInBackground(() -> {
            // An already acknowledged purchase is reported as successful without another call to
            // Play.
            if (purchaseData.isAcknowledged()) {
                onPurchaseSuccess(productInfo, purchaseData, validation);
            } else {
                final AcknowledgePurchaseParams params = AcknowledgePurchaseParams
                        .newBuilder()
                        .setPurchaseToken(purchaseData.getPurchaseToken())
                        .build();

                billingClient.acknowledgePurchase(params, billingResult -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        onPurchaseSuccess(productInfo, purchaseData, validation);
                    } else {
                        final String errorDetails = "onAcknowledgePurchaseResponse with error: " + billingResult;
                        final MRGSError error = MRGSBillingError.google(billingResult.getResponseCode(), errorDetails);
                        // Acknowledge failures are logged under the same metric as consume
                        // failures.
                        BillingMetrics.logConsumingFailedEvent();
                        onPurchaseFailed(error, productInfo, purchaseData, validation);
                    }
                });
            }
        });
    }

    private String getPurchasedSku(final com.android.billingclient.api.Purchase purchase) {
        // Takes the first product id of the purchase. Any further products in the same purchase
        // are not used by the callers here.
        return purchase.getProducts().get(0);
    }

    @Override
    public HttpRequest createValidationRequest(final GoogleStoreProduct productInfo, final GoogleTransaction purchaseData)
            throws JSONException {
        // One entry per SKU in the transaction. Title and price are added only for SKUs present in
        // the product cache.
        final JSONArray productParamsArray = new JSONArray();
        for (final String sku : purchaseData.getSkus()) {
            final JSONObject productParams = new JSONObject();
            productParams.put("productId", sku);
            final GoogleStoreProduct cachedProduct = findCachedProduct(sku);
            if (cachedProduct != null) {
                productParams.put("title", cachedProduct.getTitle());
                if (!productInfo.getType().equals("subs")) {
                    try {
                        // Converts micros to currency units. For example, "990000" gives 0.99. If
                        // parsing fails, the catch sends the formatted price string instead,
                        // without a currency. Subscriptions send no price at all.
                        final double price = Double.parseDouble(cachedProduct.getPriceMicros()) * 1.0e-6;
                        productParams.put("price", price);
                        productParams.put("currency", cachedProduct.getCurrency());
                    } catch (Exception ignored) {
                        productParams.put("price", cachedProduct.getPrice());
                    }
                }
            }
            productParamsArray.put(productParams);
        }
        final JSONObject device = new JSONObject();
        device.put("deviceId", DeviceUtils.getDeviceIdBlocking());
        device.put("country", MRGSDevice.getInstance().getCountry());
        if (DeviceUtils.hasAdvertisingId()) {
            device.put("idfa", DeviceUtils.getAdvertisingId());
        }
        if (DeviceUtils.hasVendorId()) {
            device.put("idfv", DeviceUtils.getVendorId());
        }
        final JSONObject user = new JSONObject();
        if (productInfo.getType().equals("cons")) {
            // Consumables use the user id saved with the SKU when the purchase was launched,
            // falling back to the current user. Other types always use the current user, or ""
            // when there is none.
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            userId = getPayloadStorage().getUserId(productInfo.getSku(), userId);
            user.put("userId", userId);
        } else {
            user.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }
        // The receipt is a JSON object that pairs Play's signature with the original purchase
        // JSON, so the server can verify both together.
        final String signedRequest = MRGSJson.stringWithMap(new MRGSMap()
                .addObject("signature", purchaseData.getSignature())
                .addObject("data", purchaseData.getOriginalJson()));
        final JSONObject body = new JSONObject();
        body.put("productParams", productParamsArray);
        body.put("device", device);
        body.put("user", user);
        // Play gives milliseconds and the body carries seconds. For example, 123456 ms becomes
        // 123.
        body.put("createTime", purchaseData.getPurchaseTime() / 1000L);
        body.put("transactionId", purchaseData.getTransactionId());
        body.put("developerPayload", purchaseData.getDeveloperPayload());
        body.put("transactionReceipt", signedRequest);
        body.put("isSubscription", productInfo.getType().equals("subs"));
        // The promo code saved at launch for this SKU is sent only when it is non-empty.
        String promocode = getPayloadStorage().getPromoCode(productInfo.getSku());
        if (MRGSStringUtils.isNotEmpty(promocode)) {
            body.put("promocode", promocode);
        }

        if (DeviceUtils.hasAppsFlyerId()) {
            body.put("appsflyerId", DeviceUtils.getAppsFlyerId());
        }

        final String appId = MRGSApplication.getInstance().getAppId();
        // The payments endpoint depends on the application id. The cast requires the running
        // service to be an MRGServiceImpl.
        final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().paymentsGoogle(appId);
        return new HttpRequest.Builder().url(url).post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body.toString())).build();
    }
}
