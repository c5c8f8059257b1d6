/*
 * Holds one purchase outcome. The constructors all delegate to the five-argument one, filling in
 * nulls and deriving the product id from the product's sku when none is given.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

/**
 * The outcome of one purchase: the product, the store's transaction, the developer payload and,
 * when it failed, the error.
 */
public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {
    /**
     * The fields are package-private and not final, so code in this package can change a result
     * after it is built.
     */
    String productIdentifier;
    MRGSBillingProduct purchaseItem;
    MRGSBillingEntities.MRGSBankTransaction transaction;
    MRGSError error;
    String developerPayload;

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction, String developerPayload) {
        // Success form, with a null error.
        this(productId, product, transaction, null, developerPayload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSError error, String developerPayload) {
        // Failure form, with a null transaction.
        this(productId, product, null, error, developerPayload);
    }

    public BankPurchaseResult(String productId, MRGSBillingProduct product, MRGSBillingEntities.MRGSBankTransaction transaction,
                              MRGSError error, String developerPayload) {
        this.productIdentifier = productId;
        this.purchaseItem = product;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(MRGSBillingProduct product, BankTransaction transaction, String developerPayload) {
        // A null product gives a null product id.
        this(product != null ? product.getSku() : null, product, transaction, null, developerPayload);
    }

    /** A result with no transaction but the store's order id. */
    public BankPurchaseResult(MRGSBillingProduct product, MRGSError error, String orderId) {
        // The order id is wrapped in a new BankTransaction, so getTransaction().getTransactionId()
        // returns it. The product id comes from the sku, and the developer payload is null.
        this(product, transactionWithId(orderId), error, null);
    }

    /** productId: the purchase's sku, when it differs from the product's (else the product's). */
    public BankPurchaseResult(MRGSBillingProduct product, BankTransaction transaction, MRGSError error, String productId) {
        // The product id follows this precedence: productId "a" with sku "b" gives "a"; a null
        // productId gives "b"; both null gives null. The developer payload is always null here.
        this(productId != null ? productId : product != null ? product.getSku() : null, product, transaction, error, null);
    }

    /**
     * Only the transaction id is set on this BankTransaction.
     */
    private static BankTransaction transactionWithId(String transactionId) {
        BankTransaction transaction = new BankTransaction();
        transaction.setTransactionId(transactionId);
        return transaction;
    }

    @Override
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @Override
    public MRGSError getError() {
        return error;
    }

    @Override
    public String getProductId() {
        return productIdentifier;
    }

    @Override
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Override
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    @Override
    public boolean isError() {
        return error != null;
    }

    @Override
    public String toString() {
        // Prints only the transaction id, not the whole transaction.
        return "BankPurchaseResult{productId='" + productIdentifier + "', purchaseItem=" + purchaseItem
                + ", transactionId=" + (transaction != null ? transaction.getTransactionId() : null)
                + ", developerPayload='" + developerPayload + "', error=" + error + '}';
    }
}
