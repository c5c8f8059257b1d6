/*
 * Drives a full-screen video ad shown in a dialog fragment. showAds packs the campaign JSON, the
 * payload and a ResultReceiver into fragment arguments, and the constructor unpacks them, closing
 * at once if any is unusable. The fragment forwards lifecycle and UI events to the controller,
 * which runs three CountDownTimers: a close-button countdown, a delayed show-event report and a
 * once-a-second progress report. Playback position, remaining skip seconds and the send countdown
 * are saved on pause and used to rebuild the timers on resume. close dismisses the fragment and
 * reports skipped and uncompleted flags through the receiver.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.ResultReceiver;

import androidx.core.os.BundleCompat;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.AdvertisingMetrics;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;
import games.my.mrgs.advertising.internal.VideoAdsFragment;
import games.my.mrgs.advertising.internal.VideoEventSender;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSImageUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Show video ads from link and controller video ads view.
 */
public class VideoAdsController implements MediaPlayer.OnSeekCompleteListener {

    /**
     * Argument keys shared by showAds, which writes them, and the constructor, which reads them
     * back.
     */
    private static final String CAMPAIGN_KEY = "campaign";
    private static final String EXTRA_RESULT_RECEIVER = "result_receiver";
    private static final String PAYLOAD_KEY = "payload";

    /**
     * Gets one RESULT_OK bundle from close; when it is null, close dismisses the fragment but
     * sends nothing.
     */
    private final ResultReceiver resultReceiver;
    /**
     * get() can return null once the fragment is gone, so every UI step checks for null first.
     */
    private WeakReference<VideoAdsFragment> weakFragment;

    private MRGSAdvertisingCampaign campaign;
    private VideoEventSender eventSender;

    /**
     * Set by the banner-load callback and read when the video completes; volatile makes that write
     * visible to the reading thread.
     */
    private volatile boolean hasBanner = false;

    /**
     * Wall-clock millis before which onVideoTouch ignores taps, e.g. getClickInSeconds 3 gives now
     * plus 3000.
     */
    private long disableClicksUntil;

    private String videoLink;
    private String bannerLink;

    private CountDownTimer closeButtonTimer;
    private CountDownTimer sendCampaignShowEventTimer;
    private CountDownTimer videoProgressCheckTimer;

    private AudioManager audioManager;

    /**
     * Music-stream volume captured by initAudio and muteAudio; unMuteAudio restores it only when
     * it is above 0.
     */
    private int volume = 0;
    /**
     * Millis to seek to on the next prepare, trimmed to whole seconds; reset to 0 when the video
     * completes.
     */
    private int stopPosition = 0;
    /**
     * Length of the close-button countdown; a campaign value of 0 is replaced by the video length,
     * rounded up, in onVideoPrepared.
     */
    private int skipSeconds;
    /**
     * Seconds until the show event is sent, updated on each tick so a resumed timer restarts with
     * what remains.
     */
    private int sendingShowEventCountdown;
    /**
     * Close-countdown seconds remaining at the last pause; 0 until saveCurrentPosition runs.
     */
    private int secondsLeft;

    private MediaPlayer mediaPlayer;

    /**
     * Allows one accepted video touch per resume.
     */
    private boolean videoClickEnabled;
    private boolean closeButtonEnabled;
    private boolean videoComplete;

    public VideoAdsController(VideoAdsFragment fragment, Bundle arguments) {

        weakFragment = new WeakReference<>(fragment);
        resultReceiver = BundleCompat.getParcelable(arguments , EXTRA_RESULT_RECEIVER, ResultReceiver.class);
        if (resultReceiver == null) {
            MRGSLog.d("VideoAdsController can not extract result receiver from intent");
            // With no receiver nothing can be reported; close still dismisses the fragment.
            close(true);
            return;
        }

        String campaignStr = arguments.getString(CAMPAIGN_KEY);
        if (campaignStr == null) {
            MRGSLog.d("VideoAdsController can not extract campaign from intent");
            close(true);
            return;
        }

        String payload = arguments.getString(PAYLOAD_KEY);

        // A null parse result is handled below as a broken campaign.
        campaign = MRGSAdvertisingCampaign.fromMRGSMap(MRGSJson.mapWithString(campaignStr));
        if (campaign != null) {
            eventSender = new VideoEventSender(campaign, payload);
            skipSeconds = campaign.getSkipSeconds();
            // Computed before skipSeconds may be replaced from the video length, so a campaign
            // skip of 0 yields 0 and no show timer; e.g. skip 10 with send time 0.5 gives 5.
            sendingShowEventCountdown = (int) (skipSeconds * campaign.getSendTime());
            disableClicksUntil = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(campaign.getClickInSeconds());
            videoLink = campaign.getLink();
            bannerLink = campaign.getCompanionClickThrough();
        } else { // something wrong with campaign - skip this playing
            MRGSLog.d("VideoAdsController can not extract campaign from json");
            close(true);
        }
    }

    /**
     * Returns without calling the receiver when the activity is null or destroyed; otherwise the
     * fragment is shown through the platform FragmentManager, tagged with this class's simple
     * name.
     */
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, ResultReceiver resultReceiver) {
        if (activity == null) {
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: activity is null.");
            return;
        }

        if (activity.isDestroyed()) {
            String error = activity.getClass().getName() + " is broken (isDestroyed). Impossible to attach video to destroyed activity.";
            MRGSLog.d("MRGSAdvertising showVideoAds failed, cause: " + error);
            return;
        }

        FragmentManager fm = activity.getFragmentManager();
        VideoAdsFragment fragment = new VideoAdsFragment();

        Bundle bundle = new Bundle();
        // The campaign goes in as a JSON string, which the constructor parses back into a
        // campaign.
        bundle.putString(CAMPAIGN_KEY, campaign.toMRGSMap().asJsonString());
        bundle.putString(PAYLOAD_KEY, payload);
        bundle.putParcelable(EXTRA_RESULT_RECEIVER, resultReceiver);

        fragment.setArguments(bundle);
        fragment.show(fm, VideoAdsController.class.getSimpleName());
    }

    /**
     * Records the current music volume so a later unmute can restore it.
     */
    private void initAudio() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            Activity activity = fragment.getActivity();
            audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            }
        }
    }

    /**
     * Does nothing when the constructor failed to build a campaign. The show timer starts here,
     * before the video is ready; the mute icon reflects whether the stream is already silent.
     */
    public void onViewCreated() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && campaign != null) {
            if (sendingShowEventCountdown > 0) {
                createSendShowEventTimer(sendingShowEventCountdown);
            }

            initAudio();

            if (isMuted()) {
                fragment.showMutedButton();
            } else {
                fragment.showUnmutedButton();
            }

            loadData();
        }
    }

    private void createCloseButtonTimer(int seconds) {
        if (closeButtonTimer == null) {
            final long secondsInMillis = TimeUnit.SECONDS.toMillis(seconds);
            // A 16 ms tick is about one frame at 60 fps, so the progress ring moves smoothly;
            // callers start the timer themselves.
            closeButtonTimer = new CountDownTimer(secondsInMillis, 16) { // 16 - 1 frame
                @Override
                public void onTick(long millisUntilFinished) {
                    setCloseButtonCountdown(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    setCloseButtonBackground();
                }
            };
        }
    }

    private void cancelCloseButtonTimer() {
        if (closeButtonTimer != null) {
            closeButtonTimer.cancel();
            closeButtonTimer = null;
        }
    }

    private void createSendShowEventTimer(int seconds) {
        long millis = TimeUnit.SECONDS.toMillis(seconds);
        if (sendCampaignShowEventTimer == null) {
            // Ticks once per second; onTick keeps the seconds remaining, e.g. 3400 ms left stores
            // 3, so a pause can resume from there.
            sendCampaignShowEventTimer = new CountDownTimer(millis, TimeUnit.SECONDS.toMillis(1)) {
                @Override
                public void onTick(long millisUntilFinished) {
                    sendingShowEventCountdown = (int) TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    sendingShowEventCountdown = 0;
                    if (eventSender != null) {
                        // Reports the show as completed, with the flag true, at the current
                        // playback second.
                        eventSender.onShowCompleted(MRGService.getAppContext(), currentVideoPositionSeconds(), true);
                    }
                }
            }.start();
        }
    }

    private void cancelSendShowEventTimer() {
        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.cancel();
            sendCampaignShowEventTimer = null;
        }
    }

    /**
     * The image is decoded in the background and may appear later, while the video path is handed
     * to the fragment at once; a null image path means no banner.
     */
    private void loadData() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            File videoCache = MRGSAdvertisingUtils.getCacheDir(fragment.getActivity());
            String videoPath = MRGSAdvertisingUtils.getVideoLocalFilePath(videoCache, campaign);
            String imagePath = MRGSAdvertisingUtils.getImageLocalFilePath(videoCache, campaign);

            if (imagePath != null) {
                loadImageBannerFromPath(imagePath);
            }

            MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " video path: " + videoPath);
            MRGSLog.d("VideoAdsController show campaign id: " + campaign.getId() + " image path: " + imagePath);

            fragment.showVideoAdFromPath(videoPath);
        }
    }

    /**
     * Runs off the main thread; yields empty when the file has empty bounds or the fragment is
     * gone, otherwise a bitmap scaled against the screen size.
     */
    private Callable<Optional<BitmapDrawable>> createLoadingImageTask(final String path) {
        return () -> {

            final VideoAdsFragment fragment = weakFragment.get();
            Rect originalBitmapSize = MRGSImageUtils.getBitmapSize(path);
            if (originalBitmapSize.isEmpty() || fragment == null) {
                return Optional.empty();
            }

            int screenWidth = MRGSDevice.getInstance().getScreenWidth();
            int screenHeight = MRGSDevice.getInstance().getScreenHeight();
            Bitmap bitmap = MRGSImageUtils.loadScaledBitmapFromFilePath(path, originalBitmapSize.width(),
                    originalBitmapSize.height(), screenWidth, screenHeight);
            if (bitmap != null) {
                return Optional.of(new BitmapDrawable(fragment.getActivity().getResources(), bitmap));
            } else {
                return Optional.empty();
            }
        };
    }

    private void loadImageBannerFromPath(String path) {
        // An absent outer result records a content-loading error; an empty inner result or a
        // missing fragment just leaves the banner off.
        ThreadUtils.invokeInBackground(createLoadingImageTask(path), taskResult -> {
            if (taskResult.isPresent()) {
                VideoAdsFragment fragment = weakFragment.get();
                Optional<BitmapDrawable> imageBitmap = taskResult.get();
                if (fragment != null && imageBitmap.isPresent()) {
                    hasBanner = true;
                    fragment.showImageAdDrawable(imageBitmap.get());
                }
            } else {
                AdvertisingMetrics.contentLoadingError(campaign.getId());
            }
        });
    }

    /**
     * Timers are cancelled and nulled so onResume can rebuild them from the counts saved here;
     * saveCurrentPosition also computes secondsLeft.
     */
    public void onPause() {
        cancelCloseButtonTimer();
        cancelSendShowEventTimer();
        saveCurrentPosition();
        stopVideoPlayCheckTimer();
        if (eventSender != null) {
            eventSender.onPauseVideo();
        }
    }

    public void onResume() {
        videoClickEnabled = true;

        // Rebuilds the close countdown from the saved seconds, e.g. pausing at 4.7 s of a 10 s
        // skip gives stopPosition 4000 and secondsLeft 6.
        if (closeButtonTimer == null && secondsLeft > 0) {
            createCloseButtonTimer(secondsLeft);
            closeButtonTimer.start();
        }

        if (sendCampaignShowEventTimer == null && sendingShowEventCountdown > 0) {
            createSendShowEventTimer(sendingShowEventCountdown);
            sendCampaignShowEventTimer.start();
        }

        if (eventSender != null) {
            eventSender.onStartVideo(MRGService.getAppContext());
        }
    }

    public void onBackPressed() {
        onCloseButtonClick();
    }

    /**
     * Until the countdown finishes the click does not close the ad.
     */
    public void onCloseButtonClick() {
        if (closeButtonEnabled) {
            close(false);
        }
        stopVideoPlayCheckTimer();
    }

    public void onVideoTouch() {
        // Touches are ignored before disableClicksUntil, and after one accepted touch until the
        // next onResume.
        if (System.currentTimeMillis() >= disableClicksUntil) {
            if (videoClickEnabled) {
                videoClickEnabled = false;
                VideoAdsFragment fragment = weakFragment.get();
                if (fragment != null) {
                    if (eventSender != null) {
                        eventSender.onClickVideo(fragment.getActivity());
                    }

                    openStoreLink(fragment, videoLink);
                }
            }
        }
    }

    /**
     * Has no click delay or one-shot guard; falls back to the video link when the banner link is
     * empty or fails validation.
     */
    public void onImageClick() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            if (eventSender != null) {
                eventSender.onClickBanner(fragment.getActivity());
            }

            String link = bannerLink;
            boolean bannerLinkUnusable = MRGSStringUtils.isEmpty(link) || !MRGSAdvertisingUtils.validateLink(link);
            if (bannerLinkUnusable) {
                link = videoLink;
            }

            openStoreLink(fragment, link);
        }
    }

    private void openStoreLink(VideoAdsFragment fragment, String link) {
        // Launch failures are only logged, so no exception reaches the caller.
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: browser not found");
        } catch (Exception e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
        }
    }

    /**
     * Muting saves the current volume first and sends a mute event; unmuting sends no event.
     */
    public void onMuteButtonClick() {
        if (isMuted()) {
            unMuteAudio();
        } else {
            muteAudio();
            if (eventSender != null) {
                eventSender.onMuteVideo(MRGService.getAppContext());
            }
        }
    }

    /**
     * With a banner, the video is swapped for the image and the mute button hidden. The close
     * button is enabled at once, and mediaPlayer is nulled so later position lookups give 0 and
     * saving position does nothing.
     */
    public void onVideoComplete(MediaPlayer mp) {
        videoComplete = true;
        if (hasBanner) {
            hideMuteButton();
            showImageBanner();
            hideVideoView();
        }

        showCloseButton();
        setCloseButtonBackground();

        if (eventSender != null) {
            eventSender.onVideoCompleted(MRGService.getAppContext());
        }

        stopVideoPlayCheckTimer();

        mediaPlayer = null;
        stopPosition = 0;
    }

    /**
     * startVideo seeks to the saved position; playback itself begins in onSeekComplete.
     */
    public void onVideoPrepared(MediaPlayer mp) {
        mediaPlayer = mp;
        mediaPlayer.setOnSeekCompleteListener(this);
        startVideo();
        showMuteButton();

        if (skipSeconds == 0) {
            // Getting the length from the player, e.g. 15300 ms is 15.3 s, rounded up to 16.
            float videoDurationSeconds = mediaPlayer.getDuration() / 1000f;
            skipSeconds = (int) Math.ceil(videoDurationSeconds);
        }

        // No countdown after the close button is enabled or the video has ended; a resumed
        // countdown uses secondsLeft instead of the full skip.
        if (!closeButtonEnabled && !videoComplete && skipSeconds > 0) {
            int countdown = secondsLeft > 0 ? secondsLeft : skipSeconds;
            createCloseButtonTimer(countdown);
            showCloseButton();
            closeButtonTimer.start();
        }

        if (sendCampaignShowEventTimer != null) {
            sendCampaignShowEventTimer.start();
        }

        startVideoPlayCheckTimer();
    }

    /**
     * When this value is returned from MediaPlayer's OnErrorListener, false means the error is not
     * handled, so the player goes on to call its completion listener.
     */
    public boolean onVideoError(MediaPlayer mp, int what, int extra) {
        if (eventSender != null) {
            eventSender.onVideoError(MRGService.getAppContext(), "MediaPlayer error with what: " + what
                                              + " and extra: " + extra);
        }
        return false;
    }

    /**
     * Unmutes first so the user's volume comes back. skipped is true when the video did not
     * finish; uncompleted is true only for setup failures. Nothing is sent when the fragment is
     * already gone.
     */
    private void close(boolean uncompleted) {
        unMuteAudio();

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.dismiss();

            if (eventSender != null)
                eventSender.onShowCompleted(fragment.getActivity(), currentVideoPositionSeconds(), false);

            Bundle result = new Bundle();
            result.putBoolean("games.my.mrgs.advertising.callback.skipped", !videoComplete);
            result.putBoolean("games.my.mrgs.advertising.callback.uncompleted", uncompleted);
            if (resultReceiver != null)
                resultReceiver.send(Activity.RESULT_OK, result);
        }
    }

    /**
     * Shows seconds plus one, so 9500 ms left reads "10", not "9"; percent is time left over the
     * full skip, e.g. 9500 of 10000 gives 95.
     */
    private void setCloseButtonCountdown(long millis) {
        if (!videoComplete) {
            long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
            float totalDuration = TimeUnit.SECONDS.toMillis(skipSeconds);
            float percent = (millis / totalDuration) * 100;

            // Kept false on every tick so a click cannot close before onFinish.
            closeButtonEnabled = false;
            setCloseButtonText(String.valueOf(seconds + 1));
            setCloseButtonProgress((int) percent);
        }
    }

    private void setCloseButtonText(String text) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonText(text);
        }
    }

    private void setCloseButtonProgress(int percent) {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonProgress(percent);
        }
    }

    /**
     * Reached when the countdown ends or the video completes; this is what lets the close click
     * work.
     */
    private void setCloseButtonBackground() {
        closeButtonEnabled = true;
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.setCloseButtonBackground();
        }
    }

    private void showCloseButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showCloseButton();
        }
    }

    private void showMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMuteButton();
        }
    }

    private void hideMuteButton() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideMuteButton();
        }
    }

    private void showImageBanner() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null && hasBanner) {
            fragment.showImageBanner();
        }
    }

    private void hideVideoView() {
        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.hideVideoView();
        }
    }

    /**
     * Rounds down to a whole second, e.g. 4700 ms becomes 4000 and secondsLeft is skipSeconds
     * minus 4; player-state errors are only logged.
     */
    private void saveCurrentPosition() {
        if (mediaPlayer != null) {
            try {
                stopPosition = mediaPlayer.getCurrentPosition();
                stopPosition -= stopPosition % 1000;
                double seconds = 0.001 * stopPosition;
                secondsLeft = skipSeconds - (int) seconds;
            } catch (Exception e) {
                MRGSLog.vp("saveCurrentPosition: " + e.getMessage());
            }
        }
    }

    private void startVideo() {
        // this method must be called after sure that video file is open
        // or it may cause "IllegalStateException" when use MediaPlayer class

        if (mediaPlayer != null) {
            try {
                mediaPlayer.seekTo(stopPosition);
            } catch (Exception e) {
                MRGSLog.vp("seekTo: " + e.getMessage());
            }
        }
    }

    /**
     * Muted means the music stream is at 0; without an AudioManager it reports not muted.
     */
    private boolean isMuted() {
        return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
    }

    private void muteAudio() {
        if ( audioManager != null ) {
            volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        }

        VideoAdsFragment fragment = weakFragment.get();
        if (fragment != null) {
            fragment.showMutedButton();
        }
    }

    private void unMuteAudio() {
        // A saved volume of 0 leaves the stream as it is.
        if (audioManager != null && volume > 0)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);

        VideoAdsFragment fragment = weakFragment.get();
        // The view check keeps a closing or unbuilt fragment from touching its buttons.
        if (fragment != null && fragment.getView() != null)
            fragment.showUnmutedButton();
    }

   @Override
    public void onSeekComplete(MediaPlayer mp) {
        try {
            mp.start();
        } catch (Exception e) {
            MRGSLog.vp("startVideo: " + e.getMessage());
        }
    }

    /**
     * Falls back to the saved position if the player throws, and gives 0 when there is no player.
     */
    private long currentVideoPositionSeconds() {
        long seconds = 0;
        if (mediaPlayer != null) {
            int millis;
            try {
                millis = mediaPlayer.getCurrentPosition();
            } catch (Throwable e) {
                millis = stopPosition;
            }
            seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        }
        return seconds;
    }

    private void startVideoPlayCheckTimer() {
        // MediaPlayer returns -1 when the length is not available, which would make the progress
        // ratio meaningless.
        if ( mediaPlayer == null || mediaPlayer.getDuration() == -1 ) {
            MRGSLog.d("VideoAdsController can't start play check timer.");
            return;
        }
        final int videoDuration = mediaPlayer.getDuration();
        if ( videoProgressCheckTimer == null ) {
            // Long.MAX_VALUE keeps the timer ticking until it is cancelled; each tick reports
            // position over length, e.g. 7500 of 15000 gives 0.5.
            videoProgressCheckTimer = new CountDownTimer(Long.MAX_VALUE, TimeUnit.SECONDS.toMillis(1)){

                @Override
                public void onTick(long millisUntilFinished) {
                    try {
                        double progress = (double) mediaPlayer.getCurrentPosition() / videoDuration;
                        eventSender.onPlayerProgress(MRGService.getAppContext(), progress);
                    } catch (IllegalStateException e) {
                        // A player in an invalid state ends progress reporting.
                        stopVideoPlayCheckTimer();
                    }
                }

                @Override
                public void onFinish() {
                    stopVideoPlayCheckTimer();
                }
            };
            videoProgressCheckTimer.start();
        }
    }

    /**
     * Safe to call repeatedly; nulling lets startVideoPlayCheckTimer build a new timer later.
     */
    private void stopVideoPlayCheckTimer() {
        if ( videoProgressCheckTimer != null ) {
            videoProgressCheckTimer.cancel();
            videoProgressCheckTimer = null;
        }
    }
}
