// Stand-in for Google Drive for Android (the service can't be reached here): a folder of the
// local Drive (see DriveApi); a query looks at the files directly in it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DriveFolder {
    private final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }

    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        client.connectedContext();
        if (!dir.isDirectory() && !dir.mkdirs())
            return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(DriveFile.STATUS_UNAVAILABLE,
                    "Drive folder unavailable: " + dir), null));
        File[] files = dir.listFiles();
        List<Metadata> found = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                Metadata metadata = new Metadata(file);
                if (file.isFile() && query.matches(metadata))
                    found.add(metadata);
            }
        }
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(Status.SUCCESS, null), new MetadataBuffer(found)));
    }
}
