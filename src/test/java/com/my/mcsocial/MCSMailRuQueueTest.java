/*
 * Checks that MCSMailRuQueue runs queued operations against a local sign-in server and reports the
 * right result for each. The server's address goes into a system property before the queue is
 * created. Each test builds operations with fixed responses. Every execute call records the access
 * token it saw in executed, and every callback lands in answers. Both are copy-on-write lists, so
 * the test thread can read them while the queue adds to them. Results are awaited by running the
 * main looper through MCSSignInDialogsTest.waitFor.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.my.mcsocial.server.SignInServer;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Mail.ru operation queue: an expired token (error 102) is refreshed once, and each failure is reported once. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCSMailRuQueueTest {
    private static final String EXPIRED = "{\"error\":{\"error_code\":102,\"error_msg\":\"token expired\"}}";

    private SignInServer server;
    private MCSMailRuQueue queue;
    private final List<String> executed = new CopyOnWriteArrayList<String>();
    private final List<Object> answers = new CopyOnWriteArrayList<Object>();

    @Before
    public void start() throws Exception {
        server = new SignInServer();
        // The address is set before the queue is created, so requests and token refreshes go to
        // the local server.
        System.setProperty(SignInServer.PROPERTY, server.start());
        queue = new MCSMailRuQueue();
        queue.start();
    }

    @After
    public void stop() {
        // The queue is stopped first, then the server, and the property is cleared so that no
        // later test picks up this address.
        queue.stop();
        server.stop();
        System.clearProperty(SignInServer.PROPERTY);
    }

    /** An operation that answers each call with the next of the given responses; null stands for a failed request. */
    private MCSMailRuQueue.Operation operation(final String... responses) {
        return new MCSMailRuQueue.Operation() {
            // This is a call counter for each operation: the first execute returns responses[0], a
            // rerun after a refresh returns responses[1], and so on, so each response is used
            // once.
            private int calls;

            public String execute() throws IOException {
                MCSMailRuAuthInfo authInfo = MCSMailRu.instance().authInfo();
                // Records the token each run used; an empty string marks a run made with no login.
                executed.add(authInfo == null ? "" : authInfo.accessToken());
                String response = responses[calls++];
                // A null entry becomes an IOException, whose message the first failure test
                // expects back as the error's description.
                if (response == null) throw new IOException("connection refused");
                return response;
            }

            public void onSuccess(JSONObject response) {
                answers.add(response);
            }

            public void onError(MCSocialException e) {
                answers.add(e);
            }
        };
    }

    @Test
    public void expiredTokenIsRefreshedAndTheOperationRunAgain() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MCSMailRuAuthInfo authInfo = MCSSignInDialogsTest.mailRuLogin(activity);
        String oldToken = authInfo.accessToken();
        // The first run answers error 102, so the queue has to refresh the token and run the
        // operation again; the second run answers a one-element JSON array.
        queue.add(operation(EXPIRED, "[{\"uid\":\"" + SignInServer.USER_ID + "\"}]"));
        MCSSignInDialogsTest.waitFor(() -> answers.size() == 1);
        // A top-level JSON array reaches onSuccess wrapped in an object under the key "array".
        assertEquals(SignInServer.USER_ID, ((JSONObject) answers.get(0)).getJSONArray("array").getJSONObject(0).getString("uid"));
        assertEquals(oldToken, executed.get(0));
        // the second run has the token that the refresh gave
        assertNotEquals(oldToken, executed.get(1));
        assertEquals(authInfo.accessToken(), executed.get(1));
    }

    @Test
    public void eachFailedOperationGetsOneError() throws Exception {
        // a request that fails
        queue.add(operation((String) null));
        // an expired token that can't be refreshed: this server gave no refresh token
        queue.add(operation(EXPIRED));
        // a response that isn't JSON
        queue.add(operation("<html>"));
        queue.add(operation("{\"ok\":1}"));
        // The extra 100 ms after four answers leaves time for a duplicate callback to arrive, so
        // the size check catches any operation that is reported twice.
        MCSSignInDialogsTest.waitFor(() -> answers.size() >= 4);
        Thread.sleep(100);
        // Answers are checked in the order the operations were added, and four executions show
        // that the expired operation was not run again once the refresh failed.
        assertEquals(4, answers.size());
        assertEquals("connection refused", ((MCSocialException) answers.get(0)).getDescription());
        assertTrue(answers.get(1) instanceof MCSNotLoggedInException);
        assertTrue(answers.get(2) instanceof MCSocialException);
        assertEquals(1, ((JSONObject) answers.get(3)).getInt("ok"));
        assertEquals(4, executed.size());
    }
}
