/*
 * Picks the browser package for opening Custom Tabs during authentication. getPackage returns null
 * when the device reports the feature constant in GOOGLE_PLAY_GAMES_ON_PC. Otherwise it tries, in
 * order, a Custom Tabs-capable package among the http handlers, then the first entry of the
 * preference list that offers a Custom Tabs service. Failing those, it returns the
 * BROWSER_SYSTEM_CHOICE marker if any browser or provider exists, or null when there is none.
 * Callers get three kinds of result: null, the marker, or a real package name.
 */
package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsClient
import games.my.mrgs.MRGSLog

internal object CustomTabsUtils {
    /**
     * Not a real package: it means browsers exist but none was chosen, so the system should
     * choose.
     */
    const val BROWSER_SYSTEM_CHOICE: String = "games.my.mrgs.BROWSER_SYSTEM_CHOICE"
    private const val GOOGLE_PLAY_GAMES_ON_PC = "com.google.android.play.feature.HPE_EXPERIENCE"
    /**
     * Order is priority: getPackage walks this array from the top and returns the first entry that
     * is installed.
     */
    private val BROWSERS_PACKAGES = arrayOf<String?>(
        // Chrome
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        // Samsung
        "com.sec.android.app.sbrowser",
        // Huawei
        "com.huawei.browser",
        // Mozilla Firefox
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.focus",
        "org.mozilla.fenix",
        // Opera
        "com.opera.gx",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.mini.native.beta",
        // Brave
        "com.brave.browser",
        "com.brave.browser_beta",
        "com.brave.browser_nightly",
        // Vivaldi
        "com.vivaldi.browser",
        "com.vivaldi.browser.snapshot",
        "com.vivaldi.browser.automotive",
        // Tor
        "org.torproject.torbrowser",
        "org.torproject.torbrowser_alpha",
        // Ecosia
        "com.ecosia.android",
        // Mi browser
        "com.mi.globalbrowser.mini",
        // DuckDuckGo
        "com.duckduckgo.mobile.android",
    )

    @JvmStatic fun getPackage(context: Context): String? {
        val packageManager = context.packageManager
        if (packageManager.hasSystemFeature(GOOGLE_PLAY_GAMES_ON_PC)) {
            // Custom tabs are not used on Google Play Games on PC.
            return null
        }
        val defaultBrowsers = getDefaultBrowsers(context)
        MRGSLog.d("MRGSAuthentication, found installed browsers: " + defaultBrowsers.size)

        // Check if the default browser supports Custom Tabs.
        val defaultCustomTabsBrowser = CustomTabsClient.getPackageName(context, defaultBrowsers)
        // CustomTabsClient.getPackageName returns a package from the given list that supports
        // Custom Tabs, or null, so a null or empty result moves on to the service query.
        if (!defaultCustomTabsBrowser.isNullOrEmpty()) {
            MRGSLog.d("MRGSAuthentication, found default browser with custom tab: $defaultCustomTabsBrowser")
            return defaultCustomTabsBrowser
        }

        // Get browsers with custom tabs installed.
        val packages = packageManager.queryIntentServices(Intent("android.support.customtabs.action.CustomTabsService"), 0)
            .mapNotNull { it?.serviceInfo?.packageName }
        MRGSLog.d("MRGSAuthentication, found browsers with custom tab: $packages")
        // packages lists every installed service answering the Custom Tabs action, with null
        // entries dropped. Only those also in BROWSERS_PACKAGES can be picked here.
        if (packages.isNotEmpty()) {
            // When several listed browsers are installed, the first in the array wins.
            for (browser in BROWSERS_PACKAGES) {
                if (packages.contains(browser)) {
                    MRGSLog.d("MRGSAuthentication, browser($browser will be used")
                    return browser
                }
            }
        }

        // For example, if only an unlisted browser handles http and provides Custom Tabs, the
        // earlier checks fail and the marker is returned.
        if (defaultBrowsers.isNotEmpty() || packages.isNotEmpty()) {
            MRGSLog.d("MRGSAuthentication, no browsers were chosen, allow system anything.")
            return BROWSER_SYSTEM_CHOICE
        }

        // no browser installed.
        MRGSLog.d("MRGSAuthentication, There are not browsers with custom tabs")
        // Reached only when nothing handles http and no Custom Tabs service is installed.
        return null
    }

    /**
     * Collects the package of each activity that handles a browsable VIEW of an http URI, in the
     * order the PackageManager returns them. A package with several matching activities appears
     * more than once.
     */
    private fun getDefaultBrowsers(context: Context): MutableList<String> {
        val activityIntent = Intent()
        activityIntent.setAction(Intent.ACTION_VIEW)
        activityIntent.addCategory(Intent.CATEGORY_BROWSABLE)

        // The host is empty and only the scheme matters, so any app registered for http links
        // matches.
        val uri = Uri.fromParts("http", "", null)
        activityIntent.setData(uri)

        val packageManager = context.getPackageManager()
        val defaultBrowsers = mutableListOf<String>()
        for (resInfo in packageManager.queryIntentActivities(activityIntent, 0)) {
            resInfo.activityInfo?.packageName?.run {
                defaultBrowsers.add(this)
            }
        }

        return defaultBrowsers
    }
}
