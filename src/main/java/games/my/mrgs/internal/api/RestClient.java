/*
 * Sends one HTTP request per call over HttpURLConnection and returns its status, message and body
 * as an HttpResponse. newCall hands this client and the request to a new Call. send does the work:
 * it signs the URL through HostProvider using the body text, applies the client's fixed timeouts,
 * the headers and the body, reads the answer, and disconnects whether or not an IOException
 * occurs.
 */
package games.my.mrgs.internal.api;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends HTTP requests (HttpURLConnection); those to the MRGS server are signed (HostProvider).
 */
public final class RestClient {
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    public RestClient(int connectTimeoutMs, int readTimeoutMs) {
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    public Call newCall(HttpRequest request) {
        return new Call(this, request);
    }

    HttpResponse send(HttpRequest request) throws IOException {
        // The body text is read once, so the same string is used for the signature and for the
        // bytes written.
        String body = request.body() == null ? null : request.body().content();
        String url = HostProvider.getInstance().sign(request.url(), body);
        MRGSLog.vp("HTTP " + request.method() + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setRequestMethod(request.method());
            for (Map.Entry<String, String> header : request.headers().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Only a request with a body turns on output and sets Content-Type, and that value
            // replaces any Content-Type set among the headers above.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", String.valueOf(request.body().contentType()));
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int code = connection.getResponseCode();
            // For 4xx and 5xx codes the body is in the error stream; a null error stream (no body)
            // becomes an empty body string.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(code, connection.getResponseMessage(), in == null ? "" : MRGSStreamUtils.streamToString(in));
        } finally {
            // Runs both after a response and after any failure, releasing the connection.
            connection.disconnect();
        }
    }
}
