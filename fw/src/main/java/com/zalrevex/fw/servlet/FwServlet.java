/*
 * Handles requests to /FwServlet, treating GET the same as POST. Work is done only after
 * VerifyCloudImpl.verifyFwSms accepts the merchant code, phone, token, time and signature. In fw
 * mode the non-empty request parameters go through the SMS service's getFwParam, and the resulting
 * map goes to the order service's orderMapReceive. In any other mode the merchant's secret key is
 * attached to the request and fwSmsProc handles it. The returned string becomes the UTF-8 response
 * body.
 */
package com.zalrevex.fw.servlet;

import com.zalrevex.fw.service.FwSmsApi;
import com.zalrevex.fw.service.OrderTransService;
import com.zalrevex.fw.service.impl.FpCreateServiceImpl;
import com.zalrevex.fw.service.impl.OrderTransSerivceImpl;
import com.zalrevex.verify.impl.VerifyCloudImpl;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class FwServlet
 */
@WebServlet("/FwServlet")
public class FwServlet extends HttpServlet {
	private static final long serialVersionUID = -1376443608063862202L;
	
	private static Logger logger = LoggerFactory.getLogger(FwServlet.class);
	
	/**
	 * These are static, so they are built once at class load and shared by all request threads;
	 * each of the two service wrappers loads its own target instance by reflection.
	 */
	private static FwSmsApi fwSms = new FpCreateServiceImpl();
	private static OrderTransService orderService = new OrderTransSerivceImpl();
	private static VerifyCloudImpl verifyCloud = new VerifyCloudImpl();
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public FwServlet() {
        super();
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}
	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		try{
			String fwMessage = "";
	
			String merchantCode = request.getParameter("MERCHANT_CODE");
			String zalrevexTime = request.getParameter("ZALREVEX_TIME");
			String zalrevexSign = request.getParameter("ZALREVEX_SIGN");
			String mode = request.getParameter("mode");
			String nxtToken = request.getParameter("nxtToken");
			String phone = request.getParameter("phone");

			int verifyRet = verifyCloud.verifyFwSms(merchantCode, phone, nxtToken, zalrevexTime, zalrevexSign);
	    	
			// Only 0 counts as verified; any other value skips all processing and leaves fwMessage
			// empty, so the body is empty.
			if(verifyRet == 0){
				/**转发短信处理逻辑**/
		    	if(mode != null && "fw".equals(mode)){
		    		/**从请求URL携带参数初始化map**/
		    		Enumeration<?> paramNames = request.getParameterNames();
		        	if(paramNames != null){
			        	String key = null;
			        	String value = null;
			        	Map<String,Object> paramMap = new HashMap<String,Object>();
			        	while(paramNames.hasMoreElements()){
			        		key = (String) paramNames.nextElement();
			        		value = request.getParameter(key);
			        		// Every parameter, including mode and the verification fields, is
			        		// copied, but one with a null or empty value is left out, so it
			        		// behaves as if absent.
			        		if(value != null && !"".equals(value)){
			        			paramMap.put(key, value);
			        		}
			        	}
			    		
			        	/** 短信初始化内部参数 **/
			        	Map<String, Object> inputMap = fwSms.getFwParam(paramMap);
			        	// A null result is written by PrintWriter.append as the text null.
			        	fwMessage = orderService.orderMapReceive(inputMap);
		        	}else{
		        		logger.error("paramNames=" + paramNames);
		        	}
		    	}
		    	/**逻辑通信处理逻辑**/
		    	else{
		    		String secKey = verifyCloud.getSecKey(merchantCode);
		    		if(secKey != null){
		    			
		    			/** 短信处理 **/
			        	request.setAttribute("secKey", secKey);
			        	// fwSmsProc gets the key only through the request attribute secKey; with
			        	// no key, nothing is processed and the body stays empty.
			        	fwMessage = fwSms.fwSmsProc(request);
		    		}else{
		    			logger.error("secKey=" + secKey);
		    		}
		    	}
			}else{
				StringBuffer logMsg = new StringBuffer();
				logMsg.append("merchantCode=").append(merchantCode).append(",mode=").append(mode).append(",phone=").append(phone);
				logMsg.append(",nxtToken=").append(nxtToken).append(",zalrevexTime=").append(zalrevexTime).append(",zalrevexSign=").append(zalrevexSign);
				logMsg.append(",verifyRet=").append(verifyRet);				
				logger.error(logMsg.toString());
			}
			
			// The encoding must be set before getWriter is called, or the writer keeps the
			// container's default charset.
			response.setCharacterEncoding("utf-8");
			response.getWriter().append(fwMessage);
		} catch (Exception t) {
			logger.error(t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		} 
	}
}
