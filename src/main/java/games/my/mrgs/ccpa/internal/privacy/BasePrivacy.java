/*
 * Shared base for the per-SDK adapters. It holds the Context, derives isLibraryExists from the
 * class name each subclass reports, and formats the verbose log line every adapter writes after a
 * call. Subclasses catch their own failures and report them through logFailedCall.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {

    /**
     * US privacy strings for adapters that take a raw string: OPT_OUT is used by preventShareData
     * and OPT_IN by allowShareData.
     */
    protected static final String OPT_OUT ="1YY-";

    protected static final String OPT_IN ="1YN-";

    protected final Context context;

    BasePrivacy(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    abstract String getLibraryName();

    /**
     * Final, so every presence check goes through reflection on getLibraryName; a wrong class name
     * simply makes this return false.
     */
    @Override
    public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    protected void logSuccessCall(boolean isShare) {
        Log.v("MRGSGDPR", String.format("<OK> %s CCPA sharing for SDK - %s",
                isShare ? "Enabled" : "Disabled", getLibraryName()));
    }

    /**
     * isShare only picks the verb in the message. If t.getMessage() is null, String.format prints
     * the word null.
     */
    protected void logFailedCall(boolean isShare, @NonNull Throwable t) {
        Log.v("MRGSGDPR", String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s",
                isShare ? "Enabled" : "Disabled", getLibraryName(), t.getMessage()));
    }
}
