/*
 * Sets Mintegral's do-not-track status through reflection. The SDK object comes from the static
 * getMIntegralSDK factory method, and setDoNotTrackStatus(boolean) is then called on it. It passes
 * false when sharing is allowed and true when it is prevented. Using reflection means this adapter
 * needs no compile-time dependency on the SDK.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class MintegralPrivacy extends BasePrivacy{

    /**
     * The presence check uses this SDK class, while the calls go through the separate factory
     * class. If only this one resolves, the factory call throws and the failure is logged.
     */
    private static final String LIBRARY_CLASS = "com.mintegral.msdk.MIntegralSDK";

    private static final String MINTEGRAL_FACTORY_CLASS = "com.mintegral.msdk.out.MIntegralSDKFactory";

    MintegralPrivacy(@NonNull Context context) {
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
            Object sdkInstance = MRGSReflection.invokeStaticMethodWithResult(MINTEGRAL_FACTORY_CLASS, "getMIntegralSDK");
            MRGSReflection.invokeDynamicMethod(sdkInstance,
                    "setDoNotTrackStatus",new Class[] {boolean.class}, false);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Object sdkInstance = MRGSReflection.invokeStaticMethodWithResult(MINTEGRAL_FACTORY_CLASS, "getMIntegralSDK");
            MRGSReflection.invokeDynamicMethod(sdkInstance,
                    "setDoNotTrackStatus",new Class[] {boolean.class}, true);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }
}
