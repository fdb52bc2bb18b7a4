/*
 * Hashes a string's UTF-8 bytes with MD5 and formats the 16-byte digest as 32 hex characters
 * through HmacSign.toHex, which is package-private, so both classes must share a package.
 */
package com.zalrevex.cloud.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MD5Util {
	private static final Logger logger = LoggerFactory.getLogger(MD5Util.class);

	/** Lower-case hex MD5 of the UTF-8 bytes. */
	public static String getMD5Str(String source) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return HmacSign.toHex(md.digest(source.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			logger.error("getMD5Str() e=" + e.toString());
			// A null source also ends here, logged, with null returned.
			return null;
		}
	}
}
