/*
 * Calls Google Play services' advertising id lookup through reflection, so the code builds without
 * that library. It returns null when the class is absent or the lookup gives no result; otherwise
 * it reads the id and the tracking flag from the returned object.
 */
package games.my.mrgs.internal.identifier;

import games.my.mrgs.internal.MRGSReflection;

/**
 * The advertising id from Google Play services' AdvertisingIdClient, when the build holds it.
 */
public final class AdvertisingIdClientWrapper implements IdClient {
    private static final String CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private AdvertisingIdClientWrapper() {
    }

    public static IdClient getClient() {
        return new AdvertisingIdClientWrapper();
    }

    @Override
    public Info getInfo(android.content.Context context) {
        if (!MRGSReflection.isClassExists(CLIENT)) {
            return null;
        }
        Object info = MRGSReflection.invokeStaticMethodWithResult(CLIENT, "getAdvertisingIdInfo",
                new Class<?>[]{android.content.Context.class}, context);
        if (info == null) {
            return null;
        }
        Object id = MRGSReflection.invokeDynamicMethod(info, "getId", new Class<?>[0]);
        Object limited = MRGSReflection.invokeDynamicMethod(info, "isLimitAdTrackingEnabled", new Class<?>[0]);
        // Only a Boolean TRUE counts as limited; a null result from the reflective call counts as
        // not limited.
        return new Info((String) id, Boolean.TRUE.equals(limited));
    }
}
