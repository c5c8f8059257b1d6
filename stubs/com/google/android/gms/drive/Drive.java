// Stand-in for Google Drive for Android (the service can't be reached here): the entry point.
package com.google.android.gms.drive;

public final class Drive {
    public static final DriveApi DriveApi = new DriveApi();

    private Drive() {
    }
}
