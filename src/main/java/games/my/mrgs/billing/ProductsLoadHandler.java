/*
 * Turns the product loader's outcome into a billing response. Loaded products go into
 * HuaweiBilling's product map before the delegate is notified, so purchases and restores triggered
 * by that notification can find them; an error is forwarded as an error response.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.billing.internal.HuaweiProduct;
import games.my.mrgs.utils.MRGSPair;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

class ProductsLoadHandler implements HuaweiBilling.ProductInfoLoader.ProductsLoadListener {
    final HuaweiBilling billing;
    final MRGSBillingEntities.MRGSBankProductsRequest request;

    ProductsLoadHandler(HuaweiBilling billing, MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.billing = billing;
        this.request = request;
    }

    @Override
    public void onProductsLoaded(List<HuaweiProduct> products) {
        for (HuaweiProduct item : products) {
            billing.addProduct(item);
        }

        List<String> errors = new LinkedList<>();
        Set<String> loadedProductsSet = new HashSet<>();
        for (HuaweiProduct product : products) {
            loadedProductsSet.add(product.getSku());
        }
        // Every requested sku missing from the result becomes an error: requesting A, B and C and
        // getting A and C back gives errors [B].
        for (MRGSPair<String, String> product : request.getItems()) {
            if (!loadedProductsSet.contains(product.first)) {
                errors.add(product.first);
            }
        }

        MRGSBillingEntities.MRGSBankProductsResponse productsResponse =
                BankProductsResponse.newInstance(products, errors);

        billing.notifyProductsLoaded(productsResponse);
    }

    @Override
    public void onError(MRGSError error) {
        MRGSBillingEntities.MRGSBankProductsResponse productsResponse =
                BankProductsResponse.newInstance(error);

        billing.notifyProductsError(productsResponse);
    }
}
