/*
 * A product record for the store-specific product classes. They fill the protected fields and read
 * them back through MRGSBillingProduct getters. The original price and original micros fall back
 * to the current values when unset.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import org.json.JSONObject;

/**
 * The stores' product: the fields are filled by each store's product class, and a purchase
 * writes its transaction data on the cached product.
 */
public class BillingProduct implements MRGSBillingProduct {
    /**
     * Protected so that each store's subclass can fill these fields directly.
     */
    protected String sku;
    protected String type;
    protected String title;
    protected String description;
    protected String price;
    protected String originalPrice;
    /**
     * Micros are kept as strings, as the getters return them.
     */
    protected String priceMicros;
    protected String originalPriceMicros;
    protected String currency;
    protected String introductoryPrice;
    protected String introductoryPeriod;
    protected int introductoryPriceCycles;
    protected String transactionId;
    protected String rawPurchaseInfo;
    protected String purchaseToken;
    protected String developerPayload;
    protected String transactionReceipt;
    protected MRGSMap dictionary;

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    /** A product known only from a store's purchase JSON: its "productId" is the sku. */
    public static BillingProduct createWithPurchaseInfo(String purchaseInfo) {
        // The raw JSON is kept even when it can't be parsed.
        BillingProduct product = new BillingProduct();
        product.rawPurchaseInfo = purchaseInfo;
        try {
            // The sku is null when the JSON has no "productId". Bad JSON is logged rather than
            // thrown, which also leaves the sku null.
            product.sku = new JSONObject(purchaseInfo).optString("productId", null);
        } catch (Exception e) {
            MRGSLog.error("BillingProduct: purchase info is not JSON", e);
        }
        return product;
    }

    @Override
    public String getSku() {
        return sku;
    }

    @Override
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getPrice() {
        return price;
    }

    @Override
    public String getOriginalPrice() {
        // Falls back to the current price when no original price is set. For example, price "0.99"
        // with a null originalPrice returns "0.99".
        return originalPrice != null ? originalPrice : price;
    }

    @Override
    public String getCurrency() {
        return currency;
    }

    @Override
    public String getPriceMicros() {
        return priceMicros;
    }

    @Override
    public String getOriginalPriceMicros() {
        // The same fallback for micros: a null originalPriceMicros returns priceMicros.
        return originalPriceMicros != null ? originalPriceMicros : priceMicros;
    }

    @Override
    public String getIntroductoryPrice() {
        return introductoryPrice;
    }

    @Override
    public String getIntroductoryPeriod() {
        return introductoryPeriod;
    }

    @Override
    public int getIntroductoryPriceCycles() {
        return introductoryPriceCycles;
    }

    public String getRawPurchaseInfo() {
        return rawPurchaseInfo;
    }

    @Override
    public String toString() {
        // Leaves out the purchase fields (token, receipt, payload, raw info) as well as the
        // introductory and description fields.
        return "BillingProduct{sku='" + sku + "', type='" + type + "', title='" + title + "', price='" + price
                + "', currency='" + currency + "', priceMicros='" + priceMicros + "'}";
    }
}
