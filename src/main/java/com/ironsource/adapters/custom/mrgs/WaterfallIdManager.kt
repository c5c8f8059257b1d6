/*
 * Keeps the waterfall id that an ad unit's loads send, one id until releaseMemory resets it.
 */
package com.ironsource.adapters.custom.mrgs

import java.util.UUID

internal class WaterfallIdManager {
    private var waterfallId: String? = null

    @Synchronized
    fun getOrCreate(): String? {
        if (waterfallId == null) waterfallId = UUID.randomUUID().toString()
        return waterfallId
    }

    @Synchronized
    fun reset() {
        waterfallId = null
    }
}
