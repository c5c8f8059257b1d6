package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.webkit.WebSettings;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The device's ids for the MRGS server. The blocking ones must not run on the main thread.
 */
public final class DeviceUtils {
    private DeviceUtils() {
    }

    /** The device's MRGS id (the open UDID). */
    public static String getDeviceIdBlocking() {
        return MRGSDevice.getInstance().getOpenUDIDBlocking();
    }

    public static boolean hasAdvertisingId() {
        return MRGSStringUtils.isNotEmpty(getAdvertisingId());
    }

    /** The advertising id, null when there is none or tracking is limited. Blocks. */
    public static String getAdvertisingId() {
        try {
            IdClient.Info info = AdvertisingIdClientWrapper.getClient().getInfo(MRGService.getAppContext());
            return info == null || info.isLimitAdTrackingEnabled() || IdClient.INVALID_IDS.contains(info.getId())
                    ? null : info.getId();
        } catch (Exception e) {
            MRGSLog.error("DeviceUtils.getAdvertisingId failed", e);
            return null;
        }
    }

    public static boolean hasVendorId() {
        return MRGSStringUtils.isNotEmpty(getVendorId());
    }

    /** The id of this device for the publisher's apps: here the device's MRGS id. */
    public static String getVendorId() {
        return getDeviceIdBlocking();
    }

    public static boolean hasAppsFlyerId() {
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }

    public static String getAppsFlyerId() {
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
    }

    public static boolean isPortraitOrientation(Context context) {
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static Optional<String> getUserAgent(Context context) {
        try {
            return Optional.ofNullable(WebSettings.getDefaultUserAgent(context));
        } catch (RuntimeException e) {
            return Optional.ofNullable(System.getProperty("http.agent"));
        }
    }
}
