/*
 * Process-wide holder for the state used to define classes from encrypted bytes: a map of
 * JarLibEntity by code, the Cipher that decrypts them, two Class references and a COUNT/LAST_TIME
 * map. Other code fills the fields through setters, and getClassByName needs the cipher and
 * jarLibMap set first.
 */
package com.zalrevex.cloud.base.cache;

import com.zalrevex.cloud.base.load.CustomClassLoader;
import com.zalrevex.cloud.entity.JarLibEntity;

import java.util.Map;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseFileCache {
	private static final Logger logger = LoggerFactory.getLogger(BaseFileCache.class);
	
	private static BaseFileCache loadFileCache = null;
	
	private Class<?> jarCpClass = null;
	private Class<?> infoClass = null;
	private Cipher cipher = null;
	private Map<String,JarLibEntity> jarLibMap = null;

	private Map<String, Object> lastAndCountObj;
	
	public static BaseFileCache getInstance() {
		if(loadFileCache == null) {
			loadFileCache = new BaseFileCache();
		}
		return loadFileCache;
	}
	
	/**
	 * Returns -1 when no map is set or it has no COUNT entry. A COUNT stored as anything other
	 * than a Long throws ClassCastException here, because it is not caught.
	 */
	public long getCount() {
		if(lastAndCountObj == null) {
			return -1;
		}
		
		Object objCount = lastAndCountObj.get("COUNT");
		if(objCount!=null) {
			return (long)objCount;
		}
		return -1;
	}
	/**
	 * Looks up the entity by code, decrypts its bytes with the shared cipher and defines the class
	 * through CustomClassLoader. Because Throwable is caught, an unknown code, an unset cipher or
	 * map, or a decrypt failure each ends in a logged error and null.
	 */
	public Class<?> getClassByName(String code) {
		try {
			
			JarLibEntity jarLibEntity = jarLibMap.get(code);
			String className = jarLibEntity.getLoadName();
			byte[] classData = cipher.doFinal(jarLibEntity.getLoadFileByte());
			return CustomClassLoader.getInstance().loadCustomClass(className, classData);
		}catch(Throwable e){
			logger.error(e.toString());
			return null;
		}
	}
	
	/**
	 * Empties the map in place but keeps the cipher, the classes and the count map, so lookups
	 * return null until the map is refilled or replaced.
	 */
	public void clearData() {
		if(jarLibMap !=null) {
			jarLibMap.clear();
		}
	}
	
	public Class<?> getJarCpClass() {
		return jarCpClass;
	}

	public void setJarCpClass(Class<?> jarCpClass) {
		this.jarCpClass = jarCpClass;
	}

	public Cipher getCipher() {
		return cipher;
	}

	public void setCipher(Cipher cipher) {
		this.cipher = cipher;
	}

	public Map<String, JarLibEntity> getJarLibMap() {
		return jarLibMap;
	}

	public void setJarLibMap(Map<String, JarLibEntity> jarLibMap) {
		this.jarLibMap = jarLibMap;
	}

	public Map<String, Object> getLastAndCountObj() {
		return lastAndCountObj;
	}

	public void setLastAndCountObj(Map<String, Object> lastAndCountObj) {
		this.lastAndCountObj = lastAndCountObj;
	}

	public Class<?> getInfoClass() {
		return infoClass;
	}

	public void setInfoClass(Class<?> infoClass) {
		this.infoClass = infoClass;
	}
	
}
