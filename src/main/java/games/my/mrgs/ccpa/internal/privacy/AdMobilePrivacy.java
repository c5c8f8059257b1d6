/*
 * Applies the CCPA choice for the Google Mobile Ads SDK without calling it. It writes
 * BasePrivacy's OPT_IN or OPT_OUT string under the key IABUSPrivacy_String in the app's default
 * SharedPreferences. Presence is detected through the AdRequest class name.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

class AdMobilePrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.google.android.gms.ads.AdRequest";

    AdMobilePrivacy(@NonNull Context context) {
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
            // apply() commits in the background, so success is logged once the edit is queued, not
            // once it reaches disk.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("IABUSPrivacy_String", OPT_IN).apply();
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("IABUSPrivacy_String", OPT_OUT).apply();
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }


}
