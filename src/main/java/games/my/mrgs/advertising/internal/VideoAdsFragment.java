/*
 * The fragment is a passive view for VideoAdsController. onCreate builds the controller from the
 * fragment's arguments. onCreateView routes player events, touches, clicks and back presses to it,
 * and the lifecycle hooks forward view creation, resume and pause. The controller changes the
 * screen only through the public show, hide and set methods, which need the views onCreateView
 * found.
 */
package games.my.mrgs.advertising.internal;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;

/**
 * The full-screen video ad: plays the campaign's video, then shows its image banner; the close
 * button counts down before it closes the ad. VideoAdsController decides, this shows.
 */
public class VideoAdsFragment extends DialogFragment {
    private VideoAdsController controller;
    private VideoView videoView;
    private ImageView imageBanner;
    private TextView muteButton;
    private View closeButton;
    private TextView closeText;
    private ProgressBar closeProgress;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before onCreateDialog, which builds the dialog with getTheme().
        setStyle(STYLE_NO_FRAME, R.style.MRGSAdsScreen);
        // Made here, before onCreateDialog and onCreateView hand its methods to listeners.
        controller = new VideoAdsController(this, getArguments());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // An anonymous Dialog subclass, so back goes to the controller instead of the default
        // cancel.
        return new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                controller.onBackPressed();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mrgs_video_ads_fragment, container, false);
        videoView = view.findViewById(R.id.mrgs_ads_video);
        imageBanner = view.findViewById(R.id.mrgs_ads_banner);
        muteButton = view.findViewById(R.id.mrgs_ads_mute);
        closeButton = view.findViewById(R.id.mrgs_ads_close);
        closeText = view.findViewById(R.id.mrgs_ads_close_text);
        closeProgress = view.findViewById(R.id.mrgs_ads_close_progress);

        videoView.setOnPreparedListener(controller::onVideoPrepared);
        videoView.setOnCompletionListener(controller::onVideoComplete);
        videoView.setOnErrorListener(controller::onVideoError);
        // Returning true consumes every touch, so the VideoView's own touch handling never runs.
        // Only ACTION_UP is passed on, so one tap gives one onVideoTouch call.
        videoView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                controller.onVideoTouch();
            }
            return true;
        });
        imageBanner.setOnClickListener(v -> controller.onImageClick());
        muteButton.setOnClickListener(v -> controller.onMuteButtonClick());
        closeButton.setOnClickListener(v -> controller.onCloseButtonClick());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        controller.onViewCreated();
    }

    @Override
    public void onResume() {
        super.onResume();
        controller.onResume();
    }

    @Override
    public void onPause() {
        // The controller pauses before the fragment's own onPause, the reverse of the order in
        // onResume.
        controller.onPause();
        super.onPause();
    }

    public void showVideoAdFromPath(String path) {
        // Starts preparing the file; the player then calls onVideoPrepared, or onVideoError if it
        // fails.
        videoView.setVideoPath(path);
    }

    public void showImageAdDrawable(BitmapDrawable drawable) {
        imageBanner.setImageDrawable(drawable);
    }

    public void showImageBanner() {
        imageBanner.setVisibility(View.VISIBLE);
    }

    public void hideVideoView() {
        videoView.setVisibility(View.GONE);
    }

    public void showMutedButton() {
        // While muted, the button offers the opposite action, "unmute", on the sound-off colour.
        muteButton.setText(R.string.mrgs_ads_unmute);
        muteButton.setBackgroundResource(R.color.mrgs_ads_sound_off);
    }

    public void showUnmutedButton() {
        muteButton.setText(R.string.mrgs_ads_mute);
        muteButton.setBackgroundResource(R.color.mrgs_ads_sound_on);
    }

    public void showMuteButton() {
        muteButton.setVisibility(View.VISIBLE);
    }

    public void hideMuteButton() {
        muteButton.setVisibility(View.GONE);
    }

    public void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public void setCloseButtonText(String text) {
        closeText.setText(text);
    }

    public void setCloseButtonProgress(int percent) {
        // The bar stays hidden until the first progress call; with ProgressBar's default maximum,
        // percent runs from 0 to 100.
        closeProgress.setVisibility(View.VISIBLE);
        closeProgress.setProgress(percent);
    }

    /** The countdown is over: the button now closes the ad. */
    public void setCloseButtonBackground() {
        // Undoes what setCloseButtonProgress showed: the countdown text and bar give way to the
        // close label and enabled colour.
        closeText.setText(R.string.mrgs_ads_close);
        closeProgress.setVisibility(View.GONE);
        closeButton.setBackgroundResource(R.color.mrgs_ads_close_enabled);
    }
}
