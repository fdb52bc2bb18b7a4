/*
 * Runs verification and SMS sending against a local HttpServer from CloudStub, using an ini file
 * that points the cloud client at that server. Tests run in name order and share the static
 * server, the NxtConfig singleton and SmsInit's static maps. Sent messages are read back from
 * CloudStub.outbox.
 */
package com.zalrevex.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalrevex.cloud.base.load.NxtConfig;
import com.zalrevex.cloud.client.service.impl.BaseClientServiceImpl;
import com.zalrevex.sms.init.SmsInit;
import com.zalrevex.stubs.CloudStub;
import com.zalrevex.verify.impl.VerifyCloudImpl;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Merchant keys, SMS settings and sends through the cloud stand-in. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CloudSmsTest {

	private static HttpServer server;

	/**
	 * Writes a fresh ini into a new temp directory with merchant M001, the given secKey and a
	 * hessianUrl on the server's actual port, then re-initialises the shared NxtConfig. Any test
	 * that changes the key must call this again.
	 */
	static void config(String secKey) throws Exception {
		File dir = Files.createTempDirectory("ini").toFile();
		Files.write(new File(dir, "zalrevex.ini").toPath(), ("merchantCode=M001\nsecKey=" + secKey
				+ "\nhessianUrl=http://127.0.0.1:" + server.getAddress().getPort() + "/cloud/\n").getBytes());
		NxtConfig.getInstance().init(dir.getPath(), "SMS");
	}

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system choose a free port, which config reads back from the server
		// address.
		server = CloudStub.start(0, null);
		config("7f3a9c2e5b8d4f1a");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Test
	public void contactMerchantKeyAndSmsSettingsFromCloud() {
		// runs first: M002 is not cached yet, so its key comes from getVerifyFwSms
		VerifyCloudImpl verify = new VerifyCloudImpl();
		assertEquals(0, verify.verifyFwSms("M002", "13900000001", "tok2", "1765540800000", "2e7cb4ce85cacc663eb19e90897950c5"));
		assertEquals(0, verify.verifyFwSms("M001", "13800000001", "tok1", "1765540800000", "c93e626c805d87722a71970d1c685376"));
		// Both merchants' routes are now cached, having been loaded from the cloud during
		// verification.
		assertEquals("sp1,sp2", SmsInit.getSmsConfig("M001").getString("route"));
		assertEquals("sp2", SmsInit.getSmsConfig("M002").getString("route"));
	}

	@Test
	public void wrongSecKeyGivesNull() throws Exception {
		try {
			// With a wrong key the remote call yields null. The finally block restores the right
			// key, so later tests still work if the assertion fails.
			config("wrong");
			assertNull(new BaseClientServiceImpl().getRemoteResultData("MerchantService", "getMerchant",
					Arrays.<Object>asList("M001", "7f3a9c2e5b8d4f1a")));
		} finally {
			config("7f3a9c2e5b8d4f1a");
		}
		assertNotNull(new BaseClientServiceImpl().getRemoteResultData("MerchantService", "getMerchant",
				Arrays.<Object>asList("M001", "7f3a9c2e5b8d4f1a")));
	}

	@Test
	public void fixedProviderAndRouteFallback() {
		// A null webPath only affects the log line; this reloads M001's settings from the cloud.
		new SmsInit().init("M001", null);
		JSONObject ret = SmsSp.sendSms("M001", "sp2", "13800000001", "hello");
		assertEquals(0, ret.getIntValue("ret"));
		// The last outbox entry is what the server received, so the message reached the gateway
		// unchanged.
		assertEquals("hello", CloudStub.outbox.get(CloudStub.outbox.size() - 1).getString("msg"));
		// sp1 answers ret 1 and an unknown provider fails locally with -1. This sets up the
		// fallback below.
		assertEquals(1, SmsSp.sendSms("M001", "sp1", "13800000001", "hello").getIntValue("ret"));
		assertEquals(-1, SmsSp.sendSms("M001", "sp9", "13800000001", "hello").getIntValue("ret"));

		ret = SmsRoute.sendSms("M001", "13800000001", "hi");
		assertEquals(0, ret.getIntValue("ret"));
		// The route "sp1,sp2" moves past sp1's ret 1 and ends at sp2.
		assertEquals("sp2", ret.getString("spCode"));
		// A merchant with no cached settings has no route.
		assertEquals(-1, SmsRoute.sendSms("M404", "13800000001", "hi").getIntValue("ret"));
	}

	@Test
	public void templateFilledAndBadPhoneRefused() {
		new SmsInit().init("M001", null);
		JSONObject ret = SmsRoute.sendTpSms("M001", "13800000001", "T001", "{\"code\":\"4321\",\"minutes\":5}");
		assertEquals(0, ret.getIntValue("ret"));
		assertEquals("Your code is 4321, valid for 5 minutes.", CloudStub.outbox.get(CloudStub.outbox.size() - 1).getString("msg"));
		// An unknown template id fails before any provider is called.
		assertEquals(-1, SmsRoute.sendTpSms("M001", "13800000001", "T404", "{}").getIntValue("ret"));
		// The short phone gets no ret 0 from either provider, so the route returns sp2's answer,
		// ret 2.
		assertEquals(2, SmsRoute.sendSms("M001", "1380000", "hi").getIntValue("ret"));
	}
}
