/*
 * Runs the Mail.ru, MCSMailRuOauthDialog, MCSMyComDialog and Twitter login dialogs against a local
 * sign-in server whose address is held in a system property. The test acts as the browser. browse
 * finds the dialog's WebView and reads the URL it loaded. It fetches that page from the local
 * server without following redirects, then passes the 302 Location header to the WebViewClient the
 * dialog registered, where the dialog picks up its token or code. Listeners store their answer in
 * result, and awaitResult runs the main looper until it is set. The static helpers waitFor, browse
 * and mailRuLogin are also used by MCSMailRuQueueTest.
 */
package com.my.mcsocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.my.mcsocial.server.SignInServer;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import twitter4j.User;

/**
 * The Mail.ru, My.com and Twitter login dialogs against the sign-in server stand-in; the test plays
 * the browser through the WebViewClient that each dialog registers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MCSSignInDialogsTest {
    /**
     * This is the redirect URI given to the OAuth dialogs; the refusal test also builds redirects
     * from it by hand.
     */
    static final String REDIRECT = "https://evolution.example/oauth";

    private SignInServer server;
    private Activity activity;
    /**
     * Set by whichever listener answers; volatile so that the polling loop in waitFor sees a value
     * written on another thread.
     */
    private volatile Object result;

    @Before
    public void startServer() throws Exception {
        server = new SignInServer();
        System.setProperty(SignInServer.PROPERTY, server.start());
        // A started activity gives the dialogs a window to show in.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty(SignInServer.PROPERTY);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static void waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // 1000 rounds of idling plus 10 ms allow about 10 s, and the condition is checked once
        // more after the loop so that a timeout fails with "timed out".
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * Depth-first search of the view tree that returns the first WebView, or null when there is
     * none.
     */
    static WebView webView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The browser: opens the page that the dialog loads (on the sign-in server, where the user
     * signs in at once) and hands the service's redirect to the dialog's WebViewClient.
     */
    static void browse(Dialog dialog) throws Exception {
        final WebView view = webView(dialog.getWindow().getDecorView());
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        // SignInServer.local maps the URL the dialog loaded onto the local server's address.
        String page = SignInServer.local(System.getProperty(SignInServer.PROPERTY), shadowOf(view).getLastLoadedUrl());
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed because the Location header is the service's answer, which
        // the dialog must see instead of the HTTP client.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        redirect(dialog, connection.getHeaderField("Location"));
    }

    static void redirect(Dialog dialog, String url) {
        WebView view = webView(dialog.getWindow().getDecorView());
        // Calling the client directly does what a real WebView does when it hands a navigation to
        // the dialog.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Logs in to Mail.ru Connect through MCSMailRu and its dialog. */
    static MCSMailRuAuthInfo mailRuLogin(Activity activity) throws Exception {
        // A one-element array lets the anonymous listener write its answer back to this method.
        final Object[] answer = new Object[1];
        MCSMailRu.instance().login(activity, "mailru-app", new MCSMailRuDialog.LoginListener() {
            public void onSuccess(MCSMailRuAuthInfo authInfo) {
                answer[0] = authInfo;
            }

            public void onError(MCSocialException e) {
                answer[0] = e;
            }
        });
        // The dialog that login opened is the latest one, and the return relies on the listener
        // having answered by the time browse returns.
        browse(ShadowDialog.getLatestDialog());
        return (MCSMailRuAuthInfo) answer[0];
    }

    private final MCSMailRuDialog.LoginListener mailRuListener = new MCSMailRuDialog.LoginListener() {
        public void onSuccess(MCSMailRuAuthInfo authInfo) {
            result = authInfo;
        }

        public void onError(MCSocialException e) {
            result = e;
        }
    };

    private final MCSMailRuOauthDialog.LoginListener oauthListener = new MCSMailRuOauthDialog.LoginListener() {
        public void onSuccess(MCSMyComAuthInfo authInfo) {
            result = authInfo;
        }

        public void onError(MCSocialException e) {
            result = e;
        }
    };

    private final MCSMyComDialog.LoginListener myComListener = new MCSMyComDialog.LoginListener() {
        public void onSuccess(MCSMyComAuthInfo authInfo) {
            result = authInfo;
        }

        public void onError(MCSocialException error) {
            result = error;
        }
    };

    private final MCSTwitterDialog.LoginListener twitterListener = new MCSTwitterDialog.LoginListener() {
        public void onSuccess(MCSTwitterAuthInfo authInfo) {
            result = authInfo;
        }

        public void onError(MCSocialException error) {
            result = error;
        }
    };

    /**
     * Waits for any listener's answer, hands it back and clears result, so the next dialog's
     * answer is awaited fresh.
     */
    private Object awaitResult() throws Exception {
        waitFor(() -> result != null);
        Object answer = result;
        result = null;
        return answer;
    }

    @Test
    public void mailRuLoginGivesTheTokenOfTheRedirect() throws Exception {
        MCSMailRuAuthInfo authInfo = mailRuLogin(activity);
        assertEquals(SignInServer.USER_ID, authInfo.userId());
        // The access token is 32 characters long, and the expiry is compared with the current time
        // in seconds, hence the division by 1000.
        assertEquals(32, authInfo.accessToken().length());
        // Login also stores the auth info on the MCSMailRu instance, which the queue test uses for
        // its runs.
        assertEquals(authInfo, MCSMailRu.instance().authInfo());
        assertTrue(authInfo.expirationDate() > System.currentTimeMillis() / 1000L);
    }

    @Test
    public void mailRuOauthLoginTradesTheCodeForTokensAndUserInfo() throws Exception {
        // This dialog exchanges the code from the redirect for tokens and user info itself, so its
        // answer arrives later and is awaited through awaitResult.
        new MCSMailRuOauthDialog(activity, "mailru-o2", "o2-secret", REDIRECT).setListener(oauthListener).show();
        browse(ShadowDialog.getLatestDialog());
        MCSMyComAuthInfo authInfo = (MCSMyComAuthInfo) awaitResult();
        assertTrue(authInfo.isValid());
        assertEquals(SignInServer.USER_ID, authInfo.userId());
        assertEquals(SignInServer.USER_NAME, authInfo.userName());
    }

    @Test
    public void myComLoginGivesAuthInfoThatIsSavedAndLoaded() throws Exception {
        new MCSMyComDialog(activity, "mycom-app", "mycom-secret", REDIRECT).setListener(myComListener).show();
        browse(ShadowDialog.getLatestDialog());
        MCSMyComAuthInfo authInfo = (MCSMyComAuthInfo) awaitResult();
        assertTrue(authInfo.isValid());
        assertEquals(SignInServer.USER_NAME, authInfo.userName());

        // save reports true on success. After clearSaved, load still returns an object, but one
        // that is not valid.
        assertTrue(authInfo.save(activity));
        assertEquals(authInfo.refreshToken(), MCSMyComAuthInfo.load(activity).refreshToken());
        MCSMyComAuthInfo.clearSaved(activity);
        assertFalse(MCSMyComAuthInfo.load(activity).isValid());
    }

    @Test
    public void twitterLoginGivesTokenAndSecret() throws Exception {
        new MCSTwitterDialog(activity, "consumer-key", "consumer-secret", REDIRECT).setListener(twitterListener).show();
        browse(ShadowDialog.getLatestDialog());
        MCSTwitterAuthInfo authInfo = (MCSTwitterAuthInfo) awaitResult();
        // The access token begins with the user id and a dash, and the secret is 32 characters
        // long.
        assertTrue(authInfo.accessToken().startsWith(SignInServer.USER_ID + "-"));
        assertEquals(32, authInfo.tokenSecret().length());
    }

    @Test
    public void twitterUserHasTheAvatarInEachSize() {
        // Builds a user from a fixed twitter4j User whose image URL ends in _normal.
        MCSTwitterUser user = MCSTwitterUser.fromTwitterUser(twitterUser("https://pbs.example/profile_images/1/abc_normal.png"));
        assertEquals("42", user.userId());
        assertEquals("tester", user.nick());
        // The size suffix follows the requested size: 24 gives _mini, 73 gives _bigger and 200
        // gives the image with no suffix, while a null image URL gives an empty string.
        assertEquals("https://pbs.example/profile_images/1/abc_mini.png", user.getAvatarUrl(24, 24));
        assertEquals("https://pbs.example/profile_images/1/abc_bigger.png", user.getAvatarUrl(73, 73));
        assertEquals("https://pbs.example/profile_images/1/abc.png", user.getAvatarUrl(200, 200));
        assertEquals("", MCSTwitterUser.fromTwitterUser(twitterUser(null)).getAvatarUrl(48, 48));
    }

    @Test
    public void closedDialogsReportACancel() throws Exception {
        // Cancelling each dialog before any redirect has to report MCSUserCancelException.
        new MCSMailRuDialog(activity, "mailru-app").setListener(mailRuListener).show();
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(awaitResult() instanceof MCSUserCancelException);

        new MCSMailRuOauthDialog(activity, "mailru-o2", "o2-secret", REDIRECT).setListener(oauthListener).show();
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(awaitResult() instanceof MCSUserCancelException);

        new MCSMyComDialog(activity, "mycom-app", "mycom-secret", REDIRECT).setListener(myComListener).show();
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(awaitResult() instanceof MCSUserCancelException);

        new MCSTwitterDialog(activity, "consumer-key", "consumer-secret", REDIRECT).setListener(twitterListener).show();
        // The Twitter dialog is cancelled only after its WebView has loaded a URL.
        final WebView view = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        ShadowDialog.getLatestDialog().cancel();
        assertTrue(awaitResult() instanceof MCSUserCancelException);
    }

    /** Closes the dialog while the exchange that the redirect started still runs; the listener hears one result. */
    private void closeDuringTheExchange() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // browse hands over the redirect, which starts the background exchange, and cancelling
        // right after makes the cancel the first answer.
        browse(dialog);
        dialog.cancel();
        assertTrue(awaitResult() instanceof MCSUserCancelException);
        // the background exchange ends and posts its dismiss
        for (int i = 0; i < 100 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(result);
    }

    @Test
    public void mailRuOauthDialogClosedDuringTheExchangeReportsOnlyTheCancel() throws Exception {
        new MCSMailRuOauthDialog(activity, "mailru-o2", "o2-secret", REDIRECT).setListener(oauthListener).show();
        closeDuringTheExchange();
    }

    @Test
    public void myComDialogClosedDuringTheExchangeReportsOnlyTheCancel() throws Exception {
        new MCSMyComDialog(activity, "mycom-app", "mycom-secret", REDIRECT).setListener(myComListener).show();
        closeDuringTheExchange();
    }

    @Test
    public void twitterDialogClosedDuringTheExchangeReportsOnlyTheCancel() throws Exception {
        new MCSTwitterDialog(activity, "consumer-key", "consumer-secret", REDIRECT).setListener(twitterListener).show();
        closeDuringTheExchange();
    }

    @Test
    public void refusedLoginsReportTheirError() throws Exception {
        // the user denies access on the Mail.ru page
        new MCSMailRuDialog(activity, "mailru-app").setListener(mailRuListener).show();
        // An error in the fragment of the success URL counts as a user cancel.
        redirect(ShadowDialog.getLatestDialog(), "http://connect.mail.ru/oauth/success.html#error=access_denied");
        assertTrue(awaitResult() instanceof MCSUserCancelException);

        // a redirect that isn't the answer to this dialog's request
        new MCSMailRuOauthDialog(activity, "mailru-o2", "o2-secret", REDIRECT).setListener(oauthListener).show();
        // The state parameter differs from the one the dialog sent, so the code is rejected with
        // the state error.
        redirect(ShadowDialog.getLatestDialog(), REDIRECT + "?code=abc&state=other");
        assertEquals("Unexpected state in Mail.ru OAuth response", ((MCSocialException) awaitResult()).getDescription());

        // a code that the server never gave
        new MCSMyComDialog(activity, "mycom-app", "mycom-secret", REDIRECT).setListener(myComListener).show();
        // The server rejects the unknown code, and its error text ends up in the description.
        redirect(ShadowDialog.getLatestDialog(), REDIRECT + "?code=abc");
        MCSocialException error = (MCSocialException) awaitResult();
        assertTrue(error.getDescription(), error.getDescription().contains("invalid_grant"));

        // the sign-in page fails to load
        new MCSTwitterDialog(activity, "consumer-key", "consumer-secret", REDIRECT).setListener(twitterListener).show();
        final WebView view = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        waitFor(() -> shadowOf(view).getLastLoadedUrl() != null);
        // The error code passed to onReceivedError comes back as the exception's code.
        shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", REDIRECT);
        assertEquals(-2, ((MCSocialException) awaitResult()).getCode());
    }

    /**
     * A user with a fixed id, screen name, name and location, whose original profile image URL is
     * picture, which may be null.
     */
    private static User twitterUser(final String picture) {
        return new User() {
            public long getId() {
                return 42;
            }

            public String getScreenName() {
                return "tester";
            }

            public String getName() {
                return "Local Tester";
            }

            public String getLocation() {
                return "Moscow";
            }

            public String getOriginalProfileImageURL() {
                return picture;
            }
        };
    }
}
