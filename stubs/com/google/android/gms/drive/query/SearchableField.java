// Stand-in for Google Drive for Android queries (the service can't be reached here): the fields a
// query can look at.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class SearchableField {
    public static final SearchableField TITLE = new SearchableField();

    private SearchableField() {
    }

    String valueOf(Metadata metadata) {
        return metadata.getTitle();
    }
}
