// Stand-in for Google Play Games services v1 saved games (the service can't be reached here): what
// a commit changes in a saved game's description.
package com.google.android.gms.games.snapshot;

public final class SnapshotMetadataChange {
    final String description;

    private SnapshotMetadataChange(String description) {
        this.description = description;
    }

    public static final class Builder {
        private String description;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description);
        }
    }
}
