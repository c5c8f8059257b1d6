/*
 * Sets the do-not-track status of the Mintegral SDK of the MBridge packages through reflection, as
 * MintegralPrivacy does for the older packages: false when sharing is allowed, true when it is
 * prevented.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class MintegralPrivacyV2 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.mbridge.msdk.MBridgeSDK";

    private static final String MINTEGRAL_FACTORY_CLASS = "com.mbridge.msdk.out.MBridgeSDKFactory";

    MintegralPrivacyV2(@NonNull Context context) {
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
            Object sdkInstance = MRGSReflection.invokeStaticMethodWithResult(MINTEGRAL_FACTORY_CLASS, "getMBridgeSDK");
            MRGSReflection.invokeDynamicMethod(sdkInstance, "setDoNotTrackStatus", new Class[] {boolean.class}, false);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Object sdkInstance = MRGSReflection.invokeStaticMethodWithResult(MINTEGRAL_FACTORY_CLASS, "getMBridgeSDK");
            MRGSReflection.invokeDynamicMethod(sdkInstance, "setDoNotTrackStatus", new Class[] {boolean.class}, true);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }
}
