// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

/** A value object read from the store's JSON. */
public abstract class BaseVo {
    final JSONObject json;

    BaseVo(JSONObject json) {
        this.json = json;
    }

    public String getItemId() {
        return json.optString("mItemId");
    }

    public String dump() {
        return json.toString();
    }
}
