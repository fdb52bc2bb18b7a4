/*
 * Decides when to reload a cache from a database by comparing two summary maps holding COUNT (a
 * Long) and LAST_TIME (a Date). Subclasses supply getMapFromDb, getMapFromCache and load.
 * isLoadLogic reloads only when the summaries differ, while init always loads and then checks the
 * cache count against the database count. Both methods catch every exception and only log it, so a
 * failure never reaches the caller.
 */
package com.zalrevex.cloud.base.load;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 缓存加载类
 */
public abstract class AbstractCacheLoad {
	
	private static final Logger logger = LoggerFactory.getLogger(AbstractCacheLoad.class);
	
	/**获取DB最后一条记录map,主键为最后更新时间 COUNT:记录数; LAST_TIME:最后更新时间
	 */
	public abstract Map<String,Object> getMapFromDb();
	
	/**获取缓存最后一条纪律map,主键为最后更新时间 COUNT:记录数; LAST_TIME:最后更新时间
	 */
	public abstract Map<String,Object> getMapFromCache();
	
	/**加载数据至缓存，返回加载信息。如查询到的数据量
	 * @param dbMap <key,Object>:COUNT:数据条目
	 */
	public abstract String load(Map<String, Object> dbMap);
	
	/**根据缓存与db数据，判断是否需要加载数据
	 */
	protected void isLoadLogic(String processInfo) {
		try {
			Map<String,Object> mapFromCache = this.getMapFromCache();
			Date cacheLastTime = getLastTime(mapFromCache);
			long cacheCount = getCount(mapFromCache);
			
			Map<String,Object> mapfromDb = this.getMapFromDb();
			if(mapfromDb != null) {
				Date dbLastTime = getLastTime(mapfromDb);
				long dbCount = getCount(mapfromDb);
				
				// Reloads when the cache has no LAST_TIME, when the counts differ, or when the
				// times differ (or the db time is missing) while either side has rows. For
				// example, cache and db both at 5 rows with the same time T gives no load; a db
				// count of 6 loads; both counts 0 with different times does not load. A missing
				// COUNT reads as -1, so -1 against 0 also loads.
				boolean isUpdate = (cacheLastTime==null || ( (dbLastTime==null || dbLastTime.compareTo(cacheLastTime) != 0) && (dbCount > 0 || cacheCount > 0) ) || dbCount != cacheCount);
				
				//覆盖缓存的最后更新时间
				if(isUpdate) {
					logger.debug("isLoadLogic("+processInfo+")  isUpdate="+isUpdate
							+"|cacheLastTime="+cacheLastTime+",dbLastTime="+dbLastTime
							+"|cacheCount="+cacheCount+",dbCount="+dbCount);
					long startTime = System.currentTimeMillis();
					
					// load receives the db summary. Unlike init, the cache summary is not re-read
					// afterwards, so the result is not checked against the db count.
					String actMsg = load(mapfromDb);

					prnLog("Load "+processInfo, actMsg, cacheCount, cacheLastTime, dbCount, dbLastTime, System.currentTimeMillis()-startTime);
				}
			}else {
				logger.error("isLoadLogic("+processInfo+") err mapfromDb="+mapfromDb);
			}
		}catch(Exception e) {
			logger.error("isLoadLogic("+processInfo+"),"+e.toString());
			for(StackTraceElement ele:e.getStackTrace()) {
				logger.error(ele.toString());
			}
		}
	}
	
	/**
	 * Unconditional load, for startup: records the pre-load cache summary for the log, loads, then
	 * re-reads the cache summary to compare counts.
	 */
	public void init(String processInfo) {
		try {
			long beginTime = System.currentTimeMillis();
			long dbCount = 0;
			long cacheCount = 0;
			long afterCount = 0;
			Map<String,Object> mapFromCache = this.getMapFromCache();
			cacheCount = getCount(mapFromCache);
			Date cacheLast = getLastTime(mapFromCache);
			
			Date dbLastTime = null;
			Map<String,Object> mapFromDb = this.getMapFromDb();
			if(mapFromDb != null) {
				dbCount = getCount(mapFromDb);
				dbLastTime = getLastTime(mapFromDb);
				
				String actMsg = load(mapFromDb);
				
				mapFromCache = this.getMapFromCache();
				afterCount = getCount(mapFromCache);
				// Success is logged only when the post-load cache COUNT equals the db COUNT.
				// Otherwise a console line reports dbCount and the pre-load cacheCount.
				if(dbCount == afterCount) {
					long cost = System.currentTimeMillis() - beginTime;
					prnLog("init() "+processInfo,actMsg,cacheCount,cacheLast,dbCount,dbLastTime,cost);
				}else {
					System.out.println(processInfo+" err dbCount="+dbCount+"|cacheCount="+cacheCount);
				}
			}else {
				// A null db summary skips loading, and dbCount is still 0 in this message.
				System.out.println(processInfo+" err dbCount="+dbCount+"|cacheCount="+cacheCount);
			}
		}catch(Exception e) {
			logger.error("init("+processInfo+") e="+e.toString());
			for(StackTraceElement ele:e.getStackTrace()) {
				logger.error(ele.toString());
			}
		}
	}

	/**
	 * Prints a multi-line block to standard output rather than the logger. The act message section
	 * is added only when it is non-empty.
	 */
	private static void prnLog(String info, String actMsg, long cacheCount, Date cacheLast, long dbCount
			,Date dbLast, long costTime) {
		StringBuffer sbLog = new StringBuffer("--------"+info+" begin ! -------\n");
		sbLog.append("Before cacheCount="+cacheCount+",cacheLast="+cacheLast+"\n");
		sbLog.append("After dbCount="+dbCount+",dbLast="+dbLast+"\n");
		if(actMsg!=null && !"".equals(actMsg)) {
			sbLog.append("Act cache info\n"+actMsg);
		}
		sbLog.append("--------"+info+" Suscess !(costTime="+costTime+")-------\n");
		System.out.println(sbLog);
	}
	
	
	/**
	 * Returns -1 for no map or no COUNT. The cast needs the value to be a Long; any other Number
	 * type throws ClassCastException, which the callers above catch.
	 */
	public static long getCount(Map<String,Object> map) {
		if(map == null) {
			return -1;
		}
		
		Object objCount = map.get("COUNT");
		if(objCount!=null) {
			return (long)objCount;
		}
		return -1;
	}
	
	/**
	 * Returns null for no map or no LAST_TIME. A non-Date value throws ClassCastException.
	 */
	private static Date getLastTime(Map<String,Object> map) {
		if(map == null) {
			return null;
		}
		
		Object objLastTime = map.get("LAST_TIME");
		if(objLastTime!=null) {
			return (Date)objLastTime;
		}
		return null;
	}
	

    /**
     * Prints a sample block with fixed counts to show the prnLog format.
     */
    public static void main(String[] args) {
    	prnLog("Load EventPropertyConfigCacheLoader begin", "size=1", 1, new Date(), 0, new Date(), 0);
	}
}
