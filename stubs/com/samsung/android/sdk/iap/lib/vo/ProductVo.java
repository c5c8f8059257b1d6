// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public final class ProductVo extends BaseVo {
    public ProductVo(JSONObject json) {
        super(json);
    }

    public String getItemName() {
        return json.optString("mItemName");
    }

    public String getItemDesc() {
        return json.optString("mItemDesc");
    }

    public String getItemPriceString() {
        return json.optString("mItemPriceString");
    }

    public String getCurrencyCode() {
        return json.optString("mCurrencyCode");
    }

    public Double getItemPrice() {
        return json.optDouble("mItemPrice");
    }

    /** "item" or "subscription". */
    public String getType() {
        return json.optString("mType");
    }

    public boolean isConsumable() {
        return json.optBoolean("mConsumableYN");
    }
}
