// Stand-in for Google Play Games services v1 saved games (the service can't be reached here): the
// local test player's saved games are kept on the device's storage, in files/gms/snapshots/NAME/,
// so that what is committed is read back. As with the service, a commit made on a version that
// another commit has replaced meanwhile is kept as a conflict: the next open reports both sides
// until resolveConflict settles which one stays.
package com.google.android.gms.games.snapshot;

import android.content.Context;

import com.google.android.gms.common.LocalPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public final class Snapshots {

    public static final class LoadSnapshotsResult implements Result {
        private final Status status;
        private final SnapshotMetadataBuffer snapshots;

        LoadSnapshotsResult(Status status, SnapshotMetadataBuffer snapshots) {
            this.status = status;
            this.snapshots = snapshots;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public SnapshotMetadataBuffer getSnapshots() {
            return snapshots;
        }
    }

    public static final class OpenSnapshotResult implements Result {
        private final Status status;
        private final Snapshot snapshot;
        private final Snapshot conflicting;
        private final String conflictId;

        OpenSnapshotResult(Status status, Snapshot snapshot, Snapshot conflicting, String conflictId) {
            this.status = status;
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        public String getConflictId() {
            return conflictId;
        }
    }

    /**
     * forceReload is ignored in this stub, which reads the device's folder on every call; in the
     * library, true clears the locally cached data and fetches the latest from the server.
     */
    public PendingResult<LoadSnapshotsResult> load(GoogleApiClient client, boolean forceReload) {
        File root = root(client.connectedContext());
        if (root == null)
            return new PendingResult<>(new LoadSnapshotsResult(status(GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE), null));
        List<SnapshotMetadata> items = new ArrayList<>();
        File[] dirs = root.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            try {
                if (new File(dir, SnapshotMetadata.HEAD + ".properties").isFile())
                    items.add(read(dir, SnapshotMetadata.HEAD).metadata);
            } catch (IOException e) {
                // a save whose files can't be read is left out of the list
            }
        }
        return new PendingResult<>(new LoadSnapshotsResult(status(GamesStatusCodes.STATUS_OK), new SnapshotMetadataBuffer(items)));
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String fileName, boolean createIfNotFound) {
        return new PendingResult<>(open(client.connectedContext(), fileName, createIfNotFound, SnapshotMetadata.HEAD));
    }

    /** Opens the version that the metadata describes; a picker hands either side of a conflict here. */
    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, SnapshotMetadata metadata) {
        return new PendingResult<>(open(client.connectedContext(), metadata.uniqueName, false, metadata.version));
    }

    public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient client, String conflictId, Snapshot snapshot) {
        File root = root(client.connectedContext());
        if (root == null)
            return new PendingResult<>(openResult(GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE, null));
        File dir = new File(root, conflictId);
        if (!new File(dir, SnapshotMetadata.CONFLICT + ".properties").isFile())
            return new PendingResult<>(new OpenSnapshotResult(new Status(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND,
                    "no open conflict " + conflictId), null, null, null));
        try {
            int version = read(dir, SnapshotMetadata.HEAD).baseVersion;
            write(dir, SnapshotMetadata.HEAD, snapshot.contents.bytes, snapshot.metadata.description,
                    snapshot.metadata.lastModified, version + 1);
            new File(dir, SnapshotMetadata.CONFLICT + ".properties").delete();
            new File(dir, SnapshotMetadata.CONFLICT + ".bin").delete();
            return new PendingResult<>(openResult(GamesStatusCodes.STATUS_OK, read(dir, SnapshotMetadata.HEAD)));
        } catch (IOException e) {
            return new PendingResult<>(openResult(GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, null));
        }
    }

    public PendingResult<Status> commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change) {
        File root = root(client.connectedContext());
        if (root == null)
            return new PendingResult<>(status(GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE));
        File dir = new File(root, snapshot.metadata.uniqueName);
        String description = change.description != null ? change.description : snapshot.metadata.description;
        try {
            int stored = new File(dir, SnapshotMetadata.HEAD + ".properties").isFile()
                    ? read(dir, SnapshotMetadata.HEAD).baseVersion : 0;
            if (stored == snapshot.baseVersion)
                write(dir, SnapshotMetadata.HEAD, snapshot.contents.bytes, description, System.currentTimeMillis(), stored + 1);
            else
                write(dir, SnapshotMetadata.CONFLICT, snapshot.contents.bytes, description, System.currentTimeMillis(), snapshot.baseVersion);
            return new PendingResult<>(status(GamesStatusCodes.STATUS_OK));
        } catch (IOException e) {
            return new PendingResult<>(new Status(GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, e.toString()));
        }
    }

    private static OpenSnapshotResult open(Context context, String name, boolean create, String version) {
        File root = root(context);
        if (root == null)
            return openResult(GamesStatusCodes.STATUS_SNAPSHOT_FOLDER_UNAVAILABLE, null);
        File dir = new File(root, name);
        boolean conflict = new File(dir, SnapshotMetadata.CONFLICT + ".properties").isFile();
        try {
            if (!new File(dir, SnapshotMetadata.HEAD + ".properties").isFile()) {
                if (!create)
                    return openResult(GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND, null);
                return openResult(GamesStatusCodes.STATUS_OK,
                        new Snapshot(new SnapshotMetadata(name, "", 0, SnapshotMetadata.HEAD), new byte[0], 0));
            }
            if (conflict && SnapshotMetadata.CONFLICT.equals(version))
                return openResult(GamesStatusCodes.STATUS_OK, read(dir, SnapshotMetadata.CONFLICT));
            Snapshot head = read(dir, SnapshotMetadata.HEAD);
            if (conflict)
                return new OpenSnapshotResult(status(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT), head,
                        read(dir, SnapshotMetadata.CONFLICT), name);
            return openResult(GamesStatusCodes.STATUS_OK, head);
        } catch (IOException e) {
            return openResult(GamesStatusCodes.STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE, null);
        }
    }

    /** The folder of the saved games, or null when it isn't there and can't be made. */
    private static File root(Context context) {
        File root = LocalPlayer.folder(context, "snapshots");
        return root.isDirectory() || root.mkdirs() ? root : null;
    }

    /** One version of a saved game; its baseVersion is the stored version that it was made on. */
    private static Snapshot read(File dir, String version) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, version + ".properties"))) {
            props.load(in);
        }
        byte[] bytes = Files.readAllBytes(new File(dir, version + ".bin").toPath());
        SnapshotMetadata metadata = new SnapshotMetadata(dir.getName(), props.getProperty("description", ""),
                Long.parseLong(props.getProperty("lastModified", "0")), version);
        return new Snapshot(metadata, bytes, Integer.parseInt(props.getProperty("version", "0")));
    }

    private static void write(File dir, String version, byte[] bytes, String description, long lastModified,
                              int storedVersion) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("can't make " + dir);
        Files.write(new File(dir, version + ".bin").toPath(), bytes);
        Properties props = new Properties();
        props.setProperty("description", description == null ? "" : description);
        props.setProperty("lastModified", String.valueOf(lastModified));
        props.setProperty("version", String.valueOf(storedVersion));
        try (OutputStream out = new FileOutputStream(new File(dir, version + ".properties"))) {
            props.store(out, null);
        }
    }

    private static OpenSnapshotResult openResult(int code, Snapshot snapshot) {
        return new OpenSnapshotResult(status(code), snapshot, null, null);
    }

    private static Status status(int code) {
        return new Status(code, GamesStatusCodes.getStatusString(code));
    }
}
