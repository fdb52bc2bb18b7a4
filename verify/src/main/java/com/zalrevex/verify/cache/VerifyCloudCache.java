/*
 * Caches, per merchant code, the parameters last returned by the remote merchant service, in one
 * process-wide instance that is refreshed every minute. getInstance builds the instance and starts
 * the scheduler. Each run() pass calls VerifyCloudImpl.getMerchant for every stored merchant, and
 * the reply comes back through getAndSetParam. addMerchant seeds a merchant with only its secKey
 * so that later passes can fetch the rest.
 */
package com.zalrevex.verify.cache;

import com.alibaba.fastjson.JSONObject;
import com.zalrevex.verify.impl.VerifyCloudImpl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyCloudCache implements Runnable{
	/** 日志 */
	private static final Logger logger = LoggerFactory.getLogger(VerifyCloudCache.class);
	private static VerifyCloudImpl verifyCloud = new VerifyCloudImpl();

	/** 存放回写参数 */
	private Map<String, Map<String, Object>> merchantMap = new ConcurrentHashMap<String, Map<String, Object>>();
	
	/** 本身实例 */
	private static VerifyCloudCache instance;
	
	/**
	 * The instance is assigned before scheduled() runs. The getInstance call inside scheduled()
	 * therefore re-enters this lock and returns it, instead of building a second instance and a
	 * second scheduler.
	 */
	public static synchronized VerifyCloudCache getInstance(){
		if(instance==null){
			instance = new VerifyCloudCache();
			instance.scheduled();
		}
        return instance;
    }
	
	/** 定时检查 */
	private void scheduled(){
		try{
			System.out.println("-------- VerifyCloudCache scheduled() ok --------");
			ScheduledExecutorService scheduExec = Executors.newSingleThreadScheduledExecutor();
	        // The first pass starts at once (delay 0), and each later one starts 60000 ms after
	        // the previous pass ends, so a slow remote call pushes later passes back rather than
	        // overlapping them.
	        long period = 1000*60;
	        long delay = 0;
	        scheduExec.scheduleWithFixedDelay(getInstance(), delay, period, TimeUnit.MILLISECONDS);
		}catch(Throwable ex){
            logger.error("scheduled() error", ex);            
        }
	} 
	
	/** 设置服务器返回参数,并判断是否有更新 */
	public synchronized boolean getAndSetParam(String merchantCode, JSONObject retJson){
		try{
			String remoteTime = retJson.get("lastTime")!=null ? retJson.get("lastTime").toString() : null;
			Map<String, Object> paramMap = merchantCode!=null ? merchantMap.get(merchantCode) : null;
			Object objLastTime = paramMap!=null ? paramMap.get("lastTime") : null;
			String localTime = objLastTime!=null ? objLastTime.toString() : null;
			// An update needs a remote lastTime that differs from the stored one. For example,
			// stored "100" and remote "100" gives false and keeps the map, while remote "200" or
			// no stored value gives true. A reply without lastTime is never stored.
			boolean isUpdate = remoteTime!=null && (localTime==null || !remoteTime.equals(localTime));
			if(isUpdate){//需要更新
				if(retJson!=null){
					// The merchant's whole map is replaced by a copy of the reply, so keys absent
					// from the reply are dropped.
					paramMap = new HashMap<String, Object>();
					for(String key : retJson.keySet()){
						Object value = retJson.get(key);
						paramMap.put(key, value);
					}
					merchantMap.put(merchantCode, paramMap);
				}
			}
			return isUpdate;
        }catch(Exception e){
			logger.error(new StringBuilder("getAndSetParam() ").append(e.toString()).toString());
			for (StackTraceElement element : e.getStackTrace()) {
    			logger.error(element.toString());   
			}
        }
		return false;
	}
	
	/** 根据商户号和参数名称获取服务器返回配置参数 */
	public synchronized Object getParam(String merchantCode, String paramName){
		Map<String, Object> paramMap = merchantCode!=null ? merchantMap.get(merchantCode) : null;
		if(paramMap!=null && paramMap.size()>0){
			return paramMap.get(paramName);
		}
		return null;
	}
	
	/** 获取商户配置 */
	public synchronized Map<String, Object> getMerchantMap(String merchantCode){
		return merchantMap.get(merchantCode);
	}
	
	/** 增加商户 */
	public synchronized boolean addMerchant(String merchantCode, String secKey){
		// Returns true only for a merchant not yet present; an existing entry keeps its fetched
		// parameters and its secKey is not overwritten.
		Map<String, Object> map = merchantMap.get(merchantCode);
		if(map==null){
			map = new HashMap<String, Object>();
			map.put("secKey", secKey);
			merchantMap.put(merchantCode, map);
			return true;
		}
		return false;
	}
	
	/** 调用远程执行连接商户 */
	public void run(){
		try{
			// The ConcurrentHashMap iterator tolerates merchants added during the pass, as setJson
			// does through addMerchant, without throwing.
			Iterator<String> it = merchantMap.keySet().iterator();
			while(it.hasNext()){
				String merchantCode = it.next();
				Map<String, Object> map = merchantMap.get(merchantCode);
				Object secKey = map.get("secKey");
				// A failure for one merchant is logged and the pass goes on with the next.
				try{
					verifyCloud.getMerchant(merchantCode, secKey); //调用远程服务获取商户参数
				}catch(Exception e){
					logger.error("run() merchantCode=" + merchantCode + " e=" + e.toString());
				}
			}
        }catch(Throwable e){
			for (StackTraceElement ele : e.getStackTrace()){
				logger.error(ele.toString());
			}				
        }
	}
	
}
