/*
 * Contract for fetching a remote result by interface and method name, and for sending order
 * messages to a given URL.
 */
package com.zalrevex.cloud.base;

import java.util.List;

public interface BaseService {
	
	public Object getRemoteResultData(String iface, String method, List<Object> inParamList);
	
	/**
	 * 发送订单消息
	 */
	public Object getRemoteOrder(String orderUrl, String iface, String method, List<Object> inParamList, String subCode);

}
