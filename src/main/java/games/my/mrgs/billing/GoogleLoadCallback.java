/*
 * Receives the loaded product details for one products request and caches each product in its
 * GoogleBilling owner. It then reports the products, along with the requested skus that came back
 * missing, or else the load error, to the owner's delegate.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class GoogleLoadCallback implements GoogleBilling.SkuDetailsLoader.LoadCallback {
    final GoogleBilling owner;
    final MRGSBillingEntities.MRGSBankProductsRequest request;

    GoogleLoadCallback(GoogleBilling owner, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void onProductsLoaded(List<GoogleBillingProduct> products) {
        for (GoogleBillingProduct product : products) {
            this.owner.addProduct(product);
        }

        // Requested skus that got no details are listed as missing; the set of loaded skus makes
        // each check a constant-time lookup.
        final LinkedList<String> missing = new LinkedList<>();
        final Set<String> set = new HashSet<>();
        for (GoogleBillingProduct product : products) {
            set.add(product.getSku());
        }
        for (final MRGSPair<String, String> item : this.request.getItems()) {
            if (!set.contains(item.first)) {
                missing.add(item.first);
            }
        }

        final BankProductsResponse response = BankProductsResponse.newInstance(products, missing);
        this.owner.notifyProductsResponse(response);
    }

    @Override
    public void onProductsFailed(MRGSError error) {
        final BankProductsResponse response = BankProductsResponse.newInstance(error);
        this.owner.notifyProductsError(response);
    }
}
