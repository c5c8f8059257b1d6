// Stand-in for the Moloco SDK's privacy settings (ad SDK, not served here): keeps what it is told.
package com.moloco.sdk.publisher.privacy;

public class MolocoPrivacy {
    public static PrivacySettings privacySettings;

    public static void setPrivacy(PrivacySettings settings) {
        privacySettings = settings;
    }

    public static class PrivacySettings {
        public final Boolean isUserConsent;
        public final Boolean isAgeRestrictedUser;
        public final Boolean isDoNotSell;

        public PrivacySettings(Boolean isUserConsent, Boolean isAgeRestrictedUser, Boolean isDoNotSell) {
            this.isUserConsent = isUserConsent;
            this.isAgeRestrictedUser = isAgeRestrictedUser;
            this.isDoNotSell = isDoNotSell;
        }
    }
}
