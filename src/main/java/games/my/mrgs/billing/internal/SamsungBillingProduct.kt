/*
 * Adapts a Samsung IAP product to StoreProduct, reading fields from the wrapped value and deriving
 * only the type and the micros price.
 */
package games.my.mrgs.billing.internal

import com.samsung.android.sdk.iap.lib.vo.ProductVo
import kotlin.math.roundToLong

internal class SamsungBillingProduct(private val originalProduct: ProductVo) : StoreProduct() {
    override fun getSku(): String = originalProduct.itemId

    override fun getType(): String {
        // The subscription type is checked before the consumable flag; anything else is
        // non-consumable.
        return when {
            originalProduct.type == "subscription" -> ProductType.SUBSCRIPTION.type
            originalProduct.isConsumable -> ProductType.CONSUMABLE.type
            else -> ProductType.NON_CONSUMABLE.type
        }
    }

    override fun getCurrency(): String = originalProduct.currencyCode

    override fun getPrice(): String = originalProduct.itemPriceString

    override fun getPriceMicros(): String {
        // Scales the decimal price to micros with rounding, e.g. 0.99 becomes 990000.
        return (originalProduct.itemPrice.toDouble() * 1_000_000.0).roundToLong().toString()
    }

    override fun getTitle(): String = originalProduct.itemName

    override fun getDescription(): String = originalProduct.itemDesc

    override fun toString(): String = "MRGSBillingProduct(originalProduct=${originalProduct.dump()})"
}
