/*
 * Maps the CCPA choice onto AppLovin's do-not-sell flag: allowing sharing passes false and
 * preventing it passes true. Any Throwable, including a class missing at runtime, is caught and
 * logged, so one absent SDK cannot break the calls to the others.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.applovin.sdk.AppLovinPrivacySettings;

class AppLovinPrivacy extends BasePrivacy{

    /**
     * Used only for the reflective presence check, so it must match a class that really ships in
     * the SDK.
     */
    private static final String LIBRARY_CLASS = "com.applovin.sdk.AppLovinPrivacySettings";

    AppLovinPrivacy(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            AppLovinPrivacySettings.setDoNotSell(false, context);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            AppLovinPrivacySettings.setDoNotSell(true, context);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }
}
