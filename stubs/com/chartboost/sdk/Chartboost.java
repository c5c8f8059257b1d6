// Stand-in for the Chartboost 9 SDK (ad SDK, not served here): keeps the consent it is given.
package com.chartboost.sdk;

import android.content.Context;

import com.chartboost.sdk.privacy.model.DataUseConsent;

public class Chartboost {
    public static DataUseConsent dataUseConsent;

    public static void addDataUseConsent(Context context, DataUseConsent consent) {
        dataUseConsent = consent;
    }
}
