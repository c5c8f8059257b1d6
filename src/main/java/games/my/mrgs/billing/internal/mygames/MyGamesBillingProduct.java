/*
 * Wraps a product description parsed from a JSON string and reads each field from that JSON on
 * every getter call, with missing keys giving empty strings through optString. Construction fails
 * with JSONException on malformed JSON and with IllegalArgumentException when productId is missing
 * or empty. Equality and hashing both rely on the serialized JSON text, so two products are equal
 * only when their serializations match.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesBillingProduct {

    private final static String PRODUCT_ID_KEY = "productId";
    private final static String TITLE_KEY = "title";
    private final static String DESCRIPTION_KEY = "description";
    private final static String PRICE_AMOUNT_KEY = "priceAmount";
    private final static String PRICE_CURRENCY_KEY = "priceCurrency";
    private final static String LOCALIZED_PRICE_KEY = "localizedPrice";
    private final static String LINK_TO_MARKET_KEY = "linkToMarket";

    private final JSONObject json;

    MyGamesBillingProduct(@NonNull String productJsonString) throws JSONException {
        json = new JSONObject(productJsonString);
        // Read here only to validate; getProductId reads the same key again later.
        String sku = json.optString(PRODUCT_ID_KEY);
        if (TextUtils.isEmpty(sku)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    @NonNull
    public String getProductId() {
        return json.optString(PRODUCT_ID_KEY);
    }

    @NonNull
    public String getTitle() {
        return json.optString(TITLE_KEY);
    }

    @NonNull
    public String getDescription() {
        return json.optString(DESCRIPTION_KEY);
    }

    @NonNull
    final String getLinkToMarket() {
        return json.optString(LINK_TO_MARKET_KEY);
    }

    @NonNull
    public String getPriceCurrency() {
        return json.optString(PRICE_CURRENCY_KEY);
    }

    @NonNull
    public String getLocalizedPrice() {
        return json.optString(LOCALIZED_PRICE_KEY);
    }

    public long getPriceMicros() {
        // optDouble returns NaN when the key is missing or not numeric, and casting NaN to long
        // gives 0. Example: 2.5 becomes 2500000; the cast truncates toward zero.
        double amount = json.optDouble(PRICE_AMOUNT_KEY);
        return (long)(amount * 1000000);
    }

    @NonNull
    public String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        String json = this.json.toString();
        return json.length() != 0 ? "Product: ".concat(json) : "Product: ";
    }

    @Override
    public int hashCode() {
        // The hash comes from the same text that equals compares, which keeps the two consistent.
        return this.toJsonString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof MyGamesBillingProduct)) {
            return false;
        }
        MyGamesBillingProduct other = (MyGamesBillingProduct) object;
        return TextUtils.equals(this.toJsonString(), other.toJsonString());
    }
}
