package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Contract for the auth web view or custom-tab screen that hosts the login flow.
 */
public interface WebViewController {

    /**
     * Saves data to bundle
     */
    void saveStateToBundle(@NonNull Bundle outState);

    /**
     * Package that custom tabs should be opened with.
     */
    String getCustomTabPackage();

    /**
     * Should override webview callback
     */
    boolean shouldOverrideUrlLoading(String url);

    /**
     * Returns an exact calling view url
     *
     * @return url
     */
    String getUrl();

    /**
     * Dismisses view
     */
    void dismiss();
}
