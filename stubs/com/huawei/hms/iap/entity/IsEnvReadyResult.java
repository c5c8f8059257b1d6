// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

public final class IsEnvReadyResult extends Result {
    private final String carrierId;

    public IsEnvReadyResult(String carrierId) {
        this.carrierId = carrierId;
    }

    public int getReturnCode() {
        return getStatus().getStatusCode();
    }

    public String getCarrierId() {
        return carrierId;
    }
}
