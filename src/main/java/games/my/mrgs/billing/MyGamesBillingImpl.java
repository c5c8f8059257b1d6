/*
 * Loads store products through a BillingController, caches them by SKU, and starts purchases for
 * cached products after checking the activity, the current user and the payload size. Results come
 * back through onPurchasesUpdated. It branches on the result code into background processing of
 * each purchase, a cancellation report or an error report. Delegate callbacks are posted to the UI
 * thread and skipped if no delegate is set. A purchase only works after a products request has
 * filled the cache. The last started request is kept so cancellations and errors can name its SKU.
 * Developer payloads are stored per SKU and read back when any result is reported.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ProductsRequest;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.billing.internal.PurchasesUpdatedListener;
import games.my.mrgs.billing.internal.mygames.BillingController;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingOptions;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingProduct;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingPurchase;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingUrls;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Passes itself to the controller as the listener, so purchase outcomes arrive in
 * onPurchasesUpdated rather than as return values of startPurchase.
 */
final class MyGamesBillingImpl extends MRGSMyGamesBilling implements PurchasesUpdatedListener {

    private final BillingController billingClient;
    private final String appsFlyerId;
    /**
     * Replaced at the start of every purchase attempt, before any validation, and never cleared
     * here. Cancellation and generic error handling read the SKU and payload from this last
     * request.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingRequest = Optional.empty();
    private MRGSBillingDelegate delegate;
    /**
     * Keyed by SKU, so a later load of the same SKU replaces the earlier entry. A concurrent map
     * is used because purchase processing reads it from a background thread while callers read and
     * write it elsewhere.
     */
    private final Map<String, MyGamesProduct> loadedProducts = new ConcurrentHashMap<>();
    private final PayloadStorage payloadStorage = new PayloadStorage();
    /**
     * Null until the first successful products load. After that it holds the title from the latest
     * load and is sent as the store title with every purchase request.
     */
    private String skuDetailsTitle;

    /**
     * Reads the app ID, host and REST client from the running service. The controller is built and
     * started at construction, so the service must be set up before this object is created.
     */
    MyGamesBillingImpl() {
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        Context appContext = MRGService.getAppContext();
        MRGSHost host = service.getHost();
        RestClient client = TransferManager.getClient();
        appsFlyerId = service.getAppsFlyerId();
        // The appsFlyerId above is read only once here and reused for every purchase request.
        billingClient = BillingController.create(appContext)
                .withRestClient(client)
                .withHost(host)
                .withListener(this)
                .build();
        billingClient.start();
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    @Override
    public void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();
        // A null or empty request fails with code 3 on the UI thread, and the controller is never
        // contacted.
        if (request == null || request.isEmpty()) {
            notifyProductsError(BankProductsResponse.newInstance(MRGSBillingError.MRGSBillingError(3, "productsRequest with empty products")));
        } else {
            final SkuDetailsCollector collector = new SkuDetailsCollector(billingClient, request);
            collector.collect(new Collector.ResultCallback<List<MyGamesProduct>>() {
                @Override
                public void onFailed(MRGSError error) {
                    final MRGSBillingEntities.MRGSBankProductsResponse response = BankProductsResponse.newInstance(error);
                    notifyProductsError(response);
                }

                @Override
                public void onSuccess(List<MyGamesProduct> products) {
                    // Products are cached before the delegate is told, so getProductInfo can
                    // already find them when onReceiveProductsResponse runs.
                    for (MyGamesProduct item : products) {
                        addProduct(item);
                    }
                    // Missing SKUs are the requested SKUs absent from the response. For example, a
                    // request for a, b and c answered with a and c gives missing [b]. A SKU listed
                    // twice in the request and not returned appears twice.
                    final List<String> missingSkuList = new LinkedList<>();
                    final Set<String> receivedSkuList = new HashSet<>();
                    for (MyGamesProduct item : products) {
                        receivedSkuList.add(item.getSku());
                    }
                    for (MRGSPair<String, String> product : request.getItems()) {
                        if (!receivedSkuList.contains(product.first)) {
                            missingSkuList.add(product.first);
                        }
                    }
                    final MRGSBillingEntities.MRGSBankProductsResponse response = BankProductsResponse.newInstance(products, missingSkuList);
                    notifyProductsResponse(response);
                }
            });
        }
    }

    private void notifyProductsResponse(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Reads the field once into a local, so a setDelegate call from another thread
                // between the null check and the call cannot cause a null dereference.
                final MRGSBillingDelegate currentDelegate = delegate;
                if (currentDelegate != null) {
                    currentDelegate.onReceiveProductsResponse(response);
                }
            }
        });
    }

    private void notifyProductsError(final MRGSBillingEntities.MRGSBankProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MRGSBillingDelegate currentDelegate = delegate;
                if (currentDelegate != null) {
                    currentDelegate.onReceiveProductsError(response);
                }
            }
        });
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        // Billing module is always available
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Billing module is always available
        return true;
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.d(TAG + "#restoreTransaction is not supported.");
    }

    @Override
    public void buyItem(String sku) {
        MRGSLog.function();
        // An empty payload passes the 255-byte check with zero bytes and is stored for the SKU as
        // an empty string.
        buyItem(sku, "");
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        if (sku == null) {
            // There is no product here, so the failure result reaches the delegate with an empty
            // SKU.
            notifyPurchaseError(MRGSBillingError.MRGSBillingError(3, "Sku can not be null"), null);
            return;
        }
        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            notifyPurchaseError(MRGSBillingError.MRGSBillingError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }
        startPurchase(request);
    }

    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest req) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();
        // Set before validation, so even a request rejected below becomes the pending request that
        // later cancellations and errors refer to.
        pendingRequest = Optional.of(req);
        // Only products that were cached by requestProductsInfo can be bought. The cast holds
        // because the cache stores only MyGamesProduct values.
        MyGamesProduct product = (MyGamesProduct) getProductInfo(req.getProductId());
        if (product == null) {
            notifyPurchaseError(MRGSBillingError.MRGSBillingError(3, "Invalid SKU: " + req.getProductId()), new BillingProduct(req.getProductId()));
            return;
        }
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            notifyPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }
        Optional<String> userId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!userId.isPresent()) {
            notifyPurchaseError(MRGSBillingError.unknownUser(), product);
            return;
        }
        final String developerPayload = req.getDeveloperPayload().orElse(null);
        // The limit is in bytes in the default charset, not in characters. For example, 200 ASCII
        // characters (200 bytes) pass, but 200 characters that encode to two bytes each (400
        // bytes) fail.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            notifyPurchaseError(MRGSBillingError.MRGSBillingError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }
        // Stored per SKU, so a second purchase of the same SKU overwrites the payload of the first
        // before its result arrives.
        payloadStorage.putPayload(req.getProductId(), developerPayload);

        BillingMetrics.logPurchasingEvent();

        // The request is built and launched only when the device ID callback fires. The activity,
        // user ID and payload are captured before that point.
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            PurchaseRequest purchaseRequest = PurchaseRequest.newBuilder()
                    .setProduct(product.getDetails())
                    .setApplicationId(MRGSApplication.getInstance().getAppId())
                    .setUserId(userId.get())
                    .setDeveloperPayload(developerPayload)
                    .setAuthToken(MyGamesBillingUrls.getAuthToken())
                    .setDeviceId(openUDID)
                    .setCountry(MRGSDevice.getInstance().getCountry())
                    .setLanguage(MRGSDevice.getInstance().getLanguage())
                    .setAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                    .setAppBuild(MRGSApplication.getInstance().getApplicationBuild())
                    .setStoreTitle(skuDetailsTitle)
                    .setAppsFlyerId(appsFlyerId)
                    .setPromoCode(req.getPromoCode())
                    .build();

            // The outcome is not returned here. It arrives later through onPurchasesUpdated.
            billingClient.startPurchase(activity, purchaseRequest);
        });
    }

    @Override
    public void redeemPromoCode(String promoCode) {
        MRGSLog.d(TAG + "#redeemPromoCode is not supported.");
    }

    @Override
    public void autoRestoreTransactions(boolean restorePastPurchasedItems) {
        MRGSLog.d(TAG + "#autoRestoreTransactions is not supported.");
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        // A null SKU returns null without touching the map, because ConcurrentHashMap.get throws
        // on a null key.
        MRGSBillingProduct result = null;
        if (sku != null) {
            result = loadedProducts.get(sku);
        }
        return result;
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a snapshot copy, so callers can modify the list without changing the cache.
        return new ArrayList<MRGSBillingProduct>(loadedProducts.values());
    }

    private void addProduct(MyGamesProduct item) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + item.getSku() + "; item: " + item);
        loadedProducts.put(item.getSku(), item);
        MRGSLog.d("size: " + loadedProducts.size());
    }

    @Override
    public String getBillingName() {
        return "my-games";
    }

    /**
     * An empty Optional sends nothing. Otherwise the result is posted to the UI thread like the
     * other notifications.
     */
    private void notifySuccessfulPurchase(final Optional<BankPurchaseResult> result) {
        if (!result.isPresent()) {
            return;
        }
        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MRGSBillingDelegate currentDelegate = delegate;
                if (currentDelegate != null) {
                    currentDelegate.onReceiveSuccessfulPurchase(purchaseResult);
                }
            }
        });
    }

    private void notifyFailedPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MRGSBillingDelegate currentDelegate = delegate;
                if (currentDelegate != null) {
                    currentDelegate.onReceiveFailedPurchase(result);
                }
            }
        });
    }

    private void notifyCancelledPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MRGSBillingDelegate currentDelegate = delegate;
                if (currentDelegate != null) {
                    currentDelegate.onReceiveCancelledPurchase(result);
                }
            }
        });
    }

    private void notifyPendingPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final MRGSBillingDelegate currentDelegate = delegate;
                if (currentDelegate != null) {
                    currentDelegate.onReceivePendingPurchase(result);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(MyGamesBillingOptions info, List<MyGamesBillingPurchase> purchases) {
        MRGSLog.function();

        // 0 - OK, 1 - user canceled
        if (info.getResultCode() == 0 && purchases != null) {
            BillingMetrics.logPurchasedEvent();
            processPurchases(purchases);
        } else if (info.getResultCode() == 1) {
            BillingMetrics.logCanceledEvent();
            handleCancelledPurchase();
        } else {
            BillingMetrics.logFailedEvent();

            String debugMessage = info.getMessage();
            // Uses the controller's message when it is not empty. Otherwise the message only
            // carries the numeric result code.
            String message = MRGSStringUtils.isNotEmpty(debugMessage) ? "onPurchasesUpdated with debugMessage: " + debugMessage :
                    "onPurchasesUpdated with responseCode: " + info.getResultCode();
            handlePurchaseError(info.getResultCode(), message);
        }
    }

    private void processPurchases(List<MyGamesBillingPurchase> purchases) {
        MRGSLog.function();
        // The list is copied before the background task runs, so later changes to the caller's
        // list do not affect the iteration.
        final List<MyGamesBillingPurchase> fixedPurchases = new LinkedList<>(purchases);
        ThreadUtils.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                for (MyGamesBillingPurchase purchase : fixedPurchases) {
                    processPurchase(purchase);
                }
            }
        });
    }

    private void processPurchase(MyGamesBillingPurchase purchase) {
        MRGSLog.function();

        int purchaseState = purchase.getPurchaseState();
        // Only states 0, 1 and 2 are handled. Any other state is dropped without notifying the
        // delegate.
        switch (purchaseState) {
            case 0:
                // An unspecified state is reported as a failed purchase with code 0.
                notifyPurchaseError(MRGSBillingError.MRGSBillingError(0, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(purchase.getProductId()));
                break;
            case 1:
                handlePurchaseComplete(purchase);
                break;
            case 2:
                handlePendingPurchase(purchase);
                break;
        }
    }

    private void handlePendingPurchase(MyGamesBillingPurchase purchase) {

        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(purchase.getOrderId());
        transaction.setRawPurchaseResult(purchase.toJsonString());

        MRGSBillingProduct product = getProductInfo(purchase.getProductId());
        if (product == null) {
            // Pending purchases are reported even for SKUs that were never loaded, using a
            // placeholder product that carries only the SKU.
            product = new BillingProduct(purchase.getProductId());
        }

        // The payload is looked up by the purchase's product ID. An empty string is used when none
        // was stored.
        String payload = payloadStorage.getPayload(purchase.getProductId()).orElse("");
        final BankPurchaseResult result = new BankPurchaseResult(purchase.getProductId(), product, transaction, payload);
        notifyPendingPurchase(result);
    }

    private void handlePurchaseComplete(MyGamesBillingPurchase purchase) {
        MRGSLog.function();

        // Unlike a pending purchase, a completed purchase needs the product in the cache. Without
        // it the purchase is reported as failed.
        MyGamesProduct productInfo = (MyGamesProduct) getProductInfo(purchase.getProductId());

        if (productInfo != null) {
            String productData = productInfo.getDetails().toJsonString();
            String purchaseData = purchase.toJsonString();
            String payload = payloadStorage.getPayload(purchase.getProductId()).orElse("");

            logPurchaseData(productData, purchaseData, payload);

            final BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(purchase.getOrderId());
            transaction.setRawPurchaseResult(purchase.toJsonString());

            // Writes into the cached product object itself, so getProductInfo and
            // getLoadedProducts later show the latest transaction for that SKU.
            productInfo.transactionId = transaction.getTransactionId();
            productInfo.rawPurchaseInfo = transaction.getRawPurchaseResult();

            notifySuccessfulPurchase(Optional.of(new BankPurchaseResult(productInfo.getSku(), productInfo, transaction, payload)));
        } else {
            notifyPurchaseError(MRGSBillingError.MRGSBillingError(3, "[MRGS] purchaseComplete. Purchase item is null"), getProductInfo(purchase.getProductId()));
        }
    }

    private void logPurchaseData(String productInfo, String purchaseData, String payload) {
        MRGSLog.function();
        MRGSLog.d("productInfo = " + productInfo);
        MRGSLog.d("purchaseData = " + purchaseData);
        MRGSLog.d("payload = " + payload);
    }

    private void handleCancelledPurchase() {
        MRGSLog.function();

        // With no pending request the SKU is an empty string. The lookup then finds no product
        // unless something was cached under an empty SKU.
        String sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
        MRGSBillingProduct product = getProductInfo(sku);
        MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
        // Unlike the other result paths, a cancellation takes its payload from the pending request
        // rather than from PayloadStorage. An absent payload becomes an empty string.
        Optional<String> maybePayload = (pendingRequest.isPresent()) ? pendingRequest.get().getDeveloperPayload() : Optional.of("");
        if (maybePayload == null || !maybePayload.isPresent()) {
            maybePayload = Optional.of("");
        }

        final BankPurchaseResult result = new BankPurchaseResult(sku, product, error, maybePayload.get());
        notifyCancelledPurchase(result);
    }

    private void handlePurchaseError(int code, String errorMessage) {
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorMessage);

        String sku = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
        MRGSBillingProduct product = getProductInfo(sku);
        // The controller's result code is passed through unchanged into the error.
        notifyPurchaseError(MRGSBillingError.MyGamesBillingError(code, errorMessage), product);
    }

    private void notifyPurchaseError(MRGSError error, MRGSBillingProduct product) {
        MRGSLog.function(true);
        // Every purchase failure is logged and sent to the server before the delegate is notified.
        MRGSPayLog.log("requestFail", "Answer from server " + error.getErrorText(), product);
        MRGSPayLog.instance().sendToServer(error.getErrorText());
        // A null product gives an empty SKU in the result. The payload is then looked up with a
        // null key.
        String sku = product != null ? product.getSku() : "";
        Optional<String> maybePayload = payloadStorage.getPayload(product != null ? product.getSku() : null);
        notifyFailedPurchase(new BankPurchaseResult(sku, product, error, maybePayload.orElse("")));
    }

    /**
     * Puts every requested SKU into a single batch. The queue therefore holds at most one entry,
     * and one controller response completes the collection.
     */
    protected class SkuDetailsCollector implements Collector<List<MyGamesProduct>>, ProductsListener {

        private final BillingController client;
        private final ArrayList<MyGamesProduct> products;
        private Collector.ResultCallback<List<MyGamesProduct>> resultCallback;
        /**
         * Maps each requested SKU to its type from the request. If a SKU is listed twice, the
         * later type wins.
         */
        private final Map<String, String> skuTypes = new TreeMap<>();
        private final Queue<List<String>> pendingSkuBatches = new LinkedList<>();

        SkuDetailsCollector(BillingController client, MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.client = client;
            products = new ArrayList<>(request.getItems().size());

            final List<String> skuList = new ArrayList<>();
            for (MRGSPair<String, String> product : request.getItems()) {
                skuTypes.put(product.first, product.second);
                skuList.add(product.first);
            }

            // An empty item list leaves the queue empty, so collect reports success with no
            // products immediately.
            if (skuList.size() > 0) {
                pendingSkuBatches.add(skuList);
            }
        }

        @Override
        public void collect(Collector.ResultCallback<List<MyGamesProduct>> callback) {
            this.resultCallback = callback;
            // poll removes the batch. Calling collect again on the same collector reports success
            // at once with whatever products were already gathered.
            List<String> pendingSkuList = pendingSkuBatches.poll();
            if (pendingSkuList != null) {
                ProductsRequest productsRequest = ProductsRequest.builder()
                        .setSkus(pendingSkuList)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();
                client.loadProducts(productsRequest, this);
            } else {
                resultCallback.onSuccess(products);
            }
        }

        @Override
        public void onProductsLoaded(MyGamesBillingOptions result, String title, List<MyGamesBillingProduct> list) {
            // A result code of 0 counts as success even with a null list. In that case no products
            // are added, and every requested SKU ends up in the missing list upstream.
            if (result.getResultCode() == 0) {
                if (list != null) {
                    convertProducts(list);
                }
                MRGSLog.d("Loading skuDetails OK. Result: title - " + title + " products - " + list);
                // Writes the outer object's title field from a collector callback. Each later
                // purchase request is sent with the title from the most recent successful load.
                skuDetailsTitle = title;
                resultCallback.onSuccess(products);
            } else {
                String message = "Error loading skuDetails. Response code: " + result.getResultCode();
                MRGSLog.error(message);
                // The error code is always 1. The controller's own result code appears only in the
                // message text.
                resultCallback.onFailed(MRGSBillingError.MyGamesBillingError(1, message));
            }
        }

        private void convertProducts(List<MyGamesBillingProduct> billingProducts) {
            for (MyGamesBillingProduct billingProduct : billingProducts) {
                MyGamesProduct product = MyGamesProduct.fromDetails(billingProduct);
                // A product returned for a SKU that was not requested gets a null type.
                product.type = skuTypes.get(billingProduct.getProductId());
                products.add(product);
            }
        }
    }
}
