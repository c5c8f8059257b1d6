// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    private Iap() {
    }

    public static IapClient getIapClient(Context context) {
        return new IapClient(context.getApplicationContext());
    }
}
