/*
 * Translates the public Samsung operation mode into the Samsung IAP helper's own enum.
 */
package games.my.mrgs.billing.internal;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

/** The Samsung IAP helper's operation mode for the one MRGS gives. */
public final class OperationModeMapper {
    private OperationModeMapper() {
    }

    public static HelperDefine.OperationMode map(MRGSSamsungBillingParams.OperationMode mode) {
        switch (mode) {
            case TEST:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST;
            case TEST_FAILURE:
                return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
            // PRODUCTION lands here; a null mode throws NullPointerException at the switch.
            default:
                return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        }
    }
}
