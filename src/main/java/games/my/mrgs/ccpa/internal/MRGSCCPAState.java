package games.my.mrgs.ccpa.internal;

import android.content.Context;
import android.content.SharedPreferences;

import games.my.mrgs.ccpa.MRGSCCPA;

/**
 * The CCPA state, kept in the "mrgsccpa" preferences: whether the user is under CCPA, the user's
 * preference (share by default), and whether the external SDKs were last told not to share.
 */
class MRGSCCPAState {
    private static final String KEY_UNDER_CCPA = "under_ccpa";
    private static final String KEY_PREFERENCE = "ccpa_preference";
    private static final String KEY_DISABLED_SDKS = "disabled_external_sdks";

    private final SharedPreferences prefs;

    MRGSCCPAState(Context context) {
        prefs = context.getSharedPreferences("mrgsccpa", Context.MODE_PRIVATE);
    }

    boolean isUnderCCPA() {
        return prefs.getBoolean(KEY_UNDER_CCPA, false);
    }

    void setUnderCCPA(boolean value) {
        prefs.edit().putBoolean(KEY_UNDER_CCPA, value).apply();
    }

    int getCCPAPreference() {
        return prefs.getInt(KEY_PREFERENCE, MRGSCCPA.USER_PREFERENCE_SHARE);
    }

    void setCCPAPreference(int value) {
        prefs.edit().putInt(KEY_PREFERENCE, value).apply();
    }

    boolean hasDisabledExternalSDKs() {
        return prefs.getBoolean(KEY_DISABLED_SDKS, false);
    }

    void setDisabledExternalSDKs(boolean value) {
        prefs.edit().putBoolean(KEY_DISABLED_SDKS, value).apply();
    }

    /**
     * Forgets the user's answers (preference and CCPA flag); what the SDKs were told stays, so that
     * a reset can tell them to share again.
     */
    void clear() {
        prefs.edit().remove(KEY_UNDER_CCPA).remove(KEY_PREFERENCE).apply();
    }
}
