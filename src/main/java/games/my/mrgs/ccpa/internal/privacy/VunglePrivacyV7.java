/*
 * Maps opt-in and opt-out onto the boolean CCPA status of the Vungle 7 privacy settings, with true
 * to allow and false to prevent. Unlike the V6 adapter, it calls the SDK directly and catches any
 * Throwable.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import com.vungle.ads.VunglePrivacySettings;

class VunglePrivacyV7 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.vungle.ads.VunglePrivacySettings";

    VunglePrivacyV7(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // true marks the user as opted in to data sale or sharing; preventShareData passes
            // false.
            VunglePrivacySettings.setCCPAStatus(true);
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            VunglePrivacySettings.setCCPAStatus(false);
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
