/*
 * Merges per-cache statistics maps, each holding a Long under COUNT and a Date under LAST_TIME,
 * into one map with the summed count and the latest time. getLastTimeAndCount walks the outer map
 * and reads each inner map through getLastTime and getCount. Those two report a missing map or
 * value as null and -1. main fills twenty entries one second apart and prints the merged result.
 */
package com.zalrevex.cloud.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LastAndCountUtil {
	private static Logger logger = LoggerFactory
			.getLogger(LastAndCountUtil.class.getName());

	/**
	 * 
	 * 解析不同task内部的last_time和count
	 * @param lastTimeAndCountMap 取最后的last_time，而count遍历加起来
	 * @return 
	 */
	public static Map<String,Object> getLastTimeAndCount(Map<String, Map<String, Object>> lastTimeAndCountMap){
		Map<String,Object> retMap=new HashMap<String, Object>();
		long count=0;
		Date lastTime=null;
		try {
			// A null or empty input returns null rather than a zero count, so callers must check
			// for null.
			if(lastTimeAndCountMap==null || lastTimeAndCountMap.size()<=0){
				logger.error("lastTimeAndCountMap=" + lastTimeAndCountMap);
				return null;
			}
			Iterator<String> it = lastTimeAndCountMap.keySet()
					.iterator();
			while (it.hasNext()) {
				String cacheName = it.next();
				Map<String, Object> mapFromCache =lastTimeAndCountMap.get(cacheName);
				Date cacheLastTime=getLastTime(mapFromCache);
				long cacheCount=getCount(mapFromCache);
				// Counts of zero or below are logged and left out of the sum, including the -1
				// that getCount returns for a missing value; for example, counts of 100, -1 and 50
				// sum to 150.
				if(cacheCount>0){
					count=count+cacheCount;
				}else{
					logger.error("getLastTimeAndCount() err cacheName=" + cacheName + "|cacheCount=" + cacheCount);
				}
				if(cacheLastTime!=null){
					// The first clause short-circuits while lastTime is still null, so compareTo
					// never receives null.
					if((lastTime==null && cacheLastTime!=null) || (cacheLastTime.compareTo(lastTime)>0)){
						lastTime=cacheLastTime;
					}
				} else{
					logger.error("getLastTimeAndCount() err cacheName=" + cacheName + "|cacheLastTime=" + cacheLastTime);
				}
			}
			
			retMap.put("COUNT", count);
			retMap.put("LAST_TIME", lastTime);
			return retMap;
		} catch (Exception e) {
			logger.error(e.toString());
			for (StackTraceElement elment : e.getStackTrace()) {
				logger.error(elment.toString());
			}
			return null;
		}
	}
	
	public static Date getLastTime(Map<String,Object> map){
		if(map==null){
			return null;
		}
		Object objLastTime=map.get("LAST_TIME");
		if(objLastTime!=null){
			return (Date)objLastTime;
		}
		return null;
	}
	
	public static long getCount(Map<String,Object> map){
		if(map==null){
			return -1;
		}
		Object objCount=map.get("COUNT");
		if(objCount!=null){
			// COUNT must hold a Long; any other type throws ClassCastException, which the catch in
			// getLastTimeAndCount turns into a null result.
			return (Long)objCount;
		}
		return -1;
	}
	
	private static void sleep(){
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Twenty entries of 100 each give count=2000, with the time of the last entry added.
	 */
	public static void main(String[] args) {
		Map<String,Object> ret=new HashMap<String, Object>();
		FastDateFormat sdf = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
		ConcurrentHashMap<String, Map<String, Object>> lastTimeAndCountMap=new ConcurrentHashMap<String, Map<String,Object>>();
		for(int i=0;i<20;i++){
			Date cur=new Date();
			System.out.println(sdf.format(cur));
			ret=new HashMap<String, Object>();
			ret.put("COUNT", 100L);
			ret.put("LAST_TIME", cur);
			lastTimeAndCountMap.put("lastTimeAndCount-"+i, ret);
			sleep();
		}
		Map<String, Object> out=LastAndCountUtil.getLastTimeAndCount(lastTimeAndCountMap);
		String lastTime=sdf.format(out.get("LAST_TIME"));
		Long count=(Long)out.get("COUNT");
		System.out.println("count=" + count + "|last_time=" + lastTime);
	}
}
