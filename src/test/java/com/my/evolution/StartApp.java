/*
 * Runs the whole app start in one Robolectric test. It starts the MRGS and MCGC test servers,
 * points the app at them through system properties, and writes the main and patch OBB files. It
 * then drives LauncherActivity through the agreement, the consent notice and any permission
 * requests until the launcher starts its next activity. MainActivity is built from that intent and
 * given the scripts' calls. The test waits for the bonus and new-content messages, then prints
 * every message UnityPlayer recorded. Both servers are stopped in finally, even when a step fails.
 */
package com.my.evolution;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.my.mcgc.server.MCGCServer;
import com.unity3d.player.UnityPlayer;

import games.my.mrgs.server.MRGSServer;
import games.my.mrgs.server.ServerDataHandlers;

import global.utility.ObbFiles;

import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The program's start (README: mvn -B -q test -Dtest=StartApp). It plays the host's part only: the
 * servers' stand-ins, the store's OBB files, the user's answers and the game's calls, then prints
 * what the game heard.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        MRGSServer.start();
        MRGSServer.addApp("YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET");
        // Both server URLs are set as system properties before any activity is built.
        System.setProperty("mrgs.host", MRGSServer.url());
        // The bonus data and the one-entry showcase are what the game is served once it reports it
        // is ready.
        ServerDataHandlers.setServerData(new JSONObject().put("bonus", "daily").put("coins", 50));
        ServerDataHandlers.setShowcase(new JSONArray().put(new JSONObject().put("id", "1")
                .put("title", "Another game").put("url", "http://127.0.0.1/another-game")));
        MCGCServer mcgc = new MCGCServer("YOUR_MCGC_SECRET", "[]", "[]");
        System.setProperty("mcgc.api.url", mcgc.start());
        try {
            // the store puts the OBB files on the device's storage
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            Files.write(ObbFiles.obb("main").toPath(), ObbFiles.zip("data/level1.txt", "level 1"));
            Files.write(ObbFiles.obb("patch").toPath(), ObbFiles.zip("video/intro.mp4", "intro"));

            LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
            // the user accepts the agreement, then agrees to the consent notice
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog agreement = ShadowDialog.getLatestDialog();
            // The agreement is a plain Dialog, so its Accept button is found by its text in the
            // view tree.
            button(agreement.getWindow().getDecorView(), "Accept").performClick();
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // and grants what it is asked (Android asks on API 23-28 only)
            waitFor(() -> launcher.isFinishing() || shadowOf(launcher).getLastRequestedPermission() != null);
            ShadowActivity.PermissionsRequest answered = null;
            // Answers each new request until the launcher finishes or the latest request is the
            // one already answered. The check is by reference, so an unchanged request object ends
            // the loop.
            while (!launcher.isFinishing() && shadowOf(launcher).getLastRequestedPermission() != answered) {
                answered = shadowOf(launcher).getLastRequestedPermission();
                shadowOf(launcher.getApplication()).grantPermissions(answered.requestedPermissions);
                launcher.onRequestPermissionsResult(answered.requestCode, answered.requestedPermissions,
                        new int[]{PackageManager.PERMISSION_GRANTED});
            }
            // MainActivity is built from this intent, so it gets whatever the launcher put in it.
            Intent next = shadowOf(launcher).getNextStartedActivity();
            System.out.println("Launcher started " + next.getComponent().getClassName());

            MainActivity game = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            // the game's scripts: the bridge, the presentation, the info calls and the server data
            game.setUnityCallbackClassName("GameBridge");
            game.onPresentationInitialized();
            // The UDID is filled in later, so the print waits until it is no longer empty.
            waitFor(() -> !game.getUDID().isEmpty());
            System.out.println("UDID " + game.getUDID() + ", country " + game.getCountry() + ", language "
                    + game.getLanguage() + ", server time " + game.getServerTime() + ", version code "
                    + game.getPackageVersionCode());
            System.out.println("OBB " + game.getMainObbPath() + " and " + game.getPatchObbPath());
            game.registerOrLoginUserWithId("player-1");
            game.addMetric(1, 2, 0, 1);
            game.setIsReadyServerData();
            // Both message names must be recorded before the test reads the rest.
            waitFor(() -> heard("IOSCallBonusesFromMRGS") && heard("IOSCallNewGCContent"));
            // Moves looper time forward one second, so delayed posts also run before the messages
            // are printed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

            for (String[] message : UnityPlayer.getMessages()) {
                System.out.println("Game heard " + message[0] + "." + message[1] + "(" + message[2] + ")");
            }
        } finally {
            mcgc.stop();
            MRGSServer.stop();
        }
    }

    /**
     * Depth-first search of the view tree for a Button whose text equals `text`; returns null when
     * none matches.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static boolean heard(String method) {
        // Each message is target, method and argument, as the print above shows; only the method,
        // at index 1, is compared.
        return UnityPlayer.getMessages().stream().anyMatch(message -> message[1].equals(method));
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 s), and idles the main looper before each sleep
     * so posted work can move on. Throws AssertionError if the condition still fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("the start stopped: no answer in time");
        }
    }
}
