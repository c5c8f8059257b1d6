// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public final class PurchaseIntentResult extends Result {
    public PurchaseIntentResult(Status status) {
        setStatus(status);
    }
}
