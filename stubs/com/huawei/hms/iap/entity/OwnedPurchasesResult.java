// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.iap.entity;

import com.huawei.hms.support.api.client.Result;

import java.util.ArrayList;
import java.util.List;

/** The owned purchases: data, signature and product id lists, index by index. */
public final class OwnedPurchasesResult extends Result {
    private final List<String> inAppPurchaseDataList = new ArrayList<>();
    private final List<String> inAppSignature = new ArrayList<>();
    private final List<String> itemList = new ArrayList<>();

    public void add(String productId, String data, String signature) {
        itemList.add(productId);
        inAppPurchaseDataList.add(data);
        inAppSignature.add(signature);
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }

    public List<String> getItemList() {
        return itemList;
    }
}
