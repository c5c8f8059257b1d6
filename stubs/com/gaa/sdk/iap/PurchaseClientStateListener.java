// Stand-in for the ONE store IAP SDK (com.gaa.sdk.iap): hears the connection to the store service.
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult iapResult);

    void onServiceDisconnected();
}
