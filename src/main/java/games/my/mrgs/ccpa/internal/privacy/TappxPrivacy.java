/*
 * Passes the US privacy opt-in or opt-out value to the privacy manager that Tappx returns for the
 * stored context. Every Throwable is caught and logged, so a missing or failing SDK never reaches
 * the caller.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import com.tappx.sdk.android.Tappx;

public class TappxPrivacy extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.tappx.sdk.android.Tappx";

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    TappxPrivacy(Context context) {
        super(context);
    }

    @Override
    public void allowShareData() {
        try {
            // A manager is requested on each call rather than cached, using the context kept by
            // BasePrivacy.
            Tappx.getPrivacyManager(context).setUSPrivacy(OPT_IN);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Tappx.getPrivacyManager(context).setUSPrivacy(OPT_OUT);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
