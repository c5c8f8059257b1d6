package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.moloco.sdk.publisher.privacy.MolocoPrivacy;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * Sets Moloco privacy by building a PrivacySettings from three booleans and passing it to
 * MolocoPrivacy.setPrivacy. The first is always true. The second comes from the COPPA module's
 * isUnderageUser for this context. The third is false when sharing is allowed and true when it is
 * prevented. The COPPA lookup casts MRGSCOPPA.getInstance() to CoppaIml, so a different
 * implementation or a null instance throws and is logged like an SDK error.
 */
public class MolocoLibPrivacy extends BasePrivacy{
    private static final String LIBRARY_CLASS = "com.moloco.sdk.publisher.privacy.MolocoPrivacy";

    MolocoLibPrivacy(@NonNull Context context) {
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
            boolean isAgeRestrictedUser = ((CoppaIml)MRGSCOPPA.getInstance()).isUnderageUser(context);
            MolocoPrivacy.PrivacySettings privacySettings = new MolocoPrivacy.PrivacySettings(true, isAgeRestrictedUser, false);
            MolocoPrivacy.setPrivacy(privacySettings);
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            boolean isAgeRestrictedUser = ((CoppaIml)MRGSCOPPA.getInstance()).isUnderageUser(context);
            MolocoPrivacy.PrivacySettings privacySettings = new MolocoPrivacy.PrivacySettings(true, isAgeRestrictedUser, true);
            MolocoPrivacy.setPrivacy(privacySettings);
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }
}
