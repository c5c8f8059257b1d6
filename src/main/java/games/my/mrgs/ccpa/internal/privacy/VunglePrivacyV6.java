/*
 * Drives the Vungle 6 CCPA API purely by reflection, so there is no compile-time dependency on
 * that SDK. It resolves the Consent enum by name and picks its OPTED_IN or OPTED_OUT constant. It
 * then calls the static updateCCPAStatus(Consent) method. ClassNotFoundException, a missing enum
 * constant or any other Throwable is caught and logged.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import games.my.mrgs.internal.MRGSReflection;

class VunglePrivacyV6 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.vungle.warren.Vungle";
    private static final String CONSENT_ENUM = "com.vungle.warren.Vungle$Consent";

    VunglePrivacyV6(Context context) {
        super(context);
    }

    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // The parameter type must be the Consent enum class itself, so that the reflective
            // lookup finds the updateCCPAStatus overload taking that enum.
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "updateCCPAStatus",
                new Class[]{Class.forName(CONSENT_ENUM)},
                getOptInSaleEnum());
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "updateCCPAStatus",
                new Class[]{Class.forName(CONSENT_ENUM)},
                getOptOutSaleEnum());
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }

    private Object getOptInSaleEnum() throws ClassNotFoundException {
        Class<?> enumClass = Class.forName(CONSENT_ENUM);
        // Enum.valueOf needs a raw Enum class here because the enum type is known only at run
        // time. It throws IllegalArgumentException if the constant is absent, and the callers
        // catch that.
        return Enum.valueOf((Class<Enum>) enumClass, "OPTED_IN");
    }

    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        Class<?> enumClass = Class.forName(CONSENT_ENUM);
        return Enum.valueOf((Class<Enum>) enumClass, "OPTED_OUT");
    }
}
