/*
 * Receives each outcome MRGSBilling reports: products loaded or failed, a purchase that succeeded,
 * failed, was cancelled or is pending, and the end of a restore.
 */
package games.my.mrgs.billing;

/**
 * Hears the answers of the store behind MRGSBilling, on the main thread.
 */
public interface MRGSBillingDelegate {

    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse productsResponse);

    /**
     * Errors also arrive as a products response; DefaultBilling sends one built around its
     * no-store error.
     */
    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse productsResponse);

    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult);

    void onTransactionsRestoreCompleted();
}
