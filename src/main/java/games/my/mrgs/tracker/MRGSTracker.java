package games.my.mrgs.tracker;

import games.my.mrgs.internal.MRGSMobTrackingDispatcher;

import java.util.HashMap;
import java.util.Map;

/** Custom events for the mobile tracking SDK. */
public final class MRGSTracker {
    private MRGSTracker() {
    }

    /** Sends the event with its attributes (as text) to the tracker. */
    public static void trackEvent(String name, Map<String, ?> attributes) {
        Map<String, String> values = new HashMap<>();
        if (attributes != null) {
            for (Map.Entry<String, ?> entry : attributes.entrySet()) {
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        MRGSMobTrackingDispatcher.dispatchEvent(name, values);
    }
}
