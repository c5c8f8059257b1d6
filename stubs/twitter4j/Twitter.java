// Stand-in for twitter4j (Twitter's service can't be reached here): the OAuth 1.0a sign-in calls.
// They go to Twitter's OAuth URLs, or, with the setting mcsocial.auth.url, to the local sign-in
// stand-in server at <setting>/api.twitter.com/oauth/...; requests are not signed.
package twitter4j;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;

/**
 * Runs the two OAuth 1.0a token steps as plain form POSTs and keeps the last request token for the
 * access-token step; there is no REST API and no signing, unlike twitter4j, which signs each
 * request with the consumer secret.
 */
public class Twitter {
    private static final String OAUTH_URL = "https://api.twitter.com/oauth/";

    private final Configuration configuration;
    private RequestToken requestToken;

    Twitter(Configuration configuration) {
        this.configuration = configuration;
    }

    public RequestToken getOAuthRequestToken(String callbackURL) throws TwitterException {
        Map<String, String> answer = post("request_token", "oauth_callback=" + encode(callbackURL));
        requestToken = new RequestToken(answer.get("oauth_token"), answer.get("oauth_token_secret"));
        return requestToken;
    }

    /** Trades the request token that this client got last, with the user's verifier, for an access token. */
    public AccessToken getOAuthAccessToken(String oauthVerifier) throws TwitterException {
        if (requestToken == null)
            throw new IllegalStateException("No request token");
        Map<String, String> answer = post("access_token", "oauth_token=" + encode(requestToken.getToken())
                + "&oauth_verifier=" + encode(oauthVerifier));
        return new AccessToken(answer.get("oauth_token"), answer.get("oauth_token_secret"),
                Long.parseLong(answer.get("user_id")), answer.get("screen_name"));
    }

    private Map<String, String> post(String endpoint, String form) throws TwitterException {
        String url = OAUTH_URL + endpoint;
        String base = System.getProperty("mcsocial.auth.url");
        if (base != null) url = base + "/" + url.substring(url.indexOf("://") + 3);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                // The consumer key is sent as a form field, where twitter4j puts it in a signed
                // Authorization header.
                out.write(("oauth_consumer_key=" + encode(configuration.getOAuthConsumerKey()) + "&" + form).getBytes("UTF-8"));
                out.close();
                int status = connection.getResponseCode();
                String body = read(status == 200 ? connection.getInputStream() : connection.getErrorStream());
                if (status != 200)
                    throw new TwitterException(body, status);
                Map<String, String> answer = new HashMap<>();
                for (String pair : body.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) answer.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                return answer;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new TwitterException(e.toString(), -1);
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return out.toString("UTF-8");
    }
}
