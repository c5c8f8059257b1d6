/*
 * Gathers owned Huawei purchases by asking for price types 0, 1 and 2 in turn, each request
 * started from the success of the one before. Each response's data strings and signatures are
 * paired into PurchaseResultInfo objects in one growing list, which goes to onSuccess after type
 * 2.
 */
package games.my.mrgs.billing.internal;

import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.billing.MRGSBillingError;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the user's owned Huawei purchases of every price type (0, 1, 2), one after another; the
 * first failure ends the load.
 */
final class PurchasesCollector implements Collector<List<PurchaseResultInfo>> {
    private final IapClient iapClient;

    PurchasesCollector(IapClient iapClient) {
        this.iapClient = iapClient;
    }

    @Override
    public void collect(ResultCallback<List<PurchaseResultInfo>> callback) {
        query(0, new ArrayList<>(), callback);
    }

    private void query(int priceType, List<PurchaseResultInfo> purchases, ResultCallback<List<PurchaseResultInfo>> callback) {
        // Moving past type 2 ends the chain.
        if (priceType > 2) {
            callback.onSuccess(purchases);
            return;
        }
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(priceType);
        iapClient.obtainOwnedPurchases(req)
                .addOnSuccessListener(result -> {
                    // Entry i of the data list is paired with entry i of the signature list.
                    for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                        PurchaseResultInfo purchase = new PurchaseResultInfo();
                        purchase.setInAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                        purchase.setInAppDataSignature(result.getInAppSignature().get(i));
                        purchases.add(purchase);
                    }
                    query(priceType + 1, purchases, callback);
                })
                .addOnFailureListener(e -> callback.onFailed(MRGSBillingError.huawei(1, e.getMessage())));
    }
}
