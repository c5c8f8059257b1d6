/*
 * Delivers one COPPA flow's outcome to a list of listeners. Both static senders post their work to
 * the main thread, and whichever post runs first wins; later error or result sends for the same
 * handler do nothing.
 */
package games.my.mrgs.coppa.internal;

import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAException;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.List;

/** Hands the end of one COPPA flow to its listeners, once, on the main thread. */
public final class ResultHandler {
    private final List<MRGSCOPPA.OnShowResultListener> listeners;
    /**
     * Read and set only inside the posted runnables, that is, on the main thread.
     */
    private boolean sent;

    /**
     * The list is kept by reference, so the listeners it holds when the post runs are the ones
     * called.
     */
    ResultHandler(List<MRGSCOPPA.OnShowResultListener> listeners) {
        this.listeners = listeners;
    }

    public static void sendError(ResultHandler handler, MRGSCOPPAException error) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (handler.once()) {
                for (MRGSCOPPA.OnShowResultListener listener : handler.listeners) listener.onError(error);
            }
        });
    }

    public static void sendResult(ResultHandler handler, MRGSCOPPAShowResult.Reason reason) {
        MRGSThreadUtil.runOnUiThread(() -> {
            if (handler.once()) {
                MRGSCOPPAShowResult result = new MRGSCOPPAShowResult(reason);
                for (MRGSCOPPA.OnShowResultListener listener : handler.listeners) listener.onSuccess(result);
            }
        });
    }

    private boolean once() {
        // Returns true on the first call only, and sets the flag either way.
        boolean first = !sent;
        sent = true;
        return first;
    }
}
