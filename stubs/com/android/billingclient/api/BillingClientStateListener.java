// Stand-in for Play Billing Library 7 (com.android.billingclient.api), which needs the Play Store app.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);
    void onBillingServiceDisconnected();
}
