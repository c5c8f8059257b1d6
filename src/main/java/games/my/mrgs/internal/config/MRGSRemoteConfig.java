package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The latest SDK settings from the MRGS server; listeners hear of each new one.
 */
public final class MRGSRemoteConfig {
    private static final MRGSRemoteConfig INSTANCE = new MRGSRemoteConfig();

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
        if (latestConfig != null) {
            listener.onConfigUpdated(latestConfig);
        }
    }

    /** Takes the server's answer and tells the listeners. */
    public void onConfigReceived(MRGSMap config) {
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
