// Stand-in for Google Drive for Android (the service can't be reached here): what a query tells of
// one file of the local Drive.
package com.google.android.gms.drive;

import java.io.File;

public final class Metadata {
    private final File file;

    Metadata(File file) {
        this.file = file;
    }

    public String getTitle() {
        return file.getName();
    }

    public DriveId getDriveId() {
        return new DriveId(file);
    }
}
