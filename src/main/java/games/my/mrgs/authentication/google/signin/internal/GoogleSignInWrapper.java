/*
 * Forwards every MRGSGoogleSignIn call unchanged to a replaceable delegate, so the single instance
 * callers obtain can start on a placeholder and later be switched to a working implementation. The
 * delegate begins as a GoogleSignInFake, and MRGSGoogleSignInModule.init swaps in a
 * GoogleSignInImpl through setBase once Google Sign-In params are found. No override has logic of
 * its own: results, callbacks and errors come straight from whichever delegate is current at the
 * moment of the call.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public final class GoogleSignInWrapper extends MRGSGoogleSignIn {

    /**
     * Starts as the fake rather than null, so calls made before module init reach a real object
     * instead of failing on a null field.
     */
    private MRGSGoogleSignIn base = new GoogleSignInFake();

    /**
     * Replaces the delegate for every later call made through this wrapper; the module casts
     * MRGSGoogleSignIn.getInstance() to this class to reach it.
     */
    public void setBase(MRGSGoogleSignIn base) {
        this.base = base;
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        base.login(callback);
    }

    /**
     * The four login overloads map one-to-one onto the delegate's overloads, so how permissions or
     * an explicit Activity are used is decided there.
     */
    @Override
    public void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        base.login(permissions, callback);
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull MRGSLoginCallback callback) {
        base.login(mainActivity, callback);
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        base.login(mainActivity, permissions, callback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    /**
     * Asynchronous form of isLoggedIn(); the delegate decides whether the callback receives a
     * Boolean or an MRGSError.
     */
    @Override
    public void isLoggedIn(@NonNull BiConsumer<Boolean, MRGSError> callback) {
        base.isLoggedIn(callback);
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(@NonNull MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public MRGSAchievements getAchievements() {
        return base.getAchievements();
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }
}
