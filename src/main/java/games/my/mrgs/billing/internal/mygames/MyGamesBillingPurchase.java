/*
 * Wraps a purchase record parsed from a JSON string and exposes order id, product id, developer
 * payload and state by reading the JSON on each call. Unlike the product wrapper, it checks no
 * field at construction; only malformed JSON fails, with JSONException. Equality and hashing
 * compare the serialized JSON text.
 */
package games.my.mrgs.billing.internal.mygames;

import android.text.TextUtils;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyGamesBillingPurchase {

    /**
     * A source-retained IntDef that lets lint check the values returned by getPurchaseState;
     * CANCELED is 0, PURCHASED is 1 and PENDING is 2.
     */
    @IntDef({PurchaseState.PURCHASED, PurchaseState.CANCELED, PurchaseState.PENDING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface PurchaseState {
        int PURCHASED = 1;
        int CANCELED = 0;
        int PENDING = 2;
    }

    static final String ORDER_ID_KEY = "orderId";
    static final String PRODUCT_ID_KEY = "productId";
    static final String PURCHASE_STATE_KEY = "purchaseState";
    static final String DEVELOPER_PAYLOAD_KEY = "developerPayload";

    private final JSONObject json;

    /**
     * Nothing is validated here; an empty object {} parses fine, reads empty strings and reports
     * state CANCELED.
     */
    MyGamesBillingPurchase(@NonNull String purchaseJsonString) throws JSONException {
        json = new JSONObject(purchaseJsonString);
    }

    @NonNull
    public String getDeveloperPayload() {
        return json.optString(DEVELOPER_PAYLOAD_KEY);
    }

    @NonNull
    public String getOrderId() {
        return json.optString(ORDER_ID_KEY);
    }

    @NonNull
    public String toJsonString() {
        return json.toString();
    }

    @PurchaseState
    public int getPurchaseState() {
        // A missing or unparsable purchaseState falls back to CANCELED (0), so an incomplete
        // record never reads as purchased.
        return json.optInt(PURCHASE_STATE_KEY, PurchaseState.CANCELED);
    }

    @NonNull
    public String getProductId() {
        return json.optString(PRODUCT_ID_KEY);
    }

    @Override
    public String toString() {
        String json = this.json.toString();
        return json.length() != 0 ? "Purchase. Json: " + json : "Purchase. Json: ";
    }

    @Override
    public int hashCode() {
        return this.json.toString().hashCode();
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        if (!(object instanceof MyGamesBillingPurchase)) {
            return false;
        }

        MyGamesBillingPurchase other = (MyGamesBillingPurchase) object;
        return TextUtils.equals(this.json.toString(), other.toJsonString());
    }
}
