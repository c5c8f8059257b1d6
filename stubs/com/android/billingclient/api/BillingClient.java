// Stand-in for Play Billing Library 7 (com.android.billingclient.api), which needs the Play Store app.
// It answers from PlayStore: the catalogue, the user's purchases, and purchase flows answered unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/** Listeners hear back on the main thread, as from the library. */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public boolean isReady() {
        return ready;
    }

    /** Shows the store's purchase screen; the user's answer comes to the PurchasesUpdatedListener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        JSONObject product = PlayStore.catalogue().get(params.productId());
        if (product == null) {
            return result(BillingResponseCode.ITEM_UNAVAILABLE, "Item is not available: " + params.productId());
        }
        if (params.subscriptionUpdateParams == null && !owned(product.optString("type"), params.productId()).isEmpty()) {
            return result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned: " + params.productId());
        }
        PlayStore.Answer answer = PlayStore.answer;
        main.post(() -> {
            if (answer == PlayStore.Answer.CANCELED) {
                listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null);
            } else if (answer == PlayStore.Answer.UNPAID) {
                listener.onPurchasesUpdated(result(BillingResponseCode.ERROR, "Payment declined: the purchase was not paid"), null);
            } else {
                listener.onPurchasesUpdated(result(BillingResponseCode.OK, ""),
                        Collections.singletonList(buy(product, params, answer == PlayStore.Answer.PENDING)));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        try {
            for (String sku : params.skus) {
                JSONObject product = PlayStore.catalogue().get(sku);
                if (product != null && product.optString("type").equals(params.type)) {
                    details.add(new SkuDetails(product.toString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> details = new ArrayList<>();
        for (QueryProductDetailsParams.Product wanted : params.products) {
            JSONObject product = PlayStore.catalogue().get(wanted.productId);
            if (product != null && product.optString("type").equals(wanted.productType)) {
                details.add(new ProductDetails(product));
            }
        }
        main.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK, ""), details));
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener purchasesListener) {
        List<Purchase> purchases = owned(productType, null);
        main.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK, ""), purchases));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        queryPurchasesAsync(params.productType, purchasesListener);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean owned = stored(params.purchaseToken) != null;
        PlayStore.purchases(context).edit().remove(params.purchaseToken).apply();
        BillingResult result = owned ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener acknowledgeListener) {
        JSONObject purchase = stored(params.purchaseToken);
        BillingResult result = result(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        if (purchase != null) {
            try {
                PlayStore.purchases(context).edit().putString(params.purchaseToken, purchase.put("acknowledged", true).toString()).apply();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            result = result(BillingResponseCode.OK, "");
        }
        BillingResult answer = result;
        main.post(() -> acknowledgeListener.onAcknowledgePurchaseResponse(answer));
    }

    private Purchase buy(JSONObject product, BillingFlowParams params, boolean pending) {
        String token = UUID.randomUUID().toString();
        try {
            JSONObject purchase = new JSONObject()
                    .put("orderId", "GPA." + Math.abs(token.hashCode()))
                    .put("packageName", context.getPackageName())
                    .put("productId", product.optString("productId"))
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", pending ? 4 : 0)
                    .put("purchaseToken", token)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId)
                    .put("quantity", 1)
                    .put("acknowledged", false)
                    // a purchase of a licence tester's account, which pays nothing
                    .put("purchaseType", 0);
            SharedPreferences.Editor purchases = PlayStore.purchases(context).edit();
            if (params.subscriptionUpdateParams != null) {
                purchases.remove(params.subscriptionUpdateParams.oldPurchaseToken);
            }
            purchases.putString(token, purchase.toString()).apply();
            return PlayStore.purchase(purchase.toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's purchases of this product type (and product id, when given). */
    private List<Purchase> owned(String productType, String productId) {
        List<Purchase> owned = new ArrayList<>();
        try {
            for (Object json : PlayStore.purchases(context).getAll().values()) {
                Purchase purchase = PlayStore.purchase((String) json);
                String id = purchase.getProducts().get(0);
                JSONObject product = PlayStore.catalogue().get(id);
                if (product != null && product.optString("type").equals(productType) && (productId == null || productId.equals(id))) {
                    owned.add(purchase);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return owned;
    }

    private JSONObject stored(String token) {
        String json = PlayStore.purchases(context).getString(token, null);
        try {
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
