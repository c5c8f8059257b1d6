/*
 * Drives the MRGS advertising module end to end against the local MRGSServer, which has one app id
 * and secret registered, with a resumed Robolectric activity handed to MRGService before each
 * test. Results from the advert's load and show delegates, and from
 * SupersonicRewardedVideoListener callbacks, are appended as short strings to the events list, so
 * tests assert on their order. The count and last helpers read the requests the server recorded,
 * matching a request path or an action name, which shows which files were downloaded and which
 * reports were sent. waitUntil pumps the main looper while background loads finish.
 */
package games.my.mrgs.advertising;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.VideoView;

import com.ironsource.mediationsdk.IronSource;
import com.my.evolution.SupersonicRewardedVideoListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertImpl;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.MRGSServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MRGSAdvertisingTest {
    /**
     * Filled in callback order; because the show delegate calls startShow again, one list spans
     * the load, the show and the reload after it.
     */
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        MRGSServer.start();
        MRGSServer.addApp("app", "secret");
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The service starts only after the app is registered on the server and the host property
        // is set, so its first requests find both.
        MRGService.service(activity, "app", "secret", null);
    }

    @After
    public void stop() {
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    /** As MainActivity's initAdman, admanStartShow and admanFullscreenTryShow do. */
    @Test
    public void interstitialLoadsShowsAndReloadsAfterClose() throws Exception {
        // create(false) makes the instance that getMRGSAdvertising returns; a later create(true)
        // gives a different object but, as the next asserts show, does not replace the stored one.
        MRGSAdvert created = MRGSAdvertisingFactory.createMRGSAdvertising(false);
        MRGSAdvert advert = MRGSAdvertisingFactory.getMRGSAdvertising();
        assertSame(created, advert);
        assertNotSame(advert, MRGSAdvertisingFactory.createMRGSAdvertising(true));
        assertSame(created, MRGSAdvertisingFactory.getMRGSAdvertising());
        startShow(advert);
        waitUntil(() -> events.contains("loaded"));
        // A single download of the portrait image shows campaign 102's file was fetched exactly
        // once during the load.
        assertEquals(1, count("/ads/files/102/port.png"));
        assertTrue(advert.canShowContent());

        advert.showContent();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Clicking the image and then closing ends the show with skipped=false, recorded as the
        // second event; the show delegate then starts the next load.
        dialog.findViewById(R.id.mrgs_ads_image).performClick();
        dialog.findViewById(R.id.mrgs_ads_dialog_close).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("finished false", events.get(1));

        // the show went to the server, and the reload gets the campaign not seen yet: the playable
        waitUntil(() -> events.size() == 3);
        assertEquals("loaded", events.get(2));
        // last picks the newest request with that action, so these read the reports the first show
        // produced.
        assertEquals("102", last("AdvertisingComplete").param("campaignId"));
        assertEquals("sub102", last("AdvertisingClick").param("subId"));
        assertEquals(1, count("/ads/files/103/playable.zip"));
        advert.showContent();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Backing out of the playable's dialog still ends the show, and the wait below sees it
        // reported for campaign 103.
        ShadowDialog.getLatestDialog().onBackPressed();
        waitUntil(() -> "103".equals(last("AdvertisingComplete").param("campaignId")));
    }

    /** As MainActivity's isVideoAdAvailable and showVideoAd do, through SupersonicRewardedVideoListener. */
    @Test
    public void rewardedVideoPlaysReportsAndGivesThePrize() throws Exception {
        SupersonicRewardedVideoListener listener = rewardedVideo();
        // The listener reports a video only after the background load has finished, hence the
        // wait.
        waitUntil(listener::isVideoAvailable);

        listener.showVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment is found by the tag it is shown under; its view holds the video and close
        // controls.
        VideoAdsFragment fragment = (VideoAdsFragment) activity.getFragmentManager().findFragmentByTag("VideoAdsController");
        VideoView video = fragment.getView().findViewById(R.id.mrgs_ads_video);
        String path = shadowOf(video).getVideoPath();
        assertTrue(path, path.endsWith("/101/video.mp4"));
        // The start tracker is hit once, after the video view has been given its path.
        waitUntil(() -> count("/ads/track/start") == 1);

        MediaPlayer player = new MediaPlayer();
        // A 4000 ms media entry is registered for the path so the shadow player prepares with that
        // length; handing it to the view's prepared listener starts the playback the fragment
        // times.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        player.setDataSource(path);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        View close = fragment.getView().findViewById(R.id.mrgs_ads_close);
        // At 1.5 s into the video the close click does not close the fragment.
        close.performClick();
        assertTrue(fragment.isVisible());
        waitUntil(() -> count("AdvertisingComplete") == 1);
        // the show is reported by the timer, at the second the video had reached
        assertEquals("1", last("AdvertisingComplete").param("watchedTill"));
        assertEquals("1", last("AdvertisingComplete").param("sentByTimer"));

        // Another 2.5 s brings playback to 4 s, the media length, and completion fires; now the
        // close click ends the show and the listener is told to give the reward.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ended true]", events.toString());
        waitUntil(() -> count("/ads/track/complete") == 1 && count("/ads/track/impression") == 1);
        // Still one AdvertisingComplete: the report sent by the timer is not repeated when the
        // video completes.
        assertEquals(1, count("AdvertisingComplete"));
    }

    /** A video fragment whose arguments lack the campaign ends at once, as uncompleted. */
    @Test
    public void aVideoWithoutItsCampaignEndsUncompleted() {
        List<Bundle> results = new ArrayList<>();
        Bundle arguments = new Bundle();
        // A ResultReceiver made with a null handler runs onReceiveResult on the thread that sends,
        // so the result is in the list right after the idle.
        arguments.putParcelable("result_receiver", new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultData);
            }
        });
        // Built by hand with only the receiver in its arguments and no campaign data.
        VideoAdsFragment fragment = new VideoAdsFragment();
        fragment.setArguments(arguments);
        fragment.show(activity.getFragmentManager(), "VideoAdsController");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        // Exactly one result comes back, its bundle flagging the video as uncompleted.
        assertTrue(results.get(0).getBoolean("games.my.mrgs.advertising.callback.uncompleted"));
    }

    /** Without an MRGS video the ironSource stand-in has none either: nothing is shown. */
    @Test
    public void failedLoadLeavesNoVideoAndTheThrottleAnswersFromCache() throws Exception {
        // With the server stopped before the listener and advert are made, the load cannot reach
        // it and ends in the error event.
        MRGSServer.stop();
        SupersonicRewardedVideoListener listener = rewardedVideo();
        // The listener is also wired to IronSource; with no video from either side, showVideoAd
        // adds no event.
        IronSource.setLevelPlayRewardedVideoListener(listener);
        IronSource.init(activity, "key", IronSource.AD_UNIT.REWARDED_VIDEO);
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        startShow(advert);
        waitUntil(() -> events.contains("error"));
        assertFalse(listener.isVideoAvailable());
        listener.showVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error]", events.toString());

        // within a minute of the failed check the next load is answered at once, without a check
        advert.loadContent();
        // The second error arrives inside loadContent itself, before any background work.
        assertEquals("[error, error]", events.toString());
        Thread.sleep(300);
        // Waiting and idling adds no further event, so no late check answers afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[error, error]", events.toString());
    }

    /**
     * A file kept from an earlier load is checked against the server's hash (a HEAD) and loaded
     * again only when it differs; a campaign whose file is gone can't be shown.
     */
    @Test
    public void filesAreCheckedBeforeTheyAreLoadedAgain() throws Exception {
        MRGSAdvertImpl advert = (MRGSAdvertImpl) MRGSAdvertisingFactory.createMRGSAdvertising(true);
        startShow(advert);
        waitUntil(() -> events.contains("loaded"));
        // A kept file lives under the cache directory in a folder named for its campaign; its hash
        // is taken before the file is overwritten with one byte.
        File video = new File(MRGSAdvertisingUtils.getCacheDir(activity), "101/video.mp4");
        String hash = MRGS.md5File(video.getPath());
        Files.write(video.toPath(), new byte[]{1});

        // Forcing campaign 101 reloads it; counts include the HEAD checks, so the changed video is
        // fetched, checked and fetched again (3) while the unchanged image is fetched and checked
        // only (2), and the refetched video matches the first hash.
        advert.loadContentForceCampaign(101, true);
        waitUntil(() -> events.size() == 2);
        assertEquals("[loaded, loaded]", events.toString());
        assertEquals(3, count("/ads/files/101/video.mp4"));
        assertEquals(2, count("/ads/files/101/port.png"));
        assertEquals(hash, MRGS.md5File(video.getPath()));

        // With the video file gone the campaign cannot be shown: canShowContent is false and
        // showContent adds no fragment.
        assertTrue(video.delete());
        assertFalse(advert.canShowContent());
        advert.showContent();
        assertNull(activity.getFragmentManager().findFragmentByTag("VideoAdsController"));

        // an answer without a campaign is a loading error
        advert.loadContentForceCampaign(999, true);
        // The third event is the error for campaign 999.
        waitUntil(() -> events.size() == 3);
        assertEquals("error", events.get(2));
    }

    /**
     * Records ended with the reward flag, and errors with their description; only the first is
     * expected in the tests that use it.
     */
    private SupersonicRewardedVideoListener rewardedVideo() {
        return new SupersonicRewardedVideoListener(new SupersonicRewardedVideoListener.Callback() {
            @Override
            public void onVideoAdEnded(boolean needReward) {
                events.add("ended " + needReward);
            }

            @Override
            public void onVideoAddError(int errorCode, String errorDescription) {
                events.add("error " + errorDescription);
            }
        });
    }

    /**
     * Sets both delegates and starts a load; because the show delegate calls this again, every
     * finished show triggers the next load into the same events list.
     */
    private void startShow(MRGSAdvert advert) {
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                events.add("error");
            }
        });
        advert.setShowDelegate(skipped -> {
            events.add("finished " + skipped);
            startShow(advert);
        });
        advert.loadContent();
    }

    /**
     * Counts recorded requests whose path equals the argument or whose action does; pathOrAction
     * is the receiver of the second equals, so a request with a null action does not throw.
     */
    private static int count(String pathOrAction) {
        int count = 0;
        for (MRGSServer.Request request : MRGSServer.received()) {
            if (request.path.equals(pathOrAction) || pathOrAction.equals(request.action())) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the newest recorded request with that action; if none exists the assert fails with
     * the action name as its message.
     */
    private static MRGSServer.Request last(String action) {
        MRGSServer.Request last = null;
        for (MRGSServer.Request request : MRGSServer.received()) {
            if (action.equals(request.action())) {
                last = request;
            }
        }
        assertNotNull(action, last);
        return last;
    }

    /**
     * Same polling as the service test: up to 500 rounds of idle and 10 ms sleep, then one final
     * check so a timeout fails with "not in time".
     */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("not in time", condition.getAsBoolean());
    }
}
