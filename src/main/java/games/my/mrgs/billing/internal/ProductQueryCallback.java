package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Hands a store's loaded products to its owner (GoogleBillingProcessor, internal HuaweiBilling),
 * and reports which requested SKUs the store didn't return. Only the first element of each pair
 * is compared.
 */
class ProductQueryCallback<P extends MRGSBillingProduct> implements Collector.ResultCallback<List<P>> {
    final ValidatedBilling<P, ?> owner;
    final Set requested;

    ProductQueryCallback(ValidatedBilling<P, ?> owner, Set requested) {
        this.owner = owner;
        this.requested = requested;
    }

    @Override
    public void onFailed(MRGSError error) {
        owner.onProductsRequestFailed(error);
    }

    @Override
    public void onSuccess(List<P> products) {
        Set<String> loadedSkuSet = new HashSet<>();

        for (P product : products) {
           loadedSkuSet.add(product.getSku());
        }
        List<String> failedSkus = new LinkedList<>();
        // An unchecked cast: every element must be an MRGSPair whose first value is the SKU.
        for (MRGSPair<String, String> pair: (Set<MRGSPair<String, String>>) requested) {
            if (!loadedSkuSet.contains(pair.first)) {
                failedSkus.add(pair.first);
            }
        }

        owner.onProductsLoaded(products, failedSkus);
    }
}
