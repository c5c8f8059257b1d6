/*
 * Checks MRGService under Robolectric against the local MRGSServer, whose URL goes into the system
 * property named by MRGSHost.HOST_PROPERTY before each test and is cleared after it. One test
 * follows the service's current activity and active state as two activities are created, resumed,
 * paused, stopped and destroyed. Another checks that the OpenUDID is an MD5 hash, delivered on the
 * main thread, and the same on a second call. A third checks that an empty user id does not
 * replace a kept one. waitFor pumps the main looper until a background answer lands.
 */
package games.my.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.MRGSServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MRGServiceTest {

    @Before
    public void startServer() throws Exception {
        MRGSServer.start();
        // Set before the test body runs, so every MRGService call made in a test already sees the
        // local server's address.
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
    }

    @After
    public void stopServer() {
        // Cleared before the server stops, the reverse of the setup order; the next test sets it
        // again for its own server.
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    @Test
    public void serviceStartsAndFollowsTheActivities() {
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create();
        // The activity is passed before it is even started, and the asserts below show it already
        // counts as the current activity.
        MRGService.service(first.get(), "YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET", null);
        MRGService service = MRGService.getInstance();
        assertTrue(service.isInitialized());
        assertEquals("YOUR_MRGS_APP_ID", MRGSApplication.getInstance().getAppId());
        assertSame(first.get(), service.getCurrentActivity());
        // Only created, not started or resumed, so the app is not yet active.
        assertFalse(service.isAppActive());

        first.start().resume();
        assertTrue(service.isAppActive());
        // setup() runs the second activity through create, start and resume, so it is current by
        // the time the first one stops, and the app stays active throughout.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        first.pause().stop();
        assertSame(second.get(), service.getCurrentActivity());
        assertTrue(service.isAppActive());

        second.pause().stop();
        // Once the last started activity stops the app is inactive, but the current activity is
        // dropped only when it is destroyed.
        assertFalse(service.isAppActive());
        second.destroy();
        assertNull(service.getCurrentActivity());
    }

    @Test
    public void openUdidIsMadeOnceAndHandedToTheMainThread() {
        // Here the service starts from the application context and an MRGServiceParams, with no
        // activity at all.
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("id", "secret", MRGSPlatform.ANDROID));
        AtomicReference<String> first = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        // The callback records both the value and the thread it ran on; the second request below
        // must give the same value.
        MRGSDevice.getInstance().getOpenUDID(udid -> {
            first.set(udid);
            thread.set(Thread.currentThread());
        });
        waitFor(first);
        assertTrue(MRGS.isMd5Hash(first.get()));
        assertSame(Looper.getMainLooper().getThread(), thread.get());

        AtomicReference<String> second = new AtomicReference<>();
        MRGSDevice.getInstance().getOpenUDID(second::set);
        waitFor(second);
        assertEquals(first.get(), second.get());
    }

    @Test
    public void userIdIsKeptAndAnEmptyOneIgnored() {
        MRGSUsers users = MRGSUsers.getInstance();
        users.setUserId("player-1");
        users.setUserId("");
        assertEquals("player-1", users.getCurrentUserId());
        assertEquals("player-1", users.getCurrentUserIdOptional().get());
    }

    /**
     * Polls up to 500 rounds, each idling the main looper so posted callbacks run, then sleeping
     * 10 ms for background threads: about 5 s at most before the final assert fails. An interrupt
     * is turned into an AssertionError so the test fails rather than hangs.
     */
    static void waitFor(AtomicReference<?> value) {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", value.get() != null);
    }
}
