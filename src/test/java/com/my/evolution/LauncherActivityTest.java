/*
 * Drives LauncherActivity under Robolectric through the whole launch: the privacy dialog, the
 * consent alert, one runtime permission request at a time, the OBB download screen and its
 * service, and finally MainActivity. setUp forces SDK_INT to P and mounts external storage, and
 * tearDown puts back the SDK level captured when the test instance was built. The tests share two
 * steps: acceptAndConsent clicks through both dialogs until a permission is requested, and answer
 * plays the permission screen's result back into the launcher. The happy path serves OBB zips from
 * a local HttpServer and runs DownloadService by hand, then passes the downloader's result back to
 * the launcher.
 */
package com.my.evolution;

import static games.my.mrgs.gdpr.PrivacyTests.find;
import static games.my.mrgs.gdpr.PrivacyTests.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;

import custom.downloader.DownloadService;
import custom.downloader.SimpleDownloaderActivity;

import games.my.mrgs.gdpr.PrivacyTests;
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog;

import global.utility.ObbFiles;

import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/** The launch flow (J1): agreement, consent, permissions (API 23-28), the OBB check and download (J5), MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
    private final int sdk = Build.VERSION.SDK_INT;

    @Before
    public void setUp() throws Exception {
        PrivacyTests.setUp();
        // Reports external storage as mounted, so the OBB paths under it are usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // API 28 lies inside the range where the launcher asks for permissions at runtime.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    @After
    public void tearDown() {
        // Undone in reverse order of setUp: the SDK level first, then the privacy setup.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        PrivacyTests.tearDown();
    }

    /** The user's part up to the permissions: the agreement accepted, the consent notice agreed. */
    private static LauncherActivity acceptAndConsent() {
        // setup() takes the launcher through create, start and resume, which is where the flow
        // begins.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The privacy dialog may appear only after posted work runs, so the step polls for it
        // instead of reading it at once.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MRGSGDPRDialog);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Accept").performClick();
        // The consent notice is a plain AlertDialog, and its positive button is the agreement.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returns only once a permission request has been recorded, so answer always has one to
        // read.
        waitFor(() -> shadowOf(launcher).getLastRequestedPermission() != null);
        return launcher;
    }

    /** The user answers Android's permission screen for the one permission asked. */
    private static void answer(LauncherActivity launcher, String permission, int result) {
        // Each request starts the platform's permission screen as an activity, and
        // getNextStartedActivity takes it off the queue, so a second call sees the second request.
        Intent screen = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, screen.getAction());
        // Only index 0 is checked, because the launcher asks for one permission per request.
        assertEquals(permission, shadowOf(launcher).getLastRequestedPermission().requestedPermissions[0]);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The permission is granted only for a GRANTED answer, so a later permission check
            // agrees with the reported result.
            shadowOf(launcher.getApplication()).grantPermissions(permission);
        }
        // The two extras carry the names and results under the keys the platform's permission
        // screen uses, which Activity turns into a permission-result callback.
        shadowOf(launcher).receiveResult(screen, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        // Runs what the launcher posted in response, such as the next request or the next screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void acceptingLeadsThroughConsentAndPermissionsToTheObbCheckAndMainActivity() throws Exception {
        LauncherActivity launcher = acceptAndConsent();
        // The order matters: answer asserts that storage is asked for first and accounts second.
        answer(launcher, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
        answer(launcher, Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);

        // With both permissions granted, the OBB check opens the downloader instead of
        // MainActivity, and the launcher stays open to receive its result.
        Intent download = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SimpleDownloaderActivity.class.getName(), download.getComponent().getClassName());
        assertFalse(launcher.isFinishing());

        // The custom download (J5): the user agrees, the service fetches main and patch from the server.
        byte[] main = ObbFiles.zip("data/level1.txt", "level 1");
        HttpServer server = ObbFiles.serve(Map.of("/obb/main.obb", main, "/obb/patch.obb", ObbFiles.zip("video/intro.mp4", "intro")));
        try {
            // Reports 200000 blocks as total, free and available on the OBB directory, so the
            // downloader does not find it full.
            ShadowStatFs.registerStats(ObbFiles.obb("main").getParentFile(), 200000, 200000, 200000);
            // Built from the launcher's own intent so it gets whatever extras the launcher put in.
            SimpleDownloaderActivity downloader = Robolectric.buildActivity(SimpleDownloaderActivity.class, download).setup().get();
            downloader.findViewById(R.id.installerBtnOk).performClick();
            // Robolectric does not run started services by itself, so the recorded start intent is
            // turned into a service and given onStartCommand with flags 0 and startId 1.
            Robolectric.buildService(DownloadService.class, shadowOf(launcher.getApplication()).getNextStartedService()).create().startCommand(0, 1);
            waitFor(() -> !DownloadService.isRunning());
            // Lets the downloader handle the end of the download and finish on the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(downloader.isFinishing());
            assertArrayEquals(main, Files.readAllBytes(ObbFiles.obb("main").toPath()));
            // Robolectric does not link the two activities, so the downloader's result code and
            // intent are handed to the launcher by hand.
            shadowOf(launcher).receiveResult(download, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running into
            // later tests.
            ObbFiles.stop(server);
        }
        assertEquals(MainActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void refusingTheAgreementEndsTheLauncher() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MRGSGDPRDialog);
        // Cancel rather than Accept ends the launcher at once: no consent alert is shown and
        // nothing is started.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), Button.class, "Cancel").performClick();
        assertTrue(launcher.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void aDeniedPermissionEndsTheLauncher() {
        LauncherActivity launcher = acceptAndConsent();
        // Refusing the first permission ends the flow, so the accounts permission is never asked
        // for.
        answer(launcher, Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertTrue(launcher.isFinishing());
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }
}
