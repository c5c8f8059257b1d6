/*
 * Robolectric tests for the mediation adapter classes that wrap MRGS adverts, with a local
 * MRGSServer as the backend. start() launches the server, registers an app with its secret, points
 * MRGSHost at the server and resets MRGServiceImpl's initialized flag by reflection; stop() undoes
 * the property and stops the server. Listener callbacks are recorded as strings in one events
 * list, and the tests compare the whole list, so both the order and the presence of callbacks are
 * checked. Asynchronous steps are awaited by pumping the main looper, and playback is driven
 * through the ad fragment's video view.
 */
package com.ironsource.adapters.custom.mrgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.MRGSPriceKeeper;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.server.MRGSServer;

/** Plays ironSource's part: it makes the ad units from the dashboard's settings, inits the network, loads and shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MRGSCustomAdapterTest {
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void start() throws Exception {
        MRGSServer.start();
        MRGSServer.addApp("app", "secret");
        // The host property is set before any init, so the adapter's requests reach the local
        // server, where last() can read them.
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // a fresh app process: MRGS not started yet
        Field initialized = MRGServiceImpl.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        // The singleton's flag can carry over from an earlier test; resetting it lets
        // missingOrMalformedCredentialsFailTheInit assert that MRGS is still not initialized.
        initialized.setBoolean(MRGServiceImpl.getInstance(), false);
    }

    @After
    public void stop() {
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    @Test
    public void initLoadsAndShowsAnInterstitialAndARewardedVideo() throws Exception {
        // The app-level setting "app:secret" matches the app and secret that start() registered.
        NetworkSettings settings = settings(new JSONObject().put("mrgs", "app:secret"));
        MRGSCustomInterstitial interstitial = new MRGSCustomInterstitial(settings);
        MRGSCustomRewardedVideo rewardedVideo = new MRGSCustomRewardedVideo(settings);
        MRGSCustomAdapter adapter = interstitial.getNetworkAdapter();
        // Both ad types share one adapter instance, so a single init serves the interstitial and
        // the rewarded video.
        assertSame(adapter, rewardedVideo.getNetworkAdapter());
        // init reports before it returns, because the events list is checked right after the call
        // without waiting.
        adapter.init(new AdData(Collections.emptyMap()), activity, initListener());
        assertEquals("[init success]", events.toString());
        assertTrue(MRGService.getInstance().isInitialized());

        AdData adData = new AdData(Collections.singletonMap("adUnit", "interstitial"));
        interstitial.loadAd(adData, activity, listener("interstitial"));
        // Loading is asynchronous; waitUntil pumps the main looper until the listener reports that
        // the ad loaded.
        waitUntil(() -> events.contains("interstitial loaded"));
        assertTrue(interstitial.isAdAvailable(adData));
        // The last AdvertisingCheck carries the adsSettings that were sent: the instance id comes
        // from the interstitial entry of the settings, the ad unit from AdData's adUnit, and
        // attConsent is unknown because no consent was stored.
        MRGSServer.Request check = last();
        assertEquals("interstitial-1", check.param("adsSettings[isrcInstanceId]"));
        assertEquals("interstitial", check.param("adsSettings[isrcAdUnit]"));
        assertEquals("unknown", check.param("adsSettings[attConsent]"));
        assertNotNull(check.param("adsSettings[isrcWaterfallId]"));
        // findAnyPrice returns a pair whose second member is compared with a delta of 0, so the
        // kept price must equal 0.25 exactly.
        assertEquals(0.25, MRGSPriceKeeper.getInstance().findAnyPrice().second, 0);
        interstitial.showAd(adData, listener("interstitial"));
        playToTheEnd();
        // After it is shown and closed, the interstitial is no longer available, so each load
        // allows one show.
        assertFalse(interstitial.isAdAvailable(adData));

        AdData rewardedData = new AdData(Collections.singletonMap("adUnit", "rewarded"));
        rewardedVideo.loadAd(rewardedData, activity, listener("rewarded"));
        waitUntil(() -> events.contains("rewarded loaded"));
        // The rewarded load's check carries the rewarded instance id from the settings, not the
        // interstitial one.
        assertEquals("rewarded-1", last().param("adsSettings[isrcInstanceId]"));
        rewardedVideo.showAd(rewardedData, listener("rewarded"));
        playToTheEnd();
        // The full list fixes the order: for the rewarded video, opened comes before rewarded and
        // rewarded before closed, while the interstitial gets no rewarded callback.
        assertEquals("[init success, interstitial loaded, interstitial opened, interstitial closed, "
                + "rewarded loaded, rewarded opened, rewarded rewarded, rewarded closed]", events.toString());
    }

    @Test
    public void missingOrMalformedCredentialsFailTheInit() throws Exception {
        // settings(null) leaves the app-level settings null and a credential with no ':' cannot be
        // split; both fail with code 1002 and their own messages, and MRGS stays unstarted.
        new MRGSCustomRewardedVideo(settings(null)).getNetworkAdapter()
                .init(new AdData(Collections.emptyMap()), activity, initListener());
        new MRGSCustomRewardedVideo(settings(new JSONObject().put("mrgs", "app")))
                .getNetworkAdapter().init(new AdData(Collections.emptyMap()), activity, initListener());
        assertEquals("[init failed 1002 applicationSettings is null., init failed 1002 credential doesn't have \":\"]",
                events.toString());
        assertFalse(MRGService.getInstance().isInitialized());
    }

    @Test
    public void adUnitsWithoutAnAdvertFail() throws Exception {
        AdData adData = new AdData(Collections.emptyMap());
        // With all three settings null there is no instance id, so load fails on that check and
        // show fails because no advert was made.
        MRGSCustomInterstitial noInstance = new MRGSCustomInterstitial(new NetworkSettings(null, null, null));
        noInstance.loadAd(adData, activity, listener("interstitial"));
        noInstance.showAd(adData, listener("interstitial"));
        // MRGS not started: no advert can be made
        MRGSCustomRewardedVideo rewardedVideo = new MRGSCustomRewardedVideo(settings(null));
        // Here the instance id exists, but MRGS is not started, so load and show both report a
        // null advert.
        rewardedVideo.loadAd(adData, activity, listener("rewarded"));
        rewardedVideo.showAd(adData, listener("rewarded"));
        // Load failures carry error code 0 here, while show failures are recorded without a code.
        assertEquals("[interstitial load failed 0 Couldn't load interstitial, cause instance is null or empty., "
                + "interstitial show failed Couldn't show interstitial, cause advert is null., "
                + "rewarded load failed 0 Couldn't load rewarded video, cause advert is null, "
                + "rewarded show failed Couldn't show rewarded video, cause advert is null]", events.toString());
    }

    /**
     * Builds the app, interstitial and rewarded settings, each under the key "mrgs"; the instance
     * ids interstitial-1 and rewarded-1 are the values the check requests must carry.
     */
    private static NetworkSettings settings(JSONObject appSettings) throws Exception {
        return new NetworkSettings(appSettings, new JSONObject().put("mrgs", "interstitial-1"),
                new JSONObject().put("mrgs", "rewarded-1"));
    }

    private NetworkInitializationListener initListener() {
        return new NetworkInitializationListener() {
            @Override
            public void onInitSuccess() {
                events.add("init success");
            }

            @Override
            public void onInitFailed(int errorCode, String errorMessage) {
                events.add("init failed " + errorCode + " " + errorMessage);
            }
        };
    }

    /**
     * Each callback records the unit name with its event, so one list keeps both ad types in
     * order.
     */
    private RewardedVideoAdListener listener(String unit) {
        return new RewardedVideoAdListener() {
            @Override
            public void onAdRewarded() {
                events.add(unit + " rewarded");
            }

            @Override
            public void onAdLoadSuccess() {
                events.add(unit + " loaded");
            }

            @Override
            public void onAdLoadFailed(AdapterErrorType type, int errorCode, String errorMessage) {
                events.add(unit + " load failed " + errorCode + " " + errorMessage);
            }

            @Override
            public void onAdOpened() {
                events.add(unit + " opened");
            }

            @Override
            public void onAdShowFailed(int errorCode, String errorMessage) {
                events.add(unit + " show failed " + errorMessage);
            }

            @Override
            public void onAdClosed() {
                events.add(unit + " closed");
            }
        };
    }

    /** The user watches the video to its end and closes it. */
    private void playToTheEnd() throws Exception {
        // Idling first runs the fragment transaction posted by showAd, so the fragment can be
        // found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        VideoAdsFragment fragment = (VideoAdsFragment) activity.getFragmentManager().findFragmentByTag("VideoAdsController");
        VideoView video = fragment.getView().findViewById(R.id.mrgs_ads_video);
        String path = shadowOf(video).getVideoPath();
        // A MediaPlayer is prepared against a ShadowMediaPlayer entry for the view's path with a
        // 4000 ms duration and no preparation delay, so the prepared and completion listeners get
        // a player whose length is known.
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        player.setDataSource(path);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // The main looper's clock moves on by the full 4000 ms, so work that the fragment
        // schedules during playback runs as if the video had played through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        shadowOf(video).getOnCompletionListener().onCompletion(player);
        View close = fragment.getView().findViewById(R.id.mrgs_ads_close);
        // Clicking close and idling the looper delivers the closed callback before the caller
        // checks the events.
        close.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MRGSServer.Request last() {
        // Each later match overwrites the earlier one, so the result is the most recent
        // AdvertisingCheck, or null if none arrived.
        MRGSServer.Request last = null;
        for (MRGSServer.Request request : MRGSServer.received()) {
            if ("AdvertisingCheck".equals(request.action())) {
                last = request;
            }
        }
        return last;
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep, about five seconds, give background work
        // time to finish; after that a final check fails with "not in time".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("not in time", condition.getAsBoolean());
    }
}
