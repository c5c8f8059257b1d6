/*
 * Maps an Amazon in-app purchase response status to a numeric code and a readable message. It also
 * uses reflection to tell an Amazon helper that an activity is visible. Two class names are tried
 * in order, and a warning is logged if neither call succeeds.
 */
@file:JvmName("AmazonBillingUtils")

package games.my.mrgs.billing.internal

import android.app.Activity
import android.util.Log
import com.amazon.device.iap.model.PurchaseResponse
import games.my.mrgs.internal.MRGSReflection

fun PurchaseResponse.getRequestStatusCode(): Int {
    // The code is the enum ordinal, so it follows the declaration order of the library's
    // RequestStatus, and any reordering there changes every code.
    return requestStatus.ordinal
}

fun PurchaseResponse.getRequestStatusMessage(): String {
    // The else branch covers any status not listed here, for example constants added in a later
    // library release.
    return when (requestStatus) {
        PurchaseResponse.RequestStatus.SUCCESSFUL -> "OK"
        PurchaseResponse.RequestStatus.FAILED -> "Failed"
        PurchaseResponse.RequestStatus.INVALID_SKU -> "Invalid sku"
        PurchaseResponse.RequestStatus.ALREADY_PURCHASED -> "Already purchased."
        PurchaseResponse.RequestStatus.NOT_SUPPORTED -> "Not supported."
        else -> "Unknown"
    }
}

fun notifyActivityVisible(activity: Activity) {
    try {
        if (MRGSReflection.isClassExists("com.amazon.android.CrossPlatformPluginUtils")) {
            MRGSReflection.invokeStaticMethodWithResult(
                "com.amazon.android.CrossPlatformPluginUtils",
                "notifyActivityVisible",
                arrayOf<Class<*>>(Activity::class.java),
                activity
            )
            // Returning here keeps the second class from also being called. If this attempt
            // throws, control falls through to the second attempt.
            return
        }
    } catch (e: Throwable) {
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.android.CrossPlatformPluginUtils", e)
    }
    try {
        if (MRGSReflection.isClassExists("com.amazon.a.d")) {
            MRGSReflection.invokeStaticMethodWithResult(
                "com.amazon.a.d",
                "a",
                arrayOf<Class<*>>(Activity::class.java),
                activity
            )
            return
        }
    } catch (e: Throwable) {
        Log.e("MRGSAmazonBilling", "Couldn't call  com.amazon.a.d", e)
    }
    // Reached when neither class exists or both reflective calls threw.
    Log.w("MRGSAmazonBilling", "NotifyActivityVisible was skipped.")
}
