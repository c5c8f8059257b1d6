/*
 * Adapts a Huawei IAP product description to StoreProduct, with each getter reading straight from
 * the wrapped product. Only the type and the original micros price choose between values.
 */
package games.my.mrgs.billing.internal

import com.huawei.hms.iap.entity.ProductInfo

class HuaweiStoreProduct(private val originalProduct: ProductInfo) : StoreProduct() {
    override fun getSku(): String = originalProduct.productId

    // Price type 1 is a non-consumable, 2 a subscription, anything else a consumable.
    override fun getType(): String {
        return when (originalProduct.priceType) {
            1 -> ProductType.NON_CONSUMABLE.type
            2 -> ProductType.SUBSCRIPTION.type
            else -> ProductType.CONSUMABLE.type
        }
    }

    override fun getCurrency(): String = originalProduct.currency

    override fun getPrice(): String = originalProduct.price

    override fun getPriceMicros(): String = originalProduct.microsPrice.toString()

    /**
     * Returns the localized original price string as given, with no fallback, unlike the micros
     * getter below.
     */
    override fun getOriginalPrice(): String = originalProduct.originalLocalPrice

    /**
     * Falls back to the current micros price when no positive original micros price is set, so an
     * original of 0 yields the microsPrice string.
     */
    override fun getOriginalPriceMicros(): String {
        return if (originalProduct.originalMicroPrice > 0L) {
            originalProduct.originalMicroPrice.toString()
        } else {
            originalProduct.microsPrice.toString()
        }
    }

    override fun getTitle(): String = originalProduct.productName

    override fun getDescription(): String = originalProduct.productDesc

    override fun toString(): String = "MRGSBillingProduct(originalProduct=$originalProduct)"
}
