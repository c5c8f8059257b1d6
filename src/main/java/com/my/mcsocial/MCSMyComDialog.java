/*
 * Runs the My.com OAuth login in a full-screen dialog: a WebView loads the authorization page, and
 * the first navigation to the redirect URL hands its "code" to a background task. That task trades
 * the code for tokens, then fetches user info with the new access token. Success and failure are
 * both recorded in the shared authInfo and error fields, and the dialog is then dismissed on the
 * main thread. dismiss() reports exactly one outcome to the listener, treating a close with
 * neither a result nor an error as a user cancel.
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

import org.json.JSONException;

class MCSMyComDialog extends Dialog {
	private static final String AUTHORIZE_URL = "https://account.my.com/oauth2/";
	private static final String TOKEN_URL = "https://o2-ac.my.com/token";
	private static final String CHECK_TOKEN_URL = "https://o2-ac.my.com/check";
	private static final LinearLayout.LayoutParams MATCH = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

	private final String clientId;
	private final String clientSecret;
	private final String redirectUrl;
	private final Handler handler;

	private LoginListener listener;
	private MCSMyComAuthInfo authInfo;
	private MCSocialException error;
	private WebView webView;
	private OrientationEventListener orientationListener;

	MCSMyComDialog(Context context, String clientId, String clientSecret, String redirectUrl) {
		// The translucent full-screen theme lets the padding from calculatePadding show the
		// underlying screen around the WebView.
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.redirectUrl = redirectUrl;
		// Bound to the main looper, so dismissFromBackground can run dismiss() on the UI thread
		// after the network task finishes.
		handler = new Handler(context.getMainLooper());
	}

	MCSMyComDialog setListener(LoginListener listener) {
		this.listener = listener;
		return this;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setGravity(Gravity.CENTER);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		final LinearLayout content = new LinearLayout(getContext());
		content.setOrientation(LinearLayout.VERTICAL);
		setUpWebView(content);
		calculatePadding(content);
		setContentView(content);
		// Re-applies padding on every sensor orientation change, so the margins follow a
		// portrait/landscape switch; it is disabled again in dismiss().
		orientationListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_UI) {
			public void onOrientationChanged(int orientation) {
				calculatePadding(content);
			}
		};
		orientationListener.enable();
		// Must come after setUpWebView, because getAuthCode loads into the webView field created
		// there.
		getAuthCode();
	}

	public void dismiss() {
		super.dismiss();
		webView.stopLoading();
		orientationListener.disable();
		// The else binds to the authInfo check, so with no listener nothing is reported; with a
		// listener, a missing authInfo yields the stored error or a cancel.
		if (listener != null) if (authInfo != null) listener.onSuccess(authInfo);
		else {
			if (error == null) error = new MCSUserCancelException();
			listener.onError(error);
		}
		// One outcome per dialog: a later dismiss, e.g. the background request ending after the
		// user has closed the dialog, reports nothing.
		listener = null;
	}

	private void calculatePadding(View target) {
		Point size = MCSUtils.getDisplaySize(getWindow().getWindowManager().getDefaultDisplay());
		// Portrait uses 5% of the width on all sides, e.g. 1080x1920 gives 54px everywhere.
		// Landscape uses 5% and 1% of the height, e.g. 1920x1080 gives 54px horizontally and 10px
		// (10.8 truncated) vertically.
		if (size.y > size.x) {
			int padding = (int) (size.x * 0.05D);
			target.setPadding(padding, padding, padding, padding);
		} else {
			int h_padding = (int) (size.y * 0.05D);
			int v_padding = (int) (size.y * 0.01D);
			target.setPadding(h_padding, v_padding, h_padding, v_padding);
		}
	}

	private void getAuthCode() {
		MCSUrl url = new MCSUrl(AUTHORIZE_URL);
		// Authorization-code flow: the server is expected to redirect to redirectUrl with a code
		// parameter, which WebClient intercepts.
		url.addParam("client_id", clientId).addParam("response_type", "code").addParam("redirect_uri", redirectUrl);
		webView.loadUrl(url.build());
	}

	private void getTokens(String callbackUrl) {
		final String code = Uri.parse(callbackUrl).getQueryParameter("code");
		Runnable task = new Runnable() {
			public void run() {
				try {
					// HTTP Basic credentials built from clientId:clientSecret; NO_WRAP keeps the
					// Base64 on one line so the header has no embedded newline.
					String basicAuth = "Basic " + Base64.encodeToString((clientId + ":" + clientSecret).getBytes("UTF-8"), Base64.NO_WRAP);
					// Captured in seconds before the token request and passed to setTokenInfo
					// along with the response.
					long authTime = System.currentTimeMillis() / 1000L;
					String response = MCSHttpRequest.post(MCSMyComDialog.TOKEN_URL, "grant_type=authorization_code&code=" + code, basicAuth);
					MCSMyComAuthInfo info = new MCSMyComAuthInfo();
					info.setTokenInfo(response, authTime);
					// The second call needs the access token just parsed from the first response,
					// so the two requests must stay in this order.
					response = MCSHttpRequest.post(MCSMyComDialog.CHECK_TOKEN_URL, "access_token=" + info.accessToken(), basicAuth);
					info.setUserInfo(response);
					// Set only when filled, so a dismiss meanwhile never reports a half-filled result.
					authInfo = info;
				} catch (IOException e) {
					MCSLog.i("Fail to send request to My.com auth server: %s", e.getMessage());
					error = new MCSocialException(e);
					authInfo = null;
				} catch (JSONException e) {
					MCSLog.error("Fail to parse JSON-response from My.com auth server", e);
					error = new MCSocialException(e);
					authInfo = null;
				}

				// Reached on success and on both failure paths, so the dialog always closes once
				// the exchange ends.
				dismissFromBackground();
			}
		};
		// Network calls run off the UI thread; the results reach the UI only through the fields
		// above and the posted dismiss.
		MCSThreadUtil.invokeInBackground(task);
	}

	private void setUpWebView(ViewGroup parent) {
		webView = new WebView(getContext());
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		MCSUtils.setWebViewSavePassword(webView, false);
		webView.setLayoutParams(MATCH);
		parent.addView(webView);
	}

	private void dismissFromBackground() {
		handler.post(new Runnable() {
			public void run() {
				dismiss();
			}
		});
	}

	/**
	 * Both shouldOverrideUrlLoading and onPageStarted may see the same redirect, so
	 * callbackProcessed ensures the code is exchanged only once.
	 */
	private class WebClient extends WebViewClient {
		private boolean callbackProcessed;

		private WebClient() {
		}

		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return checkCallbackUrl(view, url);
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (!checkCallbackUrl(view, url)) super.onPageStarted(view, url, favicon);
		}

		// Intercepts the first redirect to the callback URL and exchanges its code for tokens
		private boolean checkCallbackUrl(WebView view, String url) {
			if (!callbackProcessed && url.startsWith(redirectUrl)) {
				callbackProcessed = true;
				// Replaces the redirect target with a blank page, so the WebView does not go on to
				// load redirectUrl itself.
				view.loadUrl("about:blank");
				getTokens(url);
				return true;
			} else return false;
		}

		/**
		 * Any page-load error ends the login with that code and description, and discards any
		 * partial result.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			error = new MCSocialException(errorCode, description);
			authInfo = null;
			dismiss();
		}
	}

	interface LoginListener {
		void onSuccess(MCSMyComAuthInfo authInfo);

		void onError(MCSocialException error);
	}
}
