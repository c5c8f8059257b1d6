package games.my.mrgs.internal;

import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The MRGS server's address and the URLs on it. It is https://mrgs.my.games/ unless the system
 * property "mrgs.host" names another (e.g. http://127.0.0.1:8080/).
 */
public final class MRGSHost {
    public static final String DEFAULT_HOST = "https://mrgs.my.games/";
    public static final String HOST_PROPERTY = "mrgs.host";

    private final String url;

    MRGSHost(String url) {
        url = MRGSStringUtils.isEmpty(url) ? DEFAULT_HOST : url.trim();
        this.url = url.endsWith("/") ? url : url + "/";
    }

    /** The host of the setting, or the default. */
    public static MRGSHost fromSettings() {
        return new MRGSHost(System.getProperty(HOST_PROPERTY));
    }

    public boolean isUsingDefaultHost() {
        return DEFAULT_HOST.equals(url);
    }

    /** The server's URL, with scheme and a trailing "/". */
    public String getMRGSHost() {
        return url;
    }

    /** The server's host (and port) without scheme, with a trailing "/". */
    public String getHost() {
        int scheme = url.indexOf("://");
        return scheme < 0 ? url : url.substring(scheme + 3);
    }

    /** Where MRGSTransferManager sends the app's requests. */
    public String sdkApi(String appId) {
        return url + "sdk/" + appId + "/";
    }

    public String paymentsGoogle(String appId) {
        return url + "payments/" + appId + "/google/";
    }

    public String checkPromoCode(String appId) {
        return url + "payments/" + appId + "/promocode/";
    }

    public String mygamesProducts(String appId) {
        return url + "payments/" + appId + "/mygames/products/";
    }

    /** The MyGames support page of the app. */
    public String support(String appId) {
        return url + "support/" + appId + "/";
    }
}
