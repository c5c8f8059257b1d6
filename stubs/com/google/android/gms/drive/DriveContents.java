// Stand-in for Google Drive for Android (the service can't be reached here): the bytes of an open
// file of the local Drive.
package com.google.android.gms.drive;

import java.io.InputStream;

public final class DriveContents {
    private final InputStream in;

    DriveContents(InputStream in) {
        this.in = in;
    }

    public InputStream getInputStream() {
        return in;
    }
}
