/*
 * Copies a store product record into the shared product fields: SKU, localized price, price in
 * micros as a string, currency, title and description. It also keeps the record itself, because
 * purchase requests are built from it.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.mygames.MyGamesBillingProduct;
import games.my.mrgs.utils.MRGSJson;

final class MyGamesProduct extends BillingProduct {

    private final MyGamesBillingProduct details;

    private MyGamesProduct(MyGamesBillingProduct details) {
        this.details = details;
        // The product record's JSON is parsed into dictionary, so both hold the same data.
        rawPurchaseInfo = details.toJsonString();
        dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        sku = details.getProductId();
        price = details.getLocalizedPrice();
        priceMicros = String.valueOf(details.getPriceMicros());
        currency = details.getPriceCurrency();
        title = details.getTitle();
        description = details.getDescription();
    }

    public static MyGamesProduct fromDetails(MyGamesBillingProduct details) {
        return new MyGamesProduct(details);
    }

    public MyGamesBillingProduct getDetails() {
        return details;
    }
}
