/*
 * Runs an authorization-code login in a WebView dialog and produces an MCSMyComAuthInfo with
 * tokens and user data. onCreate lays out the WebView and loads the login page carrying a random
 * state value; WebClient catches the redirect to mRedirectUrl and passes it to getTokens.
 * getTokens checks the returned state, then on a background thread trades the code for tokens,
 * fetches the user info and posts dismiss() back to the main looper. dismiss() reports success,
 * the stored error or a user cancel to the listener and then drops the listener.
 */
package com.my.mcsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.io.IOException;
import java.security.SecureRandom;

import org.json.JSONException;

/**
 * Wrapper around a WebView that displays Mail.ru OAuth dialog to authorize user
 */
class MCSMailRuOauthDialog extends Dialog {

    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    private static final String AUTHORIZE_URL = "https://o2.mail.ru/login";
    private static final String TOKEN_URL = "https://o2.mail.ru/token";
    /**
     * Called with the newly issued access token to read user_id and username into the result.
     */
    private static final String CHECK_TOKEN_URL = "https://o2.mail.ru/userinfo";

    private final String mClientId;
    private final String mClientSecret;
    /**
     * Sent in both the login and the token request, and any navigation starting with it is taken
     * as the callback.
     */
    private final String mRedirectUrl;
    /**
     * Random for each dialog and compared with the state in the callback, so a redirect not
     * produced by this dialog's login request is rejected.
     */
    private final String mState;
    /**
     * Bound to the main looper so background work can hand control back to the UI thread,
     * whichever thread built the dialog.
     */
    private final Handler mHandler;

    private LoginListener mListener;
    private MCSMyComAuthInfo mAuthInfo;
    private MCSocialException mError;
    private WebView mWebView;
    private OrientationEventListener mOrientationListener;

    MCSMailRuOauthDialog(Context context, String clientId, String clientSecret, String redirectUrl) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mClientId = clientId;
        mClientSecret = clientSecret;
        mRedirectUrl = redirectUrl;
        mState = generateState();
        mHandler = new Handler(context.getMainLooper());
    }

    /**
     * 32 random bytes in URL-safe Base64 without padding or line breaks give a 43-character string
     * that fits in a query parameter unchanged.
     */
    private static String generateState() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Returns this for chaining; set it before the result arrives, since dismiss() reports only to
     * the current listener.
     */
    MCSMailRuOauthDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView below, as the platform requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setGravity(Gravity.CENTER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        setUpWebView(content);
        calculatePadding(content);
        setContentView(content);

        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                calculatePadding(content);
            }
        };
        mOrientationListener.enable();

        // Loaded last because it needs mWebView from setUpWebView.
        getAuthCode();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Done after hiding so the WebView stops network work and the sensor listener stops
        // recomputing padding for a closed dialog.
        mWebView.stopLoading();
        mOrientationListener.disable();
        if (mListener != null) {
            if (mAuthInfo != null) {
                mListener.onSuccess(mAuthInfo);
            } else {
                if (mError == null) {
                    // Dialog has been dismissed by user
                    mError = new MCSUserCancelException();
                }
                mListener.onError(mError);
            }
            // One result per dialog: a later dismiss, e.g. the background exchange ending after
            // the user has closed the dialog, reports nothing.
            mListener = null;
        }
    }

    /**
     * Adjust padding depending on the screen orientation
     */
    private void calculatePadding(View content) {
        Point size = MCSUtils.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());
        // Example: 1080x1920 portrait gives 54 px on every side; 1920x1080 landscape gives 54 px
        // left and right and 10 px top and bottom.
        if (size.y > size.x) {
            // Padding=5% of the screen width
            int paddingX = (int) (0.05 * size.x);
            content.setPadding(paddingX, paddingX, paddingX, paddingX);
        } else {
            // Horizontal padding=5% of the screen height
            int paddingX = (int) (0.05 * size.y);
            // Vertical padding=1% of the screen height
            int paddingY = (int) (0.01 * size.y);
            content.setPadding(paddingX, paddingY, paddingX, paddingY);
        }
    }

    private void getAuthCode() {
        MCSUrl url = new MCSUrl(AUTHORIZE_URL);
        url.addParam("client_id", mClientId)
                .addParam("response_type", "code")
                .addParam("state", mState)
                .addParam("scope","userinfo")
                .addParam("redirect_uri", mRedirectUrl);
        mWebView.loadUrl(url.build());
    }

    private void getTokens(String responseUrl) {
        Uri responseUri = Uri.parse(responseUrl);
        // A missing state counts as a mismatch, and the check runs before any network request is
        // made.
        String state = responseUri.getQueryParameter("state");
        if (state == null || !state.equals(mState)) {
            // The error carries -1 as its code because no server reply is involved.
            mError = new MCSocialException(-1, "Unexpected state in Mail.ru OAuth response");
            mAuthInfo = null;
            dismiss();
            return;
        }
        final String code = responseUri.getQueryParameter("code");
        // The two HTTP posts run off the main thread; the results are written to the fields first,
        // and only then is dismiss() posted back.
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String authCred = mClientId + ":" + mClientSecret;
                    // HTTP Basic credentials: client id and secret joined by a colon, UTF-8
                    // encoded and Base64'd on a single line, sent with both requests.
                    String authHeader = "Basic " + Base64.encodeToString(authCred.getBytes("UTF-8"), Base64.NO_WRAP);
                    // Seconds taken before the request is sent, so the stored expiry is counted
                    // from before the token was issued; e.g. 1,000,000 plus expires_in 3600 stores
                    // 1,003,600.
                    long timestamp = System.currentTimeMillis() / 1000L;
                    // Both values are URL-encoded so characters such as & or = inside them cannot
                    // split the parameter string.
                    String tokenParams = "grant_type=authorization_code&code=" + Uri.encode(code) + "&redirect_uri=" + Uri.encode(mRedirectUrl);
                    String response = MCSHttpRequest.post(TOKEN_URL, tokenParams, authHeader);
                    MCSMyComAuthInfo authInfo = new MCSMyComAuthInfo();
                    // userinfo reuses the new access token; mAuthInfo is set only when both calls
                    // have filled it, so a half-filled result is never reported.
                    authInfo.setTokenInfo(response, timestamp);

                    String userParams = "access_token=" + authInfo.accessToken();
                    response = MCSHttpRequest.post(CHECK_TOKEN_URL, userParams, authHeader);
                    authInfo.setUserInfo(response);
                    mAuthInfo = authInfo;
                } catch (IOException e) {
                    MCSLog.i("Fail to send request to Mail.ru OAuth server: %s", e.getMessage());
                    mError = new MCSocialException(e);
                    mAuthInfo = null;
                } catch (JSONException e) {
                    MCSLog.error("Fail to parse JSON-response from Mail.ru OAuth server", e);
                    mError = new MCSocialException(e);
                    mAuthInfo = null;
                }
                // Reached after success and after both caught failures, so the dialog closes once
                // the exchange has ended.
                dismissFromBackground();
            }
        });
    }

    private void setUpWebView(ViewGroup content) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        MCSUtils.setWebViewSavePassword(mWebView, false);
        mWebView.setLayoutParams(MATCH);
        content.addView(mWebView);
    }

    private void dismissFromBackground() {
        // dismiss() touches the dialog and the WebView, which belong to the main thread, so it is
        // posted through mHandler.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private class WebClient extends WebViewClient {

        /**
         * Set on the first match so the code is exchanged only once, even if both overrides below
         * see the redirect.
         */
        private boolean mCallbackProcessed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return checkCallbackUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!checkCallbackUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        private boolean checkCallbackUrl(WebView view, String url) {
            if (!mCallbackProcessed && url.startsWith(mRedirectUrl)) {
                mCallbackProcessed = true;
                // The blank page replaces the redirect target, which is not meant to be shown.
                view.loadUrl("about:blank");
                getTokens(url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // A page error ends the flow with this error; mAuthInfo is cleared so no success is
            // reported.
            mError = new MCSocialException(errorCode, description);
            mAuthInfo = null;
            dismiss();
        }

    }

    /**
     * Receives the outcome from dismiss(); after one call the dialog drops the listener.
     */
    interface LoginListener {
        void onSuccess(MCSMyComAuthInfo authInfo);
        void onError(MCSocialException e);
    }

}
