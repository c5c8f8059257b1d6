package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Reports which requested SKUs Play didn't return details for.
 */
class ProductQueryCallback implements Collector.ResultCallback<List<ProductInfo2>> {
    final GoogleBillingProcessor processor;
    final Set requested;

    ProductQueryCallback(GoogleBillingProcessor processor, Set requested) {
        this.processor = processor;
        this.requested = requested;
    }

    @Override
    public void onFailed(MRGSError error) {
        processor.onProductsRequestFailed(error);
    }

    @Override
    public void onSuccess(List<ProductInfo2> products) {
        Set<String> loadedSkuSet = new HashSet<>();

        for (ProductInfo2 productInfo: products) {
           loadedSkuSet.add(productInfo.getSku());
        }
        List<String> failedSkus = new LinkedList<>();
        // An unchecked cast: every element must be an MRGSPair whose first value is the SKU.
        for (MRGSPair<String, String> pair: (Set<MRGSPair<String, String>>) requested) {
            if (!loadedSkuSet.contains(pair.first)) {
                failedSkus.add(pair.first);
            }
        }

        processor.onProductsLoaded(products, failedSkus);
    }
}
