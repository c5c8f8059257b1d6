// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap.entity;

import android.app.Activity;

import com.huawei.hms.support.api.client.Result;

public final class StartIapActivityResult extends Result {
    /** No subscription screen here: nothing is shown. */
    public void startActivity(Activity activity) {
    }
}
