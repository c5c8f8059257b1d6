// Stand-in for Google Drive for Android queries (the service can't be reached here): one condition
// on a file's metadata.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public interface Filter {
    boolean matches(Metadata metadata);
}
