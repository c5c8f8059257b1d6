/*
 * Sends the two COPPA form requests synchronously and turns each reply into JSON for the callback.
 * Both public methods build a URL-encoded form, hand it to post, and parse the text it returns.
 * Any exception from the network, a bad status or bad JSON goes to onFailure instead of being
 * thrown. An exception thrown inside onSuccess is caught by the same block and also reaches
 * onFailure.
 */
package games.my.mrgs.coppa.internal.api;

import android.net.Uri;
import android.text.TextUtils;

import games.my.mrgs.MRGS;
import games.my.mrgs.coppa.internal.AppIdProvider;
import games.my.mrgs.coppa.internal.AppSecretProvider;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HostProvider;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The COPPA requests: form POSTs to MRGSHost's coppa/APP_ID/email/ and coppa/APP_ID/check/, signed
 * with the COPPA app id and secret (not the MRGS app's, so not through RestClient); the check's
 * answer holds the emails' statuses under "emails". Runs on the calling thread (CoppaIml calls it
 * in the background).
 */
public final class CoppaApiImpl implements CoppaApi {
    /**
     * Read through providers on each request, so post uses the id and secret current at the moment
     * it runs.
     */
    private final AppIdProvider appId;
    private final AppSecretProvider appSecret;
    private final MRGSHost host;

    public CoppaApiImpl(AppIdProvider appId, AppSecretProvider appSecret, MRGSHost host) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.host = host;
    }

    @Override
    public void createEmail(String email, String birthdayPosix, Callback<JSONObject> callback) {
        try {
            String body = post("email", "email=" + Uri.encode(email) + "&birthday=" + Uri.encode(birthdayPosix));
            callback.onSuccess(new JSONObject(body));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    @Override
    public void checkEmail(List<String> emails, Callback<JSONArray> callback) {
        try {
            // The emails are joined with commas into one form field and then encoded as a single
            // value.
            String body = post("check", "emails=" + Uri.encode(TextUtils.join(",", emails)));
            // Only the "emails" array of the reply is passed on; a reply without it throws
            // JSONException, which lands in onFailure.
            callback.onSuccess(new JSONObject(body).getJSONArray("emails"));
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private String post(String request, String form) throws IOException {
        // The signature is computed from this query, the form body and the secret, so both strings
        // must be final before the URL is built.
        String query = "app_id=" + appId.get() + "&t=" + MRGS.timeUnix();
        String url = host.getMRGSHost() + "coppa/" + appId.get() + "/" + request + "/?" + query
                + "&hash=" + HostProvider.signature(query, form, appSecret.get());
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // HttpURLConnection's getInputStream throws for codes of 400 and above, so the body of
            // an error reply is read from the error stream instead, which may be null.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String body = in == null ? "" : MRGSStreamUtils.streamToString(in);
            // Codes of 300 and above end as an IOException carrying the code and body; for a 403
            // the message starts with "HTTP 403".
            if (code >= 300) {
                throw new IOException("HTTP " + code + " " + body);
            }
            return body;
        } finally {
            // Runs even when writing or reading throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }
}
