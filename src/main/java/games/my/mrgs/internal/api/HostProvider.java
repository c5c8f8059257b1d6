package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGS;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The MRGS server for the HTTP clients: which URLs go to it, and how a request to it is signed.
 * A signed URL gets "app_id" and "t" (seconds) at the end of its query, then "hash": the MD5 of
 * query, body (when there is one), MRGSDefine.SERVER_ENCRYPT and the app's secret, joined by "&".
 */
public final class HostProvider {
    private static final HostProvider INSTANCE = new HostProvider();

    private HostProvider() {
    }

    public static HostProvider getInstance() {
        return INSTANCE;
    }

    public MRGSHost getHost() {
        return MRGServiceImpl.getInstance().getHost();
    }

    public boolean isMRGSHost(String url) {
        return url != null && url.startsWith(getHost().getMRGSHost());
    }

    /** The url, signed when it goes to the MRGS server and the app's secret is known. */
    public String sign(String url, String body) {
        MRGSApplication app = MRGSApplication.getInstance();
        if (!isMRGSHost(url) || MRGSStringUtils.isEmpty(app.getAppSecret())) {
            return url;
        }
        int q = url.indexOf('?');
        String query = q < 0 ? "" : url.substring(q + 1);
        query += (query.isEmpty() ? "" : "&") + "app_id=" + app.getAppId() + "&t=" + MRGS.timeUnix();
        return (q < 0 ? url : url.substring(0, q)) + "?" + query + "&hash=" + signature(query, body, app.getAppSecret());
    }

    public static String signature(String query, String body, String secret) {
        String key = MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT);
        return MRGS.md5(query + (MRGSStringUtils.isEmpty(body) ? "" : "&" + body) + "&" + key + "&" + secret);
    }
}
