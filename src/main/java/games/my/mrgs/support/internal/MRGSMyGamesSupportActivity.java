/*
 * Hosts a single WebView created in onCreate with JavaScript on. Its plain WebViewClient keeps
 * link navigation inside the view rather than handing it to a browser.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** The support screen: the support page (extra EXTRA_URL) in a WebView; back goes back in it first. */
public class MRGSMyGamesSupportActivity extends Activity {
    public static final String EXTRA_URL = "url";
    /**
     * Set in onCreate; onBackPressed depends on it being there.
     */
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and closes the activity only when there is nothing
        // left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
