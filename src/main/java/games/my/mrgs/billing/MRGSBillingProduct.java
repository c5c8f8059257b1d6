package games.my.mrgs.billing;

/**
 * A store's product as MRGSBilling reports it. Prices are the store's display strings; the micros
 * values are the amount in millionths of the currency unit, as decimal strings.
 */
public interface MRGSBillingProduct {

    String getSku();

    /** "cons", "noncons" or "subs", as the products request asked. */
    String getType();

    String getTitle();

    String getDescription();

    String getPrice();

    String getOriginalPrice();

    String getCurrency();

    String getPriceMicros();

    String getOriginalPriceMicros();

    String getIntroductoryPrice();

    String getIntroductoryPeriod();

    int getIntroductoryPriceCycles();
}
