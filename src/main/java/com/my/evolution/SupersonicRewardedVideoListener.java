/*
 * Wraps two rewarded-video sources, an MRGS advert and IronSource LevelPlay, behind one show call
 * and one Callback. Each source's load events set its own availability flag, and showVideoAd
 * prefers the MRGS advert when both are ready. mNeedReward is cleared before each show and set
 * when a source reports a reward or an unskipped finish. onAdClosed then passes that flag to
 * onVideoAdEnded.
 */
package com.my.evolution;

import android.util.Log;

import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdInfo;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.LevelPlayRewardedVideoListener;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;

public class SupersonicRewardedVideoListener implements  LevelPlayRewardedVideoListener, MRGSAdvert.LoadDelegate, MRGSAdvert.ShowDelegate {
    private static final String LOG_TAG = "EvoSupersonic";
    /**
     * mVideoAvailable tracks IronSource readiness, and mrgsVideoAvailable tracks readiness of the
     * MRGS advert.
     */
    private boolean mVideoAvailable;
    private Callback mCallback;
    private boolean mNeedReward = false;
    private MRGSAdvert videoAdvertising;
    private boolean mrgsVideoAvailable;

    public interface Callback
    {
        void onVideoAdEnded(boolean needReward);
        void onVideoAddError(int errorCode, String errorDescription);
    }

    /**
     * Starts the first MRGS load right away. An exception here is only printed, which leaves
     * mrgsVideoAvailable false so only IronSource can be shown.
     */
    public SupersonicRewardedVideoListener(Callback callback)
    {
        mCallback = callback;
        try
        {
            videoAdvertising = MRGSAdvertisingFactory.createMRGSAdvertising(true);
            videoAdvertising.setLoadDelegate(this);
            videoAdvertising.setShowDelegate(this);
            videoAdvertising.loadContent();
        }
        catch (Exception e){ e.printStackTrace(); }
    }

    /**
     * Does nothing when neither source is ready, and then no callback fires; callers can check
     * isVideoAvailable first.
     */
    public void showVideoAd()
    {
        mNeedReward = false;
        if(mrgsVideoAvailable)
            videoAdvertising.showContent();
        else if(mVideoAvailable)
            IronSource.showRewardedVideo();
    }

    @Override
    public void onAdvertisingLoaded() {
        mrgsVideoAvailable = true;
    }

    @Override
    public void onAdvertisingLoadingError()
    {
        mrgsVideoAvailable = false;
    }

    @Override
    public void onAdvertisingFinished(boolean skipped)
    {
        // Routes the MRGS finish through onAdClosed, so both sources end with the same
        // onVideoAdEnded call.
        mNeedReward = !skipped;
        onAdClosed(null);
        // After one show the ad must load again before it can be used, so a new load starts here.
        mrgsVideoAvailable = false;
        videoAdvertising.loadContent();
    }

    public boolean isVideoAvailable() {
        return mVideoAvailable || mrgsVideoAvailable;
    }

    @Override
    public void onAdAvailable(AdInfo adInfo)
    {
        mVideoAvailable = true;
        Log.v(LOG_TAG, String.format("onVideoAvailabilityChanged(%s)",true));
    }

    @Override
    public void onAdUnavailable()
    {
        mVideoAvailable = false;
        Log.v(LOG_TAG, String.format("onVideoAvailabilityChanged(%s)",false));
    }

    @Override
    public void onAdOpened(AdInfo adInfo)
    {
        Log.v(LOG_TAG, "onRewardedVideoAdOpened");
        // Reset again on open so that a reward flag from an earlier show cannot carry into this
        // one.
        mNeedReward = false;
    }

    @Override
    public void onAdShowFailed(IronSourceError error, AdInfo adInfo)
    {
        Log.v(LOG_TAG, String.format("onRewardedVideoShowFail(%s)", error));
        // A failed show reports the IronSource code and message through onVideoAddError and never
        // calls onVideoAdEnded.
        mNeedReward = false;
        mCallback.onVideoAddError(error.getErrorCode(), error.getErrorMessage());
    }

    @Override
    public void onAdRewarded(Placement placement, AdInfo adInfo)
    {
        Log.v(LOG_TAG, String.format("onRewardedVideoAdRewarded(%s)", placement));
        // The flag is only read later, when onAdClosed reports it.
        mNeedReward = true;
    }

    @Override
    public void onAdClosed(AdInfo adInfo)
    {
        Log.v(LOG_TAG, String.format("onRewardedVideoAdClosed. Need reward = %s",mNeedReward));
        mCallback.onVideoAdEnded(mNeedReward);
    }

    @Override
    public void onAdClicked(Placement placement, AdInfo adInfo)
    {}
}
