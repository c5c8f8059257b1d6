/*
 * Lazily creates one process-wide CCPA object, backed by MRGSCCPAImpl, that reports whether the
 * user is under CCPA and stores the share or not-share preference. The first caller must pass a
 * Context. After that, the no-argument getter returns the same object; before that it returns
 * null.
 */
package games.my.mrgs.ccpa;

import android.content.Context;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public abstract class MRGSCCPA {

    public static final int USER_PREFERENCE_SHARE = 0;

    public static final int USER_PREFERENCE_NOT_SHARING = 1;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile MRGSCCPA instance;

    @NonNull
    public static MRGSCCPA getInstance(@NonNull Context context) {
        // Reading into a local keeps the fast path to one volatile read. The re-check inside the
        // lock stops two racing first callers from each building an implementation; the Context of
        // any later caller is ignored.
        MRGSCCPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCCPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSCCPAImpl(context);
                }
            }
        }
        return localInstance;
    }

    @Nullable
    public static MRGSCCPA getInstance() {
        return instance;
    }

    public abstract boolean isUnderCCPA();

    public abstract int getCCPAUserPreference();

    public abstract void setCCPAUserPreference(@CCPAPreference int value);

    @IntDef({USER_PREFERENCE_SHARE, USER_PREFERENCE_NOT_SHARING})
    @Retention(RetentionPolicy.SOURCE)
    public @interface CCPAPreference {}

}
