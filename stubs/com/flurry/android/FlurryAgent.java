// Stand-in for the Flurry SDK (analytics SDK, not served here): keeps what it is told.
package com.flurry.android;

public class FlurryAgent {
    public static Boolean dataSaleOptOut;

    public static void setDataSaleOptOut(boolean optOut) {
        dataSaleOptOut = optOut;
    }
}
