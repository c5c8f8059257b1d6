/*
 * Lists the tracking statuses and the strings sent for them in the ads settings.
 */
package com.ironsource.adapters.custom.mrgs

internal enum class TrackingStatus(val status: String) {
    UNKNOWN("unknown"),
    AUTHORIZED("authorized"),
    RESTRICTED("restricted")
}
