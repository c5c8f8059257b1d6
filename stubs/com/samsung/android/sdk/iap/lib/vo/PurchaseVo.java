// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public class PurchaseVo extends BaseVo {
    public PurchaseVo(JSONObject json) {
        super(json);
    }

    public String getPaymentId() {
        return json.optString("mPaymentId");
    }

    public String getPurchaseId() {
        return json.optString("mPurchaseId");
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public String getPurchaseDate() {
        return json.optString("mPurchaseDate");
    }

    public String getPassThroughParam() {
        return json.optString("mPassThroughParam");
    }

    public String getVerifyUrl() {
        return json.optString("mVerifyUrl");
    }

    public boolean isConsumable() {
        return json.optBoolean("mConsumableYN");
    }

    @Override
    public String toString() {
        return dump();
    }
}
