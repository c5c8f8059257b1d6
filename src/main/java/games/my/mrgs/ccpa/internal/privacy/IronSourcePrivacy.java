/*
 * Tells IronSource whether data may be sold by setting its do_not_sell metadata entry to the
 * string false or true. Allowing sharing maps to false and preventing it to true. Both values are
 * sent as strings, and failures are caught and logged.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy{

    private static final String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";

    /**
     * Both methods use this one key, so allowing and preventing always overwrite the same metadata
     * entry.
     */
    private static final String DO_NOT_SELL = "do_not_sell";

    IronSourcePrivacy(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, "false");
            logSuccessCall(true);
        } catch (Throwable t) {
            logFailedCall(true, t);
        }
    }

    @Override
    public void preventShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, "true");
            logSuccessCall(false);
        } catch (Throwable t) {
            logFailedCall(false, t);
        }
    }
}
