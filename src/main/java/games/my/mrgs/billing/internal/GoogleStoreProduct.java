package games.my.mrgs.billing.internal;

import com.android.billingclient.api.ProductDetails;

/**
 * A Google Play product from its ProductDetails, with the type the products request gave it.
 */
public final class GoogleStoreProduct extends StoreProduct {
    private final ProductDetails productDetails;
    private final String type;

    GoogleStoreProduct(ProductDetails productDetails, String type) {
        this.productDetails = productDetails;
        this.type = type;
    }

    @Override
    public String getSku() {
        return productDetails.getProductId();
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public String getTitle() {
        return productDetails.getTitle();
    }

    @Override
    public String getDescription() {
        return productDetails.getDescription();
    }

    /** The one-time price ("" for a subscription, priced by its offers). */
    @Override
    public String getPrice() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getFormattedPrice() : "";
    }

    @Override
    public String getPriceMicros() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer != null ? String.valueOf(offer.getPriceAmountMicros()) : "";
    }

    @Override
    public String getCurrency() {
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        return offer != null ? offer.getPriceCurrencyCode() : "";
    }

    public ProductDetails getProductDetails() {
        return productDetails;
    }

    /** The offer to buy: none for a one-time product, and the catalogue offers no subscriptions. */
    public String getOfferToken() {
        return null;
    }

    @Override
    public String toString() {
        return "GoogleStoreProduct{type='" + type + "', " + productDetails + '}';
    }
}
