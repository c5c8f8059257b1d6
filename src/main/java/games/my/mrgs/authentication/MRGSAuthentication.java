package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Sign-in with one social network: login, logout, the token, the user and the user's avatar.
 */
public interface MRGSAuthentication {

    interface UserCallback {

        void onSuccess(@NonNull MRGSUser user);

        void onError(@NonNull MRGSError error);
    }

    /** Hears that the user was signed out by the network, not by the app. */
    interface OnExternalLogoutListener {

        void onExternalLogout(@NonNull String socialId);
    }

    String getSocialId();

    /** Logs in on the current activity. */
    void login(@NonNull MRGSLoginCallback callback);

    void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback);

    void login(@NonNull Activity mainActivity, @NonNull MRGSLoginCallback callback);

    void login(@NonNull Activity mainActivity, @NonNull List<String> permissions, @NonNull MRGSLoginCallback callback);

    void logout();

    /** Whether a session is kept (it may have expired). */
    boolean isLoggedIn();

    /** Whether the session is still good, asking the network. */
    void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback);

    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    void getCurrentUser(@NonNull UserCallback callback);

    void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback);

    void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback);

    void setOnExternalLogoutListener(@NonNull OnExternalLogoutListener listener);
}
