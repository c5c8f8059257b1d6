package games.my.mrgs.notifications;

/** A group of notification channels that MRGSNotificationCenter creates (Android 8 and later). */
public final class MRGSNotificationChannelGroup {
    final String id;
    final String name;

    public MRGSNotificationChannelGroup(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
