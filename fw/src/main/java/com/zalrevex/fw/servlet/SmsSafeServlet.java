/*
 * Verifies a merchant-signed request, screens it through a risk service, sends an SMS and then
 * reports the outcome back to that service. doPost checks the signature, copies the non-empty
 * parameters into a map and converts it with getFwParam. smsSafeSend then posts an "S_S" event
 * with status 0 and stops on a REJECT verdict. Otherwise it sends a template or a plain SMS
 * through SmsRoute, and smsNotice posts the same map again with a finish time and the final
 * status. The static service instances are shared by every request thread.
 */
package com.zalrevex.fw.servlet;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zalrevex.cloud.base.load.NxtConfig;
import com.zalrevex.fw.service.FwSmsApi;
import com.zalrevex.fw.service.OrderTransService;
import com.zalrevex.fw.service.impl.FpCreateServiceImpl;
import com.zalrevex.fw.service.impl.OrderTransSerivceImpl;
import com.zalrevex.sms.SmsRoute;
import com.zalrevex.verify.impl.VerifyCloudImpl;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调用sms，FW安全验证使用
 */
@WebServlet("/SmsSafeServlet")
public class SmsSafeServlet extends HttpServlet {
	private static final long serialVersionUID = -1376443608063862202L;
	/**
	 * FastDateFormat is thread-safe, so this one static instance can format occur_time and
	 * finish_time for concurrent requests.
	 */
	private static final FastDateFormat fm = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS");
    private static Logger logger = LoggerFactory.getLogger(SmsSafeServlet.class);
	
	/**
	 * Created once when the class loads and shared by all requests, so these services are used
	 * concurrently.
	 */
	private static FwSmsApi fwSms = new FpCreateServiceImpl();
	private static OrderTransService orderService = new OrderTransSerivceImpl();
	private static VerifyCloudImpl verifyCloud = new VerifyCloudImpl();
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// GET is handled the same way as POST; any exception doPost lets through is logged and
		// swallowed, so the client gets no error status.
		try {
			this.doPost(request, response);
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Must run before the first getParameter call, or the container may already have decoded
		// the body with another charset.
		request.setCharacterEncoding("UTF-8");
		
		try {
			String merchantCode = request.getParameter("MERCHANT_CODE");				//商户ID
			String zalrevexTime = request.getParameter("ZALREVEX_TIME");
			String zalrevexSign = request.getParameter("ZALREVEX_SIGN");
			String nxtToken = request.getParameter("nxtToken");
			String phone = request.getParameter("phone");
			String templateId = request.getParameter("templateId");
			String templateJson = request.getParameter("templateJson");
			String msg = request.getParameter("msg");
			
			// Only a result of 0 lets the request proceed; any other value is logged with the
			// credentials, and nothing is written, leaving an empty body.
			int ret = verifyCloud.verifyFwSms(merchantCode, phone, nxtToken, zalrevexTime, zalrevexSign);		// 验证商户信息
			if (ret == 0) {
				Enumeration<String> paramNames = request.getParameterNames();					//获取所有参数名称
				if (paramNames != null) {
					String key = null;
			        String value = null;
			        Map<String, Object> paramMap = new HashMap<String, Object>();
					
					while (paramNames.hasMoreElements()) {
						key = paramNames.nextElement();
						value = request.getParameter(key);
						// Missing and empty values are dropped, so getFwParam sees only parameters
						// that carry data; a multi-valued parameter contributes only its first
						// value.
						if (value != null && !"".equals(value)) {
							paramMap.put(key, value);
						}
					}
					
					Map<String, Object> inputMap = fwSms.getFwParam(paramMap);
					JSONObject sendRet = this.smsSafeSend(merchantCode, inputMap, phone, templateId, templateJson, msg);
					// A null result from smsSafeSend, caused by an exception or a null SMS result,
					// produces an empty body rather than a JSON error.
					String message = sendRet != null ? sendRet.toJSONString() : "";
					response.setCharacterEncoding("UTF-8");
					response.setContentType("text/html;charset=UTF-8");
			        response.getWriter().append(message);
				} else {
					logger.error("paramNames=" + paramNames);
				}
			} else {
				logger.error("phone=" + phone + ",nxtToken=" + nxtToken + ",zalrevexTime=" + zalrevexTime + ",zalrevexSign=" + zalrevexSign + ",verifyRet=" + ret);
			}
		} catch (Throwable e) {
			logger.error(e.toString());
			for (StackTraceElement elment : e.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
	}

	/**
	 * SMS定制版本发送短信
	 */
	private JSONObject smsSafeSend(String merchantCode, Map<String, Object> inputMap, String phone, String templateId, String templateJson, String msg) {
		JSONObject jsonObj = null;
		// A non-empty templateId selects the template path, which uses templateJson and ignores
		// msg; otherwise msg is sent as plain text.
		boolean isTp = (templateId != null && !"".equals(templateId));
		
		try {
	    	// smsNotice later mutates this same map, so the second risk call still carries
	    	// EVENT_TYPE and occur_time, with status replaced.
	    	inputMap.put("EVENT_TYPE", "S_S");
	    	inputMap.put("status", "0");
	    	inputMap.put("occur_time",fm.format(new Date()));
	        String fwMessage = orderService.orderMapReceive(inputMap);
	        // Only a reply containing both braces is parsed; otherwise fwJson is null and
	        // riskResult is empty, which does not block sending.
	        JSONObject fwJson = (fwMessage != null && fwMessage.contains("{") && fwMessage.contains("}")) ? JSON.parseObject(fwMessage) : null;		//解析FW风控结果数据
	        String riskResult = (fwJson != null && fwJson.size() > 0) ? fwJson.getString("riskResult") : "";
	        
	        // A REJECT verdict returns the risk JSON with ret 99999 and skips both the SMS and
	        // smsNotice.
	        if ("REJECT".equals(riskResult)) {
	        	fwJson.put("ret", 99999);
	        	fwJson.put("msg", "REJECT");
	        	return fwJson;
	        }
	        
	        Object smsObj = null;
	        StringBuffer logMsg = new StringBuffer();
	        if (isTp) {
	        	smsObj = SmsRoute.sendTpSms(merchantCode, phone, templateId, templateJson);
	        	logMsg.append("sendTpSms() " + merchantCode + "-> phone=" + phone + ",templateId=" + templateId + ",templateJson=" + templateJson);
	        } else {
	        	smsObj = SmsRoute.sendSms(merchantCode, phone, msg);
	        	logMsg.append("sendMsg() " + merchantCode + "-> phone=" + phone + ",msg=" + msg);
	        }
	        
	        if (smsObj != null) {
	        	JSONObject smsJson = (JSONObject)smsObj;
	        	if (fwJson != null) {
	        		// Risk fields overwrite SMS fields with the same key, so a ret present in
	        		// fwJson would replace the SMS ret read below.
	        		smsJson.putAll(fwJson);
	        	}
        		
        		int ret = smsJson.getIntValue("ret");
        		String retSpCode = smsJson.getString("spCode");
				// When the isTest setting is "true", the send is reported and notified as a
				// success whatever the real SMS result was.
				String isTest = NxtConfig.getInstance().getIni("isTest");
				if (isTest != null && "true".equals(isTest)) {
	        		ret = 0;
	        		smsJson.put("ret", 0);
				}
				// The notice is sent before the branch, so the risk service records failures as
				// well as successes.
				smsNotice(inputMap, ret);
				
				if (ret == 0) {
					if (fwJson != null) {
						fwJson.put("spCode", retSpCode);
					}
					logMsg.append(",spCode=" + retSpCode);
					logMsg.append(",riskResult=" + riskResult);
					logger.info(logMsg.toString());
					
					jsonObj = smsJson;
				} else {
					logger.error(logMsg + ",ret=" + ret + ",message=" + smsJson.toJSONString());
					jsonObj = smsJson;
				}
	        } else {
	        	// A null SMS result leaves jsonObj null and skips smsNotice, so no final status
	        	// reaches the risk service.
	        	logger.error("sendMsg() " + merchantCode + ",phone=" + phone + ",msg=" + smsObj);
	        }
		} catch (Throwable e) {
			logger.error("phone=" + phone + ",templateId=" + templateId + ",templateJson=" + templateJson + " e=" + e.toString());
			for (StackTraceElement elment : e.getStackTrace()) {
				logger.error(elment.toString());
			}
		}

		return jsonObj;
	}
	
	private void smsNotice(Map<String, Object> inputMap, int ret) {
		// Maps ret 0 to "1" and any other value to "-1", overwriting the "0" stored before
		// sending.
		String status = (ret == 0) ? "1" : "-1";
		
		inputMap.put("finish_time",fm.format(System.currentTimeMillis()));//返回结果时的时间
		inputMap.put("status", status);
		
        // The reply is only logged; a missing or unparseable reply does not change the result
        // returned to the client.
        String jsonRes = orderService.orderMapReceive(inputMap);
        JSONObject retJson = (jsonRes != null && jsonRes.contains("{") && jsonRes.contains("}")) ? 
        		JSON.parseObject(jsonRes) : null;		//解析FW风控结果数据
        if (retJson != null && retJson.size() > 0) {
        	String orderNo = retJson.getString("orderNo");
        	String reasonCode = retJson.getString("reasonCode");
        	Object objEvent = inputMap.get("EVENT_TYPE");

        	logger.info("smsNotice() " + objEvent + ":" + orderNo + "(" + status + "),reasonCode=" + reasonCode);
        } else {
        	logger.error("smsNotice() inputMap=" + inputMap + "|jsonRes=" + jsonRes);
        }
	}
	
}
