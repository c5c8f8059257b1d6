/*
 * Holds the app's MRGS id and secret in one shared instance, filled by setApplication, and reads
 * the package name, version name and version code through the context from
 * MRGService.getAppContext. Until that context exists, the package getters give null or "".
 */
package games.my.mrgs;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The app as MRGS knows it: its MRGS id and secret (from MRGService.service) and its package.
 */
public final class MRGSApplication {
    private static final MRGSApplication INSTANCE = new MRGSApplication();

    /**
     * Volatile so that an id and secret set on one thread are seen on any other without locking;
     * both stay null until setApplication runs.
     */
    private volatile String appId;
    private volatile String appSecret;

    private MRGSApplication() {
    }

    public static MRGSApplication getInstance() {
        return INSTANCE;
    }

    /** Set by MRGService.service. */
    public void setApplication(String appId, String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public String getApplicationBundleName() {
        Context context = MRGService.getAppContext();
        return context == null ? null : context.getPackageName();
    }

    /** The version name, "" when unknown. */
    public String getApplicationVersion() {
        PackageInfo info = packageInfo();
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /** The version code, "" when unknown. */
    public String getApplicationBuild() {
        PackageInfo info = packageInfo();
        // The version code as decimal text, e.g. 42 gives "42".
        return info == null ? "" : String.valueOf(info.getLongVersionCode());
    }

    private PackageInfo packageInfo() {
        Context context = MRGService.getAppContext();
        // Any failure of the package lookup ends as null, which the two version getters turn into
        // "".
        try {
            return context == null ? null : context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}
