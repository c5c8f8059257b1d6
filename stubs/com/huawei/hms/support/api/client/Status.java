// Stand-in for Huawei HMS IAP (com.huawei.hms), which needs HMS Core and AppGallery.
package com.huawei.hms.support.api.client;

import android.app.PendingIntent;
import android.content.Intent;

public final class Status {
    public static final Status SUCCESS = new Status(0, "success");

    private final int statusCode;
    private final String statusMessage;
    private final Intent resolutionIntent;

    public Status(int statusCode, String statusMessage) {
        this(statusCode, statusMessage, null);
    }

    public Status(int statusCode, String statusMessage, Intent resolutionIntent) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.resolutionIntent = resolutionIntent;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public boolean hasResolution() {
        return resolutionIntent != null;
    }

    /** The screen that resolves the status (the payment screen), started for a result. */
    public Intent getResolutionIntent() {
        return resolutionIntent;
    }

    /** None here: the resolution is an intent. */
    public PendingIntent getResolution() {
        return null;
    }
}
