/*
 * Sets Chartboost's CCPA consent entirely through reflection, so it compiles without this SDK
 * layout on the classpath. Each call looks up the consent enum constant by name and wraps it in a
 * CCPA model object. It then calls Chartboost.addDataUseConsent(Context, DataUseConsent) with that
 * object. Any failed lookup, constructor or invocation is caught and logged as a failed call.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

class ChartboostPrivacyV8 extends BasePrivacy {

    private static final String LIBRARY_CLASS = "com.chartboost.sdk.Chartboost";

    /**
     * Uses the capitalised Privacy package segment; ChartboostPrivacyV9 compiles against the
     * lower-case privacy package, so the two adapters target different layouts.
     */
    private static final String CCPA_CLASS = "com.chartboost.sdk.Privacy.model.CCPA";

    /**
     * The $ gives the binary name of the nested CCPA_CONSENT enum inside CCPA, the form
     * Class.forName needs.
     */
    private static final String CONSENT_ENUM = "com.chartboost.sdk.Privacy.model.CCPA$CCPA_CONSENT";

    private static final String DATA_USE_CONSENT_CLASS = "com.chartboost.sdk.Privacy.model.DataUseConsent";

    ChartboostPrivacyV8(@NonNull Context context) {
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
            Class<?> clazz = Class.forName(DATA_USE_CONSENT_CLASS);
            // The parameter types name Context and the declared DataUseConsent type, which selects
            // addDataUseConsent by its signature rather than by the runtime CCPA class.
            Class<?>[] args = new Class<?>[] { Context.class, clazz };

            Object dataUseConsentObject = getDataUseConsentObject(getOptInSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", args, context, dataUseConsentObject);

            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            Class<?> clazz = Class.forName(DATA_USE_CONSENT_CLASS);
            Class<?>[] args = new Class<?>[] { Context.class, clazz };

            Object dataUseConsentObject = getDataUseConsentObject(getOptOutSaleEnum());
            MRGSReflection.invokeStaticMethod(LIBRARY_CLASS, "addDataUseConsent", args, context, dataUseConsentObject);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }

    @NonNull
    private Object getOptInSaleEnum() throws ClassNotFoundException {
        // Enum.valueOf throws if OPT_IN_SALE is absent; the caller's Throwable catch turns that
        // into a logged failure.
        return Enum.valueOf((Class<Enum>) Class.forName(CONSENT_ENUM), "OPT_IN_SALE");
    }

    @NonNull
    private Object getOptOutSaleEnum() throws ClassNotFoundException {
        return Enum.valueOf((Class<Enum>) Class.forName(CONSENT_ENUM), "OPT_OUT_SALE");
    }

    @NonNull
    private Object getDataUseConsentObject(@NonNull Object consent) throws ClassNotFoundException {
        return MRGSReflection.createInstance(CCPA_CLASS,
                new Class[] { Class.forName(CONSENT_ENUM) },
                consent).getOriginalInstance();
    }
}
