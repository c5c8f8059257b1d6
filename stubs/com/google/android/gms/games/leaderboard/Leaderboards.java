// Stand-in for Google Play Games services v1 leaderboards (the service can't be reached here):
// the local test player's best (highest) score on each board is kept in the app's preferences;
// the board's screen is the stand-in's GamesScreenActivity.
package com.google.android.gms.games.leaderboard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesScreenActivity;

public final class Leaderboards {
    private static final String PREFS = "gms_leaderboards";

    public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
        return GamesScreenActivity.intent(client.connectedContext(), GamesScreenActivity.LEADERBOARD + leaderboardId);
    }

    public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
        SharedPreferences prefs = prefs(client.connectedContext());
        if (!prefs.contains(leaderboardId) || prefs.getLong(leaderboardId, 0) < score)
            prefs.edit().putLong(leaderboardId, score).commit();
    }

    /** The player's best score on the board, or null before the first one. */
    public static Long bestScore(Context context, String leaderboardId) {
        SharedPreferences prefs = prefs(context);
        return prefs.contains(leaderboardId) ? prefs.getLong(leaderboardId, 0) : null;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
