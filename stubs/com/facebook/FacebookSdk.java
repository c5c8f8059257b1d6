// Stand-in for the Facebook SDK's FacebookSdk: only the data-processing setter that the CCPA code
// calls; it keeps the options it is given.
package com.facebook;

public final class FacebookSdk {
    private static String[] dataProcessingOptions = new String[0];

    private FacebookSdk() {
    }

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
    }
}
