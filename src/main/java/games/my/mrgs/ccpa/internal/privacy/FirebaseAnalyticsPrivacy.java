/*
 * Controls Firebase Analytics through the allow_personalized_ads user property, set to the string
 * true or false. Allowing sharing also turns analytics collection on. Preventing it only sets the
 * property and does not change collection, so after an opt-out collection stays in whatever state
 * it was in.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

class FirebaseAnalyticsPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.firebase.analytics.FirebaseAnalytics";

    FirebaseAnalyticsPrivacy(@NonNull Context context) {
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
            FirebaseAnalytics.getInstance(context).setUserProperty("allow_personalized_ads", "true");
            FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(true);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            FirebaseAnalytics.getInstance(context).setUserProperty("allow_personalized_ads", "false");
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }
}
