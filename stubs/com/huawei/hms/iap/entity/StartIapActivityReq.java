// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap.entity;

public final class StartIapActivityReq {
    private int type;

    public void setType(int type) {
        this.type = type;
    }
}
