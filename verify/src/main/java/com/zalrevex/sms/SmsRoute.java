/*
 * Sends a merchant's SMS by trying providers one after another. Both public methods share one
 * routing loop and differ only in the per-provider send they pass in, either plain text or a
 * filled template.
 */
package com.zalrevex.sms;

import com.alibaba.fastjson.JSONObject;
import com.zalrevex.sms.init.SmsInit;

import java.util.function.Function;

/**
 * Tries the providers of the merchant's route (smsConfig.route, a comma list of spCodes) in order until one gives ret 0.
 */
public class SmsRoute {

	public static JSONObject sendSms(String merchantCode, String phone, String msg) {
		return route(merchantCode, spCode -> SmsSp.sendSms(merchantCode, spCode, phone, msg));
	}

	public static JSONObject sendTpSms(String merchantCode, String phone, String templateId, String templateJson) {
		return route(merchantCode, spCode -> SmsSp.sendTpSms(merchantCode, spCode, phone, templateId, templateJson));
	}

	/**
	 * The route is split on commas and each code trimmed. With "sp1,sp2", if sp1 answers ret 1
	 * then sp2 is tried, and the loop stops at the first ret 0. When every provider fails, the
	 * last provider's result is returned. A missing or blank route returns a ret -1 failure with a
	 * null spCode.
	 */
	private static JSONObject route(String merchantCode, Function<String, JSONObject> send) {
		JSONObject smsConfig = SmsInit.getSmsConfig(merchantCode);
		String route = smsConfig != null ? smsConfig.getString("route") : null;
		if (route == null || "".equals(route.trim())) {
			return SmsSp.fail(null, "no route merchantCode=" + merchantCode);
		}
		JSONObject ret = null;
		for (String spCode : route.split(",")) {
			ret = send.apply(spCode.trim());
			if (ret.getIntValue("ret") == 0) {
				break;
			}
		}
		return ret;
	}
}
