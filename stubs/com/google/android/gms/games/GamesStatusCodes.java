// Stand-in for Google Play Games services v1 (the service can't be reached here): the status
// codes of the saved-game calls.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    public static final int STATUS_OK = 0;
    public static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
    public static final int STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE = 4001;
    public static final int STATUS_SNAPSHOT_CONFLICT = 4002;
    public static final int STATUS_SNAPSHOT_FOLDER_UNAVAILABLE = 4003;

    private GamesStatusCodes() {
    }

    public static String getStatusString(int statusCode) {
        switch (statusCode) {
            case STATUS_OK: return "STATUS_OK";
            case STATUS_SNAPSHOT_NOT_FOUND: return "STATUS_SNAPSHOT_NOT_FOUND";
            case STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE: return "STATUS_SNAPSHOT_CONTENTS_UNAVAILABLE";
            case STATUS_SNAPSHOT_CONFLICT: return "STATUS_SNAPSHOT_CONFLICT";
            case STATUS_SNAPSHOT_FOLDER_UNAVAILABLE: return "STATUS_SNAPSHOT_FOLDER_UNAVAILABLE";
            default: return "unknown status: " + statusCode;
        }
    }
}
