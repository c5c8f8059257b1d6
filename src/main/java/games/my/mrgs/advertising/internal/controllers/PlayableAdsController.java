/*
 * Puts a playable campaign into an AdsDialog: its WebView gets JavaScript and file access and
 * loads the unpacked index.html from the campaign's cache folder as a file URL. The WebViewClient
 * sends each full http or https link to AdsDialog.click and stops it there; any other URL, such as
 * the page's own files, loads as usual.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.net.Uri;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;

import java.io.File;

/** Shows a playable campaign: its unpacked page; a web link from the page is a click on the ad. */
public final class PlayableAdsController {
    private PlayableAdsController() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, ResultReceiver resultReceiver) {
        if (!AdsDialog.canShowOn(activity)) {
            return;
        }
        AdsDialog dialog = new AdsDialog(activity, campaign, payload, resultReceiver);
        // AdsDialog.click starts the link through this owner activity.
        dialog.setOwnerActivity(activity);
        WebView page = dialog.findViewById(R.id.mrgs_ads_web);
        page.getSettings().setJavaScriptEnabled(true);
        // Needed to load the local page and the files it refers to.
        page.getSettings().setAllowFileAccess(true);
        page.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (MRGSAdvertisingUtils.validateLink(request.getUrl().toString())) {
                    dialog.click(request.getUrl().toString());
                    // True keeps the WebView from loading the link; false lets it load in place.
                    return true;
                }
                return false;
            }
        });
        page.setVisibility(View.VISIBLE);
        String index = MRGSAdvertisingUtils.getPlayableLocalFilePath(MRGSAdvertisingUtils.getCacheDir(activity), campaign);
        page.loadUrl(Uri.fromFile(new File(index)).toString());
        // Shown only after the page is set up and loading.
        dialog.show();
    }
}
