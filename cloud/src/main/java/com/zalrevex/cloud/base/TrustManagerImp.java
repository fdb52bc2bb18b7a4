/*
 * Wraps the platform's default X509 trust manager and passes every check straight to it, so a
 * chain is accepted or rejected exactly as the default would do. hv holds the default hostname
 * verifier as it was when the class loaded.
 */
package com.zalrevex.cloud.base;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager used by RemoteApiFactory for https: checks certificate chains against the JDK's
 * default trust store, and host names with the JDK's default verifier.
 */
public class TrustManagerImp implements X509TrustManager {

	/**
	 * Read once when the class loads, so a default set later is not seen here.
	 */
	public static final HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();

	private final X509TrustManager trustManager;

	public TrustManagerImp() throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory fall back to the JDK's default trust store.
		tmf.init((KeyStore) null);
		// The cast assumes the first manager is an X509TrustManager; if it is not, or the
		// algorithm is unavailable, the constructor throws.
		trustManager = (X509TrustManager) tmf.getTrustManagers()[0];
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
