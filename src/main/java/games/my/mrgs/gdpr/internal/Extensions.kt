package games.my.mrgs.gdpr.internal

import android.app.Activity

import games.my.mrgs.gdpr.MRGSGDPRLocalization

import java.util.Locale

/** Throws when the asset at this path can't be opened. */
internal fun Activity.checkAssets(fileName: String) {
    assets.open(fileName).close()
}

/** The localization of the device's language, else English, else the first; null for none. */
internal fun List<MRGSGDPRLocalization>.findSuitableLocalization(): MRGSGDPRLocalization? {
    val language = Locale.getDefault().language
    return firstOrNull { it.language == language } ?: firstOrNull { it.language == "en" } ?: firstOrNull()
}
