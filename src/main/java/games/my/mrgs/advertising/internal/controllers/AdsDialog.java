/*
 * One dialog serves static and playable ads: the controllers fill in its content and call click,
 * and close ends the show. Only the first click sends a click report, but every click opens its
 * link. close dismisses, sends the completion report with price and server payload, records the
 * campaign in the advert history, and sends RESULT_OK with skipped and uncompleted both false.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction;
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.utils.DeviceUtils;

/**
 * The full-screen dialog of a static or playable ad (layout mrgs_ads_dialog). A click is reported
 * once and opens the link; closing (the button or back) reports the show and answers the advert.
 */
final class AdsDialog extends Dialog {
    private final MRGSAdvertisingCampaign campaign;
    private final String payload;
    private final ResultReceiver resultReceiver;
    private boolean clicked;

    AdsDialog(Activity activity, MRGSAdvertisingCampaign campaign, String payload, ResultReceiver resultReceiver) {
        super(activity, R.style.MRGSAdsScreen);
        this.campaign = campaign;
        this.payload = payload;
        this.resultReceiver = resultReceiver;
        setContentView(R.layout.mrgs_ads_dialog);
        // Touches outside the dialog can't dismiss it and skip close; back still reaches
        // onBackPressed below.
        setCancelable(false);
        findViewById(R.id.mrgs_ads_dialog_close).setOnClickListener(v -> close());
    }

    /** The static and playable ads can't be shown on a missing or destroyed activity. */
    static boolean canShowOn(Activity activity) {
        // isDestroyed needs API level 17 or later.
        if (activity == null || activity.isDestroyed()) {
            MRGSLog.d("MRGSAdvertising show failed, cause: no activity to show on.");
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        close();
    }

    void click(String link) {
        if (!clicked) {
            // Set before sending, so repeat clicks send no second report.
            clicked = true;
            AdvertisingClickAction action = AdvertisingClickAction.createRequest(campaign.getId(), campaign.getSubId(), userAgent());
            action.setPrice(campaign.getPrice());
            action.setServerPayload(campaign.getServerPayload());
            MRGSTransferManager.addToSendingBuffer(action.build());
        }
        try {
            // Needs an owner activity set by the caller, as PlayableAdsController does. Any
            // failure, such as no app for the link, is only logged.
            getOwnerActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (Exception e) {
            MRGSLog.d("MRGSAdvertising openStoreLink error: " + e);
        }
    }

    private void close() {
        // Dismissed first; the report, history entry and result follow whatever the report does.
        dismiss();
        // The enum name in lower case, e.g. PLAYABLE gives "playable"; a null payload is sent as
        // "".
        String type = campaign.getType().name().toLowerCase(java.util.Locale.ENGLISH);
        MRGSTransferManager.addToSendingBuffer(AdvertisingCompleteRequest.createRequest(campaign.getId(), type, payload == null ? "" : payload)
                .price(campaign.getPrice())
                .serverPayload(campaign.getServerPayload())
                .withUserAgent(userAgent())
                .build());
        AdvertHistoryManager.getInstance().saveCampaign(campaign);
        Bundle result = new Bundle();
        result.putBoolean("games.my.mrgs.advertising.callback.skipped", false);
        result.putBoolean("games.my.mrgs.advertising.callback.uncompleted", false);
        resultReceiver.send(Activity.RESULT_OK, result);
    }

    private String userAgent() {
        // An empty string when no user agent is available.
        return DeviceUtils.getUserAgent(getContext()).orElse("");
    }
}
