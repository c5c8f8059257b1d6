/*
 * Rebuilds a Parcelable from raw parcel bytes by using a pooled Parcel.
 */
package games.my.mrgs.utils;

import android.os.Parcel;
import android.os.Parcelable;

public final class MRGSParcelableUtil {
    private MRGSParcelableUtil() {
    }

    /** The object that Parcel.marshall() wrote as these bytes. */
    public static <T> T unmarshall(byte[] bytes, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it is rewound before
            // the creator reads.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            // recycle runs in finally, so the parcel goes back to the pool even when the creator
            // throws.
            parcel.recycle();
        }
    }
}
