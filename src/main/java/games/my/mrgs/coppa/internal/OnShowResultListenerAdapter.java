/*
 * Turns the two-method listener into the one-method callback. A success passes the result with a
 * null error, and an error passes a null result, so the callback tells them apart by which
 * argument is null.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

/** Hands a flow's result or error to a one-call callback. */
final class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {
    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(MRGSCOPPAShowResult result) {
        callback.onResult(result, null);
    }

    @Override
    public void onError(MRGSError error) {
        callback.onResult(null, error);
    }
}
