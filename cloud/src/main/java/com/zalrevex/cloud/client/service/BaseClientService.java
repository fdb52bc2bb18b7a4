/*
 * Declares one remote lookup that takes a service name, a method name and an argument list.
 */
package com.zalrevex.cloud.client.service;

import java.util.List;

public interface BaseClientService {
	/**
	 * 远程调用获取数据
	 */
	public Object getRemoteResultData(String serviceName, String methodName, List<Object> paramList);
}
