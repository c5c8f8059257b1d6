/*
 * Drives SimpleDownloaderActivity and DownloadService through the OBB download. setUp zips a main
 * and a patch file, serves them from a local HttpServer through ObbFiles, mounts external storage,
 * registers free space and shows the activity. Pressing OK starts the service, and the test builds
 * that service from the started intent. It then waits while DownloadService.isRunning, idling the
 * main looper so progress and results reach the screen. ObbFiles.stall is a latch the tests set to
 * hold a download mid-way until they count it down, and ObbFiles.ranges records the ranges
 * requested. Tests check the written files, the temporary .download file, the notification and the
 * messages shown.
 */
package custom.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.my.evolution.R;
import com.sun.net.httpserver.HttpServer;

import global.utility.ObbFiles;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** The custom OBB download as LauncherActivity starts it, from the urls in build.properties. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleDownloaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps a request path to the bytes the local server returns; removing an entry makes that file
     * missing.
     */
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    private HttpServer server;
    private byte[] mainObb;
    private byte[] patchObb;
    private ActivityController<SimpleDownloaderActivity> controller;
    private SimpleDownloaderActivity activity;

    @Before
    public void setUp() throws Exception {
        StringBuilder level = new StringBuilder();
        Random random = new Random(1);
        // 200000 lowercase letters from a fixed seed give a main OBB that is the same on every run
        // and compresses poorly, so it stays large enough to be interrupted mid-download.
        for (int i = 0; i < 200000; i++) {
            level.append((char) ('a' + random.nextInt(26)));
        }
        mainObb = ObbFiles.zip("data/level1.bin", level.toString());
        patchObb = ObbFiles.zip("video/intro.mp4", "intro");
        served.put("/obb/main.obb", mainObb);
        served.put("/obb/patch.obb", patchObb);
        server = ObbFiles.serve(served);
        // 200000 available blocks leave enough room for the OK button to start the service;
        // tooLittleSpaceStartsNothing lowers this to 1000.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(ObbFiles.obb("main").getParentFile(), 200000, 200000, 200000);
        controller = Robolectric.buildActivity(SimpleDownloaderActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        ObbFiles.stop(server);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the service that the OK button started until it is done. */
    private void runDownload() throws Exception {
        // Under Robolectric the OK button only records the service intent, so building the service
        // from it and delivering start id 1 runs the download.
        Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        awaitDownload();
    }

    private static void awaitDownload() throws Exception {
        // Polls for about 10 s, idling the main looper between checks so the service's posted
        // updates reach the activity, then idles once more for the last update.
        for (int i = 0; i < 1000 && DownloadService.isRunning(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download() throws Exception {
        activity.findViewById(R.id.installerBtnOk).performClick();
        runDownload();
    }

    @Test
    public void downloadsMainAndPatchWithProgress() throws Exception {
        assertEquals(app.getString(R.string.installer_download_allow), text(R.id.installerMsgTxtView));
        download();
        assertArrayEquals(mainObb, Files.readAllBytes(ObbFiles.obb("main").toPath()));
        assertArrayEquals(patchObb, Files.readAllBytes(ObbFiles.obb("patch").toPath()));
        // The .download file is the temporary one, and it is gone once the finished file is in
        // place.
        assertFalse(new File(ObbFiles.obb("main") + ".download").exists());
        // The progress text ends at the patch size over itself, which shows the patch was the last
        // file fetched.
        String patchSize = Helper.bytesToHuman(patchObb.length);
        assertEquals(patchSize + "/" + patchSize, text(R.id.progressTextView));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void inTheBackgroundTheNotificationShowsTheDownload() throws Exception {
        activity.findViewById(R.id.installerBtnOk).performClick();
        // Pausing and stopping the activity before the run sends the progress to the notification
        // instead of the screen.
        controller.pause().stop();
        runDownload();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getNotification(SimpleDownloaderActivity.DOWNLOADING_NOTIFY_ID);
        assertEquals("Completed", shadowOf(notification).getContentText());
        assertNotNull(notification.getChannelId());
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        // Tapping the notification opens the launcher activity.
        assertEquals("com.my.evolution.LauncherActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void aScreenOpenedWhileTheDownloadRunsFollowsIt() throws Exception {
        // The latch is set before the click so the download stays held, and it is counted down in
        // finally so that a failed assertion does not leave the server blocked.
        ObbFiles.stall = new CountDownLatch(1);
        CountDownLatch stalled = ObbFiles.stall;
        SimpleDownloaderActivity second;
        try {
            activity.findViewById(R.id.installerBtnOk).performClick();
            Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            second = Robolectric.buildActivity(SimpleDownloaderActivity.class).setup().get();
            // A second screen opened during the download shows the Cancel button, so it follows
            // the running download instead of offering to start one.
            assertEquals(View.VISIBLE, second.findViewById(R.id.installerBtnCancel).getVisibility());
        } finally {
            stalled.countDown();
        }
        awaitDownload();
        assertTrue(ObbFiles.obb("patch").exists());
        // Once the hold is released, the second screen finishes together with the download.
        assertTrue(second.isFinishing());
    }

    @Test
    public void downloadAfterCancelWhileTheReadIsStalledStartsANewRun() throws Exception {
        ObbFiles.stall = new CountDownLatch(1);
        CountDownLatch stalled = ObbFiles.stall;
        File mainTemp = new File(ObbFiles.obb("main") + ".download");
        try {
            activity.findViewById(R.id.installerBtnOk).performClick();
            ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            // Waits up to about 10 s until at least half of the main file is in the temporary
            // file, so that the cancel comes in the middle of a read.
            for (int i = 0; i < 1000 && mainTemp.length() < mainObb.length / 2; i++) {
                Thread.sleep(10);
            }
            // Cancel and then OK while the first run is still held; start id 2 has to begin a
            // fresh run that ends with complete files.
            activity.findViewById(R.id.installerBtnCancel).performClick();
            activity.findViewById(R.id.installerBtnOk).performClick();
            service.startCommand(0, 2);
            awaitDownload();
        } finally {
            stalled.countDown();
        }
        assertArrayEquals(mainObb, Files.readAllBytes(ObbFiles.obb("main").toPath()));
        assertArrayEquals(patchObb, Files.readAllBytes(ObbFiles.obb("patch").toPath()));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resumesThePartialTempFile() throws Exception {
        // A temporary file holding the first 1000 bytes makes the download ask for bytes=1000- and
        // add only the rest.
        Files.write(new File(ObbFiles.obb("main") + ".download").toPath(), Arrays.copyOf(mainObb, 1000));
        download();
        assertEquals("[bytes=1000-]", ObbFiles.ranges.toString());
        assertArrayEquals(mainObb, Files.readAllBytes(ObbFiles.obb("main").toPath()));
    }

    @Test
    public void missingPatchOffersToTryAgain() throws Exception {
        // Without the patch on the server, the main file still completes, the failure message
        // shows and OK is offered again.
        served.remove("/obb/patch.obb");
        download();
        assertEquals(app.getString(R.string.installer_download_failed), text(R.id.installerMsgTxtView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.installerBtnOk).getVisibility());
        assertTrue(ObbFiles.obb("main").exists());
        assertFalse(ObbFiles.obb("patch").exists());
    }

    @Test
    public void tooLittleSpaceStartsNothing() {
        // With 1000 available blocks of 4096 bytes, which is 4096000 bytes, the click starts no
        // service, and the message shows the shortfall 524288000 - 4096000 = 520192000 bytes in
        // human form.
        ShadowStatFs.registerStats(ObbFiles.obb("main").getParentFile(), 200000, 1000, 1000);
        activity.findViewById(R.id.installerBtnOk).performClick();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(app.getString(R.string.installer_not_enough_disk_space, Helper.bytesToHuman(524288000L - 1000 * 4096L)),
                text(R.id.installerMsgTxtView));
    }
}
