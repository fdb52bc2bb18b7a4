/*
 * Opens each Hessian connection through the standard URL factory, then copies every entry of the
 * header map onto it before returning it.
 */
package com.zalrevex.cloud.base;

import com.caucho.hessian.client.HessianConnection;
import com.caucho.hessian.client.HessianURLConnectionFactory;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * Adds the signed header map to every Hessian connection.
 */
public class ForwardHessianConnectionFactory extends HessianURLConnectionFactory {

	/**
	 * Held by reference, not copied, so later changes by the caller show up on connections opened
	 * afterwards.
	 */
	private Map<String, String> headerParamMap;

	public ForwardHessianConnectionFactory(Map<String, String> headerParamMap) {
		this.headerParamMap = headerParamMap;
	}

	@Override
	public HessianConnection open(URL url) throws IOException {
		HessianConnection conn = super.open(url);
		// A null map throws here, after super.open has already opened the connection.
		for (Map.Entry<String, String> entry : headerParamMap.entrySet()) {
			conn.addHeader(entry.getKey(), entry.getValue());
		}
		return conn;
	}
}
