package games.my.mrgs.notifications;

/** A notification channel that MRGSNotificationCenter creates (Android 8 and later). */
public final class MRGSNotificationChannel {
    final String id;
    final String name;
    String group;
    boolean lights;
    boolean vibration;
    String sound;

    public MRGSNotificationChannel(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public void setGroup(String groupId) {
        group = groupId;
    }

    public void enableLights(boolean lights) {
        this.lights = lights;
    }

    public void enableVibration(boolean vibration) {
        this.vibration = vibration;
    }

    /** A raw resource name, or "default" for the system's sound. */
    public void setSound(String sound) {
        this.sound = sound;
    }
}
