// Stand-in for Google Drive for Android (the service can't be reached here): a file of the local
// Drive (see DriveApi).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.FileInputStream;
import java.io.IOException;

public final class DriveFile {
    public static final int MODE_READ_ONLY = 1;
    /** The status of a call whose file or folder can't be reached on the device. */
    static final int STATUS_UNAVAILABLE = 1502;

    /** Told of a download's progress; the local files need no download. */
    public interface DownloadProgressListener {
    }

    private final DriveId id;

    DriveFile(DriveId id) {
        this.id = id;
    }

    public DriveId getDriveId() {
        return id;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
        client.connectedContext();
        try {
            DriveContents contents = new DriveContents(new FileInputStream(id.file));
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(Status.SUCCESS, null), contents));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(STATUS_UNAVAILABLE, e.toString()), null));
        }
    }
}
