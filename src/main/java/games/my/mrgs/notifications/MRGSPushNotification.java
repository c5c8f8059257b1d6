package games.my.mrgs.notifications;

import java.util.Date;

import games.my.mrgs.MRGSMap;

/**
 * A local push: its id, message and the time it is shown at, with what the notification shows
 * (title, icons, channel, badge, sound, visibility) and the developer's payload. Unset fields keep
 * the notification's defaults.
 */
public final class MRGSPushNotification {
    /** Visibility not given: the notification keeps the system's default. */
    static final int DEFAULT_VISIBILITY = -1000;

    private final String message;
    private final int id;
    private final Date date;
    private String title;
    private String icon;
    private String largeIcon;
    private String channelId;
    private String channelName;
    private String channelGroupId;
    private String channelGroupName;
    private int badgeNumber;
    private String sound;
    private int visibility = DEFAULT_VISIBILITY;
    private MRGSMap developerPayload;

    private MRGSPushNotification(String message, int id, Date date) {
        this.message = message;
        this.id = id;
        this.date = date;
    }

    public static MRGSPushNotification create(String message, int id, Date date) {
        return new MRGSPushNotification(message, id, date);
    }

    /** A push shown at unixTime, in seconds since 1970. */
    public static MRGSPushNotification create(String message, int id, int unixTime) {
        return new MRGSPushNotification(message, id, new Date(unixTime * 1000L));
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public Date getDate() {
        return date;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The small icon's drawable or mipmap name. */
    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getLargeIcon() {
        return largeIcon;
    }

    public void setLargeIcon(String largeIcon) {
        this.largeIcon = largeIcon;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelGroupId() {
        return channelGroupId;
    }

    public void setChannelGroupId(String channelGroupId) {
        this.channelGroupId = channelGroupId;
    }

    public String getChannelGroupName() {
        return channelGroupName;
    }

    public void setChannelGroupName(String channelGroupName) {
        this.channelGroupName = channelGroupName;
    }

    public int getBadgeNumber() {
        return badgeNumber;
    }

    public void setBadgeNumber(int badgeNumber) {
        this.badgeNumber = badgeNumber;
    }

    /** A raw resource name, or "default" for the system's sound. */
    public String getSound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(int visibility) {
        this.visibility = visibility;
    }

    public MRGSMap getDeveloperPayload() {
        return developerPayload;
    }

    public void setDeveloperPayload(MRGSMap developerPayload) {
        this.developerPayload = developerPayload;
    }
}
