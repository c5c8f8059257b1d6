package games.my.mrgs.authentication.internal;

/**
 * The screen that shows the login page (WebView dialog or Custom Tab activity), as its controller
 * sees it.
 */
public interface WebViewInterface {

    /** Closes the screen. */
    void dismiss();
}
