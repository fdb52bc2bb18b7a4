/*
 * Computes HMAC-SHA256 over the UTF-8 bytes of data, keyed by the UTF-8 bytes of key, and renders
 * it as hex; MD5Util reuses toHex.
 */
package com.zalrevex.cloud.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HmacSign {
	private static final Logger logger = LoggerFactory.getLogger(HmacSign.class);

	/** Lower-case hex HmacSHA256. */
	public static String signToHex(String data, String key) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			return toHex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			logger.error("signToHex() e=" + e.toString());
			// Null on any failure, including a null data or key, whose NullPointerException is
			// caught here.
			return null;
		}
	}

	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// A 32-byte digest yields 64 characters; the mask keeps byte -1 as ff.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
