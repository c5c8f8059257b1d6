/*
 * Turns one JSON catalogue item into a BillingProduct, copying the text fields as given and
 * converting the decimal amount into micros.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.BillingProduct;
import games.my.mrgs.utils.MRGSJson;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * A product of a store that answers with a JSON catalogue item (Facebook cloud gaming): productID,
 * title, description, price (shown), priceAmount and priceCurrencyCode.
 */
public class LegacyBillingProduct extends BillingProduct {

    private LegacyBillingProduct(String sku) {
        super(sku);
    }

    public static LegacyBillingProduct fromJson(JSONObject json) {
        LegacyBillingProduct product = new LegacyBillingProduct(json.optString("productID", null));
        // A missing productID gives a null sku, which is rejected at once rather than yielding an
        // unusable product.
        if (product.sku == null) {
            throw new IllegalArgumentException("catalogue item without productID: " + json);
        }
        product.title = MRGSJson.optString(json, "title");
        product.description = MRGSJson.optString(json, "description");
        product.price = MRGSJson.optString(json, "price");
        product.currency = MRGSJson.optString(json, "priceCurrencyCode");
        // A priceAmount of 0.99 becomes 990000 once the point moves six places. A missing amount
        // yields "0", and longValue drops any digits past the sixth decimal.
        product.priceMicros = String.valueOf(BigDecimal.valueOf(json.optDouble("priceAmount", 0)).movePointRight(6).longValue());
        product.rawPurchaseInfo = json.toString();
        return product;
    }
}
