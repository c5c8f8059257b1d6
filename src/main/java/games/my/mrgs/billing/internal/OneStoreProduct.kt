/*
 * Builds a BillingProduct from a store product detail by copying its fields into the base
 * properties at construction. The other getters read further details live from the wrapped
 * object.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.billing.BillingProduct

class OneStoreProduct(
    private val productDetail: ProductDetail,
    productType: String
) : BillingProduct() {
    init {
        sku = productDetail.productId
        title = productDetail.title
        price = OneStoreUtils.getPrice(productDetail)
        priceMicros = productDetail.priceAmountMicros
        // No separate original price is read, so the original micros equal the current micros.
        originalPriceMicros = priceMicros
        currency = productDetail.priceCurrencyCode
        rawPurchaseInfo = productDetail.originalJson
        // Stores the type passed in, not the detail's own type, which getDetailType exposes.
        type = productType
    }

    /** The store's type of the product: "subscription" for "subs", else "inapp". */
    fun storeProductType(): String = if (type == "subs") "subscription" else "inapp"

    fun getDetailType(): String = productDetail.type

    fun getSubscriptionPeriod(): String = productDetail.subscriptionPeriod

    fun getFreeTrialPeriod(): String = productDetail.freeTrialPeriod

    fun getPaymentGracePeriod(): String = productDetail.paymentGracePeriod

    fun getOriginalJson(): String = productDetail.originalJson

    fun getPromotionPrice(): String = productDetail.promotionPrice

    fun getPromotionPriceMicros(): String = productDetail.promotionPriceMicros

    fun getPromotionUsePeriod(): String = productDetail.promotionUsePeriod
}
