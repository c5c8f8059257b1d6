/*
 * Turns a catalog result into the delegate's products response. Every returned product is stored
 * in the billing owner, each requested SKU missing from the result is listed as invalid, and a
 * collector failure becomes a products error response.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.LegacyBillingProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class ProductsResultCallback implements Collector.ResultCallback<List<LegacyBillingProduct>> {

    final FacebookCloudBilling owner;
    final MRGSBankProductsRequest request;

    ProductsResultCallback(FacebookCloudBilling owner, MRGSBankProductsRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onSuccess(List<LegacyBillingProduct> result) {
        for(LegacyBillingProduct product :  result) {
            owner.addProduct(product);
        }
        List<String> invalidProductIds = new LinkedList<>();
        Set<String> validProductIds = new HashSet<>();
        for(LegacyBillingProduct info : result) {
            validProductIds.add(info.getSku());
        }
        MRGSBankProductsResponse productsResponse;

        final Set<MRGSPair<String, String>> items = request.getItems();
        // For example, a request for A, B and C with a catalog returning A and C gives the invalid
        // list [B]; catalog products that were not requested still stay in the owner and the
        // response.
        for(MRGSPair<String, String> pair : items) {
            String sku = pair.first;
            if (!validProductIds.contains(sku)) {
                invalidProductIds.add(sku);
            }
        }
        productsResponse = BankProductsResponse.newInstance(result, invalidProductIds);

        owner.notifyProductsResponse(productsResponse);
    }

    @Override
    public void onFailed(MRGSError error) {
        owner.notifyProductsError(BankProductsResponse.newInstance(error));
    }
}
