// Stand-in for the Bigo Ads SDK (ad SDK, not served here): keeps the consent it is given.
package sg.bigo.ads;

import android.content.Context;

import java.util.EnumMap;
import java.util.Map;

public class BigoAdSdk {
    public static final Map<ConsentOptions, Boolean> consent = new EnumMap<>(ConsentOptions.class);

    public static void setUserConsent(Context context, ConsentOptions option, boolean consent) {
        BigoAdSdk.consent.put(option, consent);
    }
}
