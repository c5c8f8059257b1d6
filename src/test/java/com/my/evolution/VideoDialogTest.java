package com.my.evolution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import global.utility.CustomVideoView;
import global.utility.ObbFiles;
import global.utility.ZipFileContentProvider;

import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

/** VideoDialog as MainActivity.playVideo builds it: OBB mode, no subtitles, dismissed on completion. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoDialogTest {
    private final List<MediaPlayer> finished = new ArrayList<MediaPlayer>();
    private VideoDialog dialog;
    private CustomVideoView video;

    @Before
    public void play() throws Exception {
        Files.write(ObbFiles.obb("main").toPath(), ObbFiles.zip("data/level1.bin", "level"));
        Files.write(ObbFiles.obb("patch").toPath(), ObbFiles.zip("video/intro.mp4", "intro frames"));
        ZipFileContentProvider.packageName = ObbFiles.PACKAGE;
        Robolectric.setupContentProvider(ZipFileContentProvider.class, new ZipFileContentProvider().getAuthority());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = new VideoDialog(activity, new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finished.add(mp);
                dialog.dismiss();
            }
        }, false, "intro", null, 0);
        dialog.setCancelable(true);
        dialog.show();
        video = dialog.findViewById(R.id.video);
    }

    @Test
    public void playsTheObbEntryAndCallsBackWhenItEnds() throws Exception {
        ShadowVideoView shadow = shadowOf(video);
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(shadow.getVideoURIString()))) {
            assertEquals("intro frames", new String(in.readAllBytes(), "UTF-8"));
        }
        shadow.getOnPreparedListener().onPrepared(null);
        assertTrue(video.isPlaying());

        shadow.getOnCompletionListener().onCompletion(null);
        assertEquals(1, finished.size());
        assertFalse(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void aTouchEndsTheVideo() {
        long now = SystemClock.uptimeMillis();
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(1, finished.size());
        assertFalse(dialog.isShowing());
    }
}
