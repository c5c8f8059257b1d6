/*
 * Adapts a Play Billing Purchase to the MRGS Transaction type, reading most values from the
 * wrapped purchase on each call. The transaction id is worked out once in the constructor, and the
 * developer payload is whatever the caller passed.
 */
package games.my.mrgs.billing.internal;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.billing.BankTransaction;

import java.util.List;

/**
 * A Google Play purchase as a Transaction, with the developer payload the game gave for it.
 */
public final class GoogleTransaction extends Transaction {
    private final Purchase purchase;
    private final String developerPayload;
    private final String transactionId;

    public GoogleTransaction(Purchase purchase, String developerPayload) {
        this.purchase = purchase;
        this.developerPayload = developerPayload;
        // Computed once here through BankTransaction, so later calls return the same string.
        this.transactionId = BankTransaction.getTransactionId(purchase);
    }

    @Override
    public String getSku() {
        // Only the first product of a multi-product purchase is reported here; getSkus gives all
        // of them.
        return purchase.getProducts().get(0);
    }

    public List<String> getSkus() {
        return purchase.getProducts();
    }

    @Override
    public long getTimestamp() {
        // Play Billing gives the purchase time in milliseconds since the epoch; getPurchaseTime
        // returns the same value.
        return purchase.getPurchaseTime();
    }

    public long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public String getOrderId() {
        return purchase.getOrderId();
    }

    @Override
    public String getOrderNumber() {
        return purchase.getSignature();
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public TransactionStatus getStatus() {
        // PURCHASED and PENDING map to their own statuses; any other state, such as an unspecified
        // one, is reported as FAILED.
        switch (purchase.getPurchaseState()) {
            case Purchase.PurchaseState.PURCHASED:
                return TransactionStatus.PURCHASED;
            case Purchase.PurchaseState.PENDING:
                return TransactionStatus.PENDING;
            default:
                return TransactionStatus.FAILED;
        }
    }

    @Override
    public int getErrorCode() {
        return purchase.getPurchaseState();
    }

    @Override
    public String getProductId() {
        return purchase.getOriginalJson();
    }

    public String getOriginalJson() {
        return purchase.getOriginalJson();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public boolean isAcknowledged() {
        return purchase.isAcknowledged();
    }

    @Override
    public int getQuantity() {
        return purchase.getQuantity();
    }

    @Override
    public String toString() {
        return "GoogleTransaction{" + purchase + ", developerPayload='" + developerPayload + "'}";
    }
}
