// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap): listener of a PurchaseClient call.
package com.gaa.sdk.iap;

public interface ConsumeListener {
    void onConsumeResponse(IapResult iapResult, PurchaseData purchaseData);
}
