/*
 * Forwards the MRGSMyGames calls to a MyGamesImpl once setBase has given it one. Until then, each
 * call answers through its callback with a "not initialized" error, or returns false, or does
 * nothing. It also keeps the localisation and brand flags set before setup.
 */
package games.my.mrgs.authentication.mygames.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * The MRGSMyGames instance: forwards to the implementation that the module sets up, and answers
 * "not initialized" until then.
 */
public final class MyGamesWrapper extends MRGSMyGames {

    /** The account site's OAuth page. */
    private static final String HOST = "https://account.my.games/oauth2/";

    /**
     * Volatile and null until setBase runs. Each method reads it and branches without locking.
     */
    private volatile MyGamesImpl base;
    /**
     * Keeps the flag before a base exists; setBase copies only the localisation flag into the new
     * base.
     */
    private volatile boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;

    public void setBase(MyGamesImpl base) {
        // The flag is set on the base before the base is published. This way no call routed
        // through the base sees the default localisation.
        base.setLocalisationEnabled(localisationEnabled);
        this.base = base;
    }

    public String getHost() {
        return HOST;
    }

    /** Whether the login page is asked for the device's language (remote config). */
    public void setLocalisationEnabled(boolean enabled) {
        localisationEnabled = enabled;
        if (base != null) {
            base.setLocalisationEnabled(enabled);
        }
    }

    private static MRGSError notInitialized() {
        return AuthErrors.apiError("MRGSMyGames is not initialized: set MRGSMyGamesAuthParams at MRGService start");
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        hideBrandOccurrences = hide;
        if (base != null) {
            base.setHideBrandOccurrences(hide);
        }
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        // Before setup, this reports the value last passed to setHideBrandOccurrences.
        return base != null ? base.shouldHideBrandOccurrences() : hideBrandOccurrences;
    }

    @Override
    public boolean shouldIgnoreCachedSession() {
        // Always false before setup.
        return base != null && base.shouldIgnoreCachedSession();
    }

    @Override
    public String getSocialId() {
        return MyGamesImpl.SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        // Before setup, the error reaches the callback at once on the caller's thread, while the
        // base posts its answers to the UI thread.
        if (base == null) callback.onError(notInitialized());
        else base.login(callback);
    }

    @Override
    public void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        if (base == null) callback.onError(notInitialized());
        else base.login(permissions, callback);
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull MRGSLoginCallback callback) {
        if (base == null) callback.onError(notInitialized());
        else base.login(mainActivity, callback);
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        if (base == null) callback.onError(notInitialized());
        else base.login(mainActivity, permissions, callback);
    }

    @Override
    public void logout() {
        // Does nothing before setup, so no stored token is cleared.
        if (base != null) base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        // False before setup, even if a token from an earlier run is in storage.
        return base != null && base.isLoggedIn();
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        if (base == null) callback.accept(false, notInitialized());
        else base.isLoggedIn(callback);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        if (base == null) callback.accept(null, notInitialized());
        else base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        if (base == null) callback.onError(notInitialized());
        else base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        if (base == null) callback.onError(notInitialized());
        else base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        if (base == null) callback.onError(notInitialized());
        else base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(@NonNull OnExternalLogoutListener listener) {
        // A listener given before setup is not kept.
        if (base != null) base.setOnExternalLogoutListener(listener);
    }
}
