package com.zalrevex.cloud.base;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that does not validate certificate chains, used by RemoteApiFactory for https.
 */
public class TrustManagerImp implements X509TrustManager {

	public static final HostnameVerifier hv = (hostname, session) -> true;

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
}
