/*
 * Builds the map of tracking and privacy values passed to the advert's loadContent. The tracking
 * status is resolved first, in the background, from the advertising id info. The consent values
 * are then read from shared preferences into a LinkedHashMap, which keeps keys in insertion order.
 * Absent or empty values are left out of the map, not stored.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import android.preference.PreferenceManager

import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper
import games.my.mrgs.internal.identifier.IdClient
import games.my.mrgs.utils.MRGSThreadUtil

private const val KEY_TRACKING_STATUS = "attConsent"
private const val KEY_MRGS_GDPR_APPLIES = "mrgsGdprApplies"
private const val KEY_TCF_GDPR_APPLIES = "tcfGdprApplies"
private const val KEY_CONSENT_STRING = "tcfString"
private const val KEY_PRIVACY_STRING = "usPrivacyString"
/**
 * These keys are public so the interstitial and rewarded video classes can add their own entries
 * to the same map.
 */
const val KEY_INSTANCE_ID = "isrcInstanceId"
const val KEY_WATERFALL_ID = "isrcWaterfallId"
const val KEY_AD_UNIT = "isrcAdUnit"

private const val PREFS_NAME_MRGS_GDPR = "mrgsgdpr"
private const val KEY_IAB_TCF_TC_STRING = "IABTCF_TCString"
private const val KEY_IAB_TCF_GDPR_APPLIES = "IABTCF_gdprApplies"
private const val KEY_IAB_US_PRIVACY_STRING = "IABUSPrivacy_String"
private const val KEY_MRGS__GDPR_APPLIES = "MRGS_gdprApplies"

fun createAdsSettings(context: Context, callback: (MutableMap<String, Any?>) -> Unit) {
    val client = AdvertisingIdClientWrapper.getClient()
    // The map reaches the callback only after fetchTrackingStatus calls back, so callers get it
    // asynchronously on that thread.
    fetchTrackingStatus(context, client) { trackingStatus ->
        callback.invoke(
            LinkedHashMap<String, Any?>().apply {
                put(KEY_TRACKING_STATUS, trackingStatus)
                getTcfGdprApplies(context)?.let { put(KEY_TCF_GDPR_APPLIES, it) }
                getMrgsGdprApplies(context)?.let { put(KEY_MRGS_GDPR_APPLIES, it) }

                getConsentString(context).takeIf { it.isNotEmpty() }?.let { put(KEY_CONSENT_STRING, it) }
                getPrivacyString(context).takeIf { it.isNotEmpty() }?.let { put(KEY_PRIVACY_STRING, it) }
            }
        )
    }
}

// Resolves the tracking status from the advertising id info on a background thread.
private fun fetchTrackingStatus(context: Context, idClient: IdClient, callback: (String) -> Unit) {
    MRGSThreadUtil.invokeInBackground {
        try {
            // A null info gives unknown. An empty id, an id in IdClient.INVALID_IDS, or limited ad
            // tracking gives restricted. Any other id gives authorized.
            val info: IdClient.Info? = idClient.getInfo(context)
            when {
                info == null -> {
                    callback.invoke(TrackingStatus.UNKNOWN.status)
                }

                info.id.isNullOrEmpty() ||
                        IdClient.INVALID_IDS.contains(info.id) ||
                        info.isLimitAdTrackingEnabled -> {
                    callback.invoke(TrackingStatus.RESTRICTED.status)
                }

                else -> {
                    callback.invoke(TrackingStatus.AUTHORIZED.status)
                }
            }
        } catch (e: Exception) {
            callback.invoke(TrackingStatus.UNKNOWN.status)
        }
    }
}

private fun getConsentString(context: Context): String {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_IAB_TCF_TC_STRING, "") ?: ""
}

private fun getPrivacyString(context: Context): String {
    return PreferenceManager.getDefaultSharedPreferences(context)
        .getString(KEY_IAB_US_PRIVACY_STRING, "") ?: ""
}

private fun getTcfGdprApplies(context: Context): Int? {
    val p = PreferenceManager.getDefaultSharedPreferences(context)
    // contains is checked first because getInt returns the default 0 for a missing key, which
    // would look the same as a stored 0.
    return if (p.contains(KEY_IAB_TCF_GDPR_APPLIES)) p.getInt(KEY_IAB_TCF_GDPR_APPLIES, 0) else null
}

private fun getMrgsGdprApplies(context: Context): Int? {
    // This value comes from its own preferences file, not the default shared preferences the other
    // values use.
    val p = context.getSharedPreferences(PREFS_NAME_MRGS_GDPR, Context.MODE_PRIVATE)
    return if (p.contains(KEY_MRGS__GDPR_APPLIES)) p.getInt(KEY_MRGS__GDPR_APPLIES, 0) else null
}
