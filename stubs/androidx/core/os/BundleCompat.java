// Stand-in for androidx.core's BundleCompat (core 1.10 and later, whose resources don't link with
// Debian's framework-res; the build has core 1.5.0): reads a Parcelable of the given class.
package androidx.core.os;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

public final class BundleCompat {
    private BundleCompat() {
    }

    @SuppressWarnings("deprecation")
    public static <T> T getParcelable(Bundle in, String key, Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= 33) {
            return in.getParcelable(key, clazz);
        }
        Parcelable value = in.getParcelable(key);
        return clazz.isInstance(value) ? clazz.cast(value) : null;
    }
}
