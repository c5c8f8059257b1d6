/*
 * Turns a tap on a posted push into a call to the app, using the intent extras NotificationHelper
 * wrote: id, title, message, group and payload. onCreate first clears the push's group in
 * MRGSPushNotificationGrouping, so the next push of that group starts a fresh stack. It then tells
 * the delegate, launches the app's entry activity and finishes, so this screen never stays open.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.utils.MRGSJson;

import static games.my.mrgs.notifications.internal.NotificationHelper.MRGSNotification.*;

/**
 * Opened by a click on a push that NotificationHelper posted: tells the delegate
 * (clickOnNotification), forgets the push's group and brings the app to the front.
 */
public final class MRGSGNotificationClickHandlerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent data = getIntent();
        boolean isLocal = data.getBooleanExtra("MRGSNotificationIsLocal", false);
        // A missing group extra gives 0, and grouping.add stores nothing under group 0, so that
        // removal touches no entry.
        MRGSPushNotificationGrouping.instance(this).remove(data.getIntExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, 0));

        // getDelegate also returns the center's local delegate, so both branches reach the same
        // object.
        MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate = isLocal
                ? MRGSNotificationCenter.getInstance().getLocalDelegate()
                : MRGSPushNotificationHandler.getDelegate();
        if (delegate != null) {
            String payloadJson = data.getStringExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY);
            // A null extra means no payload. When the first parse gives null, the text is taken as
            // JSON sent as a quoted string and parsed again with its outer quotes and escaped
            // quotes stripped: "{\"a\":1}" becomes {"a":1}.
            MRGSMap payload = payloadJson == null ? null : MRGSJson.mapWithString(payloadJson);
            if (payload == null && payloadJson != null) {
                payload = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(payloadJson));
            }
            delegate.clickOnNotification(data.getIntExtra(MRGS_NOTIFICATION_ID_KEY, 0),
                    data.getStringExtra(MRGS_NOTIFICATION_TITLE_KEY),
                    data.getStringExtra(MRGS_NOTIFICATION_MESSAGE_KEY),
                    payload != null ? payload : new MRGSMap(), isLocal);
        }

        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launcher activity the app is not brought up, but this activity still finishes.
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
