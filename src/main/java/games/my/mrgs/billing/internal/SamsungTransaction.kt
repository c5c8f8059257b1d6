/*
 * Adapts a Samsung IAP purchase record to StoreTransaction, mapping each field directly and using
 * the pass-through parameter as the developer payload.
 */
package games.my.mrgs.billing.internal

import com.samsung.android.sdk.iap.lib.vo.PurchaseVo

class SamsungTransaction(private val purchase: PurchaseVo) : StoreTransaction() {
    override fun getDeveloperPayload(): String? = purchase.passThroughParam

    override fun getSku(): String = purchase.itemId

    /**
     * Product id returns the purchase id rather than the item id that getSku returns.
     */
    override fun getProductId(): String = getTransactionId()

    override fun getPaymentId(): String = purchase.paymentId

    override fun getTransactionId(): String = purchase.purchaseId

    override fun getVerifyUrl(): String = purchase.verifyUrl

    override fun isConsumable(): Boolean = purchase.isConsumable

    override fun toString(): String = "MRGSBillingTransaction(purchase=$purchase)"
}
