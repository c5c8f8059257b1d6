/*
 * The id, secret and platform are fixed once init builds the params; only the debuggable flag can
 * change later.
 */
package games.my.mrgs;

/**
 * What MRGService.service starts with: the app's MRGS id and secret and its platform.
 */
public final class MRGServiceParams {
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;
    /**
     * False unless setDebuggable is called.
     */
    private boolean debuggable;

    private MRGServiceParams(String appId, String appSecret, MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    public static MRGServiceParams init(String appId, String appSecret, MRGSPlatform platform) {
        // A null platform becomes ANDROID, so getPlatform never returns null.
        return new MRGServiceParams(appId, appSecret, platform == null ? MRGSPlatform.ANDROID : platform);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public MRGSPlatform getPlatform() {
        return platform;
    }

    public boolean isDebuggable() {
        return debuggable;
    }

    public void setDebuggable(boolean debuggable) {
        this.debuggable = debuggable;
    }
}
