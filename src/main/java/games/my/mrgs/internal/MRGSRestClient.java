/*
 * Makes a single blocking HTTP request to one URL and keeps its status and body on the client for
 * the caller to read afterwards. Execute signs the URL through HostProvider, applies the optional
 * SSL factory and the two time-outs, then sends GET or an empty-bodied POST. The getters only make
 * sense after Execute has returned.
 */
package games.my.mrgs.internal;

import games.my.mrgs.internal.api.HostProvider;
import games.my.mrgs.internal.api.NoSslTrustingFactory;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * One blocking HTTP call to a URL, whose answer is then read from it. Calls to the MRGS server are
 * signed (HostProvider).
 */
public final class MRGSRestClient {
    public enum RequestMethod {
        GET,
        POST
    }

    private final String url;
    private final NoSslTrustingFactory sslFactory;
    private final HostProvider hostProvider;
    /**
     * Both time-outs default to 30 seconds; set them before Execute.
     */
    private int connectionTimeout = 30000;
    private int socketTimeout = 30000;
    /**
     * The next three fields hold the outcome of the last Execute.
     */
    private int responseCode;
    private String response;
    private boolean timeout;

    public MRGSRestClient(String url, NoSslTrustingFactory sslFactory, HostProvider hostProvider) {
        this.url = url;
        this.sslFactory = sslFactory;
        this.hostProvider = hostProvider;
    }

    public void setConnectionTimeout(int milliseconds) {
        connectionTimeout = milliseconds;
    }

    public void setSocketTimeout(int milliseconds) {
        socketTimeout = milliseconds;
    }

    /** Sends the request; a time-out sets isTimeout, other failures throw. */
    public void Execute(RequestMethod method) throws Exception {
        // Signed with a null body, so the hash covers the query alone; URLs off the MRGS host, or
        // with no app secret known, go out unchanged.
        HttpURLConnection connection = (HttpURLConnection) new URL(hostProvider.sign(url, null)).openConnection();
        try {
            if (connection instanceof HttpsURLConnection && sslFactory != null) {
                sslFactory.apply((HttpsURLConnection) connection);
            }
            connection.setConnectTimeout(connectionTimeout);
            connection.setReadTimeout(socketTimeout);
            connection.setRequestMethod(method.name());
            if (method == RequestMethod.POST) {
                connection.setDoOutput(true);
                // Opening and closing the output stream sends a POST with an empty body.
                connection.getOutputStream().close();
            }
            responseCode = connection.getResponseCode();
            // A status of 400 or more has its body on the error stream: a 404 page is read from
            // there, and a missing stream gives "".
            InputStream in = responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response = in == null ? "" : MRGSStreamUtils.streamToString(in);
        } catch (SocketTimeoutException e) {
            // Only read and connect time-outs are caught here; on a time-out responseCode and
            // response keep their earlier values (0 and null on a fresh client).
            timeout = true;
        } finally {
            // Releases the connection whether the call succeeded, timed out or threw.
            connection.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponse() {
        return response;
    }

    public boolean isTimeout() {
        return timeout;
    }
}
