// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.vo;

import org.json.JSONObject;

public final class ConsumeVo extends BaseVo {
    public ConsumeVo(JSONObject json) {
        super(json);
    }
}
