/*
 * The whole view is built in code in the constructor: a vertical layout whose page takes the
 * height the other rows leave, then an optional publisher line, the consent box and two
 * equal-width buttons. Texts come from the localization with English fallbacks. Accept, Cancel and
 * the cancel listener all lead to answer. Its flag lets only the first call dismiss the dialog and
 * notify the receiver.
 */
package games.my.mrgs.gdpr.internal.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.gdpr.internal.GDPRDialogResultReceiver;
import games.my.mrgs.gdpr.internal.Localization;
import games.my.mrgs.gdpr.internal.ShowOptions;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;

/**
 * The agreement window: the page (an asset) in a web view, the publisher, the advertising consent
 * box and the Cancel and Accept buttons. The receiver hears the answer once: Accept, or Cancel and
 * Back as a refusal. Links in the page open in MRGSWebViewActivity or in the browser.
 */
public final class MRGSGDPRDialog extends Dialog {
    private final GDPRDialogResultReceiver receiver;
    private boolean answered;

    private MRGSGDPRDialog(Activity activity, ShowOptions options, GDPRDialogResultReceiver receiver) {
        // A full-screen light theme without an action bar; the background color comes from the
        // options.
        super(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
        this.receiver = receiver;
        Localization localization = options.getLocalization();

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(options.getBackgroundColor());

        WebView page = new WebView(activity);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // Schemes other than http and https return false, which leaves the load to the web
                // view itself.
                if (!"http".equals(url.getScheme()) && !"https".equals(url.getScheme())) {
                    return false;
                }
                // True opens the link in the in-app activity with no title; false hands it to
                // whatever app takes ACTION_VIEW. Returning true stops this web view from loading
                // it.
                if (options.isExternalLinksInWebView()) {
                    MRGSWebViewActivity.start(activity, null, url.toString());
                } else {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
                }
                return true;
            }
        });
        page.loadUrl("file:///android_asset/" + options.getFileName());
        // Height 0 with weight 1 makes the page fill whatever the rows below leave.
        root.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        // Null and empty publishers both skip the line.
        if (options.getPublisher() != null && !options.getPublisher().isEmpty()) {
            TextView publisher = new TextView(activity);
            publisher.setText(options.getPublisher());
            root.addView(publisher);
        }
        CheckBox advertising = new CheckBox(activity);
        advertising.setText(text(localization, "advertising", "Personalised advertising"));
        root.addView(advertising);

        LinearLayout buttons = new LinearLayout(activity);
        Button cancel = new Button(activity);
        cancel.setText(text(localization, "cancel", "Cancel"));
        cancel.setOnClickListener(v -> answer(false, false));
        Button accept = new Button(activity);
        accept.setText(text(localization, "accept", "Accept"));
        // The box is read at tap time, so the consent is its state when Accept is pressed.
        accept.setOnClickListener(v -> answer(true, advertising.isChecked()));
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(accept, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(buttons);

        setContentView(root);
        // Back, or any other cancel, counts as a refusal without advertising.
        setOnCancelListener(dialog -> answer(false, false));
    }

    public static void show(Activity activity, ShowOptions options, GDPRDialogResultReceiver receiver) {
        new MRGSGDPRDialog(activity, options, receiver).show();
    }

    private static String text(Localization localization, String key, String fallback) {
        // A null localization gives every English fallback.
        return localization == null ? fallback : localization.get(key, fallback);
    }

    private void answer(boolean accepted, boolean withAdvertising) {
        // Repeated taps, or a tap followed by Back, reach here again; only the first answer
        // counts.
        if (answered) {
            return;
        }
        answered = true;
        MRGSLog.d("MRGSGDPR agreement " + (accepted ? "accepted" : "refused"));
        // The dialog is dismissed before the receiver runs, so the receiver acts with it already
        // gone.
        dismiss();
        receiver.onAgreementAccepted(accepted, withAdvertising);
    }
}
