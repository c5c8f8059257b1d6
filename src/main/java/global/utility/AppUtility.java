/*
 * Gathers static helpers that the app calls directly: device identity hashes, package version
 * data, status-bar notifications, settings read from bundled asset files, a server list fetched
 * over HTTP, network checks and expansion (OBB) file paths. No instance state is kept. The only
 * shared data are the fixed notification id, which makes each posted notification replace the last
 * one, and a SharedPreferences entry that keeps a generated device id stable across calls. The OBB
 * path helpers build on one another: the expansion directory comes from external storage and the
 * package name, and the file names add the package version code.
 */
package global.utility;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.my.evolution.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class AppUtility {	
					 
	private static String TAG = "AppUtility";
	
	public static void gc()
	{
		System.gc();
	}
	
	private static String UNIQUE_ID = "DeviceUniqueIdentifier";
	/**
	 * Builds an id from the device id, SIM serial and ANDROID_ID. If all three are null it falls
	 * back to a random UUID kept in SharedPreferences, so later calls return the same value.
	 * Otherwise it returns the MD5 hex of the three joined together. A null context gives an empty
	 * string.
	 */
	public static String getDeviceUniqueIdentifier(Context context) {
		if (context == null) {
			return "";
		}
    	final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    	final String tmDevice, tmSerial, androidId;
    	tmDevice = tm.getDeviceId();
    	tmSerial = tm.getSimSerialNumber();
    	androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	
    	String uniqueId = null;
	    if (tmDevice  == null && tmSerial == null && androidId == null) {
	    	// compute generated id
	    	SharedPreferences prefs = context.getSharedPreferences(UNIQUE_ID, 0);
	    	uniqueId = prefs.getString(UNIQUE_ID, null);
	    	if (uniqueId == null) {
	    		uniqueId = generateUuid();
	    		SharedPreferences.Editor editor = prefs.edit();
	    		editor.putString(UNIQUE_ID, uniqueId);
	    		editor.commit();
	    	}
	    } else {
	    	// Null parts are joined as the text "null", so device id "A", no SIM serial and
	    	// ANDROID_ID "B" hash the string "AnullB".
	    	uniqueId = md5("" + tmDevice + tmSerial + androidId);
	    }
	    return uniqueId;
    }
	
	/**
	 * Returns the lowercase MD5 hex of the Wi-Fi MAC address, or an empty string when md5 receives
	 * a null or empty address.
	 */
	public static String getMacAdressGlobalUniqueIdentifier(Context context)
	{
		WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInf = wifiMan.getConnectionInfo();
    	
    	Log.i(TAG,"getMacAdressGlobalUniqueIdentifier: "+wifiInf.getMacAddress());
    	return md5( wifiInf.getMacAddress() ).toLowerCase();

	}

	public static int getPackageVersionCode(Context context) {
		System.out.println("getPackageVersionCode: "+getPackageInfo(context).versionCode);
		return getPackageInfo(context).versionCode;
	}

	public static String getPackageVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static String generateUuid() {
		return UUID.randomUUID().toString();
	}

	/**
	 * Returns 32 lowercase hex digits for the MD5 of the string's bytes in the platform default
	 * charset. Null or empty input, or a missing MD5 algorithm, gives an empty string.
	 */
	public static String md5(String string) {
		if (TextUtils.isEmpty(string)) {
			return "";
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] bytes = digest.digest(string.getBytes());
			StringBuffer hash = new StringBuffer();
			for (int i = 0; i < bytes.length; i++) {
				// OR-ing with 0x100 forces three hex digits, so substring(1, 3) keeps the leading
				// zero: byte 0x0A gives "10a" and then "0a".
				String hex = Integer.toHexString(0x100 | (bytes[i] & 0xFF));
				hash.append(hex.substring(1, 3));
			}
			return hash.toString();
		} catch (NoSuchAlgorithmException e) {
			Log.e(TAG, "md5 exception: " + e);
		}
		return "";
	}

	/**
	 * Returns a wake lock that is not yet acquired; while held it keeps the screen on, and
	 * ON_AFTER_RELEASE keeps the screen on a little longer after release. The caller must acquire
	 * and release it.
	 */
	public static PowerManager.WakeLock newFullWakeLock(Context context, String tag) {
		PowerManager powerMan = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		return powerMan.newWakeLock(
				PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, tag);
	}

	/**
	 * Returns null when the package manager cannot find this package.
	 */
	private static PackageInfo getPackageInfo(Context context) {
		PackageInfo packInfo = null;
		try {
			String packageName = context.getPackageName();
			packInfo = context.getPackageManager().getPackageInfo(packageName,
					0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packInfo;
	}

	/**
	 * Fixed id: each notify call that uses it replaces the previously posted notification instead
	 * of adding another.
	 */
	private static int NOTIFICATION_ID = 1;
	/**
	 * Does nothing for a null or empty message. A missing title becomes "Evolution" and a missing
	 * ticker reuses the message. Tapping the notification opens MainActivity.
	 */
	public static void postNotification(Context context, String message, String title, String ticker) {
		long when = System.currentTimeMillis();
		Log.i(TAG, "Push notification received: " + message);
		if (message == null) {
			return;
		}
		if (message.length() == 0) {
			return;
		}
		if (title == null || title.length() == 0) {
			title = "Evolution";
		}
		if (ticker == null || ticker.length() == 0) {
			ticker = message;
		}
		NotificationManager notificationMan = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Looks up the drawable by name at run time; the id is 0 if no drawable named icon_1
		// exists.
		int icon = getResourceIdentifier(context, "icon_1",
				"drawable");
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(icon);
		builder.setTicker(ticker);
		builder.setWhen(when);
		Intent intent = new Intent(context, MainActivity.class);
		PendingIntent pending = null;
		// From Android 12 on, a PendingIntent must state its mutability, so FLAG_MUTABLE is passed
		// there. Older versions use FLAG_ONE_SHOT, which lets the intent fire once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_MUTABLE);
		} else {
			pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		}
		builder.setContentTitle(title);
		builder.setContentText(message);
		builder.setContentIntent(pending);
		Notification notification = builder.build();
		notificationMan.notify(NOTIFICATION_ID, notification);
		Log.i(TAG, "Push notification posted to status bar");
	}

	/**
	 * Reads the whole entity body as text with line breaks removed, because inputStreamToString
	 * joins lines without separators.
	 */
	public static String readResponseBody(HttpResponse response)
			throws IllegalStateException, IOException {

		return inputStreamToString(response.getEntity()
				.getContent()).toString();
	}
	
	public static String getObbUrl(Context context) {
		return getProperty(context, "obb-url");
	}
	
	public static String getObbPatchUrl(Context context) {
		return getProperty(context, "obb-patch-url");
	}

	public static String getPlatform(Context context) {
		return getProperty(context, "target-platform");
	}

	public static String getServerListUrl(Context context) {
		return getProperty(context, "server-list");
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any letter case; a missing key or an
	 * unreadable asset gives false.
	 */
	public static Boolean isCustomDownloader(Context context)
	{
		return Boolean.valueOf(getProperty(context, "custom-downloader"));
		
	}

	/**
	 * Opens and parses the build.properties asset on every call. Returns an empty string when the
	 * asset cannot be read and null when the key is absent.
	 */
	private static String getProperty(Context context, String propertyName) {
		String property = "";
		AssetManager assetMan = context.getAssets();
		try {
			InputStream stream = assetMan.open("build.properties");
			Properties properties = new Properties();
			properties.load(stream);
			property = properties.getProperty(propertyName);
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return property;
	}


	/**
	 * Reads the whole response from the URL in 1024-char chunks, decoding with the platform
	 * default charset; errors propagate to the caller.
	 */
	private static String readUrl(String urlString) throws Exception {
		BufferedReader reader = null;
		try {
			URL url = new URL(urlString);
			reader = new BufferedReader(new InputStreamReader(url.openStream()));
			StringBuffer buffer = new StringBuffer();
			int read;
			char[] chars = new char[1024];
			while ((read = reader.read(chars)) != -1)
				buffer.append(chars, 0, read); 
			reader.close();
			return buffer.toString();
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
	}

	/**
	 * Fetches JSON from the server-list URL in build.properties and splits its obbFiles.urls
	 * string. Any network or JSON failure is logged and yields an empty list, since entries are
	 * added only after parsing succeeds.
	 */
	public static ArrayList<String> getServerList(Context context) {
		ArrayList<String> serverList = new ArrayList<String>();
		try {
			String url = getServerListUrl(context);
			JSONObject json = new JSONObject(readUrl(url));
			json = json.getJSONObject("obbFiles");
			String urls = json.getString("urls");
			// The regex matches a literal backslash followed by the letter n, not a newline
			// character, so text holding a, backslash, n, b splits into "a" and "b".
			String [] servers = urls.split("\\\\n");
			for (String server : servers) {
				serverList.add(server);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return serverList;
	}

	/**
	 * readLine drops line terminators, so the lines "a" and "b" come back as "ab". Closing the
	 * reader also closes the given stream.
	 */
	public static StringBuilder inputStreamToString(InputStream stream)
			throws IOException {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line = "";
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		reader.close();
		return builder;
	}

	/**
	 * Compares the first line of the main-service-provider asset with the given name. An
	 * unreadable asset leaves the name empty and an empty file yields null; neither matches a
	 * non-empty provider name.
	 */
	private static boolean useServices(Context context, String serviceProvider) {
		String serviceName = "";
		AssetManager assetMgr = context.getAssets();
		try {
			InputStream stream = assetMgr.open("main-service-provider");
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			serviceName = reader.readLine();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get service provider metadata: " + e);
		}
		return serviceProvider.equals(serviceName);
	}

	/**
	 * These provider checks return fixed answers and read neither the context nor any asset.
	 */
	public static boolean useGoogleServices(Context context) {
		return true;
	}

	public static boolean useAmazonServices(Context context) {
		return false;
	}

	public static boolean useGameClub(Context context) {
		return false;
	}

	public static boolean useIDreamSky(Context context) {
		return false;
	}

	public static boolean useSingleApk(Context context) {
		return false;
	}
	
	/**
	 * Returns the first line of the billing-type asset, an empty string if the asset cannot be
	 * opened, or null if the asset is empty.
	 */
	public static String billingType(Context context) {
		String billingType = "";
		AssetManager assetMgr = context.getAssets();
		try {
			InputStream stream = assetMgr.open("billing-type");
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
			billingType = reader.readLine();
		} catch (IOException e) {
			Log.e(TAG, "Failed to get billing type metadata: " + e);
		}
		return billingType;
	}

	/**
	 * Checks Wi-Fi, then mobile data, then the active network, so a connection of another type
	 * still counts; returns false when none is connected.
	 */
	public static boolean hasNetworkConnection(Context context) {
		
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (wifiInfo != null) {
			if (wifiInfo.isConnected()) {
				return true;
			}
		}

		NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobileInfo != null) {
			if (mobileInfo.isConnected()) {
				return true;
			}
		}

		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		return info != null && info.isConnected();

	}

	public static String getApkFilePath(Context context) {
		ApplicationInfo appInfo = context.getApplicationInfo();
		return appInfo.sourceDir;
	}
	
	/**
	 * Returns the external storage root followed by Android/obb/ and the package name, or null
	 * when external storage is not mounted. In that case both OBB path helpers also return null.
	 */
	public static String getExpansionFilePath(Context context)
	{
		String packageName = context.getPackageName();
		String root = null;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			root = Environment.getExternalStorageDirectory()
					.getPath();
		}
		
		if( root == null )
			return null;
		
		return String.format("%s/Android/obb/%s",root, packageName);

	}

	/**
	 * Returns 0 when no resource of that name and type exists in this package.
	 */
	public static int getResourceIdentifier(Context context, String name,
			String defType) {
		Resources res = context.getResources();
		return res.getIdentifier(name, defType, context.getPackageName());
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}

	public static String getMainObbPath(Context context)
	{
		String expFilePath = getExpansionFilePath(context);
		if( expFilePath == null)
			return null;
		String packageName = context.getPackageName();
		// With version code 12 and package p this gives dir/main.12.p.obb; getPatchObbPath builds
		// the same name with the patch prefix.
		return String.format("%s/main.%s.%s.obb", expFilePath,getPackageVersionCode(context), packageName);	
		
	}
	
	public static String getPatchObbPath(Context context)
	{
		String expFilePath = getExpansionFilePath(context);
		if( expFilePath == null)
			return null;
		String packageName = context.getPackageName();
		return String.format("%s/patch.%s.%s.obb", expFilePath,getPackageVersionCode(context), packageName);	
	}

	/**
	 * Truncates to at most maxLength chars: ("abcdef", 3) gives "abc" and ("ab", 5) gives "ab".
	 */
	public static String limitString(String string, int maxLength) {
		int length = string.length();
		int min = Math.min(length, maxLength);
		return string.substring(0, min);
	}

}
