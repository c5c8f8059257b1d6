/*
 * Passes the CCPA choice to the Facebook SDK as data processing options. Allowing sharing sends an
 * empty array; preventing it sends a one-option array plus two integer arguments. Errors are
 * caught and logged like in every other adapter.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.facebook.FacebookSdk;

class FacebookPrivacy extends BasePrivacy{

    private static final String LIBRARY_CLASS = "com.facebook.FacebookSdk";

    FacebookPrivacy(@NonNull Context context) {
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
            FacebookSdk.setDataProcessingOptions(new String[] {});
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            FacebookSdk.setDataProcessingOptions(new String[] { "LDU" }, 1, 1000);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

}
