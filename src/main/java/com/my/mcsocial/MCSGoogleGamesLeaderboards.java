package com.my.mcsocial;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * The leaderboards of the Google Play Games account captured at creation, like
 * MCSGoogleGamesAchievements.
 */
@SuppressWarnings( { "WeakerAccess", "unused" })
public class MCSGoogleGamesLeaderboards {
    private final Activity gamesActivity;
    private final GoogleSignInAccount signInAccount;

    MCSGoogleGamesLeaderboards(Activity gamesActivity, GoogleSignInAccount signInAccount) {
        this.gamesActivity = gamesActivity;
        this.signInAccount = signInAccount;
    }
}
