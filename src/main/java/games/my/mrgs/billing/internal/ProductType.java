package games.my.mrgs.billing.internal;

/**
 * The product types of MRGSBilling, with the name the products request and the products carry.
 */
public enum ProductType {
    CONSUMABLE("cons"),
    NON_CONSUMABLE("noncons"),
    SUBSCRIPTION("subs");

    public final String type;

    ProductType(String type) {
        this.type = type;
    }
}
