/*
 * Checks how the transfer manager queues metric requests, when it sends them, and how failures
 * reach the requester. Each test registers a response handler for the metrics action that writes
 * every success or failure into a queue, then starts the service against a local server where
 * "app" is known with the secret "secret". A metric stays queued until a send-now request, a
 * flush, or the app going to the background sends it. The tests then read the server's received
 * requests or poll the handler's answers. Failure cases use a wrong secret or a stopped server.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.server.MRGSServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MRGSTransferManagerTest {
    /**
     * Filled from the handler, which may run on another thread; tests poll it with a five-second
     * timeout.
     */
    private final LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();

    @Before
    public void startServer() throws Exception {
        MRGSServer.start();
        // Registers the app with the right secret, so only a service started with "secret" signs
        // requests the server accepts.
        MRGSServer.addApp("app", "secret");
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        MRGSTransferManager.registerHandler(MRGSMetrics.ACTION, new MRGSTransferManager.ResponseHandler() {
            @Override
            public void onResponse(MRGSMap request, MRGSMap response) {
                // A success is recorded as the value at response.count from the server's answer,
                // for example "count 1".
                answers.add("count " + response.getFromPath("response", "count"));
            }

            @Override
            public void onFailure(MRGSMap request, int code, String message) {
                // A failure is recorded with its code and message, such as "failed 403" followed
                // by the server's error body.
                answers.add("failed " + code + " " + message);
            }
        });
    }

    @After
    public void stopServer() {
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    @Test
    public void queuedRequestsWaitForASendNowRequestAndGoInOrder() throws Exception {
        start("secret");
        // The service sends GetConfig at start, so the test waits for it and counts requests only
        // from that point.
        waitUntil(() -> actions().contains("GetConfig"));
        int before = MRGSServer.received().size();

        MRGSMetrics.addMetric(5, 1, 2, 3);
        // The metric is only queued: after 300 ms the server has still received nothing new.
        Thread.sleep(300);
        assertEquals(before, MRGSServer.received().size());

        // A config request is sent at once and takes the queued metric with it, so AddMetric
        // arrives just before GetConfig, at indexes before and before + 1.
        MRGSRemoteConfig.getInstance().requestConfig();
        waitUntil(() -> MRGSServer.received().size() == before + 2);
        List<String> actions = actions();
        assertEquals("AddMetric", actions.get(before));
        assertEquals("GetConfig", actions.get(before + 1));
        // The last argument of addMetric, 3, arrives as the ind1 parameter.
        assertEquals("3", MRGSServer.received().get(before).param("ind1"));
        assertEquals("count 1", answers.poll(5, TimeUnit.SECONDS));
        assertNotNull(MRGSRemoteConfig.getInstance().getLatestConfig());
    }

    @Test
    public void queueIsSentWhenTheAppGoesToTheBackground() throws Exception {
        // The activity is built before the service starts, so the later pause and stop are seen as
        // the app leaving the foreground.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        start("secret");
        MRGSMetrics.addMetric(7, 1, 0, 0);
        // Going to the background sends the queue without any flush call.
        activity.pause().stop();
        assertEquals("count 1", answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void aRequestSignedWithAnotherSecretFailsToItsRequester() throws Exception {
        // Signed with "wrong", the request is refused with 403 and the server's JSON error body is
        // passed to onFailure.
        start("wrong");
        MRGSMetrics.addMetric(5, 1, 0, 0);
        MRGSTransferManager.flush();
        assertEquals("failed 403 {\"error\":\"bad signature\"}", answers.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void anUnreachableServerFailsToItsRequester() throws Exception {
        start("secret");
        // The server is stopped after the service has started, so the flush cannot connect and
        // reports ERROR_NETWORK.
        MRGSServer.stop();
        MRGSMetrics.addMetric(5, 1, 0, 0);
        MRGSTransferManager.flush();
        String answer = answers.poll(5, TimeUnit.SECONDS);
        assertTrue(answer, answer.startsWith("failed " + MRGSTransferManager.ERROR_NETWORK));
    }

    private static void start(String secret) {
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("app", secret, MRGSPlatform.ANDROID));
    }

    private static List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (MRGSServer.Request request : MRGSServer.received()) {
            actions.add(request.action());
        }
        return actions;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Unlike PrivacyTests.waitFor this does not run the main looper; 500 tries at 10 ms allow
        // about five seconds.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue("not in time", condition.getAsBoolean());
    }
}
