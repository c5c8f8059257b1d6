// Stand-in for the Tapjoy SDK's privacy policy (ad SDK, not served here): keeps what it is told.
package com.tapjoy;

public class TJPrivacyPolicy {
    public String usPrivacy;

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }
}
