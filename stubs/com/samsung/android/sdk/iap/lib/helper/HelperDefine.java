// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    private HelperDefine() {
    }

    public enum OperationMode { OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST, OPERATION_MODE_TEST_FAILURE }
}
