/*
 * Runs Play purchase queries for a list of product types, strictly one at a time. The factories
 * only build the helper. setListener (or then) stores the listener and starts the chain. Each
 * response appends its purchases and then polls the next type, until the queue is empty and the
 * listener gets the combined list.
 */
package games.my.mrgs.billing.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import games.my.mrgs.MRGSLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Queries the user's Google Play purchases of several product types, one type after another, and
 * hands the listener all of them; a type whose query fails is logged and left out.
 */
public final class PurchaseQueryHelper {
    private final BillingClient billingClient;
    private final Queue<String> types;
    private final List<Purchase> purchases = new ArrayList<>();
    private Listener listener;

    private PurchaseQueryHelper(BillingClient billingClient, List<String> types) {
        this.billingClient = billingClient;
        // The types are copied so that polling does not empty the caller's list.
        this.types = new LinkedList<>(types);
    }

    public static PurchaseQueryHelper queryPurchases(BillingClient billingClient, List<String> types) {
        return new PurchaseQueryHelper(billingClient, types);
    }

    public static PurchaseQueryHelper query(BillingClient billingClient, List<String> types) {
        return queryPurchases(billingClient, types);
    }

    /** Starts the queries. */
    public void setListener(Listener listener) {
        // Stored before the first query starts, since the last step of the chain reads it.
        this.listener = listener;
        queryNextType();
    }

    public void then(Listener listener) {
        setListener(listener);
    }

    private void queryNextType() {
        String type = types.poll();
        // With an empty type list, the listener is called at once, inside setListener.
        if (type == null) {
            listener.onPurchases(purchases);
            return;
        }
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (result, list) -> {
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                purchases.addAll(list);
            } else {
                MRGSLog.error("PurchaseQueryHelper: " + type + " purchases not queried: " + result);
            }
            queryNextType();
        });
    }

    public interface Listener {
        void onPurchases(List<Purchase> purchases);
    }
}
