/*
 * Runs one ironSource interstitial slot on an MRGS advert. Construction passes the network's
 * application settings to the adapter and reads this slot's instance id. loadAd fetches the
 * adapter's cached advert for that id, attaches a load delegate and starts loading with the built
 * settings, and showAd then plays the loaded content. showAd and isAdAvailable depend on the
 * advert stored by a prior loadAd. The waterfall id manager lives in the companion object, so all
 * interstitials share it until any one of them releases memory.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log
import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl

class MRGSCustomInterstitial(networkSettings: NetworkSettings?) : BaseInterstitial<MRGSCustomAdapter>(networkSettings) {
    private companion object {
        val waterfallIdManager = WaterfallIdManager()
    }

    private val instanceId: String?
    private var advertising: MRGSAdvertImpl? = null

    init {
        // The adapter's init reads this value and fails if it is still null.
        networkAdapter?.appSettings = networkSettings?.applicationSettings
        // Null when no interstitial settings are present; loadAd then fails at once with code 0.
        instanceId = this.networkSettings.interstitialSettings?.getString("mrgs")

        Log.d("MRGSCustomInterstitial", "$this Prepare adapter: instanceId - $instanceId")
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        Log.d("MRGSCustomInterstitial", "loadAd: $this, $listener")

        if (instanceId == null || instanceId.isEmpty()) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load interstitial, cause instance is null or empty."
            )

            return
        }

        // The safe cast yields null both when the adapter is absent and when the advert is not an
        // MRGSAdvertImpl, and either case fails the load below. Because the adapter caches adverts
        // per instance id, interstitials with the same id get the same object.
        val advertising = networkAdapter?.getInterstitialAdvert(instanceId) as? MRGSAdvertImpl
        // Stored even when null, so a failed load also clears any advert from an earlier load and
        // makes showAd and isAdAvailable fail.
        this.advertising = advertising

        if (advertising == null) {
            Log.d("MRGSCustomInterstitial", "$this onAdLoadFailed($listener) - $instanceId")
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, "Couldn't load interstitial, cause advert is null.")

            return
        }

        val instance = this

        // The delegate is set before loadContent is called, so the load result has a receiver.
        advertising.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.d("MRGSCustomInterstitial", "Loading success: instanceId - $instanceId")

                Log.d("MRGSCustomInterstitial", "$instance onAdLoadSuccess($listener) - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.d("MRGSCustomInterstitial", "Loading failed: instanceId - $instanceId")

                Log.d("MRGSCustomInterstitial", "$instance onAdLoadFailed($listener) - $instanceId")
                // Code 1 marks a load error reported by MRGS, apart from the code 0 this method
                // uses for its own precondition failures.
                listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 1, "Couldn't load interstitial.")
            }
        })

        createAdsSettings(activity) {
            val waterfallId = waterfallIdManager.getOrCreate()

            with(it) {
                put(KEY_INSTANCE_ID, instanceId)

                // The waterfall id and the ad unit are put only when non-empty. For example, an
                // adUnit of "" or a missing entry leaves KEY_AD_UNIT out.
                if (!waterfallId.isNullOrEmpty()) {
                    put(KEY_WATERFALL_ID, waterfallId)
                }

                adData.adUnitData["adUnit"]
                    ?.toString()
                    ?.let { adUnit ->
                        if (adUnit.isNotEmpty()) {
                            put(KEY_AD_UNIT, adUnit)
                        }
                    }
            }

            Log.d("MRGSCustomInterstitial", "$instance Start loading: instanceId - $instanceId, waterfallId - $waterfallId")

            // Loading starts inside the createAdsSettings callback, only after the settings have
            // been filled in.
            advertising.loadContent(it)
        }
    }

    override fun showAd(adData: AdData, listener: InterstitialAdListener) {
        Log.d("MRGSCustomInterstitial", "showAd: $this, $listener")

        val ad = advertising
        if (ad == null) {
            Log.d("MRGSCustomInterstitial", "$this onAdShowFailed($listener) - $instanceId")
            listener.onAdShowFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal, "Couldn't show interstitial, cause advert is null.")

            return
        }

        // Guards a show call that follows a failed or unfinished load.
        if (!ad.canShowContent()) {
            Log.d("MRGSCustomInterstitial", "$this onAdShowFailed($listener) - $instanceId")
            listener.onAdShowFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal, "Couldn't show interstitial, cause advert doesn't have content.")

            return
        }

        val instance = this
        // Only closing is forwarded from the MRGS show delegate; opening is reported by this
        // method itself.
        ad.setShowDelegate {
            Log.d("MRGSCustomInterstitial", "$instance onAdClosed($listener) - $instanceId")

            listener.onAdClosed()
        }

        Log.d("MRGSCustomInterstitial", "$this onAdOpened($listener) - $instanceId")
        // Reported before showContent runs, not from an MRGS callback.
        listener.onAdOpened()

        Log.d("MRGSCustomInterstitial", "$this show content: instanceId - $instanceId")
        ad.showContent()
    }

    /**
     * False until a loadAd has stored an advert that reports showable content.
     */
    override fun isAdAvailable(adData: AdData): Boolean = advertising?.canShowContent() ?: false

    override fun releaseMemory() {
        super.releaseMemory()

        Log.d("MRGSCustomInterstitial", "$this releaseMemory")

        advertising?.let {
            // Runs only when this instance holds an advert, yet it resets state shared by every
            // interstitial.
            waterfallIdManager.reset()
            // The advert stays in the adapter's cache, and a later load with the same instance id
            // gets it back, so detaching the delegates stops them from calling this instance's old
            // listeners.
            it.setLoadDelegate(null)
            it.setShowDelegate(null)
            it.releaseMemory()
        }
    }
}
