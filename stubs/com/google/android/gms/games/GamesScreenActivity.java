// Part of the Google Play Games services stand-in (the service can't be reached here): the screen
// that the achievements and leaderboard intents open, a plain list of what the stand-in keeps for
// the local test player; without a signed-in player it ends with RESULT_RECONNECT_REQUIRED.
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;

public class GamesScreenActivity extends Activity {
    public static final String EXTRA_SCREEN = "screen";
    public static final String ACHIEVEMENTS = "achievements";
    public static final String LEADERBOARD = "leaderboard:";

    public static Intent intent(Context context, String screen) {
        return new Intent(context, GamesScreenActivity.class).putExtra(EXTRA_SCREEN, screen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!LocalPlayer.isSignedIn(this)) {
            // the player has left: the game has to sign in again
            setResult(GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED);
            finish();
            return;
        }
        String screen = String.valueOf(getIntent().getStringExtra(EXTRA_SCREEN));
        StringBuilder text = new StringBuilder(LocalPlayer.DISPLAY_NAME).append('\n');
        if (screen.startsWith(LEADERBOARD)) {
            String board = screen.substring(LEADERBOARD.length());
            Long best = Leaderboards.bestScore(this, board);
            text.append("Leaderboard ").append(board).append(": ").append(best == null ? "no score yet" : best);
        } else {
            AchievementBuffer buffer = Achievements.load(this);
            text.append("Achievements: ").append(buffer.getCount());
            for (int i = 0; i < buffer.getCount(); i++) {
                Achievement a = buffer.get(i);
                text.append('\n').append(a.getAchievementId()).append(": ")
                        .append(a.getState() == Achievement.STATE_UNLOCKED ? "unlocked" : "locked")
                        .append(", steps ").append(a.getCurrentSteps());
            }
        }
        TextView view = new TextView(this);
        view.setText(text);
        setContentView(view);
    }
}
