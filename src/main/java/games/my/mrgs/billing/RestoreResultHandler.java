/*
 * Feeds restored purchases into HuaweiBilling's restore countdown and purchase path, ending the
 * restore at once when there is nothing to process.
 */
package games.my.mrgs.billing;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

class RestoreResultHandler implements HuaweiBilling.RestoreTransactionsTask.RestoreResultListener {
    final HuaweiBilling billing;

    RestoreResultHandler(HuaweiBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onPurchasesLoaded(List<PurchaseResultInfo> purchases) {
        billing.restoredPurchases.addAll(purchases);
        // With no purchases, no notification would drain the queue, so completion is reported
        // here.
        if (billing.restoredPurchases.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            billing.restoreRunning = false;
            billing.notifyRestoreCompleted();
        } else {
            for (PurchaseResultInfo purchaseResultInfo : billing.restoredPurchases) {
                billing.proceedPurchase(purchaseResultInfo);
            }
        }
    }

    @Override
    public void onError(MRGSError error) {
        // Only the flag is cleared; the delegate gets no completion call.
        billing.restoreRunning = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }
}
