/*
 * Gives each test a new server and a client set up against it, and tears both down afterwards.
 * Before each test the server is built with one achievement and one leaderboard definition. Its
 * address is passed on through the mcgc.api.url system property, and the client is initialised
 * with the same secret. After each test the session is closed, the server stopped and the property
 * cleared. Tests sign in and wait for callbacks through the helpers, which run the main looper
 * until a condition holds.
 */
package com.my.mcgc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.my.mcgc.server.MCGCServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Starts the MCGC server stand-in, points the client at it and waits for the client's callbacks. */
public abstract class McgcServerTestBase {
    protected Application app;
    protected MCGCServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The secret must match the one passed to MCGC below; SessionAndPlayerTest shows that a
        // different secret makes sign-in fail with -2.
        server = new MCGCServer("YOUR_MCGC_SECRET", "[{\"code\":\"first_steps\",\"point\":20}]",
                "[{\"code\":\"top_score\",\"asc\":0,\"day\":1}]");
        // The address that start returns is passed to the client through the mcgc.api.url system
        // property.
        System.setProperty("mcgc.api.url", server.start());
        MCGC.initWithWritePermissions(5, "YOUR_MCGC_SECRET", app);
    }

    @After
    public void stopServer() {
        // A test may end without signing in, so the close happens only when a session exists.
        if (MCGCSession.currentSession() != null) {
            MCGCSession.currentSession().close();
        }
        server.stop();
        System.clearProperty("mcgc.api.url");
    }

    /** Signs in through a social network (closing the session before it) and waits for the result. */
    protected MCGCSession signIn(MCGCSocial social, String token) {
        if (MCGCSession.currentSession() != null) {
            MCGCSession.currentSession().close();
        }
        Reply reply = new Reply();
        MCGCSession.startWithSocial(params(social, token), reply::set);
        await(reply);
        // The error is checked right after the wait, so a failed sign-in fails here and not later
        // as a cast of a null value.
        assertNull(reply.error);
        return (MCGCSession) reply.value;
    }

    protected static MCGCAuthParams params(MCGCSocial social, String token) {
        MCGCAuthParams params = new MCGCAuthParams();
        params.social = social;
        params.socialToken = token;
        return params;
    }

    /**
     * Returns the same Reply once its callback has run, so callers can read .error or .value from
     * the result.
     */
    protected static Reply await(Reply reply) {
        waitFor(() -> reply.done);
        return reply;
    }

    /** Runs the main looper, where the client posts its callbacks, until the condition holds (10 s at most). */
    protected static void waitFor(Condition condition) {
        // Checks every 20 ms for up to 10 seconds, about 500 rounds. The last assert then reports
        // a timeout instead of letting the test go on with an unfinished reply.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds() && System.currentTimeMillis() < end) {
            // Callbacks the client posts to the main looper run when it is idled here. The
            // condition can only turn true after this step.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException ex) {
                throw new AssertionError(ex);
            }
        }
        assertTrue("timed out", condition.holds());
    }

    protected interface Condition {
        boolean holds();
    }

    /**
     * Holds one callback's outcome. The fields are volatile, so the polling test thread sees a set
     * made from another thread.
     */
    protected static class Reply {
        volatile Object value;
        volatile MCGCException error;
        volatile boolean done;

        /**
         * value and error are written before done, so a reader that sees done also sees both.
         */
        void set(Object value, MCGCException error) {
            this.value = value;
            this.error = error;
            done = true;
        }
    }
}
