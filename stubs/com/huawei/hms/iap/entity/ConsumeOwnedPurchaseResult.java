// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public final class ConsumeOwnedPurchaseResult extends Result {
    public int getReturnCode() {
        return getStatus().getStatusCode();
    }

    public String getErrMsg() {
        return getStatus().getStatusMessage();
    }
}
