// Stand-in for Google Play Games services v1 achievements (the service can't be reached here):
// the local test player's achievements are kept in the app's preferences (an achievement is
// known from its first use; its steps and whether it is unlocked); the achievements screen is the
// stand-in's GamesScreenActivity.
package com.google.android.gms.games.achievement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GamesScreenActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public final class Achievements {
    private static final String PREFS = "gms_achievements";
    private static final String STATE = "/state";
    private static final String STEPS = "/steps";

    public Intent getAchievementsIntent(GoogleApiClient client) {
        return GamesScreenActivity.intent(client.connectedContext(), GamesScreenActivity.ACHIEVEMENTS);
    }

    public void unlock(GoogleApiClient client, String id) {
        unlock(client.connectedContext(), id);
    }

    public void increment(GoogleApiClient client, String id, int numSteps) {
        increment(client.connectedContext(), id, numSteps);
    }

    public void setSteps(GoogleApiClient client, String id, int numSteps) {
        setSteps(client.connectedContext(), id, numSteps);
    }

    public static void unlock(Context context, String id) {
        prefs(context).edit().putInt(id + STATE, Achievement.STATE_UNLOCKED).commit();
    }

    public static void reveal(Context context, String id) {
        SharedPreferences prefs = prefs(context);
        if (!prefs.contains(id + STATE))
            prefs.edit().putInt(id + STATE, Achievement.STATE_REVEALED).commit();
    }

    public static void increment(Context context, String id, int numSteps) {
        setSteps(context, id, prefs(context).getInt(id + STEPS, 0) + numSteps);
    }

    public static void setSteps(Context context, String id, int numSteps) {
        reveal(context, id);
        prefs(context).edit().putInt(id + STEPS, numSteps).commit();
    }

    /** Every achievement the player has used, by id. */
    public static AchievementBuffer load(Context context) {
        SharedPreferences prefs = prefs(context);
        List<Achievement> list = new ArrayList<>();
        for (String key : new TreeSet<>(prefs.getAll().keySet())) {
            if (key.endsWith(STATE)) {
                String id = key.substring(0, key.length() - STATE.length());
                list.add(new Achievement(id, prefs.getInt(key, Achievement.STATE_REVEALED), prefs.getInt(id + STEPS, 0)));
            }
        }
        return new AchievementBuffer(list);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
