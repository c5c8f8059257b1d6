/*
 * Walks price types 0 to 2 in order. For each type it gathers the skus whose type maps to that
 * code, requests their product info, adds the results to a shared list and moves to the next type
 * from the success listener. After type 2 the list goes to onSuccess.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;

import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.utils.MRGSPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Loads the Huawei products of (sku, type) pairs: one query per price type (cons 0, noncons 1,
 * subs 2), one after another; the first failure ends the load.
 */
final class SkuDetailsCollector implements Collector<List<HuaweiStoreProduct>> {
    private final IapClient iapClient;
    private final Set<? extends MRGSPair<String, String>> items;

    SkuDetailsCollector(IapClient iapClient, Set<? extends MRGSPair<String, String>> items) {
        this.iapClient = iapClient;
        this.items = items;
    }

    @Override
    public void collect(ResultCallback<List<HuaweiStoreProduct>> callback) {
        query(0, new ArrayList<>(), callback);
    }

    private void query(int priceType, List<HuaweiStoreProduct> products, ResultCallback<List<HuaweiStoreProduct>> callback) {
        if (priceType > 2) {
            callback.onSuccess(products);
            return;
        }
        List<String> skus = new ArrayList<>();
        for (MRGSPair<String, String> item : items) {
            // For items ("a","cons") and ("b","subs"), type 0 asks for [a], type 1 sends no
            // request and type 2 asks for [b]. An item whose type maps to no code from 0 to 2 is
            // never requested.
            if (ProductTypeMapper.toProductTypeCode(item.second) == priceType) {
                skus.add(item.first);
            }
        }
        // Skipping an empty type avoids sending a request with no product ids.
        if (skus.isEmpty()) {
            query(priceType + 1, products, callback);
            return;
        }
        ProductInfoReq req = new ProductInfoReq();
        req.setPriceType(priceType);
        req.setProductIds(skus);
        iapClient.obtainProductInfo(req)
                .addOnSuccessListener(result -> {
                    for (ProductInfo info : result.getProductInfoList()) {
                        products.add(new HuaweiStoreProduct(info));
                    }
                    query(priceType + 1, products, callback);
                })
                .addOnFailureListener(e -> callback.onFailed(MRGSBillingError.huawei(1, e.getMessage())));
    }
}
