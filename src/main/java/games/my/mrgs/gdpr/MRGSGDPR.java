/*
 * Declares the public GDPR surface as an abstract class whose one piece of concrete behaviour is
 * the lazily created shared instance, a games.my.mrgs.gdpr.internal.GDPR. Its abstract methods
 * cover setup and options, the show query and the show calls, the stored answer, the
 * localizations, the CCPA preference and a reset. Several are marked deprecated. Outcomes of a
 * show arrive either through OnShowListener or through a callback passed to showAgreement.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The GDPR agreement: whether the user must be asked, the agreement dialog, the stored answer and
 * the CCPA preference. One process-wide object, created on first use.
 */
public abstract class MRGSGDPR {

    /**
     * Volatile so a thread that sees a non-null reference also sees the GDPR object fully
     * constructed.
     */
    private static volatile MRGSGDPR instance;

    public static MRGSGDPR getInstance() {
        // Reading the field into a local means the usual path, once the object exists, makes a
        // single volatile read and takes no lock.
        MRGSGDPR localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGDPR.class) {
                // Re-read under the lock: two threads may both have seen null above, and only the
                // first to enter creates the object, so the second returns that same one.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GDPR();
                }
            }
        }
        return localInstance;
    }

    public abstract void setup(Context context, String projectId, String projectSecret);

    @Deprecated
    public abstract void setPublisherUpdateFile(String fileName);

    public abstract void onlyEU(boolean value);

    @Deprecated
    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    public abstract void setOnShowListener(OnShowListener listener);

    @Deprecated
    public abstract void setBackgroundColor(int red, int green, int blue);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue, float alpha);

    @Deprecated
    public abstract void setUseWebViewForExternalLinks(boolean value);

    @Deprecated
    public abstract void withAdvertising(boolean value);

    @Deprecated
    public abstract void enableAutomaticCOPPAFlow(String appId, String appSecret);

    @Deprecated
    public abstract int getAgreementTime(Context context);

    @Deprecated
    public abstract int getAgreedVersion(Context context);

    /**
     * ComplianceCenter.getAcceptedAgreement builds this same type and gives null before any
     * acceptance.
     */
    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(Context context);

    @Deprecated
    public abstract void setLocalizationLanguage(String language);

    @Deprecated
    public abstract List<String> getSupportedLocalizations(Context context);

    public abstract List<MRGSGDPRLocalization> getLocalizations(Context context);

    public abstract void openLinkInWebView(Context context, String title, String url);

    @Deprecated
    public abstract void checkIfUserGetsUnderGDPR(Activity activity, String projectId, MRGSGDPRAsyncStatus callback);

    @Deprecated
    public abstract void shouldShowGDPR(Activity activity, String appId, boolean isEUOnly, MRGSGDPRAsyncStatus callback);

    /**
     * The callback receives an MRGSGDPRShowReason, NONE when nothing needs showing, together with
     * an MRGSGDPRAgreement naming the regulation.
     */
    public abstract void shouldShowAgreement(Activity activity, BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> callback);

    @Deprecated
    public abstract void showDefaultAgreementAtActivity(Activity activity, String appId);

    @Deprecated
    public abstract void showAgreementAtActivity(Activity activity, String appId, String filePath);

    /**
     * The four showAgreement overloads differ only in whether they take MRGSGDPRShowParams and
     * whether they take a callback receiving an MRGSGDRPShowResult and an MRGSError.
     */
    public abstract void showAgreement(Activity activity);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params);

    public abstract void showAgreement(Activity activity, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    @Deprecated
    public abstract void setUserHasAcceptedAgreement(Context context, boolean advertising, boolean fromDialog, String appId);

    public abstract void onAgreementAccepted(Context context, boolean withAdvertising);

    public abstract boolean shouldShowCCPAButton(Activity activity);

    public abstract int getCurrentCCPAUserPreference(Activity activity);

    public abstract void setUserChangedCCPAPreferences(Activity activity, int preference);

    public abstract void resetModule(Context context);

    /** The deprecated listener: the user accepted (or needs no agreement), or the agreement failed. */
    public interface MRGSGDPRDelegate {
        void userHasAcceptedGDPR(boolean needReward);

        void errorShowingAgreement();
    }

    /**
     * Splits the show outcome across two methods: the MRGSGDRPShowResult goes to one, an MRGSError
     * to the other.
     */
    public interface OnShowListener {
        void onAgreementAccepted(MRGSGDRPShowResult result);

        void onAgreementError(MRGSError error);
    }

    /**
     * Carries the single boolean answer of the deprecated checks checkIfUserGetsUnderGDPR and
     * shouldShowGDPR.
     */
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }
}
