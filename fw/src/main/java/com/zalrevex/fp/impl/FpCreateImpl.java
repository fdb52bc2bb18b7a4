package com.zalrevex.fp.impl;

import com.alibaba.fastjson.JSONObject;
import com.zalrevex.sms.SmsRoute;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Firewall parameters and SMS sending, called by reflection from FpCreateServiceImpl.
 */
public class FpCreateImpl {

	private static final Logger logger = LoggerFactory.getLogger(FpCreateImpl.class);

	/** The parameters less sign, time and mode. */
	public Map<String, Object> getFwParam(Map<String, Object> paramMap) {
		// Works on a copy, so the caller's map keeps the removed keys. A null map throws.
		Map<String, Object> fwParam = new HashMap<String, Object>(paramMap);
		fwParam.remove("ZALREVEX_SIGN");
		fwParam.remove("ZALREVEX_TIME");
		fwParam.remove("mode");
		return fwParam;
	}

	/** Sends the request's SMS (template or msg) by the merchant's route; needs the verified secKey attribute. */
	public String fwSmsProc(HttpServletRequest request) {
		// A request without the secKey attribute gives null before anything is sent.
		if (request.getAttribute("secKey") == null) {
			logger.error("fwSmsProc() secKey=null");
			return null;
		}
		String merchantCode = request.getParameter("MERCHANT_CODE");
		String phone = request.getParameter("phone");
		String templateId = request.getParameter("templateId");
		// An empty templateId counts as absent, so msg is sent as plain text.
		JSONObject ret = (templateId != null && !"".equals(templateId))
				? SmsRoute.sendTpSms(merchantCode, phone, templateId, request.getParameter("templateJson"))
				: SmsRoute.sendSms(merchantCode, phone, request.getParameter("msg"));
		return ret != null ? ret.toJSONString() : null;
	}
}
