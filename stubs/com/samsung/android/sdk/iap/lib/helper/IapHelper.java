// Stand-in for the Samsung IAP SDK (com.samsung.android.sdk.iap.lib), which needs the Galaxy Store.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.GalaxyStore;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;

/** The app's calls to the Galaxy Store; each answer reaches its listener on the main thread. */
public final class IapHelper {
    private static final ErrorVo NONE = new ErrorVo(0, "");
    private static IapHelper instance;

    private final Context context;
    private HelperDefine.OperationMode operationMode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;

    private IapHelper(Context context) {
        this.context = context;
    }

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new IapHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Kept only: a payment here is unpaid in every mode. */
    public void setOperationMode(HelperDefine.OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    /** itemIds: comma-separated, or "" for all the app's items. */
    public void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> products = new ArrayList<>();
        for (JSONObject item : GalaxyStore.catalogue().values()) {
            if (itemIds.isEmpty() || Arrays.asList(itemIds.split(",")).contains(item.optString("mItemId"))) {
                products.add(new ProductVo(item));
            }
        }
        answer(() -> listener.onGetProducts(NONE, products));
    }

    public void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        answer(() -> {
            try {
                Object purchase = GalaxyStore.pay(context, itemId, passThroughParam);
                if (purchase instanceof JSONObject) {
                    listener.onPayment(NONE, new PurchaseVo((JSONObject) purchase));
                } else {
                    listener.onPayment(new ErrorVo((Integer) purchase, "The payment was not completed."), null);
                }
            } catch (Exception e) {
                listener.onPayment(new ErrorVo(GalaxyStore.IAP_ERROR_COMMON, e.toString()), null);
            }
        });
    }

    /** productType: "item", "subscription" or "all". */
    public void getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> owned = new ArrayList<>();
        for (JSONObject purchase : GalaxyStore.owned(context, null)) {
            if (productType.equals("all") || productType.equals(purchase.optString("mType"))) {
                owned.add(new OwnedProductVo(purchase));
            }
        }
        answer(() -> listener.onGetOwnedProducts(NONE, owned));
    }

    /** purchaseIds: comma-separated. */
    public void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        answer(() -> {
            ArrayList<ConsumeVo> consumed = new ArrayList<>();
            try {
                for (String purchaseId : purchaseIds.split(",")) {
                    boolean done = GalaxyStore.consume(context, purchaseId);
                    consumed.add(new ConsumeVo(new JSONObject().put("mPurchaseId", purchaseId).put("mStatusCode", done ? 0 : 1)));
                }
                listener.onConsumePurchasedItems(NONE, consumed);
            } catch (Exception e) {
                listener.onConsumePurchasedItems(new ErrorVo(GalaxyStore.IAP_ERROR_COMMON, e.toString()), null);
            }
        });
    }

    private static void answer(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
