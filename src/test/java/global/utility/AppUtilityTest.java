/*
 * Checks AppUtility's helpers against a Robolectric application: the settings read from the app's
 * assets and resources, the server list fetched over HTTP through ObbFiles' local server, device
 * identifiers built from MD5 hashes, reading of streams and HTTP bodies, the network state taken
 * from the ConnectivityManager, and the posting of the app's notification.
 */
package global.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.my.AppResources;
import com.my.evolution.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppUtilityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void settingsComeFromTheAppsAssetsAndResources() {
        // Platform, billing type, downloader flag, OBB url and version name all come from the
        // files that are packaged with this app.
        assertEquals("google", AppUtility.getPlatform(app));
        assertEquals("google", AppUtility.billingType(app));
        assertTrue(AppUtility.isCustomDownloader(app));
        assertEquals("http://server.example/obb/main.obb", AppUtility.getObbUrl(app));
        assertEquals("1.0", AppUtility.getPackageVersionName(app));
        assertEquals(app.getApplicationInfo().sourceDir, AppUtility.getApkFilePath(app));
        // AppResources.getId looks names up through its static context, so the context must be set
        // first; an unknown name gives 0.
        AppResources.context = app;
        assertEquals(R.layout.installer_main, AppResources.getId("layout", "installer_main"));
        assertEquals(0, AppResources.getId("layout", "none"));
    }

    @Test
    public void serverListIsReadFromTheServerListUrl() throws Exception {
        HttpServer server = ObbFiles.serve(Collections.singletonMap("/server-list",
                "{\"obbFiles\":{\"urls\":\"http://a.example/\\\\nhttp://b.example/\"}}".getBytes("UTF-8")));
        try {
            assertEquals(Arrays.asList("http://a.example/", "http://b.example/"), AppUtility.getServerList(app));
        } finally {
            ObbFiles.stop(server);
        }
        // With the server stopped and the proxy cleared, the fetch fails, and the result is an
        // empty list rather than an exception.
        assertTrue(AppUtility.getServerList(app).isEmpty());
    }

    @Test
    public void identifiersAreStableHashes() {
        // Reading the phone's device id needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        String generated = AppUtility.getDeviceUniqueIdentifier(app);
        // With no device id available, the identifier is 36 characters long, which is the length
        // of a UUID's text form, and later calls return the same value.
        assertEquals(36, generated.length());
        assertEquals(generated, AppUtility.getDeviceUniqueIdentifier(app));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        // Once a device id is set, the identifier is the MD5 of that id followed by two values
        // that print as "null".
        assertEquals(AppUtility.md5("490154203237518nullnull"), AppUtility.getDeviceUniqueIdentifier(app));
        // A null context gives "" and does not throw.
        assertEquals("", AppUtility.getDeviceUniqueIdentifier(null));
        // The standard MD5 test value for "abc", as 32 lowercase hex digits. An empty input gives
        // "" rather than the hash of an empty string.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AppUtility.md5("abc"));
        assertEquals("", AppUtility.md5(""));
        // The MAC identifier is the MD5 of the MAC address that the WifiManager reports.
        assertEquals(AppUtility.md5(((android.net.wifi.WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getMacAddress()), AppUtility.getMacAdressGlobalUniqueIdentifier(app));
        assertNotEquals(AppUtility.generateUuid(), AppUtility.generateUuid());
    }

    @Test
    public void bodiesAreReadLineByLine() throws Exception {
        // Lines are joined without their line breaks, so "a\nb\n" becomes "ab".
        assertEquals("ab", AppUtility.inputStreamToString(new ByteArrayInputStream("a\nb\n".getBytes())).toString());
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity("{\"ok\":true}"));
        assertEquals("{\"ok\":true}", AppUtility.readResponseBody(response));
    }

    @Test
    public void networkConnectionFollowsTheConnectivityManager() {
        // Robolectric reports a connected network by default. Clearing the active network and both
        // the Wi-Fi and mobile network infos makes hasNetworkConnection return false.
        assertTrue(AppUtility.hasNetworkConnection(app));
        ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        connectivity.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(AppUtility.hasNetworkConnection(app));
    }

    @Test
    public void notificationUsesTheAppIconAndOpensTheGame() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // An empty message posts nothing, even when a title is given.
        AppUtility.postNotification(app, "", "Title", null);
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // With a null title the app name "Evolution" is used. The notification is posted under id
        // 1, uses icon_1, repeats the message as ticker text, and opens MainActivity when tapped.
        AppUtility.postNotification(app, "Your base is ready", null, null);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(R.drawable.icon_1, notification.getSmallIcon().getResId());
        assertEquals("Evolution", shadowOf(notification).getContentTitle());
        assertEquals("Your base is ready", notification.tickerText);
        assertEquals("com.my.evolution.MainActivity",
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
