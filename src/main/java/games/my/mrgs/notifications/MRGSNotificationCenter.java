/*
 * Singleton for local pushes and notification channels. Each pending push is stored as JSON under
 * its id in a private preferences file. It is paired with an RTC wake-up alarm whose broadcast
 * PendingIntent uses the id as request code, so adding the same id again replaces both the stored
 * push and the alarm, and removing it cancels both. getAllLocalPushes reads the store back, skips
 * unreadable entries and sorts by time. Channels and groups are created through
 * NotificationManagerCompat.
 */
package games.my.mrgs.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationChannelGroupCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.notifications.internal.MRGSLocalNotificationReceiver;
import games.my.mrgs.utils.MRGSJson;

/**
 * Local pushes and the notifications' channels. A local push is kept in the pending list (the app's
 * preferences, so that it outlives the process) and an alarm fires MRGSLocalNotificationReceiver at
 * its time, which shows it and takes it off the list.
 */
public final class MRGSNotificationCenter {
    private static final MRGSNotificationCenter INSTANCE = new MRGSNotificationCenter();
    /**
     * Name of the preferences file; its keys are push ids as decimal strings and its values are
     * JSON text from toJson.
     */
    private static final String PENDING_PUSHES = "MRGSLocalPushes";

    /**
     * Volatile, so a delegate set on one thread is visible on the others; this class only stores
     * it.
     */
    private volatile MRGSPushNotificationHandler.MRGSPushNotificationDelegate localDelegate;

    private MRGSNotificationCenter() {
    }

    public static MRGSNotificationCenter getInstance() {
        return INSTANCE;
    }

    public MRGSPushNotificationHandler.MRGSPushNotificationDelegate getLocalDelegate() {
        return localDelegate;
    }

    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate) {
        localDelegate = delegate;
    }

    /** Schedules the push for its time (one of the same id is replaced) and keeps it in the list. */
    public void addLocalPush(MRGSPushNotification push) {
        Context context = MRGService.getAppContext();
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // a read right after this call already sees the push.
        pendingPushes(context).edit().putString(String.valueOf(push.getId()), toJson(push).toString()).apply();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes the push date as wall-clock milliseconds and wakes the device. The
        // allow-while-idle variant may fire late but also fires in Doze, and a time already past
        // fires right away.
        AlarmManagerCompat.setAndAllowWhileIdle(alarms, AlarmManager.RTC_WAKEUP, push.getDate().getTime(), alarm(context, push.getId()));
        MRGSLog.d("MRGSNotificationCenter local push " + push.getId() + " at " + push.getDate());
    }

    /** Cancels the push of that id and takes it off the list. */
    public void removeLocalPush(int id) {
        Context context = MRGService.getAppContext();
        pendingPushes(context).edit().remove(String.valueOf(id)).apply();
        // Rebuilding the PendingIntent with the same id gives the one the alarm holds, so the
        // cancel call matches it; if none existed, one is created here and then cancelled.
        PendingIntent alarm = alarm(context, id);
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm);
        // Cancelling the PendingIntent itself also stops any other holder from sending it.
        alarm.cancel();
    }

    /** The pushes still to be shown, soonest first. */
    public List<MRGSPushNotification> getAllLocalPushes() {
        List<MRGSPushNotification> pushes = new ArrayList<>();
        // Each value is JSON text written by addLocalPush; the cast relies on nothing else writing
        // to this file.
        for (Object json : pendingPushes(MRGService.getAppContext()).getAll().values()) {
            try {
                pushes.add(fromJson(new JSONObject((String) json)));
            } catch (JSONException e) {
                MRGSLog.error("MRGSNotificationCenter can't read a local push", e);
            }
        }
        // Soonest first: pushes with times 2000 and 1000 ms come back as 1000, then 2000.
        Collections.sort(pushes, (a, b) -> a.getDate().compareTo(b.getDate()));
        return pushes;
    }

    /** Whether the user lets the app post notifications (type 2: local, 3: remote). */
    public boolean isNotificationsEnabled(int type) {
        // The type is not used; every type gets the app-wide notification switch.
        return NotificationManagerCompat.from(MRGService.getAppContext()).areNotificationsEnabled();
    }

    /** The app sets no listener: a push is shown while the app is not in front. */
    public MRGSPushNotificationHandler.OnShouldShowNotificationListener getOnShouldShowListener() {
        return null;
    }

    /** The default small icon's drawable or mipmap name. */
    public String getPushIcon() {
        return "icon_small";
    }

    /** The default large icon's drawable or mipmap name. */
    public String getPushLargeIcon() {
        return "icon_large";
    }

    public boolean isNotificationGroupExists(Context context, String groupId) {
        return NotificationManagerCompat.from(context).getNotificationChannelGroupCompat(groupId) != null;
    }

    public void createNotificationChannelGroup(Context context, MRGSNotificationChannelGroup group) {
        NotificationManagerCompat.from(context).createNotificationChannelGroup(
                new NotificationChannelGroupCompat.Builder(group.id).setName(group.name).build());
    }

    public boolean isNotificationChannelExists(Context context, String channelId) {
        return NotificationManagerCompat.from(context).getNotificationChannelCompat(channelId) != null;
    }

    public void createNotificationChannel(Context context, MRGSNotificationChannel channel) {
        // Every channel is created with default importance; the name, group, lights and vibration
        // are copied from the descriptor.
        NotificationChannelCompat.Builder builder = new NotificationChannelCompat.Builder(channel.id, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(channel.name)
                .setGroup(channel.group)
                .setLightsEnabled(channel.lights)
                .setVibrationEnabled(channel.vibration);
        if (channel.sound != null && !channel.sound.equals("default")) {
            builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + channel.sound),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        // If a channel with this id already exists, Android updates only its name and similar
        // text, not its sound, lights or vibration.
        NotificationManagerCompat.from(context).createNotificationChannel(builder.build());
    }

    private static SharedPreferences pendingPushes(Context context) {
        return context.getSharedPreferences(PENDING_PUSHES, Context.MODE_PRIVATE);
    }

    /** The alarm of a push: the broadcast to MRGSLocalNotificationReceiver with its id. */
    private static PendingIntent alarm(Context context, int id) {
        // The id goes both into the extra that the receiver reads and into the request code;
        // Intent matching ignores extras, so the request code is what keeps the alarms of
        // different ids apart.
        Intent intent = new Intent(context, MRGSLocalNotificationReceiver.class).putExtra("MRGSNotificationId", id);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists from API 23, and from API 31 a PendingIntent must declare its
        // mutability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, id, intent, flags);
    }

    private static JSONObject toJson(MRGSPushNotification push) {
        try {
            // The keys must match the ones fromJson reads. A null value, such as a missing title
            // or payload, removes the key, and fromJson turns an absent key back into null or its
            // default.
            return new JSONObject()
                    .put("id", push.getId())
                    .put("message", push.getMessage())
                    .put("time", push.getDate().getTime())
                    .put("title", push.getTitle())
                    .put("icon", push.getIcon())
                    .put("largeIcon", push.getLargeIcon())
                    .put("channelId", push.getChannelId())
                    .put("channelName", push.getChannelName())
                    .put("channelGroupId", push.getChannelGroupId())
                    .put("channelGroupName", push.getChannelGroupName())
                    .put("badge", push.getBadgeNumber())
                    .put("sound", push.getSound())
                    .put("visibility", push.getVisibility())
                    .put("payload", push.getDeveloperPayload() == null ? null : push.getDeveloperPayload().asJsonString());
        } catch (JSONException e) {
            // The checked exception is rethrown unchecked, so addLocalPush does not need to
            // declare it.
            throw new IllegalArgumentException(e);
        }
    }

    private static MRGSPushNotification fromJson(JSONObject json) throws JSONException {
        // id and time are required, and a missing one throws JSONException, which makes
        // getAllLocalPushes skip the entry; a missing message becomes null.
        MRGSPushNotification push = MRGSPushNotification.create(json.optString("message", null), json.getInt("id"), new Date(json.getLong("time")));
        push.setTitle(json.optString("title", null));
        push.setIcon(json.optString("icon", null));
        push.setLargeIcon(json.optString("largeIcon", null));
        push.setChannelId(json.optString("channelId", null));
        push.setChannelName(json.optString("channelName", null));
        push.setChannelGroupId(json.optString("channelGroupId", null));
        push.setChannelGroupName(json.optString("channelGroupName", null));
        // optInt with no default gives 0 when badge is missing.
        push.setBadgeNumber(json.optInt("badge"));
        push.setSound(json.optString("sound", null));
        // A missing visibility falls back to DEFAULT_VISIBILITY.
        push.setVisibility(json.optInt("visibility", MRGSPushNotification.DEFAULT_VISIBILITY));
        if (json.has("payload")) {
            // The payload is stored as JSON text and is parsed back into a map here.
            push.setDeveloperPayload(MRGSJson.mapWithString(json.getString("payload")));
        }
        return push;
    }
}
