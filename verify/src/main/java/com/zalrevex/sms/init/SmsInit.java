/*
 * Keeps each merchant's SMS provider settings and message templates in static maps shared by all
 * instances, so SmsSp and SmsRoute can read them without a reference. The two-argument init
 * fetches the merchant from the cloud, and that fetch is expected to fill the maps through the
 * three-argument init. It then logs the route found, or null.
 */
package com.zalrevex.sms.init;

import com.alibaba.fastjson.JSONObject;
import com.zalrevex.cloud.base.load.NxtConfig;
import com.zalrevex.verify.impl.VerifyCloudImpl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMS providers and templates per merchant.
 */
public class SmsInit {

	private static final Logger logger = LoggerFactory.getLogger(SmsInit.class);

	/**
	 * Keyed by merchantCode. ConcurrentHashMap rejects null keys and values, so init needs a
	 * non-null code, config and template.
	 */
	private static final Map<String, JSONObject> smsConfigMap = new ConcurrentHashMap<String, JSONObject>();
	private static final Map<String, JSONObject> smsTemplateMap = new ConcurrentHashMap<String, JSONObject>();

	public void init(String merchantCode, JSONObject smsConfig, JSONObject smsTemplate) {
		smsConfigMap.put(merchantCode, smsConfig);
		smsTemplateMap.put(merchantCode, smsTemplate);
	}

	/** At startup asks the cloud for the merchant; VerifyCloudImpl.setJson then calls the init above. */
	public void init(String merchantCode, String webPath) {
		// The call's return value is ignored; the lookup below reads whatever the maps hold once
		// the call returns.
		new VerifyCloudImpl().getMerchant(merchantCode, NxtConfig.getInstance().getIni("secKey"));
		JSONObject smsConfig = getSmsConfig(merchantCode);
		logger.info("init(" + webPath + ") merchantCode=" + merchantCode + ",route="
				+ (smsConfig != null ? smsConfig.getString("route") : null));
	}

	public static JSONObject getSmsConfig(String merchantCode) {
		// The null guard is needed because ConcurrentHashMap.get throws on a null key.
		return merchantCode != null ? smsConfigMap.get(merchantCode) : null;
	}

	public static JSONObject getSmsTemplate(String merchantCode) {
		return merchantCode != null ? smsTemplateMap.get(merchantCode) : null;
	}
}
