package games.my.mrgs.billing.internal;

/**
 * A store's purchase as ValidatedBilling handles it. The store classes name some values their
 * own way: the order number is the store's signature of the purchase data, the product id the raw
 * purchase data and the error code the store's purchase state; the other getters read them so.
 */
public abstract class Transaction {

    public enum TransactionStatus {
        PURCHASED,
        PENDING,
        FAILED
    }

    public abstract String getSku();

    /** The purchase time, in milliseconds. */
    public abstract long getTimestamp();

    public abstract String getTransactionId();

    public abstract String getOrderNumber();

    public abstract String getDeveloperPayload();

    public abstract TransactionStatus getStatus();

    public abstract int getErrorCode();

    public abstract String getProductId();

    public String getOrderId() {
        return getTransactionId();
    }

    public int getOriginalStatus() {
        return getErrorCode();
    }

    public String getRawPurchaseResult() {
        return getProductId();
    }

    public String getSignature() {
        return getOrderNumber();
    }

    public long getOriginalPurchaseTime() {
        return getTimestamp();
    }

    public int getQuantity() {
        return 1;
    }
}
