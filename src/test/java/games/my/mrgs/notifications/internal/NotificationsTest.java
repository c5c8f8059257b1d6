/*
 * Exercises MRGS local and remote push notifications under Robolectric, checking how they are
 * scheduled with the alarm manager, listed, cancelled, shown, clicked, put on channels, grouped
 * and scheduled again at start. Before each test, a local MRGS server is started and MRGSHost is
 * pointed at it, MRGService is started with a created Activity, and a delegate is installed that
 * appends every receipt and click to heard. Alarms are delivered by fire, which builds the
 * receiver that the manifest declares for the alarm's intent and calls onReceive on it directly.
 * notificationList turns the pending local pushes into a string of ids, each followed by ';'.
 */
package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.my.evolution.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.notifications.MRGSNotificationCenter;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.server.MRGSServer;

/** Local and remote pushes the way MainActivity uses them, with a delegate that does what MainActivity's does. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NotificationsTest {
    /**
     * Delegate calls in the order they happened, each written as "received" or "click" followed by
     * the id, message and isLocal, so tests can compare the whole list or pick an entry by its
     * index.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;
    private NotificationManager notifications;
    /**
     * Shadow of the app's AlarmManager, which exposes the scheduled alarms, their trigger times
     * and their PendingIntents.
     */
    private ShadowAlarmManager alarms;

    @Before
    public void startMRGS() throws Exception {
        // The server must be running before its url is read, and the host property must be set
        // before MRGService.service so that the SDK's requests go to this server.
        MRGSServer.start();
        System.setProperty(MRGSHost.HOST_PROPERTY, MRGSServer.url());
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // MainApplication.initMRGS
        MRGService.service(Robolectric.buildActivity(Activity.class).create().get(), "YOUR_MRGS_APP_ID", "YOUR_MRGS_SECRET", null);
        // Set after MRGService.service so that it is installed on the started notification center.
        // Every test asserts on what this delegate records.
        MRGSNotificationCenter.getInstance().setLocalDelegate(new MRGSPushNotificationHandler.MRGSPushNotificationDelegate() {
            @Override
            public void clickOnNotification(int id, String title, String message, MRGSMap custom, boolean isLocal) {
                heard.add("click " + id + " " + message + " " + isLocal);
            }

            @Override
            public void receivedNotification(int id, String title, String message, MRGSMap custom, boolean isLocal) {
                heard.add("received " + id + " " + message + " " + isLocal);
                // Each receipt cancels every notification then showing. The tests still find the
                // notification shown for the push they fired.
                notifications.cancelAll();
            }
        });
    }

    @After
    public void stopServer() {
        // Cleared together with stopping the server so that no later test resolves the host to a
        // stopped server.
        System.clearProperty(MRGSHost.HOST_PROPERTY);
        MRGSServer.stop();
    }

    @Test
    public void localPushIsScheduledListedCancelledShownAndClicked() throws Exception {
        // MRGS.timeUnix is in seconds, so this is one hour ahead; the alarms are fired by hand and
        // not by time.
        int at = MRGS.timeUnix() + 3600;
        showLocalPush("Energy is full", 7, at);
        showLocalPush("Come back", 8, at + 60);
        // Ids come back in the order the pushes were added, each followed by ';'.
        assertEquals("7;8;", notificationList());
        assertEquals(2, alarms.getScheduledAlarms().size());

        MRGSNotificationCenter.getInstance().removeLocalPush(8);
        assertEquals("7;", notificationList());
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The alarm holds milliseconds. The 1000L makes the product a long: a current unix time of
        // about 1.7e9 seconds times 1000 would overflow an int.
        assertEquals(at * 1000L, alarm.getTriggerAtMs());

        // Once fired, push 7 leaves the pending list, which is why the list is empty afterwards.
        fire(alarm);
        assertEquals("[received 7 Energy is full true]", heard.toString());
        assertEquals("", notificationList());
        Notification shown = shadowOf(notifications).getNotification(7);
        assertEquals("Energy is full", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.icon_small, shown.getSmallIcon().getResId());
        assertEquals("MRGS_DEFAULT_CHANNEL", shown.getChannelId());

        // Builds the activity from the intent saved in the notification's content PendingIntent,
        // the same intent a tap would launch.
        Activity click = Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).create().get();
        assertEquals("click 7 Energy is full true", heard.get(1));
        Intent opened = shadowOf(click).getNextStartedActivity();
        assertEquals("com.my.evolution.LauncherActivity", opened.getComponent().getClassName());
        // The click handler relays the click to the delegate, opens LauncherActivity and finishes
        // itself.
        assertTrue(click.isFinishing());
    }

    @Test
    public void localPushIsNotShownWhileTheAppIsInFront() throws Exception {
        showLocalPush("Energy is full", 7, MRGS.timeUnix() + 60);
        // Taking an Activity through setup leaves it resumed, so the app is in front: the push
        // still reaches the delegate, but no notification is posted and the push leaves the list.
        Robolectric.buildActivity(Activity.class).setup();
        fire(alarms.peekNextScheduledAlarm());
        assertEquals("[received 7 Energy is full true]", heard.toString());
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("", notificationList());
    }

    @Test
    public void localPushTakesItsChannel() throws Exception {
        MRGSPushNotification push = MRGSPushNotification.create("Raid starts", 9, MRGS.timeUnix() + 60);
        push.setChannelId("events");
        push.setChannelName("Events");
        push.setChannelGroupId("game");
        push.setChannelGroupName("Game");
        MRGSNotificationCenter.getInstance().addLocalPush(push);
        fire(alarms.peekNextScheduledAlarm());
        assertEquals("events", shadowOf(notifications).getNotification(9).getChannelId());
        // The push's channel and channel group are created in the NotificationManager when the
        // push is shown.
        assertEquals("game", notifications.getNotificationChannel("events").getGroup());
        assertEquals("Game", notifications.getNotificationChannelGroup("game").getName());
    }

    @Test
    public void pendingPushGetsItsAlarmAgainAtStart() {
        showLocalPush("Energy is full", 7, MRGS.timeUnix() + 60);
        // a restart of the device clears the alarms
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms.peekNextScheduledAlarm().operation);
        assertEquals(0, alarms.getScheduledAlarms().size());
        // Initialising the module again schedules a new alarm for each stored push that is still
        // pending, and the list is unchanged.
        new MRGSNotificationsModule().init(MRGService.getInstance(), null, null, null);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("7;", notificationList());
    }

    @Test
    public void groupOfPushesIsShownAsOneUntilDismissed() {
        // The first push of group 3 is shown on its own, under its own id.
        showGrouped(10, "Wood is ready");
        assertEquals("Wood is ready", shadowOf(notifications).getNotification(10).extras.getString(Notification.EXTRA_TEXT));

        // A second push of the same group replaces the first with one summary under the first id,
        // 10: its title is the group title, and it has one line per message. No notification is
        // posted under id 11.
        showGrouped(11, "Stone is ready");
        Notification group = shadowOf(notifications).getNotification(10);
        assertNull(shadowOf(notifications).getNotification(11));
        assertEquals("Harvest", group.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("[Wood is ready, Stone is ready]", Arrays.toString(group.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        // the user dismisses it
        new MRGSDeleteNotificationReceiver().onReceive(app, shadowOf(group.deleteIntent).getSavedIntent());
        showGrouped(12, "Gold is ready");
        assertEquals("Gold is ready", shadowOf(notifications).getNotification(12).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void remoteMessageIsShownOnceNotificationsArePermitted() {
        // Shaped like a Firebase messaging event: "ref" is the notification id, and "aps" is JSON
        // that holds the title and the alert text.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("ref", "42")
                .putExtra("aps", "{\"title\":\"News\",\"alert\":\"A new event\"}");
        // Without the POST_NOTIFICATIONS permission nothing is posted, but the delegate is still
        // called, which is why heard later holds two receipts.
        Robolectric.buildService(MRGSMessagingService.class, message).create().startCommand(0, 1);
        assertEquals(0, shadowOf(notifications).size());

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildService(MRGSMessagingService.class, message).create().startCommand(0, 2);
        // Each delivery reaches the delegate with isLocal false, one entry per startCommand.
        assertEquals("[received 42 A new event false, received 42 A new event false]", heard.toString());
        Notification shown = shadowOf(notifications).getNotification(42);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.icon_small, shown.getSmallIcon().getResId());

        Robolectric.buildActivity(MRGSGNotificationClickHandlerActivity.class,
                shadowOf(shown.contentIntent).getSavedIntent()).create();
        // Index 2 because both receipts come first in heard.
        assertEquals("click 42 A new event false", heard.get(2));
    }

    @Test
    public void remoteMessageNamingAnUnknownIconIsShownWithTheDefaultIcon() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Robolectric.buildService(MRGSMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("ref", "43")
                .putExtra("aps", "{\"title\":\"News\",\"alert\":\"A new event\"}")
                .putExtra("params", "{\"icon\":\"no_such_icon\"}")).create().startCommand(0, 1);
        // An icon name in "params" that matches no drawable falls back to icon_small.
        assertEquals(R.drawable.icon_small, shadowOf(notifications).getNotification(43).getSmallIcon().getResId());
    }

    /** The system's part: the alarm's broadcast reaches the receiver that the manifest declares. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // The alarm's intent names its receiver component explicitly, so the package manager can
        // resolve it to the class that is declared in the manifest.
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        ActivityInfo receiver = app.getPackageManager().getReceiverInfo(intent.getComponent(), 0);
        ((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
    }

    /** A local push of group 3, as a scheduler that groups pushes hands it to NotificationHelper. */
    private void showGrouped(int id, String message) {
        // Puts in the extras that NotificationHelper reads (id, message, group id, title and text,
        // and the small icon's name) and shows the result right away, with no alarm.
        NotificationHelper.makeLocal(app, new Intent()
                .putExtra("MRGSNotificationId", id)
                .putExtra("MRGSNotificationMessage", message)
                .putExtra("MRGSNotificationGroupId", 3)
                .putExtra("MRGSNotificationGroupTitle", "Harvest")
                .putExtra("MRGSNotificationGroupMessage", "Your harvest is ready")
                .putExtra("mrgs.notification.icon_small", "icon_small")).show();
    }

    /** MainActivity.showLocalPush */
    private static void showLocalPush(String message, int id, int unixTime) {
        MRGSNotificationCenter.getInstance().addLocalPush(MRGSPushNotification.create(message, id, unixTime));
    }

    /** MainActivity.getNotificationList: what it sends with IOSCallNotificationList. */
    private static String notificationList() {
        // For pending pushes 7 and 8 this yields "7;8;", and with none it yields "".
        StringBuilder data = new StringBuilder();
        for (MRGSPushNotification push : MRGSNotificationCenter.getInstance().getAllLocalPushes()) {
            data.append(push.getId()).append(';');
        }
        return data.toString();
    }
}
