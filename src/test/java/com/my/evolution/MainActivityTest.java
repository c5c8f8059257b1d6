/*
 * Starts MainActivity as the launcher does and checks its start-up, lifecycle, platform reactions,
 * and calls into the MRGS and MCGC servers, Google Play Games and Facebook code. startServers runs
 * before each test, but the activity is built only when a test calls start, so a test can delete
 * the OBB or change server data first. Messages to the game are read from UnityPlayer's recorded
 * list by message, heard and lastMessage, and waitFor drives the main looper while polling.
 * stopServers signs out of Games, tears down a built activity, resets the server data and stops
 * both servers.
 */
package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.games.GamesScreenActivity;
import com.my.mcgc.server.MCGCServer;
import com.my.mcsocial.MCSGoogleGames;
import com.unity3d.player.UnityPlayer;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.server.MRGSServer;
import games.my.mrgs.server.ServerDataHandlers;
import games.my.mrgs.showcase.internal.MRGSShowcaseActivity;
import games.my.mrgs.support.internal.MRGSMyGamesSupportActivity;

import global.utility.ObbFiles;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** MainActivity as the launcher starts it and the game calls it, with the MRGS and MCGC server stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MCGCServer mcgc;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServers() throws Exception {
        MRGSServer.start();
        MRGSServer.addApp("YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET");
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        mcgc = new MCGCServer("YOUR_MCGC_SECRET", "[]", "[]");
        System.setProperty("mcgc.api.url", mcgc.start());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only the main OBB is written; the tests that delete it check how the activity behaves
        // without it.
        Files.write(ObbFiles.obb("main").toPath(), ObbFiles.zip("data/level1", "level"));
        UnityPlayer.clearMessages();
    }

    @After
    public void stopServers() {
        // controller stays null when start was never called, and no lifecycle teardown is done
        // then.
        if (controller != null && !activity.isDestroyed()) {
            MCSGoogleGames.instance().logout(); // the Games sign-in and the auth info it keeps
            // Runs the work the sign-out posted before the activity goes away.
            shadowOf(Looper.getMainLooper()).idle();
            controller.pause().stop().destroy();
        }
        // Server data and showcase are static, so they are emptied for the next test.
        ServerDataHandlers.setServerData(new JSONObject());
        ServerDataHandlers.setShowcase(new JSONArray());
        mcgc.stop();
        MRGSServer.stop();
        System.clearProperty("mcgc.api.url");
        System.clearProperty(MRGSHost.HOST_PROPERTY);
    }

    private MainActivity start() {
        Application app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("useSingleApk", false)).setup();
        activity = controller.get();
        return activity;
    }

    @Test
    public void splashShowsUntilThePresentationIsReadyAndMessagesWaitForTheBridge() {
        start();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // Before a callback class is set, messages to the game are held back rather than sent.
        assertFalse(heard("IOSCallDataInIcloudUpdated"));

        activity.setUnityCallbackClassName("GameBridge");
        // Setting the class delivers the held messages.
        assertTrue(heard("IOSCallDataInIcloudUpdated"));
        assertTrue(heard("IOSCallSocialAuthorizationStatusChanged"));

        activity.onPresentationInitialized();
        // After the presentation is ready the splash still shows at 400 ms and is gone by 600 ms,
        // so it hides somewhere in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(splash.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(splash.isShowing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theMenusExitItemEndsTheGame() {
        start();
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.exit));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void infoCallsAnswer() {
        start();
        // The UDID is filled in asynchronously and stays empty until then.
        waitFor(() -> !activity.getUDID().isEmpty());
        assertEquals(MRGSDevice.getInstance().getOpenUDIDBlocking(), activity.getUDID());
        assertEquals(Locale.getDefault().getCountry(), activity.getCountry());
        assertEquals(Locale.getDefault().getLanguage(), activity.getLanguage());
        // Server time is in seconds and must be within 5 of the device clock, since the server is
        // local.
        assertTrue(Math.abs(System.currentTimeMillis() / 1000 - activity.getServerTime()) < 5);
        assertEquals(1, activity.getPackageVersionCode());
        assertEquals(ObbFiles.obb("main").getPath(), activity.getMainObbPath());
        assertEquals(ObbFiles.obb("patch").getPath(), activity.getPatchObbPath());
        // isRunning is a static flag that destroy clears.
        assertTrue(MainActivity.isRunning());
        controller.pause().stop().destroy();
        assertFalse(MainActivity.isRunning());
    }

    @Test
    public void withoutTheMainObbTheGameEnds() {
        // delete returns true only if the file written in startServers was there.
        assertTrue(ObbFiles.obb("main").delete());
        start();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheMainObbTheSplashAndItsWakeLockGoWithTheActivity() {
        assertTrue(ObbFiles.obb("main").delete());
        start();
        Dialog splash = ShadowDialog.getLatestDialog();
        // Even when the activity finishes at start, destroying it must close the splash and
        // release its wake lock.
        controller.pause().stop().destroy();
        assertFalse(splash.isShowing());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void aPhoneCallMutesTheMusicUntilItEnds() {
        start();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // The call state is set first and then the broadcast is sent to this package, so the
        // activity's receiver reads the new state.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).setPackage(activity.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void metricsAndTheUserReachTheServer() {
        start();
        activity.registerOrLoginUserWithId("player-42");
        shadowOf(Looper.getMainLooper()).idle();
        // The first argument is sent as the metric's type, 7.
        activity.addMetric(7, 3, 1, 2);
        controller.pause().stop();
        // The request is awaited after pause and stop, and must carry the user id from the earlier
        // login.
        waitFor(() -> MRGSServer.received().stream().anyMatch(request -> "AddMetric".equals(request.action())
                && "7".equals(request.param("type")) && "player-42".equals(request.query("userId"))));
    }

    @Test
    public void serverDataWaitsUntilTheGameIsReadyAndTheBonusInformerReachesTheServer() throws Exception {
        // Set before start so the server returns this object to the first GetServerData request.
        ServerDataHandlers.setServerData(new JSONObject().put("bonus", "gold").put("amount", 100));
        start();
        activity.setUnityCallbackClassName("GameBridge");
        waitFor(() -> MRGSServer.received().stream().anyMatch(request -> "GetServerData".equals(request.action())));
        // The data has been fetched, yet for 300 ms it is not passed on until the game says it is
        // ready.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(heard("IOSCallBonusesFromMRGS"));

        activity.setIsReadyServerData();
        waitFor(() -> heard("IOSCallBonusesFromMRGS"));
        // The message payload is the server data as a JSON object.
        JSONObject data = new JSONObject(message("IOSCallBonusesFromMRGS"));
        assertEquals("gold", data.getString("bonus"));
        assertEquals(100, data.getInt("amount"));

        activity.setBonusInformerData("{\"level\":5}");
        // The informer string must reach the server unchanged as the "data" parameter.
        waitFor(() -> MRGSServer.received().stream().anyMatch(request -> "BonusInformer".equals(request.action())
                && "{\"level\":5}".equals(request.param("data"))));
    }

    @Test
    public void newShowcaseContentIsToldAndOpenShowCaseOpensIt() throws Exception {
        // A showcase with one entry, so the game is told there is new content once the activity
        // starts.
        ServerDataHandlers.setShowcase(new JSONArray().put(new JSONObject().put("id", "g1")
                .put("title", "Another game").put("url", "http://127.0.0.1/g1")));
        start();
        activity.setUnityCallbackClassName("GameBridge");
        waitFor(() -> heard("IOSCallNewGCContent"));

        activity.openShowCase();
        assertEquals(MRGSShowcaseActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showMyComSupportOpensTheSupportPage() {
        start();
        activity.registerOrLoginUserWithId("player-7");
        activity.showMyComSupport();
        shadowOf(Looper.getMainLooper()).idle();
        Intent support = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSMyGamesSupportActivity.class.getName(), support.getComponent().getClassName());
        // Robolectric does not launch started activities, so the support screen is built from the
        // intent; its content view's first child is the WebView.
        MRGSMyGamesSupportActivity screen = Robolectric.buildActivity(MRGSMyGamesSupportActivity.class, support).setup().get();
        WebView page = (WebView) ((android.view.ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(page).getLastLoadedUrl();
        // The URL is the server URL, "support/", the app id and a query that carries the logged-in
        // user.
        assertTrue(url, url.startsWith(MRGSServer.url() + "support/YOUR_MRGS_APP_ID/?"));
        assertTrue(url, url.contains("userId=player-7"));
    }

    @Test
    public void playGamesSignInScreensAndCloudSaveThroughTheGame() throws Exception {
        start();
        activity.setUnityCallbackClassName("GameBridge");
        activity.getGplusAuthorization();
        // The status message is also sent when the bridge is set, so the last one is read, as
        // "gplus=2" only after connection.
        waitFor(() -> "gplus=2".equals(lastMessage("IOSCallSocialAuthorizationStatusChanged")));
        assertEquals(MainActivity.SOCIAL_SIGNIN_STATUS_CONNECTED, activity.getGplusAuthorizationStatus());

        activity.showAchievements();
        shadowOf(Looper.getMainLooper()).idle();
        // screen checks the request code and returns the screen extra; the leaderboard screen has
        // the board id appended.
        assertEquals(GamesScreenActivity.ACHIEVEMENTS, screen(shadowOf(activity).getNextStartedActivityForResult()));
        activity.showLeaderboard();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GamesScreenActivity.LEADERBOARD + "CgkIv4_droAZEAIQCA", screen(shadowOf(activity).getNextStartedActivityForResult()));

        UnityRequestsStub stub = activity.getRequestsStub();
        // The stub replies to "CloudSave" with "OnResponse", not to GameBridge, so the reply is
        // matched on the target object.
        stub.setCallbackHandler("CloudSave", "OnResponse");
        stub.makeRequest("WriteGoogleDrive", 5, "{\"bytes\":\"c2F2ZQ==\",\"size\":4,\"level\":\"3\"}");
        waitFor(() -> UnityPlayer.getMessages().stream().anyMatch(message -> message[0].equals("CloudSave")));
        JSONObject reply = new JSONObject(UnityPlayer.getMessages().stream()
                .filter(message -> message[0].equals("CloudSave")).findFirst().get()[2]);
        // The reply carries the request id 5 given to makeRequest, and an empty data object.
        assertEquals(5, reply.getLong("requestId"));
        assertEquals("{}", reply.getJSONObject("data").toString());
    }

    @Test
    public void aFacebookGiftToOneselfIsFoundByTheCheckAndAppEventsAreLogged() throws Exception {
        start();
        activity.setUnityCallbackClassName("GameBridge");
        activity.getSocialAuthorization("Facebook");
        waitFor(() -> heard("IOSCallNetworkAuthorization"));
        // The authorization message holds "true" under "data".
        assertEquals("true", new JSONObject(message("IOSCallNetworkAuthorization")).getString("data"));

        activity.sendFacebookRequest("gift-1", 1, "", "100000000000001", "{\"coins\":5}", "A gift", "For you");
        shadowOf(Looper.getMainLooper()).idle();
        Dialog request = ShadowDialog.getLatestDialog();
        // The request dialog's send control is found by its "Send" tag.
        request.getWindow().getDecorView().findViewWithTag("Send").performClick();
        waitFor(() -> heard("IOSCallNetworkSendGift"));
        JSONObject sent = new JSONObject(message("IOSCallNetworkSendGift")).getJSONObject("data");
        // The recipients sent back to the game match the single id given to sendFacebookRequest.
        assertEquals("[\"100000000000001\"]", sent.getJSONArray("userIds").toString());

        activity.checkFacebookRequest();
        waitFor(() -> heard("IOSCallNetworkCheckGifts"));
        // The check finds the gift just sent, by the request id the send reported.
        assertEquals(sent.getString("requestId"), new JSONObject(message("IOSCallNetworkCheckGifts")).getString("data"));

        activity.facebookRegistrationComplete();
        activity.facebookTutorialComplete();
        List<String> events = AppEventsLogger.getEvents();
        // Only the last two events are compared, since the logger may already hold earlier ones.
        assertEquals(List.of(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, AppEventsConstants.EVENT_NAME_COMPLETED_TUTORIAL),
                events.subList(events.size() - 2, events.size()));
    }

    /**
     * Both Games screens are started for result with request code 2001.
     */
    private static String screen(ShadowActivity.IntentForResult started) {
        assertEquals(2001, started.requestCode);
        return started.intent.getStringExtra(GamesScreenActivity.EXTRA_SCREEN);
    }

    /**
     * Scans every message and keeps the last match, or null when there is none.
     */
    private static String lastMessage(String method) {
        String last = null;
        for (String[] message : UnityPlayer.getMessages()) {
            if (message[0].equals("GameBridge") && message[1].equals(method)) {
                last = message[2];
            }
        }
        return last;
    }

    private static boolean heard(String method) {
        return message(method) != null;
    }

    /**
     * Returns the first match, or null, so repeated messages of one kind always give the earliest.
     */
    private static String message(String method) {
        for (String[] message : UnityPlayer.getMessages()) {
            if (message[0].equals("GameBridge") && message[1].equals(method)) {
                return message[2];
            }
        }
        return null;
    }

    /**
     * Polls up to 500 rounds of 20 ms, about 10 seconds, then asserts once more so a timeout fails
     * with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
