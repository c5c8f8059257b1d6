/*
 * Runs the Twitter OAuth sign-in in a full-screen translucent dialog that hosts a WebView.
 * onCreate builds the layout and starts a background fetch of a request token, and the
 * authorization URL it yields is loaded in the WebView on the UI thread. WebClient watches for a
 * page whose URL starts with the callback URL, and getAccessToken then trades its oauth_verifier
 * for an access token off the UI thread. Each path ends in dismiss, which reports either the token
 * or an error to the listener once.
 */
package com.my.mcsocial;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

@SuppressWarnings({"ConstantConditions", "ResultOfMethodCallIgnored", "TryFinallyCanBeTryWithResources"})
class MCSTwitterDialog extends Dialog {

    private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    // At most one of these is called per dialog, from dismiss; onError receives a user-cancel
    // exception when the dialog closes with neither a token nor a recorded error.
    interface LoginListener {
        void onError(MCSocialException error);
        void onSuccess(MCSTwitterAuthInfo authInfo);
    }
    private WebView mWebView;
    private final String mCallbackUrl;
    private final Handler mHandler;
    private LoginListener mListener;
    private final Twitter mTwitter;
    // mError and mAccessToken are written by the background tasks and the web client, and dismiss
    // reads them to choose the result.
    private MCSocialException mError;
    private AccessToken mAccessToken;
    private OrientationEventListener mOrientationListener;

    public MCSTwitterDialog(Context context, String consumerKey, String consumerSecret, String callbackUrl) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        // Bound to the main looper so background tasks can run dismiss on the UI thread through
        // dismissFromBackground.
        mHandler = new Handler(context.getMainLooper());
        // One Twitter instance serves both token steps, because getOAuthAccessToken(verifier)
        // relies on the request token this instance fetched before.
        mTwitter = getSyncTwitter(consumerKey, consumerSecret);
        mCallbackUrl = callbackUrl;
    }

    MCSTwitterDialog setListener(LoginListener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final LinearLayout content = new LinearLayout(getContext());
        content.setOrientation(LinearLayout.VERTICAL);
        setUpWebView(content);
        calculatePadding(content);
        setContentView(content);
        // Padding is recomputed on every orientation reading from the sensor, so it follows the
        // device as it rotates.
        mOrientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged(int orientation) {
                calculatePadding(content);
            }
        };
        mOrientationListener.enable();
        // Started last, after mWebView exists, because its result is posted to mWebView.
        getRequestToken();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Stopping the load and the sensor listener keeps page and orientation callbacks from
        // running after the dialog is gone.
        mWebView.stopLoading();
        mOrientationListener.disable();
        if(mListener != null) {
            if(mAccessToken != null) {
                mListener.onSuccess(MCSTwitterAuthInfo.fromAccessToken(mAccessToken));
            }
            else {
                if(mError == null) {
                    mError = new MCSUserCancelException();
                }
                mListener.onError(mError);
            }
            // One result per dialog: a later dismiss, e.g. from the background request after a
            // cancel or a load error, reports nothing.
            mListener = null;
        }
    }

    private void calculatePadding(View view) {
        // Portrait 1080x1920 gives 54 px padding on every side; landscape 1920x1080 gives 54 px
        // left and right and 10 px top and bottom.
        Point size = MCSUtils.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());
        if(size.y > size.x) {
            int padding = (int) (0.05 * size.x);
            view.setPadding(padding, padding, padding, padding);
        }
        else {
            int horPadding = (int) (0.05 * size.y);
            int verPadding = (int) (0.01 * size.y);
            view.setPadding(horPadding, verPadding, horPadding, verPadding);
        }
    }

    private void setUpWebView(ViewGroup layout) {
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new WebClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        MCSUtils.setWebViewSavePassword(mWebView, false);
        mWebView.setLayoutParams(MATCH);
        layout.addView(mWebView);
    }

    private void getRequestToken() {
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // A network call, so it runs on a background thread; the authorization URL is
                    // then handed to the UI thread.
                    RequestToken requestToken = mTwitter.getOAuthRequestToken(mCallbackUrl);
                    String url = requestToken.getAuthorizationURL();
                    postLoadUrl(url);
                }
                catch (TwitterException e) {
                    mError = MCSocialException.fromTwitter(e);
                    dismissFromBackground();
                }
            }
        });
    }

    private void postLoadUrl(final String url) {
        // Posted to the WebView's queue because loadUrl has to run on the UI thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }

    private void getAccessToken(final String url) {
        MCSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                Uri uri = Uri.parse(url);
                String verifier = uri.getQueryParameter("oauth_verifier");
                // A missing or empty verifier sets neither the token nor an error, so dismiss
                // reports a user cancel.
                if (verifier != null && verifier.length() > 0) {
                    try {
                        mAccessToken = mTwitter.getOAuthAccessToken(verifier);
                    }
                    catch (TwitterException e) {
                        mError = MCSocialException.fromTwitter(e);
                    }
                }
                dismissFromBackground();
            }
        });
    }

    private Twitter getSyncTwitter(String consumerKey, String consumerSecret) {
        ConfigurationBuilder twitterConf = new ConfigurationBuilder();
        twitterConf.setDebugEnabled(true)
            .setOAuthConsumerKey(consumerKey)
            .setOAuthConsumerSecret(consumerSecret);
        Configuration configuration = twitterConf.build();
        return new TwitterFactory(configuration).getInstance();
    }

    private void dismissFromBackground() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
    }

    private class WebClient extends WebViewClient {
        /**
         * Both shouldOverrideUrlLoading and onPageStarted can see the same callback URL, so this
         * flag makes sure the token exchange starts only once.
         */
        private boolean mCallbackProcessed;
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from navigating to the callback URL.
            return checkCallbackUrl(view, url);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (!checkCallbackUrl(view, url)) {
                super.onPageStarted(view, url, favicon);
            }
        }
        private boolean checkCallbackUrl(WebView view, String url) {
            if (!mCallbackProcessed && url.startsWith(mCallbackUrl)) {
                this.mCallbackProcessed = true;
                // Replaces the callback page so it is never shown while the token exchange runs in
                // the background.
                view.loadUrl("about:blank");
                getAccessToken(url);
                return true;
            }
            return false;
        }
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any page load error ends the sign-in, and the token is cleared so dismiss reports
            // this error.
            mError = new MCSocialException(errorCode, description);
            mAccessToken = null;
            dismiss();
        }
    }
}
