// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap): a product of the app's catalogue.
package com.gaa.sdk.iap;

import org.json.JSONObject;

public final class ProductDetail {
    private final JSONObject json;

    ProductDetail(JSONObject json) {
        this.json = json;
    }

    public String getOriginalJson() {
        return json.toString();
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getPriceAmountMicros() {
        return json.optString("priceAmountMicros");
    }

    public String getPriceCurrencyCode() {
        return json.optString("priceCurrencyCode");
    }

    /**
     * OneStore.product sets no subscription or promotion fields, so this getter and those below
     * give empty strings.
     */
    public String getSubscriptionPeriod() {
        return json.optString("subscriptionPeriod");
    }

    public String getFreeTrialPeriod() {
        return json.optString("freeTrialPeriod");
    }

    public String getPaymentGracePeriod() {
        return json.optString("paymentGracePeriod");
    }

    public String getPromotionPrice() {
        return json.optString("promotionPrice");
    }

    public String getPromotionPriceMicros() {
        return json.optString("promotionPriceMicros");
    }

    public String getPromotionUsePeriod() {
        return json.optString("promotionUsePeriod");
    }
}
