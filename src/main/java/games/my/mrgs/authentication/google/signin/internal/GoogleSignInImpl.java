/*
 * Signs in with Google Play services and keeps one piece of state of its own, the loggedIn flag. A
 * successful login sets the flag and logout clears it. The callback form of isLoggedIn also clears
 * it when Play services no longer has the user, and then tells the external-logout listener. Every
 * call builds a fresh client from the params, so the sign-in itself lives in Play services.
 */
package games.my.mrgs.authentication.google.signin.internal;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AvatarLoader;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.utils.optional.Consumer;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Collections;
import java.util.List;

/**
 * Google sign-in through Google Play services: a silent sign-in first, else the sign-in screen.
 * The access token is the account's ID token, made for the params' client id. Callbacks come on
 * the main thread.
 */
final class GoogleSignInImpl extends MRGSGoogleSignIn {
    static final String SOCIAL_ID = "google";

    private final MRGSGoogleSignInParams params;
    /**
     * Written from completion listeners and from logout, and read by isLoggedIn(callback). It is
     * true only between a login through this object and the next logout or detected sign-out.
     */
    private volatile boolean loggedIn;
    private volatile OnExternalLogoutListener externalLogoutListener;

    GoogleSignInImpl(MRGSGoogleSignInParams params) {
        this.params = params;
    }

    private GoogleSignInClient client(Context context) {
        // Asks for the user id and for an ID token issued for the params' client id, on top of the
        // default sign-in.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestId()
                .requestIdToken(params.getClientId())
                .build();
        return GoogleSignIn.getClient(context, options);
    }

    @Override
    public String getSocialId() {
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        login(MRGService.getInstance().getCurrentActivity(), callback);
    }

    @Override
    public void login(@NonNull List<String> permissions, @NonNull MRGSLoginCallback callback) {
        login(MRGService.getInstance().getCurrentActivity(), permissions, callback);
    }

    @Override
    public void login(@NonNull Activity mainActivity, @NonNull MRGSLoginCallback callback) {
        login(mainActivity, Collections.emptyList(), callback);
    }

    /** The ID token and the user id are all that is asked for: other permissions are ignored. */
    @Override
    public void login(@NonNull final Activity mainActivity, @NonNull List<String> permissions, @NonNull final MRGSLoginCallback callback) {
        // Checked despite @NonNull because the shorter overloads pass MRGService's current
        // activity, which can be null.
        if (mainActivity == null) {
            callback.onError(AuthErrors.apiError("No activity to show the Google sign-in on"));
            return;
        }
        final GoogleSignInClient client = client(mainActivity);
        // A silent sign-in reuses an earlier grant without any UI; the sign-in screen is shown
        // only when it fails.
        client.silentSignIn().addOnCompleteListener(silent -> {
            if (silent.isSuccessful()) {
                loggedIn(silent.getResult(), callback);
                return;
            }
            // The screen returns its answer as an activity result, so a fragment is added to the
            // activity to start the screen and hand back the returned intent.
            SignInFragment.start(mainActivity, client.getSignInIntent(), data -> {
                Task<GoogleSignInAccount> result = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (result.isSuccessful()) {
                    loggedIn(result.getResult(), callback);
                } else {
                    // Any failed result, whatever its cause, is reported as a cancel.
                    callback.onError(AuthErrors.canceled());
                }
            });
        });
    }

    private void loggedIn(GoogleSignInAccount account, MRGSLoginCallback callback) {
        // Set before the callback runs, so a sign-out detected later by isLoggedIn(callback)
        // reaches the external-logout listener.
        loggedIn = true;
        Credentials credentials = new Credentials(SOCIAL_ID);
        credentials.setAccessToken(token(account));
        credentials.setUser(user(account));
        callback.onSuccess(credentials);
    }

    private static MRGSAccessToken token(GoogleSignInAccount account) {
        // The account's ID token is sent as the access token; no refresh token, expiry or scopes
        // are set here.
        return AuthToken.builder(SOCIAL_ID).withAccessToken(account.getIdToken()).build();
    }

    private static MRGSUser user(GoogleSignInAccount account) {
        // No avatar URL is taken from the account; it is always null.
        return new MRGSUser(SOCIAL_ID, account.getId(), account.getDisplayName(), null);
    }

    @Override
    public void logout() {
        // Cleared first, so a later check doesn't report this sign-out as an external one. The
        // signOut task is started but not awaited.
        loggedIn = false;
        client(MRGService.getAppContext()).signOut();
    }

    @Override
    public boolean isLoggedIn() {
        // Reads the account that Play services stores, not the loggedIn flag, so it is also true
        // for a sign-in made before this process started.
        return GoogleSignIn.getLastSignedInAccount(MRGService.getAppContext()) != null;
    }

    /** Asks Play services; a user signed out elsewhere since the login is told to the listener. */
    @Override
    public void isLoggedIn(@NonNull final BiConsumer<Boolean, MRGSError> callback) {
        client(MRGService.getAppContext()).silentSignIn().addOnCompleteListener(silent -> {
            // The listener fires only if this object had logged the user in, and clearing the flag
            // makes it fire once per login.
            if (!silent.isSuccessful() && loggedIn) {
                loggedIn = false;
                OnExternalLogoutListener listener = externalLogoutListener;
                if (listener != null) {
                    listener.onExternalLogout(SOCIAL_ID);
                }
            }
            // The error is always null; a failed silent sign-in just means false.
            callback.accept(silent.isSuccessful(), null);
        });
    }

    @Override
    public void getAccessToken(@NonNull final BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // Each call runs a fresh silent sign-in, so the token comes from the account Play services
        // returns at that moment.
        client(MRGService.getAppContext()).silentSignIn().addOnCompleteListener(silent -> {
            if (silent.isSuccessful()) {
                callback.accept(token(silent.getResult()), null);
            } else {
                callback.accept(null, notLoggedIn());
            }
        });
    }

    @Override
    public void getCurrentUser(@NonNull final UserCallback callback) {
        client(MRGService.getAppContext()).silentSignIn().addOnCompleteListener(silent -> {
            if (silent.isSuccessful()) {
                callback.onSuccess(user(silent.getResult()));
            } else {
                callback.onError(notLoggedIn());
            }
        });
    }

    private static MRGSError notLoggedIn() {
        return AuthErrors.apiError("Google user is not logged in");
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    @Override
    public void getUserAvatar(@NonNull MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        // Loads from the given user's avatar URL, which is null for users built by this class; the
        // shorter overload passes a size of 0 by 0.
        AvatarLoader.load(user.getAvatarUrl(), width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(@NonNull OnExternalLogoutListener listener) {
        externalLogoutListener = listener;
    }

    @Override
    public MRGSAchievements getAchievements() {
        return null;
    }

    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return null;
    }

    /** Starts the sign-in screen for the activity and hands its result on. */
    public static final class SignInFragment extends Fragment {
        /**
         * The request code that onActivityResult matches; results with other codes are ignored.
         */
        private static final int RC_SIGN_IN = 9002;

        /**
         * Plain fields, not saved state: a fragment recreated by the system has both fields null,
         * so it neither restarts the screen nor delivers a result.
         */
        private Intent signInIntent;
        private Consumer<Intent> onResult;

        static void start(Activity activity, Intent signInIntent, Consumer<Intent> onResult) {
            SignInFragment fragment = new SignInFragment();
            fragment.signInIntent = signInIntent;
            fragment.onResult = onResult;
            // The fragment is added without a view, under a fixed tag; allowing state loss lets
            // the commit go through even after the activity's state is saved.
            activity.getFragmentManager().beginTransaction().add(fragment, "MRGSGoogleSignIn").commitAllowingStateLoss();
        }

        @Override
        public void onCreate(android.os.Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (signInIntent != null) {
                startActivityForResult(signInIntent, RC_SIGN_IN);
                signInIntent = null;
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != RC_SIGN_IN) {
                return;
            }
            // The fragment removes itself before handing on the result. The result code isn't
            // checked: the intent is passed on even on cancel, and getSignedInAccountFromIntent
            // decides the outcome.
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (onResult != null) {
                onResult.accept(data);
                onResult = null;
            }
        }
    }
}
