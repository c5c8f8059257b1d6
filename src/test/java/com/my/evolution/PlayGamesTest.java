/*
 * Runs GameHelper sign-in and the Games achievement and leaderboard calls in Robolectric, with a
 * UnityPlayerActivity as host. createGameHelper wires a listener that adds "failed" or the
 * signed-in account name to `heard`. Because of that, the list records every sign-in outcome, in
 * order, across all helpers made in one test. signedIn runs a user sign-in and idles the main
 * looper, so the client is connected before it is used. screenText starts a Games screen intent
 * and builds the screen activity from the recorded intent to read the text it shows.
 */
package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesScreenActivity;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Play Games sign-in, achievements and leaderboard (J10-J12), called as MainActivity calls them
 * (createGameHelper, getGplusAuthorization, onStart, the achievement calls, submitScore and the
 * screens it opens for REQUEST_CONNECTED_OP).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayGamesTest {
    /**
     * Passed both to submitScore and to getLeaderboardIntent; the shown board line ends with it.
     */
    private static final String LEADERBOARD_ID = "CgkIv4_droAZEAIQCA";

    private Activity activity;
    /**
     * Shared by every helper made in one test; JUnit builds a new test instance, and so a new
     * list, for each test.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void start() {
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
    }

    private GameHelper createGameHelper() {
        final GameHelper helper = new GameHelper(UnityPlayer.currentActivity, 11);
        helper.enableDebugLog(true);
        // With connect-on-start, onStart tries a connection by itself; with no earlier sign-in
        // that attempt fails and the listener hears "failed".
        helper.setConnectOnStart(true);
        helper.setup(new GameHelper.GameHelperListener() {
            @Override
            public void onSignInFailed(boolean forgetLastUser) {
                heard.add("failed");
            }

            @Override
            public void onSignInSucceeded() {
                // Reading the account name needs a connected client; the first test shows it
                // throws once the connection is dropped.
                heard.add(Plus.AccountApi.getAccountName(helper.getApiClient()));
            }
        });
        return helper;
    }

    private GameHelper signedIn() {
        GameHelper helper = createGameHelper();
        helper.beginUserInitiatedSignIn();
        // The sign-in runs as main-looper work, so idling is what completes it before the helper
        // is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return helper;
    }

    /** Opens the screen as doShowAchievements and doShowLeaderboard do, and reads what it shows. */
    private String screenText(Intent screen) {
        // Starting for a result records the intent on the shadow, and the screen activity is then
        // launched from that recorded intent.
        activity.startActivityForResult(screen, 2001);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        GamesScreenActivity shown = Robolectric.buildActivity(GamesScreenActivity.class, started).setup().get();
        ViewGroup content = (ViewGroup) shown.findViewById(android.R.id.content);
        // Expects the screen's content to hold one TextView as its first child.
        return ((TextView) content.getChildAt(0)).getText().toString();
    }

    @Test
    public void userSignInReachesTheListenerAndLastsToTheNextStart() {
        GameHelper helper = createGameHelper();
        helper.onStart(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(helper.isSignedIn());

        helper.beginUserInitiatedSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(helper.isSignedIn());

        // A second helper signs in on onStart alone, showing that the earlier user sign-in
        // persists to the next start.
        GameHelper next = createGameHelper();
        next.onStart(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(next.isSignedIn());
        // Trace: "failed" from the first onStart, then the account name from the user sign-in,
        // then the account name again from next's onStart.
        assertEquals("[failed, " + LocalPlayer.ACCOUNT_NAME + ", " + LocalPlayer.ACCOUNT_NAME + "]", heard.toString());

        // a RECONNECT_REQUIRED result: the account is gone until the player signs in again
        next.setSignInCancelled();
        assertFalse(next.isSignedIn());
        try {
            Plus.AccountApi.getAccountName(next.getApiClient());
            fail("an account without a connection");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void achievementsAndScoresAreKeptAndShown() {
        GameHelper helper = signedIn();
        Games.Achievements.unlock(helper.getApiClient(), "first_steps");
        Games.Achievements.increment(helper.getApiClient(), "collector", 1);
        // Two increments of one step each leave "collector" at 2 steps, still locked.
        Games.Achievements.increment(helper.getApiClient(), "collector", 1);
        Games.Achievements.increment(helper.getApiClient(), "explorer", 1);
        // setSteps to 0 after an increment shows that explorer's count is replaced, not added to.
        Games.Achievements.setSteps(helper.getApiClient(), "explorer", 0);
        Games.Leaderboards.submitScore(helper.getApiClient(), LEADERBOARD_ID, 120);
        // The lower score of 80 does not replace the 120 already kept.
        Games.Leaderboards.submitScore(helper.getApiClient(), LEADERBOARD_ID, 80);

        // Reads the kept achievements through the activity, not through the API client.
        AchievementBuffer kept = Achievements.load(activity);
        assertEquals(3, kept.getCount());
        // In this test index 0 is collector, index 1 is explorer and index 2 is first_steps, which
        // is alphabetical by id.
        assertEquals(2, kept.get(0).getCurrentSteps());
        assertEquals(0, kept.get(1).getCurrentSteps());
        assertEquals(Achievement.STATE_UNLOCKED, kept.get(2).getState());

        String achievements = screenText(Games.Achievements.getAchievementsIntent(helper.getApiClient()));
        assertTrue(achievements, achievements.contains("first_steps: unlocked"));
        assertTrue(achievements, achievements.contains("collector: locked, steps 2"));
        String board = screenText(Games.Leaderboards.getLeaderboardIntent(helper.getApiClient(), LEADERBOARD_ID));
        // The board shows the best score, 120, at the end of its text.
        assertTrue(board, board.endsWith(LEADERBOARD_ID + ": 120"));
    }
}
