package games.my.mrgs.notifications;

import games.my.mrgs.MRGSMap;

/** The app's side of pushes: the delegate that hears of them and the listener that decides on showing them. */
public final class MRGSPushNotificationHandler {
    private MRGSPushNotificationHandler() {
    }

    /** The delegate for remote pushes: the one the app sets on MRGSNotificationCenter serves both kinds. */
    public static MRGSPushNotificationDelegate getDelegate() {
        return MRGSNotificationCenter.getInstance().getLocalDelegate();
    }

    /** Hears of pushes: when one arrives (before it is shown) and when the user clicks it. */
    public interface MRGSPushNotificationDelegate {
        void clickOnNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal);

        void receivedNotification(int notificationId, String title, String message, MRGSMap developerPayload, boolean isLocal);
    }

    /** Decides whether an arriving push is shown (isRemote: a push from the server). */
    public interface OnShouldShowNotificationListener {
        boolean onShouldShowNotification(MRGSPushNotification notification, boolean isRemote);
    }
}
