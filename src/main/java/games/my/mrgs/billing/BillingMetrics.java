/*
 * Turns billing lifecycle events into metric records sent through MRGSMetrics.addMetric, and every
 * call passes BANK and 1 as its first two arguments. Most log methods send a pair built from the
 * BANK_STATE constants and then one object id from a private enum, whose hundreds digit groups the
 * stage: 100 product loading, 200 purchasing, 300 validation, 400 consuming. The class keeps no
 * state and cannot be instantiated, so its methods do not depend on each other or on call order.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

public final class BillingMetrics {

    private static final int BANK = -2;

    private static final int BANK_STATE_PURCHASING = 0;

    private static final int BANK_STATE_PURCHASED = 1;

    private static final int BANK_STATE_RESTORED = 3;

    private static final int BANK_STATE_FAILED = 2;

    private static final int BANK_STATE_PENDING = 4;

    private static final int BANK_STATE_USER_CANCELED = 12;

    /**
     * Each enum constant carries only the numeric object id passed as the last addMetric argument.
     */
    private enum ProductLoadingState {
        LOADING_FAILED(100);
        final int objectId;

        ProductLoadingState(int objectId) {
            this.objectId = objectId;
        }
    }
    private enum PurchasingState {
        START(200),
        PURCHASED(201),
        PENDING(202),
        CANCELED(203),
        RESTORED(204),
        FAILED(205),
        REFUNDED(206);
        final int objectId;
        PurchasingState(int objectId) {
            this.objectId = objectId;
        }
    }
    private enum ValidationState {
        START(300),
        VALID(301),
        INVALID(302),
        FAILED(303);
        final int objectId;
        ValidationState(int objectId) {
            this.objectId = objectId;
        }
    }

    private enum ConsumingState {
        FAILED(400);
        final int objectId;
        ConsumingState(int objectId) {
            this.objectId = objectId;
        }
    }

    private BillingMetrics() {
    }

    /**
     * Sends the user-canceled code under BANK_STATE_FAILED, then PurchasingState.CANCELED, which
     * is 203.
     */
    public static void logCanceledEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_FAILED, BANK_STATE_USER_CANCELED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.CANCELED.objectId);
    }

    /**
     * Sends only the enum id, 400; logProductsLoadingFailedEvent and logRefundEvent likewise make
     * a single call, with 100 and 206.
     */
    public static void logConsumingFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ConsumingState.FAILED.objectId);
    }

    public static void logFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_FAILED, BANK_STATE_PENDING);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.FAILED.objectId);
    }

    public static void logFailedValidationEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 9);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.INVALID.objectId);
    }

    public static void logPendingEvent() {
        // The last argument is derived: BANK_STATE_PENDING + 2 gives 4 + 2 = 6, sent under state
        // 4, before PurchasingState.PENDING, 202.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PENDING, BANK_STATE_PENDING + 2);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.PENDING.objectId);
    }

    public static void logProductsLoadingFailedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ProductLoadingState.LOADING_FAILED.objectId);
    }

    public static void logPurchasedEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASED, BANK_STATE_RESTORED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.PURCHASED.objectId);
    }

    /**
     * The only method with three calls: the pair (1, 1), then state 0 with 2, then
     * PurchasingState.START, 200.
     */
    public static void logPurchasingEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASED, BANK_STATE_PURCHASED);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 2);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.START.objectId);
    }

    public static void logRefundEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.REFUNDED.objectId);
    }

    public static void logRestoredEvent() {
        // BANK_STATE_RESTORED + 2 gives 3 + 2 = 5, sent under state 3.
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_RESTORED, BANK_STATE_RESTORED + 2);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, PurchasingState.RESTORED.objectId);
    }

    /**
     * logServerErrorEvent and logUnreachableServerEvent share the second call,
     * ValidationState.FAILED (303), and differ only in the first call's last argument, 10 versus
     * 11.
     */
    public static void logServerErrorEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 10);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
    }

    public static void logStartValidationEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 6);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.START.objectId);
    }

    public static void logSuccessfulValidationEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 8);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.VALID.objectId);
    }

    public static void logUnreachableServerEvent() {
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, 11);
        MRGSMetrics.addMetric(BANK, 1, BANK_STATE_PURCHASING, ValidationState.FAILED.objectId);
    }

}
