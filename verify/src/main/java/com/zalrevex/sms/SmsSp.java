/*
 * Posts one SMS to a single provider's HTTP gateway, using account, password and url taken from
 * the merchant's settings held by SmsInit. Template sending fills placeholders first and then goes
 * through the same plain send. Every failure before or during the request comes back as a JSON
 * result with ret -1 rather than an exception.
 */
package com.zalrevex.sms;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalrevex.sms.init.SmsInit;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an SMS through one provider.
 */
public class SmsSp {

	private static final Logger logger = LoggerFactory.getLogger(SmsSp.class);

	/**
	 * Milliseconds, applied separately to connecting and to reading the reply.
	 */
	private static final int timeout = 10000;

	/** The gateway's JSON (ret 0 = sent) with spCode added. */
	public static JSONObject sendSms(String merchantCode, String spCode, String phone, String msg) {
		JSONObject smsConfig = SmsInit.getSmsConfig(merchantCode);
		// A provider's settings are the object stored under its spCode inside the merchant's
		// config, beside keys such as "route".
		JSONObject sp = (smsConfig != null && spCode != null) ? smsConfig.getJSONObject(spCode) : null;
		if (sp == null) {
			return fail(spCode, "no sms provider merchantCode=" + merchantCode + ",spCode=" + spCode);
		}
		try {
			// A null account, password, phone or msg is sent as an empty field.
			String form = "account=" + encode(sp.getString("account")) + "&password=" + encode(sp.getString("password"))
					+ "&phone=" + encode(phone) + "&msg=" + encode(msg);
			HttpURLConnection conn = (HttpURLConnection) new URL(sp.getString("url")).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = conn.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
				// The "\\A" delimiter makes the Scanner return the whole reply body as one token,
				// which must be a JSON object.
				JSONObject ret = JSON.parseObject(scanner.useDelimiter("\\A").next());
				// The provider code is added to the result so a caller routing across providers
				// can tell which one answered.
				ret.put("spCode", spCode);
				return ret;
			}
		} catch (Exception e) {
			// Network, HTTP and parse errors all end here. The log names the merchant, provider
			// and url but not the form.
			logger.error("sendSms() " + merchantCode + "->" + spCode + ",url=" + sp.getString("url") + " e=" + e.toString());
			return fail(spCode, "send error " + e.toString());
		}
	}

	/** Replaces each ${name} of the template from templateJson, then sends. */
	public static JSONObject sendTpSms(String merchantCode, String spCode, String phone, String templateId,
			String templateJson) {
		JSONObject smsTemplate = SmsInit.getSmsTemplate(merchantCode);
		String msg = (smsTemplate != null && templateId != null) ? smsTemplate.getString(templateId) : null;
		if (msg == null) {
			return fail(spCode, "no template merchantCode=" + merchantCode + ",templateId=" + templateId);
		}
		try {
			// A null or empty templateJson leaves every placeholder in the message untouched.
			JSONObject params = (templateJson != null && !"".equals(templateJson)) ? JSON.parseObject(templateJson) : null;
			if (params != null) {
				for (String key : params.keySet()) {
					// Each key replaces every "${key}" occurrence. With
					// {"code":"4321","minutes":5}, "${code}" becomes "4321" and "${minutes}"
					// becomes "5". A key whose value is null makes replace throw, which is
					// reported as a templateJson error.
					msg = msg.replace("${" + key + "}", params.getString(key));
				}
			}
		} catch (Exception e) {
			return fail(spCode, "templateJson error " + e.toString());
		}
		return sendSms(merchantCode, spCode, phone, msg);
	}

	/**
	 * The result shape shared with gateway replies: ret, msg and spCode, where ret is always -1.
	 */
	static JSONObject fail(String spCode, String msg) {
		JSONObject ret = new JSONObject();
		ret.put("ret", -1);
		ret.put("msg", msg);
		ret.put("spCode", spCode);
		return ret;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return value != null ? URLEncoder.encode(value, "UTF-8") : "";
	}
}
