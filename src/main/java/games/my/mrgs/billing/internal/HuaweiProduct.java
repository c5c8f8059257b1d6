/*
 * Wraps a Huawei store product record as a BillingProduct, copying its id, name, description,
 * prices and currency and keeping the record for later access.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.BillingProduct;

@SuppressWarnings("unused")
@Deprecated
public class HuaweiProduct extends BillingProduct {

    private final ProductInfo productInfo;

    private HuaweiProduct(final ProductInfo productInfo) {
        this.productInfo = productInfo;

        sku = productInfo.getProductId();
        title = productInfo.getProductName();
        description = productInfo.getProductDesc();

        price = productInfo.getPrice();
        originalPrice = productInfo.getOriginalLocalPrice();

        // The original micro price is used when positive; otherwise the current micro price fills
        // originalPriceMicros.
        if (productInfo.getOriginalMicroPrice() > 0L) {
            originalPriceMicros = Long.toString(productInfo.getOriginalMicroPrice());
        } else {
            originalPriceMicros = Long.toString(productInfo.getMicrosPrice());
        }

        currency = productInfo.getCurrency();
    }

    static public HuaweiProduct of(final ProductInfo productInfo) {
        return new HuaweiProduct(productInfo);
    }

    public ProductInfo getProductInfo() {
        return productInfo;
    }
}
