package games.my.mrgs.notifications.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Told when the user dismisses a local push: its group starts afresh. */
public final class MRGSDeleteNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MRGSPushNotificationGrouping.instance(context).remove(intent.getIntExtra("group_id", 0));
    }
}
