// Stand-in for the ironSource mediation SDK's integration check: logs that it ran.
package com.ironsource.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

public class IntegrationHelper {
    public static void validateIntegration(Activity activity) {
        Log.d("IntegrationHelper", "validateIntegration: ironSource stand-in, no ad networks");
    }
}
