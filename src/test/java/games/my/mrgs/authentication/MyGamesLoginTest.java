/*
 * Exercises MRGSMyGames login end to end under Robolectric, in a WebView dialog or, when a browser
 * with Custom Tabs is listed, through CustomTabMainActivity. accountSite plays the account site by
 * calling the login's redirect_uri on the local MRGSServer and returning where it redirects. Each
 * test starts the server with the app registered, sets the host property and initialises the
 * service with the MyGames client id; afterwards it logs out, clears the property and stops the
 * server. A single result reference receives whichever callback fires, and waitForResult polls it.
 * Other tests cover token storage and refresh, the user and avatar, a legacy stored layout,
 * refused HTTPS certificates and the integration check.
 */
package games.my.mrgs.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.webkit.WebView;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthDiagnostic;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.BitmapStorage;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.request.RefreshTokenRequest;
import games.my.mrgs.authentication.mygames.internal.request.UserRequest;
import games.my.mrgs.authentication.mygames.internal.ui.CustomTabMainActivity;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.server.MRGSServer;
import games.my.mrgs.utils.MRGSFileManager;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MyGamesLoginTest {
    private static final String APP_ID = "YOUR_MRGS_APP_ID";
    private static final String CLIENT_ID = "YOUR_MYGAMES_CLIENT_ID";

    /**
     * Holds the latest answer of any kind: credentials, error, token, user or file path. Tests
     * reset it to null before each wait, since waitForResult stops at the first non-null value.
     */
    private final AtomicReference<Object> result = new AtomicReference<>();
    private final MRGSLoginCallback callback = new MRGSLoginCallback() {
        public void onSuccess(MRGSCredentials credentials) {
            result.set(credentials);
        }

        public void onError(MRGSError error) {
            result.set(error);
        }
    };
    private Activity activity;

    @Before
    public void start() throws Exception {
        MRGSServer.start();
        MRGSServer.addApp(APP_ID, "YOUR_MRGS_SECRET");
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        MRGService.service(RuntimeEnvironment.getApplication(), MRGServiceParams.init(APP_ID, "YOUR_MRGS_SECRET", MRGSPlatform.ANDROID),
                MRGSMyGamesAuthParams.init(CLIENT_ID));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void stop() {
        // Logging out first keeps one test's login from carrying into the next.
        MRGSMyGames.getInstance().logout();
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Polls up to 500 rounds of idle and 10 ms sleep, about 5 s, until a callback has set the
     * result.
     */
    private void waitForResult() {
        for (int i = 0; i < 500 && result.get() == null; i++) {
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("no answer in time", result.get() != null);
    }

    /**
     * Plays the account site (the user signs in, or answers an error) and the browser: the site
     * sends the browser back to the login's redirect_uri (the stand-in is plain http), which sends
     * it on to the login success page. Returns that page's URL.
     */
    private static String accountSite(String loginUrl, String answer) throws Exception {
        Uri login = Uri.parse(loginUrl);
        // redirect_uri already carries a query, so the answer, the login's state and bundle_id are
        // appended with '&', e.g. answer code=user-signed-in gives
        // ...&code=user-signed-in&state=<state>&bundle_id=<id>.
        String back = login.getQueryParameter("redirect_uri").replaceFirst("^https://", "http://") + "&" + answer
                + "&state=" + login.getQueryParameter("state") + "&bundle_id=" + login.getQueryParameter("bundle_id");
        HttpURLConnection connection = (HttpURLConnection) new URL(back).openConnection();
        // Redirects are not followed, so the 302 and its Location header can be read directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    private WebView loginPage() {
        MRGSMyGames.getInstance().login(activity, callback);
        idle();
        // The login dialog is a platform DialogFragment under the tag MRGSMyGames, with the
        // webview in its view.
        android.app.DialogFragment dialog = (android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames");
        return dialog.getView().findViewById(R.id.webview);
    }

    private String loginInWebView(String answer) throws Exception {
        WebView webView = loginPage();
        String page = accountSite(shadowOf(webView).getLastLoadedUrl(), answer);
        // The success page handed to the WebViewClient must be intercepted, returning true, and
        // that completes the login.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page));
        waitForResult();
        // Still the login page, since the success page was intercepted rather than loaded; callers
        // check its query.
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static String keptToken() {
        // Reads what the default MyGames storage keeps under the mygames id, or null when nothing
        // is kept.
        MRGSAccessToken kept = AccessTokenStorage.createMyGamesStorageDefault().readToken("mygames");
        return kept == null ? null : kept.getAccessToken();
    }

    /** As MyGamesBillingUrls asks for the MyGames token. */
    @SuppressWarnings("unchecked")
    private static String billingToken() {
        // CredentialsProvider is made by reflection from its class name; its list of per-network
        // maps is searched for the mygames entry and its token, giving null when there is none.
        Provider<List<Map<String, String>>> provider = (Provider<List<Map<String, String>>>) MRGSReflection
                .createDeclaredInstance("games.my.mrgs.authentication.internal.CredentialsProvider").getOriginalInstance();
        for (Map<String, String> data : provider.get()) {
            if ("mygames".equals(data.get("network"))) {
                return data.get("token");
            }
        }
        return null;
    }

    @Test
    public void loginInWebViewIsKeptAndReachesBilling() throws Exception {
        String loginUrl = loginInWebView("code=user-signed-in");
        Uri login = Uri.parse(loginUrl);
        assertEquals(CLIENT_ID, login.getQueryParameter("client_id"));
        // The redirect carries the MRGS app id and support_scheme=0 on the WebView path, and a
        // first login does not ask to ignore the current session.
        assertTrue(login.getQueryParameter("redirect_uri").contains("mrgs_id=" + APP_ID + "&support_scheme=0"));
        assertNull(login.getQueryParameter("ignore_current_session"));

        MRGSCredentials credentials = (MRGSCredentials) result.get();
        String token = credentials.getAccessToken().getAccessToken();
        assertTrue(token.startsWith("mg-at-"));
        assertEquals("mygames", credentials.getAccessToken().getSocialId());
        // The same token is kept in storage and reaches billing through the credentials provider.
        assertEquals(token, keptToken());
        assertEquals(token, billingToken());
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
        idle();
        // After one more idle the login dialog has been removed.
        assertNull(activity.getFragmentManager().findFragmentByTag("MRGSMyGames"));

        MRGSMyGames.getInstance().logout();
        assertFalse(MRGSMyGames.getInstance().isLoggedIn());
        // Logout also removes the token from what the billing provider returns.
        assertNull(billingToken());
        // after a logout the account site's session is not taken again
        result.set(null);
        assertEquals("1", Uri.parse(shadowOf(loginPage()).getLastLoadedUrl()).getQueryParameter("ignore_current_session"));
    }

    @Test
    public void loginErrorsAndCancelReachTheCallback() throws Exception {
        // An error answer reaches the callback as an MRGSError carrying the error text, and no
        // token is kept.
        loginInWebView("error=access_denied");
        assertEquals("access_denied", ((MRGSError) result.get()).getErrorText());
        assertNull(keptToken());

        result.set(null);
        WebView webView = loginPage();
        // The numeric state is rewritten to 1 so it no longer matches the one the login sent, and
        // the callback gets a mismatch error.
        String page = accountSite(shadowOf(webView).getLastLoadedUrl(), "code=user-signed-in").replaceFirst("state=\\d+", "state=1");
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, page);
        waitForResult();
        assertTrue(((MRGSError) result.get()).getErrorText().startsWith("State 1 does not match"));

        result.set(null);
        loginPage();
        ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSMyGames")).getDialog().onBackPressed();
        waitForResult();
        assertEquals(AuthErrors.CANCELED, ((MRGSError) result.get()).getErrorCode());
    }

    /** A browser that shows Custom Tabs, as the package manager lists it. */
    private void installBrowser() {
        // Lists a browsable http VIEW handler and a Custom Tabs service in the same package; with
        // both present the login starts CustomTabMainActivity instead of the dialog, as
        // openCustomTab expects.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.fromParts("http", "", null)).addCategory(Intent.CATEGORY_BROWSABLE), browser);
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.chrome";
        service.serviceInfo.name = "CustomTabs";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent("android.support.customtabs.action.CustomTabsService"), service);
    }

    private ActivityController<CustomTabMainActivity> openCustomTab() {
        installBrowser();
        MRGSMyGames.getInstance().login(activity, callback);
        // The activity the login started is rebuilt from its intent and set up, which starts the
        // tab for result.
        ActivityController<CustomTabMainActivity> controller = Robolectric.buildActivity(CustomTabMainActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup();
        return controller;
    }

    @Test
    public void loginInCustomTabIsKept() throws Exception {
        ActivityController<CustomTabMainActivity> controller = openCustomTab();
        ShadowActivity.IntentForResult tab = shadowOf(controller.get()).getNextStartedActivityForResult();
        // The tab goes to the listed browser package, and with support_scheme=1 encoded in its URL
        // the site redirects to the app's own scheme.
        assertEquals("com.android.chrome", tab.intent.getPackage());
        String page = accountSite(tab.intent.getDataString(), "code=user-signed-in");
        assertTrue(page.startsWith("mygms-com.my.evolution://"));
        assertTrue(tab.intent.getDataString().contains("support_scheme%3D1"));

        // Delivering that page as a new intent completes the login, after which the activity
        // finishes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        waitForResult();
        MRGSCredentials credentials = (MRGSCredentials) result.get();
        assertEquals(credentials.getAccessToken().getAccessToken(), keptToken());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void closedCustomTabCancelsTheLogin() {
        ActivityController<CustomTabMainActivity> controller = openCustomTab();
        ShadowActivity.IntentForResult tab = shadowOf(controller.get()).getNextStartedActivityForResult();
        // A canceled tab result, followed by 200 ms of looper time, reaches the callback as
        // CANCELED and finishes the activity.
        shadowOf(controller.get()).receiveResult(tab.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertEquals(AuthErrors.CANCELED, ((MRGSError) result.get()).getErrorCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void expiredTokenIsRefreshedAndGivesTheUserAndAvatar() throws Exception {
        loginInWebView("code=user-signed-in");
        MRGSAccessToken first = ((MRGSCredentials) result.get()).getAccessToken();
        // The token is saved again with an expiration date of 1, so the next getAccessToken treats
        // it as expired and refreshes it.
        AccessTokenStorage storage = AccessTokenStorage.createMyGamesStorage(MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS));
        storage.save(AuthToken.builder("mygames").withAccessToken(first.getAccessToken())
                .withTokenSecret(first.getTokenSecret()).withExpirationDate(1).build());

        result.set(null);
        MRGSMyGames.getInstance().getAccessToken((token, error) -> result.set(token != null ? token : error));
        waitForResult();
        MRGSAccessToken refreshed = (MRGSAccessToken) result.get();
        assertNotEquals(first.getAccessToken(), refreshed.getAccessToken());
        // The refreshed token replaces the kept one.
        assertEquals(refreshed.getAccessToken(), keptToken());

        result.set(null);
        MRGSMyGames.getInstance().getCurrentUser(new MRGSAuthentication.UserCallback() {
            public void onSuccess(MRGSUser user) {
                result.set(user);
            }

            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        waitForResult();
        // The user request with the refreshed token returns the local user id.
        assertEquals("mygames-local-1", ((MRGSUser) result.get()).getUserId());

        result.set(null);
        // The avatar is saved at 32 by 16; decoding only the bounds reads the stored size without
        // loading pixels.
        new BitmapStorage().saveAvatarToFile(MRGSMyGames.getInstance(), 32, 16, new BitmapStorage.BitmapStorageCallback() {
            public void onSuccess(String filePath) {
                result.set(filePath);
            }

            public void onError(MRGSError error) {
                result.set(error);
            }
        });
        waitForResult();
        BitmapFactory.Options size = new BitmapFactory.Options();
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile((String) result.get(), size);
        assertEquals(32, size.outWidth);
        assertEquals(16, size.outHeight);

        // a refresh token is good once: the old one is refused, and the kept token stays
        storage.save(AuthToken.builder("mygames").withAccessToken(first.getAccessToken())
                .withTokenSecret(first.getTokenSecret()).withExpirationDate(1).build());
        result.set(null);
        MRGSMyGames.getInstance().getAccessToken((token, error) -> result.set(token != null ? token : error));
        waitForResult();
        assertEquals("invalid refresh token", ((MRGSError) result.get()).getErrorText());
    }

    @Test
    public void theTokenRefreshRefusesAServerWhoseCertificateIsNotTrusted() throws Exception {
        // Each of these two tests builds its request directly and expects an MRGSError from the
        // HTTPS server, even though that server would answer well-formed JSON.
        askUntrustedServer(() -> new RefreshTokenRequest(APP_ID, "refresh", "account.example", false).getToken(callback));
        assertTrue(result.get() instanceof MRGSError);
    }

    @Test
    public void theUserRequestRefusesAServerWhoseCertificateIsNotTrusted() throws Exception {
        askUntrustedServer(() -> new UserRequest(APP_ID, "access", "account.example", false).getUser(new MRGSAuthentication.UserCallback() {
            public void onSuccess(MRGSUser user) {
                result.set(user);
            }

            public void onError(MRGSError error) {
                result.set(error);
            }
        }));
        assertTrue(result.get() instanceof MRGSError);
    }

    /** Points the MRGS host at an HTTPS server with a self-signed certificate, which answers a token and a user, and runs the request. */
    private void askUntrustedServer(Runnable request) throws Exception {
        File keys = new File(RuntimeEnvironment.getApplication().getCacheDir(), "self-signed.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
                "-alias", "server", "-dname", "CN=127.0.0.1", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                "-storepass", "password").start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) {
            store.load(in, "password".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "password".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        // Only key managers are given, no trust managers, so the server presents its self-signed
        // certificate.
        tls.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which is read back for the host property.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            // Every path gets the same JSON, which holds fields for both the token refresh and the
            // user request.
            byte[] answer = "{\"access_token\":\"a\",\"refresh_token\":\"r\",\"expires_in\":60,\"user\":{\"id\":\"u\"}}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        // This replaces the host property set in start; stop clears it after the test.
        System.setProperty(MRGSHost.HOST_PROPERTY, "https://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            request.run();
            waitForResult();
        } finally {
            // The server stops even when the request or the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void aTokenInTheLegacyLayoutIsReadBack() throws Exception {
        // Writes a token in this Parcel order: access token, refresh token, expiry, an int and a
        // string list. It then encodes the bytes with the storage key into mygames.dat in the auth
        // path. Long.MAX_VALUE keeps it from expiring.
        Parcel parcel = Parcel.obtain();
        parcel.writeString("legacy=access");
        parcel.writeString("legacy-refresh");
        parcel.writeLong(Long.MAX_VALUE);
        parcel.writeInt(1);
        parcel.writeStringList(Arrays.asList("email"));
        byte[] legacy = parcel.marshall();
        parcel.recycle();
        String key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        MRGSFileManager.writeFile(MRGS.encode(legacy, key.getBytes()), new File(MRGSFileManager.getAuthPath(), "mygames.dat"));

        // The default storage reads the legacy file back, and the user counts as logged in.
        assertEquals("legacy=access", keptToken());
        assertTrue(MRGSMyGames.getInstance().isLoggedIn());
    }

    @Test
    public void integrationCheckValidatesTheClientId() throws Exception {
        AuthDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);
        MRGSIntegrationCheck.check();
        // Polls until the recommendations list empties, up to about 5 s, idling so the check's
        // results arrive.
        for (int i = 0; i < 500 && !diagnostic.getRecommendations().isEmpty(); i++) {
            idle();
            Thread.sleep(10);
        }
        // The result text must report both the initialised service and a valid MyGames client id.
        assertTrue(diagnostic.getIntegrationResult().contains("isInitialized: true\n\t\tisMyGamesClientIdValid: true"));
    }
}
