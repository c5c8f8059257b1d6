/*
 * Checks DownloaderActivity's two outcomes. With no OBB on the device it starts
 * CustomDownloaderService; a refused licence check shows the failure message, and cancelling
 * finishes the activity with RESULT_CANCELED. With a main OBB present it finishes with RESULT_OK
 * and starts no service. The first test also checks that AlarmReceiver starts the downloader
 * service again.
 */
package google.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.my.evolution.R;

import global.utility.ObbFiles;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloaderActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ActivityController<DownloaderActivity> start() {
        // "mainActivity" names the activity the downloader continues to; setup runs the activity
        // through create, start and resume.
        Intent intent = new Intent(app, DownloaderActivity.class).putExtra("mainActivity", "com.my.evolution.LauncherActivity");
        return Robolectric.buildActivity(DownloaderActivity.class, intent).setup();
    }

    @Test
    public void refusedLicenceEndsTheDownload() {
        DownloaderActivity activity = start().get();
        // Robolectric only records the started service, so the test takes its intent and runs the
        // service itself.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(CustomDownloaderService.class.getName(), service.getComponent().getClassName());

        // Running the service performs the licence check, and the refusal reaches the activity as
        // the download-failed message.
        Robolectric.buildService(CustomDownloaderService.class, service).create().startCommand(0, 1);
        TextView message = activity.findViewById(R.id.installerMsgTxtView);
        assertEquals(app.getString(R.string.installer_download_failed), message.getText().toString());

        activity.findViewById(R.id.installerBtnCancel).performClick();
        assertTrue(activity.isFinishing());
        // The cancel button finishes the activity with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        // Any broadcast to AlarmReceiver, even an empty intent, starts CustomDownloaderService
        // again.
        new AlarmReceiver().onReceive(app, new Intent());
        assertEquals(CustomDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void presentObbNeedsNoDownload() throws Exception {
        // A main OBB that already exists, with any content, is enough for the activity to skip the
        // download.
        Files.write(ObbFiles.obb("main").toPath(), ObbFiles.zip("data/level1.bin", "level"));
        DownloaderActivity activity = start().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // No service was started, so no download was begun.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
