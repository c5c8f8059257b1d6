/*
 * Read-only view of one stored purchase, parsed from a JSON object whose original object is kept.
 * The product id is mandatory. The other fields are optional, and price and currency are read from
 * a nested object. The type is not read from the JSON and changes only through the setter.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class PurchaseRecord {

    private static final String PRODUCT_ID_KEY = "productID";
    private static final String PAYMENT_ID_KEY = "paymentID";
    private static final String PURCHASE_TIME_KEY = "purchaseTime";
    private static final String PURCHASE_TOKEN_KEY = "purchaseToken";
    private static final String SIGNED_REQUEST_KEY = "signedRequest";
    private static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";
    private static final String IS_CONSUMED_KEY = "isConsumed";
    private static final String PURCHASE_PRICE_KEY = "purchasePrice";
    private static final String AMOUNT_KEY = "amount";
    private static final String CURRENCY_KEY = "currency";


    private final JSONObject originalPurchase;
    private final String sku;
    private final String amount;
    private final String currency;
    private final long purchaseTime;
    private final String purchaseToken;
    private final String signedRequest;
    private final String developerPayload;
    private final boolean isConsumed;
    private final String paymentId;

    public static PurchaseRecord fromJson(final JSONObject json) {
        return new PurchaseRecord(json);
    }


    /**
     * Not read from the JSON; it stays null until setType is called.
     */
    @Deprecated
    private String type;

    /**
     * Keeps the given JSONObject itself. getOriginalPurchase returns that same object, so changes
     * made to it later show through there.
     */
    private PurchaseRecord(final JSONObject originalPurchase) {
        this.originalPurchase = originalPurchase;
        this.sku = originalPurchase.optString(PRODUCT_ID_KEY, "");
        // Rejects a missing or empty product id with IllegalArgumentException, so every record has
        // a SKU.
        if (MRGSStringUtils.isEmpty(this.sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        this.paymentId = MRGSJson.optString(originalPurchase, PAYMENT_ID_KEY);
        // A missing purchase time gives 0, and a missing consumed flag gives false.
        this.purchaseTime = originalPurchase.optLong(PURCHASE_TIME_KEY);
        this.purchaseToken = MRGSJson.optString(originalPurchase, PURCHASE_TOKEN_KEY);
        this.signedRequest = MRGSJson.optString(originalPurchase, SIGNED_REQUEST_KEY);
        this.developerPayload = MRGSJson.optString(originalPurchase, DEVELOPER_PAYLOAD_KEY);
        this.isConsumed = originalPurchase.optBoolean(IS_CONSUMED_KEY);
        // Amount and currency come from a nested object. When that object is absent, both are "".
        JSONObject priceJson = originalPurchase.optJSONObject(PURCHASE_PRICE_KEY);
        this.amount = priceJson != null ? MRGSJson.optString(priceJson, AMOUNT_KEY) : "";
        this.currency = priceJson != null ? MRGSJson.optString(priceJson,  CURRENCY_KEY) : "";
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public JSONObject getOriginalPurchase() {
        return originalPurchase;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /**
     * Returns the amount string as stored, not a parsed number.
     */
    public String getPrice() {
        return amount;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignedRequest() {
        return signedRequest;
    }

    public String getSku() {
        return sku;
    }

    @Deprecated
    public String getType() {
        return type;
    }

    public boolean isConsumed() {
        return isConsumed;
    }

    /**
     * The output prints the amount under the label price and includes the full original JSON.
     */
    @Override
    public String toString() {
        return "Purchase{" +
                "originalPurchase=" + originalPurchase +
                ", sku='" + sku + '\'' +
                ", paymentId='" + paymentId + '\'' +
                ", price='" + amount + '\'' +
                ", currency='" + currency +'\'' +
                ", purchaseTime=" + purchaseTime +
                ", purchaseToken='" + purchaseToken + '\'' +
                ", signedRequest='" + signedRequest + '\'' +
                ", developerPayload='" + developerPayload + '\'' +
                ", isConsumed=" + isConsumed +
                ", type='" + type + '\'' +
                '}';
    }

    public String getCurrency() {
        return currency;
    }

    /**
     * @param type purchase type
     */
    @Deprecated
    public void setType(String type) {
        this.type = type;
    }
}
