/*
 * Full-screen dialog that plays one video, either from a raw app resource or through the zip
 * content provider, with timed subtitles overlaid. onCreate builds the URI, inflates the layout,
 * wires the listeners and starts playback once the video is prepared. A Handler loop then
 * re-evaluates the visible subtitle every 100 ms. Any event on the video view stops playback and
 * calls the same finish listener used for natural completion. The subtitle loop is cancelled by
 * that event handler and in onStop.
 */
package com.my.evolution;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import global.utility.AppUtility;
import global.utility.CustomVideoView;
import global.utility.ZipFileContentProvider;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;

public class VideoDialog extends Dialog {
    
    private static final boolean DEBUG = false;
    
    private static final String TAG = "VideoDialog";
    
    /**
     * The subtitle on screen, as a map with an Integer "timeEnd" and a String "text"; it is null
     * while nothing is shown.
     */
    HashMap                   mCurSubtitle;
    
    Activity                  mActivity;
    Timer                     mTimer;
    
    MediaPlayer.OnCompletionListener    mCompletion;

    CustomVideoView mVideoView;
    TextView mSubtitleText;
    
    boolean mUseSingleApk;
    String mVideoId;
    /**
     * Subtitle maps keyed by Integer start second; each value is a HashMap with "timeEnd" and
     * "text".
     */
    TreeMap mSubtitles;
    int mRotation;

    public VideoDialog(Activity activity, MediaPlayer.OnCompletionListener finishListener, boolean useSingleApk, String videoId, TreeMap subtitles, int rotation) {
        // The dialog theme is looked up by name at runtime; views are touched only later, in
        // onCreate.
        super(activity, AppUtility.getResourceIdentifier(activity, "VideoScreen","style"));
        mActivity = activity;
        mCompletion = finishListener;
        mUseSingleApk = useSingleApk;
        mVideoId = videoId;
        mSubtitles = subtitles;
        mRotation = rotation;
    }
    
    public void pauseVideoPlayback() {
        // mVideoView exists only after onCreate, so pause and resume are no-ops before that.
        if(mVideoView != null)
            mVideoView.pause();
    }

    public void resumeVideoPlayback() {
        if(mVideoView != null)
            mVideoView.start();
    }

    private static String makeResourceUri(Context context, String videoResourceName) {
        
        int resourceId = AppUtility.getResourceIdentifier(context, videoResourceName, "raw");
        
        return "android.resource://" + context.getPackageName() + "/" + resourceId;
    }
    
    private static String makeExternalContentUri(Context context, String videoId) {
        ZipFileContentProvider provider = new ZipFileContentProvider();

        return Uri.parse("content://" + provider.getAuthority()) + "/video/" + videoId + ".mp4";
    }
    
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        // resolveVideoFileName returns the id unchanged, so the id is used directly as the
        // resource or file name.
        String videoId = resolveVideoFileName(mVideoId);

        String videoUri;

        if(mUseSingleApk) {
        	videoUri = makeResourceUri(mActivity, videoId);
        }
        else {
            videoUri = makeExternalContentUri(mActivity, videoId);
        }

        Log.i(TAG, "videoUri: " + videoUri);

        setContentView(AppUtility.getResourceIdentifier(mActivity, "videoplayer", "layout"));

        mVideoView = findViewById(AppUtility.getResourceIdentifier(mActivity, "video", "id"));
        mVideoView.setAnyEventListener(new CustomVideoView.AnyEventListener() {
        	public void onEvent() {
                Log.i(TAG,"AnyEventListener.onEvent");

                // The poll is cancelled first, so setupSubtitle no longer reads the position of a
                // stopped view.
                mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
                
                mVideoView.stopPlayback();
                mVideoView.clearFocus();
                // No MediaPlayer is available here, so the finish listener receives null and must
                // accept it.
                mCompletion.onCompletion(null);
        	}
        });

        mSubtitleText = findViewById(AppUtility.getResourceIdentifier(mActivity, "videosubtitle", "id"));
        
        setupSubtitle();
        // Starts the 100 ms subtitle poll, which reschedules itself until removed by the event
        // listener or when the dialog stops.
        mSubtitlesTimer.postDelayed(mSubtitlesTask, 100);

        // Natural completion goes to the same listener as the event path above, so the caller sees
        // one finish signal either way.
        mVideoView.setOnCompletionListener(mCompletion);
        mVideoView.setVideoURI(Uri.parse(videoUri));

        Log.d(TAG, "Video Prepare");

        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                Log.d(TAG, "Video Start");
                // Playback begins only once preparation completes; setVideoURI alone does not
                // start it.
                mVideoView.start();
            }
        });

        // Hides the status and navigation bars; with sticky immersive mode, a swipe shows them
        // only briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
    }

    @Override
    protected void onStop() {
        super.onStop();
        mSubtitlesTimer.removeCallbacks(mSubtitlesTask);
    }

    /**
     * The Handler is created while the dialog is constructed, so it posts to the looper of the
     * constructing thread.
     */
    private Handler mSubtitlesTimer = new Handler();

    private int getElapsedPlaybackSeconds() {
        // Integer division truncates, so a position of 2999 ms counts as second 2.
        return mVideoView.getCurrentPosition() /1000;
    }

    private Runnable mSubtitlesTask = new Runnable() {
        public void run() {
            // Updates to the subtitle view are routed through runOnUiThread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupSubtitle();
                }
            });

            // The task reposts itself every time, so only removeCallbacks ends the loop.
            mSubtitlesTimer.postDelayed(this, 100);
        }
    };
    
    /**
     * Runs in two steps: first clear an expired subtitle, then look up a new one. For example,
     * with subtitles {5: ends 8, 10: ends 12}, at second 9 the floor entry 5 has already ended, so
     * nothing is shown; at second 10, entry 10 appears.
     */
    private void setupSubtitle() {
        
        if(mSubtitleText == null) {
            return;
        }

        int curPlaybackPosition = getElapsedPlaybackSeconds();

        // timeEnd is exclusive, so a subtitle ending at 8 is cleared once the position reaches 8.
        if(mCurSubtitle !=  null && curPlaybackPosition >= ((Integer)mCurSubtitle.get("timeEnd")).intValue()) {
            mSubtitleText.setText("");
            mCurSubtitle = null;
        }
        
        if(mSubtitles != null && mSubtitles.size() > 0 && mCurSubtitle ==  null) {
            
            Map.Entry e = null;

        	try{
                // floorEntry picks the latest subtitle starting at or before now; with no earlier
                // entry, or when that subtitle has already ended, nothing is shown.
                e = mSubtitles.floorEntry(new Integer(curPlaybackPosition));
        	}
        	catch (NoSuchMethodError err){
        		// When floorEntry is unavailable, e stays null and no subtitle is ever shown.
        		Log.w(TAG, "TreeMap.floorEntry method not found");
        	}

            if(e !=null && curPlaybackPosition < ((Integer)((HashMap)e.getValue()).get("timeEnd")).intValue()){
                mCurSubtitle = (HashMap)e.getValue();
                mSubtitleText.setText((String)mCurSubtitle.get("text"));
            }
        }
    }

    private static String resolveVideoFileName(String videoId) {
        return videoId;
    }
}
