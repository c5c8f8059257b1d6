/*
 * Tests MRGSGoogleSignIn login, silent relogin, logout, cancel and sign-out made outside MRGS, all
 * through the Google Sign-In client under Robolectric. The service is initialised before each test
 * with Google sign-in params carrying the client id. A login starts a sign-in activity for result,
 * and signInScreen answers it by building SignInActivity from that intent and feeding its result,
 * or a cancel, back to the test activity. Credentials, errors and other answers go into one
 * results list, so tests assert on positions in it.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.SignInActivity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignIn;
import games.my.mrgs.authentication.google.signin.MRGSGoogleSignInParams;
import games.my.mrgs.authentication.internal.AuthErrors;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleSignInTest {
    /**
     * Credentials, errors, external logout names and login states in arrival order; the indexes in
     * the asserts depend on that order.
     */
    private final List<Object> results = new ArrayList<>();
    private final MRGSLoginCallback callback = new MRGSLoginCallback() {
        public void onSuccess(MRGSCredentials credentials) {
            results.add(credentials);
        }

        public void onError(MRGSError error) {
            results.add(error);
        }
    };
    private Activity activity;
    private MRGSGoogleSignIn google;

    @Before
    public void start() {
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init("YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET", MRGSPlatform.ANDROID),
                MRGSGoogleSignInParams.init("YOUR_GOOGLE_CLIENT_ID"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        google = MRGSGoogleSignIn.getInstance();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the sign-in screen that the login starts: the player signs in, or backs out. */
    private void signInScreen(boolean signIn) {
        // Takes the intent the login started; signing in copies the result intent of
        // SignInActivity created on it, backing out returns a canceled result with no data.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent data = signIn ? shadowOf(Robolectric.buildActivity(SignInActivity.class, started).create().get()).getResultIntent() : null;
        shadowOf(activity).receiveResult(started, signIn ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
        // The idle lets the login callback run before the caller reads results.
        idle();
    }

    @Test
    public void loginAndLogout() {
        assertFalse(google.isLoggedIn());
        google.login(activity, callback);
        idle();
        signInScreen(true);
        MRGSCredentials credentials = (MRGSCredentials) results.get(0);
        // The token is made from the local player id and the client id given in start.
        assertEquals("idtoken.local-player-1.YOUR_GOOGLE_CLIENT_ID", credentials.getAccessToken().getAccessToken());
        assertEquals("local-player-1", credentials.getUser().getUserId());
        assertTrue(google.isLoggedIn());

        // a second login is silent
        google.login(activity, callback);
        idle();
        // No sign-in screen is played this time, yet a second success arrives after one idle.
        assertEquals(2, results.size());

        google.logout();
        assertFalse(google.isLoggedIn());
        // After logout, asking for a token answers with an error rather than a token.
        google.getAccessToken((token, error) -> results.add(error));
        idle();
        assertEquals("Google user is not logged in", ((MRGSError) results.get(2)).getErrorText());
    }

    @Test
    public void backedOutSignInIsCanceled() {
        google.login(activity, callback);
        idle();
        signInScreen(false);
        // A canceled result maps to AuthErrors.CANCELED and leaves the user logged out.
        assertEquals(AuthErrors.CANCELED, ((MRGSError) results.get(0)).getErrorCode());
        assertFalse(google.isLoggedIn());
    }

    @Test
    public void signOutElsewhereIsAnExternalLogout() {
        google.login(activity, callback);
        idle();
        signInScreen(true);
        google.setOnExternalLogoutListener(results::add);
        // Signing out through the Google client directly, not through MRGS, makes the external
        // logout listener fire with the network name before the login check answers false.
        GoogleSignIn.getClient(activity, GoogleSignInOptions.DEFAULT_SIGN_IN).signOut();
        google.isLoggedIn((loggedIn, error) -> results.add(loggedIn));
        idle();
        assertEquals("google", results.get(1));
        assertEquals(false, results.get(2));
    }
}
