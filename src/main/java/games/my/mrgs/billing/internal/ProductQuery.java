/*
 * Loads Play product details for a set of (product id, type) pairs in at most two asynchronous
 * requests. The constructor sorts the pairs into an in-app list and a subscription list and queues
 * the non-empty ones, in-app first. collect polls one list, queries it, appends the returned
 * details to a shared result list and calls itself again from the response until the queue is
 * empty. The queue is consumed and the result list filled as it runs, so each instance serves one
 * collect.
 */
package games.my.mrgs.billing.internal;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.QueryProductDetailsParams;

import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Loads the Google Play details of the requested products: the in-app ones (every type but
 * "subs"), then the subscriptions; each product keeps the type it was requested with.
 */
public final class ProductQuery implements Collector<List<GoogleStoreProduct>> {
    private final BillingClient billingClient;
    private final Map<String, String> requestedTypes = new HashMap<>();
    private final Queue<List<QueryProductDetailsParams.Product>> queries = new LinkedList<>();
    private final List<GoogleStoreProduct> products = new ArrayList<>();

    public ProductQuery(BillingClient billingClient, Set<? extends MRGSPair<String, String>> items) {
        this.billingClient = billingClient;
        List<QueryProductDetailsParams.Product> inapp = new ArrayList<>();
        List<QueryProductDetailsParams.Product> subs = new ArrayList<>();
        for (MRGSPair<String, String> item : items) {
            // Remembers each id's requested type so that the loaded product carries it; a repeated
            // id keeps the last type given.
            requestedTypes.put(item.first, item.second);
            boolean isSubscription = ProductType.SUBSCRIPTION.type.equals(item.second);
            (isSubscription ? subs : inapp).add(QueryProductDetailsParams.Product.newBuilder().setProductId(item.first)
                    .setProductType(isSubscription ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP).build());
        }
        // With items ("gems","cons") and ("vip","subs"), two queries are queued. With no items,
        // none is queued, and collect reports an empty list at once.
        for (List<QueryProductDetailsParams.Product> query : new List[]{inapp, subs}) {
            if (!query.isEmpty()) {
                queries.add(query);
            }
        }
    }

    @Override
    public void collect(ResultCallback<List<GoogleStoreProduct>> callback) {
        List<QueryProductDetailsParams.Product> query = queries.poll();
        if (query == null) {
            callback.onSuccess(products);
            return;
        }
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(query).build(), (result, details) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // A failed request ends the chain; products loaded by an earlier request are not
                // passed on.
                callback.onFailed(MRGSBillingError.google(result.getResponseCode(), "queryProductDetails with error: " + result));
                return;
            }
            for (ProductDetails productDetails : details) {
                products.add(new GoogleStoreProduct(productDetails, requestedTypes.get(productDetails.getProductId())));
            }
            collect(callback);
        });
    }
}
