/*
 * Bridges the ironSource mediation adapter API to the MRGS SDK. It starts the MRGS service once,
 * from credentials that the interstitial class pushes into appSettings, reports load-while-show
 * support from MRGS remote config, and hands out advert objects. Interstitial adverts are cached
 * per instance id, so repeated loads reuse one object, while rewarded adverts are created fresh on
 * each call. appSettings must be assigned before init runs, or init reports failure.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import games.my.mrgs.internal.config.MRGSRemoteConfig
import org.json.JSONObject

class MRGSCustomAdapter : BaseAdapter() {

    /**
     * Set by setAdapterDebug and read only when init builds the MRGS params, so changing it after
     * the service is initialized has no effect.
     */
    private var isDebuggable = false

    // Application settings (keys and tokens)
    internal var appSettings: JSONObject? = null
    /**
     * Keyed by instance id. Entries are added by getInterstitialAdvert and never removed in this
     * class, so each instance id keeps one advert for the adapter's lifetime.
     */
    private val interstitialAdvert: MutableMap<String, MRGSAdvert> = mutableMapOf()

    override fun getAdapterVersion(): String {
        return "6.19.1"
    }

    override fun getNetworkSDKVersion(): String {
        return "6.19.1"
    }

    override fun setAdapterDebug(isDebuggable: Boolean) {
        this.isDebuggable = isDebuggable
    }

    override fun getLoadWhileShowSupportedState(ns: NetworkSettings?): LoadWhileShowSupportState {
        // A missing latest config or adapter config gives null here, which fails the == true test
        // and yields NONE.
        val ironSourceAdapterConfig = MRGSRemoteConfig.getInstance().latestConfig?.ironSourceAdapterConfig
        return if (ironSourceAdapterConfig?.isLoadWhileShow() == true) LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
        else LoadWhileShowSupportState.NONE
    }

    override fun init(adData: AdData, context: Context, initializationListener: NetworkInitializationListener?) {
        // This fast path skips locking. The check is repeated inside the lock because another
        // thread may finish initialization in between.
        if (MRGService.getInstance().isInitialized) {
            initializationListener?.onInitSuccess()

            return
        }

        synchronized(this) {
            if (!MRGService.getInstance().isInitialized) {
                val appSettings = this.appSettings

                if (appSettings == null) {
                    initializationListener?.onInitFailed(
                        1002,
                        "applicationSettings is null."
                    )

                    // synchronized is inline, so this label returns from init itself and releases
                    // the lock.
                    return@init
                }

                // The settings hold the app secret, so only the fact of initialization is logged
                IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings")

                // The expected form is appId:appSecret. For example, "abc:xyz" splits at index 3
                // into "abc" and "xyz".
                val credentials = appSettings.getString("mrgs")

                if (credentials.isEmpty()) {
                    initializationListener?.onInitFailed(
                        1002,
                        "credentials is empty."
                    )

                    return@init
                }

                val index = credentials.indexOf(":")

                // An index of -1 means there is no colon, and 0 means a leading colon with an
                // empty id; both are rejected here.
                if (index <= 0) {
                    initializationListener?.onInitFailed(
                        1002,
                        "credential doesn't have \":\""
                    )

                    return@init
                }

                val appId = credentials.substring(0, index)
                val appSecret = credentials.substring(index + 1)

                // Catches a trailing colon such as "abc:", which leaves appSecret empty.
                if (appId.isEmpty() || appSecret.isEmpty()) {
                    initializationListener?.onInitFailed(
                        1002,
                        "credential doesn't have appId or appSecret."
                    )

                    return@init
                }

                try {
                    val params = MRGServiceParams.init(appId, appSecret, tryGuessPlatform(context))
                    params.setDebuggable(isDebuggable)

                    MRGService.service(context, params)

                    // Success is reported as soon as MRGService.service returns without throwing;
                    // no later MRGS callback is awaited.
                    initializationListener?.onInitSuccess()
                } catch (e: Exception) {
                    initializationListener?.onInitFailed(
                        1000,
                        "Couldn't initialize MRGS SDK: ${e}"
                    )
                }
            } else {
                initializationListener?.onInitSuccess()
            }
        }
    }

    /**
     * Maps the store that installed the app to an MRGS platform; an unknown or null installer
     * falls back to ANDROID.
     */
    private fun tryGuessPlatform(context: Context): MRGSPlatform {
        val packageName = context.packageName
        val installerPackageName = context.packageManager.getInstallerPackageName(packageName)

        when(installerPackageName) {
            "com.amazon.venezia" -> return MRGSPlatform.AMAZON
            "com.sec.android.app.samsungapps" -> return MRGSPlatform.SAMSUNG
            "com.huawei.appmarket" -> return MRGSPlatform.HUAWEI
        }

        return MRGSPlatform.ANDROID
    }

    /**
     * Creates a new advert on every call, unlike interstitials, and turns a creation failure into
     * null after logging it.
     */
    fun getRewardedVideoAdvert(): MRGSAdvert? {
        return try {
            MRGSAdvertisingFactory.createMRGSAdvertising(true)
        } catch (exception: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $exception")
            null
        }
    }

    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? {
        return try {
            if (!interstitialAdvert.contains(instanceId)) {
                synchronized(interstitialAdvert) {
                    // Checked again under the lock, so two callers with the same instance id
                    // create only one advert.
                    if (!interstitialAdvert.contains(instanceId)) {
                        interstitialAdvert[instanceId] = MRGSAdvertisingFactory.createMRGSAdvertising(true)
                    }
                }
            }

            interstitialAdvert[instanceId]
        } catch (exception: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $exception")
            null
        }
    }
}
