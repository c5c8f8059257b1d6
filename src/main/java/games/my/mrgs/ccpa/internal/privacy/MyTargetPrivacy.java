/*
 * Forwards the CCPA choice to myTarget's setCcpaUserConsent: true when sharing is allowed, false
 * when it is prevented. The SDK class is written fully qualified because this adapter has the same
 * simple name, MyTargetPrivacy.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

class MyTargetPrivacy extends BasePrivacy{

    private static final String LIBRARY_CLASS ="com.my.target.common.MyTargetPrivacy";

    MyTargetPrivacy(@NonNull Context context) {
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
            // Without the full package, MyTargetPrivacy would resolve to this adapter class, which
            // has no such static method.
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(true);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            com.my.target.common.MyTargetPrivacy.setCcpaUserConsent(false);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }
}
