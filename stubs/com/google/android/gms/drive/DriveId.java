// Stand-in for Google Drive for Android (the service can't be reached here): names one file of the
// local Drive (see DriveApi).
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
    final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(this);
    }

    @Override
    public String toString() {
        return "DriveId:" + file.getName();
    }
}
