/*
 * For every key in the shared cache's library map, asks the cache to resolve that class and logs
 * all the resulting names in one line. When the map is empty or no cipher is set, it only logs and
 * returns.
 */
package com.zalrevex.cloud.base.load;

import com.zalrevex.cloud.base.cache.BaseFileCache;
import com.zalrevex.cloud.entity.JarLibEntity;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads each class of BaseFileCache's library map through the cipher held there.
 */
public class BaseFwLoader {

	private static final Logger logger = LoggerFactory.getLogger(BaseFwLoader.class);

	public void initAll() {
		BaseFileCache fileCache = BaseFileCache.getInstance();
		Map<String, JarLibEntity> jarLibMap = fileCache.getJarLibMap();
		// The map and the cipher must both be set; BaseFwLoaderTest shows the class stays unloaded
		// until setCipher is called.
		if (jarLibMap == null || jarLibMap.isEmpty() || fileCache.getCipher() == null) {
			logger.info("initAll() no class library held");
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String code : jarLibMap.keySet()) {
			Class<?> cls = fileCache.getClassByName(code);
			// Example: keys sample and x, where only sample resolves, log as
			// "lib.LibSample,x(null)", in the map's key order.
			sb.append(sb.length() > 0 ? "," : "").append(cls != null ? cls.getName() : code + "(null)");
		}
		logger.info("initAll() loaded " + sb);
	}
}
