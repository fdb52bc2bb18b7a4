/*
 * Checks request signatures by rebuilding the expected sign from the request fields and a secret
 * key, then comparing it with signEquals. verifyToken, verifyFpData and verifyFwSms digest
 * concatenated strings with MD5Util.getMD5Str. verifyOrder instead signs with HmacSign.signToHex
 * keyed by secKey. On a mismatch the first three methods log the request's own fields, while
 * verifyFwSms returns false without logging.
 */
package com.zalrevex.cloud.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Md5VerifyUtil {
	private static final Logger logger = LoggerFactory.getLogger(Md5VerifyUtil.class);

	/**
	 * MessageDigest.isEqual compares the UTF-8 bytes without stopping at the first difference, and
	 * a null on either side counts as a mismatch rather than throwing.
	 */
	private static boolean signEquals(String sign, String vSign) {
		return sign != null && vSign != null && MessageDigest.isEqual(
				sign.getBytes(StandardCharsets.UTF_8), vSign.getBytes(StandardCharsets.UTF_8));
	}

	public static boolean verifyToken(String merchantCode, String tokenId,
			String sign, String secKey) {
				String source = merchantCode + tokenId + secKey;
				String vSign = MD5Util.getMD5Str(source);
				boolean ret = signEquals(sign, vSign);
				if(!ret){
					// source contains secKey and vSign is the valid sign, so neither is logged
					logger.error("verifyToken() merchantCode=" + merchantCode + ",tokenId=" + tokenId + ",sign=" + sign);
				}
				return ret;
			}

	public static boolean verifyOrder(String merchantCode, String serviceName, String timeStamp,
			String sign, String secKey) {
				String source = merchantCode + serviceName + timeStamp;
				String vSign = HmacSign.signToHex(source, secKey);
				boolean ret = signEquals(sign, vSign);
				if(!ret){
					logger.error("verifyOrder() source=" + source + ",sign=" + sign);
				}
				return ret;
			}

	public static boolean verifyFpData(String merchantCode, String tokenId, String df,
			String localIp, String referrer, String debugInfo, String sign, String secKey) {
				String tokenSource = merchantCode + tokenId + secKey;
				String tokenSign = MD5Util.getMD5Str(tokenSource);
				// The second digest covers the token sign from the line above rather than secKey
				// itself, so verifyFpData expects the same token sign that verifyToken checks.
				String source = merchantCode + localIp + referrer+debugInfo + tokenSign+df;
				String vSign = MD5Util.getMD5Str(source);
				boolean ret = signEquals(sign, vSign);
				if(!ret){
					// source holds a sign made with secKey and vSign is the valid sign, so only the request's own parts are logged
					logger.error("verifyFpData() merchantCode=" + merchantCode + ",tokenId=" + tokenId + ",df=" + df + ",localIp=" + localIp
							+ ",referrer=" + referrer + ",debugInfo=" + debugInfo + ",sign=" + sign);
				}
				return ret;
			}
	
	//(merchant_code) + (key) + (time) + (token) + (phone)
	public static boolean verifyFwSms(String merchantCode, String phone, String token, 
            String time, String sign , String secKey) {
            	// Unlike the other checks, a null time or sign returns false at once, while a null
            	// token or phone is simply left out of the source.
            	if(time == null || sign == null){
            		return false;
            	}
            	String source = merchantCode + secKey + time;
            	if(token != null){
            		source += token;
            	}
            	if(phone != null){
            		source += phone;
            	}
            	String vSign = MD5Util.getMD5Str(source);
            	return signEquals(sign, vSign);
            }
	
	
}
