/*
 * Calls one remote Hessian endpoint, RemoteBaseService, passing a service name, a method name and
 * an argument list, and returns its RemoteBaseEntity or null. Connection settings (base URL,
 * merchantCode, secKey, cloudId, version) are read from NxtConfig on every call rather than kept
 * in fields. getRemoteBase and getRemoteOrder each normalise their base URL and then share
 * getBase. getBase builds a fresh header map with a signed timestamp, creates a new proxy factory
 * and makes the call. Callers must get the singleton through getInstatnce, which stays unset until
 * merchantCode is configured.
 */
package com.zalrevex.cloud.base;

import com.caucho.hessian.client.HessianConnectionFactory;
import com.caucho.hessian.client.HessianProxyFactory;
import com.zalrevex.cloud.base.load.FileLoad;
import com.zalrevex.cloud.base.load.NxtConfig;
import com.zalrevex.cloud.entity.RemoteBaseEntity;
import com.zalrevex.cloud.service.RemoteBaseService;
import com.zalrevex.cloud.util.HmacSign;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteApiFactory {
	private static final Logger logger = LoggerFactory.getLogger(RemoteApiFactory.class);
	
	//获取实例
	private static RemoteApiFactory serviceFactory = null;
	
	/**
	 * Minute-precision pattern, so the timeStamp header and the signed text change at most once a
	 * minute. FastDateFormat is thread-safe, so one shared instance serves all calls.
	 */
	private static final FastDateFormat fm = FastDateFormat.getInstance("yyyyMMddHHmm");
	
	private RemoteApiFactory(){
		
	};
	
	/**
	 * Synchronized lazy singleton. When merchantCode is missing or empty, it prints an error and
	 * returns null without caching anything. A later call, after the config is filled in, can then
	 * still create the instance, so callers must handle null. The version lookup here only feeds
	 * the banner.
	 */
	public static synchronized RemoteApiFactory getInstatnce() {
		if(serviceFactory == null) {
			
			String version = NxtConfig.getInstance().getIni("version");
			version = (version == null || "".equals(version)) ? ConstTable.version:version;
			
			String merchantCode = NxtConfig.getInstance().getIni("merchantCode");
			if(merchantCode==null || "".equals(merchantCode)) {
				System.out.println("RemoteApiFactory.getInstatnce() err merchantCode="+merchantCode);
				return serviceFactory;
			}
			
			serviceFactory = new RemoteApiFactory();
			System.out.println("#############################################################################"
					+" \n MerchantCode("
					+merchantCode
					+") Cloud Client RemoteApiFactory v="
					+ version
					+"\n#############################################################################" );
		}
		
		return serviceFactory;
	}
	
	
	/**
	 * Order variant: uses the caller's orderUrl instead of hessianUrl and sends subCode but no
	 * cloudId. Unlike getRemoteBase, it does not check merchantCode or secKey for emptiness.
	 */
	public RemoteBaseEntity getRemoteOrder(String orderUrl,String iface, String method, List<Object> inParamList
			, String subCode) {
		String merchantCode = NxtConfig.getInstance().getIni("merchantCode");
		String secKey = NxtConfig.getInstance().getIni("secKey");
		// Appends a trailing slash so getBase can add the service class name directly; for
		// example, a base ending in /api becomes /api/RemoteBaseService.
		if( orderUrl != null && orderUrl.endsWith("/") == false ){
			orderUrl += "/";
		}
		return getBase(iface, method, inParamList,orderUrl
				,merchantCode, secKey, null, subCode);
	}
	
	
	/**
	 * 获取远程接口结果
	 */
	public RemoteBaseEntity getRemoteBase(String iface,String method,List<Object> inParamList) {
		// All four settings are read fresh on each call, so config changes take effect without
		// rebuilding the factory. cloudId is optional and is left out of the headers when empty.
		String hessianUrl = NxtConfig.getInstance().getIni("hessianUrl");
		String merchantCode = NxtConfig.getInstance().getIni("merchantCode");
		String secKey = NxtConfig.getInstance().getIni("secKey");
		String cloudId = NxtConfig.getInstance().getIni("cloudId");
		
		// A missing URL, merchantCode or secKey aborts with null. The logged secKey is masked when
		// present and shown only when it is null or empty.
		if(hessianUrl == null || "".equals(hessianUrl) || merchantCode == null || "".equals(merchantCode)
				|| secKey == null || "".equals(secKey)) {
			logger.error("getRemoteBase() url="+hessianUrl+"|merchantCode="+merchantCode
					+"|secKey="+((secKey == null || "".equals(secKey)) ? secKey : "******"));
			return null;
		}
		
		if( hessianUrl != null && hessianUrl.endsWith("/") == false ){
			hessianUrl += "/";
		}
		return getBase(iface, method, inParamList, hessianUrl, merchantCode, secKey, cloudId,null);
	}


	/**
	 * 获取方法结果，不做缓存
	 * @param serviceName 接口
	 * @param methodName 方法
	 * @param inParamList 入参
	 */
	private RemoteBaseEntity getBase( String serviceName,String methodName,List<Object> inParamList,
			String hessianUrl,String merchantCode, String secKey, String cloudId
			,String subCode) {
		// Every request goes to this single endpoint. serviceName and methodName are passed as
		// data to getRemoteDataList; they do not select the proxy interface.
		Class<?> serviceClass = RemoteBaseService.class;
		try {
			// Read timeout in milliseconds, fixed at 10000 (10 seconds) and applied to each new
			// proxy factory below.
			String readTimeout = "10000";
			
			String mac = FileLoad.getInstance().getMacAddress();
			String ip = FileLoad.getInstance().getIpAddress();
			String timeStamp = fm.format(new Date());
			
			Map<String, String> headerParamMap = new HashMap<String, String>();
			headerParamMap.put("merchantCode", merchantCode);
			headerParamMap.put("timeStamp", timeStamp);
			// The signed text is merchantCode, serviceName and the minute timestamp, concatenated
			// in that order and keyed with secKey. methodName and the parameters are not part of
			// it.
			String sign = HmacSign.signToHex(merchantCode+serviceName+timeStamp,secKey);
			headerParamMap.put("sign", sign);
			headerParamMap.put("mac", mac);
			headerParamMap.put("ip", ip);
			
			// cloudId and subCode are added only when non-empty, so a base call carries cloudId
			// and an order call carries subCode.
			if(cloudId!=null && !"".equals(cloudId)) {
				headerParamMap.put("cloudId", cloudId);
			}
			if(subCode!=null && !"".equals(subCode)) {
				headerParamMap.put("subCode", subCode);
			}
			
			// Falls back to ConstTable.version when no version is configured, the same as in
			// getInstatnce.
			String version = NxtConfig.getInstance().getIni("version");
			version = (version == null || "".equals(version)) ? ConstTable.version:version;
			
			headerParamMap.put("version", version);

			//https
			if(hessianUrl.startsWith("https")) {
				// Replaces the JVM-wide default SSL socket factory and hostname verifier of
				// HttpsURLConnection on every https call, which affects every HTTPS connection in
				// the process.
				initHttpsTrust();
			}
			// A new proxy factory, carrying this call's header map with its fresh timestamp and
			// sign, is built for each request.
			HessianProxyFactory myClient = createHessianProxyFactory(headerParamMap);
			
			if(readTimeout !=null && !"".equals(readTimeout)) {
				myClient.setReadTimeout(Long.parseLong(readTimeout));
			}

			// The proxy URL is the normalised base plus the simple class name.
			Object service = myClient.create(serviceClass, hessianUrl+serviceClass.getSimpleName());
			RemoteBaseService remoteService = service!=null? ((RemoteBaseService) service):null;
			RemoteBaseEntity remoteBaseEntity = remoteService!=null? remoteService.getRemoteDataList(serviceName,methodName, inParamList):null;
			if(remoteBaseEntity != null) {
				// A negative verifyRet is only printed; the entity is still returned, so callers
				// decide what to do with it.
				int verifyRet = remoteBaseEntity.getVerifyRet();
				if(verifyRet < 0) {
					System.out.println("#####################################################################");
					System.out.println("merchantCode="+merchantCode
							+"|getService verifyRet="+remoteBaseEntity.getVerifyRet()
							+" Msg="+remoteBaseEntity.getVerifyMsg());
					System.out.println("#####################################################################");
				}
			}else {
				logger.debug("getBase() "+hessianUrl+serviceClass.getSimpleName()
				+ "|serviceName="+serviceName+"|methodName="+methodName
				+",remoteBaseEntity="+remoteBaseEntity);
			}
			
			return remoteBaseEntity;
		}catch(Exception e) {
			logger.error("getBase() "+hessianUrl+"|serviceName="+serviceName+"|methodName="+methodName
					+",e="+e);
			return null;
		}
	}
	
	
	
	//https
	private static void initHttpsTrust() throws Exception {
		// Each call creates a new SSLContext and reinstalls the defaults, since getBase invokes
		// this for every https request.
		System.setProperty("java.protocol.handler.pkgs","javax.net.ssl");
	    // A trust manager that validates certificate chains against the default trust store
	    SSLContext sc = SSLContext.getInstance("SSL");
	    sc.init(null, new TrustManager[] { new TrustManagerImp() }, null);
	    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		HttpsURLConnection.setDefaultHostnameVerifier(TrustManagerImp.hv);
	}
	
	/**
	 * Wires the connection factory, which receives the header map, and the proxy factory to each
	 * other in both directions.
	 */
	public HessianProxyFactory createHessianProxyFactory(Map<String, String> headerParamMap) {
	    HessianProxyFactory hessianProxyFactory = new HessianProxyFactory();
	    HessianConnectionFactory hessianConnectionFactory = new ForwardHessianConnectionFactory(headerParamMap);
	    hessianConnectionFactory.setHessianProxyFactory(hessianProxyFactory);
	    hessianProxyFactory.setConnectionFactory(hessianConnectionFactory);
	    return hessianProxyFactory;
	}
	
}
