package custom.downloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import global.utility.ObbFiles;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DownloadServiceTest {
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    private final List<Intent> statuses = new ArrayList<Intent>();
    private HttpServer server;
    private Application app;
    private byte[] mainObb;
    private byte[] patchObb;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        StringBuilder level = new StringBuilder();
        Random random = new Random(1);
        for (int i = 0; i < 200000; i++) {
            level.append((char) ('a' + random.nextInt(26)));
        }
        mainObb = ObbFiles.zip("data/level1.bin", level.toString());
        patchObb = ObbFiles.zip("video/intro.mp4", "intro");
        served.put("/obb/main.obb", mainObb);
        served.put("/obb/patch.obb", patchObb);
        server = ObbFiles.serve(served);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent);
            }
        }, new IntentFilter("com.my.evolution.RECEIVE_DONWLOAD_STATUS"));
    }

    @After
    public void tearDown() {
        ObbFiles.stop(server);
    }

    private Bundle file(String key, String kind) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = app.getAssets().open("build.properties")) {
            properties.load(in);
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", properties.getProperty(key));
        bundle.putString("temp", ObbFiles.obb(kind) + ".download");
        bundle.putString("path", ObbFiles.obb(kind).getPath());
        return bundle;
    }

    private int download() throws Exception {
        Intent start = new Intent(app, DownloadService.class)
                .putExtra("main", file("obb-url", "main"))
                .putExtra("patch", file("obb-patch-url", "patch"));
        Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && (DownloadService.isRunning() || statuses.isEmpty()
                || statuses.get(statuses.size() - 1).getIntExtra("status", 0) == 8345); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return statuses.get(statuses.size() - 1).getIntExtra("status", 0);
    }

    @Test
    public void downloadsMainAndPatchWithProgress() throws Exception {
        assertEquals(8344, download());
        assertArrayEquals(mainObb, Files.readAllBytes(ObbFiles.obb("main").toPath()));
        assertArrayEquals(patchObb, Files.readAllBytes(ObbFiles.obb("patch").toPath()));
        assertFalse(new File(ObbFiles.obb("main") + ".download").exists());
        Intent mainDone = statuses.get(statuses.size() - 3);
        assertEquals(8345, mainDone.getIntExtra("status", 0));
        assertEquals(100, mainDone.getIntExtra("progress", 0));
        assertEquals(mainObb.length, mainDone.getLongExtra("totalBytes", 0));
        assertEquals(mainObb.length, mainDone.getLongExtra("loadedBytes", 0));
    }

    @Test
    public void resumesThePartialTempFile() throws Exception {
        Files.write(new File(ObbFiles.obb("main") + ".download").toPath(), java.util.Arrays.copyOf(mainObb, 1000));
        assertEquals(8344, download());
        assertEquals("[bytes=1000-]", ObbFiles.ranges.toString());
        assertArrayEquals(mainObb, Files.readAllBytes(ObbFiles.obb("main").toPath()));
    }

    @Test
    public void missingPatchFails() throws Exception {
        served.remove("/obb/patch.obb");
        assertEquals(8346, download());
        assertTrue(ObbFiles.obb("main").exists());
        assertFalse(ObbFiles.obb("patch").exists());
    }
}
