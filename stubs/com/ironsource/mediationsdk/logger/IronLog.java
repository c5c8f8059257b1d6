// Stand-in for the ironSource mediation SDK's logger: writes to logcat under the log's name.
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public enum IronLog {
    INTERNAL;

    public void verbose(String message) {
        Log.v("IronLog." + name(), message);
    }
}
