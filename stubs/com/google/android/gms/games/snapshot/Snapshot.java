// Stand-in for Google Play Games services v1 saved games (the service can't be reached here): an
// open saved game, its description and its bytes, and the stored version it was opened at.
package com.google.android.gms.games.snapshot;

public final class Snapshot {
    final SnapshotMetadata metadata;
    final SnapshotContents contents;
    /** The stored version when this was opened; a commit made after another one is a conflict. */
    final int baseVersion;

    Snapshot(SnapshotMetadata metadata, byte[] bytes, int baseVersion) {
        this.metadata = metadata;
        this.contents = new SnapshotContents(bytes);
        this.baseVersion = baseVersion;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
