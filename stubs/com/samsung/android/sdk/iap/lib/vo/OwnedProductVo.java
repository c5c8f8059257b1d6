// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public final class OwnedProductVo extends PurchaseVo {
    public OwnedProductVo(JSONObject json) {
        super(json);
    }

    public String getType() {
        return json.optString("mType");
    }

    public boolean getIsConsumable() {
        return isConsumable();
    }
}
