package games.my.mrgs.billing;

import games.my.mrgs.MRGSModuleParams;

/**
 * The Samsung store's settings, handed to MRGService.service with the other modules' params: the
 * operation mode the Samsung IAP helper runs in.
 */
public final class MRGSSamsungBillingParams extends MRGSModuleParams {

    public enum OperationMode {
        PRODUCTION,
        TEST,
        TEST_FAILURE
    }

    private final OperationMode operationMode;

    private MRGSSamsungBillingParams(OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    public static MRGSSamsungBillingParams init(OperationMode operationMode) {
        return new MRGSSamsungBillingParams(operationMode);
    }

    public OperationMode getOperationMode() {
        return operationMode;
    }

    @Override
    public String toString() {
        return "MRGSSamsungBillingParams{operationMode=" + operationMode + "}";
    }
}
