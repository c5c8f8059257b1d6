// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap): listener of a PurchaseClient call.
package com.gaa.sdk.iap;

public interface IapResultListener {
    void onResponse(IapResult iapResult);
}
