/*
 * Builds, once at construction, a list of privacy adapters for the ad and analytics SDKs found in
 * the app, then sends each CCPA opt-in or opt-out to all of them. The IronSource adapter is
 * checked first. While IronSource is present, any network whose IronSource mediation adapter class
 * exists is skipped, except MyTarget, which is always considered. Every other adapter is created
 * reflectively through its (Context) constructor and kept only if its library exists.
 * allowShareData and preventShareData first write the IAB US privacy string to the default shared
 * preferences, then notify every adapter in the list.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.MRGSReflection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PrivacyMediator {
    private static final String TAG = PrivacyMediator.class.getSimpleName();

    /**
     * Adapter table in iteration order. The name is the network name used to build the IronSource
     * adapter class name, so entries sharing a name, such as both Chartboost or both Vungle
     * versions, share one skip decision.
     */
    private enum Adapters {
        AD_MOB("AdMob", AdMobilePrivacy.class),
        APP_LOVIN("AppLovin", AppLovinPrivacy.class),
        APPS_FLYER("AppsFlyer", AppsFlyerPrivacy.class),
        CHARTBOOST_V8("Chartboost", ChartboostPrivacyV8.class),
        CHARTBOOST_V9("Chartboost", ChartboostPrivacyV9.class),
        FACEBOOK("Facebook", FacebookPrivacy.class),
        FIREBASE_ANALYTICS("FirebaseAnalytics", FirebaseAnalyticsPrivacy.class),
        FLURRY("Flurry", FlurryPrivacy.class),
        FYBER("Fyber", FyberPrivacy.class),
        MINTEGRAL("Mintegral", MintegralPrivacy.class),
        MINTEGRAL_V2("Mintegral", MintegralPrivacyV2.class),
        MY_TARGET("MyTarget", MyTargetPrivacy.class),
        TAPJOY("Tapjoy", TapJoyPrivacy.class),
        UNITY_ADS("UnityAds", UnityAdsPrivacy.class),
        VUNGLE_V6("Vungle", VunglePrivacyV6.class),
        VUNGLE_V7("Vungle", VunglePrivacyV7.class),
        TAPPX("Tappx", TappxPrivacy.class),
        OGURY("Ogury", OguryPrivacy.class),
        BIGO_AD("BigoAd", BigoAdPrivacy.class),
        MOLOCO("Moloco", MolocoLibPrivacy.class);

        final String name;
        final Class<? extends BasePrivacy> privacyClass;

        Adapters(String name, Class<? extends BasePrivacy> privacyClass) {
            this.name = name;
            this.privacyClass = privacyClass;
        }
    }

    /**
     * Filled only by the constructor and never changed afterwards, so adapters added later are
     * never notified.
     */
    private List<PrivacyLibrary> privacies = new ArrayList<>();

    public PrivacyMediator(Context context) {
        PrivacyLibrary privacy = new IronSourcePrivacy(context);
        if (privacy.isLibraryExists()) {
            privacies.add(privacy);
        }
        // The IronSource result decides whether networks already handled by IronSource mediation
        // are skipped.
        prepareOtherPrivacyLibs(context, privacy.isLibraryExists());
    }

    private void prepareOtherPrivacyLibs(Context context, boolean isIronSourcePresent) {
        for (Adapters adapter : Adapters.values()) {
            // MyTarget bypasses the IronSource skip check and is added whenever its library
            // exists, even if IronSource is present.
            if (adapter == Adapters.MY_TARGET) {
                PrivacyLibrary privacy = createPrivacyLib(adapter.privacyClass, context);
                if (privacy == null) continue;
                if (privacy.isLibraryExists()) {
                    privacies.add(privacy);
                }
                continue;
            }

            // skip adapters that are already covered by an IronSource adapter
            if (isIronSourcePresent && isIronSourceAdapterExists(adapter.name)) {
                MRGSLog.d(TAG + " skip creation PrivacyLibrary " + adapter.privacyClass.getName());
                continue;
            }

            // A null result means construction failed; the failure is already logged, so the
            // adapter is dropped quietly.
            PrivacyLibrary privacy = createPrivacyLib(adapter.privacyClass, context);
            if (privacy != null) {
                if (privacy.isLibraryExists()) {
                    privacies.add(privacy);
                } else {
                    MRGSLog.d(TAG + " " + adapter.name + " not found");
                }
            }
        }
    }

    private PrivacyLibrary createPrivacyLib(Class<? extends BasePrivacy> clazz, Context context) {
        PrivacyLibrary privacy = null;

        try {
            Class<?>[] constructArgs = new Class[]{Context.class};
            Object[] args = new Object[]{context};
            // getDeclaredConstructor also finds the package-private constructors the adapters
            // declare. Any Exception from lookup or construction is caught below and null is
            // returned.
            privacy = (PrivacyLibrary) clazz.getDeclaredConstructor(constructArgs).newInstance(args);
            MRGSLog.d(TAG + " PrivacyLibrary CREATED: " + clazz.getName());
        } catch (Exception e) {
            MRGSLog.error(TAG, e);
        }

        return privacy;
    }

    // Checks whether the IronSource mediation adapter for the given network is present
    private boolean isIronSourceAdapterExists(String name) {
        // For example, "AppLovin" becomes com.ironsource.adapters.applovin.AppLovinAdapter. The
        // package part is lowercased with the English locale so the result does not depend on the
        // device locale.
        String clazz = "com.ironsource.adapters.%s.%sAdapter";
        clazz = String.format(clazz, name.toLowerCase(Locale.ENGLISH), name);

        boolean isExists = MRGSReflection.isClassExists(clazz);
        MRGSLog.d(TAG + " IronSourceAdapter " + (isExists ? " FOUND: " : " NOT FOUND: ") + clazz);

        return isExists;
    }

    public void allowShareData(Context context) {
        MRGSLog.function();

        // The preference is written before any adapter is called and is written even when the list
        // is empty. apply() saves it to disk asynchronously.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("IABUSPrivacy_String", BasePrivacy.OPT_IN)
            .apply();

        for (PrivacyLibrary library : privacies) {
            library.allowShareData();
        }
    }

    public void preventShareData(Context context) {
        MRGSLog.function();

        // Mirrors allowShareData, storing OPT_OUT under the same key before each adapter is told
        // to stop sharing.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit()
            .putString("IABUSPrivacy_String", BasePrivacy.OPT_OUT)
            .apply();

        for (PrivacyLibrary library : privacies) {
            library.preventShareData();
        }
    }
}
