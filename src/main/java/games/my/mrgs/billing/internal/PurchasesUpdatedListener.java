package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.internal.mygames.MyGamesBillingOptions;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingPurchase;

import java.util.List;

/** Hears the outcome of a MyGames payment page; purchases is null on close or error. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(MyGamesBillingOptions options, List<MyGamesBillingPurchase> purchases);
}
