package games.my.mrgs.billing.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment log: the steps of the purchases in progress, kept until one succeeds (clear) or
 * fails, when the lines go to the MRGS server (action BankPaymentLog) with the failure.
 */
public final class MRGSPayLog {
    static final String ACTION = "BankPaymentLog";
    private static final MRGSPayLog INSTANCE = new MRGSPayLog();

    private final List<String> lines = new ArrayList<>();

    private MRGSPayLog() {
    }

    public static MRGSPayLog instance() {
        return INSTANCE;
    }

    public static void log(String tag, String message) {
        log(tag, message, null);
    }

    public static void log(String tag, String message, MRGSBillingProduct product) {
        String line = tag + ": " + message + (product != null ? " [" + product.getSku() + "]" : "");
        MRGSLog.d("MRGSPayLog " + line);
        synchronized (INSTANCE.lines) {
            INSTANCE.lines.add(line);
        }
    }

    /** Sends the lines logged so far, with the reason, and starts a new log. */
    public void sendToServer(String reason) {
        MRGSMap post = new MRGSMap("reason", reason);
        synchronized (lines) {
            post.put("log", new ArrayList<>(lines));
            lines.clear();
        }
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", ACTION)).addObject("POST", post));
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
