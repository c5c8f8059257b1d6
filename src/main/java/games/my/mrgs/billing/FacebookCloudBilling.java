/*
 * Connects the MRGS billing interface to the Facebook cloud gaming in-app purchase SDK. Products
 * are loaded from the SDK catalog into a map keyed by SKU. Purchases start only after a shared
 * readiness check, and each SDK purchase result is turned into a receipt that is queued to the
 * MRGS server. The server's answer arrives through the request listener methods. The purchase is
 * then looked up among owned purchases, consumed if needed, and reported to the delegate on the UI
 * thread. Restore replays owned purchases through the same completion path and counts them down in
 * a shared queue.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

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
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.PendingPurchaseStore;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.LegacyBillingProduct;
import games.my.mrgs.billing.internal.PurchaseRecord;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.BillingRequestListener;
import games.my.mrgs.billing.internal.PendingPurchase;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookCloudBilling extends MRGSBilling implements BillingRequestListener{
    /**
     * Facebook error code that onPurchaseResponse treats as a user cancellation rather than a
     * failure.
     */
    private static final int USER_CANCELED_CODE = 2581004;
    private static final String TAG = "FacebookCloudBilling";

    /**
     * Stays empty until setDelegate is called. Every notify method checks whether it is present,
     * so events raised before a delegate is set are not delivered.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Keyed by SKU and filled only through addProduct after a catalog load. Purchases, server
     * answers and restored records whose SKU is missing here end in an error or are skipped.
     */
    private final Map<String, LegacyBillingProduct> products = new ConcurrentHashMap<>();

    /**
     * Set by restoreTransaction before its asynchronous work starts. It is cleared on
     * unavailability, collector failure, an empty result, or once the restore queue drains. While
     * it is true, further restore calls are rejected.
     */
    volatile boolean restoreRunning;
    /**
     * Read in notifyProductsResponse to decide whether a restore follows each successful product
     * load.
     */
    private boolean autoRestore;
    /**
     * Used as a countdown: each success or failure notification polls one entry, whichever
     * purchase finished, and the restore completes when the queue is empty.
     */
    final ConcurrentLinkedQueue<PurchaseRecord> restoredPurchases = new ConcurrentLinkedQueue<>();

    /**
     * Holds the last request passed to startPurchase. requestFail falls back to its product id
     * when the server reply carries no SKU.
     */
    private Optional<MRGSBankPurchaseRequest> purchaseRequest = Optional.empty();
    /**
     * Holds the result built in onPurchaseComplete while its receipt awaits server validation.
     * Only one result is held, so a later purchase replaces it, and buildPurchaseResult reuses it
     * only when its payment id matches.
     */
    private Optional<MRGSBankPurchaseResult> pendingResult = Optional.empty();

    /**
     * Callbacks waiting for the current onReady answer. Access is synchronized on this list.
     */
    private final List<BiConsumer<Boolean, String>> readyCallbacks = new ArrayList<>();
    /**
     * True while an onReady query is in flight, so later readiness checks only queue their
     * callback.
     */
    private volatile boolean readyRequested = false;

    /**
     * Developer payload per SKU, stored in startPurchase. It is read back when reporting errors
     * and, for type "cons", to pick the receipt's user id.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Holds server validation answers for purchases whose type is not "cons", keyed by transaction
     * id and user id. A repeated completion of the same transaction can then skip the receipt
     * round trip.
     */
    private final PendingPurchaseStore purchaseStore = new PendingPurchaseStore();

    /**
     * SKUs whose receipt is awaiting a server answer. sendReceipt skips a SKU already listed, and
     * the server callbacks remove it.
     */
    private final List<String> pendingSkus = Collections.synchronizedList(new ArrayList<>());

    private final Context context;

    public static FacebookCloudBilling create() {
        return new FacebookCloudBilling(MRGService.getAppContext());
    }

    FacebookCloudBilling(Context context) {
        this.context = context;
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));
        autoRestore = enable;
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        buyItem(sku, "");
    }

    @Override
    public String getBillingName() {
        return "facebook-cloud";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<>(products.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return findProduct(sku).orElse(null);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only checks that the SDK class is present at runtime and does not contact the service;
        // the callback overload performs the real readiness check.
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        // noop
    }

    @Override
    public void requestFail(int resultCode, String responseBody, String sku, MRGSMap params) {
        // A server failure without a SKU falls back to the last purchase request's product. If the
        // SKU still resolves to no loaded product, every pending SKU is cleared, because the
        // failed receipt cannot be identified; later receipts can then be sent.
        if (sku == null) {
            if (purchaseRequest.isPresent()) {
                sku = purchaseRequest.get().getProductId();
            } else {
                sku = null;
            }
        }
        Optional<LegacyBillingProduct> product = findProduct(sku);
        if (product.isPresent()) {
            pendingSkus.remove(sku);
        } else {
            pendingSkus.clear();
        }
        MRGSError info = MRGSBillingError.MRGSBillingError(resultCode, responseBody);

        reportPurchaseError(info, product.isPresent() ? product.get() : null);
    }

    void notifyProductsError(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(response);
            }
        });
    }

    @Override
    public void requestProductsInfo(MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        final BillingDiagnostic diagData = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagData.loadProducts();
        // An empty request is rejected with error code 3 before any SDK call is made.
        if (productsRequest.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
            return;
        }
        // The catalog query runs only after readiness succeeds. On failure, error code 1 carries
        // the SDK response text when present, or a default message otherwise.
        checkBillingReady(context, (success, errorMessage) -> {
            if (!success) {
                notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(1, errorMessage != null ? errorMessage : "requestProductsInfoWithRequest failed, case service unavailable")));
                return;
            }

            // The collector fetches the SDK catalog. ProductsResultCallback stores the products
            // and notifies the delegate, which may trigger an automatic restore.
            final Collector<List<LegacyBillingProduct>> collector = new ProductCollector(context, productsRequest);
            collector.collect(new ProductsResultCallback(this, productsRequest));
        });
    }

    @Override
    public void requestSuccess(ValidationResult validationAnswer, MRGSMap params) {
        MRGSLog.d(TAG + " requestSuccess answer: " + validationAnswer.getError());
        // getSq carries the SKU of the validated receipt. If it is not loaded, all pending SKUs
        // are cleared and the error is reported with a product built from that SKU.
        final String sq = validationAnswer.getSq();
        final LegacyBillingProduct product = findProduct(sq).orElse(null);
        if (product == null) {
            final MRGSError err = MRGSBillingError.MRGSBillingError(3, "Unknown sku: " + sq);
            pendingSkus.clear();
            reportPurchaseError(err, new BillingProduct(sq));
            return;
        }

        pendingSkus.remove(sq);
        // The server accepted the receipt; the purchase is still checked against the SDK's owned
        // purchases and consumed before success is reported.
        verifyOwnedPurchases(product, validationAnswer);
    }


    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        final BillingDiagnostic diagData = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagData.restoreTransactions();
        // Restore needs loaded products, because OwnedPurchasesCollector types each record from
        // this map; a call made before any product load just logs and returns.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        // The flag is set before the asynchronous availability check, so a second call made while
        // waiting is rejected too.
        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoreRunning = true;
        isBillingAvailable(context, (isAvailable) -> {
            if (!isAvailable) {
                restoreRunning = false;
                MRGSLog.d("restoreTransaction failed, case service unavailable");
                return;
            }
            // Cleared before collecting so that entries left from an earlier restore do not
            // distort the countdown.
            restoredPurchases.clear();
            // A read-only view of the live map, so products added during the query are visible to
            // the parsing step.
            Collector<List<PurchaseRecord>> collector = new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products));
            collector.collect(new RestoreResultCallback(this));
        });
    }

    @Override
    public void setDelegate(MRGSBillingDelegate billingDelegate) {
        MRGSLog.function();
        delegate = Optional.ofNullable(billingDelegate);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null SKU is reported with a null product, so the failed result carries an empty SKU.
        if (sku == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }

        MRGSBankPurchaseRequest request = new MRGSBankPurchaseRequest(sku, developerPayload);
        startPurchase(request);
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        if (callback != null) {
            // The readiness error message is dropped; the callback receives only the boolean.
            checkBillingReady(context, (response, errorMessage) -> callback.onAvailable(response));
        }
    }

    public void onPurchaseResponse(LegacyBillingProduct product, GraphResponse response) {
        MRGSLog.function();
        if (response == null) {
            MRGSLog.d(TAG + " Purchase response is null");
            reportPurchaseError(MRGSBillingError.facebookError(1, "Purchase response is null"), product);
            return;
        }
        final FacebookRequestError error = response.getError();
        if (error != null) {
            // A cancellation goes to onReceiveCancelledPurchase, which, unlike success and
            // failure, does not advance the restore queue.
            if (error.getErrorCode() == USER_CANCELED_CODE) {
                BillingMetrics.logCanceledEvent();
                cancelPurchase(product, error);
            } else {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, failed: " + error);
                BillingMetrics.logFailedEvent();
                reportPurchaseError(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
            }
            return;
        }
        PurchaseRecord record = null;
        // A successful body is parsed into a record and follows the same completion path as
        // restored purchases.
        JSONObject jPurchase = response.getJSONObject();
        if (jPurchase == null) {
            MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, jPurchase is null");
            reportPurchaseError(MRGSBillingError.facebookError(0, "purchase response is null"), product);
        } else {
            BillingMetrics.logPurchasedEvent();
            record = PurchaseRecord.fromJson(jPurchase);
            handlePurchase(record);
        }
    }

    private void checkBillingReady(Context context, BiConsumer<Boolean, String> billingReadyCallback) {
        if (billingReadyCallback == null) {
            return;
        }

        // The callback is registered before a query might start, so a caller that arrives while a
        // query is in flight is answered by that same response.
        synchronized(readyCallbacks) {
            readyCallbacks.add(billingReadyCallback);
        }

        // Only the first caller starts onReady; callers that arrive while the query is in flight
        // just wait in the list.
        if (!readyRequested) {
            readyRequested = true;
            InAppPurchaseLibrary.onReady(context, response -> {
                MRGSLog.d(TAG + " isBillingAvailable response: " + response);
                final List<BiConsumer<Boolean, String>> callbacks;
                boolean isReady = false;
                // The snapshot is taken, the list cleared and the flag reset together under the
                // lock. Callbacks then run outside the lock, and any check made afterward starts a
                // fresh query.
                synchronized (readyCallbacks) {
                    callbacks = new ArrayList<>(readyCallbacks);
                    readyCallbacks.clear();
                    readyRequested = false;
                }

                // On an SDK error every waiting callback gets false with the response text. The
                // failure is also sent to the pay log, and any throwable from that logging is
                // caught so it cannot escape the SDK callback.
                if (response.getError() != null) {
                    for(BiConsumer<Boolean, String> cb : callbacks) {
                        cb.accept(false, response.toString());
                    }
                    try {
                        MRGSPayLog.log("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response);
                        MRGSPayLog.instance().sendToServer("InAppPurchaseLibrary");
                    } catch (Throwable e) {
                        MRGSLog.error(e.toString());
                    }
                    return;
                }

                // Readiness means a non-null, empty JSON object: a body of {} yields true. A body
                // with any key, or no JSON object, yields false with a null message, which callers
                // replace with their default text.
                JSONObject jResp = response.getJSONObject();
                if (jResp != null && jResp.length() == 0) {
                    isReady = true;
                }
                for(BiConsumer<Boolean, String> cb : callbacks) {
                    cb.accept(isReady, null);
                }
            });
        }
    }

    @Override
    public void buyItem(MRGSBankPurchaseRequest purchaseRequest) {
        if (purchaseRequest == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        startPurchase(purchaseRequest);
    }

    /**
     * Completes the purchase process
     */
    private void onPurchaseComplete(PurchaseRecord purchase) {
        MRGSLog.function();
        // Copies the purchase token onto the shared product.
        final String skuId = purchase.getSku();
        final Optional<LegacyBillingProduct> productOptional = findProduct(skuId);
        if (productOptional.isPresent()) {
            final LegacyBillingProduct item = productOptional.get();
            item.transactionId = purchase.getPaymentId();
            item.rawPurchaseInfo = purchase.getOriginalPurchase().toString();
            item.purchaseToken = purchase.getPurchaseToken();
            final String dataSignature = purchase.getSignedRequest();
            final String callerPayload = purchase.getDeveloperPayload();
            logSignature(dataSignature, callerPayload);

            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(dataSignature);
            transaction.setOriginalPurchaseTime(purchase.getPurchaseTime());

            Optional<MRGSBankPurchaseResult> result = Optional.of(new BankPurchaseResult(item.getSku(), item, transaction, callerPayload));
            String transactionId = transaction.getTransactionId();
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // A stored validation for this transaction and user lets the purchase succeed at once.
            // Otherwise the result waits in pendingResult until the server answers the receipt.
            PendingPurchase serverReply = purchaseStore.findTransaction(transactionId, userId);

            if (serverReply != null) {
                BillingUtils.mergeTransactionData(transaction, new ValidationResult(serverReply));
                notifyPurchaseSuccess(result);
            } else {
                // Assigned before the receipt is queued so that the server answer path can find
                // and reuse this transaction.
                pendingResult = result;
                sendReceipt(item, purchase, callerPayload);
            }
        } else {       // if there is no item
            // getProductInfo returns null here as well, so the error carries an empty SKU.
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete failed, case product item is null"), getProductInfo(skuId));
        }
    }

    /**
     * Returns LegacyBillingProduct object from products list, using sku
     */
    private Optional<LegacyBillingProduct> findProduct(String sku) {
        MRGSLog.function();
        final LegacyBillingProduct item;
        // A null SKU or a SKU not yet loaded yields an empty Optional.
        if (sku != null && products.containsKey(sku)) {
            item = products.get(sku);
        } else {
            item = null;
        }

        MRGSLog.d("getProductInfoInternal item is: " + item);

        return Optional.ofNullable(item);
    }

    /**
     * Adds an item to the products list
     */
    void addProduct(LegacyBillingProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.getSku() + "; item: " + product);
        // A product with an already-known SKU replaces the earlier entry.
        products.put(product.getSku(), product);
        MRGSLog.d("size: " + products.size());
    }

    void notifyProductsResponse(MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsResponse(response);
            }
            // trigger restore if needed
            if (autoRestore) {
                // Runs on the UI thread after the delegate has seen the response, when this load's
                // products are already in the map.
                restoreTransaction();
            }
        });
    }

    void notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    private void startPurchase(MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        final BillingDiagnostic diagData = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class);
        diagData.buyProduct();
        // Recorded before validation so that requestFail can still resolve the SKU even if this
        // purchase is rejected below.
        purchaseRequest = Optional.of(request);

        final Activity activity = MRGService.getInstance().getCurrentActivity();

        final Optional<LegacyBillingProduct> productOptional = findProduct(request.getProductId());
        if (!productOptional.isPresent()) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + request.getProductId()), new BillingProduct(request.getProductId()));
            return;
        }

        final LegacyBillingProduct product = productOptional.get();
        if (activity == null) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        String currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(null);
        if (currentUserId == null) {
            // A purchase needs a known current user; without one it fails with error code 2 before
            // the SDK is called.
            reportPurchaseError(MRGSBillingError.MRGSBillingError(2, "[MRGS] BuyItem: current user is unknown! Payment is not available!"), product);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);

        // The limit is counted in encoded bytes using the platform default charset, UTF-8 on
        // Android. For example, 255 ASCII characters pass, while 128 two-byte characters, which
        // make 256 bytes, are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // Stored per SKU before the asynchronous steps, so a second purchase of the same SKU
        // overwrites the first payload.
        payloadStorage.putPayload(request.getProductId(), developerPayload);

        checkBillingReady(context, (success, errorMessage) -> {
            if (!success) {
                // A readiness failure here also clears the restore flag before reporting the
                // error.
                restoreRunning = false;
                reportPurchaseError(MRGSBillingError.MRGSBillingError(1, errorMessage != null ? errorMessage : "buyItem failed, case service unavailable"), product);
                return;
            }
            final String sku = product.getSku();
            // The payload sent to the SDK is read from the request again, not from payloadStorage.
            final String payload = request.getDeveloperPayload().orElse(null);
            BillingMetrics.logPurchasingEvent();
            InAppPurchaseLibrary.purchase(context, sku, payload,  (purchaseResponse) -> {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.purchase, onCompleted");
                onPurchaseResponse(product, purchaseResponse);
            });
        });
    }

    private void notifyFailedPurchase(MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveFailedPurchase(result);
            }
            // Failures advance the restore countdown, so each restored purchase ends by polling
            // one entry.
            advanceRestoreQueue();
        });
    }

    private void advanceRestoreQueue() {
        // Outside a restore this does nothing. For example, three restored records need three
        // success or failure notifications; the third empties the queue and sends the completion
        // notice.
        if (restoreRunning) {
            restoredPurchases.poll();
            if (restoredPurchases.isEmpty()) {
                restoreRunning = false;
                notifyRestoreCompleted();
            }
        }
    }


    /**
     * User canceled purchase
     */
    private void cancelPurchase(LegacyBillingProduct product, FacebookRequestError error) {
        MRGSLog.function();
        final MRGSError info = MRGSBillingError.facebookError(error.getErrorCode(), "User canceled purchase");
        // The cancelled result takes its payload from the product's developerPayload field, not
        // from payloadStorage.
        notifyPurchaseCancelled(new BankPurchaseResult(product.getSku(), product, info, product.developerPayload));
    }

    void handlePurchase(PurchaseRecord purchase) {
        MRGSLog.function();
        onPurchaseComplete(purchase);
    }

    /**
     * Logging debug messages regarding signature
     */
    private void logSignature(String dataSignature, String callerPayload) {
        MRGSLog.vp("dataSignature = " + dataSignature);
        MRGSLog.vp("payload = " + callerPayload);
    }


    private void sendReceipt(LegacyBillingProduct product, PurchaseRecord purchase, String developerPayload) {
        // While a receipt for this SKU is unanswered, another completion of the same SKU sends
        // nothing and is reported as failed, although pendingResult has already been replaced.
        if (!pendingSkus.contains(product.getSku())) {
            MRGSRequest.BankCheckReceipt bankCheckReceipt = new MRGSRequest.BankCheckReceipt(false);
            String price = purchase.getPrice();
            // A price is attached only when the record has a non-empty price string; its currency
            // comes from the record.
            if (MRGSStringUtils.isNotEmpty(price)) {
                bankCheckReceipt.setPrice(Double.parseDouble(price), purchase.getCurrency());
            }

            bankCheckReceipt
                .setProductDescription(product.getDescription())
                    .setProductTitle(product.getTitle())
                    .setProductSku(product.getSku())
                    .setTransactionReceipt(purchase.getSignedRequest())
                    .setTransactionId(purchase.getPaymentId())
                    .setDeveloperPayload(developerPayload)
                    .setBilling(getBillingName());

            if (product.type.equals("cons")) {
                // For "cons" products the user id is the one payloadStorage holds for the SKU,
                // falling back to the current user and then to an empty string.
                bankCheckReceipt.setUserId(payloadStorage.retrieveUserFromPayload(purchase.getSku()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
            } else {
                bankCheckReceipt.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }

            bankCheckReceipt.setProductType(product.getType());

            MRGSLog.vp("billing params2Send = " + bankCheckReceipt.build());
            // The SKU is marked pending before the receipt is queued. requestSuccess or
            // requestFail removes it when the server answers.
            pendingSkus.add(purchase.getSku());
            // The answer to this queued receipt returns through requestSuccess or requestFail.
            MRGSTransferManager.addToSendingBuffer(bankCheckReceipt);

            MRGSLog.d("Product info was send");
        } else {
            reportPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] sendReceipt: a receipt for this sku is already being checked"), product);
        }
    }

    /**
     * Reports a purchase error
     */
    private void reportPurchaseError(MRGSError err, MRGSBillingProduct product) {
        MRGSLog.function(true);
        // Every purchase error is written to the pay log and sent to the server before the
        // delegate is notified.
        MRGSPayLog.log("requestFail", "Answer from server " + err.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(err.getErrorText());

        final String skuId;
        if (product != null) {
            skuId = product.getSku();
        } else {
            skuId = "";
        }
        final MRGSBankTransaction transaction = BillingResultFactory.createTransaction(product);
        String callerPayload = null;
        // The payload is looked up by the product's SKU, or by null when there is no product; the
        // result uses an empty string when none is found.
        Optional<String> payload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        if (payload.isPresent()) {
            callerPayload = payload.get();
        }

        notifyFailedPurchase(new BankPurchaseResult(skuId, product, transaction, err, callerPayload != null ? callerPayload : ""));
    }

    private void notifyPurchaseSuccess(Optional<MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult purchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }
            advanceRestoreQueue();
        });
    }

    private void notifyPurchaseCancelled(MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    private void verifyOwnedPurchases(LegacyBillingProduct product, ValidationResult validationAnswer) {
        MRGSLog.function();
        // Owned purchases are fetched on a background thread. The callback searches them for a
        // record with this product's SKU before deciding whether to consume it.
        ThreadUtils.invokeInBackground(() -> InAppPurchaseLibrary.getPurchases(context, (ownedResponse -> {
            if (ownedResponse == null) {
                reportPurchaseError(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                return;
            }
            FacebookRequestError error = ownedResponse.getError();
            if (error != null) {
                MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                reportPurchaseError(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
                return;
            }
            final JSONArray unconsumedPurchases = ownedResponse.getJSONArray();
            if (unconsumedPurchases == null) {
                reportPurchaseError(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"), product);
                return;
            }
            PurchaseRecord entryFound = null;
            // Entries that fail to parse are logged and skipped; the first record with a matching
            // SKU is used.
            for(int i = 0; i < unconsumedPurchases.length(); i++) {
                try {
                    PurchaseRecord record = PurchaseRecord.fromJson(unconsumedPurchases.getJSONObject(i));
                    if (product.getSku().equals(record.getSku())) {
                        entryFound = record;
                        break;
                    }
                } catch (Throwable e) {
                    MRGSLog.d(TAG + " couldn't parse unconsumed purchase: " + e);
                }
            }

            if (entryFound == null) {
                reportPurchaseError(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"), product);
                return;
            }

            PurchaseRecord purchase = entryFound;
            // An already consumed purchase is reported as successful without being consumed again.
            // Products whose type is not "cons" have their validation stored first.
            if (purchase.isConsumed()) {
                // store if not consumable
                if (!product.type.equals("cons")) {
                    final String transactionId = purchase.getPaymentId();
                    String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                    JSONObject json = validationAnswer.getOriginalJson();
                    purchaseStore.storeTransaction(new PendingPurchase(transactionId, userId, json));
                }
                notifyPurchaseSuccess(Optional.ofNullable(buildPurchaseResult(product, validationAnswer, purchase, pendingResult)));
                return;
            }

            consumePurchase(product, purchase, validationAnswer);
        })));
    }

    private void consumePurchase(LegacyBillingProduct product, PurchaseRecord purchase, ValidationResult validationAnswer) {
        MRGSLog.function();

        ThreadUtils.invokeInBackground(
                () -> InAppPurchaseLibrary.consumePurchase(context, purchase.getPurchaseToken(), (consumeResponse) -> {
                    if (consumeResponse == null) {
                        reportPurchaseError(MRGSBillingError.facebookError(1, "InAppPurchaseLibrary.consumePurchase, failed: response is null"), product);
                        return;
                    }
                    FacebookRequestError error = consumeResponse.getError();
                    if (error != null) {
                        MRGSLog.d(TAG + " InAppPurchaseLibrary.consumePurchase, failed: " + error);
                        reportPurchaseError(MRGSBillingError.facebookError(error.getErrorCode(), error.getErrorMessage()), product);
                        return;
                    }
                    // store if not consumable
                    if (!product.type.equals("cons")) {
                        final String transactionId = purchase.getPaymentId();
                        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                        JSONObject json = validationAnswer.getOriginalJson();
                        purchaseStore.storeTransaction(new PendingPurchase(transactionId, userId, json));
                    }
                    notifyPurchaseSuccess(Optional.ofNullable(buildPurchaseResult(product, validationAnswer, purchase, pendingResult)));
                })
        );
    }

    private BankPurchaseResult buildPurchaseResult(MRGSBillingProduct product, ValidationResult validationAnswer, PurchaseRecord purchase, Optional<MRGSBankPurchaseResult> pendingResult) {
        final String skuId = product.getSku();

        BankTransaction transaction = null;
        MRGSBankTransaction pendingTransaction = pendingResult.isPresent() ? pendingResult.get().getTransaction() : null;
        String callerPayload;
        // The pending transaction is reused only when its payment id matches. Otherwise, as when a
        // restored purchase is validated, a new transaction and payload are built from the record.
        if (pendingTransaction instanceof BankTransaction && pendingTransaction.getTransactionId().equals(purchase.getPaymentId())) {
            callerPayload = pendingResult.get().getDeveloperPayload();
            transaction = (BankTransaction) pendingTransaction;
        } else {
            callerPayload = purchase.getDeveloperPayload();
            transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getPaymentId());
            transaction.setRawPurchaseResult(purchase.getOriginalPurchase().toString());
            transaction.setSignature(purchase.getSignedRequest());
            transaction.setOriginalPurchaseTime(purchase.getPurchaseTime());
        }

        // Server validation data is merged into whichever transaction was chosen.
        BillingUtils.mergeTransactionData(transaction, validationAnswer);
        return new BankPurchaseResult(skuId, product, transaction, callerPayload);
    }

    /**
     * A one-shot catalog query. collect must store the callback before the query starts, because
     * every SDK response path reports through it.
     */
    static final class ProductCollector implements Collector<List<LegacyBillingProduct>> {
        private static final String LOG_TAG = "MRGSFacebookCloudBilling.ProductCollector";

        private final Context context;
        private final List<LegacyBillingProduct> products;
        private ResultCallback<List<LegacyBillingProduct>> callback;
        private final Map<String, String> productTypes;

        /**
         * Maps each requested SKU to its requested type; if a SKU is repeated, the last pair wins.
         */
        public ProductCollector(Context context, MRGSBankProductsRequest request) {
            this.productTypes = new TreeMap<>();
            this.context = context;
            this.products = new ArrayList<>(request.getItems().size());
            for(MRGSPair<String, String> item : request.getItems()) {
                productTypes.put(item.first, item.second);
            }
        }

        @Override
        public void collect(ResultCallback<List<LegacyBillingProduct>> callback) {
            this.callback = callback;
            queryCatalog();
        }

        void queryCatalog() {
            InAppPurchaseLibrary.getCatalog(context, consumablesResponse -> {
                if (consumablesResponse.getError() != null) {
                    onCatalogFailed(consumablesResponse.getError());
                } else {
                    onCatalogLoaded(consumablesResponse.getJSONArray());
                }
            });
        }

        private void onCatalogLoaded(JSONArray items) {
            // A null catalog still succeeds with an empty list, which marks every requested SKU as
            // invalid.
            if (items != null) {
                parseCatalog(items);
            }
            callback.onSuccess(products);
        }

        private void onCatalogFailed(FacebookRequestError error) {
            MRGSLog.error(LOG_TAG + " error loading skuDetails. Response message: " + error);
            callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
        }

        private void parseCatalog(JSONArray catalog) {
            for(int i = 0; i < catalog.length(); i++) {
                try {
                    LegacyBillingProduct product = LegacyBillingProduct.fromJson(catalog.getJSONObject(i));
                    // The type comes from the request, so a catalog product that was not requested
                    // gets a null type.
                    product.setType(productTypes.get(product.getSku()));
                    this.products.add(product);
                } catch (Throwable e) {
                    MRGSLog.error(LOG_TAG + " error parse skuDetails: " + e);
                }
            }
        }
    }

    /**
     * A one-shot query of owned purchases for restore; each record is typed from the supplied
     * product map.
     */
    static final class OwnedPurchasesCollector implements Collector<List<PurchaseRecord>> {
        private static final String LOG_TAG = "MRGSFacebookCloudBilling.OwnedPurchasesCollector";

        private final Context context;
        private ResultCallback<List<PurchaseRecord>> callback;
        private final Map<String, LegacyBillingProduct> products;

        public OwnedPurchasesCollector(Context context, Map<String, LegacyBillingProduct> products) {
            this.context = context;
            this.products = products;
        }

        @Override
        public void collect(ResultCallback<List<PurchaseRecord>> callback) {
            this.callback = callback;
            queryOwnedPurchases();
        }

        private void queryOwnedPurchases() {
            InAppPurchaseLibrary.getPurchases(context, (purchasesResponse) -> {
                if (purchasesResponse.getError() != null) {
                    onOwnedPurchasesFailed(purchasesResponse.getError());
                } else {
                    onOwnedPurchasesLoaded(purchasesResponse.getJSONArray());
                }
            });
        }

        private void onOwnedPurchasesLoaded(JSONArray purchases) {
            // A null array succeeds with an empty list, which makes the restore end at once.
            if (purchases != null) {
                callback.onSuccess(parseOwnedPurchases(purchases));
            } else {
                callback.onSuccess(new ArrayList<>());
            }
        }

        private void onOwnedPurchasesFailed(FacebookRequestError error) {
            MRGSLog.error(LOG_TAG + " error loading transactions. Response message: " + error);
            callback.onFailed(MRGSBillingError.facebook(error.getErrorCode(), error.getErrorMessage()));
        }

        private List<PurchaseRecord> parseOwnedPurchases(JSONArray purchases) {
            List<PurchaseRecord> result = new ArrayList<>();

            for(int i = 0; i < purchases.length(); i++) {
                try {
                    PurchaseRecord record = PurchaseRecord.fromJson(purchases.getJSONObject(i));
                    // A record whose SKU is not in the product map throws inside the try because
                    // the lookup is null. It is logged and skipped, so only loaded SKUs are
                    // restored.
                    record.setType(products.get(record.getSku()).getType());
                    result.add(record);
                } catch (Throwable e) {
                    MRGSLog.error(LOG_TAG + " error parse skuDetails: " + e);
                }
            }

            return result;
        }
    }
}
