/*
 * Counts the billing calls the game makes and turns them into a report and a hint for the
 * integration check. Every member is synchronized on the instance, so counts made from different
 * threads are not lost.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * The MRGSBilling block of the integration report: the store in use and how often the game loaded
 * products, bought and restored.
 */
public final class BillingDiagnostic extends DiagnosticInfo {
    private int productLoads;
    private int purchases;
    private int restores;

    private BillingDiagnostic() {
    }

    public synchronized void loadProducts() {
        productLoads++;
    }

    public synchronized void buyProduct() {
        purchases++;
    }

    public synchronized void restoreTransactions() {
        restores++;
    }

    @Override
    public synchronized String getIntegrationResult() {
        return "MRGSBilling{\n\tbilling: " + MRGSBilling.getInstance().getBillingName()
                + "\n\tloadProducts: " + productLoads + "\n\tbuyProduct: " + purchases
                + "\n\trestoreTransactions: " + restores + "\n}";
    }

    @Override
    public synchronized String getRecommendations() {
        // Only a game that bought without ever loading products gets the hint, e.g. purchases 2
        // and productLoads 0; otherwise the answer is empty.
        return purchases > 0 && productLoads == 0
                ? "MRGSBilling: load the products with requestProductsInfo before buying them.\n" : "";
    }
}
