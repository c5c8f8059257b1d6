// Part of the Google Play services stand-in (the service can't be reached here): the one local
// test player that every sign-in gives, whether the player is signed in (kept in the app's
// preferences, so it lasts like the service's own sign-in), and the folder on the device's
// storage where the stand-ins keep the player's saves and files.
package com.google.android.gms.common;

import android.content.Context;

import java.io.File;

public final class LocalPlayer {
    public static final String ID = "local-player-1";
    public static final String DISPLAY_NAME = "Local Player";
    public static final String ACCOUNT_NAME = "local.player@localhost";

    private static final String PREFS = "gms_local_player";
    private static final String KEY_SIGNED_IN = "signed_in";

    private LocalPlayer() {
    }

    public static boolean isSignedIn(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_SIGNED_IN, false);
    }

    public static void setSignedIn(Context context, boolean signedIn) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_SIGNED_IN, signedIn).commit();
    }

    /** files/gms/NAME in the app's storage: "snapshots" for the saved games, "drive" for Drive. */
    public static File folder(Context context, String name) {
        return new File(new File(context.getFilesDir(), "gms"), name);
    }
}
