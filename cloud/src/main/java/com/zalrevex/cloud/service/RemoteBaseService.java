/*
 * Server-side contract that returns the whole RemoteBaseEntity, verify code and message included,
 * for a named service method.
 */
package com.zalrevex.cloud.service;

import com.zalrevex.cloud.entity.RemoteBaseEntity;

import java.util.List;

public interface RemoteBaseService {
	/**
	 * 
	 * 获取数据
	 * @return RemoteBaseEntity
	 */
	public RemoteBaseEntity getRemoteDataList(String serviceName, String methodName, List<Object> paramList);
}
