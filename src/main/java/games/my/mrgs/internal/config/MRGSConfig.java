/*
 * Read-only view over the settings map from the server. A null map is replaced by an empty one,
 * and each flag getter passes false as its default. The nested adapter config exists only when the
 * "ironSourceAdapter" entry is itself a map.
 */
package games.my.mrgs.internal.config;

import games.my.mrgs.MRGSMap;

/**
 * The SDK settings that the MRGS server hands out (action "GetConfig").
 */
public final class MRGSConfig {
    private final MRGSMap config;

    public MRGSConfig(MRGSMap config) {
        this.config = config == null ? new MRGSMap() : config;
    }

    public boolean shouldUseLocaleForMyGames() {
        return config.get("useLocaleForMyGames", false);
    }

    public boolean isSendNotificationsLogsEnable() {
        return config.get("sendNotificationsLogs", false);
    }

    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        Object adapter = config.get("ironSourceAdapter");
        // Null when the entry is missing or is not a map, so callers must check before use.
        return adapter instanceof MRGSMap ? new IronSourceAdapterConfig((MRGSMap) adapter) : null;
    }

    public static final class IronSourceAdapterConfig {
        private final MRGSMap config;

        IronSourceAdapterConfig(MRGSMap config) {
            this.config = config;
        }

        public boolean isLoadWhileShow() {
            return config.get("loadWhileShow", false);
        }
    }
}
