/*
 * Creates one SSLContext at class load from the default TrustManagerFactory and hands its socket
 * factory to OkHttp clients. configureClient copies the given client through newBuilder, so the
 * caller's client is left unchanged and the returned one keeps its other settings.
 */
package es.zaltaren.sdk.communication.ssl;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

// Builds clients that validate certificates with the platform's default trust store
public class TrustAllSsl {
    private static final String TAG = TrustAllSsl.class.getSimpleName();
    private static final TrustManager[] trustManagers;
    private static final SSLContext sslContext;
    private static final SSLSocketFactory socketFactory;

    static {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            trustManagers = factory.getTrustManagers();
            sslContext = SSLContext.getInstance("SSL");
            // No key managers are given, so the context offers no client certificate.
            sslContext.init(null, trustManagers, new SecureRandom());
        } catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
            // A missing algorithm or a failed init becomes an unchecked exception, so the class
            // fails to load.
            throw new RuntimeException(e);
        }
        socketFactory = sslContext.getSocketFactory();
    }

    public static OkHttpClient configureClient(OkHttpClient client) {
        OkHttpClient.Builder builder = client.newBuilder();
        // Assumes the first trust manager is an X509TrustManager, and this cast throws
        // ClassCastException otherwise.
        builder.sslSocketFactory(socketFactory, (X509TrustManager) trustManagers[0]);
        return builder.build();
    }
}
