/*
 * Checks VerifyCloudImpl's signature results for merchant M001, configured from a temp ini whose
 * cloud address has nothing listening. This means only locally known merchants can verify. For
 * several checks it also captures System.err during a failed check and asserts that a given sign
 * string does not appear.
 */
package com.zalrevex.verify.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.zalrevex.cloud.base.load.NxtConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Signature checks for the configured merchant, with no cloud answering. */
public class VerifyCloudImplTest {

	private final VerifyCloudImpl verify = new VerifyCloudImpl();

	@BeforeClass
	public static void config() throws Exception {
		int port;
		// Binding to port 0 and closing the socket at once yields a port that is very likely free,
		// so calls to the cloud fail instead of reaching a server.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File dir = Files.createTempDirectory("ini").toFile();
		Files.write(new File(dir, "zalrevex.ini").toPath(), ("merchantCode=M001\nsecKey=7f3a9c2e5b8d4f1a\n"
				+ "hessianUrl=http://127.0.0.1:" + port + "/cloud/\n").getBytes());
		// Unlike CloudSmsTest, the directory is passed with a trailing slash.
		NxtConfig.getInstance().init(dir.getPath() + "/", "SMS");
	}

	/** What a call logs; a failed check must not log the valid sign. */
	private static String logOf(Runnable call) {
		// Only output written to System.err is captured. The original stream is restored in
		// finally even if the call throws.
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		System.setErr(new PrintStream(log, true));
		try {
			call.run();
		} finally {
			System.setErr(err);
		}
		return log.toString();
	}

	@Test
	public void verifyToken() {
		// Result codes seen here are 0 for a match, -10 for a wrong sign, -1 for a null token and
		// -2 for an unknown merchant.
		assertEquals(0, verify.verifyToken("M001", "tok1", "8c37fa0c8e0173ae862aa114b6ade9b8"));
		String log = logOf(() -> assertEquals(-10, verify.verifyToken("M001", "tok2", "8c37fa0c8e0173ae862aa114b6ade9b8")));
		// The log of the failed check must not contain this string.
		assertFalse(log, log.contains("0472ce669ee51fdb50b2e90a92f9cc87"));
		assertEquals(-1, verify.verifyToken("M001", null, "8c37fa0c8e0173ae862aa114b6ade9b8"));
		assertEquals(-2, verify.verifyToken("M999", "tok1", "8c37fa0c8e0173ae862aa114b6ade9b8"));
	}

	@Test
	public void verifyOrder() {
		String sign = "be6df97822a3984d0f0dd7096a9a6efe47473e20ccb37f716b677f71c78372a8";
		assertEquals(0, verify.verifyOrder("M001", "OrderService", "202612121200", sign));
		// Changing the order value by one minute turns the same sign into a mismatch.
		String log = logOf(() -> assertEquals(-10, verify.verifyOrder("M001", "OrderService", "202612121201", sign)));
		assertFalse(log, log.contains("2384abb1a60c6bd3db57ed45e822eb236659ce4b9c55ae9d3be647f3523746c8"));
		// A null order value is rejected as missing input (-1) rather than as a bad sign.
		assertEquals(-1, verify.verifyOrder("M001", "OrderService", null, sign));
	}

	@Test
	public void verifyFpData() {
		assertEquals(0, verify.verifyFpData("M001", "tok1", "df1", "10.0.0.5", "ref", "dbg", "af45e36f78ad18c3edd1a75423091d41"));
		String log = logOf(() -> assertEquals(-10, verify.verifyFpData("M001", "tok1", "df2", "10.0.0.5", "ref", "dbg", "af45e36f78ad18c3edd1a75423091d41")));
		// Neither of these two strings may appear in the failed check's log.
		assertFalse(log, log.contains("174ddfa09ebd2f9e355a970254e96ad8") || log.contains("8c37fa0c8e0173ae862aa114b6ade9b8"));
	}

	@Test
	public void verifyFwSms() {
		String sign = "c93e626c805d87722a71970d1c685376";
		assertEquals(0, verify.verifyFwSms("M001", "13800000001", "tok1", "1765540800000", sign));
		assertEquals(-10, verify.verifyFwSms("M001", "13800000002", "tok1", "1765540800000", sign));
		// Unlike verifyOrder, a null timestamp here yields -10, not -1.
		assertEquals(-10, verify.verifyFwSms("M001", "13800000001", "tok1", null, sign));
		// M998 is neither configured nor reachable in the cloud, so it is reported as unknown.
		assertEquals(-2, verify.verifyFwSms("M998", "13800000001", "tok1", "1765540800000", sign));
	}
}
