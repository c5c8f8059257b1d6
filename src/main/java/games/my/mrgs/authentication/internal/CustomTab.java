/*
 * Holds a URI and a target browser package and launches the URI in a Custom Tab for a result.
 * openCustomTabForResult pins the intent to the stored package unless it equals
 * CustomTabsUtils.BROWSER_SYSTEM_CHOICE, then starts it with the given request code so the result
 * returns to the calling activity.
 */
package games.my.mrgs.authentication.internal;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.internal.utils.CustomTabsUtils;

/**
 * Helper class to provide access view to the CustomTabs/browser.
 */
public class CustomTab {

    private final Uri uri;
    private final String browserPackage;

    public CustomTab(String uri, String browserPackage) {
        // Parsed once here; the string is not checked for validity.
        this.uri = Uri.parse(uri);
        this.browserPackage = browserPackage;
    }

    /**
     * Opens the uri in a custom tab, restricted to the browser package unless the system choice is requested.
     */
    public boolean openCustomTabForResult(Activity activity, int requestCode) {
        CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
        customTabsIntent.intent.setData(uri);
        // browserPackage must be non-null, since equals is called on it.
        if (!browserPackage.equals(CustomTabsUtils.BROWSER_SYSTEM_CHOICE)) {
            customTabsIntent.intent.setPackage(browserPackage);
        }
        try {
            ActivityCompat.startActivityForResult(activity, customTabsIntent.intent, requestCode, customTabsIntent.startAnimationBundle);
            return true;
        } catch (ActivityNotFoundException e) {
            MRGSLog.error("MRGSAuthentication#openCustomTabForResult failed: " + e.getMessage(), e);
            return false;
        }
    }
}
