/*
 * Calls through RemoteApiFactory's shared instance and unpacks the returned RemoteBaseEntity into
 * its payload. Only a non-null entity whose verify result is 0 yields its obj. Every other case,
 * including a thrown exception, is logged and returns null, so callers cannot tell a failure from
 * a genuine null payload.
 */
package com.zalrevex.cloud.client.service.impl;

import com.zalrevex.cloud.base.RemoteApiFactory;
import com.zalrevex.cloud.client.service.BaseClientService;
import com.zalrevex.cloud.entity.RemoteBaseEntity;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseClientServiceImpl implements BaseClientService{
	
	private static final Logger logger = LoggerFactory.getLogger(BaseClientServiceImpl.class);

	@Override
	public Object getRemoteResultData(String serviceName,
			String methodName, List<Object> paramList) {
		try {
			RemoteBaseEntity remoteBaseEntity = RemoteApiFactory
					.getInstatnce().getRemoteBase(serviceName, methodName, paramList);
			if (remoteBaseEntity != null) {
				int ret = remoteBaseEntity.getVerifyRet();
				if (ret == 0) {
					return remoteBaseEntity.getObj();
				} else {
					logger.error("remoteBaseEntity ret="
							+ remoteBaseEntity.getVerifyRet() + "|msg="
							+ remoteBaseEntity.getVerifyMsg());
					return null;
				}
			} else {
				logger.error("getRemoteResultData() serviceName=" + serviceName
						+ "|methodName=" + methodName + "|remoteBaseEntity="
						+ remoteBaseEntity);
			}

		} catch (Exception e) {
			logger.error("getRemoteResultData() serviceName=" + serviceName
					+ "|methodName=" + methodName + " e=" + e.toString());
			// Each frame is logged as its own error line, since only e.toString() went into the
			// message above.
			for (StackTraceElement elment : e.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
		return null;
	}

}
