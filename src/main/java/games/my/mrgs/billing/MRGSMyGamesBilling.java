package games.my.mrgs.billing;

/**
 * The MyGames web billing behind MRGSBilling: products and payment pages come from the MyGames
 * market; restore, promo codes and subscriptions are not offered.
 */
public abstract class MRGSMyGamesBilling extends MRGSBilling {
    protected static final String TAG = "MRGSMyGamesBilling";
}
