/*
 * Builds one TLS socket factory whose trust manager accepts any certificate chain, then applies it
 * to an HttpsURLConnection together with a host name check that accepts any host. provide must be
 * called first to get an instance. apply changes only the connection it is given, so each
 * connection needs its own call.
 */
package games.my.mrgs.internal.api;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * HTTPS that trusts every certificate and host name, as its name says (for the older devices
 * that lack the MRGS server's root certificate).
 */
public final class NoSslTrustingFactory {
    private final SSLSocketFactory socketFactory;

    private NoSslTrustingFactory(SSLSocketFactory socketFactory) {
        this.socketFactory = socketFactory;
    }

    public static NoSslTrustingFactory provide() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Both check methods return without throwing, which is how a trust manager accepts a
            // chain, so every chain passes.
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, new SecureRandom());
            return new NoSslTrustingFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the connection trust every certificate and host. */
    public void apply(HttpsURLConnection connection) {
        HostnameVerifier anyHost = (host, session) -> true;
        connection.setSSLSocketFactory(socketFactory);
        connection.setHostnameVerifier(anyHost);
    }
}
