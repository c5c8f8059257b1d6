/*
 * Passes the US privacy opt-in or opt-out value to Tapjoy's privacy policy object. Any Throwable,
 * including linkage errors when the Tapjoy classes are missing, is caught and reported through
 * logFailedCall.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import com.tapjoy.Tapjoy;

class TapJoyPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.tapjoy.Tapjoy";

    @Override
    String getLibraryName() {
        // Fully qualified name of the Tapjoy class this adapter calls directly.
        return LIBRARY_CLASS;
    }

    TapJoyPrivacy(Context context) {
        super(context);
    }

    @Override
    public void allowShareData() {
        try {
            Tapjoy.getPrivacyPolicy().setUSPrivacy(OPT_IN);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tapjoy.getPrivacyPolicy().setUSPrivacy(OPT_OUT);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
