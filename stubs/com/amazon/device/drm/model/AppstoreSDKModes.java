// Stand-in for the Amazon Appstore DRM SDK (com.amazon.device.drm): its licence check always refuses.
package com.amazon.device.drm.model;

public enum AppstoreSDKModes { PRODUCTION, SANDBOX }
