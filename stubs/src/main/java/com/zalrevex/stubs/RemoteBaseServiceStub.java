// STAND-IN for the cloud's RemoteBaseService, a server this project cannot have.
package com.zalrevex.stubs;

import com.alibaba.fastjson.JSONObject;
import com.zalrevex.cloud.entity.RemoteBaseEntity;
import com.zalrevex.cloud.service.RemoteBaseService;
import com.zalrevex.cloud.util.HmacSign;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Checks the signed headers of one call, then
 * answers MerchantService (merchant settings and keys) and OrderService (the SMS firewall rule).
 */
public class RemoteBaseServiceStub implements RemoteBaseService {

	/** Times of the S_S events (status 0) per phone. */
	private static final Map<String, List<Long>> smsEvents = new ConcurrentHashMap<String, List<Long>>();

	private final String merchantCode;
	private final String timeStamp;
	private final String sign;

	public RemoteBaseServiceStub(String merchantCode, String timeStamp, String sign) {
		this.merchantCode = merchantCode;
		this.timeStamp = timeStamp;
		this.sign = sign;
	}

	@Override
	public RemoteBaseEntity getRemoteDataList(String serviceName, String methodName, List<Object> paramList) {
		RemoteBaseEntity entity = new RemoteBaseEntity();
		JSONObject caller = CloudStub.merchant(merchantCode);
		if (caller == null) {
			entity.setVerifyRet(-2);
			entity.setVerifyMsg("merchant not exist: " + merchantCode);
		} else if (sign == null || !sign.equals(HmacSign.signToHex(merchantCode + serviceName + timeStamp, caller.getString("secKey")))) {
			entity.setVerifyRet(-1);
			entity.setVerifyMsg("sign error");
		} else if ("MerchantService".equals(serviceName)) {
			entity.setObj(merchantService(caller, methodName, paramList));
		} else if ("OrderService".equals(serviceName)) {
			entity.setObj(orderService((Map<?, ?>) paramList.get(0)));
		} else {
			entity.setVerifyRet(-3);
			entity.setVerifyMsg("unknown service: " + serviceName);
		}
		return entity;
	}

	/** getMerchant(code, secKey); getVerify*(code, ...) for the caller or its contact merchants */
	private String merchantService(JSONObject caller, String methodName, List<Object> paramList) {
		String code = (String) paramList.get(0);
		JSONObject merchant = CloudStub.merchant(code);
		if (merchant == null) {
			return null;
		}
		boolean allowed = "getMerchant".equals(methodName)
				? merchant.getString("secKey").equals(String.valueOf(paramList.get(1)))
				: methodName.startsWith("getVerify") && (code.equals(merchantCode)
						|| caller.getJSONObject("contactMerchant").containsKey(code));
		if (!allowed) {
			return null;
		}
		// provider urls starting with "/" are on this stand-in's gateway
		JSONObject reply = (JSONObject) merchant.clone();
		JSONObject smsConfig = (JSONObject) reply.getJSONObject("smsConfig").clone();
		for (String spCode : smsConfig.keySet()) {
			Object sp = smsConfig.get(spCode);
			if (sp instanceof JSONObject && ((JSONObject) sp).getString("url").startsWith("/")) {
				JSONObject provider = (JSONObject) ((JSONObject) sp).clone();
				provider.put("url", "http://127.0.0.1:" + CloudStub.port + provider.getString("url"));
				smsConfig.put(spCode, provider);
			}
		}
		reply.put("smsConfig", smsConfig);
		return reply.toJSONString();
	}

	/** An S_S event with status "0" for a phone that already had the limit of them within the window is rejected. */
	private String orderService(Map<?, ?> event) {
		JSONObject fw = CloudStub.data.getJSONObject("fw");
		JSONObject reply = new JSONObject();
		reply.put("orderNo", "FW" + System.currentTimeMillis() + "-" + CloudStub.sequence.incrementAndGet());
		reply.put("riskResult", "ACCEPT");
		if ("S_S".equals(event.get("EVENT_TYPE")) && "0".equals(event.get("status"))) {
			long now = System.currentTimeMillis();
			long from = now - fw.getLongValue("windowSeconds") * 1000;
			List<Long> times = smsEvents.computeIfAbsent(String.valueOf(event.get("phone")), k -> new ArrayList<Long>());
			synchronized (times) {
				times.removeIf(time -> time < from);
				if (times.size() >= fw.getIntValue("limit")) {
					reply.put("riskResult", "REJECT");
					reply.put("reasonCode", "SMS_LIMIT");
				}
				times.add(now);
			}
		}
		return reply.toJSONString();
	}
}
