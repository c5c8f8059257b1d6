// Stand-in for the Amazon Appstore DRM SDK (com.amazon.device.drm): its licence check always refuses.
package com.amazon.device.drm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;

public final class LicensingService {
    private LicensingService() {
    }

    /** Answers NOT_LICENSED, on the main thread. */
    public static void verifyLicense(Context context, LicensingListener listener) {
        new Handler(Looper.getMainLooper()).post(() ->
                listener.onLicenseCommandResponse(new LicenseResponse(LicenseResponse.RequestStatus.NOT_LICENSED)));
    }

    /** The app runs as a production install, not in the Appstore's sandbox. */
    public static String getAppstoreSDKMode() {
        return AppstoreSDKModes.PRODUCTION.name();
    }
}
