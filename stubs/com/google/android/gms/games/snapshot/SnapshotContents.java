// Stand-in for Google Play Games services v1 saved games (the service can't be reached here): the
// bytes of an open saved game; they reach the device's storage on commitAndClose.
package com.google.android.gms.games.snapshot;

public final class SnapshotContents {
    byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public boolean writeBytes(byte[] content) {
        bytes = content.clone();
        return true;
    }

    public byte[] readFully() {
        return bytes.clone();
    }
}
