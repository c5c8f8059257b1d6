/*
 * Calls MainActivity's game-facing methods — billing, local pushes, ads, movies and subtitles —
 * and checks the replies the activity sends to the game as recorded UnityPlayer messages. Before
 * each test, start runs the local MRGS and MCGC servers, points the code at them through system
 * properties, writes main and patch OBB zips, clears the advertising singleton, then builds the
 * activity and sets the callback class and user; stop undoes this. Every reply is read through
 * await, which drives the main looper, polls the messages and takes each matched message only
 * once, so several replies of one kind are read in the order they arrive.
 */
package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.billingclient.api.PlayStore;
import com.my.mcgc.server.MCGCServer;
import com.unity3d.player.UnityPlayer;

import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.BillingHandlers;
import games.my.mrgs.server.MRGSServer;

import global.utility.ObbFiles;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The game's jobs through MainActivity's public methods, as the game calls them, with the server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Product id used by both billing tests.
     */
    private static final String GEMS = "com.my.evolution.gems_100";

    private MCGCServer mcgc;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // Both servers are started and their URLs set as system properties before buildActivity
        // below, so the activity sees them from its first start.
        MRGSServer.start();
        MRGSServer.addApp("YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET");
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        mcgc = new MCGCServer("YOUR_MCGC_SECRET", "[]", "[]");
        System.setProperty("mcgc.api.url", mcgc.start());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The patch OBB holds video/intro.mp4 with the text "intro frames", which the movie test
        // reads back through the content resolver.
        Files.write(ObbFiles.obb("main").toPath(), ObbFiles.zip("data/level1", "level"));
        Files.write(ObbFiles.obb("patch").toPath(), ObbFiles.zip("video/intro.mp4", "intro frames"));
        // Clears messages left by earlier tests, so await sees only this test's replies.
        UnityPlayer.clearMessages();
        // getDeclaredField throws if the factory's static field is renamed, which fails setup
        // instead of silently keeping an old instance.
        Field advert = MRGSAdvertisingFactory.class.getDeclaredField("advertising");
        advert.setAccessible(true);
        advert.set(null, null); // as in a fresh process
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("useSingleApk", false)).setup();
        activity = controller.get();
        // await matches only messages sent to this class name.
        activity.setUnityCallbackClassName("GameBridge");
        activity.registerOrLoginUserWithId("player-1");
    }

    @After
    public void stop() {
        // PlayStore.answer is static, so a PAID answer set by one test is reset here to keep it
        // from reaching the next.
        PlayStore.answer = PlayStore.Answer.UNPAID;
        // The lifecycle teardown runs only for an activity that is not already destroyed.
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        mcgc.stop();
        MRGSServer.stop();
        System.clearProperty("mcgc.api.url");
        System.clearProperty(MRGSHost.HOST_PROPERTY);
    }

    @Test
    public void productsInfoAndAnUnpaidPurchase() {
        // Asks for two ids joined by "|||"; the reply holds only the known product, as
        // "|"-separated key=value fields.
        activity.getProductsInfo(GEMS + "|||com.my.evolution.unknown");
        assertEquals("productIdentifier=" + GEMS + "|localizedCurrencyCode=USD|price=0.99", await("IOSCallLoadingPaymentsResponce"));
        activity.buyProduct(GEMS);
        // With the default UNPAID answer the purchase fails with this reason.
        assertTrue(await("IOSCallPaymentFailed").contains("the purchase was not paid"));
    }

    @Test
    public void aPaidPurchaseIsReportedAndRestored() {
        // The MRGS server gets the Play licence key for this app before the paid purchase is made.
        BillingHandlers.addPlayKey("YOUR_MRGS_APP_ID", PlayStore.licenseKey());
        PlayStore.answer = PlayStore.Answer.PAID;
        activity.getProductsInfo(GEMS);
        // Products are loaded first, and the reply is consumed so it cannot match later.
        await("IOSCallLoadingPaymentsResponce");
        activity.buyProduct(GEMS);
        String paid = await("IOSCallPaymentSuccessful");
        assertTrue(paid, paid.startsWith(GEMS + "|||"));
        // Cuts off the product id and the three-character separator: for GEMS + "|||X" it passes
        // "X" to closePayment.
        activity.closePayment(paid.substring(GEMS.length() + 3));

        activity.restoreTransaction();
        // The first success message is already taken, so this await picks up only the one the
        // restore sends.
        assertTrue(await("IOSCallPaymentSuccessful").startsWith(GEMS + "|||"));
    }

    @Test
    public void localPushesAreListedCancelledAndFired() throws Exception {
        activity.showLocalPush("Energy is full", "7", 3600);
        activity.showLocalPush("Come back", "8", 3660);
        // The list comes back as each id followed by ";".
        activity.getNotificationList();
        assertEquals("7;8;", await("IOSCallNotificationList"));
        activity.cancelLocalPush("8");
        activity.getNotificationList();
        assertEquals("7;", await("IOSCallNotificationList"));

        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // After the cancel only push "7" still has an alarm.
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The alarm's PendingIntent keeps the broadcast intent, whose component is looked up in
        // the manifest to find the receiver class.
        Intent intent = shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent();
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(intent.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
        activity.getNotificationList();
        // A fired push is gone from the list, which is then the empty string.
        assertEquals("", await("IOSCallNotificationList"));
    }

    @Test
    public void admanLoadsShowsAndLoadsAgainAfterTheAdCloses() {
        activity.initAdman("YOUR_ADMAN_KEY");
        activity.admanStartShow();
        // "true" means the banners finished loading.
        assertEquals("true", await("IOSCallAdmanLoadBannersDidFinished"));
        activity.admanShow();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ad = ShadowDialog.getLatestDialog();
        assertTrue(ad.isShowing());
        ad.findViewById(games.my.mrgs.advertising.R.id.mrgs_ads_dialog_close).performClick();
        // The first "true" was taken by the earlier await, so this one proves a second load after
        // the close.
        assertEquals("true", await("IOSCallAdmanLoadBannersDidFinished"));
    }

    @Test
    public void aFirstStartsAdvertIsShownByAdmanFullscreen() throws Exception {
        activity.admanFullscreen();
        View close = null;
        // Polls up to 1500 times, about 30 seconds of sleep, for a dialog that has the close view.
        for (int i = 0; i < 1500 && close == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            Dialog dialog = ShadowDialog.getLatestDialog();
            close = dialog == null ? null : dialog.findViewById(games.my.mrgs.advertising.R.id.mrgs_ads_dialog_close);
        }
        // If no such dialog appeared, close is still null and the test fails here.
        assertTrue(close.isShown());
    }

    @Test
    public void aWatchedVideoAdGivesThePrize() throws Exception {
        // A 1000 ms video played for 1500 ms and then completed earns the prize.
        showVideoAdFor(1000, 1500, true);
        await("IOSCallVideoAdGivePrize");
    }

    @Test
    public void aVideoAdClosedBeforeItsEndGivesNoPrize() throws Exception {
        // A 20000 ms video closed after 4000 ms without completion earns none.
        showVideoAdFor(20000, 4000, false);
        await("IOSCallVideoAdNoPrize");
    }

    /** Shows the MRGS rewarded video of this length, lets it play this long, then presses its close button. */
    private void showVideoAdFor(int lengthMillis, long playMillis, boolean toTheEnd) throws Exception {
        // Waits up to 1500 rounds for an ad to become available; showVideoAd is called even if
        // none came.
        for (int i = 0; i < 1500 && !activity.isVideoAdAvailable(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        activity.showVideoAd();
        shadowOf(Looper.getMainLooper()).idle();
        VideoAdsFragment fragment = (VideoAdsFragment) activity.getFragmentManager().findFragmentByTag("VideoAdsController");
        VideoView video = fragment.getView().findViewById(games.my.mrgs.advertising.R.id.mrgs_ads_video);
        String path = shadowOf(video).getVideoPath();
        // Robolectric's VideoView does not decode media, so a MediaPlayer is given a registered
        // duration for the view's path, prepared and handed to the view's prepared listener.
        MediaPlayer player = new MediaPlayer();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(lengthMillis, 0));
        player.setDataSource(path);
        player.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // Moves the main looper's clock by playMillis, running any timed callbacks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(playMillis));
        if (toTheEnd) {
            // Completion is reported only for a video watched to its end.
            shadowOf(video).getOnCompletionListener().onCompletion(player);
        }
        fragment.getView().findViewById(games.my.mrgs.advertising.R.id.mrgs_ads_close).performClick();
    }

    @Test
    public void aMovieFromThePatchObbPlaysUntilItEndsOrIsTouched() throws Exception {
        // "intro" refers to the patch OBB entry video/intro.mp4; reading the view's URI must
        // return that entry's text.
        activity.playVideo("intro");
        shadowOf(Looper.getMainLooper()).idle();
        VideoView video = ShadowDialog.getLatestDialog().findViewById(R.id.video);
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse(shadowOf(video).getVideoURIString()))) {
            assertEquals("intro frames", new String(in.readAllBytes(), "UTF-8"));
        }
        // Completion with no player ends the movie, which tells the game and closes the dialog.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        await("IOSCallPlayMovieFinished");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        activity.playVideo("intro");
        shadowOf(Looper.getMainLooper()).idle();
        video = ShadowDialog.getLatestDialog().findViewById(R.id.video);
        long now = SystemClock.uptimeMillis();
        // A tap, as a down and up at (10, 10), also ends the movie.
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        await("IOSCallPlayMovieFinished");
    }

    @Test
    public void aSubtitleIsHiddenOnceItEnds() {
        // Keys are start times and timeEnd the end, in seconds, while seeks are in milliseconds:
        // 1500 ms falls in 1–3 and shows "Long ago", 4000 ms is past 3 and before 10, so the text
        // is cleared.
        TreeMap<Integer, HashMap<String, Object>> subtitles = new TreeMap<>();
        // Map.of is wrapped because the map's declared value type is HashMap.
        subtitles.put(1, new HashMap<>(Map.of("timeEnd", 3, "text", "Long ago")));
        subtitles.put(10, new HashMap<>(Map.of("timeEnd", 12, "text", "Today")));
        VideoDialog dialog = new VideoDialog(activity, mp -> { }, false, "intro", subtitles, 0);
        dialog.show();
        VideoView video = dialog.findViewById(R.id.video);
        TextView text = dialog.findViewById(R.id.videosubtitle);
        video.seekTo(1500);
        // 200 ms of main-looper time lets the dialog's timed subtitle update run after the seek.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("Long ago", text.getText().toString());
        video.seekTo(4000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("", text.getText().toString());
        dialog.dismiss();
    }

    /** Takes the first message of this kind that the game hears, letting the main thread run until it comes. */
    private final Set<String[]> taken = Collections.newSetFromMap(new IdentityHashMap<>());

    private String await(String method) {
        // Up to 1500 rounds with a 20 ms sleep each, about 30 seconds in all.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String[] message : UnityPlayer.getMessages()) {
                // taken.add returns false for a message that was already returned, so it is
                // skipped and a later one is sought.
                if (message[0].equals("GameBridge") && message[1].equals(method) && taken.add(message)) {
                    return message[2];
                }
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // The failure gives the message count, which shows whether the game heard anything at all.
        throw new AssertionError("the game heard no " + method + " in " + UnityPlayer.getMessages().size() + " messages");
    }
}
