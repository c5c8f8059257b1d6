// Stand-in for the Amazon Appstore IAP SDK (com.amazon.device.iap), which needs the Amazon Appstore.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** The app's calls to the Appstore; each answer reaches the registered listener on the main thread. */
public final class PurchasingService {
    private static PurchasingListener listener;
    private static Context context;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener listener) {
        PurchasingService.context = context.getApplicationContext();
        PurchasingService.listener = listener;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<>();
        Set<String> unavailable = new HashSet<>();
        for (String sku : skus) {
            Product product = Appstore.product(sku);
            if (product != null) {
                products.put(sku, product);
            } else {
                unavailable.add(sku);
            }
        }
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products, unavailable)));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        UserData user = Appstore.user(context);
        answer(() -> listener.onPurchaseResponse(Appstore.purchase(id, user, sku)));
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        UserData user = Appstore.user(context);
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id,
                PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, user, Appstore.receipts(user.getUserId()))));
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
        if (result == FulfillmentResult.FULFILLED) {
            Appstore.fulfil(receiptId);
        }
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
