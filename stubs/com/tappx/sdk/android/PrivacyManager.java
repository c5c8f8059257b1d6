// Stand-in for the Tappx SDK's privacy manager (ad SDK, not served here): keeps what it is told.
package com.tappx.sdk.android;

public class PrivacyManager {
    public String usPrivacy;

    public void setUSPrivacy(String privacy) {
        usPrivacy = privacy;
    }
}
