// Stand-in for the Amazon Appstore DRM SDK (com.amazon.device.drm): its licence check always refuses.
package com.amazon.device.drm;

import com.amazon.device.drm.model.LicenseResponse;

public interface LicensingListener {
    void onLicenseCommandResponse(LicenseResponse response);
}
