/*
 * Builds and posts Android notifications from two sources: local ones described by Intent extras,
 * and remote pushes described by a string map whose "aps" entry holds JSON. The static factories
 * check whether each kind is enabled and construct a LocalNotification or RemoteNotification. On
 * any exception they store a JSON error record in shared preferences, which
 * checkAndSendNotificationErrorToServerIfExist later sends as a tracker event and then removes.
 * Both subclasses parse their input into the base class fields in the constructor. Their show()
 * then calls the delegate, asks canShowNotification, creates the channel group before the channel,
 * and builds through base-class builders that call back into the subclass for the tap intent and
 * custom view.
 */
package games.my.mrgs.notifications.internal;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSNotificationChannel;
import games.my.mrgs.notifications.MRGSNotificationChannelGroup;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.notifications.internal.utils.ResourcesUtils;
import games.my.mrgs.notifications.internal.utils.Utils;
import games.my.mrgs.tracker.MRGSTracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSResources;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationHelper
{
    private static final String TAG = "NotificationHelper";

    /**
     * Preferences file holding at most one pending error record per key: saveNotificationErrorData
     * uses putString, so a newer failure of the same kind overwrites an older unsent one.
     */
    private static final String SHARED_PREF_NAME = "pushNotifications";
    /**
     * Each key stores the last failure of one kind, and the same key is passed to
     * trackNotificationError so the record can be removed once it has been sent.
     */
    private static final String ERROR_LOCAL_NOTIFICATION_KEY = "localNotificationErrorKey";
    private static final String ERROR_REMOTE_NOTIFICATION_KEY = "remoteNotificationErrorKey";


    /**
     * Returns null both when local notifications are disabled and when construction throws, so
     * callers must check for null before calling show(). The error record copies only the extras
     * that are present; a missing title simply leaves out the "title" field.
     */
    @Nullable
    static MRGSNotification makeLocal(final Context context, final Intent data)
    {
        try
        {
            // The value 2 passed here matches the notificationType written into the error record
            // in the catch below, and remote notifications use 3 in the same two places.
            if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(2))
            {
                MRGSLog.d(TAG + " local notifications are disabled");
                return null;
            }
            return new LocalNotification(context, data);
        }
        catch (Exception e)
        {
            // Any exception from the LocalNotification constructor lands here, including failures
            // while parsing the extras. The record keeps the raw string extras so the failing
            // input can be inspected later.
            MRGSLog.error(TAG + " can't create local notification: " + e);

            Map<String, Object> notificationParameters = new HashMap<>();
            notificationParameters.put("notificationType", 2);

            if (data.hasExtra(LocalNotification.MRGS_NOTIFICATION_TITLE_KEY))
                notificationParameters.put("title", data.getStringExtra(LocalNotification.MRGS_NOTIFICATION_TITLE_KEY));
            if (data.hasExtra(LocalNotification.MRGS_NOTIFICATION_MESSAGE_KEY))
                notificationParameters.put("message", data.getStringExtra(LocalNotification.MRGS_NOTIFICATION_MESSAGE_KEY));
            if (data.hasExtra(LocalNotification.MRGS_NOTIFICATION_ICON_SMALL_KEY))
                notificationParameters.put("smallIcon", data.getStringExtra(LocalNotification.MRGS_NOTIFICATION_ICON_SMALL_KEY));
            if (data.hasExtra(LocalNotification.MRGS_NOTIFICATION_ICON_LARGE_KEY))
                notificationParameters.put("largeIcon", data.getStringExtra(LocalNotification.MRGS_NOTIFICATION_ICON_LARGE_KEY));
            if (data.hasExtra(LocalNotification.MRGS_NOTIFICATION_SOUND_KEY))
                notificationParameters.put("sound", data.getStringExtra(LocalNotification.MRGS_NOTIFICATION_SOUND_KEY));

            notificationParameters.put("errorMessage", e.getMessage());
            notificationParameters.put("stackTrace", Log.getStackTraceString(e));

            // The save runs on a background thread, so the record may not be stored yet when this
            // method returns null.
            saveNotificationErrorData(ERROR_LOCAL_NOTIFICATION_KEY, new JSONObject(notificationParameters));

            return null;
        }
    }

    /**
     * A payload without an "aps" entry, or whose "aps" string does not parse into a map, returns
     * null without an error record; only thrown exceptions are recorded. Example: a map holding
     * only "ref" is skipped at the aps check.
     */
    @Nullable
    public static MRGSNotification makeRemote(final Context context, final @NonNull Map<String, String> dataMap)
    {
        try
        {
            if (!MRGSNotificationCenter.getInstance().isNotificationsEnabled(3))
            {
                MRGSLog.d(TAG + " push notifications are disabled");
                return null;
            }

            Set<String> keyset = dataMap.keySet();
            MRGSLog.d(TAG + " keyset is: " + keyset);
            String aps = dataMap.get(RemoteNotification.APS_KEY);
            if (aps == null)
            {
                MRGSLog.d(String.format(TAG + " Receive push notification with wrong format: %s. Skip it.", dataMap));
                return null;
            }

            // Parsed here only as a validity check; the RemoteNotification constructor parses the
            // same string again and relies on this check having passed.
            MRGSMap apsMap = MRGSJson.mapWithString(aps);
            if (apsMap == null)
            {
                MRGSLog.d(TAG + " Map with string " + aps + " returns null. Skip it.");
                return null;
            }

            // The constructor runs Integer.parseInt on "ref", so a missing or non-numeric ref
            // throws NumberFormatException and is recorded by the catch below.
            return new RemoteNotification(context, dataMap);
        }
        catch (Exception e)
        {
            MRGSLog.error(TAG + " can't create remote notification: " + e);

            // The error fields are added to the caller's own map, so the stored record holds the
            // whole push payload plus notificationType, errorMessage and stackTrace.
            dataMap.put("notificationType", String.valueOf(3));
            dataMap.put("errorMessage", e.getMessage());
            dataMap.put("stackTrace", Log.getStackTraceString(e));

            saveNotificationErrorData(ERROR_REMOTE_NOTIFICATION_KEY, new JSONObject(dataMap));

            return null;
        }
    }

    /**
     * Sends each stored non-empty record. Nothing is sent while there is no app context, or while
     * the latest remote config is missing or disables notification logs. Records stay stored until
     * sent, so a later call retries them.
     */
    public static void checkAndSendNotificationErrorToServerIfExist()
    {
        Context context = MRGService.getAppContext();
        if (context == null || !isSendNotificationErrorLogsEnabled())
            return;

        // An absent key reads as the empty default and is skipped by the isNotEmpty checks below.
        String localNotificationJsonString = preferences().getString(ERROR_LOCAL_NOTIFICATION_KEY, "");
        String remoteNotificationJsonString = preferences().getString(ERROR_REMOTE_NOTIFICATION_KEY, "");

        if (MRGSStringUtils.isNotEmpty(localNotificationJsonString))
            trackNotificationError(ERROR_LOCAL_NOTIFICATION_KEY, localNotificationJsonString);

        if (MRGSStringUtils.isNotEmpty(remoteNotificationJsonString))
            trackNotificationError(ERROR_REMOTE_NOTIFICATION_KEY, remoteNotificationJsonString);
    }

    /**
     * A null config counts as disabled, so errors recorded before a remote config is available are
     * kept rather than sent.
     */
    private static boolean isSendNotificationErrorLogsEnabled()
    {
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        return config != null && config.isSendNotificationsLogsEnable();
    }

    /**
     * Needs a non-null app context; each path that reaches here checks getAppContext() first.
     */
    private static SharedPreferences preferences()
    {
        return MRGService.getAppContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * An empty JSON object is not saved. The write runs in the background and uses apply(), so it
     * neither blocks the caller nor reports a failed write.
     */
    private static void saveNotificationErrorData(final String key, final JSONObject jsonObject)
    {
        if (MRGService.getAppContext() != null && jsonObject.length() > 0)
        {
            MRGSThreadUtil.invokeInBackground(() ->
            {
                Log.d(TAG, "Save notification error with params: " + jsonObject);

                preferences().edit().putString(key, jsonObject.toString()).apply();
            });
        }
    }

    /**
     * Called only from trackNotificationError after MRGSTracker.trackEvent returns, so a record
     * that fails to parse is never removed here.
     */
    private static void clearNotificationErrorData(final String key)
    {
        if (MRGService.getAppContext() != null)
            preferences().edit().remove(key).apply();
    }

    /**
     * Runs on a background thread. It parses the stored string, sends it as a
     * "notificationTrackingError" event with its fields as a map, and then removes the record. A
     * JSONException skips both the event and the removal, so that record stays stored and is tried
     * again on every later check.
     */
    private static void trackNotificationError(final String preferencesKey, final String stringJsonData)
    {
        MRGSThreadUtil.invokeInBackground(() ->
        {
            try
            {
                final JSONObject jsonObject = new JSONObject(stringJsonData);
                MRGSLog.d(TAG + " send notification error to server: " + stringJsonData);

                MRGSTracker.trackEvent("notificationTrackingError", MRGSJson.toHashMap(jsonObject));

                clearNotificationErrorData(preferencesKey);
            }
            catch (JSONException e)
            {
                MRGSLog.error(TAG + " can't recover error data from json: " + e);
            }
        });
    }

    /*-- base class for local and remote notifications ---*/

    public abstract static class MRGSNotification
    {
        /**
         * Base for both notification kinds: subclasses fill the protected fields below in their
         * constructors, and show() then reads them through the shared builders. The key constants
         * are Intent extra names used by local scheduling and by both click intents.
         */
        private static final String TAG = "MRGSNotification";

        /**
         * Title, message, ID and payload keys are read from the scheduling Intent by
         * LocalNotification and written into the click Intent by both subclasses.
         */
        static final String MRGS_NOTIFICATION_TITLE_KEY = "MRGSNotificationTitle";
        static final String MRGS_NOTIFICATION_MESSAGE_KEY = "MRGSNotificationMessage";
        static final String MRGS_NOTIFICATION_ID_KEY = "MRGSNotificationId";
        static final String MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY = "MRGSNotificationDeveloperPayload";
        static final String MRGS_NOTIFICATION_BADGE_KEY = "MRGSNotificationBadgeNumber";
        static final String MRGS_NOTIFICATION_SOUND_KEY = "MRGSNotificationSound";
        static final String MRGS_NOTIFICATION_GROUP_ID_KEY = "MRGSNotificationGroupId";
        static final String MRGS_NOTIFICATION_GROUP_TITLE_KEY = "MRGSNotificationGroupTitle";
        static final String MRGS_NOTIFICATION_GROUP_MESSAGE_KEY = "MRGSNotificationGroupMessage";
        /**
         * Dotted keys hold resource names that are resolved when the notification is built. Most
         * of the deprecated camel-case keys below carry numeric resource IDs that are used without
         * lookup.
         */
        static final String MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "mrgs.notification.custom.view_id";
        static final String MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY = "mrgs.notification.custom.image";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_KEY = "mrgs.notification.custom.text";
        static final String MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "mrgs.notification.custom.text_strings";
        static final String MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY = "mrgs.notification.custom.group_counter_id";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY = "MRGSNotificationCustomViewId";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_IMAGE_KEY = "MRGSNotificationCustomImage";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_KEY = "MRGSNotificationCustomText";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY = "MRGSNotificationCustomTextStrings";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY = "MRGSNotificationCustomGroupCounterId";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_SMALL_ICON_KEY = "MRGSNotificationIcon";
        @Deprecated
        protected static final String MRGS_OLD_NOTIFICATION_LARGE_ICON_KEY = "MRGSLargeNotificationIcon";
        static final String MRGS_NOTIFICATION_ICON_SMALL_KEY = "mrgs.notification.icon_small";
        static final String MRGS_NOTIFICATION_ICON_LARGE_KEY = "mrgs.notification.icon_large";

        // Custom data
        protected static final String NOTIFICATION_EXPANDED_DATA = "expanded";
        /**
         * Keys inside the remote "expandable_notification" map. "collapsed" and "expanded" are
         * maps for the two custom view states, each with "message", "layout", "images",
         * "title_view" and "text_view". "big_picture" names a drawable or mipmap. "style" is read
         * from the params map itself.
         */
        protected static final String NOTIFICATION_COLLAPSED_DATA = "collapsed";
        protected static final String NOTIFICATION_BIG_PICTURE = "big_picture";
        protected static final String NOTIFICATION_MESSAGE = "message";
        protected static final String NOTIFICATION_LAYOUT = "layout";
        protected static final String NOTIFICATION_CUSTOM_IMAGES_KEY = "images";
        protected static final String NOTIFICATION_CUSTOM_TITLE_VIEW_KEY = "title_view";
        protected static final String NOTIFICATION_CUSTOM_TEXT_VIEW_KEY = "text_view";
        protected static final String NOTIFICATION_STYLE = "style";

        // Channel data
        static final String MRGS_NOTIFICATION_CHANNEL_ID_KEY = "MRGSLargeNotificationChannelId";
        /**
         * Extra names for the channel a local notification is posted to; an absent extra keeps the
         * default values of the fields below. Remote pushes take their channel data from the aps
         * map instead.
         */
        static final String MRGS_NOTIFICATION_CHANNEL_NAME_KEY = "MRGSLargeNotificationChannelName";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY = "MRGSLargeNotificationChannelGroupId";
        static final String MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY = "MRGSLargeNotificationChannelGroupName";
        static final String MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY = "MRGSLargeNotificationChannelVisibility";

        /**
         * Values of the "style" param, mapped to NotificationCompat styles in
         * getNotificationStyle; any other integer falls back to big text.
         */
        protected final static int BIG_TEXT_STYLE = 1;                                          // default
        protected final static int BIG_PICTURE_STYLE = 2;
        protected final static int DECORATED_CUSTOM_VIEW_STYLE = 3;

        /**
         * Sentinel meaning "leave the builder's visibility as it is". It lies outside the
         * Notification visibility constants, so it never matches VISIBILITY_PUBLIC in
         * setPublicVersion.
         */
        protected static final int DEFAULT_VISIBILITY = -1000;
        protected String message;
        protected String title;

        /**
         * Channel defaults used when the input names no channel; RemoteNotification.analiseAps
         * writes the same literals again when the aps map lacks them.
         */
        protected String channelId = "MRGS_DEFAULT_CHANNEL";
        protected String channelName = "Default";
        protected String channelGroupId = "MRGS_DEFAULT_CHANNEL_GROUP";
        protected String channelGroupName = "Default";
        /**
         * Only values above zero are set as the notification number, so 0 or a negative badge
         * shows no number.
         */
        protected int badge = 0;
        /**
         * A null value or "default" selects the system default sound; any other value is treated
         * as the name of a raw resource in the app package.
         */
        protected String sound = null;
        protected int notificationId;
        /**
         * LocalNotification turns both off in its constructor. RemoteNotification keeps lights on
         * and changes vibration only through a Boolean "vibrate" param.
         */
        protected boolean enableLights = true;
        protected boolean shouldVibrate = true;
        protected int visibility = DEFAULT_VISIBILITY;

        /**
         * Resource IDs where 0 means none: a zero small icon is not set on the builder, and a zero
         * large icon decodes to a null bitmap and is skipped.
         */
        protected int smallIcon = 0;
        protected int largeIcon = 0;
        /**
         * Non-null only for remote pushes whose params carry "expandable_notification"; when set,
         * createNotification switches to the expandable builder.
         */
        protected MRGSMap expandableNotification = null;

        /**
         * Read only by the expandable builder, which local notifications never reach, so for them
         * it stays BIG_TEXT_STYLE without effect.
         */
        protected int styleNum = BIG_TEXT_STYLE;

        protected Context context;

        public int getNotificationId()
        {
            return notificationId;
        }

        /**
         * Entry point after construction: each subclass calls its delegate first, then decides
         * whether to show, builds the notification and posts it.
         */
        public abstract void show();

        /**
         * Called by both builders while building; the result becomes the tap action, and the
         * notification is dismissed on tap because auto-cancel is set.
         */
        protected abstract PendingIntent contentIntent();

        /**
         * Used only by createNotificationBuilder; the expandable builder takes its views from the
         * collapsed and expanded maps instead. A null result keeps the standard layout.
         */
        protected abstract RemoteViews customContentView();

        protected abstract void callDelegate();

        /**
         * Without a registered listener, notifications are shown only while MRGService reports the
         * app as not active. The preview is built only when a listener exists.
         */
        protected final boolean canShowNotification(boolean isRemote)
        {
            MRGSPushNotificationHandler.OnShouldShowNotificationListener shouldShowListener =
                MRGSNotificationCenter.getInstance().getOnShouldShowListener();
            if (shouldShowListener != null)
            {
                final MRGSPushNotification notification = createPushNotificationPreview();
                // The listener decides alone. `isRemote` is true for remote pushes and false
                // for local ones.
                return shouldShowListener.onShouldShowNotification(notification, isRemote);
            }
            return !MRGService.getInstance().isAppActive();
        }

        /**
         * Gives the listener a snapshot of the parsed fields, with icons given as resource entry
         * names rather than IDs.
         */
        protected abstract MRGSPushNotification createPushNotificationPreview();

        /**
         * Private, so only classes nested in NotificationHelper can extend it.
         */
        private MRGSNotification(final @NonNull Context context)
        {
            this.context = context;
        }

        /**
         * Must run before createChannelIfNeeded, which assigns the new channel to channelGroupId.
         * An existing group is left untouched, so a different channelGroupName for the same ID has
         * no effect here.
         */
        protected final void createChannelGroupIfNeeded()
        {
            final MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();

            final boolean notificationGroupExists = notificationCenter.isNotificationGroupExists(context, channelGroupId);
            if (!notificationGroupExists)
            {
                final MRGSNotificationChannelGroup group = new MRGSNotificationChannelGroup(channelGroupId, channelGroupName);
                notificationCenter.createNotificationChannelGroup(context, group);
                MRGSLog.d(TAG + " notification group created: " + channelGroupId);
            }
            else
            {
                MRGSLog.d(TAG + " notification group exists: " + channelGroupId);
            }
        }

        /**
         * Lights, vibration and sound are applied only when the channel is first created. A later
         * notification with other values on the same channelId reuses the existing channel without
         * changing it.
         */
        protected final void createChannelIfNeeded()
        {
            final MRGSNotificationCenter notificationCenter = MRGSNotificationCenter.getInstance();

            final boolean notificationChannelExists = notificationCenter.isNotificationChannelExists(context, channelId);
            if (!notificationChannelExists)
            {
                final MRGSNotificationChannel channel = new MRGSNotificationChannel(channelId, channelName);
                channel.setGroup(channelGroupId);
                channel.enableLights(enableLights);
                channel.enableVibration(shouldVibrate);
                // A null or empty sound leaves the channel sound unset.
                if (!MRGSStringUtils.isEmpty(sound)) channel.setSound(sound);

                notificationCenter.createNotificationChannel(context, channel);
                MRGSLog.d(TAG + " notification channel created: " + channelId);
            }
            else
            {
                MRGSLog.d(TAG + " notification channel exists: " + channelId);
            }
        }

        /**
         * Uses the expandable builder whenever remote params supplied an expandable map, and the
         * standard builder with the subclass's custom view otherwise.
         */
        @Nullable
        protected final Notification createNotification()
        {
            Notification notification;
            if (expandableNotification == null)
            {
                final NotificationCompat.Builder builder = createNotificationBuilder(title, message);
                notification = builder.build();
            }
            else
            {
                final NotificationCompat.Builder builder = createExpandableNotificationBuilder(title,
                    message,
                    expandableNotification);
                notification = builder.build();
            }
            return notification;
        }

        /* Create a standard notification. Need to set custom content view, if necessary. */
        protected final NotificationCompat.Builder createNotificationBuilder(final String title,
                                                                             final String message)
        {
            // The title also serves as ticker, the timestamp is the build time, and BigTextStyle
            // lets a long message expand.
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setContentTitle(title)
                   .setContentText(message)
                   .setTicker(title)
                   .setWhen(System.currentTimeMillis())
                   .setContentIntent(contentIntent())
                   .setAutoCancel(true)
                   .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
            if (smallIcon != 0)
                builder.setSmallIcon(smallIcon);
            // A largeIcon of 0 or an unknown ID decodes to null, which leaves the large icon
            // unset.
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (largeIconBitmap != null)
                builder.setLargeIcon(largeIconBitmap);
            if (badge > 0)
                builder.setNumber(badge);

            // Defaults start with vibration only, and default sound is added below unless a custom
            // sound is named. Example: shouldVibrate false and sound null gives DEFAULT_SOUND
            // alone; shouldVibrate true and sound "bell" gives DEFAULT_VIBRATE plus the raw "bell"
            // resource as sound.
            int defaults = shouldVibrate ? Notification.DEFAULT_VIBRATE : 0;
            setVisibility(builder, visibility);

            // The sound URI is built from the app package name and the raw resource named by
            // sound; the resource is not checked to exist.
            if (sound != null && !sound.equals("default"))
            {
                String packageName = context.getPackageName();
                builder.setSound(Uri.parse("android.resource://" + packageName + "/raw/" + sound));
            }
            else
            {
                defaults |= Notification.DEFAULT_SOUND;
            }
            builder.setDefaults(defaults);

            // The same custom view is used for both the collapsed and the expanded state.
            RemoteViews view = customContentView();
            if (view != null)
            {
                builder.setCustomContentView(view)
                       .setCustomBigContentView(view);
            }
            // Must come last: for public visibility the builder is built once here, and that copy,
            // carrying every field set so far, becomes the lock-screen public version.
            setPublicVersion(builder, visibility);

            return builder;
        }

        /**
         * Shares the icon, badge, visibility and sound setup with createNotificationBuilder.
         * Unlike it, this path sets no public version and never calls customContentView(). The
         * message is chosen in steps: the collapsed message if non-empty, otherwise the original;
         * then a non-empty expanded message overrides it. Example: original "A", collapsed "B",
         * expanded empty gives content text "B"; with expanded "C" the content text and expanded
         * view show "C" while the collapsed view keeps "B".
         */
        protected final NotificationCompat.Builder createExpandableNotificationBuilder(final String title,
                                                                                       final String message,
                                                                                       final MRGSMap expandableNotification)
        {
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
            builder.setContentTitle(title)
                   .setTicker(title)
                   .setWhen(System.currentTimeMillis())
                   .setContentIntent(contentIntent())
                   .setAutoCancel(true);

            if (smallIcon != 0)
                builder.setSmallIcon(smallIcon);
            Bitmap largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), largeIcon);
            if (largeIconBitmap != null)
                builder.setLargeIcon(largeIconBitmap);
            if (badge > 0)
                builder.setNumber(badge);

            int defaults = shouldVibrate ? Notification.DEFAULT_VIBRATE : 0;
            setVisibility(builder, visibility);

            if (sound != null && !sound.equals("default"))
            {
                String packageName = context.getPackageName();
                builder.setSound(Uri.parse("android.resource://" + packageName + "/raw/" + sound));
            }
            else
            {
                defaults |= Notification.DEFAULT_SOUND;
            }
            builder.setDefaults(defaults);

            String finalMessage = message;

            // Either entry may be absent; a present entry must be an MRGSMap for the cast to
            // succeed.
            MRGSMap collapsedData = (MRGSMap) expandableNotification.get(NOTIFICATION_COLLAPSED_DATA);
            MRGSMap expandedData = (MRGSMap) expandableNotification.get(NOTIFICATION_EXPANDED_DATA);

            if (collapsedData != null)
            {
                finalMessage = (String) collapsedData.get(NOTIFICATION_MESSAGE);
                if (!MRGSStringUtils.isNotEmpty(finalMessage))
                {
                    finalMessage = message;
                }

                // A missing or unknown layout name gives a null view, so that state keeps the
                // standard layout.
                String layoutName = (String) collapsedData.get(NOTIFICATION_LAYOUT);
                RemoteViews view = getRemoteViewByName(layoutName, collapsedData, title, finalMessage);
                if (view != null)
                {
                    builder.setCustomContentView(view);
                }
            }

            if (expandedData != null)
            {
                String expandedMessage = (String) expandedData.get(NOTIFICATION_MESSAGE);
                if (MRGSStringUtils.isNotEmpty(expandedMessage))
                {
                    finalMessage = expandedMessage;
                }

                String layoutName = (String) expandedData.get(NOTIFICATION_LAYOUT);
                RemoteViews view = getRemoteViewByName(layoutName, expandedData, title, finalMessage);
                if (view != null)
                {
                    builder.setCustomBigContentView(view);
                }
            }
            builder.setContentText(finalMessage);

            // The picture name is resolved as drawable or mipmap. The decoded bitmap is only shown
            // when styleNum selects BIG_PICTURE_STYLE.
            String largePictureString = (String) expandableNotification.get(NOTIFICATION_BIG_PICTURE);
            Bitmap picture = null;
            if (MRGSStringUtils.isNotEmpty(largePictureString))
            {
                int drawableId = ResourcesUtils.getDrawableOrMipmapId(context, largePictureString);
                if (drawableId != 0)
                {
                    picture = BitmapFactory.decodeResource(context.getResources(), drawableId);
                }
            }
            builder.setStyle(getNotificationStyle(styleNum, finalMessage, picture));


            return builder;
        }

        /**
         * BIG_PICTURE_STYLE with a null bitmap returns an empty BigPictureStyle. Otherwise the
         * cast selects the Bitmap overload of bigLargeIcon, and null overrides the large icon
         * while expanded.
         */
        private NotificationCompat.Style getNotificationStyle(final int style,
                                                              final String message,
                                                              final Bitmap bigPicture)
        {
            switch (style)
            {
                case BIG_TEXT_STYLE:
                    return new NotificationCompat.BigTextStyle().bigText(message);
                case BIG_PICTURE_STYLE:
                    final NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    if (bigPicture != null)
                    {
                        bigPictureStyle.bigPicture(bigPicture)
                            .bigLargeIcon((Bitmap) null);
                    }
                    return bigPictureStyle;
                case DECORATED_CUSTOM_VIEW_STYLE:
                    return new NotificationCompat.DecoratedCustomViewStyle();
                default:
                    return new NotificationCompat.BigTextStyle().bigText(message);
            }
        }

        /**
         * Inflates the named layout and fills it from one state map. Each "images" entry maps a
         * view name to a drawable name, and "title_view" and "text_view" name the views that
         * receive the title and message. Entries with an unknown view or drawable are skipped one
         * by one. Returns null when the layout name is empty or not found.
         */
        private RemoteViews getRemoteViewByName(final String layoutName,
                                                final MRGSMap customViewData,
                                                final String title,
                                                final String message)
        {
            if (MRGSStringUtils.isEmpty(layoutName))
                return null;

            int layoutId = MRGSResources.getLayoutByName(context, layoutName);
            if (layoutId == 0)
            {
                return null;
            }

            final RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);

            MRGSMap images = (MRGSMap) customViewData.get(NOTIFICATION_CUSTOM_IMAGES_KEY);
            if (images != null && !images.isEmpty())
            {
                for (Map.Entry<Object, Object> entry : images.entrySet())
                {
                    String viewNameKey = (String) entry.getKey();
                    String drawableNameKey = (String) entry.getValue();
                    int id = MRGSResources.getViewIdByName(context, viewNameKey);
                    int drawableId = MRGSResources.getDrawableIdByName(context, drawableNameKey);
                    if (id != 0 && drawableId != 0)
                    {
                        view.setImageViewResource(id, drawableId);
                    }
                }
            }

            String viewName = (String) customViewData.get(NOTIFICATION_CUSTOM_TITLE_VIEW_KEY);
            if (MRGSStringUtils.isNotEmpty(viewName))
            {
                int id = MRGSResources.getViewIdByName(context, viewName);
                if (id != 0)
                {
                    view.setTextViewText(id, title);
                }
            }

            viewName = (String) customViewData.get(NOTIFICATION_CUSTOM_TEXT_VIEW_KEY);
            if (MRGSStringUtils.isNotEmpty(viewName))
            {
                int id = MRGSResources.getViewIdByName(context, viewName);
                if (id != 0)
                {
                    view.setTextViewText(id, message);
                }
            }

            return view;
        }

        private void setVisibility(NotificationCompat.Builder builder, int visibility)
        {
            if (visibility != DEFAULT_VISIBILITY)
            {
                builder.setVisibility(visibility);
            }
        }

        /**
         * Only the exact VISIBILITY_PUBLIC value adds a public version; private, secret and the
         * sentinel add none.
         */
        private void setPublicVersion(NotificationCompat.Builder builder, int visibility)
        {
            if (visibility == Notification.VISIBILITY_PUBLIC)
            {
                builder.setPublicVersion(builder.build());
            }
        }
    }

    /*-- local notification ---*/

    private static class LocalNotification extends MRGSNotification
    {
        /**
         * Built from the Intent extras that scheduled it. Parsing runs in the constructor, so a
         * bad extra fails creation and is recorded by makeLocal. Messages with the same group ID
         * are collected by MRGSPushNotificationGrouping, and once the group is visible they are
         * posted together under the group's own notification ID.
         */
        private static final String TAG = "LocalNotification";

        private static final String EXTRA_GROUP_ID = "group_id";
        private static final String MRGS_NOTIFICATION_IS_LOCAL = "MRGSNotificationIsLocal";
        /**
         * Offset added to the notification ID to form the click request code; example:
         * notification ID 7 uses request code 1007.
         */
        private static final int REQUEST_CODE_BASE = 1000;

        private final Intent data;
        /**
         * 0 when the extra is absent; the value also serves as the request code of the delete
         * PendingIntent.
         */
        private int notificationGroupId = 0;
        /**
         * View ID of the group counter inside the custom layout. A non-zero value makes group
         * posts reuse the custom single layout with a counter instead of an inbox summary.
         */
        private int customGroupCounterId = 0;
        private String groupTitle;
        private String groupMessage;
        private String developerPayloadJson;
        /**
         * Never null after construction: a missing or unparseable payload becomes an empty map.
         */
        private MRGSMap developerPayload;

        private LocalNotification(final @NonNull Context context,
                                  final @NonNull Intent data)
        {
            super(context);

            this.data = data;
            // Local notifications start with lights and vibration off, and no extra turns them
            // back on.
            enableLights = false;
            shouldVibrate = false;
            analiseData();
        }

        /**
         * Reads every field from the extras. The dotted icon keys take priority: when present, the
         * name is resolved as drawable or mipmap, and an empty name leaves the icon at 0. Only
         * when a dotted key is absent is the deprecated integer-ID key read.
         */
        private void analiseData()
        {
            // Missing ID extras give 0.
            notificationId = data.getIntExtra(MRGS_NOTIFICATION_ID_KEY, 0);
            notificationGroupId = data.getIntExtra(MRGS_NOTIFICATION_GROUP_ID_KEY,
                0);
            title = data.getStringExtra(MRGS_NOTIFICATION_TITLE_KEY);
            message = data.getStringExtra(MRGS_NOTIFICATION_MESSAGE_KEY);

            String channelIdFromExtra = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_ID_KEY);
            if (channelIdFromExtra != null)
                channelId = channelIdFromExtra;
            String channelNameFromExtra = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_NAME_KEY);
            if (channelNameFromExtra != null)
                channelName = channelNameFromExtra;

            String channelGroupIdFromExtra = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_ID_KEY);
            if (channelGroupIdFromExtra != null)
                channelGroupId = channelGroupIdFromExtra;
            String channelGroupNameFromExtra = data.getStringExtra(MRGS_NOTIFICATION_CHANNEL_GROUP_NAME_KEY);
            if (channelGroupNameFromExtra != null)
                channelGroupName = channelGroupNameFromExtra;

            // A missing extra gives `DEFAULT_VISIBILITY`, which leaves visibility unset on the
            // builder.
            visibility = data.getIntExtra(MRGS_NOTIFICATION_CHANNEL_VISIBILITY_KEY, DEFAULT_VISIBILITY);

            // New icons keys for local pushes
            if (data.hasExtra(MRGS_NOTIFICATION_ICON_SMALL_KEY))
            {
                String smallIconName = data.getStringExtra(MRGS_NOTIFICATION_ICON_SMALL_KEY);
                if (MRGSStringUtils.isNotEmpty(smallIconName))
                    smallIcon = ResourcesUtils.getDrawableOrMipmapId(context, smallIconName);
            }
            else
            {
                smallIcon = data.getIntExtra(MRGS_OLD_NOTIFICATION_SMALL_ICON_KEY, 0);
            }
            if (data.hasExtra(MRGS_NOTIFICATION_ICON_LARGE_KEY))
            {
                String largeIconName = data.getStringExtra(MRGS_NOTIFICATION_ICON_LARGE_KEY);
                if (MRGSStringUtils.isNotEmpty(largeIconName))
                    largeIcon = ResourcesUtils.getDrawableOrMipmapId(context, largeIconName);
            }
            else
            {
                largeIcon = data.getIntExtra(MRGS_OLD_NOTIFICATION_LARGE_ICON_KEY, 0);
            }

            // A missing sound extra leaves sound null, which selects the default sound.
            sound = data.getStringExtra(MRGS_NOTIFICATION_SOUND_KEY);
            groupTitle = data.getStringExtra(MRGS_NOTIFICATION_GROUP_TITLE_KEY);
            groupMessage = data.getStringExtra(MRGS_NOTIFICATION_GROUP_MESSAGE_KEY);
            badge = data.getIntExtra(MRGS_NOTIFICATION_BADGE_KEY, 0);

            // Same priority as the icons: a present dotted key is resolved by view name, and only
            // its absence falls back to the deprecated numeric key.
            if (data.hasExtra(MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY))
            {
                String groupCounterId = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY);
                if (MRGSStringUtils.isNotEmpty(groupCounterId))
                {
                    customGroupCounterId = ResourcesUtils.getViewId(context, groupCounterId);
                }
            }
            else
            {
                customGroupCounterId = data.getIntExtra(MRGS_OLD_NOTIFICATION_CUSTOM_GROUP_COUNTER_ID_KEY, 0);
            }

            // Parsed as-is first, then once more after Utils.removeJsonExtraQuotes, and replaced
            // with an empty map if both fail. The raw string is kept for the click intent.
            developerPayloadJson = data.getStringExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY);

            if (developerPayloadJson != null)
            {
                developerPayload = MRGSJson.mapWithString(developerPayloadJson);
                if (developerPayload == null)
                {
                    String removedQuotes = Utils.removeJsonExtraQuotes(developerPayloadJson);
                    developerPayload = MRGSJson.mapWithString(removedQuotes);
                }
            }
            if (developerPayload == null)
            {
                developerPayload = new MRGSMap();
            }
        }

        /**
         * Any Throwable while building or posting is logged and swallowed. The delegate runs
         * before the show check, so it hears about notifications that are then suppressed.
         */
        @Override
        public void show()
        {
            try
            {
                callDelegate();

                boolean canShowLocal = canShowNotification(false);
                if (canShowLocal)
                {
                    createChannelGroupIfNeeded();
                    createChannelIfNeeded();

                    // The message is added to the group before the visibility check, so
                    // isGroupVisible and both group layouts already include it.
                    final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
                    grouping.add(notificationGroupId, notificationId, developerPayload, message);

                    final Notification notification;
                    final boolean isGroupVisible = grouping.isGroupVisible(notificationGroupId);
                    if (isGroupVisible)
                    {
                        // A visible group is posted under the group's notification ID, so each new
                        // message replaces the earlier group post instead of adding another one.
                        notification = createGroupNotification();
                        // Clearing the notification broadcasts deleteIntent(), which carries the
                        // group ID to MRGSDeleteNotificationReceiver.
                        notification.deleteIntent = deleteIntent();

                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(grouping.getNotificationId(notificationGroupId), notification);
                    }
                    else
                    {
                        notification = createNotification();
                        notification.deleteIntent = deleteIntent();

                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                            .notify(notificationId, notification);
                    }

                    MRGSMetrics.addMetric(-6, 1, 0, notificationId);
                    MRGSLog.d(TAG + " showNotification");
                }
                else
                {
                    MRGSLog.d(TAG + " App is active. Local push will not be shown.");
                }
            }
            catch (Throwable e)
            {
                MRGSLog.error(e);
            }
            // Runs after the try block, so the scheduled entry is removed whether the notification
            // was shown, suppressed or failed.
            MRGSNotificationCenter.getInstance().removeLocalPush(notificationId);
        }

        /**
         * The tap intent opens MRGSGNotificationClickHandlerActivity with title, message, IDs,
         * group and the local flag. FLAG_UPDATE_CURRENT replaces the extras of an earlier
         * PendingIntent with the same request code, and FLAG_IMMUTABLE is added from API 23 on.
         */
        @Override
        protected PendingIntent contentIntent()
        {
            Intent resultIntent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            resultIntent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            resultIntent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            resultIntent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            resultIntent.putExtra(MRGS_NOTIFICATION_GROUP_ID_KEY, notificationGroupId);
            resultIntent.putExtra(MRGS_NOTIFICATION_IS_LOCAL, true);
            if (developerPayloadJson != null)
            {
                resultIntent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }

            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            final int requestCode = notificationId + REQUEST_CODE_BASE;
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            return PendingIntent.getActivity(context, requestCode, resultIntent, flags);
        }

        /**
         * The dotted view key wins over the deprecated one. The by-name path resolves names
         * through ResourcesUtils, while the deprecated path uses raw layout and view IDs.
         */
        @Override
        protected RemoteViews customContentView()
        {
            if (data.hasExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY))
            {
                return customContentViewByNames();
            }
            else if (data.hasExtra(MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY))
            {
                return customContentViewByIds();
            }
            return null;
        }

        /**
         * An empty or unknown layout name gives null, which keeps the standard layout. Images,
         * string-resource texts, literal strings and the group counter are applied in that order,
         * so a later step overwrites text an earlier one set on the same view.
         */
        private RemoteViews customContentViewByNames()
        {
            String viewId = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_VIEW_ID_KEY);
            if (MRGSStringUtils.isEmpty(viewId))
            {
                return null;
            }

            final int layoutId = ResourcesUtils.getLayoutId(context, viewId);
            if (layoutId == 0)
            {
                return null;
            }

            final RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
            withImagesByNames(view);
            withTextsByNames(view);
            withStringsByNames(view);
            withCountsByIds(view);

            return view;
        }

        /**
         * JSON object mapping view name to drawable name; an entry with an unknown view or
         * drawable is skipped and the loop continues.
         */
        private void withImagesByNames(RemoteViews view)
        {
            String imageJson = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (MRGSStringUtils.isEmpty(imageJson))
                return;

            MRGSMap images = MRGSJson.mapWithString(imageJson);
            if (images == null || images.isEmpty())
            {
                return;
            }

            for (Map.Entry<Object, Object> imageCandidate : images.entrySet())
            {
                String imageViewName = (String) imageCandidate.getKey();
                int imageViewId = ResourcesUtils.getViewId(context, imageViewName);
                if (imageViewId == 0)
                    continue;

                String drawableName = (String) imageCandidate.getValue();
                int drawableId = ResourcesUtils.getDrawableId(context, drawableName);
                if (drawableId == 0)
                    continue;

                view.setImageViewResource(imageViewId, drawableId);
            }
        }

        /**
         * JSON object mapping view name to string resource name. The first entry whose view or
         * string is not found ends the whole method, so entries not yet visited are not applied.
         */
        private void withTextsByNames(RemoteViews view)
        {
            String textJson = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (MRGSStringUtils.isEmpty(textJson))
                return;

            MRGSMap texts = MRGSJson.mapWithString(textJson);
            if (texts == null || texts.isEmpty())
            {
                return;
            }

            for (Map.Entry<Object, Object> textCandidate : texts.entrySet())
            {
                String textViewName = (String) textCandidate.getKey();
                int textViewId = ResourcesUtils.getViewId(context, textViewName);
                if (textViewId == 0)
                {
                    return;
                }

                String textKeyName = (String) textCandidate.getValue();
                int resourceId = ResourcesUtils.getStringId(context, textKeyName);
                if (resourceId == 0)
                {
                    return;
                }

                String text = context.getString(resourceId);
                view.setTextViewText(textViewId, text);
            }
        }

        /**
         * Same loop as withTextsByNames, but the values are literal text; an unknown view name
         * again ends the method.
         */
        private void withStringsByNames(RemoteViews view)
        {
            String textJson = data.getStringExtra(MRGS_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (MRGSStringUtils.isEmpty(textJson))
                return;

            MRGSMap texts = MRGSJson.mapWithString(textJson);
            if (texts == null || texts.isEmpty())
            {
                return;
            }

            for (Map.Entry<Object, Object> textCandidate : texts.entrySet())
            {
                String textViewName = (String) textCandidate.getKey();
                int textViewId = ResourcesUtils.getViewId(context, textViewName);
                if (textViewId == 0)
                {
                    return;
                }

                String text = (String) textCandidate.getValue();
                view.setTextViewText(textViewId, text);
            }
        }

        /** @noinspection DeprecatedIsStillUsed*/
        @Deprecated
        private RemoteViews customContentViewByIds()
        {
            // The extra holds a layout resource ID directly, and 0 or an absent extra gives no
            // custom view. There is no separate literal-strings step here because withTextsByIds
            // reads both text maps.
            RemoteViews view = null;

            int viewId = data.getIntExtra(MRGS_OLD_NOTIFICATION_CUSTOM_VIEW_ID_KEY,
                0);
            if (viewId != 0)
            {
                view = new RemoteViews(context.getPackageName(), viewId);
                withImagesByIds(view);
                withTextsByIds(view);
                withCountsByIds(view);
            }

            return view;
        }

        /** @noinspection DeprecatedIsStillUsed*/
        @Deprecated
        private void withImagesByIds(RemoteViews view)
        {
            // JSON keys are view IDs written as decimal strings, and values are drawable IDs; both
            // are applied without lookup. Example: {"12": 34} sets drawable 34 on view 12.
            String imagesJson = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_IMAGE_KEY);
            if (!TextUtils.isEmpty(imagesJson))
            {
                MRGSMap images = MRGSJson.mapWithString(imagesJson);
                for (Map.Entry<Object, Object> entry : images.entrySet())
                {
                    String id = (String) entry.getKey();
                    int drawableId = (int) entry.getValue();
                    view.setImageViewResource(Integer.parseInt(id),
                        drawableId);
                }
            }
        }

        /** @noinspection DeprecatedIsStillUsed*/
        @Deprecated
        private void withTextsByIds(RemoteViews view)
        {
            // The first map sends view ID strings to string resource IDs, resolved through
            // Resources.getString. The second maps view ID strings to literal text and runs
            // afterwards, so it wins when both name the same view.
            String textsJson = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_KEY);
            if (!TextUtils.isEmpty(textsJson))
            {
                MRGSMap texts = MRGSJson.mapWithString(textsJson);
                for (Map.Entry<Object, Object> entry : texts.entrySet())
                {
                    String id = (String) entry.getKey();
                    int resId = (int) entry.getValue();
                    String text = context.getResources()
                        .getString(resId);
                    view.setTextViewText(Integer.parseInt(id),
                        text);
                }
            }

            String stringsJson = data.getStringExtra(MRGS_OLD_NOTIFICATION_CUSTOM_TEXT_STRINGS_KEY);
            if (!TextUtils.isEmpty(stringsJson))
            {
                MRGSMap strings = MRGSJson.mapWithString(stringsJson);
                for (Map.Entry<Object, Object> entry : strings.entrySet())
                {
                    String id = (String) entry.getKey();
                    String value = (String) entry.getValue();
                    view.setTextViewText(Integer.parseInt(id),
                        value);
                }
            }
        }

        /**
         * Shows the number of stored group messages only when there is more than one, and hides
         * the counter view otherwise. Example: three messages set the text "3" and make it
         * visible, while a single message hides it.
         */
        private void withCountsByIds(RemoteViews view)
        {
            if (customGroupCounterId == 0)
            {
                return;
            }

            int visibility = View.GONE;
            final MRGSPushNotificationGrouping grouping = MRGSPushNotificationGrouping.instance(context);
            List<String> messages = grouping.getGroupMessages(notificationGroupId);

            if (messages.size() > 1)
            {
                view.setTextViewText(customGroupCounterId, String.valueOf(messages.size()));
                visibility = View.VISIBLE;
            }
            view.setViewVisibility(customGroupCounterId, visibility);
        }

        /**
         * Hands the parsed payload to the local delegate with the final flag true, whereas the
         * remote path passes false.
         */
        @Override
        protected void callDelegate()
        {
            final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate =
                MRGSNotificationCenter.getInstance()
                    .getLocalDelegate();
            if (delegate != null)
            {
                delegate.receivedNotification(notificationId, title, message, developerPayload, true);
            }
        }

        @Override
        protected MRGSPushNotification createPushNotificationPreview()
        {
            final MRGSPushNotification notification = MRGSPushNotification.create(message, notificationId, new Date());
            notification.setTitle(title);
            notification.setIcon(ResourcesUtils.getResourceEntryName(context, smallIcon));
            notification.setLargeIcon(ResourcesUtils.getResourceEntryName(context, largeIcon));
            notification.setChannelId(channelId);
            notification.setChannelName(channelName);
            notification.setChannelGroupId(channelGroupId);
            notification.setChannelGroupName(channelGroupName);
            notification.setBadgeNumber(badge);
            notification.setSound(sound);
            notification.setVisibility(visibility);
            notification.setDeveloperPayload(developerPayload);
            return notification;
        }

        /**
         * With a counter view the group is posted with the single custom layout. Otherwise an
         * inbox summary titled with groupTitle and groupMessage lists the stored messages. Because
         * the test is index <= limit, indices 0 to 5 are added, so up to six lines appear.
         * Example: nine messages give six lines and the summary "+3 more".
         */
        private Notification createGroupNotification()
        {
            if (customGroupCounterId != 0)
            {
                return createNotification();
            }

            final Notification notification;
            final NotificationCompat.Builder builder = createNotificationBuilder(groupTitle, groupMessage);
            final NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle(builder);

            int limit = 5;
            int index = 0;
            int moreMessages = 0;

            for (String groupMessage : MRGSPushNotificationGrouping.instance(context)
                .getGroupMessages(notificationGroupId))
            {
                if (index <= limit)
                {
                    inboxStyle.addLine(groupMessage);
                }
                else
                {
                    ++moreMessages;
                }
                ++index;
            }

            if (moreMessages > 0)
            {
                inboxStyle.setSummaryText("+" + moreMessages + " more");
            }

            notification = inboxStyle.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            return notification;
        }

        /**
         * Broadcast to MRGSDeleteNotificationReceiver with the group ID as both extra and request
         * code; FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same group.
         */
        private PendingIntent deleteIntent()
        {
            Intent intent = new Intent(context, MRGSDeleteNotificationReceiver.class);
            intent.setAction("games.my.mrgs.intent.action.DELETE_NOTIFICATION");
            intent.putExtra(EXTRA_GROUP_ID, notificationGroupId);

            int flags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                flags |= PendingIntent.FLAG_IMMUTABLE;

            return PendingIntent.getBroadcast(
                context,
                notificationGroupId,
                intent,
                flags
            );
        }
    }

    /*-- remote notifications ---*/

    private static class RemoteNotification extends MRGSNotification
    {
        /**
         * Built from the push data map. "ref" gives the ID, and the "aps" JSON gives title,
         * message, channel, badge and sound. The optional "params" JSON gives icons, vibration,
         * visibility, custom and expandable views, style and the developer payload. Parsing errors
         * throw from the constructor and are recorded by makeRemote.
         */
        private static final String TAG = RemoteNotification.class.getSimpleName() + ": ";

        private static final String APS_KEY = "aps";
        private static final String NOTIFICATION_ID_KEY = "ref";
        private static final String PARAMS_KEY = "params";
        private static final String APS_TITLE_KEY = "title";
        private static final String APS_MESSAGE_KEY = "alert";
        private static final String APS_BADGE_KEY = "badge";
        private static final String APS_CHANNEL_ID_KEY = "channelid";
        private static final String APS_CHANNEL_NAME_KEY = "channelname";
        private static final String APS_CHANNEL_GROUP_ID_KEY = "channelgroupid";
        private static final String APS_CHANNEL_GROUP_NAME_KEY = "channelgroupname";
        private static final String APS_SOUND_KEY = "sound";

        private static final String PARAMS_CUSTOM_NOTIFICATION_KEY = "custom_notification";
        private static final String PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY = "texts";
        private static final String PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY = "layout";
        private static final String PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY = "images";
        private static final String PARAMS_EXPANDABLE_NOTIFICATION_KEY = "expandable_notification";
        private static final String PARAMS_SMALL_ICON_KEY = "icon";
        private static final String PARAMS_LARGE_ICON_KEY = "largeIcon";
        private static final String PARAMS_VIBRATE_KEY = "vibrate";
        private static final String PARAMS_VISIBILITY_KEY = "visibility";

        /**
         * Text values in a custom_notification "texts" map that equal one of these markers are
         * replaced with the parsed title or message.
         */
        private static final String TITLE_TEMPLATE = "$TITLE$";
        private static final String MESSAGE_TEMPLATE = "$MESSAGE$";

        // Resources Types
        private static final String TYPE_DRAWABLE = "drawable";
        private static final String TYPE_MIPMAP = "mipmap";

        /**
         * The raw "params" string after quote cleanup; it goes into the click intent and is parsed
         * again by callDelegate and the preview.
         */
        private String developerPayloadJson = null;
        private MRGSMap customNotification = null;

        RemoteNotification(final @NonNull Context context, Map<String, String> dataMap)
        {
            super(context);
            enableLights = true;
            // Default icons are set before parsing so that the params icons can override them.
            setUpDefaultsNotificationIcon();
            analiseData(dataMap);
        }

        /**
         * Looks up the push icon names held by MRGSNotificationCenter, first as drawable and then
         * as mipmap. Example: a name with only a mipmap resource gets the mipmap ID; with neither,
         * the ID stays 0.
         */
        private void setUpDefaultsNotificationIcon()
        {
            Resources r = context.getResources();

            String pushIconName = MRGSNotificationCenter.getInstance().getPushIcon();
            smallIcon = r.getIdentifier(pushIconName,
                TYPE_DRAWABLE,
                context.getPackageName());
            if (smallIcon == 0)
                smallIcon = r.getIdentifier(pushIconName,
                    TYPE_MIPMAP,
                    context.getPackageName());

            String pushLargeIconName = MRGSNotificationCenter.getInstance().getPushLargeIcon();
            largeIcon = r.getIdentifier(pushLargeIconName,
                TYPE_DRAWABLE,
                context.getPackageName());
            if (largeIcon == 0)
                largeIcon = r.getIdentifier(pushLargeIconName,
                    TYPE_MIPMAP,
                    context.getPackageName());
        }

        // Analise payload dictionary
        private void analiseData(Map<String, String> dataMap)
        {
            // A missing or non-numeric "ref" throws NumberFormatException up to makeRemote. The
            // "aps" string is parsed again here, after makeRemote checked that it parses.
            notificationId = Integer.parseInt(dataMap.get(NOTIFICATION_ID_KEY));
            MRGSMap apsMap = MRGSJson.mapWithString(dataMap.get(APS_KEY));
            analiseAps(apsMap);

            // "params" is optional; without it the icons stay at their defaults and no custom or
            // expandable view is used.
            developerPayloadJson = dataMap.get(PARAMS_KEY);
            if (developerPayloadJson != null)
            {
                developerPayloadJson = Utils.removeJsonExtraQuotes(developerPayloadJson);
                MRGSMap paramsMap = MRGSJson.mapWithString(developerPayloadJson);
                analiseParams(paramsMap);
            }
        }

        // Parsing notification data to data model.
        private void analiseAps(MRGSMap apsMap)
        {
            // A missing, empty or non-string title falls back to the application bundle name. The
            // other aps values go through toString, so numbers become text, and absent channel
            // values reset to the literal defaults.
            Object local = apsMap.valueForKey(APS_TITLE_KEY);

            if (local instanceof String && !local.equals(""))
            {
                title = (String) local;
            }
            else
            {
                title = MRGSApplication.getInstance().getApplicationBundleName();
            }

            local = apsMap.valueForKey(APS_MESSAGE_KEY);
            message = local != null ? local.toString() : null;

            local = apsMap.valueForKey(APS_CHANNEL_ID_KEY);
            channelId = local != null ? local.toString() :
                "MRGS_DEFAULT_CHANNEL";

            local = apsMap.valueForKey(APS_CHANNEL_NAME_KEY);
            channelName = local != null ? local.toString() :
                "Default";

            local = apsMap.valueForKey(APS_CHANNEL_GROUP_ID_KEY);
            channelGroupId = local != null ? local.toString() :
                "MRGS_DEFAULT_CHANNEL_GROUP";

            local = apsMap.valueForKey(APS_CHANNEL_GROUP_NAME_KEY);
            channelGroupName = local != null ? local.toString() :
                "Default";

            // The badge is taken only when the parsed value is an Integer; a string such as "3"
            // leaves the badge at 0.
            local = apsMap.valueForKey(APS_BADGE_KEY);
            if (local instanceof Integer)
            {
                badge = (Integer) local;
            }

            local = apsMap.valueForKey(APS_SOUND_KEY);
            sound = local != null ? local.toString() : null;
        }

        // Analise custom data of notification
        private void analiseParams(MRGSMap paramsMap)
        {
            // A params string that does not parse gives null here, and every param is then
            // ignored.
            if (paramsMap == null)
                return;

            Resources r = context.getResources();
            Object local = paramsMap.valueForKey(PARAMS_SMALL_ICON_KEY);

            if (local instanceof String && !(local.equals("")))
            {
                // Params icons are looked up as drawables only. An unknown name keeps the default
                // icon looked up earlier.
                int icon = r.getIdentifier(
                    (String) local,
                    TYPE_DRAWABLE,
                    context.getPackageName());
                if (icon != 0)
                    smallIcon = icon;
            }

            // An unknown large icon name sets largeIcon to 0 and replaces the configured default,
            // so no large icon is shown.
            local = paramsMap.valueForKey(PARAMS_LARGE_ICON_KEY);

            if (local instanceof String && !(local.equals("")))
            {
                largeIcon = r.getIdentifier(
                    (String) local,
                    TYPE_DRAWABLE,
                    context.getPackageName());
            }

            local = paramsMap.valueForKey(PARAMS_VIBRATE_KEY);

            // Only Boolean values change vibration, and below only Integer values change
            // visibility; any other type keeps the current value.
            if (local instanceof Boolean)
            {
                shouldVibrate = (Boolean) local;
            }

            local = paramsMap.valueForKey(PARAMS_VISIBILITY_KEY);

            if (local instanceof Integer)
            {
                visibility = (Integer) local;
            }

            // Both entries are cast to MRGSMap, so a value of another type throws from the
            // constructor.
            customNotification = (MRGSMap) paramsMap.get(PARAMS_CUSTOM_NOTIFICATION_KEY);
            expandableNotification = (MRGSMap) paramsMap.get(PARAMS_EXPANDABLE_NOTIFICATION_KEY);

            local = paramsMap.get(NOTIFICATION_STYLE, BIG_TEXT_STYLE);
            // Only an Integer result changes styleNum.
            if (local instanceof Integer)
            {
                styleNum = (int) local;
            }
        }

        /**
         * Calls the delegate, then returns early when the show check fails or POST_NOTIFICATIONS
         * is not granted. Otherwise it creates the group and channel and posts under the ref ID,
         * replacing any earlier notification with that ID.
         */
        @Override
        public void show()
        {
            callDelegate();

            boolean canShowPush = canShowNotification(true);
            if (!canShowPush)
            {
                MRGSLog.d(TAG + " App is active. Server push will not be shown.");
                return;
            }

            // Android 13 (API-level 33) and above needs Manifest.permission.POST_NOTIFICATIONS permission
            final boolean isPostNotificationsGranted = Utils.isPostNotificationsGranted(context);
            if (!isPostNotificationsGranted)
            {
                MRGSLog.d(TAG + " Skip showing notification, cause notification permission is not granted.");
                return;
            }

            createChannelGroupIfNeeded();
            createChannelIfNeeded();

            // create and show notification
            final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            final Notification notification = createNotification();
            notificationManager.notify(notificationId, notification);
        }

        /**
         * The request code is the raw notification ID without the local offset. Unlike the local
         * intent, this one carries no group ID and no local flag.
         */
        @Override
        protected PendingIntent contentIntent()
        {
            Intent resultIntent = new Intent(context, MRGSGNotificationClickHandlerActivity.class);
            resultIntent.putExtra(MRGS_NOTIFICATION_TITLE_KEY, title);
            resultIntent.putExtra(MRGS_NOTIFICATION_MESSAGE_KEY, message);
            resultIntent.putExtra(MRGS_NOTIFICATION_ID_KEY, notificationId);
            if (developerPayloadJson != null)
            {
                resultIntent.putExtra(MRGS_NOTIFICATION_DEVELOPER_PAYLOAD_KEY, developerPayloadJson);
            }
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }

            return PendingIntent.getActivity(context, notificationId, resultIntent, flags);
        }

        // Here custom view creates by customNotification dictionary info
        @Override
        protected RemoteViews customContentView()
        {
            // Inflates the "layout" named in custom_notification and fills its images and texts;
            // an unknown layout gives null. createNotificationBuilder uses the same view for both
            // states.
            if (context != null && customNotification != null)
            {
                String layoutName = (String) customNotification.get(RemoteNotification.PARAMS_CUSTOM_NOTIFICATION_LAYOUT_KEY);
                int layoutId = MRGSResources.getLayoutByName(context, layoutName);
                if (layoutId == 0)
                {
                    return null;
                }

                final RemoteViews view = new RemoteViews(context.getPackageName(), layoutId);
                withImages(view, customNotification);
                withTexts(view, customNotification);
                return view;
            }
            return null;
        }

        /**
         * Same view-name to drawable-name mapping as getRemoteViewByName; a pair with an unknown
         * view or drawable is skipped.
         */
        private void withImages(RemoteViews view, MRGSMap customViewData)
        {
            Object images = customViewData.get(PARAMS_CUSTOM_NOTIFICATION_IMAGES_KEY);
            if (images != null)
            {
                for (Map.Entry<Object, Object> entry : ((MRGSMap) images).entrySet())
                {
                    String viewName = (String) entry.getKey();
                    String drawableName = (String) entry.getValue();
                    int id = MRGSResources.getViewIdByName(context, viewName);
                    int drawableId = MRGSResources.getDrawableIdByName(context, drawableName);
                    if (id != 0 && drawableId != 0)
                    {
                        view.setImageViewResource(id, drawableId);
                    }
                }
            }
        }

        /**
         * Example: {"label":"$TITLE$","body":"$MESSAGE$","note":"Hi"} puts the parsed title in
         * label, the message in body and "Hi" in note. Only exact marker matches are replaced, and
         * unknown view names are skipped.
         */
        private void withTexts(RemoteViews view, MRGSMap customViewData)
        {
            Object texts = customViewData.get(PARAMS_CUSTOM_NOTIFICATION_TEXTS_KEY);
            if (texts != null)
            {
                for (Map.Entry<Object, Object> entry : ((MRGSMap) texts).entrySet())
                {
                    String viewName = (String) entry.getKey();
                    String text = (String) entry.getValue();
                    int id = MRGSResources.getViewIdByName(context, viewName);
                    if (id != 0)
                    {
                        if (text.equals(TITLE_TEMPLATE))
                        {
                            view.setTextViewText(id, title);
                        }
                        else if (text.equals(MESSAGE_TEMPLATE))
                        {
                            view.setTextViewText(id, message);
                        }
                        else
                        {
                            view.setTextViewText(id, text);
                        }
                    }
                }
            }
        }

        /**
         * Uses the delegate from MRGSPushNotificationHandler and passes false as the final flag.
         * The payload is parsed as-is, then after quote removal. If both parses give null, the
         * null dereference in the log call is caught and an empty map is passed instead.
         */
        @Override
        protected void callDelegate()
        {
            final MRGSPushNotificationHandler.MRGSPushNotificationDelegate delegate =
                MRGSPushNotificationHandler.getDelegate();
            if (delegate != null)
            {
                MRGSLog.d(TAG + " has delegate");
                MRGSMap developerPayload = new MRGSMap();

                if (developerPayloadJson != null)
                {
                    try
                    {
                        developerPayload = MRGSJson.mapWithString(developerPayloadJson);
                        if (developerPayload == null)
                        {
                            developerPayload = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(developerPayloadJson));
                        }
                        MRGSLog.d(developerPayload.asJsonString());
                    }
                    catch (Exception e)
                    {
                        MRGSLog.d(TAG + " can not decode developerPayload");
                        developerPayload = new MRGSMap();
                    }
                }

                delegate.receivedNotification(notificationId, title, message, developerPayload, false);
            }
            else
            {
                MRGSLog.d(TAG + " delegate is null");
            }
        }

        /**
         * Unlike callDelegate, a payload that parses neither way is handed to the preview as null.
         * Without params, no payload is set on the preview at all.
         */
        @Override
        protected MRGSPushNotification createPushNotificationPreview()
        {
            final MRGSPushNotification notification = MRGSPushNotification.create(message, notificationId, new Date());
            notification.setTitle(title);
            notification.setIcon(ResourcesUtils.getResourceEntryName(context, smallIcon));
            notification.setLargeIcon(ResourcesUtils.getResourceEntryName(context, largeIcon));
            notification.setChannelId(channelId);
            notification.setChannelName(channelName);
            notification.setChannelGroupId(channelGroupId);
            notification.setChannelGroupName(channelGroupName);
            notification.setBadgeNumber(badge);
            notification.setSound(sound);
            notification.setVisibility(visibility);
            if (developerPayloadJson != null)
            {
                MRGSMap developerPayload = MRGSJson.mapWithString(developerPayloadJson);
                if (developerPayload == null)
                {
                    developerPayload = MRGSJson.mapWithString(Utils.removeJsonExtraQuotes(developerPayloadJson));
                }

                notification.setDeveloperPayload(developerPayload);
            }
            return notification;
        }
    }
}
