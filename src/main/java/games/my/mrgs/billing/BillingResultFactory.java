package games.my.mrgs.billing;

/**
 * Builds the transaction of a purchase result from what the product holds of its purchase.
 */
public final class BillingResultFactory {

    private BillingResultFactory() {
    }

    /** A BankTransaction with the product's transaction id and purchase data (empty for no product). */
    public static MRGSBillingEntities.MRGSBankTransaction createTransaction(MRGSBillingProduct product) {
        BankTransaction transaction = new BankTransaction();
        if (product instanceof BillingProduct) {
            transaction.setTransactionId(((BillingProduct) product).transactionId);
            transaction.setRawPurchaseResult(((BillingProduct) product).rawPurchaseInfo);
        }
        return transaction;
    }
}
