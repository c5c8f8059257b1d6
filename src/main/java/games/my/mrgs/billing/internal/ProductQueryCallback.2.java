package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Reports every requested SKU that is absent from the query result as invalid. Only the first
 * element of each pair is compared.
 */
class ProductQueryCallback implements Collector.ResultCallback<List<Product2>> {
    final HuaweiBilling owner;
    final Set skus;

    ProductQueryCallback(HuaweiBilling owner, Set skus) {
        this.owner = owner;
        this.skus = skus;
    }

    @Override
    public void onSuccess(List<Product2> result) {
        Set<String> skuSet = new HashSet<>();
        for (Product2 product : result) {
            skuSet.add(product.getSku());
        }
        List<String> invalidSkus = new LinkedList<>();
        // This is an unchecked raw cast. Elements must be MRGSPair whose first value is a String
        // SKU.
        for (MRGSPair pair : (Set<MRGSPair>) skus) {
            if (!skuSet.contains(pair.first)) {
                invalidSkus.add((String) pair.first);
            }
        }

        owner.onProductsLoaded(result, invalidSkus);
    }

    @Override
    public void onFailed(MRGSError error) {
        owner.onProductsRequestFailed(error);
    }
}
