// Stand-in for the ironSource mediation SDK's ad data handed to a custom adapter.
package com.ironsource.mediationsdk.adunit.adapter.utility;

import java.util.Map;

public class AdData {
    private final Map<String, Object> adUnitData;

    public AdData(Map<String, Object> adUnitData) {
        this.adUnitData = adUnitData;
    }

    public Map<String, Object> getAdUnitData() {
        return adUnitData;
    }
}
