package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.MRGSBillingProduct;

/**
 * A product read from a store's own product object; the original price is the price unless the
 * store gives one, and there is no introductory offer unless the store gives one.
 */
public abstract class StoreProduct implements MRGSBillingProduct {

    @Override
    public String getOriginalPrice() {
        return getPrice();
    }

    @Override
    public String getOriginalPriceMicros() {
        return getPriceMicros();
    }

    @Override
    public String getIntroductoryPrice() {
        return "";
    }

    @Override
    public String getIntroductoryPeriod() {
        return "";
    }

    @Override
    public int getIntroductoryPriceCycles() {
        return 0;
    }
}
