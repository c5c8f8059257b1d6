package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.MyGamesBillingOptions;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingProduct;

import java.util.List;

/** Hears the MyGames products answer: the window title and products are null on a failure. */
public interface ProductsListener {
    void onProductsLoaded(MyGamesBillingOptions options, String title, List<MyGamesBillingProduct> products);
}
