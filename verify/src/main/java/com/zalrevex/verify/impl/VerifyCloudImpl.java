/*
 * Resolves a merchant's secret key and keeps merchant parameters current by calling the remote
 * MerchantService. Each getVerify method first looks for a key through getMySecKey, which checks
 * the cache and then the locally configured merchant. Only when no key is found does it send its
 * arguments to the matching remote operation and take the key from the reply via setJson. setJson
 * also pushes changed replies into VerifyCloudCache, registers linked merchants there and starts
 * SMS setup when routing is loaded. Errors are logged and surface as a null key.
 */
package com.zalrevex.verify.impl;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.zalrevex.cloud.base.BaseService;
import com.zalrevex.cloud.base.impl.BaseServiceImpl;
import com.zalrevex.cloud.base.load.AbstractVerifyLoad;
import com.zalrevex.cloud.base.load.CustomClassLoader;
import com.zalrevex.cloud.base.load.NxtConfig;
import com.zalrevex.sms.init.SmsInit;
import com.zalrevex.verify.cache.VerifyCloudCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VerifyCloudImpl extends AbstractVerifyLoad{
	private static String serviceName = "MerchantService";
	private static BaseService baseService = new BaseServiceImpl();
	/** 日志 */
	private static final Logger logger = LoggerFactory.getLogger(VerifyCloudImpl.class);
	/** 时间格式化 */
	private final static FastDateFormat fm = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
	
	/** 根据商户号获取密钥 */
	public String getSecKey(String merchantCode){//获取秘钥的方法
		// Unlike the getVerify methods, this makes no remote lookup by token or signature; a
		// merchant that is neither cached nor the locally configured one yields null.
		String secKey = getMySecKey(merchantCode);
		if(secKey!=null){
			return secKey;
		}
		logger.error(new StringBuilder("getSecKey() merchantCode=").append(merchantCode).toString());
		return null;
	}

	/** 获取配置的参数 */
	public Object getParam(String merchantCode, String name){
		return VerifyCloudCache.getInstance().getParam(merchantCode, name);
	}
	
	/** 获取token与密钥 */
	public String getVerifyToken(String merchantCode, String tokenId, String sign){//本地无密钥时带上tokenId和sign远程获取密钥
		try{
			String secKey=this.getMySecKey(merchantCode);
			if(secKey == null){
				List<Object> paramList = new ArrayList<Object>();
				paramList.add(merchantCode);
				paramList.add(tokenId);
				paramList.add(sign);
				// The remote operation is asked only when no key is known locally. A later call
				// finds the key in the cache only if setJson stored the reply, which needs a
				// lastTime in it.
				Object resultData=baseService.getRemoteResultData(serviceName, "getVerifyToken", paramList);
				secKey=this.setJson(merchantCode, resultData);//设置密钥

			}
			if(secKey!=null){
				return secKey;
			}
			logger.error(new StringBuilder("getVerifyToken() merchantCode=").append(merchantCode).append(",secKey=").append(secKey).toString());
    	}catch(Exception e){
    		logger.error(new StringBuilder("getVerifyToken() ").append(e.toString()).toString());//输出异常信息
    	}    	
		return null;//秘钥为空就返回空
	}
	
	/** 获取商户订单验密数据  */
	public String getVerifyOrder(String merchantCode, String serviceName, String timeStamp, String sign){
		try{
			String secKey=this.getMySecKey(merchantCode);//获取密钥
			if(secKey == null){//判断密钥是否为空
				List<Object> paramList = new ArrayList<Object>();
				paramList.add(merchantCode);
				paramList.add(serviceName);
				paramList.add(timeStamp);
				paramList.add(sign);
				// The class field is named explicitly because the serviceName parameter, which is
				// sent as an argument, hides it.
				Object resultData=baseService.getRemoteResultData(VerifyCloudImpl.serviceName, "getVerifyOrder", paramList);//远程服务获取数据
				secKey=this.setJson(merchantCode, resultData);//设置密钥
			}
			if(secKey!=null){
				return secKey;
			}
			logger.error(new StringBuilder("getVerifyOrder() merchantCode=").append(merchantCode).append(",secKey=").append(secKey).toString());
    	}catch(Exception e){
    		logger.error(new StringBuilder("getVerifyOrder() ").append(e.toString()).toString());
    	}    	
		return null;
	}
	
	/** 获取终端指纹信息  **/
	public String getVerifyFpData(String merchantCode, String tokenId, String df, String localIp, String referrer, String debugInfo, String sign){
		try{
			String secKey=this.getMySecKey(merchantCode);
			if(secKey==null){
				List<Object> paramList=new ArrayList<Object>();
				paramList.add(merchantCode);
				paramList.add(tokenId);
				paramList.add(df);
				paramList.add(localIp);
				paramList.add(referrer);
				paramList.add(debugInfo);
				paramList.add(sign);
				Object resultData=baseService.getRemoteResultData(serviceName, "getVerifyFpData", paramList);
				secKey=this.setJson(merchantCode, resultData);
			}
			if(secKey!=null){
				return secKey;
			}
			logger.error(new StringBuilder("getVerifyFpData() merchantCode=").append(merchantCode).append(",secKey=").append(secKey).toString());
		}catch(Exception e){
			logger.error(new StringBuilder("getVerifyFpData() ").append(e.toString()).toString());
		}
		return null;
	}
	
	/** 获取短信内容  **/
	public String getVerifyFwSms(String merchantCode, String phone, String token, String time, String sign){
		try{
			String secKey=this.getMySecKey(merchantCode);
			if(secKey==null){
				List<Object> paramList=new ArrayList<Object>();
				paramList.add(merchantCode);//商户代码
				paramList.add(phone);
				paramList.add(token);
				paramList.add(time);
				paramList.add(sign);
				
				Object resultData=baseService.getRemoteResultData(serviceName, "getVerifyFwSms", paramList);//远程调用短信
				
				secKey=this.setJson(merchantCode, resultData);
			}
			if(secKey!=null){
				return secKey;
			}
			logger.error(new StringBuilder("getVerifyFwSms() merchantCode=").append(merchantCode).append(",secKey=").append(secKey).toString());
		}catch(Exception e){
			logger.error(new StringBuilder("getVerifyFwSms() ").append(e.toString()).toString());
		}
		return null;
	}
	
	/** 获取商户参数  */
	public synchronized void getMerchant(String merchantCode, Object secKey){
		// Synchronized on this object, so calls through the same instance send one request at a
		// time; a null reply is ignored and the cache keeps its old values.
		List<Object> paramList = new ArrayList<Object>();
		paramList.add(merchantCode);
		paramList.add(secKey);
		Object resultData = baseService.getRemoteResultData(serviceName, "getMerchant", paramList);
		if(resultData!=null){
			this.setJson(merchantCode, resultData);
		}
	}
	
	/** 设置密钥 */
	private synchronized String setJson(String merchantCode, Object resultData){
		//------------------------------   设置密钥   --------------------------------------
		String json = resultData!=null ? resultData.toString() : null;
		// Text without both braces is not parsed and gives a null key. OrderedField keeps the
		// reply's key order, so contactMerchant entries are visited in the order they were sent.
		JSONObject retJson = json!=null && json.contains("{") && json.contains("}") ? 
				JSONObject.parseObject(resultData.toString(), Feature.OrderedField) : null;
				// Everything below depends on the reply carrying a secKey; without one nothing is
				// cached and null is returned, even if other fields are present.
				String secKey = retJson!=null && retJson.size()>0 ? retJson.getString("secKey") : null;
				if(secKey!=null){
					//contactMerchant中保存着多个商户对象
					try{
						JSONObject contactMerchant = retJson.getJSONObject("contactMerchant");
						int contactSize = contactMerchant!=null ? contactMerchant.size() : 0;
						// The cache update and the steps below run only when lastTime changed, so
						// an unchanged reply, such as one from a minute-by-minute refresh, leaves
						// linked merchants and SMS setup untouched.
						boolean isUpdate = VerifyCloudCache.getInstance().getAndSetParam(merchantCode, retJson);
						if(isUpdate){
							String contactMobile = retJson.getString("contactMobile");
							boolean hasRoute = CustomClassLoader.isLoad("com.zalrevex.sms.init.SmsInit");//判断是否已加载短信路由包
							JSONObject configJson = retJson.getJSONObject("smsConfig");
							JSONObject templateJson = retJson.getJSONObject("smsTemplate");
							Long iLastTime = retJson.getLong("lastTime");
							// lastTime is read as epoch milliseconds and formatted for the log
							// only; a missing value gives an empty string.
							String lastTime = iLastTime!=null ? fm.format(new Date(iLastTime)) : "";
							String logFix = contactMobile!=null ? new StringBuilder("mobile=").append(contactMobile).append(" -> ").append(merchantCode).toString() : merchantCode;
							logger.debug(new StringBuilder("setJson() ").append(logFix).append(",size=").append(contactSize).append(",remoteTime=").append(lastTime).append(",isUpdate=").append(isUpdate).toString());

							if(contactSize>0){
								StringBuffer sb = new StringBuffer();
								// Each contactMerchant entry maps a merchant code to its secKey. A
								// code already cached is skipped, and a null value is only logged.
								for(String key : contactMerchant.keySet()){
									String value = contactMerchant.getString(key);

									if(value!=null){
										boolean ret = VerifyCloudCache.getInstance().addMerchant(key, value);
										if(ret){
											if(sb.length()>0){
												sb.append(",");
											}
											sb.append(key);
										}
									}else{
										logger.error(new StringBuilder("setJson() ").append(logFix).append(",key=").append(key).append(",value=").append(value).toString());
									}
								}

								if(sb.length()>0){
									// New merchants are fetched now rather than at the next
									// scheduled pass; this nested run() covers every cached
									// merchant, not only those just added.
									VerifyCloudCache.getInstance().run();
									logger.info(new StringBuilder("setJson() mobile=").append(contactMobile).append(" -> merchants[").append(sb).append("]").toString());
								}
							}

							// SMS setup needs both smsConfig and smsTemplate in the reply and the
							// SmsInit class already loaded; otherwise only a log line is written.
							if(configJson!=null && templateJson!=null){
								if(hasRoute){//判断是否已加载短信路由包
									SmsInit smsInit = new SmsInit();
									smsInit.init(merchantCode, configJson, templateJson);
									logger.info(new StringBuilder("setJson() ").append(logFix).append(",route=").append(configJson.getString("route")).toString());
								}else{
									logger.info(new StringBuilder("setJson() ").append(logFix).append(",hasRoute=").append(hasRoute).append(",no RoutePkg!").toString());
								}
							}else{
								logger.info(new StringBuilder("setJson() ").append(logFix).toString());
							}
						}
					}catch(Exception e){
						logger.error(new StringBuilder("setJson() ").append(e.toString()).toString());
		    		}
				}
		// Returned even when caching or the steps above threw, because the catch only logs.
		return secKey;
	}
	
	private String getMySecKey(String merchantCode){
		Object secKey = VerifyCloudCache.getInstance().getParam(merchantCode, "secKey");
		if(secKey == null){
			// Only the merchant named in the local configuration can fall back to a configured
			// key; a null merchantCode throws at equals.
			String localMerchant = NxtConfig.getInstance().getIni("merchantCode");
			boolean isLocal = merchantCode.equals(localMerchant);//判断是否为本地配置的商户
			if(isLocal){
				secKey = NxtConfig.getInstance().getIni("secKey");
				// Fetching that merchant's parameters fills the cache, so later calls stop reading
				// the configuration. If the reply carries no lastTime or no secKey, the cache
				// stays empty and this fetch repeats on every call.
				this.getMerchant(merchantCode, secKey);
			}
		}
		
		// The configured key is returned once the fetch above completes, whether or not that fetch
		// stored anything.
		return secKey!=null?secKey.toString():null;
	}
}
