/*
 * Expresses consent as a boolean "privacy.consent" entry in Unity Ads metadata, with true to allow
 * and false to prevent. Each call builds a new MetaData object, sets the flag and commits it. Any
 * Throwable is caught and logged.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import com.unity3d.ads.metadata.MetaData;

class UnityAdsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.unity3d.ads.metadata.MetaData";
    private static final String UNITY_PRIVACY_CONSENT = "privacy.consent";

    UnityAdsPrivacy(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            MetaData data = new MetaData(context);
            // set only stores the flag in this MetaData instance; commit() on the next line is
            // what passes it on to the SDK.
            data.set(UNITY_PRIVACY_CONSENT, true);
            data.commit();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MetaData data = new MetaData(context);
            data.set(UNITY_PRIVACY_CONSENT, false);
            data.commit();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
