/*
 * Turns collected Huawei purchase records into PurchaseTransaction objects for the restore flow of
 * HuaweiBilling, reporting the list on both success and failure.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;

import java.util.List;

import org.json.JSONException;

class RestoreTransactionsCallback implements Collector.ResultCallback<List<PurchaseResultInfo>> {
    final HuaweiBilling owner;
    final List transactions;

    RestoreTransactionsCallback(HuaweiBilling owner, List transactions) {
        this.owner = owner;
        this.transactions = transactions;
    }

    @Override
    public void onSuccess(List<PurchaseResultInfo> result) {
        // Records that fail to parse are logged and skipped; the rest are still reported.
        for (PurchaseResultInfo item : result) {
            try {
                transactions.add(new PurchaseTransaction(item));
            } catch (JSONException ex) {
                MRGSLog.d("MRGSBilling restore transaction error: " + ex);
            }
        }
        owner.onTransactionsRestored(transactions);
    }

    @Override
    public void onFailed(MRGSError error) {
        MRGSLog.d("MRGSBilling restoreTransaction error, cause: " + error.getErrorText());
        // On failure the list is still passed on, possibly empty, so the restore gets an answer
        // either way.
        owner.onTransactionsRestored(transactions);
    }
}
