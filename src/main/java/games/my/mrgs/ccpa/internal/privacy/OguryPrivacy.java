/*
 * Applies the choice for Ogury exactly as AdMobilePrivacy does, by writing OPT_IN or OPT_OUT under
 * IABUSPrivacy_String in the default SharedPreferences. Only the presence check differs, using the
 * Ogury class. When both SDKs are present, both adapters write the same key with the same value,
 * so the order they run in does not matter.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public class OguryPrivacy extends BasePrivacy{
    private static final String LIBRARY_CLASS = "com.ogury.sdk.Ogury";

    OguryPrivacy(@NonNull Context context) {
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
