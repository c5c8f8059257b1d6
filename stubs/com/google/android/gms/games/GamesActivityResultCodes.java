// Stand-in for Google Play Games services v1 (the service can't be reached here): the result a
// games screen gives when the player has to sign in again.
package com.google.android.gms.games;

import android.app.Activity;

public final class GamesActivityResultCodes {
    public static final int RESULT_RECONNECT_REQUIRED = Activity.RESULT_FIRST_USER + 10000;

    private GamesActivityResultCodes() {
    }
}
