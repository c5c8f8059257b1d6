// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap.entity;

import org.json.JSONObject;

/** A product of the app's catalogue; price type 0 consumable, 1 non-consumable, 2 subscription. */
public final class ProductInfo {
    private final JSONObject json;

    public ProductInfo(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductName() {
        return json.optString("productName");
    }

    public String getProductDesc() {
        return json.optString("productDesc");
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getOriginalLocalPrice() {
        return getPrice();
    }

    public long getMicrosPrice() {
        return json.optLong("microsPrice");
    }

    public long getOriginalMicroPrice() {
        return getMicrosPrice();
    }

    public String getCurrency() {
        return json.optString("currency");
    }

    public int getPriceType() {
        return json.optInt("priceType");
    }
}
