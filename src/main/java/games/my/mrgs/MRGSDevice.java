package games.my.mrgs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.DisplayMetrics;
import android.view.View;

import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Locale;
import java.util.UUID;

/**
 * The device: its MRGS id (open UDID), locale, screen and network.
 */
public final class MRGSDevice {
    public static final int REACHABILITY_NONE = 0;
    public static final int REACHABILITY_WIFI = 1;
    public static final int REACHABILITY_MOBILE = 2;

    private static final MRGSDevice INSTANCE = new MRGSDevice();
    private static final String PREFS = "MRGSDevice";
    private static final String KEY_OPEN_UDID = "openUDID";

    private volatile String openUDID;

    private MRGSDevice() {
    }

    public static MRGSDevice getInstance() {
        return INSTANCE;
    }

    /**
     * Hands the device's open UDID to the callback on the main thread. The id is made once, at
     * random, and kept in the app's storage, so it stays the same across starts.
     */
    public void getOpenUDID(final Consumer<String> callback) {
        if (openUDID != null) {
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(openUDID));
            return;
        }
        MRGSThreadUtil.invokeInBackground(() -> {
            final String udid = getOpenUDIDBlocking();
            MRGSThreadUtil.runOnUiThread(() -> callback.accept(udid));
        });
    }

    /** The open UDID, read or made on the calling thread. */
    public synchronized String getOpenUDIDBlocking() {
        if (openUDID == null) {
            Context context = MRGService.getAppContext();
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String udid = prefs.getString(KEY_OPEN_UDID, null);
            if (udid == null) {
                udid = MRGS.md5(UUID.randomUUID().toString() + System.nanoTime());
                prefs.edit().putString(KEY_OPEN_UDID, udid).commit();
            }
            openUDID = udid;
        }
        return openUDID;
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public int getScreenWidth() {
        return metrics().widthPixels;
    }

    public int getScreenHeight() {
        return metrics().heightPixels;
    }

    /** The width of the current activity's window, else of the screen. */
    public int getApplicationWidth() {
        View view = decorView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : getScreenWidth();
    }

    /** The height of the current activity's window, else of the screen. */
    public int getApplicationHeight() {
        View view = decorView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : getScreenHeight();
    }

    /** REACHABILITY_NONE (0) offline, REACHABILITY_WIFI or REACHABILITY_MOBILE. */
    public int getReachability() {
        try {
            ConnectivityManager cm = (ConnectivityManager) MRGService.getAppContext()
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null) {
                return REACHABILITY_NONE;
            }
            return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                    ? REACHABILITY_WIFI : REACHABILITY_MOBILE;
        } catch (RuntimeException e) {
            MRGSLog.error("MRGSDevice.getReachability failed", e);
            return REACHABILITY_NONE;
        }
    }

    private static DisplayMetrics metrics() {
        return MRGService.getAppContext().getResources().getDisplayMetrics();
    }

    private static View decorView() {
        Activity activity = MRGService.getInstance().getCurrentActivity();
        return activity == null || activity.getWindow() == null ? null : activity.getWindow().getDecorView();
    }
}
