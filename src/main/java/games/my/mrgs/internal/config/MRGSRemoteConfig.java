/*
 * Singleton that asks the MRGS server for the settings and keeps the last answer in a volatile
 * field. requestConfig registers a handler for the action and then queues a send-now request. The
 * handler turns the answer's "response" map into an MRGSConfig and notifies every listener. A
 * listener added after an answer gets the stored config at once, as well as later ones.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The latest SDK settings from the MRGS server; listeners hear of each new one.
 */
public final class MRGSRemoteConfig {
    static final String ACTION = "GetConfig";
    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();

    /**
     * Copy-on-write, so listeners can be added while onConfigReceived is iterating over them.
     */
    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MRGSConfig latestConfig;

    private MRGSRemoteConfig() {
    }

    public static MRGSRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Null until the server has answered. */
    public MRGSConfig getLatestConfig() {
        return latestConfig;
    }

    public void addListener(OnUpdateConfigListener listener) {
        listeners.add(listener);
        // A listener that joins late is given the stored config immediately.
        if (latestConfig != null) {
            listener.onConfigUpdated(latestConfig);
        }
    }

    /** Asks the MRGS server for the settings (action "GetConfig"). */
    public void requestConfig() {
        MRGSTransferManager.registerHandler(ACTION, new MRGSTransferManager.ResponseHandler() {
            @Override
            public void onResponse(MRGSMap request, MRGSMap response) {
                // A missing or non-map "response" is treated as an empty config, so listeners are
                // still notified and every flag reads its default.
                Object config = response.get("response");
                onConfigReceived(config instanceof MRGSMap ? (MRGSMap) config : new MRGSMap());
            }

            @Override
            public void onFailure(MRGSMap request, int code, String message) {
            }
        });
        // The request map carries the action under GET and SEND_NOW true under SENDING_PARAMS.
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", ACTION))
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true)));
    }

    /** Takes the server's answer and tells the listeners. */
    public void onConfigReceived(MRGSMap config) {
        // The field is replaced before the loop, so every listener and any later getLatestConfig
        // call see the same object.
        latestConfig = new MRGSConfig(config);
        MRGSLog.d("MRGSRemoteConfig updated: " + config);
        for (OnUpdateConfigListener listener : listeners) {
            listener.onConfigUpdated(latestConfig);
        }
    }

    public interface OnUpdateConfigListener {
        void onConfigUpdated(MRGSConfig config);
    }
}
