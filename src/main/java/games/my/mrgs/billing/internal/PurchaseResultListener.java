/*
 * Callback for a purchase's result code and Huawei result data.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

public interface PurchaseResultListener {
    void onPurchaseResult(int resultCode, PurchaseResultInfo data);
}
