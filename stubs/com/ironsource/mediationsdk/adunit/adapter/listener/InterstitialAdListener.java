// Stand-in for the ironSource mediation SDK's custom interstitial listener.
package com.ironsource.mediationsdk.adunit.adapter.listener;

import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;

public interface InterstitialAdListener {
    void onAdLoadSuccess();
    void onAdLoadFailed(AdapterErrorType type, int errorCode, String errorMessage);
    void onAdOpened();
    void onAdShowFailed(int errorCode, String errorMessage);
    void onAdClosed();
}
