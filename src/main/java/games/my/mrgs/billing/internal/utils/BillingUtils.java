/*
 * Helpers shared by the billing flows. They build and read promo-code check requests, serialize
 * loaded products to JSON strings, parse a JSON SKU list into a products request, and assemble a
 * purchase result from a product, transaction, validation result and error. The promo-code helpers
 * fit together: createPromoCodeRequest builds the POST, isPromoCodeValid reads a response body,
 * and invalidPromoCode turns a response into an error. The parsing helpers skip bad entries with a
 * log line instead of failing the whole batch.
 */
package games.my.mrgs.billing.internal.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BankPurchaseResult;
import games.my.mrgs.billing.BankTransaction;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.internal.Transaction;
import games.my.mrgs.billing.internal.ValidationResult;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class BillingUtils {

    /**
     * Key names that loadProducts writes into each product object.
     */
    private static final String J_SKU = "sku";
    private static final String J_TYPE = "type";
    private static final String J_TITLE = "title";
    private static final String J_DESCRIPTION = "description";
    private static final String J_PRICE = "price";
    private static final String J_ORIGINAL_PRICE = "originalPrice";
    private static final String J_CURRENCY = "currency";
    private static final String J_PRICE_MICROS = "priceMicros";
    private static final String J_ORIGINAL_PRICE_MICROS = "originalPriceMicros";
    private static final String J_INTRODUCTORY_PRICE = "introductoryPrice";
    private static final String J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros";
    private static final String J_INTRODUCTORY_PERIOD = "introductoryPeriod";
    private static final String J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";

    @NonNull
    public static HttpRequest createPromoCodeRequest(@NonNull String promoCode) {
        String appId = MRGSApplication.getInstance().getAppId();
        // The cast assumes the service singleton is an MRGServiceImpl; any other implementation
        // makes this throw ClassCastException.
        MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();

        Map<String, String> postData = new HashMap<>();
        postData.put("promocode", promoCode);

        // The body is a single-key JSON object; for example, the code ABC becomes
        // {"promocode":"ABC"}.
        JSONObject json = new JSONObject(postData);
        String jsonStr = json.toString();
        return new HttpRequest.Builder()
            .url(host.checkPromoCode(appId))
            .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, jsonStr))
            .build();
    }

    @NonNull
    public static MRGSError invalidPromoCode(@NonNull HttpResponse response) {
        String body = response.body();
        JSONObject json = null;
        // An empty body, or one that is not JSON, leaves json null; the parse failure is only
        // logged, so an error is still returned.
        if (MRGSStringUtils.isNotEmpty(body)) {
            try {
                json = new JSONObject(body);
            } catch (Exception e) {
                MRGSLog.error("Couldn't read promo code error.", e);
            }
        }
        int code = response.code();
        // The server's error field takes precedence over the HTTP status message. Example: code
        // 400 with body {"error":"expired"} yields "[400] expired"; with an empty body it yields
        // "[400] " followed by response.message().
        String message = json != null && json.has("error") ? json.optString("error") : response.message();
        // Locale.ENGLISH keeps the %d digits ASCII whatever the device locale is.
        return MRGSBillingError.innerError(String.format(Locale.ENGLISH,"[%d] %s", code, message));
    }

    /**
     * Parsing is strict: a missing response object or status key throws JSONException instead of
     * returning false, and only an exact, case-sensitive OK counts as valid.
     */
    public static boolean isPromoCodeValid(@NonNull String responseBody) throws JSONException {
        JSONObject json = new JSONObject(responseBody);
        JSONObject promoCodeResponse = json.getJSONObject("response");
        String status = promoCodeResponse.getString("status");
        return status.equals("OK");
    }

    @NonNull
    static List<String> loadProducts(@NonNull MRGSBilling billing) {
        // Each product becomes one JSON string; a product whose fields cannot be put is logged and
        // left out, so the list can be shorter than the loaded collection.
        Collection<MRGSBillingProduct> loadedProducts = billing.getLoadedProducts();
        List<String> loadedItems = new ArrayList<>();

        for (MRGSBillingProduct item : loadedProducts) {
            JSONObject product;
            try {
                product = new JSONObject();
                product.put(J_SKU, item.getSku());
                product.put(J_TYPE, item.getType());
                product.put(J_PRICE, item.getPrice());
                product.put(J_ORIGINAL_PRICE, item.getOriginalPrice());
                product.put(J_TITLE, item.getTitle());
                product.put(J_DESCRIPTION, item.getDescription());
                product.put(J_CURRENCY, item.getCurrency());
                product.put(J_PRICE_MICROS, item.getPriceMicros());
                product.put(J_ORIGINAL_PRICE_MICROS, item.getOriginalPriceMicros());
                product.put(J_INTRODUCTORY_PRICE, item.getIntroductoryPrice());
                product.put(J_INTRODUCTORY_PRICE_MICROS, item.getOriginalPriceMicros());
                product.put(J_INTRODUCTORY_PERIOD, item.getIntroductoryPeriod());
                product.put(J_INTRODUCTORY_PRICE_CYCLES, item.getIntroductoryPriceCycles());
                loadedItems.add(product.toString());
            } catch (JSONException e) {
                MRGSLog.error("BillingUtils#loadProducts, error: " + e);
            }
        }
        return loadedItems;
    }

    /**
     * Дополняет транзакцию данными проверки.
     *
     * @param transaction транзакция, которую нужно дополнить.
     * @param validationResult результат проверки покупки.
     */
    public static void mergeTransactionData(@NonNull BankTransaction transaction,
                                         @NonNull ValidationResult validationResult) {

        // Copies only the USD amount and the sandbox flag; toPurchaseResult sets the same two
        // fields inline.
        transaction.setUsd(validationResult.getPaymentAmount());
        transaction.setSandbox(validationResult.isTestPurchase());
    }

    static void requestProductsInfoUnity(@NonNull MRGSBilling billing,
                                         @NonNull String skuListJson) {
        // toProductsRequest drops entries it cannot parse, so the request may cover fewer SKUs
        // than the JSON listed.
        MRGSBillingEntities.MRGSBankProductsRequest request = toProductsRequest(skuListJson);
        billing.requestProductsInfo(request);
    }

    @NonNull
    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(@NonNull String skuListJson) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        if (MRGSStringUtils.isEmpty(skuListJson)) {
            // Пустой массив продуктов для передачи библиотеке.
            return request;
        }

        // Expects a JSON array of objects with sku and type strings, such as
        // [{"sku":"a","type":"b"}]; a null result from listWithString leaves the request empty.
        MRGSList items = MRGSJson.listWithString(skuListJson);
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                try {
                    // A non-map entry, a non-string value or an empty sku or type throws inside
                    // the try; the catch logs it and moves to the next entry, so one bad item does
                    // not stop the rest.
                    MRGSMap item = (MRGSMap)items.get(i);
                    String sku = (String) item.get("sku");

                    if (MRGSStringUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("sku cannot be null or empty");
                    }
                    String type = (String) item.get("type");
                    if (MRGSStringUtils.isEmpty(type)) {
                        throw new IllegalArgumentException("type cannot be null or empty");
                    }
                    request.add(sku, type);
                } catch (Throwable t) {
                    MRGSLog.vp("Could not add product, cause: " + t);
                }
            }
        }
        return request;
    }

    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@Nullable MRGSBillingProduct product,
                                                          @Nullable Transaction transaction,
                                                          @Nullable ValidationResult res) {
        return toPurchaseResult(product, transaction, res, null);
    }

    @NonNull
    public static MRGSBillingEntities.MRGSBankPurchaseResult toPurchaseResult(@Nullable MRGSBillingProduct product,
                                                          @Nullable Transaction transaction,
                                                          @Nullable ValidationResult validationResult,
                                                          @Nullable MRGSError purchaseError) {
        // bankTransaction stays null when there is no transaction, and validation data is applied
        // only when a transaction exists; a validation result on its own is ignored.
        BankTransaction bankTransaction = null;
        if (transaction != null) {
            bankTransaction = new BankTransaction();
            bankTransaction.setTransactionId(transaction.getTransactionId());
            bankTransaction.setRawPurchaseResult(transaction.getRawPurchaseResult());
            bankTransaction.setSignature(transaction.getSignature());
            bankTransaction.setOriginalPurchaseTime(transaction.getOriginalPurchaseTime());
            bankTransaction.setQuantity(transaction.getQuantity());
            // Дополняем информацию о транзакции.
            if (validationResult != null) {
                bankTransaction.setUsd(validationResult.getPaymentAmount());
                bankTransaction.setSandbox(validationResult.isTestPurchase());
            }
        }
        // The SKU comes from the transaction, not the product, and is null when there is no
        // transaction.
        String sku = null;
        if (transaction != null) {
            sku = transaction.getSku();
        }

        // The product and purchaseError are passed through unchanged.
        return new BankPurchaseResult(product, bankTransaction, purchaseError, sku);
    }
}
