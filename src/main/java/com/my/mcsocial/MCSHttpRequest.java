package com.my.mcsocial;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Blocking HTTP requests of the OAuth dialogs; run them off the UI thread.
 */
class MCSHttpRequest {

    /**
     * Posts a form and returns the response body. A status other than 2xx throws, with the body
     * in the message.
     *
     * @param authHeader the Authorization header, or null for none
     */
    static String post(String url, String formBody, String authHeader) throws IOException {
        // The setting mcsocial.auth.url sends the request for https://HOST/PATH to <setting>/HOST/PATH.
        String base = System.getProperty("mcsocial.auth.url");
        if (base != null) url = base + "/" + url.substring(url.indexOf("://") + 3);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            if (authHeader != null) connection.setRequestProperty("Authorization", authHeader);
            OutputStream out = connection.getOutputStream();
            out.write(formBody.getBytes("UTF-8"));
            out.close();
            int status = connection.getResponseCode();
            boolean ok = status / 100 == 2;
            String body = read(ok ? connection.getInputStream() : connection.getErrorStream());
            if (!ok) throw new IOException("HTTP " + status + ": " + body);
            return body;
        } finally {
            connection.disconnect();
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
