// Stand-in for the ironSource mediation SDK's custom ad unit base: holds the network settings and
// finds the network's adapter by the SDK's naming convention (<Network>CustomInterstitial and
// <Network>CustomRewardedVideo beside <Network>CustomAdapter), one adapter per network.
package com.ironsource.mediationsdk.adunit.adapter;

import java.util.HashMap;
import java.util.Map;

import com.ironsource.mediationsdk.model.NetworkSettings;

public abstract class BaseAdUnit<Adapter extends BaseAdapter> {
    private static final Map<String, BaseAdapter> adapters = new HashMap<>();
    private final NetworkSettings networkSettings;

    protected BaseAdUnit(NetworkSettings networkSettings) {
        this.networkSettings = networkSettings;
    }

    public NetworkSettings getNetworkSettings() {
        return networkSettings;
    }

    @SuppressWarnings("unchecked")
    public Adapter getNetworkAdapter() {
        String name = getClass().getName().replaceAll("Custom(Interstitial|RewardedVideo)$", "CustomAdapter");
        synchronized (adapters) {
            BaseAdapter adapter = adapters.get(name);
            if (adapter == null) {
                try {
                    adapter = (BaseAdapter) Class.forName(name).getDeclaredConstructor().newInstance();
                } catch (Exception e) {
                    return null;
                }
                adapters.put(name, adapter);
            }
            return (Adapter) adapter;
        }
    }

    public void releaseMemory() {
    }
}
