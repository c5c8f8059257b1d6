// Stand-in for the AppsFlyer SDK (analytics SDK, not served here): keeps what it is told.
package com.appsflyer;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public boolean sharingFilteredForAllPartners;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setSharingFilterForAllPartners() {
        sharingFilteredForAllPartners = true;
    }
}
