/*
 * Builds one map from either a servlet request's parameters or a Hessian map and sends it, as the
 * only element of a parameter list, through BaseService.getRemoteOrder to OrderService at
 * orderUrl. init must run before any send, because orderUrl stays null until then; it is static,
 * so one init serves every instance.
 */
package com.zalrevex.fw.transaction.impl;

import com.zalrevex.cloud.base.BaseService;
import com.zalrevex.cloud.base.impl.BaseServiceImpl;
import com.zalrevex.cloud.base.load.NxtConfig;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends order events to the cloud's risk service, called by reflection from OrderTransSerivceImpl.
 */
public class OrderCreateImpl {

	private static final Logger logger = LoggerFactory.getLogger(OrderCreateImpl.class);

	/**
	 * One BaseServiceImpl shared by every instance and thread.
	 */
	private static BaseService baseService = new BaseServiceImpl();

	/** Read by init, shared by all instances. */
	private static String orderUrl = null;

	/**
	 * Each call re-reads the config, changing the URL for all instances at once.
	 */
	public void init() {
		orderUrl = NxtConfig.getInstance().getUrl("orderUrl");
		logger.info("init() orderUrl=" + orderUrl);
	}

	public String OrderServletReceive(HttpServletRequest request) {
		Map<String, Object> paramMap = new HashMap<String, Object>();
		Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String key = paramNames.nextElement();
			String value = request.getParameter(key);
			// Missing and empty values are dropped; for a repeated parameter only the first value
			// is kept, since that is what getParameter returns.
			if (value != null && !"".equals(value)) {
				paramMap.put(key, value);
			}
		}
		return orderMapReceive(paramMap);
	}

	public String OrderHessianReceive(Map<String, Object> paramMap) {
		return orderMapReceive(paramMap);
	}

	public String orderMapReceive(Map<String, Object> paramMap) {
		return sendOrder("orderMapReceive", paramMap);
	}

	public String methodMapReceive(Map<String, Object> paramMap) {
		return sendOrder("methodMapReceive", paramMap);
	}

	private String sendOrder(String method, Map<String, Object> paramMap) {
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(paramMap);
		// subCode is optional; its string form is passed on, or null when the map or the key is
		// absent.
		Object subCode = paramMap != null ? paramMap.get("subCode") : null;
		Object ret = baseService.getRemoteOrder(orderUrl, "OrderService", method, paramList,
				subCode != null ? subCode.toString() : null);
		if (ret == null) {
			// Logged only on failure, with the URL and the map, so a wrong or missing orderUrl
			// shows in the log.
			logger.error(method + "() orderUrl=" + orderUrl + ",paramMap=" + paramMap + ",ret=" + ret);
		}
		return ret != null ? ret.toString() : null;
	}
}
