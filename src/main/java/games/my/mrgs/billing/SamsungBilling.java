/*
 * Connects the Samsung in-app purchase SDK to the billing interface this class extends. It loads
 * product details into a map keyed by SKU, starts payments, restores owned consumables and passes
 * every outcome to an optional delegate. A purchase goes from buyItem through startPurchase to
 * iapHelper.startPayment, and onPayment checks the result, attaches the stored developer payload
 * and calls validatePurchase. verifyPurchaseOnServer then builds a receipt-check request and
 * queues it with the transfer manager. The server reply comes back in requestSuccess or
 * requestFail, which release the SKU from verifyingSkus and notify the delegate; on success they
 * also consume the item and clear pendingProduct.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnostic;
import games.my.mrgs.billing.internal.MRGSPayLog;
import games.my.mrgs.billing.internal.PayloadStorage;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.billing.internal.utils.BillingUtils;
import games.my.mrgs.billing.internal.BillingRequestListener;
import games.my.mrgs.billing.internal.OperationModeMapper;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The class implements every SDK listener itself, so each IapHelper call passes this and the
 * store's replies arrive in the on* methods. BillingRequestListener delivers the server's answer
 * to a queued receipt check.
 */
final class SamsungBilling extends MRGSBilling implements
        OnGetProductsDetailsListener,
        OnPaymentListener,
        OnGetOwnedListListener,
        OnConsumePurchasedItemsListener,
        BillingRequestListener {

    static final String TAG = "MRGSSamsungBilling";

    /**
     * Shared helper instance taken from the application context in the constructor; every store
     * request goes through it.
     */
    IapHelper iapHelper;
    /**
     * Stays empty until setDelegate gets a non-null delegate; while it is empty, every
     * notification below is skipped without error.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Product details keyed by SKU, refilled by storeProducts on each successful load. The TreeMap
     * keeps SKUs sorted, and getProductInfo returns null for any SKU that has not been loaded.
     */
    Map<String, MRGSBillingProduct> loadedProducts = new TreeMap<>();
    /**
     * Product of the purchase in progress. It is set by startPurchase, onPayment or
     * onGetOwnedProducts and cleared only in requestSuccess after the consume call.
     */
    private Optional<BillingProduct> pendingProduct = Optional.empty();
    /**
     * SKUs whose receipt check is queued and not yet answered, so a SKU is never queued twice at
     * once. The synchronized wrapper makes each add, remove and contains call synchronized.
     */
    private final List<String> verifyingSkus = Collections.synchronizedList(new ArrayList<>());
    /**
     * When true, each successful product load is followed by restoreTransaction.
     */
    private boolean autoRestore;
    /**
     * Keeps the developer payload per SKU from startPurchase until onPayment, where the payment
     * result is matched back to it by SKU.
     */
    private final PayloadStorage payloadStorage = new PayloadStorage();

    SamsungBilling(MRGSSamsungBillingParams samsungBillingParams) {
        MRGSLog.d("MRGSSamsungBilling init with: " + samsungBillingParams);

        // Both the params and their operation mode are checked before the helper is touched; the
        // mode is then mapped to the SDK's own mode type.
        Preconditions.checkNotNull(samsungBillingParams, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(samsungBillingParams.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        iapHelper.setOperationMode(OperationModeMapper.map(samsungBillingParams.getOperationMode()));
    }

    public static SamsungBilling create(MRGSSamsungBillingParams samsungBillingParams) {
        return new SamsungBilling(samsungBillingParams);
    }

    @Override
    public void autoRestoreTransactions(boolean flag) {
        autoRestore = flag;
    }

    @Override
    public void buyItem(String sku) {
        buyItem(sku, "");
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list in SKU order, so callers cannot change loadedProducts through it.
        return new ArrayList<>(loadedProducts.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String sku) {
        return loadedProducts.get(sku);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Only a result code of 0 from the SDK helper counts as available; any other code reports
        // billing as unavailable.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    @Override
    public void onConsumePurchasedItems(ErrorVo errorVo, ArrayList<ConsumeVo> consumedItems) {
        // A null error object ends the callback without logging. Consumption results are only
        // logged and change no state here.
        if (errorVo == null) return;
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + errorVo.getErrorCode());
            return;
        }
        for (ConsumeVo consumeVo : consumedItems) {
            MRGSLog.d("Samsung billing Consumed item " + consumeVo.dump());
        }
    }

    @Override
    public void onGetOwnedProducts(final ErrorVo errorVo, final ArrayList<OwnedProductVo> ownedProducts) {
        // With a null error object the delegate is not told that the restore completed. A non-zero
        // code is logged, and the loop below still walks the list.
        if (errorVo == null) return;
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s onGetOwnedProducts. %d", errorVo.getErrorString(), errorVo.getErrorCode()));
        }

        for (final OwnedProductVo ownedProduct : ownedProducts) {
            // Only items of type "item" that are consumable are checked again; any other owned
            // product is passed over.
            if (ownedProduct.getType().equals("item")) {
                if (ownedProduct.getIsConsumable()) {
                    // The lookup needs loaded products, which is why onGetProducts starts the
                    // automatic restore only after storeProducts has run.
                    BillingProduct purchaseItem = (BillingProduct) getProductInfo(ownedProduct.getItemId());
                    if (purchaseItem != null) {
                        purchaseItem.transactionReceipt = ownedProduct.getPurchaseId();
                        purchaseItem.transactionId = ownedProduct.getPaymentId();
                        purchaseItem.developerPayload = ownedProduct.getPassThroughParam();
                        // Each matched item becomes pendingProduct in turn, and requestSuccess
                        // later consumes the receipt of whatever pendingProduct holds when the
                        // reply arrives.
                        pendingProduct = Optional.of(purchaseItem);
                        // No verify URL is passed here, so the POST data gets no "verifyUrl" key.
                        // The time comes from the owned item's purchase date, or 0 if that date
                        // cannot be parsed.
                        verifyPurchaseOnServer(purchaseItem, ownedProduct.getPaymentId(), ownedProduct.getPurchaseId(), null, getPurchaseTime(ownedProduct));
                    } else {
                        MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + ownedProduct.getItemId());
                    }
                }
            }
        }
        // Every owned item is handled or sent for checking: the restore is complete.
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    @Override
    public void onGetProducts(ErrorVo errorVo, final ArrayList<ProductVo> productVoList) {
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + errorVo);

        // A null error object is treated as an unknown failure and reported with code 0 and a
        // fixed message.
        if (errorVo == null) {
            MRGSLog.error("Unknown error loading products info from Samsung Store");
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "Unknown error loading products info from Samsung Store");
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(mrgsError));
            }

            return;
        }

        // A non-zero store code is passed on through SamsungError together with the store's own
        // code and text.
        if (errorVo.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", errorVo.getErrorString(), errorVo.getErrorCode()));

            MRGSError mrgsError = MRGSBillingError.SamsungError(errorVo.getErrorCode(), errorVo.getErrorString());
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(BankProductsResponse.newInstance(mrgsError));
            }

            return;
        }

        // storeProducts replaces the map before the delegate is called, so getProductInfo inside
        // the delegate callback already sees the new products.
        ArrayList<MRGSBillingProduct> storedProducts = storeProducts(productVoList);
        if (delegate.isPresent()) {
            // The second list passed to the response is always empty here.
            BankProductsResponse skusDetailsResponse = BankProductsResponse.newInstance(storedProducts, Collections.emptyList());
            delegate.get().onReceiveProductsResponse(skusDetailsResponse);
        }
        // The restore runs after the map is filled because onGetOwnedProducts looks every owned
        // item up in it.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    @Override
    public void onPayment(ErrorVo errorVo, PurchaseVo purchaseVo) {
        // Code 1 is checked first so that a cancellation reaches onReceiveCancelledPurchase and
        // not the failure path used for other non-zero codes.
        if (errorVo != null && errorVo.getErrorCode() == 1) {
            // onPaymentCanceled
            notifyPurchaseCancelled(pendingProduct.orElse(null));
            return;
        }

        // Not error and result
        if (errorVo == null && purchaseVo == null) {
            // On each failure branch below, pendingProduct is left as it is, and the result
            // carries its SKU or "" when nothing is pending.
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "Unknown error onPayment from Samsung Store");
            MRGSLog.error(mrgsError.getErrorText());
            if (delegate.isPresent()) {
                String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(sku, pendingProduct.orElse(null), mrgsError, "");

                delegate.get().onReceiveFailedPurchase(result);
            }

            return;
        }

        if (errorVo != null && errorVo.getErrorCode() != 0) {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, String.format(
                    Locale.US,
                    "Error %s loading products info from Samsung Store. %d",
                    errorVo.getErrorString(),
                    errorVo.getErrorCode()));

            MRGSLog.error(mrgsError.getErrorText());
            if (delegate.isPresent()) {
                String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(sku, pendingProduct.orElse(null), mrgsError, "");

                delegate.get().onReceiveFailedPurchase(result);
            }
            return;
        }
        if (purchaseVo == null) {
            MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "onPayment don't have error, but also don't have purchaseVo");
            MRGSLog.error(mrgsError.getErrorText());

            if (delegate.isPresent()) {
                String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                BankPurchaseResult result = new BankPurchaseResult(sku, pendingProduct.orElse(null), mrgsError, "");

                delegate.get().onReceiveFailedPurchase(result);
            }

            return;
        }

        // With no purchase in progress, the product is looked up by the item id and filled
        // from the payment result.
        if (!pendingProduct.isPresent()) {
            BillingProduct purchaseItem = (BillingProduct) getProductInfo(purchaseVo.getItemId());
            if (purchaseItem == null) {
                MRGSError mrgsError = MRGSBillingError.MRGSBillingError(0, "Samsung onPayment item is null");
                if (delegate.isPresent()) {
                    String sku = pendingProduct.isPresent() ? pendingProduct.get().getSku() : "";
                    BankPurchaseResult result = new BankPurchaseResult(sku, pendingProduct.orElse(null), mrgsError, "");

                    delegate.get().onReceiveFailedPurchase(result);
                }
                return;
            }
            // transactionId takes the payment id and transactionReceipt takes the purchase id, the
            // same pairing used in onGetOwnedProducts.
            purchaseItem.transactionId = purchaseVo.getPaymentId();
            purchaseItem.transactionReceipt = purchaseVo.getPurchaseId();
            pendingProduct = Optional.of(purchaseItem);
        }

        // Looked up by the pending product's SKU. When no payload was stored, developerPayload
        // keeps its current value.
        Optional<String> payload = payloadStorage.getPayload(pendingProduct.get().sku);
        if (payload.isPresent()) {
            pendingProduct.get().developerPayload = payload.get();
        }

        // From here on, success or failure is reported through requestSuccess or requestFail and
        // not through this callback.
        validatePurchase(purchaseVo, pendingProduct.get());
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        // Only logs; no subscription screen is opened.
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }


    /**
     * Called both for local checks (with an empty SKU and a null map) and as the server's reply to
     * a queued check. The work runs on the UI thread.
     */
    @Override
    public void requestFail(int code, final String error, String sku, MRGSMap map) {
        MRGSThreadUtil.runOnUiThread(() -> {
            MRGSPayLog.log(TAG, "request fail for item: " + sku);

            BillingProduct purchaseItem;
            try {
                // TreeMap.get throws NullPointerException for a null key, so a null SKU lands in
                // the catch block. A SKU that is not loaded, such as the empty SKU passed by local
                // checks, clears every entry in verifyingSkus.
                purchaseItem = (BillingProduct) getProductInfo(sku);
                if (purchaseItem != null) {
                    verifyingSkus.remove(purchaseItem.getSku());
                } else {
                    purchaseItem = new BillingProduct();
                    verifyingSkus.clear();
                }
            } catch (NullPointerException e) {
                purchaseItem = new BillingProduct();
                verifyingSkus.clear();
            }
            // The error text is sent through the pay log before the delegate is called.
            MRGSPayLog.instance().sendToServer(error);
            if (delegate.isPresent()) {
                MRGSBillingEntities.MRGSBankTransaction transaction = BillingResultFactory.createTransaction(purchaseItem);
                // The raw receipt is only set when the factory returns a BankTransaction;
                // otherwise the transaction is passed on as created.
                if (transaction instanceof BankTransaction) {
                    ((BankTransaction) transaction).setRawPurchaseResult(purchaseItem.transactionReceipt);
                }

                MRGSError mrgsError = MRGSBillingError.MRGSBillingError(code, error);
                BankPurchaseResult result = new BankPurchaseResult(purchaseItem.getSku(), purchaseItem, transaction, mrgsError, purchaseItem.developerPayload);

                delegate.get().onReceiveFailedPurchase(result);
            }
        });

    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest bankProductsRequest) {
        loadProductsInfo();
    }

    @Override
    public void requestSuccess(ValidationResult validationResult, MRGSMap map) {
        // success validation
        MRGSThreadUtil.runOnUiThread(() -> {
            // sq is the SKU that verifyPurchaseOnServer put under "sq" in the GET parameters, so
            // it identifies which product was confirmed.
            String sq = validationResult.getSq();
            MRGSPayLog.log(TAG, "request success for item: " + sq);

            // An SKU that is not loaded clears the whole verifyingSkus list, the same as in
            // requestFail.
            BillingProduct info = (BillingProduct) getProductInfo(sq);
            if (info != null) {
                verifyingSkus.remove(info.getSku());
            } else {
                verifyingSkus.clear();
            }

            if (delegate.isPresent()) {
                BankTransaction transaction = new BankTransaction();
                // The ids come from pendingProduct, not from the confirmed SKU; with nothing
                // pending, both become "".
                transaction.setTransactionId(pendingProduct.isPresent() ? pendingProduct.get().transactionId : "");
                transaction.setRawPurchaseResult(pendingProduct.isPresent() ? pendingProduct.get().transactionReceipt : "");
                // Reads back the purchase time stored under SENDING_PARAMS/SAMSUNG_ITEM by
                // verifyPurchaseOnServer, or 0 when it cannot be read.
                transaction.setOriginalPurchaseTime(getOriginalPurchaseTime(map));
                BillingUtils.mergeTransactionData(transaction, validationResult);

                BankPurchaseResult purchaseResult = new BankPurchaseResult(sq, info, transaction, info.developerPayload);

                delegate.get().onReceiveSuccessfulPurchase(purchaseResult);
            }

            MRGSPayLog.instance().clear();

            // The consume call uses the purchase id kept in transactionReceipt and comes after the
            // delegate has been notified. pendingProduct is then cleared so the next onPayment
            // starts fresh.
            if (pendingProduct.isPresent()) {
                iapHelper.consumePurchasedItems(pendingProduct.get().transactionReceipt, this);
                pendingProduct = Optional.empty();
            }
        });
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).restoreTransactions();

        // Asks for owned products of every type; onGetOwnedProducts then filters them down to
        // consumable items.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate billingDelegate) {
        // A null delegate empties the Optional, which turns off all notifications.
        delegate = Optional.ofNullable(billingDelegate);
    }

    private void loadProductsInfo() {
        // Загрузка информации об отправленных в store продуктах
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).loadProducts();

        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        // The reply, error or product list, arrives in onGetProducts.
        iapHelper.getProductsDetails("", this);
    }

    @Override
    public void buyItem(String sku, String developerPayload) {
        // An unknown SKU fails with code 3 before the payload is read. A null payload is turned
        // into "" so startPurchase always gets a string.
        if (getProductInfo(sku) == null) {
            requestFail(3, "Invalid SKU: " + sku, "", null);
            return;
        }

        if (developerPayload == null) {
            developerPayload = "";
        }

        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(sku, developerPayload));
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback billingAvailableCallback) {
        // A null callback is ignored; otherwise it is answered at once with the synchronous check.
        if (billingAvailableCallback != null) {
            billingAvailableCallback.onAvailable(isBillingAvailable(context));
        }
    }

    /**
     * The checks run in order: known product (code 3), known current user (code 2), payload size
     * (code 1). pendingProduct and the stored payload change only after all three pass, so a
     * rejected request leaves the earlier state untouched.
     */
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnostic.class).buyProduct();

        final BillingProduct purchaseItem = (BillingProduct) getProductInfo(purchaseRequest.getProductId());
        if (purchaseItem == null) {
            requestFail(3, "Invalid SKU: " + purchaseRequest.getProductId(), "", null);
            return;
        }

        final Optional<String> currentUserId = MRGSUsers.getInstance().getCurrentUserIdOptional();
        if (!currentUserId.isPresent()) {
            requestFail(2, "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }
        String developerPayload = purchaseRequest.getDeveloperPayload().orElse("");
        if (developerPayload != null) {
            // The limit counts bytes in the default charset (UTF-8 on Android), not characters. A
            // payload of 130 characters that take two bytes each is 260 bytes and is rejected.
            if (developerPayload.getBytes().length > 255) {
                requestFail(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)", purchaseRequest.getProductId(), null);
                return;
            }
        }

        pendingProduct = Optional.of(purchaseItem);
        payloadStorage.putPayload(purchaseRequest.getProductId(), developerPayload);
        // The payment is started on the UI thread; its result arrives in onPayment.
        MRGSThreadUtil.runOnUiThread(() -> {
            iapHelper.startPayment(purchaseRequest.getProductId(), developerPayload == null ? "" : developerPayload, false, this);
        });
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        // A null request fails with code 3 and never reaches startPurchase.
        if (purchaseRequest == null) {
            requestFail(3, "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }

        startPurchase(purchaseRequest);
    }

    /**
     * With no pending item, the delegate still gets a cancelled result, with an empty SKU and a
     * null product.
     */
    private void notifyPurchaseCancelled(BillingProduct item) {
        MRGSLog.function();
        if (item != null) {
            BankTransaction transaction = new BankTransaction();
            transaction.setTransactionId(item.transactionId);
            transaction.setRawPurchaseResult(item.transactionReceipt);

            BankPurchaseResult purchaseResult = new BankPurchaseResult(item.getSku(), item, transaction, item.developerPayload);
            // The error is set after construction so the cancelled result carries code 0 and a
            // fixed message.
            purchaseResult.error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase");
            dispatchCancelledPurchase(purchaseResult);
        } else {
            MRGSError error = MRGSBillingError.MRGSBillingError(0, "User canceled purchase but purchase item is empty");
            dispatchCancelledPurchase(new BankPurchaseResult("", null, error, ""));
        }
    }

    private void dispatchCancelledPurchase(final MRGSBillingEntities.MRGSBankPurchaseResult result) {
        // The delegate is checked on the UI thread when the task runs, not when it is posted.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onReceiveCancelledPurchase(result);
            }
        });
    }

    /**
     * Builds one request map with "GET", "POST" and "SENDING_PARAMS" parts and queues it. The
     * reply arrives in requestSuccess or requestFail.
     */
    private void verifyPurchaseOnServer(BillingProduct info, String orderID, String purchaseData, String verifyUrl,
                                        long purchaseTime) {
        // A SKU already in verifyingSkus returns at once, so a repeated payment or restore for it
        // sends nothing until the first reply clears it.
        if (verifyingSkus.contains(info.getSku())) {
            return;
        }
        MRGSPayLog.log(TAG, "verify purchase on server");
        MRGSMap itemMap = new MRGSMap();
        itemMap.put("localizedDescription", info.description);
        itemMap.put("localizedTitle", info.title);
        itemMap.put("productIdentifier", info.sku);

        try {
            // A null or non-numeric micros string throws and falls back to the formatted price
            // string. For example, "990000" with currency "USD" becomes a price of 0.99 with
            // localeIdentifier "USD".
            long priceAmountMicros = Long.parseLong(info.getPriceMicros());
            String currencyCode = info.getCurrency();
            if (priceAmountMicros > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                itemMap.put("price", priceAmountMicros * 1e-6);
                itemMap.put("localeIdentifier", currencyCode);
            } else {
                itemMap.put("price", info.price);
            }
        } catch (Throwable e) {
            itemMap.put("price", info.price);
        }

        MRGSMap samsungItemMap = new MRGSMap();
        samsungItemMap.put("productId", info.sku);
        samsungItemMap.put("transaction_id", orderID);
        samsungItemMap.put("price_amount_micros", info.getPriceMicros());
        samsungItemMap.put("price_currency_code", info.getCurrency());
        samsungItemMap.put("type", info.type);
        samsungItemMap.put("originalPurchaseTime", purchaseTime);

        MRGSMap params2Send = new MRGSMap();

        MRGSMap getParams = new MRGSMap();
        getParams.put("action", "BankCheckReceipt");
        getParams.put("sq", info.sku);

        params2Send.put("GET", getParams);

        // The ids are written back to the product so later callbacks, such as requestFail building
        // its transaction, can read them.
        info.transactionId = orderID;
        info.transactionReceipt = purchaseData;

        MRGSMap postParams = new MRGSMap();
        postParams.put("transactionReceipt", purchaseData);
        // transactionIdentifier carries the SKU; the store's payment id goes under transactionId.
        postParams.put("transactionIdentifier", info.sku);
        postParams.put("transactionId", orderID);
        postParams.put("product", itemMap);
        postParams.put("platform", "Android");
        postParams.put("billing", "samsung");
        if (!MRGSStringUtils.isEmpty(info.developerPayload)) {
            postParams.put("developerPayload", info.developerPayload);
        }

        if (MRGSStringUtils.isNotEmpty(verifyUrl)) {
            postParams.put("verifyUrl", verifyUrl);
        }

        params2Send.put("POST", postParams);

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        // SAMSUNG_ITEM is the part that getOriginalPurchaseTime reads back from the reply map.
        sendingParams.put("SAMSUNG_ITEM", samsungItemMap);

        params2Send.put("SENDING_PARAMS", sendingParams);
        MRGSLog.vp("billing params2Send = " + params2Send);

        // The SKU is added just before queuing, so it stays blocked until requestSuccess or
        // requestFail removes it.
        verifyingSkus.add(info.getSku());
        MRGSTransferManager.addToSendingBuffer(params2Send);

        MRGSLog.d("Product info was send");
    }

    /**
     * A null purchase fails with code 0; a missing paymentId or purchaseId fails with code 3. The
     * payment id becomes the order id and the purchase id becomes the receipt.
     */
    private void validatePurchase(PurchaseVo purchase, BillingProduct product) {
        if (purchase == null) {
            requestFail(0, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", product.sku, null);
            return;
        }

        String paymentId = purchase.getPaymentId();
        if (MRGSStringUtils.isEmpty(paymentId)) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", product.sku, null);
            return;
        }

        String purchaseId = purchase.getPurchaseId();
        if (MRGSStringUtils.isEmpty(purchaseId)) {
            requestFail(3, "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", product.sku, null);
            return;
        }

        verifyPurchaseOnServer(product, paymentId, purchaseId, purchase.getVerifyUrl(), getPurchaseTime(purchase));
    }

    private BillingProduct toBillingProduct(ProductVo productVo) {
        BillingProduct billingProduct = new BillingProduct();
        billingProduct.sku = productVo.getItemId();
        billingProduct.title = productVo.getItemName();
        billingProduct.description = productVo.getItemDesc();
        billingProduct.price = productVo.getItemPriceString();
        billingProduct.currency = productVo.getCurrencyCode();
        // Rounding keeps float error out of the micros. For example, a price of 1.99 gives
        // 1990000.0, or a value a hair off it, which rounds to "1990000".
        billingProduct.priceMicros = String.valueOf(Math.round(productVo.getItemPrice() * 1e6));
        // Only "subscription" maps to "subs"; every other store type maps to "cons".
        billingProduct.type = productVo.getType().equals("subscription") ? "subs" : "cons";
        return billingProduct;
    }

    private ArrayList<MRGSBillingProduct> storeProducts(ArrayList<ProductVo> products) {
        ArrayList<MRGSBillingProduct> result = new ArrayList<>(products.size());
        // The map is cleared first, so products missing from the new reply disappear. A SKU that
        // appears twice keeps its last entry in the map but shows up twice in the returned list.
        loadedProducts.clear();
        for (ProductVo productVo : products) {
            BillingProduct billingProduct = toBillingProduct(productVo);
            loadedProducts.put(billingProduct.sku, billingProduct);
            result.add(billingProduct);
        }
        return result;
    }

    private long getPurchaseTime(PurchaseVo purchaseVo) {
        return parseDate(purchaseVo.getPurchaseDate());
    }

    private long getPurchaseTime(OwnedProductVo productVo) {
        return parseDate(productVo.getPurchaseDate());
    }

    private long parseDate(String dateString) {
        try {
            // A new formatter is made on each call, with no zone set, so the text is read in the
            // device's default time zone. Any parse failure, including a null string, returns 0.
            Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateString);
            return date.getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private long getOriginalPurchaseTime(MRGSMap params) {
        try {
            Object time = params.getFromPath("SENDING_PARAMS", "SAMSUNG_ITEM", "originalPurchaseTime");
            // A null map, a missing path or a value that is not a Long throws inside the try
            // block, and the method returns 0.
            return (long) time;
        } catch (Exception e) {
            return 0;
        }
    }

}
