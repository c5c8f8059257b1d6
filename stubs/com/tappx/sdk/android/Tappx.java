// Stand-in for the Tappx SDK (ad SDK, not served here).
package com.tappx.sdk.android;

import android.content.Context;

public class Tappx {
    private static final PrivacyManager privacyManager = new PrivacyManager();

    public static PrivacyManager getPrivacyManager(Context context) {
        return privacyManager;
    }
}
