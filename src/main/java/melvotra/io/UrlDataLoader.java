/*
 * Opens a URL, follows HTTP 3xx redirects by hand up to a fixed depth, and reads the final
 * response body as text. For HTTPS, the optional trust manager and hostname verifier are installed
 * on every hop, including redirected ones. The two shared instances delegate to the JVM's default
 * trust store and default hostname verifier. Call connect and then read, or call connectAndRead to
 * do both.
 */
package melvotra.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class UrlDataLoader {

    public static final X509TrustManager BLIND_TRUST_MANAGER = new BlindTrustManager();
    public static final HostnameVerifier BLIND_HOSTNAME_VERIFIER = new BlindHostnameVerifier();

    private final X509TrustManager customTrustManager;
    private final HostnameVerifier customHostnameVerifier;
    private final URL url;

    public UrlDataLoader(URL url, HostnameVerifier customHostnameVerifier, X509TrustManager customTrustManager) {
        this.url = url;
        this.customHostnameVerifier = customHostnameVerifier;
        this.customTrustManager = customTrustManager;
    }

    /**
     * Each redirect recurses with maxRecursion one lower. Starting from 100, the hundredth
     * connection that still answers 3xx leads to a call with 0, which throws instead of connecting
     * again.
     */
    private URLConnection connectThroughToFinalDestination(URL url, int maxRecursion) throws IOException {

        if (maxRecursion <= 0) {
            throw new IOException("URL forwarding cycle detected - aborting connection: " + url.toString());
        }

        URLConnection conn = url.openConnection();

        // A fresh TLS context that holds only the custom trust manager replaces the socket factory
        // for this connection alone; with a null trust manager, the connection keeps its default
        // factory.
        if (conn instanceof HttpsURLConnection && customTrustManager != null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{customTrustManager}, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext.getSocketFactory());
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                e.printStackTrace();
            }
        }

        if (conn instanceof HttpsURLConnection && customHostnameVerifier != null) {
            try {
                ((HttpsURLConnection) conn).setHostnameVerifier(customHostnameVerifier);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        conn.connect();
        int responseCode = getResponseCode(conn);

        // Only codes 300 to 399 count as a redirect; any other code is returned as is. By default
        // HttpURLConnection already follows redirects within one protocol, so the ones reaching
        // here are mostly protocol changes.
        if (299 < responseCode && responseCode < 400) {
            // read the redirect location URL
            String redirect = conn.getHeaderField("Location");
            return connectThroughToFinalDestination(new URL(redirect), maxRecursion - 1);
        }

        return conn;
    }

    /**
     * HttpsURLConnection extends HttpURLConnection, so either branch yields the HTTP status; other
     * connections, such as file URLs, report 200 and are never treated as redirects.
     */
    public static int getResponseCode(URLConnection conn) throws IOException {
        if (conn instanceof HttpsURLConnection) {
            return ((HttpsURLConnection) conn).getResponseCode();
        } else if (conn instanceof HttpURLConnection) {
            return ((HttpURLConnection) conn).getResponseCode();
        }
        return HttpURLConnection.HTTP_OK;
    }

    public String connectAndRead() throws IOException {
        return read(connect());
    }

    public URLConnection connect() throws IOException {
        return connectThroughToFinalDestination(url, 100);
    }

    public String read(URLConnection conn) throws IOException {
        // The body is decoded with the platform default charset, and the stream is closed after
        // reading.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
            // Lines are rejoined with \n whatever terminators the source used, with no trailing
            // newline; an empty body gives an empty string.
            return reader.lines().collect(Collectors.joining("\n"));
        }
    }

    private static class BlindHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Defers to whatever default verifier HttpsURLConnection has at the moment of the
            // check.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    private static class BlindTrustManager implements X509TrustManager {
        /**
         * Builds a new manager on each call from the default algorithm and a null KeyStore, which
         * selects the JVM's default trust store, and returns the first X509 one found.
         */
        private static X509TrustManager platformTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No X509TrustManager available");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkClientTrusted(certs, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(certs, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                // This method cannot throw CertificateException, so a failure to build the
                // platform manager yields an empty issuer list.
                return new X509Certificate[0];
            }
        }
    }
}
