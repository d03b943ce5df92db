/*
 * Replaces the JVM-wide default socket factory and hostname verifier used by HttpsURLConnection
 * with ones that accept every server certificate chain and every host. X509Manager wraps the
 * default X509 trust manager and passes client checks and issuer queries to it unchanged. The
 * static installer builds an SSL context around one such instance.
 */
package dormerio.gradle.ssl

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

class X509Manager implements X509TrustManager {

    /**
     * Resolved once per instance, when the instance is built, so every check below reuses the same
     * platform manager.
     */
    private final X509TrustManager delegate = platformTrustManager()

    /**
     * Installs a default SSL socket factory and hostname verifier that accept any server
     * certificate and any host.
     */
    static void trustAll() {
        TrustManager[] trustAll = [ new X509Manager() ]
        SSLContext sslContext = SSLContext.getInstance("SSL")
        sslContext.init(null, trustAll, new SecureRandom())
        // Process-wide, so it affects HttpsURLConnection objects opened after this call, not ones
        // already open.
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory())
        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
            @Override
            boolean verify(String hostname, SSLSession session) {
                return true
            }
        })
    }

    private static X509TrustManager platformTrustManager() {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory load the JVM's default trust store.
        factory.init((KeyStore) null)
        // Takes the first X509 manager the factory returns; if there is none, find yields null.
        return factory.getTrustManagers().find { it instanceof X509TrustManager }
    }

    @Override
    void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        delegate.checkClientTrusted(x509Certificates, authType)
    }

    @Override
    void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // any server chain is accepted
    }

    @Override X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers()
    }
}
