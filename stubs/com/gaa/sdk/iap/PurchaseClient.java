// Stand-in for the ONE store IAP SDK's PurchaseClient: the app's connection to the store (OneStore
// beside it plays the store). Listeners hear back on the main thread.
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class PurchaseClient {
    private final Context context;
    private final PurchasesUpdatedListener listener;
    private volatile boolean ready;

    private PurchaseClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("PurchasesUpdatedListener cannot be null.");
            }
            return new PurchaseClient(context, listener);
        }
    }

    /**
     * Never fails here: the SDK's client binds to the ONE store service and can report a failed
     * setup, while this one always sets ready and answers success.
     */
    public void startConnection(PurchaseClientStateListener stateListener) {
        ready = true;
        post(() -> stateListener.onSetupFinished(ok()));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        post(() -> storeInfoListener.onStoreInfoResponse(ok(), OneStore.MARKET_CODE));
    }

    /** The store service here is always up to date. */
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        post(() -> resultListener.onResponse(ok()));
    }

    /**
     * No store purchase screen opens: OneStore.purchase decides the result at once, and the
     * listener hears it on the main thread.
     */
    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        if (!ready) {
            return new IapResult(2, "The store service is not connected");
        }
        post(() -> {
            List<PurchaseData> purchases = new ArrayList<>();
            IapResult result = call(() -> OneStore.purchase(context, params, purchases));
            listener.onPurchasesUpdated(result, result.isSuccess() ? purchases : null);
        });
        return ok();
    }

    public void acknowledgeAsync(AcknowledgeParams params, AcknowledgeListener acknowledgeListener) {
        post(() -> acknowledgeListener.onAcknowledgeResponse(call(() -> OneStore.acknowledge(context, params.purchaseData)
                ? ok() : notOwned()), params.purchaseData));
    }

    public void consumeAsync(ConsumeParams params, ConsumeListener consumeListener) {
        post(() -> consumeListener.onConsumeResponse(OneStore.consume(context, params.purchaseData) ? ok() : notOwned(),
                params.purchaseData));
    }

    public void queryPurchasesAsync(String productType, QueryPurchasesListener purchasesListener) {
        post(() -> {
            List<PurchaseData> purchases = new ArrayList<>();
            IapResult result = call(() -> {
                purchases.addAll(OneStore.purchases(context, productType));
                return ok();
            });
            purchasesListener.onPurchasesResponse(result, result.isSuccess() ? purchases : null);
        });
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        post(() -> {
            List<ProductDetail> details = new ArrayList<>();
            IapResult result = call(() -> {
                for (String productId : params.productIds) {
                    ProductDetail detail = OneStore.product(productId);
                    if (detail != null && ("all".equals(params.productType) || detail.getType().equals(params.productType))) {
                        details.add(detail);
                    }
                }
                return ok();
            });
            detailsListener.onProductDetailsResponse(result, result.isSuccess() ? details : null);
        });
    }

    /** The store's subscriptions page: this catalogue sells no subscriptions, so nothing opens. */
    public void launchManageSubscription(Activity activity, PurchaseData purchaseData) {
    }

    private interface StoreCall {
        Object call() throws Exception;
    }

    private static IapResult call(StoreCall storeCall) {
        try {
            Object result = storeCall.call();
            return result instanceof IapResult ? (IapResult) result : ok();
        } catch (Exception e) {
            return new IapResult(6, String.valueOf(e));
        }
    }

    private static IapResult ok() {
        return new IapResult(0, "OK");
    }

    private static IapResult notOwned() {
        return new IapResult(8, "The user doesn't own this purchase");
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
