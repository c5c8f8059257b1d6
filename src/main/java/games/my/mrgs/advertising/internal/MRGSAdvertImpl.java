/*
 * Drives one advertising slot: it asks the server for a campaign, caches its resources, shows it
 * with the controller for its type and reports results to the load and show delegates. loadContent
 * queues a check request at most once per updateTimeout. processCampaign stores the returned
 * campaign in _campaign and starts the loader, whose callbacks notify loadDelegate on the UI
 * thread. showContent saves a marker in shared preferences before handing the campaign to a
 * controller; completeReceiver clears that marker, deletes the cached files and drops _campaign
 * when the controller reports back. A marker still present at the next load means that show never
 * finished, and it is reported as an app-closed metric.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.advertising.internal.requests.AdvertisingTestCheckRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;
import java.util.Map;

public class MRGSAdvertImpl
        implements MRGSAdvert, MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {
    /**
     * Set at construction and overwritten by loadContentForceCampaign; sent with each check
     * request.
     */
    private boolean onlyVideo;
    private final int id;
    private final Context context;
    private MRGSAdvert.LoadDelegate loadDelegate;
    private MRGSAdvert.ShowDelegate showDelegate;
    private MRGSAdvertisingLoader loader;
    private boolean html5supported = true;
    /**
     * Time of the last check request, in timeUnix() units; 0 lets the next loadContent request at
     * once, and completeReceiver resets it to 0 after each show.
     */
    private int lastUpdateTime = 0;
    /**
     * Minimum gap between check requests, compared against differences of timeUnix().
     */
    private int updateTimeout = 60;
    /**
     * Non-null from processCampaign until a show completes, the cache check fails, a loading error
     * occurs or releaseMemory runs.
     */
    private MRGSAdvertisingCampaign _campaign;

    /**
     * Built on the main looper, so onReceiveResult runs on the main thread; controllers receive it
     * with each show.
     */
    private final ResultReceiver completeReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            MRGSAdvertImpl.this.lastUpdateTime = 0;

            // Missing keys default to false, which means a completed, unskipped show.
            boolean uncompleted = resultData.getBoolean("games.my.mrgs.advertising.callback.uncompleted", false);
            boolean skipped = resultData.getBoolean("games.my.mrgs.advertising.callback.skipped", false);
            campaignComplete(skipped, uncompleted);
        }
    };

    public MRGSAdvertImpl(Context context, boolean onlyVideo, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id +
                "has context: ");
        this.context = context;
        // The loader keeps this object as its delegate for onContentLoaded and
        // onContentLoadingFailed.
        loader = new MRGSAdvertisingLoader(this);
        this.onlyVideo = onlyVideo;
        this.id = id;
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        showDelegate = delegate;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        loadContent(null);
    }

    public void loadContent(Map<String, Object> settings) {
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).loadContent();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: "
                + this.onlyVideo + " id: " + this.id);

        // Markers still stored from an earlier show or crash are reported and removed before any
        // new request, so each is counted once.
        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();

        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }

        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }

        // With lastUpdateTime 1000, a call at 1030 gives 30 < 60 and answers from the current
        // state, while a call at 1060 queues a new request.
        if (MRGS.timeUnix() - lastUpdateTime >= updateTimeout) {
            MRGSThreadUtil.invokeInBackground(() -> {
                // The timestamp is taken on the background thread when the request is built, not
                // when loadContent is called.
                lastUpdateTime = MRGS.timeUnix();

                // Past shows from the history manager are sent with the request.
                WatchHistory watchHistory = WatchHistory.from(
                        AdvertHistoryManager.getInstance().getShowedAdverts()
                );

                final boolean isPortraitOrientation =
                        DeviceUtils.isPortraitOrientation(context);

                MRGSTransferManager.addToSendingBuffer(new AdvertisingCheckRequest.Builder()
                        .addAdvertisingId(id)
                        .enablePlayableAds(html5supported)
                        .setUserAgent(DeviceUtils.getUserAgent(context).orElse(""))
                        .checkOnlyVideo(onlyVideo)
                        .setWatchHistory(watchHistory)
                        .setPortraitOrientation(isPortraitOrientation)
                        .setAdsSettings(settings)
                        .build()
                );
            });
        } else {
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");

            // Answered synchronously on the caller's thread, unlike the loader callbacks, which
            // post to the UI thread.
            if (loadDelegate != null) {
                if (canShowContent()) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }

    /**
     * Requests a specific campaign with no throttle and no diagnostic flag; the onlyVideo value
     * stays in effect for later loadContent calls.
     */
    public void loadContentForceCampaign(int campaignId, boolean onlyVideo) {
        MRGSLog.function();
        this.onlyVideo = onlyVideo;

        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: " + campaignId
                + " only video: " + this.onlyVideo + " id: " + this.id);

        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();

        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }

        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }

        MRGSTransferManager.addToSendingBuffer(new AdvertisingTestCheckRequest.Builder()
                .addAdvertisingId(id)
                .setCampaignId(campaignId)
                .checkOnlyVideo(this.onlyVideo)
                .build()
        );
    }

    /**
     * Writes asynchronously via apply; nothing is stored when there is no campaign id.
     */
    private void saveShowCampaign() {
        String campaignId = _campaign != null ? _campaign.getId() : null;
        if (campaignId != null) {
            SharedPreferences sp = MRGSSharedPreferences
                    .newInstance(context, "MRGSAdvertising");
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("MRGSAdvertisingShowCampaign", campaignId);
            editor.apply();
        }
    }

    private void resetShowCampaign() {
        SharedPreferences sp = MRGSSharedPreferences
                .newInstance(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    private String getShowCampaign() {
        SharedPreferences sp = MRGSSharedPreferences
                .newInstance(context, "MRGSAdvertising");
        return sp.getString("MRGSAdvertisingShowCampaign", null);
    }

    private void resetCampaignWasCrashed() {
        SharedPreferences sp = MRGSSharedPreferences
                .newInstance(context, "MRGSAdvertising");
        SharedPreferences.Editor editor = sp.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    private String getCrashedCampaign() {
        SharedPreferences sp = MRGSSharedPreferences
                .newInstance(context, "MRGSAdvertising");
        return sp.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private void reportUncompletedCampaign(String campaign) {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(campaign);
    }

    private void reportCampaignCrashed(String campaign) {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(campaign);
    }

    @Override
    public boolean canShowContent() {
        MRGSLog.function();

        // Besides answering, it clears a campaign whose cached files are gone, so later calls
        // return false until a new campaign is processed.
        if (loader.isContentAvailable() && (_campaign != null)) {
            if (loader.exists(MRGSAdvertisingUtils.getCacheDir(context), _campaign)) {

                return true;
            }

            deleteCampaignResources(_campaign);
            _campaign = null;
        }

        return false;
    }

    private void showPlayableCampaign(Activity activity, String placement) {
        saveShowCampaign();
        PlayableAdsController.showAds(activity, this._campaign, placement, completeReceiver);
    }

    private void showCampaign(Activity activity, String placement) {
        saveShowCampaign();

        // Video campaigns register their impression links before playback; every type other than
        // VIDEO and PLAYABLE goes to the static controller.
        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            // Добавляем трекинг ссылки на этапе показа ролика
            MRGSLog.d("Cross-promo add impression links");
            AdTrackingLinkManager.getInstance()
                    .addLinks(activity, _campaign.getImpressionLinks());

            VideoAdsController.showAds(activity, _campaign, placement, completeReceiver);
        } else {
            StaticAdsController.showAds(activity, _campaign, placement, completeReceiver);
        }
    }

    @Override
    public void showContent() {
        showContent("");
    }

    @Override
    public void showContent(String placement) {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).showContent();

        Activity activity = MRGService.getInstance().getCurrentActivity();

        // When nothing can be shown, the call does nothing and neither delegate hears about it.
        if (canShowContent() && (_campaign != null)) {
            if (_campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                showPlayableCampaign(activity, placement);
            } else {
                showCampaign(activity, placement);
            }
        }
    }

    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");

        // If the loader reports no available content, no callback is sent.
        if (loader.isContentAvailable()) {
            MRGSThreadUtil.runOnUiThread(() -> {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoaded();
                }
            });
        }
    }

    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);

        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }

    public void processContentCheck(MRGSMap data) {
        MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(data);
        processCampaign(campaign);
    }

    /**
     * A null campaign is only logged, and no delegate is called; the image path pair below is used
     * only for the log line.
     */
    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            _campaign = campaign;
            MRGSDevice device = MRGSDevice.getInstance();

            int width = device.getApplicationWidth();
            int height = device.getApplicationHeight();

            MRGSPair<String, String> pair =
                    MRGSAdvertisingUtils.getSuitableImagePath(campaign, width, height);

            MRGSLog.d("MRGSAdvertising processContent for campaign: "
                    + pair.second + ", id: " + _campaign.getId() + ", url: " + pair.first);

            File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
            loader.loadContent(_campaign, cacheDir);
        } else {
            MRGSLog.d("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        loader.removeContent(campaign, cacheDir);
    }

    private void campaignComplete(boolean skipped, boolean uncompleted) {
        if (_campaign != null) {
            // An uncompleted result keeps the show marker, so the next loadContent reports it as
            // an app closure.
            if (!uncompleted) {
                resetShowCampaign();
            }

            MRGSLog.d("MRGSAdvertising campaignComplete id: "
                    + _campaign.getId() + " skipped: " + skipped);
            deleteCampaignResources(_campaign);
            _campaign = null;
        }

        // The show delegate is told even when _campaign was already null.
        if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(skipped);
        }
    }

    /**
     * Setting lastUpdateTime to now means loadContent calls within updateTimeout skip the request
     * and, with no campaign, report a loading error.
     */
    public void onLoadingError() {
        this._campaign = null;
        lastUpdateTime = MRGS.timeUnix();

        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }

    /**
     * Frees the cached files without notifying either delegate.
     */
    public void releaseMemory() {
        if (_campaign != null) {
            deleteCampaignResources(_campaign);
            _campaign = null;
        }
    }
}
