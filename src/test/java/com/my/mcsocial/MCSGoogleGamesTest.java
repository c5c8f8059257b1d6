/*
 * Drives the Google Play Games wrapper the way an app does: the shared instance is attached to the
 * activity, MCSocial is initialised and the lifecycle is told about the activity. Login starts a
 * sign-in activity. signInScreen plays that screen and hands its result back through
 * MCSLifecycle.onActivityResult, and callbacks then run when the main looper idles. Successes are
 * appended to one list in the order they arrive, and the last error is kept in one field, so tests
 * read results by index. The tests cover login, user data, achievements, silent re-login, logout,
 * a canceled sign-in and the device's Google accounts.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.SignInActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Google Play Games as MainActivity and MyComStorage reach it: attach, MCSocial.init, lifecycle. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCSGoogleGamesTest {
    private Activity activity;
    private MCSGoogleGames games;
    /**
     * Every success is appended here, so indexes follow the order the callbacks ran; in tests that
     * log in first, index 0 holds the login.
     */
    private final List<Object> results = new ArrayList<Object>();
    private MCSocialException error;

    private final MCSocial.LoginCallback loginCallback = new MCSocial.LoginCallback() {
        public void onSuccess(MCSocial social) {
            results.add(social);
        }

        public void onError(MCSocial social, MCSocialException e) {
            error = e;
        }
    };

    private final MCSGoogleGamesAchievements.AchievementCallback achievementCallback = new MCSGoogleGamesAchievements.AchievementCallback() {
        public void onSuccess(String achievementId) {
            results.add(achievementId);
        }

        public void onError(String achievementId, MCSocialException e) {
            error = e;
        }
    };

    @Before
    public void init() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        games = MCSGoogleGames.instance();
        games.attachGameActivity(activity);
        MCSocial.init(RuntimeEnvironment.getApplication());
        MCSLifecycle.onCreate(activity);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the sign-in screen that the login starts, and hands its result on as MainActivity does. */
    private void signInScreen(boolean signIn) {
        // The intent that login started is taken from the activity. A real SignInActivity is built
        // from it, so the result intent handed back is the one that screen produces.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Intent data = null;
        if (signIn) {
            Activity screen = Robolectric.buildActivity(SignInActivity.class, started).create().get();
            data = shadowOf(screen).getResultIntent();
        }
        // The result is delivered with request code 9001. A canceled screen passes no data.
        MCSLifecycle.onActivityResult(activity, 9001, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        idle();
    }

    @Test
    public void loginGivesTokenUserAndAchievements() {
        assertFalse(games.isLoggedIn());
        games.login(loginCallback);
        idle();
        signInScreen(true);
        assertEquals(games, results.get(0));
        assertTrue(games.isLoggedIn());
        // the ID token asked for the client id of the settings file
        assertEquals("idtoken.local-player-1.YOUR_GOOGLE_GAMES_CLIENT_ID", games.getAuthInfo().accessToken());

        games.getCurrentUser(new MCSocial.UserCallback() {
            public void onSuccess(MCSocial social, MCSUser user) {
                results.add(user);
            }

            public void onError(MCSocial social, MCSocialException e) {
                error = e;
            }
        });
        idle();
        // The user is the second success, after the login.
        MCSUser user = (MCSUser) results.get(1);
        assertEquals(7, user.socialId());
        assertEquals("local-player-1", user.userId());
        assertEquals("Local Player", user.displayName());

        MCSGoogleGamesAchievements achievements = games.achievements();
        // reveal is called before unlock, yet unlock's success arrives first at index 2 and
        // reveal's at index 3. Callers cannot rely on answers coming back in call order.
        achievements.reveal("hidden_one", achievementCallback);
        achievements.unlock("first_steps", achievementCallback);
        idle();
        // getList(true, ...) returns both achievements, with first_steps first.
        achievements.getList(true, new MCSGoogleGamesAchievements.AchievementListCallback() {
            public void onSuccess(List<MCSAchievement> list) {
                results.add(list);
            }

            public void onError(MCSocialException e) {
                error = e;
            }
        });
        idle();
        assertEquals("first_steps", results.get(2));
        assertEquals("hidden_one", results.get(3));
        @SuppressWarnings("unchecked")
        List<MCSAchievement> list = (List<MCSAchievement>) results.get(4);
        assertEquals(2, list.size());
        assertEquals("first_steps", list.get(0).achievementId());
        assertEquals("hidden_one", list.get(1).achievementId());
        assertNull(error);
    }

    @Test
    public void settingStepsBelowTheTotalIsASuccess() {
        games.login(loginCallback);
        idle();
        signInScreen(true);
        // Setting 3 steps must end in onSuccess with the achievement id at index 1, and no error.
        games.achievements().setSteps("explorer", 3, achievementCallback);
        idle();
        assertNull(error);
        assertEquals("explorer", results.get(1));
    }

    @Test
    public void achievementsThatCantBeShownGiveAnError() {
        games.login(loginCallback);
        idle();
        signInScreen(true);
        // The achievements object is taken while logged in and used after logout. showAll must
        // then report an error and start no activity.
        MCSGoogleGamesAchievements achievements = games.achievements();
        games.logout();
        idle();
        achievements.showAll(new MCSGoogleGamesAchievements.ShowAchievementsCallback() {
            public void onError(MCSocialException e) {
                error = e;
            }
        });
        idle();
        assertTrue(error != null);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void secondLoginIsSilentAndLogoutEndsTheSession() {
        games.login(loginCallback);
        idle();
        signInScreen(true);
        // A second login while signed in succeeds without a sign-in screen: results holds two
        // logins, and no intent is pending.
        games.login(loginCallback);
        idle();
        assertEquals(2, results.size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        games.logout();
        idle();
        assertFalse(games.isLoggedIn());
        assertNull(games.getAuthInfo());
        // After logout the achievements accessor gives null, so a holder must fetch it again after
        // a new login.
        assertNull(games.achievements());
        games.getCurrentUser(new MCSocial.UserCallback() {
            public void onSuccess(MCSocial social, MCSUser user) {
                results.add(user);
            }

            public void onError(MCSocial social, MCSocialException e) {
                error = e;
            }
        });
        // The error is checked without idling the looper, so USER_NOT_LOGGED_IN is reported during
        // the call itself.
        assertEquals(MCSGoogleGames.USER_NOT_LOGGED_IN, error.getCode());
    }

    @Test
    public void canceledSignInIsAnErrorOnce() {
        games.login(loginCallback);
        idle();
        // A canceled sign-in screen reaches the login callback as an error.
        signInScreen(false);
        assertTrue(error != null);
        error = null;
        // a later result with the same request code no longer reaches the first login
        MCSLifecycle.onActivityResult(activity, 9001, Activity.RESULT_CANCELED, null);
        assertNull(error);
        assertTrue(results.isEmpty());
    }

    @Test
    public void deviceGoogleAccountsAreListed() {
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        // Only the account of type com.google is listed; the account of the other type is left
        // out.
        shadowOf(accounts).addAccount(new Account("player@example.com", "com.google"));
        shadowOf(accounts).addAccount(new Account("player", "com.example.other"));
        assertArrayEquals(new String[]{"player@example.com"}, MCSGoogleAccount.getAvailableAccounts());
    }
}
