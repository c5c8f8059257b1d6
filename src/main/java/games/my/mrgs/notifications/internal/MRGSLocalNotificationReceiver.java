/*
 * Runs when a local push's alarm fires and reads only the push's id from the intent. The full push
 * is looked up among MRGSNotificationCenter's stored local pushes and copied field by field into a
 * fresh intent. NotificationHelper.makeLocal builds the notification from those extras. When
 * makeLocal returns null, the push is dropped from the center's store instead of being shown.
 */
package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;

import static games.my.mrgs.notifications.internal.NotificationHelper.MRGSNotification.*;

/**
 * Fired by a local push's alarm (MRGSNotificationCenter.addLocalPush): hands the pending push, as
 * the intent extras that NotificationHelper reads, to NotificationHelper.makeLocal and shows it.
 */
public final class MRGSLocalNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // the alarm may start the process before the app starts MRGS
        MRGServiceImpl.setAppContext(context);
        MRGSNotificationCenter center = MRGSNotificationCenter.getInstance();
        // A missing id extra gives 0, which matches only a stored push whose id is 0.
        int id = intent.getIntExtra(MRGS_NOTIFICATION_ID_KEY, 0);
        // The loop does not stop at the first match, so every stored push with this id is handled;
        // if none matches, nothing is shown.
        for (MRGSPushNotification push : center.getAllLocalPushes()) {
            if (push.getId() != id) {
                continue;
            }
            Intent data = new Intent()
                    .putExtra(MRGS_NOTIFICATION_ID_KEY, id)
                    .putExtra(MRGS_NOTIFICATION_TITLE_KEY, push.getTitle())
                    .putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, push.getMessage())
                    .putExtra(MRGS_NOTIFICATION_ICON_SMALL_KEY, push.getIcon() != null ? push.getIcon() : center.getPushIcon())
                    .putExtra(MRGS_NOTIFICATION_ICON_LARGE_KEY, push.getLargeIcon() != null ? push.getLargeIcon() : center.getPushLargeIcon())
                    .putExtra(MRGS_NOTIFICATION_CHANNEL_ID_KEY, push.getChannelId())
                    .putExtra(MRGS_NOTIFICATION_CHANNEL_NAME_KEY, push.getChannelName())
                    .putExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY, push.getChannelGroupId())
                    .putExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY, push.getChannelGroupName())
                    .putExtra(MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY, push.getVisibility())
                    .putExtra(MRGS_NOTIFICATION_BADGE_KEY, push.getBadgeNumber())
                    .putExtra(MRGS_NOTIFICATION_SOUND_KEY, push.getSound());
            // The payload travels as its JSON string, and the extra is left out entirely when
            // there is none.
            if (push.getDeveloperPayload() != null) {
                data.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, push.getDeveloperPayload().asJsonString());
            }
            NotificationHelper.MRGSNotification notification = NotificationHelper.makeLocal(context, data);
            if (notification != null) {
                notification.show();
            } else {
                // Removing it from the store keeps the module's startup pass from setting its
                // alarm again.
                center.removeLocalPush(id);
            }
        }
    }
}
