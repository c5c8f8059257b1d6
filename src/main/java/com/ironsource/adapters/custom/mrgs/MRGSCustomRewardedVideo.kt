/*
 * Connects an MRGS rewarded advert to the mediation SDK's rewarded video callbacks. The instance
 * id is read once at construction. loadAd takes the advert from the network adapter, keeps it in a
 * field, sets a load delegate and starts loading once the settings map is built. showAd,
 * isAdAvailable and releaseMemory work only through that kept advert, so loadAd must run first.
 * The companion's waterfall id manager is shared by every instance.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl

import org.json.JSONException

class MRGSCustomRewardedVideo @Throws(JSONException::class) constructor(
    networkSettings: NetworkSettings
) : BaseRewardedVideo<MRGSCustomAdapter>(networkSettings) {

    /**
     * Set on every loadAd, and set to null when the adapter gives no advert of this type, so
     * showAd then fails with "advert is null".
     */
    private var advertising: MRGSAdvertImpl? = null
    /**
     * Fixed at construction; a null or empty value makes every loadAd fail at once with code 0.
     */
    private val instanceId: String?

    init {
        networkAdapter?.appSettings = networkSettings.applicationSettings
        instanceId = this.networkSettings.rewardedVideoSettings?.getString("mrgs")

        Log.d("MRGSCustomRewardedVideo", "$this Prepare adapter: instanceId - $instanceId")
    }

    private companion object {
        /**
         * There is one manager for all instances, so releaseMemory on any instance resets it for
         * all of them.
         */
        val waterfallIdManager = WaterfallIdManager()
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        Log.d("MRGSCustomRewardedVideo", "loadAd: $this, $listener")

        if (instanceId.isNullOrEmpty()) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load rewarded video, cause instance is null or empty.")
            return
        }

        // The safe cast gives null when there is no adapter, no advert, or an advert that isn't an
        // MRGSAdvertImpl; the load fails in each case.
        val advert = networkAdapter?.getRewardedVideoAdvert() as? MRGSAdvertImpl
        advertising = advert

        if (advert == null) {
            Log.d("MRGSCustomRewardedVideo", "$this onAdLoadFailed($listener) - $instanceId")
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load rewarded video, cause advert is null")
            return
        }

        // This is set before loadContent, so the outcome of this load goes to this call's
        // listener; a later loadAd replaces it.
        advert.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.d("MRGSCustomRewardedVideo", "Loading success: instanceId - $instanceId")
                Log.d("MRGSCustomRewardedVideo", "${this@MRGSCustomRewardedVideo} onAdLoadSuccess($listener) - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.d("MRGSCustomRewardedVideo", "Loading failed: instanceId - $instanceId")
                Log.d("MRGSCustomRewardedVideo", "${this@MRGSCustomRewardedVideo} onAdLoadFailed($listener) - $instanceId")
                // Code 1 marks a failure the advert reports. The checks above use 0 for failures
                // found before loading starts.
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1,
                    "Couldn't load rewarded video")
            }
        })

        // The map arrives only after the tracking status is resolved, so loadContent runs on the
        // callback's thread after loadAd has returned.
        createAdsSettings(activity) { adsSettings ->
            val waterfallId = waterfallIdManager.getOrCreate()

            adsSettings[KEY_INSTANCE_ID] = instanceId
            // A waterfall id or ad unit is added only when non-empty. For example, adUnit "" adds
            // nothing, and "abc" adds isrcAdUnit -> "abc".
            if (!waterfallId.isNullOrEmpty()) adsSettings[KEY_WATERFALL_ID] = waterfallId
            adData.adUnitData["adUnit"]?.toString()?.let { adUnit ->
                if (adUnit.isNotEmpty()) adsSettings[KEY_AD_UNIT] = adUnit
            }

            Log.d("MRGSCustomRewardedVideo", "$this Start loading: instanceId - $instanceId, waterfallId - $waterfallId")
            advert.loadContent(adsSettings)
        }
    }

    override fun showAd(adData: AdData, listener: RewardedVideoAdListener) {
        Log.d("MRGSCustomRewardedVideo", "showAd: $this, $listener")

        if (advertising == null) {
            Log.d("MRGSCustomRewardedVideo", "$this onAdShowFailed($listener) - $instanceId")
            listener.onAdShowFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                "Couldn't show rewarded video, cause advert is null")
            return
        }
        // This is false only when the advert reports no content, since the null case returned
        // above.
        if (advertising?.canShowContent() == false) {
            Log.d("MRGSCustomRewardedVideo", "$this onAdShowFailed($listener) - $instanceId")
            listener.onAdShowFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                "Couldn't show rewarded video, cause advert doesn't have content.")
            return
        }

        // Each time the advert calls this delegate, the listener gets onAdRewarded and then
        // onAdClosed.
        advertising?.setShowDelegate {
            Log.d("MRGSCustomRewardedVideo", "$this onAdRewarded($listener) - $instanceId")
            listener.onAdRewarded()
            Log.d("MRGSCustomRewardedVideo", "$this onAdClosed($listener) - $instanceId")
            listener.onAdClosed()
        }

        Log.d("MRGSCustomRewardedVideo", "$this onAdOpened($listener) - $instanceId")
        listener.onAdOpened()
        Log.d("MRGSCustomRewardedVideo", "$this show content: instanceId - $instanceId")
        advertising?.showContent()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // With no kept advert, the ad counts as unavailable.
        return advertising?.canShowContent() ?: false
    }

    override fun releaseMemory() {
        super.releaseMemory()
        Log.d("MRGSCustomRewardedVideo", "$this releaseMemory")
        // This runs only when an advert was kept. The shared manager is reset and both delegates
        // are cleared before the advert frees its memory, so old listeners get no further
        // callbacks.
        advertising?.let {
            waterfallIdManager.reset()
            it.setLoadDelegate(null)
            it.setShowDelegate(null)
            it.releaseMemory()
        }
    }
}
