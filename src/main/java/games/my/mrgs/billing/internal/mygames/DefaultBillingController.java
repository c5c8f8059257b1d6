/*
 * Concrete BillingController that delegates each call. Product loading goes to a ProductsRequester
 * built from the REST client and host. Purchase results arrive through a PurchaseUpdatesRegistrar
 * that listens for the broadcast sent by MyGamesBillingActivity. The listener therefore hears
 * about purchases only between start() and stop(), since those calls register and unregister the
 * receiver.
 */
package games.my.mrgs.billing.internal.mygames;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.billing.internal.ProductsRequest;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.PurchasesUpdatedListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

final class DefaultBillingController extends BillingController {

    private final ProductsRequester productsRequester;
    private final PurchaseUpdatesRegistrar receiverRegistrar;

    DefaultBillingController(@NonNull final Context context,
                             @NonNull final RestClient restClient,
                             @NonNull final MRGSHost host,
                             @NonNull final PurchasesUpdatedListener listener) {
        this.productsRequester = new ProductsRequester(restClient, host);
        this.receiverRegistrar = new PurchaseUpdatesRegistrar(context, listener);
    }

    @Override
    public void stop() {
        // The registrar tracks its own state, so calling stop twice, or before start, does
        // nothing.
        receiverRegistrar.unregister();
    }

    @Override
    public void start() {
        receiverRegistrar.register();
    }

    @Override
    public void startPurchase(@NonNull final Activity activity, @NonNull final PurchaseRequest request) {
        // Returns as soon as the activity is launched; the outcome reaches the listener later
        // through the broadcast, and only if start() has been called.
        MyGamesBillingActivity.start(activity, request);
    }

    @Override
    public void loadProducts(@NonNull ProductsRequest productsRequest, @NonNull ProductsListener listener) {
        // Runs on a background pool; the listener is called back on the main thread.
        productsRequester.loadProducts(productsRequest, listener);
    }
}
