package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

internal object OneStoreUtils {
    /** The product's price for display, from its micros in its currency, e.g. 990000 USD is "$0.99". */
    fun getPrice(productDetail: ProductDetail): String {
        val format = NumberFormat.getCurrencyInstance()
        format.currency = Currency.getInstance(productDetail.priceCurrencyCode)
        return format.format(BigDecimal(productDetail.priceAmountMicros).movePointLeft(6))
    }
}
