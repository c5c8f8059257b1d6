package games.my.mrgs.notifications.internal;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

/** Receives the remote pushes of Firebase Cloud Messaging and shows them through NotificationHelper.makeRemote. */
public final class MRGSMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {
        // makeRemote writes into the map on an error: hand it a copy of its own
        NotificationHelper.MRGSNotification notification = NotificationHelper.makeRemote(this, new HashMap<>(message.getData()));
        if (notification != null) {
            notification.show();
        }
    }
}
