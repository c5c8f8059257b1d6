// Stand-in for Google Play Games services v1 saved games (the service can't be reached here): the
// description of one saved game, or of the other side of a conflict, that a picker can pass on.
package com.google.android.gms.games.snapshot;

import android.os.Parcel;
import android.os.Parcelable;

public class SnapshotMetadata implements Parcelable {
    static final String HEAD = "head";
    static final String CONFLICT = "conflict";

    final String uniqueName;
    final String description;
    final long lastModified;
    /** Which version of the saved game this describes: HEAD, or CONFLICT while one is open. */
    final String version;

    SnapshotMetadata(String uniqueName, String description, long lastModified, String version) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModified = lastModified;
        this.version = version;
    }

    public SnapshotMetadata freeze() {
        return new SnapshotMetadata(uniqueName, description, lastModified, version);
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }

    @Override
    public String toString() {
        return "SnapshotMetadata{" + uniqueName + "/" + version + ", " + description + ", " + lastModified + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uniqueName);
        dest.writeString(description);
        dest.writeLong(lastModified);
        dest.writeString(version);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readLong(), in.readString());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
