package com.zalrevex.fp.impl;

import com.alibaba.fastjson.JSONObject;
import com.zalrevex.sms.SmsRoute;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 短信防火墙参数与短信发送, 由 FpCreateServiceImpl 反射调用
 */
public class FpCreateImpl {

	private static final Logger logger = LoggerFactory.getLogger(FpCreateImpl.class);

	/** 请求参数去掉签名、时间与 mode */
	public Map<String, Object> getFwParam(Map<String, Object> paramMap) {
		Map<String, Object> fwParam = new HashMap<String, Object>(paramMap);
		fwParam.remove("ZALREVEX_SIGN");
		fwParam.remove("ZALREVEX_TIME");
		fwParam.remove("mode");
		return fwParam;
	}

	/** 按商户路由发送请求中的短信(模板或内容), 需要已验证的 secKey 属性 */
	public String fwSmsProc(HttpServletRequest request) {
		if (request.getAttribute("secKey") == null) {
			logger.error("fwSmsProc() secKey=null");
			return null;
		}
		String merchantCode = request.getParameter("MERCHANT_CODE");
		String phone = request.getParameter("phone");
		String templateId = request.getParameter("templateId");
		JSONObject ret = (templateId != null && !"".equals(templateId))
				? SmsRoute.sendTpSms(merchantCode, phone, templateId, request.getParameter("templateJson"))
				: SmsRoute.sendSms(merchantCode, phone, request.getParameter("msg"));
		return ret != null ? ret.toJSONString() : null;
	}
}
