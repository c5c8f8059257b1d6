/*
 * Builds the signed URL that opens the billing web page, and looks up the MyGames access token
 * when the authentication module is on the classpath. buildBillingUrl takes the market URL from
 * the extras bundle and keeps that URL's query parameters. It adds app, user and platform values,
 * any non-empty optional extras and a Unix timestamp. It then formats them and appends an MD5 hash
 * of the formatted query joined with two secrets.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.Map;

public final class MyGamesBillingUrls {

    /**
     * Loaded by name through reflection; when the class is absent, getAuthToken returns null
     * instead of failing.
     */
    private static final String CREDENTIALS_PROVIDER_CLASS = "games.my.mrgs.authentication.internal.CredentialsProvider";

    private static final String NETWORK_KEY = "network";
    private static final String TOKEN_KEY = "token";
    private static final String NETWORK_NAME = "mygames";

    /** Looks up the MyGames token through the authentication module, if it is present. */
    @Nullable
    public static String getAuthToken() {
        try {
            if (!MRGSReflection.isClassExists(CREDENTIALS_PROVIDER_CLASS)) {
                return null;
            }

            // The instance created by reflection is cast without a check; a wrong shape or any
            // other failure is swallowed by the catch below and yields null.
            Provider<List<Map<String, String>>> provider = (Provider<List<Map<String, String>>>) MRGSReflection
                    .createDeclaredInstance(CREDENTIALS_PROVIDER_CLASS).getOriginalInstance();
            if (provider != null) {
                List<Map<String, String>> dataList = provider.get();
                // Returns the token of the first entry whose network is mygames; later matches are
                // ignored.
                for (Map<String, String> data : dataList) {
                    String network = data.get(NETWORK_KEY);
                    if (NETWORK_NAME.equals(network)) {
                        return data.get(TOKEN_KEY);
                    }
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    static String buildBillingUrl(Bundle params) {

        String url = params.getString(MyGamesBillingActivity.EXTRA_MARKET_URL);
        String appId = params.getString(MyGamesBillingActivity.EXTRA_APP_ID);
        String userId = params.getString(MyGamesBillingActivity.EXTRA_USER_ID);
        String developerPayload = params.getString(MyGamesBillingActivity.EXTRA_DEVELOPER_PAYLOAD);
        String mygamesAuthToken = params.getString(MyGamesBillingActivity.EXTRA_AUTH_TOKEN);
        String deviceId = params.getString(MyGamesBillingActivity.EXTRA_DEVICE_ID);
        String country = params.getString(MyGamesBillingActivity.EXTRA_COUNTRY);
        String language = params.getString(MyGamesBillingActivity.EXTRA_LANGUAGE);
        String appVersion = params.getString(MyGamesBillingActivity.EXTRA_APP_VERSION_NAME);
        String appBuild = params.getString(MyGamesBillingActivity.EXTRA_APP_VERSION_CODE);
        String appsflyerId = params.getString(MyGamesBillingActivity.EXTRA_APPSFLYER_ID);
        String promoCode = params.getString(MyGamesBillingActivity.EXTRA_PROMO_CODE);

        Uri uri = Uri.parse(url);

        MRGSMap queryParams = new MRGSMap();
        // Existing query parameters go into the map because the query string is rebuilt from it;
        // for a repeated name, getQueryParameter gives only the first value.
        for (String parameterName : uri.getQueryParameterNames()) {
            queryParams.put(parameterName, uri.getQueryParameter(parameterName));
        }

        queryParams.put("appId", appId);
        queryParams.put("userId", userId);
        queryParams.put("platform", "Android");

        // Optional values are added only when non-empty, so missing extras leave no empty
        // parameters in the signed query.
        if (MRGSStringUtils.isNotEmpty(developerPayload)) {
            queryParams.put("developerPayload", developerPayload);
        }
        if (MRGSStringUtils.isNotEmpty(mygamesAuthToken)) {
            queryParams.put("mygamesAccessToken", mygamesAuthToken);
        }
        if (MRGSStringUtils.isNotEmpty(deviceId)) {
            queryParams.put("deviceId", deviceId);
        }
        if (MRGSStringUtils.isNotEmpty(country)) {
            queryParams.put("country", country);
        }
        if (MRGSStringUtils.isNotEmpty(language)) {
            queryParams.put("language", language);
        }
        if (MRGSStringUtils.isNotEmpty(appVersion)) {
            queryParams.put("appVersion", appVersion);
        }
        if (MRGSStringUtils.isNotEmpty(appBuild)) {
            queryParams.put("appBuild", appBuild);
        }
        if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
            queryParams.put("appsflyerId", appsflyerId);
        }
        if (MRGSStringUtils.isNotEmpty(promoCode)) {
            queryParams.put("promocode", promoCode);
        }

        queryParams.put("t", MRGS.timeUnix());

        String requestParams = MRGS.formatForHTTP(queryParams, null);
        String hash = signQuery(requestParams);
        // Everything after the first ? of the original URL is replaced by the rebuilt query.
        // Example: base?x=1 becomes base?<formatted params, x included>&hash=<md5>; the hash is
        // appended after signing and is not part of the signed text.
        return url.split("\\?")[0] + "?" + requestParams + "&hash=" + hash;
    }

    /**
     * The signed text is the formatted query, the key string from MRGSDefine and the app secret,
     * joined by ampersands in that order.
     */
    private static String signQuery(String requestParams) {
        String keys = MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT);
        String appSecret = MRGSApplication.getInstance().getAppSecret();
        String hash = MRGS.md5(
                String.format("%s&%s&%s", requestParams, keys, appSecret)
        );
        return hash;
    }
}
