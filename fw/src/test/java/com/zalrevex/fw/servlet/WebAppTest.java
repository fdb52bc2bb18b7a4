/*
 * Runs the firewall and SMS servlets and the Hessian intake end to end. A local CloudStub server,
 * started once for the class, serves merchants, the risk rule and an SMS gateway, and BblListener
 * initializes the app from an ini in a temporary WEB-INF/classes. Each test posts a signed
 * request, then checks the JSON reply and the gateway's newest message. The server, its outbox and
 * the per-phone risk history are shared across tests, so each test uses its own phone number.
 */
package com.zalrevex.fw.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalrevex.cloud.util.MD5Util;
import com.zalrevex.fw.hessian.impl.ReceiveOrderHessianServiceImpl;
import com.zalrevex.fw.listener.BblListener;
import com.zalrevex.sms.init.SmsInit;
import com.zalrevex.stubs.CloudStub;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpServlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/** The servlets as the container joins them, after BblListener, against the cloud stand-in. */
public class WebAppTest {

	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 picks a free port; a null data file makes CloudStub read its bundled
		// merchants.json.
		server = CloudStub.start(0, null);
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/cloud/";
		File dir = Files.createTempDirectory("web").toFile();
		File classes = new File(dir, "WEB-INF/classes");
		classes.mkdirs();
		// hessianUrl and orderUrl both point at the local server, so merchant lookups and risk
		// calls both go there.
		Files.write(new File(classes, "zalrevex.ini").toPath(), ("merchantCode=M001\nsecKey=7f3a9c2e5b8d4f1a\n"
				+ "hessianUrl=" + url + "\norderUrl=" + url + "\n").getBytes());
		MockServletContext context = new MockServletContext() {
			@Override
			public String getRealPath(String path) {
				// Ignores path, so every lookup the listener makes resolves under the temporary
				// root.
				return dir.getPath() + "/"; // as Tomcat gives it
			}
		};
		new BblListener().contextInitialized(new ServletContextEvent(context));
		// Proves that the listener fetched M001's SMS settings from the server before any test
		// runs.
		assertNotNull(SmsInit.getSmsConfig("M001"));
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	private static String post(HttpServlet servlet, String phone, String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/");
		String time = String.valueOf(System.currentTimeMillis());
		request.addParameter("MERCHANT_CODE", "M001");
		request.addParameter("ZALREVEX_TIME", time);
		// The sign is MD5 over merchant code, key, time, token and phone joined in that order;
		// changing any one of them makes the servlet reject the call.
		request.addParameter("ZALREVEX_SIGN", MD5Util.getMD5Str("M001" + "7f3a9c2e5b8d4f1a" + time + "tk" + phone));
		request.addParameter("nxtToken", "tk");
		request.addParameter("phone", phone);
		// Extras come as name, value pairs; setParameter replaces rather than adds, so a pair can
		// override a default such as ZALREVEX_SIGN.
		for (int i = 0; i < params.length; i += 2) {
			request.setParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response.getContentAsString();
	}

	private static String lastSms() {
		// Returns the text of the newest accepted message; throws if nothing has been sent yet.
		return CloudStub.outbox.get(CloudStub.outbox.size() - 1).getString("msg");
	}

	@Test
	public void fwModeGivesRiskReply() throws Exception {
		JSONObject reply = JSON.parseObject(post(new FwServlet(), "13800000001", "mode", "fw"));
		assertEquals("ACCEPT", reply.getString("riskResult"));
		assertNotNull(reply.getString("orderNo"));
		// A wrong sign gives an empty body, not an error reply.
		assertEquals("", post(new FwServlet(), "13800000001", "mode", "fw", "ZALREVEX_SIGN", "bad"));
	}

	@Test
	public void fwOtherModeSendsSms() throws Exception {
		// Any mode other than fw sends msg as an SMS.
		JSONObject reply = JSON.parseObject(post(new FwServlet(), "13800000002", "mode", "sms", "msg", "fw text"));
		assertEquals(0, reply.getIntValue("ret"));
		assertEquals("fw text", lastSms());
	}

	@Test
	public void smsBussiBySpCodeAndRoute() throws Exception {
		// sp2 sends the message; sp1 gets ret 1, the gateway's bad-account answer.
		assertEquals(0, JSON.parseObject(post(new SmsBussiServlet(), "13800000003", "spCode", "sp2", "msg", "sp text")).getIntValue("ret"));
		assertEquals("sp text", lastSms());
		assertEquals(1, JSON.parseObject(post(new SmsBussiServlet(), "13800000003", "spCode", "sp1", "msg", "x")).getIntValue("ret"));

		// Without spCode, a template goes by the merchant's route, here sp2, with its placeholders
		// filled from templateJson.
		JSONObject reply = JSON.parseObject(post(new SmsBussiServlet(), "13800000003", "templateId", "T001",
				"templateJson", "{\"code\":\"77\",\"minutes\":\"2\"}"));
		assertEquals("sp2", reply.getString("spCode"));
		assertEquals("Your code is 77, valid for 2 minutes.", lastSms());
	}

	@Test
	public void smsSafeRejectsPastLimit() throws Exception {
		// Three sends pass; the fourth within the window hits the limit and comes back REJECT with
		// ret 99999, and nothing is sent, so the newest message stays "safe 3".
		for (int i = 1; i <= 3; i++) {
			assertEquals(0, JSON.parseObject(post(new SmsSafeServlet(), "13800000004", "msg", "safe " + i)).getIntValue("ret"));
		}
		JSONObject reply = JSON.parseObject(post(new SmsSafeServlet(), "13800000004", "msg", "safe 4"));
		assertEquals(99999, reply.getIntValue("ret"));
		assertEquals("REJECT", reply.getString("riskResult"));
		assertEquals("safe 3", lastSms());
	}

	@Test
	public void hessianIntakeGivesRiskReply() {
		Map<String, Object> event = new HashMap<String, Object>();
		// An S_S event without status 0 is not counted against the limit, so the reply is ACCEPT.
		event.put("EVENT_TYPE", "S_S");
		event.put("phone", "13800000005");
		assertEquals("ACCEPT", JSON.parseObject(new ReceiveOrderHessianServiceImpl().syncEventReceive(event)).getString("riskResult"));
	}
}
