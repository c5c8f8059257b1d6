/*
 * Keeps the preference and compliance flags in MRGSCCPAState and pushes the preference to every
 * external SDK through PrivacyMediator. The constructor applies the stored preference at once, and
 * reset clears the state and applies it again. Compliance comes from the GDPR module's
 * checkCompliance. Its callback records whether the user is under CCPA, and after a non-null
 * result no further fetches are made.
 */
package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.ccpa.MRGSCCPA;
import games.my.mrgs.ccpa.internal.privacy.PrivacyMediator;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.gdpr.internal.ComplianceInfo;
import games.my.mrgs.gdpr.internal.GDPR;

public class MRGSCCPAImpl extends MRGSCCPA {

    private final MRGSCCPAState state;
    private final PrivacyMediator mediator;
    private final Context context;
    /**
     * Set only by onComplianceChanged after a non-null result; once true, fetchCountyIfNeeded
     * stops asking for as long as this object lives.
     */
    private volatile boolean isComplianceChecked = false;

    public MRGSCCPAImpl(@NonNull Context context) {
        // Uses the application context when there is one, so the long-lived singleton does not
        // hold on to the caller's own context.
        context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.context = context;
        state = new MRGSCCPAState(context);
        mediator = new PrivacyMediator(context);
        updateMediator(context);
    }

    /**
     * NOT_SHARING always disables every SDK and records that it did. Any other value re-enables
     * SDKs only when a previous run recorded them as disabled, so if nothing was disabled before,
     * no SDK is called.
     */
    private void updateMediator(Context context) {
        if (getCCPAUserPreference() == USER_PREFERENCE_NOT_SHARING) {
            Log.d("MRGSGDPR", "Disabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(true);
            mediator.preventShareData(context);
        } else if (state.hasDisabledExternalSDKs()){
            Log.d("MRGSGDPR", "Enabling all external SDKs CCPA settings");
            state.setDisabledExternalSDKs(false);
            mediator.allowShareData(context);
        }
    }

    @Override
    public boolean isUnderCCPA() {
        return state.isUnderCCPA();
    }

    @Override
    public int getCCPAUserPreference() {
        return state.getCCPAPreference();
    }

    @Override
    public void setCCPAUserPreference(@CCPAPreference int value) {
        // Stores the value and passes it on to the SDKs at once.
        state.setCCPAPreference(value);
        updateMediator(context);
    }

    public void fetchCountyIfNeeded(@NonNull Context context, @NonNull String projectId) {
        if (!isComplianceChecked) { // fetch if no value from server
            ((GDPR) MRGSGDPR.getInstance()).checkCompliance(context, projectId, this::onComplianceChanged);
        } else {
            Log.d("MRGSGDPR", "Skip fetch a country cause: User already under CCPA");
        }
    }

    private void onComplianceChanged(@Nullable ComplianceInfo complianceInfo) {
        // A null result leaves isComplianceChecked false, so a later fetchCountyIfNeeded call
        // tries again.
        if(complianceInfo != null) {
            isComplianceChecked = true;
            Log.d("MRGSGDPR", "isUnderCCPA: " + complianceInfo.isUnderCCPA());
            state.setUnderCCPA(complianceInfo.isUnderCCPA());
        }
    }

    public void reset(@NonNull Context context) {
        // Clears first so that updateMediator decides from the cleared preference rather than the
        // old one.
        state.clear();
        updateMediator(context);
    }
}
