package com.zalrevex.cloud.base;

import java.util.List;

/**
 * Results come back as untyped Object, so callers must cast to the expected type.
 */
public interface BaseCacheService {
	
	/**获取基础缓存数据
	 * @param mappingBeanName	mapping配置Bean名称
	 * @param className			对应类名
	 * @param inParamList		入参
	 */
	public Object getBaseCacheData(String mappingBeanName,String className,List<Object> inParamList);

}
