/*
 * Sends one SMS per request to /SmsBussiServlet, treating GET the same as POST, after the same
 * VerifyCloudImpl.verifyFwSms check on merchant code, phone, token, time and signature. A
 * non-empty templateId selects a template message filled from templateJson; otherwise the literal
 * msg is sent. A non-empty spCode sends through SmsSp with that provider; otherwise SmsRoute is
 * used. The reply is logged as success or failure and written back as the UTF-8 response body. A
 * failed check logs the request fields and writes nothing.
 */
package com.zalrevex.fw.servlet;

import com.alibaba.fastjson.JSONObject;
import com.zalrevex.sms.SmsRoute;
import com.zalrevex.sms.SmsSp;
import com.zalrevex.verify.impl.VerifyCloudImpl;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class SmsBussiServlet
 */
@WebServlet("/SmsBussiServlet")
public class SmsBussiServlet extends HttpServlet {
	private static final long serialVersionUID = -1376443608063862202L;
	
	private static Logger logger = LoggerFactory.getLogger(SmsBussiServlet.class);
	
	private static VerifyCloudImpl verifyCloud = new VerifyCloudImpl();
	
	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doPost(request, response);
		} catch (Exception e) {
			logger.error(e.toString());
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse
	 *      response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// This must come before the first getParameter call, or the container has already decoded
		// the parameters with its default charset.
		request.setCharacterEncoding("UTF-8");
		try {
			String merchantCode = request.getParameter("MERCHANT_CODE");
			String zalrevexTime = request.getParameter("ZALREVEX_TIME");
			String zalrevexSign = request.getParameter("ZALREVEX_SIGN");
			String nxtToken = request.getParameter("nxtToken");
			String phone = request.getParameter("phone");
			String spCode = request.getParameter("spCode");
			String templateId = request.getParameter("templateId");
			String templateJson = request.getParameter("templateJson");
			String msg = request.getParameter("msg");
			
			int verifyRet = verifyCloud.verifyFwSms(merchantCode, phone, nxtToken, zalrevexTime, zalrevexSign);
			
			if (verifyRet == 0) {
				/** 服务器预定义模板或自定义内容发送短信处理逻辑 **/
				boolean isTp = (templateId != null && !"".equals(templateId));
				Object objMsg = null;
				if (spCode != null && !"".equals(spCode)) {
					objMsg = (isTp) ? SmsSp.sendTpSms(merchantCode,
							spCode, phone, templateId, templateJson) : SmsSp
							.sendSms(merchantCode, spCode, phone, msg);
				} else {
					objMsg = (isTp) ? SmsRoute.sendTpSms(merchantCode, phone,
							templateId, templateJson) : SmsRoute.sendSms(
							merchantCode, phone, msg);
				}

				// The reply object is cast to fastjson's JSONObject, turned into text and parsed
				// again only if that text holds both braces; with no reply, message is null and
				// ret falls to -1.
				String message = (objMsg != null) ? ((JSONObject) objMsg)
						.toJSONString() : null;
				JSONObject jsonRet = (message != null && message.contains("{") && message
						.contains("}")) ? JSONObject.parseObject(message)
						: null;
				// getIntValue gives 0 for a missing ret key, so a reply without ret counts as
				// sent. Example: {"ret":0,"spCode":"A"} is logged at info level naming A, unless
				// the caller fixed spCode; {"ret":2} is logged as an error with the raw message.
				int ret = (jsonRet != null) ? jsonRet.getIntValue("ret") : -1;
				StringBuffer logMsg = new StringBuffer();
				if (isTp) {
					logMsg.append("sendTpSms() ").append(merchantCode);
					logMsg.append("-> phone=").append(phone);
					logMsg.append(",templateId=").append(templateId);
					logMsg.append(",templateJson=").append(templateJson);
				} else {
					logMsg.append("sendMsg() ").append(merchantCode);
					logMsg.append("-> phone=").append(phone);
					logMsg.append(",msg=").append(msg);
				}
				if (ret == 0) {
					String retSpCode = (jsonRet != null) ? jsonRet.getString("spCode"): "";
					if (spCode != null && !"".equals(spCode)) {
						logMsg.append(",fixSpCode=").append(spCode);
					} else {
						logMsg.append(",spCode=").append(retSpCode);
					}
					logger.info(logMsg.toString());
				} else {
					logMsg.append(",message=").append(message);
					logger.error(logMsg.toString());
				}

				response.setCharacterEncoding("UTF-8");
				response.setContentType("text/html;charset=UTF-8");
				// A null message is written by PrintWriter.append as the text null.
				response.getWriter().append(message);
			} else {
				StringBuffer logMsg = new StringBuffer();
				logMsg.append("phone=").append(phone);
				logMsg.append(",nxtToken=").append(nxtToken);
				logMsg.append(",zalrevexTime=").append(zalrevexTime);
				logMsg.append(",zalrevexSign=").append(zalrevexSign);
				logMsg.append(",verifyRet=").append(verifyRet);
				logger.error(logMsg.toString());
			}
		} catch (Throwable t) {
			logger.error("e=" + t.toString());
			for (StackTraceElement elment : t.getStackTrace()) {
				logger.error(elment.toString());
			}
		}
	}
}
