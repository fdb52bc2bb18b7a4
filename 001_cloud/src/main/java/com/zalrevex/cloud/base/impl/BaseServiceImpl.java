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
		RemoteBaseEntity remoteBaseEntity = RemoteApiFactory.getInstatnce().getRemoteBase(iface, method, inParamList);
		return remoteBaseEntity!=null? remoteBaseEntity.getObj():null;
	}
	
	@Override
	public Object getRemoteOrder(String orderUrl,String iface, String method, List<Object> inParamList
			,String subCode) {
		RemoteBaseEntity  remoteBaseEntity = RemoteApiFactory.getInstatnce()
				.getRemoteOrder(orderUrl,iface, method, inParamList,subCode);
		return remoteBaseEntity!=null ? remoteBaseEntity.getObj():null;
	}
	

}
