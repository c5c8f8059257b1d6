/*
 * Queues the owned purchases of a restore on the billing owner and replays each through
 * handlePurchase. The owner polls one entry per finished purchase and reports completion once the
 * queue empties.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.internal.Collector;
import games.my.mrgs.billing.internal.PurchaseRecord;

import java.util.List;

class RestoreResultCallback implements Collector.ResultCallback<List<PurchaseRecord>> {

    final FacebookCloudBilling owner;

    RestoreResultCallback(FacebookCloudBilling owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(List<PurchaseRecord> result) {
        this.owner.restoredPurchases.addAll(result);
        if (this.owner.restoredPurchases.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            this.owner.restoreRunning = false;
            this.owner.notifyRestoreCompleted();
        } else {
            for(PurchaseRecord purchase : this.owner.restoredPurchases) {
                this.owner.handlePurchase(purchase);
            }
        }
    }

    @Override
    public void onFailed(MRGSError error) {
        // A failure only clears the running flag; the delegate gets no completion notice.
        this.owner.restoreRunning = false;
        MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
    }
}
