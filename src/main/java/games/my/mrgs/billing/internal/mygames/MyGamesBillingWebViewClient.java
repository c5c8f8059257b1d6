/*
 * Watches navigation in the billing web view and turns two kinds of URL into listener callbacks
 * instead of loading them. Error pages on either server host go to onErrorPage, and any URL
 * containing the QR host goes to onQrLinkOpened. All other URLs load normally because
 * shouldOverrideUrlLoading returns false.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;

final class MyGamesBillingWebViewClient extends WebViewClient {

    private static final String PRODUCTION_ERROR_PAGE_URL = "https://mrgs.my.games/pub/400.html";
    private static final String DEV_ERROR_PAGE_URL = "https://mrgs-dev.my.games/pub/400.html";
    private static final String QR_HOST = "qr.nspk.ru";

    private final Listener listener;

    MyGamesBillingWebViewClient(@NonNull Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + error.toString());
        if (!MRGS.isISRGSupported()) {
            MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError - problems with ssl are error ignored.");
            handler.proceed();
        }
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Error pages are checked before the QR host, so an error URL never reaches
        // onQrLinkOpened; returning true stops the web view from loading the page.
        if (url != null && (url.startsWith(PRODUCTION_ERROR_PAGE_URL) || url.startsWith(DEV_ERROR_PAGE_URL))) {
            listener.onErrorPage();
            return true;
        }
        if (url != null && url.contains(QR_HOST)) {
            listener.onQrLinkOpened(url);
            return true;
        }
        return false;
    }

    /**
     * Supplied at construction and required to be non-null; each intercepted navigation fires
     * exactly one of these callbacks.
     */
    interface Listener {
        void onErrorPage();
        void onQrLinkOpened(String url);
    }
}
