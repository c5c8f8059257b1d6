package games.my.mrgs.coppa;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;

/**
 * The COPPA age and email gate. One process-wide object (a CoppaIml), created on first use.
 */
public abstract class MRGSCOPPA {
    protected static final String TAG = "MRGSCOPPA";

    private static volatile MRGSCOPPA instance;

    public static MRGSCOPPA getInstance() {
        MRGSCOPPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCOPPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CoppaIml();
                }
            }
        }
        return localInstance;
    }

    public abstract void setUp(String appId, String appSecret);

    public abstract void setOnShowResultListener(OnShowResultListener listener);

    public abstract MRGSCOPPAParameters getParameters();

    public abstract void showCoppaFlowIfNeed(Activity activity);

    public abstract void showCoppaFlowIfNeed(Activity activity, OnShowResultCallback callback);

    /** Hears how each COPPA flow ended. */
    public interface OnShowResultListener {
        void onSuccess(MRGSCOPPAShowResult result);

        void onError(MRGSError error);
    }

    /** Hears how one COPPA flow ended: a result, or an error (the other is null). */
    public interface OnShowResultCallback {
        void onResult(MRGSCOPPAShowResult result, MRGSError error);
    }

    /** Hears the answer of a COPPA request. */
    public interface OnResponseCallback<T> {
        void onSuccess(T result);

        void onFailure(MRGSError error);
    }
}
