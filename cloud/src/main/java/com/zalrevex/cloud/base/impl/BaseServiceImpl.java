/*
 * Implements BaseService by delegating to the RemoteApiFactory singleton and returning only the
 * entity's getObj payload.
 */
package com.zalrevex.cloud.base.impl;

import com.zalrevex.cloud.base.BaseService;
import com.zalrevex.cloud.base.RemoteApiFactory;
import com.zalrevex.cloud.entity.RemoteBaseEntity;

import java.util.List;

public class BaseServiceImpl implements BaseService {

	/**
	 * 获取远程数据
	 */
	@Override
	public Object getRemoteResultData(String iface, String method, List<Object> inParamList) {
		// getInstatnce returns null until merchantCode is configured. That case, a failed remote
		// call and an absent payload all reach the caller as the same null.
		RemoteApiFactory factory = RemoteApiFactory.getInstatnce();
		RemoteBaseEntity remoteBaseEntity = factory!=null? factory.getRemoteBase(iface, method, inParamList):null;
		return remoteBaseEntity!=null? remoteBaseEntity.getObj():null;
	}
	
	@Override
	public Object getRemoteOrder(String orderUrl,String iface, String method, List<Object> inParamList
			,String subCode) {
		RemoteApiFactory factory = RemoteApiFactory.getInstatnce();
		RemoteBaseEntity  remoteBaseEntity = factory!=null ? factory
				.getRemoteOrder(orderUrl,iface, method, inParamList,subCode):null;
		return remoteBaseEntity!=null ? remoteBaseEntity.getObj():null;
	}
	

}
