// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.Tasks;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The app's calls to HMS IAP, answered by the AppGallery stand-in (HuaweiStore). */
public final class IapClient {
    private final Context context;

    IapClient(Context context) {
        this.context = context;
    }

    public void enablePendingPurchase() {
    }

    /** The device's HUAWEI ID is signed in and its country supports IAP. */
    public Task<IsEnvReadyResult> isEnvReady(boolean supportPendingPurchase) {
        // Always succeeds here, ignoring its argument and whether anyone is signed in, unlike HMS
        // IAP, which fails with an IapApiException when no HUAWEI ID is signed in.
        return Tasks.fromResult(new IsEnvReadyResult(""));
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> products = new ArrayList<>();
        for (String id : req.getProductIds()) {
            JSONObject product = HuaweiStore.catalogue().get(id);
            if (product != null && product.optInt("priceType") == req.getPriceType()) {
                products.add(new ProductInfo(product));
            }
        }
        return Tasks.fromResult(new ProductInfoResult(products));
    }

    /** The payment screen (HuaweiPayActivity) for the product, as the status's resolution. */
    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        JSONObject product = HuaweiStore.catalogue().get(req.getProductId());
        if (product == null || product.optInt("priceType") != req.getPriceType()) {
            return Tasks.fromException(new IapApiException(new Status(HuaweiStore.ORDER_PRODUCT_NOT_EXIST, "The product doesn't exist")));
        }
        if (req.getPriceType() != 0 && !HuaweiStore.owned(context, req.getPriceType(), req.getProductId()).isEmpty()) {
            return Tasks.fromException(new IapApiException(new Status(HuaweiStore.ORDER_PRODUCT_OWNED, "The product is already owned")));
        }
        Intent pay = new Intent(context, HuaweiPayActivity.class).putExtra("productId", req.getProductId())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return Tasks.fromResult(new PurchaseIntentResult(new Status(0, "success", pay)));
    }

    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent intent) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        if (intent == null) {
            info.setReturnCode(-1);
            info.setErrMsg("no result");
            return info;
        }
        info.setReturnCode(intent.getIntExtra("returnCode", -1));
        info.setInAppPurchaseData(intent.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(intent.getStringExtra("inAppDataSignature"));
        info.setErrMsg(intent.getStringExtra("errMsg"));
        return info;
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        OwnedPurchasesResult result = new OwnedPurchasesResult();
        for (JSONObject purchase : HuaweiStore.owned(context, req.getPriceType(), null)) {
            String data = purchase.toString();
            result.add(purchase.optString("productId"), data, HuaweiStore.sign(data));
        }
        return Tasks.fromResult(result);
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        if (!HuaweiStore.consume(context, req.getPurchaseToken())) {
            return Tasks.fromException(new IapApiException(new Status(HuaweiStore.ORDER_PRODUCT_NOT_OWNED, "The user doesn't own this consumable")));
        }
        ConsumeOwnedPurchaseResult result = new ConsumeOwnedPurchaseResult();
        result.setStatus(Status.SUCCESS);
        return Tasks.fromResult(result);
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        // Gives an empty result with no screen to start, unlike HMS IAP, whose result opens its
        // subscription management or editing screen.
        return Tasks.fromResult(new StartIapActivityResult());
    }
}
