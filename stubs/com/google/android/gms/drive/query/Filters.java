// Stand-in for Google Drive for Android queries (the service can't be reached here).
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public final class Filters {
    private Filters() {
    }

    public static Filter eq(final SearchableField field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                return value.equals(field.valueOf(metadata));
            }
        };
    }

    public static Filter contains(final SearchableField field, final String value) {
        return new Filter() {
            @Override
            public boolean matches(Metadata metadata) {
                String fieldValue = field.valueOf(metadata);
                return fieldValue != null && fieldValue.contains(value);
            }
        };
    }
}
