/*
 * Keeps a cache in step with two sources, a local store and the cloud, each described by a map
 * whose "COUNT" (a Long) and "LAST_TIME" (a Date) entries act as a version stamp. Subclasses
 * supply the reads of the three maps and the actions that load a map into the cache or save it
 * locally, and this class decides when to call them. init fills the cache at start-up, trying
 * local data first and then the cloud. isLoadLogic reloads from the cloud whenever the cloud stamp
 * differs from the cache's.
 */
package com.zalrevex.cloud.base.load;

import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地缓存或文件配置加载
 *
 */
public abstract class AbstractCloudLoad {

    private static final Logger logger = LoggerFactory.getLogger(AbstractCloudLoad.class);

    /**
     * 云端数据，次数与最新时间
     */
    public abstract Map<String, Object> getMapFromCloud();

    /**
     * 缓存数据，次数与最新时间
     */
    public abstract Map<String, Object> getMapFromCache();

    /**
     * 本地数据，次数与最新时间
     * 本地文件、数据库
     */
    public abstract Map<String, Object> getMapFromLocal();

    /**
     * 从云端数据保存到本地
     */
    public abstract void saveToLocal(Map<String, Object> cacheMap);

    /**
     * 从云端数据刷新本地缓存
     */
    public abstract String loadFromCloud(Map<String, Object> cacheMap);

    /**
     * 从本地数据刷新本地缓存
     */
    public abstract String loadFromLocal(Map<String, Object> cacheMap);

    /**
     * 是否加载判断
     */
    protected void isLoadLogic(String msg) {

        //	缓存
        Map<String, Object> mapFromCache = getMapFromCache();
        Date cacheLastTime = getLastTime(mapFromCache);
        // A missing time or a count below zero marks the cache as empty and sends control to the
        // local store first; the getters give these values for a null map or an absent key.
        long cacheCount = getCount(mapFromCache);

        //缓存为空刷新缓存, 则加载本地数据
        if (cacheLastTime == null || cacheCount < 0) {
            //	计算时间
            long startTime = System.currentTimeMillis();

            //	本地(也可能更新了)
            Map<String, Object> mapFromLocal = getMapFromLocal();
            Date localLastTime = getLastTime(mapFromLocal);
            long localCount = getCount(mapFromLocal);

            // Local data is used only when both stamp entries are present. A count of zero passes
            // here, though init requires counts above zero.
            if ((localLastTime != null) && (localCount >= 0)) {
                String actMsg = loadFromLocal(mapFromLocal);
                prnLog("Local Load " + msg, actMsg, cacheCount, cacheLastTime, localCount, localLastTime, System.currentTimeMillis() - startTime);

                // The cache is read again after the local load, so the cloud comparison below sees
                // the new stamp.
                mapFromCache = getMapFromCache();
                cacheLastTime = getLastTime(mapFromCache);
                cacheCount = getCount(mapFromCache);
            }
        }

        //	云控(也可能更新了)
        Map<String, Object> mapfromCloud = getMapFromCloud();
        if (mapfromCloud != null) {
            Date cloudLastTime = getLastTime(mapfromCloud);
            long cloudCount = getCount(mapfromCloud);

            // A cloud map that lacks either stamp entry is skipped without a log, while a null map
            // is logged as an error.
            if ((cloudLastTime != null) && (cloudCount >= 0)) {
                /*
				 * 是否更新修改
				 */
                boolean isUpdate = ((cacheLastTime == null)
                        || (cloudLastTime.compareTo(cacheLastTime) != 0) || (cloudCount != cacheCount));

                // Any change in time or count causes a reload. For example, cache count 5 against
                // cloud count 6 reloads even when the times are equal, and an identical stamp does
                // nothing.
                if (isUpdate) {
                    logger.info("isLoadLogic(" + msg + ")  isUpdate=" + isUpdate + "|cacheLastTime=" + cacheLastTime
                            + "," + "cloudLastTime=" + cloudLastTime + "|cacheCount=" + cacheCount + ","
                            + "cloudCount=" + cloudCount);
                    //	计算时间
                    long startTime = System.currentTimeMillis();

                    // The load runs before the save, so a load that throws leaves the local store
                    // as it was.
                    String actMsg = loadFromCloud(mapfromCloud);

                    saveToLocal(mapfromCloud);
                    prnLog("Remote Load " + msg, actMsg, cacheCount, cacheLastTime, cloudCount, cloudLastTime, System.currentTimeMillis() - startTime);
                }
            }
        } else {
            logger.error("isLoadLogic(" + msg + ") err mapfromCloud=" + mapfromCloud);
        }
    }

    /**
     * A source counts as loaded only when its count is above zero and the cache then reports the
     * same count, e.g. local 120 and cache 120. A mismatch such as 120 against 118 falls through
     * to the cloud without a log. Exceptions are logged frame by frame and are not rethrown.
     */
    public void init(String msg) {

        try {
            StringBuffer sbLog = new StringBuffer("--------" + msg + " begin ! -------\n");
            long beginTime = System.currentTimeMillis();

            long dbCount = 0;

            long cacheCount = 0;

            Map<String, Object> lastAndCountObj = getMapFromLocal();

            /*
			 * 从本地文件读取
			 */
            if ((lastAndCountObj != null) && (lastAndCountObj.size() > 0)) {
                dbCount = getCount(lastAndCountObj);
                String actMsg = loadFromLocal(lastAndCountObj);
                cacheCount = getCount(getMapFromCache());

                if ((dbCount > 0) && (cacheCount > 0) && (dbCount == cacheCount)) {

                    long costTime = (System.currentTimeMillis() - beginTime);

                    sbLog.append(" init from local dbCount=" + dbCount + "|cacheCount=" + cacheCount + "\n"
                            + actMsg);

                    sbLog.append("--------" + msg + " Suscess !" + "(costTime=" + costTime + ")" + "-------\n");
                    System.out.println(sbLog.toString());
                    return;
                }
            }

            /*
			 * 从云端读取
			 */
            lastAndCountObj = getMapFromCloud();
            if ((lastAndCountObj != null) && (lastAndCountObj.size() > 0)) {
                dbCount = getCount(lastAndCountObj);

                String actMsg = loadFromCloud(lastAndCountObj);
                cacheCount = getCount(getMapFromCache());

                if ((dbCount > 0) && (cacheCount > 0) && (dbCount == cacheCount)) {
                    long costTime = (System.currentTimeMillis() - beginTime);

                    sbLog.append(" init from cloud dbCount=" + dbCount + "|cacheCount=" + cacheCount + "\n"
                            + actMsg);
                    sbLog.append("--------" + msg + " Suscess !" + "(costTime=" + costTime + ")" + "-------\n");
                    System.out.println(sbLog.toString());

                    // Only a cloud load that passes the count check is written back to the local
                    // store.
                    saveToLocal(lastAndCountObj);
                    return;
                } else {
                    System.out.println(msg + " err dbCount=" + dbCount + "|cacheCount=" + cacheCount);
                }
            } else {
                //	初始化配置:获取SN与cloudId
                String snId = NxtConfig.getInstance().getIni("snId");
                String cloudId = NxtConfig.getInstance().getIni("cloudId");
                // This branch runs only when the cloud map is null or empty. A cloudId such as
                // "x-42" splits into ["x","42"], and isOrg is true when snId equals "42"; isOrg
                // only changes the message wording.
                String[] cloudArry = ((cloudId != null) && cloudId.contains("-") ? cloudId.split("-") : null);

                boolean isOrg = ((snId != null) && (cloudArry != null) && (cloudArry.length > 1)
                        && snId.equals(cloudArry[1]));

                if (isOrg) {
                    System.out.println("init(" + msg + ") error! lastAndCountObj=" + lastAndCountObj);
                } else {
                    System.out.println("init(" + msg + "):" + cloudId + " error! lastAndCountObj=" + lastAndCountObj);
                }
            }
        } catch (Exception e) {
            logger.error("init(" + msg + ") err=" + e.toString());
            for (StackTraceElement ele : e.getStackTrace()) {
                logger.error(ele.toString());
            }
        }
    }

    /**
     * Prints to standard output. A null actMsg does not equal "", so it is printed as "null" under
     * the Act heading.
     */
    private static void prnLog(String msg, String actMsg, long cacheCount, Date cacheLastTime, long count, Date lastTime, long costTime) {
        StringBuffer sbLog = new StringBuffer("--------" + msg + " begin ! -------\n");

        sbLog.append("Before cacheCount=" + cacheCount + "|cacheLastTime=" + cacheLastTime + "\n");
        sbLog.append("After cacheCount=" + count + "|cacheLastTime=" + lastTime + "\n");

        if (!"".equals(actMsg)) {
            sbLog.append("Act cache info\n" + actMsg + "\n");
        }
        sbLog.append("--------" + msg + " Suscess !" + "(costTime=" + costTime + ")" + "-------\n");

        System.out.println(sbLog);
    }

    /**
     * 获取更新次数
     *
     * @param map
     * @return -1表示获取数据异常
     */
    private static long getCount(Map<String, Object> map) {
        if (map == null) {
            return -1;
        }

        // COUNT must hold a Long, because any other type makes the cast throw ClassCastException.
        Object objCount = map.get("COUNT");
        if (objCount != null) {
            return (Long) objCount;
        }
        return -1;
    }

    /**
     * 获取最后更新时间
     *
     * @param map
     * @return null表示获取数据异常
     */
    private static Date getLastTime(Map<String, Object> map) {
        if (map == null) {
            return null;
        }

        // LAST_TIME must hold a Date. A null result means no data to every caller.
        Object objLastTime = map.get("LAST_TIME");
        if (objLastTime != null) {
            return (Date) objLastTime;
        }
        return null;
    }

    /**
     * Prints one sample block through prnLog with fixed values and touches no loader.
     */
    public static void main(String[] args) {

        //	数据更新日志
        long cacheCount = 1;

        long count = 0;

        Date cacheLastTime = new Date();

        Date lastTime = new Date();

        long costTime = 0;

        String actMsg = "size=1";

        prnLog("Load EventPropertyConfigCacheLoader", actMsg, cacheCount, cacheLastTime, count, lastTime,
                costTime);
    }
}
