/*
 * Checks that the cloud client refuses an https server whose certificate is self-signed. It
 * generates a key pair with the JDK's keytool and serves it from a local HttpsServer that counts
 * requests and answers 500 to each. Configuration is then pointed at a temporary ini, and
 * getRemoteOrder must return null.
 */
package com.zalrevex.cloud.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalrevex.cloud.base.load.NxtConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Test;

/** The cloud client over https. */
public class RemoteApiFactoryTest {

	@Test
	public void httpsCloudWithUntrustedCertificateGetsNoRequest() throws Exception {
		File dir = Files.createTempDirectory("tls").toFile();
		File store = new File(dir, "cloud.p12");
		char[] pass = "changeit".toCharArray();
		// keytool must exit 0; the CN matches the address dialled, so only trust, not the host
		// name, can cause the rejection.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "cloud",
				"-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "changeit", "-keypass", "changeit").start().waitFor());
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults; the server needs only its own
		// key.
		ssl.init(kmf.getKeyManagers(), null, null);

		AtomicInteger requests = new AtomicInteger();
		// Port 0 lets the system pick a free port, which is read back from getAddress.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		server.start();
		try {
			// NxtConfig reads this ini from dir, so the client has a merchant code and key to call
			// with.
			Files.write(new File(dir, "zalrevex.ini").toPath(), "merchantCode=M9\nsecKey=k9\n".getBytes());
			NxtConfig.getInstance().init(dir.getPath(), "SMS");
			assertNull(RemoteApiFactory.getInstatnce().getRemoteOrder("https://127.0.0.1:" + server.getAddress().getPort()
					+ "/cloud/", "OrderService", "orderMapReceive", new ArrayList<Object>(), null));
			// Zero proves the TLS handshake failed first, since any request that got through would
			// have been counted.
			assertEquals(0, requests.get());
		} finally {
			server.stop(0);
		}
	}
}
