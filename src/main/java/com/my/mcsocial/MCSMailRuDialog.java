/*
 * Shows the authorization page in a full-window WebView dialog and turns its redirect into a login
 * result. onCreate builds the layout, keeps its padding matched to the orientation, then loads the
 * authorize URL asking for a token response. WebClient watches each navigation for the callback
 * URL, which is parsed into mAuthInfo; a page error stores mError instead. Both paths end in
 * dismiss(), which reports the auth info, the stored error, or a cancel error to the listener.
 * clearCookie is a separate static helper that blanks the cookies of the authorization domain.
 */
package com.my.mcsocial;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * Wrapper around a WebView that displays Mail.ru authorization dialog
 */
class MCSMailRuDialog extends Dialog {

    /**
     * Shared by the WebView so it fills the whole content layout.
     */
    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

    private static final String AUTHORIZE_URL = "https://connect.mail.ru/oauth/authorize";
    /**
     * Any navigation whose URL starts with this string ends the flow, and the full URL, carrying
     * the token data, is handed to MCSMailRuAuthInfo.fromSuccessUrl.
     */
    private static final String CALLBACK_URL = "http://connect.mail.ru/oauth/success.html";
    /**
     * clearCookie empties only the cookies stored for this origin.
     */
    private static final String AUTHORIZE_DOMAIN = "https://connect.mail.ru";

    private final String mClientId;

    /**
     * Outcome fields read by dismiss(): mAuthInfo takes precedence over mError, and both being
     * null means the user closed the dialog.
     */
    private LoginListener mListener;
    private MCSMailRuAuthInfo mAuthInfo;
    private MCSocialException mError;
    private WebView mWebView;
    private OrientationEventListener mOrientationListener;

    public MCSMailRuDialog(Context context, String clientId) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mClientId = clientId;
    }

    /**
     * Returns this so it can be chained after the constructor; dismiss() reports only to the
     * listener set at that moment.
     */
    MCSMailRuDialog setListener(LoginListener listener) {
        mListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which follows below, or the
        // platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setGravity(Gravity.CENTER);
        // Resizes the window when the soft keyboard opens so the login form stays reachable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);

        setUpWebView(content);
        // Padding is set once for the starting orientation; the listener below recomputes it on
        // each sensor change.
        calculatePadding(content);
        setContentView(content);

        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                calculatePadding(content);
            }
        };
        mOrientationListener.enable();

        // Loading starts last because requestToken needs mWebView, created by setUpWebView above.
        requestToken();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stopping the load and the sensor listener after hiding keeps WebView and orientation
        // callbacks from running on for a closed dialog.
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
        }
    }

    /**
     * Adjust padding depending on the screen orientation
     */
    private void calculatePadding(View content) {
        Point size = MCSUtils.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());
        // Example: a 1080x1920 portrait display gives 54 px on every side; a 1920x1080 landscape
        // display gives 54 px left and right and 10 px top and bottom, since the int cast
        // truncates 10.8.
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

    private void requestToken() {
        MCSUrl url = new MCSUrl(AUTHORIZE_URL);
        // With response_type token the server puts the token straight into the redirect to
        // CALLBACK_URL, so no second request is made.
        url.addParam("client_id", mClientId)
                .addParam("response_type", "token")
                .addParam("redirect_uri", CALLBACK_URL)
                .addParam("display", "mobile")
                .addParam("scope","stream guestbook");
        mWebView.loadUrl(url.build());
    }

    private void getAccessToken(String responseUrl) {
        // Parsed before dismiss() so the listener receives the result in the same call.
        mAuthInfo = MCSMailRuAuthInfo.fromSuccessUrl(responseUrl);
        dismiss();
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

    private class WebClient extends WebViewClient {

        /**
         * Ensures the callback is handled once, since both shouldOverrideUrlLoading and
         * onPageStarted can see the same redirect.
         */
        private boolean mCallbackProcessed;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the callback URL itself.
            return checkCallbackUrl(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!checkCallbackUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }

        private boolean checkCallbackUrl(WebView view, String url) {
            if (!mCallbackProcessed && url.startsWith(CALLBACK_URL)) {
                mCallbackProcessed = true;
                // A blank page replaces the callback page so it is not shown while the dialog
                // closes.
                view.loadUrl("about:blank");
                getAccessToken(url);
                return true;
            }
            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any load error ends the flow; mAuthInfo is cleared so dismiss() reports this error
            // instead of a success.
            mError = new MCSocialException(errorCode, description);
            mAuthInfo = null;
            dismiss();
        }

    }

    /**
     * Clear authorization cookies
     */
    static void clearCookie(Context context) {
        // createInstance has to run before CookieSyncManager.getInstance is called below,
        // otherwise getInstance throws.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        String cookieString = cookieManager.getCookie(AUTHORIZE_DOMAIN);
        if (cookieString != null && cookieString.length() > 0) {
            // Example: "a=1; b=2" splits into "a=1" and " b=2", giving the names a and b after
            // trimming, each then set to an empty value.
            String cookies[] = cookieString.split(";");
            for (String cookie : cookies) {
                String cookieName = cookie.split("=")[0].trim();
                cookieManager.setCookie(AUTHORIZE_DOMAIN,cookieName + "=");
            }
            // Flushes the emptied cookies to persistent storage.
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * Each dismiss() made while a listener is set calls exactly one of these two methods.
     */
    interface LoginListener {
        void onSuccess(MCSMailRuAuthInfo authInfo);
        void onError(MCSocialException e);
    }

}
