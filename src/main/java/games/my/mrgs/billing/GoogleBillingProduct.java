package games.my.mrgs.billing;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * A Google Play product, from its SkuDetails; the type is stamped later from the products request.
 */
final class GoogleBillingProduct extends BillingProduct {
    private final SkuDetails skuDetails;

    private GoogleBillingProduct(SkuDetails skuDetails) {
        super(skuDetails.getSku());
        this.skuDetails = skuDetails;
        title = skuDetails.getTitle();
        description = skuDetails.getDescription();
        price = skuDetails.getPrice();
        priceMicros = String.valueOf(skuDetails.getPriceAmountMicros());
        currency = skuDetails.getPriceCurrencyCode();
        introductoryPrice = skuDetails.getIntroductoryPrice();
        introductoryPeriod = skuDetails.getIntroductoryPricePeriod();
        introductoryPriceCycles = skuDetails.getIntroductoryPriceCycles();
        rawPurchaseInfo = skuDetails.getOriginalJson();
    }

    static GoogleBillingProduct fromSkuDetails(SkuDetails skuDetails) {
        return new GoogleBillingProduct(skuDetails);
    }

    SkuDetails getSkuDetails() {
        return skuDetails;
    }

    /** Whether the product (a subscription) has an introductory price. */
    boolean hasIntroOffer() {
        return MRGSStringUtils.isNotEmpty(skuDetails.getIntroductoryPrice());
    }
}
