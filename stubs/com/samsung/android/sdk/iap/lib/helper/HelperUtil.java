// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

public final class HelperUtil {
    private HelperUtil() {
    }

    /** 0: the Galaxy Store is installed and fit for payments. */
    public static int checkAppsPackage(Context context) {
        return 0;
    }
}
