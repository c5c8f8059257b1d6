/*
 * Runs the My.Games login, either in an embedded WebView dialog or in a custom-tab activity. The
 * static entry points pack the caller's options and a LoginResultReceiver wrapping the callback
 * into a Bundle. The constructor rebuilds the controller from that Bundle and creates a random
 * state value unless a saved one is present. getUrl builds the authorization URL, and
 * shouldOverrideUrlLoading watches for the success redirect, checks the returned state and token
 * fields, and posts a token or an error through the receiver, which calls the callback on the main
 * looper. saveStateToBundle writes back the same keys, so a recreated controller keeps the same
 * state.
 */
package games.my.mrgs.authentication.mygames.internal.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AccessTokenStorage;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.authentication.internal.Utility;
import games.my.mrgs.authentication.internal.WebViewController;
import games.my.mrgs.authentication.internal.WebViewInterface;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesUtilsKt;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class MyGamesLoginController implements WebViewController {

    /**
     * Filled with a scheme and the SDK host; any URL that starts with the result ends the login
     * flow in shouldOverrideUrlLoading.
     */
    private static final String BASE_LOGIN_SUCCESS_REDIRECT = "%s://%spub/mygamesloginsuccess.php";
    private static final String HTTPS_SCHEME = "https";
    /**
     * Filled with the SDK host and appId; createUrlPath appends flags to it and then URL-encodes
     * the whole thing as redirect_uri.
     */
    private static final String BASE_REDIRECT = "https://%spub/mygamesauth.php?mrgs_id=%s";
    private static final String SAVED_STATE = "saved_url_sate";

    private static final String CLIENT_ID_KEY = "CLIENT_ID_KEY";
    private static final String LOGIN_RESULT_RECEIVER_KEY = "LOGIN_RESULT_RECEIVER_KEY";
    private static final String CLIENT_SOURCE_KEY = "CLIENT_SOURCE";
    private static final String WEB_VIEW_SOURCE = "WEB_VIEW";
    private static final String CHROME_TABS_SOURCE = "CHROME_CUSTOM_TAB";
    private static final String APP_ID_KEY = "APP_ID_KEY";
    private static final String APP_NAME_KEY = "APP_NAME_KEY";
    private static final String EXTRA_LOCALE = "locale";
    private static final String EXTRA_SHOULD_HIDE_BRAND = "should_hide_brand";
    private static final String EXTRA_SHOULD_USE_DEV_ENVIRONMENT = "should_use_dev_environment";
    private static final String PARAM_SHOW_AUTH_BTN = "&show_auth_btn=";
    private static final String PARAM_SIGNUP_EXCLUDE = "&signup_exclude=";
    /**
     * LoginResultReceiver acts only on this result code and ignores any other.
     */
    private static final int LOGIN_RESULT = 1233123;

    /**
     * Used only by the WebView source when the brand is hidden; it replaces the caller's
     * show_auth_btn and signup_exclude values.
     */
    private static final String EXCLUDE_ALL_THIRD_SOCIALS = "&signup_social=false&show_auth_btn=false";
    private static final String EXTRA_BROWSER_PACKAGE = "browser_package";
    private static final String EXTRA_SHOW_AUTH_BTN = "show_auth_btn";
    private static final String EXTRA_SIGNUP_EXCLUDE = "signup_exclude";
    /**
     * Always excluded in WebView mode and merged with the caller's list there; the browser mode
     * does not add them.
     */
    private static final String EXCLUDED_NOT_SUPPORTED_SOCIALS[] = new String[]{"fb", "g"};

    private static final String LOGIN_RESPONSE_KEY = "LOGIN_RESPONSE";
    private static final String LOGIN_ERROR_KEY = "LOGIN_ERROR_KEY";
    /**
     * When the account host equals this domain or is empty, no host parameter is added to the
     * redirect URI.
     */
    private static final String DEFAULT_DOMAIN = "account.my.games";
    private static final String MY_GMS_SCHEME_PREFIX = "mygms-";

    private final String clientId;
    private final String appId;
    private final ResultReceiver resultReceiver;
    /**
     * A weak reference, so the controller does not keep the dialog alive; close() does nothing
     * once it has been collected.
     */
    private final WeakReference<WebViewInterface> webView;

    private final String redirectUrl;
    /**
     * Sent in the authorization URL and compared with the state returned in the success redirect.
     */
    private final String state;
    private final String source;
    private final String appName;
    private final String loginSuccessRedirect;
    private final String locale;
    private final String showAuthButton;
    private final List<String> excludedSocials;
    private final String browserPackage;

    private final boolean shouldHideBrand;
    private final boolean shouldUseDevEnvironment;

    /**
     * Starts CustomTabMainActivity with the packed arguments, and the result arrives later through
     * the callback. excludedSocials must not be null, because it is copied with new ArrayList,
     * which throws on null.
     */
    public static void loginInChromeTabs(
            Activity context,
            String clientId,
            String appId,
            String locale,
            boolean shouldUseDevEnvironment,
            String showAuthButton,
            List<String> excludedSocials,
            String browserPackage,
            MRGSLoginCallback callback
    ) {
        final MRGSApplication application = MRGSApplication.getInstance();
        final String appName = application.getApplicationBundleName();
        final Intent intent = createChromeTabsLoginIntent(
                context,
                clientId,
                appName,
                appId,
                locale,
                shouldUseDevEnvironment,
                showAuthButton,
                excludedSocials,
                browserPackage,
                callback
        );
        context.startActivity(intent);
    }

    private static Intent createChromeTabsLoginIntent(
            Activity context,
            String clientId,
            String appName,
            String appId,
            String locale,
            boolean shouldUseDevEnvironment,
            String showAuthButton,
            List<String> excludedSocials,
            String browserPackage,
            MRGSLoginCallback callback
    ) {
        final Bundle data = new Bundle();
        // ResultReceiver is Parcelable, so the callback can be reached through the intent's
        // Bundle.
        data.putParcelable(LOGIN_RESULT_RECEIVER_KEY, new LoginResultReceiver(callback));
        data.putString(APP_ID_KEY, appId);
        data.putString(APP_NAME_KEY, appName);
        data.putString(CLIENT_ID_KEY, clientId);
        data.putString(EXTRA_LOCALE, locale);
        data.putString(CLIENT_SOURCE_KEY, CHROME_TABS_SOURCE);
        data.putBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, shouldUseDevEnvironment);
        data.putString(EXTRA_SHOW_AUTH_BTN, showAuthButton);
        data.putString(EXTRA_BROWSER_PACKAGE, browserPackage);
        data.putStringArrayList(EXTRA_SIGNUP_EXCLUDE, new ArrayList<>(excludedSocials));

        final Intent intent = new Intent(context, CustomTabMainActivity.class);
        intent.putExtra(CustomTabMainActivity.EXTRA_PARAMS, data);
        return intent;
    }

    /**
     * Shows MyGamesLoginFragment as a dialog tagged "MRGSMyGames". As with the custom tab path,
     * excludedSocials must not be null because it is copied into an ArrayList.
     */
    public static void loginInWebView(Activity context,
                                       String clientId,
                                       String appId,
                                       String locale,
                                       boolean shouldHideBrand,
                                       boolean shouldUseDevEnvironment,
                                       String showAuthButton,
                                       List<String> excludedSocials,
                                       MRGSLoginCallback callback) {

        final MRGSApplication application = MRGSApplication.getInstance();
        final String appName = application.getApplicationBundleName();
        final MyGamesLoginFragment loginFragment = createLoginFragment(
                clientId,
                appName,
                appId,
                locale,
                shouldHideBrand,
                shouldUseDevEnvironment,
                showAuthButton,
                excludedSocials,
                callback
        );
        loginFragment.show(context.getFragmentManager(), "MRGSMyGames");
    }

    private static MyGamesLoginFragment createLoginFragment(
            String clientId,
            String appName,
            String appId,
            String locale,
            boolean shouldHideBrand,
            boolean shouldUseDevEnvironment,
            String showAuthButton,
            List<String> excludedSocials,
            MRGSLoginCallback callback
    ) {
        final MyGamesLoginFragment dialog = new MyGamesLoginFragment();
        final LoginResultReceiver resultReceiver = new LoginResultReceiver(callback);
        final Bundle data = new Bundle();
        data.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        data.putString(APP_ID_KEY, appId);
        data.putString(APP_NAME_KEY, appName);
        data.putString(CLIENT_ID_KEY, clientId);
        data.putString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        data.putString(EXTRA_LOCALE, locale);
        data.putBoolean(EXTRA_SHOULD_HIDE_BRAND, shouldHideBrand);
        data.putBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, shouldUseDevEnvironment);
        data.putString(EXTRA_SHOW_AUTH_BTN, showAuthButton);
        data.putStringArrayList(EXTRA_SIGNUP_EXCLUDE, new ArrayList<>(excludedSocials));
        dialog.setArguments(data);
        return dialog;
    }

    /**
     * Reads the keys written by createLoginFragment, createChromeTabsLoginIntent or
     * saveStateToBundle. For example, with shouldUseDevEnvironment true, redirectUrl becomes the
     * BASE_REDIRECT text for the SDK host and appId, followed by "&dev_env=1".
     */
    public MyGamesLoginController(WebViewInterface webView, Bundle arguments) {
        final MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
        this.webView = new WeakReference<>(webView);
        this.browserPackage = arguments.getString(EXTRA_BROWSER_PACKAGE);
        this.resultReceiver = arguments.getParcelable(LOGIN_RESULT_RECEIVER_KEY);
        this.clientId = arguments.getString(CLIENT_ID_KEY);
        this.appId = arguments.getString(APP_ID_KEY);
        this.appName = arguments.getString(APP_NAME_KEY, null);
        this.locale = arguments.getString(EXTRA_LOCALE, null);
        this.shouldHideBrand = arguments.getBoolean(EXTRA_SHOULD_HIDE_BRAND, false);
        this.shouldUseDevEnvironment = arguments.getBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, false);
        this.showAuthButton = arguments.getString(EXTRA_SHOW_AUTH_BTN, null);
        this.excludedSocials = arguments.getStringArrayList(EXTRA_SIGNUP_EXCLUDE);
        this.redirectUrl = String.format(BASE_REDIRECT, host.getHost(), appId) + getDevEnvironmentParameter(shouldUseDevEnvironment);
        // Reusing a saved state lets a redirect that arrives after recreation still match. Without
        // a saved state, a fresh value comes from MRGS.random(0, Integer.MAX_VALUE).
        this.state = arguments.containsKey(SAVED_STATE) ? arguments.getString(SAVED_STATE) : String.valueOf(MRGS.random(0, Integer.MAX_VALUE));
        // A missing source is treated as the WebView.
        this.source = arguments.getString(CLIENT_SOURCE_KEY, WEB_VIEW_SOURCE);
        // The WebView source gets an https success URL. Other sources get a scheme made of
        // "mygms-" followed by customRedirectScheme(), with the same host and path.
        if (WEB_VIEW_SOURCE.equals(this.source)) {
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT, HTTPS_SCHEME, host.getHost());
        } else {
            this.loginSuccessRedirect = String.format(BASE_LOGIN_SUCCESS_REDIRECT,
                    MY_GMS_SCHEME_PREFIX + MyGamesUtilsKt.customRedirectScheme(), host.getHost());
        }

    }

    private String getDevEnvironmentParameter(final boolean shouldUseDevEnvironment) {
        return shouldUseDevEnvironment ? "&dev_env=1" : "";
    }

    @Override
    public boolean shouldOverrideUrlLoading(final String url) {
        // startsWith lets the redirect carry any query after the path. Every other URL returns
        // false and loads normally.
        if (url.startsWith(loginSuccessRedirect)) {
            try {
                MRGSAccessToken token = tryParseResult(url);
                sendLoginResultToReceiver(token);
            } catch (Exception e) {
                final String errorText = e.getMessage();
                final String errorMessage = MRGSStringUtils.isEmpty(errorText)
                        ? "Unknown error."
                        : errorText;
                sendLoginResultToReceiver(AuthErrors.apiError(errorMessage));
            }
            // The view is closed after either a token or an error has been sent.
            close();
            return true;
        }
        return false;
    }

    /**
     * Checks, in this order, an error parameter, a state that is present and equal to this
     * controller's state, access_token, refresh_token and expires_in greater than zero; the first
     * failure throws. The refresh token is stored as the token secret. For example,
     * expires_in=3600 with MRGS.timeUnix() at 1000 gives an expiration date of 4600.
     */
    private MRGSAccessToken tryParseResult(String url) throws ParseException {
        Bundle parameters = Utility.parseResponseUri(url);
        String error = parameters.getString("error");
        if (MRGSStringUtils.isNotEmpty(error)) {
            throw new ParseException(error, 0);
        }
        String resultState = parameters.getString("state");
        if (MRGSStringUtils.isEmpty(resultState)) {
            throw new ParseException("Can not find state in response", 0);
        } else if (!resultState.equals(state)) {
            throw new ParseException(String.format(Locale.US, "State %s does not match original %s", resultState, state), 0);
        }

        String accessToken = parameters.getString("access_token");
        if (MRGSStringUtils.isEmpty(accessToken)) {
            throw new ParseException("Can not find access token in response", 0);
        }

        String refreshToken = parameters.getString("refresh_token");
        if (MRGSStringUtils.isEmpty(refreshToken)) {
            throw new ParseException("Can not find refresh token in response", 0);
        }
        // A missing expires_in defaults to "0" and so fails the check below.
        String expiresIn = parameters.getString("expires_in", "0");
        // A non-numeric value throws NumberFormatException, which shouldOverrideUrlLoading catches
        // like a ParseException.
        int expiresInSec = Integer.parseInt(expiresIn);
        if (expiresInSec <= 0) {
            throw new ParseException("Can not find expires_in in response", 0);
        }

        return AuthToken.builder("mygames")
                .withAccessToken(accessToken)
                .withTokenSecret(refreshToken)
                .withExpirationDate(MRGS.timeUnix() + expiresInSec)
                .build();
    }

    @Override
    public String getUrl() {
        return createUrlPath();
    }

    /**
     * The base host comes from MyGamesWrapper. support_scheme is "1" only for the custom tab
     * source. The host flag and support_scheme are appended to redirectUrl before encoding, so
     * they travel inside redirect_uri and not as top-level parameters.
     */
    private String createUrlPath() {
        final MRGSMyGames instance = MRGSMyGames.getInstance();
        final String host = ((MyGamesWrapper) instance).getHost();
        final boolean supportedScheme = CHROME_TABS_SOURCE.equals(source);
        final String supportedSchemeFlag = "&support_scheme=" + (supportedScheme ? "1" : "0");

        // Only the host part of the configured URL is compared with DEFAULT_DOMAIN and sent as the
        // host flag.
        final String accountHost = Uri.parse(host).getHost();
        String encodedRedirectUrl;
        if (MRGSStringUtils.isNotEmpty(accountHost) && !DEFAULT_DOMAIN.equals(accountHost)) {
            String redirectUrl = this.redirectUrl + supportedSchemeFlag + "&host=" + accountHost;
            encodedRedirectUrl = Utility.encodeUrl(redirectUrl);
        } else {
            encodedRedirectUrl = Utility.encodeUrl(redirectUrl + supportedSchemeFlag);
        }


        String url = String.format(Locale.US,
                "%s?client_id=%s&response_type=code&redirect_uri=%s&state=%s",
                host,
                clientId,
                encodedRedirectUrl,
                state);

        // client_name and lang are added only when set; an empty locale string still adds
        // "&lang=".
        if (MRGSStringUtils.isNotEmpty(appName)) {
            url += "&client_name=" + appName;
        }

        if (locale != null) {
            url += "&lang=" + locale;
        }

        // Adds ignore_current_session when the My.Games instance asks to skip a cached session.
        if (MRGSMyGames.getInstance().shouldIgnoreCachedSession()) {
            url += "&ignore_current_session=1";
        }

        url += "&disable_popup=1";

        // bundle_id uses the same value that builds the custom redirect scheme in the constructor.
        final String bundleIdRelease = MyGamesUtilsKt.customRedirectScheme();
        url += "&bundle_id=" + bundleIdRelease;

        // The source chooses which extra parameters are added: WebView rules or browser rules.
        if (WEB_VIEW_SOURCE.equals(source)) {
            return applyExtraParamsWebView(url);
        } else {
            return applyExtraParamsBrowser(url);
        }
    }

    /**
     * When the brand is hidden, the method returns early with the fixed suffix, so showAuthButton
     * and excludedSocials are not used. Otherwise signup_exclude is always present with at least
     * "fb" and "g" plus the caller's entries. The HashSet drops duplicates, and the joined order
     * follows the set's iteration, not the input order.
     */
    private String applyExtraParamsWebView(String url) {
        if (shouldHideBrand) {
            return url + EXCLUDE_ALL_THIRD_SOCIALS;
        }
        if (MRGSStringUtils.isNotEmpty(this.showAuthButton)) {
            url += PARAM_SHOW_AUTH_BTN + this.showAuthButton;
        }

        final Set<String> excludedSocialsSet = new HashSet<>(Arrays.asList(EXCLUDED_NOT_SUPPORTED_SOCIALS));
        if (this.excludedSocials != null && !this.excludedSocials.isEmpty()) {
            excludedSocialsSet.addAll(this.excludedSocials);
        }

        url += PARAM_SIGNUP_EXCLUDE + String.join(",", excludedSocialsSet);
        return url;
    }

    /**
     * No exclusions are forced here, signup_exclude appears only for a non-empty caller list, and
     * shouldHideBrand is not read.
     */
    private String applyExtraParamsBrowser(String url) {
        if (MRGSStringUtils.isNotEmpty(this.showAuthButton)) {
            url += PARAM_SHOW_AUTH_BTN + this.showAuthButton;
        }

        if (this.excludedSocials != null && !this.excludedSocials.isEmpty()) {
            url += PARAM_SIGNUP_EXCLUDE + String.join(",", new HashSet<>(this.excludedSocials));
        }

        return url;
    }

    /**
     * Reports a cancellation when the user closes the view.
     */
    @Override
    public void dismiss() {
        sendLoginResultToReceiver(AuthErrors.canceled());
    }

    /**
     * Writes the keys the constructor reads, plus SAVED_STATE, so a controller rebuilt from this
     * bundle compares redirects against the same state.
     */
    @Override
    public void saveStateToBundle(final Bundle bundle) {
        bundle.putString(APP_ID_KEY, appId);
        bundle.putString(APP_NAME_KEY, appName);
        bundle.putString(CLIENT_ID_KEY, clientId);
        bundle.putString(CLIENT_SOURCE_KEY, source);
        bundle.putString(EXTRA_LOCALE, locale);
        bundle.putBoolean(EXTRA_SHOULD_HIDE_BRAND, shouldHideBrand);
        bundle.putBoolean(EXTRA_SHOULD_USE_DEV_ENVIRONMENT, shouldUseDevEnvironment);
        bundle.putString(EXTRA_SHOW_AUTH_BTN, showAuthButton);
        bundle.putStringArrayList(EXTRA_SIGNUP_EXCLUDE, new ArrayList<>(excludedSocials));
        bundle.putParcelable(LOGIN_RESULT_RECEIVER_KEY, resultReceiver);
        bundle.putString(SAVED_STATE, state);
        bundle.putString(EXTRA_BROWSER_PACKAGE, browserPackage);
    }

    @Override
    public String getCustomTabPackage() {
        return browserPackage;
    }

    /**
     * Sends an apiError but does not close the view; the caller dismisses it afterwards.
     */
    void dismissWithError(final String errorMessage) {
        sendLoginResultToReceiver(AuthErrors.apiError(errorMessage));
    }

    /**
     * Called after a success redirect has been handled, whatever its outcome.
     */
    private void close() {
        final WebViewInterface wvi = webView.get();
        if (wvi != null) {
            wvi.dismiss();
        }
    }

    /**
     * The bundle carries only the error. Without a token, the receiver reports this error, or a
     * cancellation when it is null.
     */
    private void sendLoginResultToReceiver(final MRGSError e) {
        final Bundle data = new Bundle();
        if (e != null) data.putParcelable(LOGIN_ERROR_KEY, e);
        resultReceiver.send(LOGIN_RESULT, data);
    }

    /**
     * While MRGService is not initialized, the token is saved to the default My.Games storage and
     * the callback is not called; a failure to save is only logged. Once the service is
     * initialized, the token goes to the receiver.
     */
    private void sendLoginResultToReceiver(MRGSAccessToken mrgsAccessToken) {
        final boolean isInitialized = MRGService.getInstance().isInitialized();
        if (!isInitialized) {
            try {
                AccessTokenStorage.createMyGamesStorageDefault().save(mrgsAccessToken);
            } catch (Exception e) {
                MRGSLog.error("MRGSMyGamesAuth, Couldn't save token, cause: ", e);
            }
        } else {
            final Bundle data = new Bundle();
            if (mrgsAccessToken != null) data.putParcelable(LOGIN_RESPONSE_KEY, mrgsAccessToken);
            resultReceiver.send(LOGIN_RESULT, data);
        }
    }

    /**
     * Its handler is bound to the main looper, so the callback runs on the main thread whatever
     * thread calls send.
     */
    private static class LoginResultReceiver extends ResultReceiver {
        private final MRGSLoginCallback callback;

        LoginResultReceiver(MRGSLoginCallback callback) {
            super(new Handler(Looper.getMainLooper()));
            this.callback = callback;
        }

        @Override
        protected void onReceiveResult(final int resultCode, final Bundle resultData) {
            // A token leads to onSuccess with "mygames" Credentials holding it. Without a token,
            // onError receives the sent error, or a cancellation if there is none.
            if (resultCode == LOGIN_RESULT) {
                final MRGSAccessToken token = resultData.getParcelable(LOGIN_RESPONSE_KEY);
                if (token != null) {
                    final Credentials credentials = new Credentials("mygames");
                    credentials.setAccessToken(token);
                    callback.onSuccess(credentials);
                } else {
                    final MRGSError e = resultData.getParcelable(LOGIN_ERROR_KEY);
                    callback.onError(e != null ? e : AuthErrors.canceled());
                }
            }
        }
    }
}
