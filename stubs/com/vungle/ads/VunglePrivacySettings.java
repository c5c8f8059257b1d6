// Stand-in for the Vungle 7 SDK's privacy settings (ad SDK, not served here): keeps what it is told.
package com.vungle.ads;

public class VunglePrivacySettings {
    public static Boolean ccpaStatus;

    public static void setCCPAStatus(boolean optedIn) {
        ccpaStatus = optedIn;
    }
}
