/*
 * Abstract entry point for MyGames billing. Callers get a ControllerBuilder from create(context),
 * supply a RestClient, an MRGSHost and a PurchasesUpdatedListener, and build() returns a
 * DefaultBillingController. start() and stop() bracket the period in which purchase results reach
 * the listener. startPurchase opens the purchase screen, and loadProducts fetches the product
 * catalogue asynchronously.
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

public abstract class BillingController {

    public abstract void start();

    public abstract void stop();

    public abstract void startPurchase(@NonNull final Activity activity, @NonNull PurchaseRequest request);

    public abstract void loadProducts(@NonNull final ProductsRequest productsRequest, @NonNull final ProductsListener listener);

    public static ControllerBuilder create(@NonNull final Context context) {
        return new ControllerBuilder(context);
    }

    /**
     * Each with-method stores one dependency and returns the same builder for chaining; calling
     * one twice keeps only the last value.
     */
    public static class ControllerBuilder {

        private final Context context;
        private RestClient restClient;
        private MRGSHost host;
        private PurchasesUpdatedListener listener;

        private ControllerBuilder(Context context) {
            this.context = context;
        }

        public ControllerBuilder withRestClient(RestClient restClient) {
            this.restClient = restClient;
            return this;
        }

        public ControllerBuilder withHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        public ControllerBuilder withListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Every dependency is mandatory. The checks run in the order context, rest client, host,
         * listener, and the first missing one throws IllegalArgumentException, so no controller is
         * ever built with a null dependency.
         */
        public BillingController build() {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (restClient == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }
            return new DefaultBillingController(context, restClient, host, listener);
        }
    }
}
