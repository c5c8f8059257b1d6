/*
 * Bundles the user, the chosen product and the originating purchase request of one purchase flow.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.MRGSBillingProduct

class PurchaseFlowRequest<Product : MRGSBillingProduct>(
    val userId: String,
    val product: Product,
    val originalRequest: MRGSBillingEntities.MRGSBankPurchaseRequest
) {
    /**
     * Unwraps the optional payload, null when absent.
     */
    val developerPayload: String? = originalRequest.developerPayload.orElse(null)
}
