// Stand-in for the myTarget SDK's privacy settings (ad SDK, not served here): keeps what it is told.
package com.my.target.common;

public class MyTargetPrivacy {
    public static Boolean ccpaUserConsent;

    public static void setCcpaUserConsent(boolean consent) {
        ccpaUserConsent = consent;
    }
}
