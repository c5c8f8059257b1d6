// Stand-in for Google Drive for Android (the service can't be reached here): the local test
// player's Drive is a folder on the device's storage, files/gms/drive/, one file a Drive file,
// titled by its name.
package com.google.android.gms.drive;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class DriveApi {

    public DriveFolder getRootFolder(GoogleApiClient client) {
        return new DriveFolder(LocalPlayer.folder(client.connectedContext(), "drive"));
    }

    public static final class MetadataBufferResult implements Result {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }
    }

    public static final class DriveContentsResult implements Result {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }
}
