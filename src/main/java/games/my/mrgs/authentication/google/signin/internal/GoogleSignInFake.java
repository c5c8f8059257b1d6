/*
 * Stands in for Google sign-in when no params are set. Each login, token, user and avatar request
 * calls its callback at once, on the calling thread, with a new "not initialized" error. logout
 * and the listener setter do nothing, and the synchronous check returns false.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Google sign-in before (or without) the module's set-up: nobody is logged in, and each call
 * answers "not initialized".
 */
final class GoogleSignInFake extends MRGSGoogleSignIn {

    /**
     * Built anew on each call, so no error object is shared between callbacks.
     */
    private static MRGSError notInitialized() {
        return AuthErrors.apiError("MRGSGoogleSignIn is not initialized: set MRGSGoogleSignInParams at MRGService start");
    }

    @Override
    public String getSocialId() {
        // Shares the real implementation's id, so callers see the same social id before and after
        // set-up.
        return GoogleSignInImpl.SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        callback.onError(notInitialized());
    }

    @Override
    public void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        callback.onError(notInitialized());
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull MRGSLoginCallback callback) {
        callback.onError(notInitialized());
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        callback.onError(notInitialized());
    }

    @Override
    public void logout() {
    }

    @Override
    public boolean isLoggedIn() {
        return false;
    }

    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        // Reports both false and the error, whereas the real check always passes a null error.
        callback.accept(false, notInitialized());
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // A null token goes with the error.
        callback.accept(null, notInitialized());
    }

    @Override
    public void getCurrentUser(@NonNull UserCallback callback) {
        callback.onError(notInitialized());
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        callback.onError(notInitialized());
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        callback.onError(notInitialized());
    }

    @Override
    public void setOnExternalLogoutListener(@NonNull OnExternalLogoutListener listener) {
    }

    @Override
    public MRGSAchievements getAchievements() {
        // No achievements or leaderboards, the same as the real implementation here.
        return null;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return null;
    }
}
