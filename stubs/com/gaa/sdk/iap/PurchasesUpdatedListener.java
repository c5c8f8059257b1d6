// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap): listener of a PurchaseClient call.
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult iapResult, List<PurchaseData> purchases);
}
