// Stand-in for the Fyber Marketplace SDK (ad SDK, not served here): keeps what it is told.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {
    public static String usPrivacyString;

    public static void setUSPrivacyString(String privacyString) {
        usPrivacyString = privacyString;
    }
}
