/*
 * Wraps a Huawei purchase result as a Transaction and parses its purchase-data JSON once, at
 * construction, so every getter reads parsed fields. A malformed payload throws JSONException from
 * the constructor.
 */
package games.my.mrgs.billing.internal

import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.PurchaseResultInfo
import org.json.JSONException

internal class PurchaseTransaction @Throws(JSONException::class) constructor(val resultInfo: PurchaseResultInfo) : Transaction() {
    private val purchaseData = InAppPurchaseData(resultInfo.inAppPurchaseData)
    override fun getSku(): String = purchaseData.productId
    override fun getTimestamp(): Long = purchaseData.purchaseTime
    override fun getTransactionId(): String = purchaseData.orderID
    /**
     * Order number carries the data signature string, not an order id.
     */
    override fun getOrderNumber(): String = resultInfo.inAppDataSignature
    override fun getDeveloperPayload(): String? = purchaseData.developerPayload

    // Int.MIN_VALUE and 3 are pending states, 0 is purchased.
    override fun getStatus(): TransactionStatus {
        return when (purchaseData.purchaseState) {
            Int.MIN_VALUE, 3 -> TransactionStatus.PENDING
            0 -> TransactionStatus.PURCHASED
            else -> TransactionStatus.FAILED
        }
    }

    /**
     * The raw purchase state doubles as the error code, so a FAILED status reports its state
     * value, e.g. 2.
     */
    override fun getErrorCode(): Int = purchaseData.purchaseState
    val rawPurchaseState: Int get() = purchaseData.purchaseState
    val purchaseToken: String get() = purchaseData.purchaseToken
    /**
     * Product id returns the whole raw purchase-data JSON string.
     */
    override fun getProductId(): String = resultInfo.inAppPurchaseData

    override fun toString(): String {
        return "MRGSBillingTransaction(resultInfo=$resultInfo, purchaseData=$purchaseData)"
    }
}
