/*
 * Checks that the showcase's new-content count only covers items not yet shown. The items are
 * served by a local MRGS server that ServerDataHandlers feeds. Each count the listener gets is
 * appended to counts, and waitForCounts runs the main looper until the expected number of counts
 * has arrived. After each test, the served showcase is reset to empty and the server is stopped.
 */
package games.my.mrgs.showcase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.MRGSServer;
import games.my.mrgs.server.ServerDataHandlers;
import games.my.mrgs.showcase.internal.MRGSShowcaseActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MRGSShowcaseTest {
    /**
     * Values passed to the new-content listener, in the order they arrived.
     */
    private final List<Integer> counts = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        MRGSServer.start();
        // Registers the app id and secret that MRGService.service later presents, before the SDK
        // makes any request.
        MRGSServer.addApp("YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET");
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
    }

    @After
    public void stopServer() {
        // The handler's showcase data is static, so it is emptied here to keep the next test from
        // starting with these items.
        ServerDataHandlers.setShowcase(new JSONArray());
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    @Test
    public void onlyItemsNotYetShownAreNew() throws Exception {
        JSONArray items = new JSONArray().put(item("1")).put(item("2"));
        ServerDataHandlers.setShowcase(items);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGService.service(activity, "YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET", null);
        // Registered after the service starts; the first load then reports its count here.
        MRGSShowcase.getInstance().setNewContentListener(counts::add);
        waitForCounts(1);
        // Both items are unseen at first, so the count is 2.
        assertEquals(Integer.valueOf(2), counts.get(0));

        MRGSShowcase.getInstance().showContent();
        // showContent launches MRGSShowcaseActivity from the activity that started the service.
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSShowcaseActivity.class.getName(), shown.getComponent().getClassName());
        ViewGroup content = Robolectric.buildActivity(MRGSShowcaseActivity.class, shown).setup().get()
                .findViewById(android.R.id.content);
        // The list shows both items, and displaying them marks them as seen.
        assertEquals(2, ((ListView) content.getChildAt(0)).getAdapter().getCount());
        // put adds to items and returns that same array, so the server now serves 1, 2 and 3, and
        // only 3 has not been shown: the next count is 1.
        ServerDataHandlers.setShowcase(items.put(item("3")));
        MRGSShowcase.getInstance().loadContent();
        waitForCounts(2);
        assertEquals(Integer.valueOf(1), counts.get(1));
    }

    private static JSONObject item(String id) throws Exception {
        // Each item has an id, a title and a url, which is all the showcase list is given.
        return new JSONObject().put("id", id).put("title", "Game " + id).put("url", "http://127.0.0.1/game/" + id);
    }

    /**
     * Waits at most about 5 s (500 rounds of 10 ms). Each round idles the main looper so that
     * callbacks posted from network threads can run. The final assert checks for an exact count,
     * so an extra callback also fails the test.
     */
    private void waitForCounts(int size) throws InterruptedException {
        for (int i = 0; i < 500 && counts.size() < size; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(size, counts.size());
    }
}
