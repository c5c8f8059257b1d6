/*
 * Shows a static campaign in an AdsDialog. If the activity can host the dialog, it loads the
 * campaign's cached image into the dialog's image view and makes that view visible. It then wires
 * a tap on the image to the campaign link and shows the dialog.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.ImageView;

import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;

/** Shows a static campaign: its image for the screen; a touch opens the campaign's link. */
public final class StaticAdsController {
    private StaticAdsController() {
    }

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String payload, ResultReceiver resultReceiver) {
        // When the activity can't host the dialog, nothing is shown and the result receiver is not
        // used by this method.
        if (!AdsDialog.canShowOn(activity)) {
            return;
        }
        AdsDialog dialog = new AdsDialog(activity, campaign, payload, resultReceiver);
        dialog.setOwnerActivity(activity);
        ImageView image = dialog.findViewById(R.id.mrgs_ads_image);
        // The image is read from this campaign's file in the advertising cache dir, decoded on the
        // calling thread before the dialog appears.
        String path = MRGSAdvertisingUtils.getImageLocalFilePath(MRGSAdvertisingUtils.getCacheDir(activity), campaign);
        image.setImageBitmap(BitmapFactory.decodeFile(path));
        image.setVisibility(View.VISIBLE);
        image.setOnClickListener(v -> dialog.click(campaign.getLink()));
        dialog.show();
    }
}
