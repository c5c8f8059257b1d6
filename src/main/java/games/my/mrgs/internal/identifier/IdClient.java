package games.my.mrgs.internal.identifier;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Reads the device's advertising id. */
public interface IdClient {
    /** Ids that a device gives when tracking is off. */
    List<String> INVALID_IDS = Collections.unmodifiableList(Arrays.asList(
            "00000000-0000-0000-0000-000000000000", "0000-0000"));

    /** The id and its tracking flag, or null when the device has no id service. Blocks. */
    Info getInfo(Context context) throws Exception;

    final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
