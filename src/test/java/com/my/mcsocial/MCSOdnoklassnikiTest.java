/*
 * Exercises MCSOdnoklassniki against the OK SDK classes on Robolectric. Each test logs in by
 * creating the SDK's OkAuthActivity from the intent the login launched, then calls an API method
 * and waits for its callback. Every callback writes either result or error, and await runs the
 * main looper until one is set, returns it and clears both. init logs out first, so each test
 * begins signed out. The last test drives MCSOkQueue directly to show the expired-session refresh,
 * and the failure when no token is left to refresh with.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import org.json.JSONObject;

import ru.ok.android.sdk.Odnoklassniki;
import ru.ok.android.sdk.OkAuthActivity;

/** Odnoklassniki with the keys of the settings file, on the OK SDK stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCSOdnoklassnikiTest {
    private Activity activity;
    private MCSOdnoklassniki ok;
    /**
     * These are written by callbacks and read by await's polling loop; volatile makes a value
     * written on another thread visible to that loop.
     */
    private volatile Object result;
    private volatile MCSocialException error;

    /**
     * Shared by every call that returns a single user; each call is awaited before the next, so
     * only one answer is pending at a time.
     */
    private final MCSocial.UserCallback userCallback = new MCSocial.UserCallback() {
        public void onSuccess(MCSocial social, MCSUser user) {
            result = user;
        }

        public void onError(MCSocial social, MCSocialException e) {
            error = e;
        }
    };

    private final MCSocial.UserListCallback usersCallback = new MCSocial.UserListCallback() {
        public void onSuccess(MCSocial social, List<MCSUser> users) {
            result = users;
        }

        public void onError(MCSocial social, MCSocialException e) {
            error = e;
        }
    };

    @Before
    public void init() {
        // Initialises MCSocial and registers the activity with MCSLifecycle before the instance is
        // fetched; logout clears any session an earlier test left.
        MCSocial.init(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MCSLifecycle.onCreate(activity);
        ok = MCSOdnoklassniki.instance();
        assertNotNull(ok);
        ok.logout();
    }

    /** Runs the main looper until the queue's answer reaches a callback, then hands it back. */
    private Object await() {
        // Gives up after 500 rounds of idling plus 10 ms, about 5 s, and then fails with "no
        // answer".
        for (int i = 0; i < 500 && result == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        Object answer = result != null ? result : error;
        assertNotNull("no answer", answer);
        // Clearing both fields makes the next await wait for a fresh answer instead of returning
        // this one again.
        result = null;
        error = null;
        return answer;
    }

    private void login() {
        ok.login(new MCSocial.LoginCallback() {
            public void onSuccess(MCSocial social) {
                result = social;
            }

            public void onError(MCSocial social, MCSocialException e) {
                error = e;
            }
        });
        // the SDK's sign-in screen, where the local user signs in
        Robolectric.buildActivity(OkAuthActivity.class, shadowOf(activity).getNextStartedActivity()).create();
        assertEquals(ok, await());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void loginGivesTheUserFriendsAndUsers() {
        assertFalse(ok.isLoggedIn());
        login();
        assertTrue(ok.isLoggedIn());
        assertTrue(ok.getAuthInfo().accessToken().length() > 0);

        ok.getCurrentUser(userCallback);
        MCSUser me = (MCSUser) await();
        assertEquals(3, me.socialId());
        assertEquals("570000000001", me.userId());
        assertEquals("Local Tester", me.displayName());
        assertEquals("Moscow", me.location());
        assertEquals(new MCSDate(1990, 5, 20).toDate(), me.birthDate().toDate());
        // A request for 100x100 is answered with the 128x128 image URL.
        assertEquals("https://ok.example/i/570000000001/128x128.jpg", me.getAvatarUrl(100, 100));

        ok.getFriendsIds(new MCSocial.UserIdsCallback() {
            public void onSuccess(MCSocial social, List<String> ids) {
                result = ids;
            }

            public void onError(MCSocial social, MCSocialException e) {
                error = e;
            }
        });
        List<String> ids = (List<String>) await();
        assertEquals(Arrays.asList("570000000002", "570000000003", "570000000004"), ids);

        ok.getUsers(ids, usersCallback);
        List<MCSUser> friends = (List<MCSUser>) await();
        assertEquals(3, friends.size());
        assertEquals("Anna Friend", friends.get(0).fullName());
        // a birthday without the year
        assertFalse(friends.get(1).birthDate().isComplete());

        ok.getUser("570000000005", userCallback);
        assertEquals("Dmitry", ((MCSUser) await()).firstName());
    }

    @Test
    public void linkWithoutAMessageIsPostedOnTheWall() {
        login();
        MCSPost post = new MCSPost();
        post.link = "https://example.com/evolution";
        ok.postOnWall(post, new MCSocial.PostOnWallCallback() {
            public void onSuccess(MCSocial social, MCSPost post) {
                result = post;
            }

            public void onError(MCSocial social, MCSocialException e) {
                error = e;
            }
        });
        // The callback hands back the same MCSPost object it was given, which now carries the post
        // id.
        assertEquals(post, await());
        assertNotNull(post.postId());
    }

    @Test
    public void errorsReachTheCallbacks() {
        // Before login the call fails with MCSNotLoggedInException.
        ok.getCurrentUser(userCallback);
        assertTrue(await() instanceof MCSNotLoggedInException);

        login();
        // An unknown user id ends in MCSNotFoundException.
        ok.getUser("570000000009", userCallback);
        assertTrue(await() instanceof MCSNotFoundException);
        // An empty id list succeeds with an empty list rather than an error.
        ok.getUsers(new ArrayList<String>(), usersCallback);
        assertTrue(((List<?>) await()).isEmpty());
    }

    @Test
    public void queueRefreshesAnExpiredSessionOnce() throws Exception {
        // A separate SDK instance, authorised through OkAuthActivity, gives the queue its own
        // session apart from MCSOdnoklassniki.
        Odnoklassniki api = Odnoklassniki.createInstance(activity, "id", "secret", "key");
        api.requestAuthorization(activity, false, "VALUABLE ACCESS");
        Robolectric.buildActivity(OkAuthActivity.class, shadowOf(activity).getNextStartedActivity()).create();
        final List<String> tokens = new CopyOnWriteArrayList<String>();
        // Every odd-numbered call answers the expired error. Call 1 expires, the queue refreshes,
        // and call 2 makes the real request with the new token, so tokens holds two different
        // values.
        MCSOkQueue.OkOperation operation = new MCSOkQueue.OkOperation() {
            public String execute(Odnoklassniki api) throws java.io.IOException {
                tokens.add(api.getCurrentAccessToken());
                // the first call finds the session expired
                return tokens.size() % 2 == 1 ? "{\"error_code\":102,\"error_msg\":\"PARAM_SESSION_EXPIRED\"}"
                        : api.request("users.getCurrentUser", "get");
            }

            public void onSuccess(JSONObject response) {
                result = response;
            }

            public void onError(MCSocialException e) {
                error = e;
            }
        };
        MCSOkQueue queue = new MCSOkQueue(api, activity);
        queue.start();
        try {
            queue.add(operation);
            assertEquals("570000000001", ((JSONObject) await()).getString("uid"));
            // The refresh has to change the token between the two runs.
            assertFalse(tokens.get(0).equals(tokens.get(1)));

            // without a refresh token the operation ends as not logged in
            api.clearTokens(activity);
            // The third call is odd again, so it answers the expired error; with the tokens
            // cleared the refresh cannot succeed and the operation fails once.
            queue.add(operation);
            assertTrue(await() instanceof MCSNotLoggedInException);
        } finally {
            // Stopping in finally keeps the queue from running on after a failed assertion.
            queue.stop();
        }
    }
}
