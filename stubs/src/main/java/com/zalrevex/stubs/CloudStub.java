// STAND-IN for the cloud and the SMS providers' gateway, servers this project cannot have.
package com.zalrevex.stubs;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.caucho.hessian.server.HessianSkeleton;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalrevex.cloud.service.RemoteBaseService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small working replacement for the remote cloud (Hessian RemoteBaseService at /cloud/) and the
 * SMS providers' gateway (/sms/send), on 127.0.0.1.
 * Merchants, gateway accounts and the firewall limit come from merchants.json.
 * Start: mvn -f stubs exec:java [-Dexec.args="PORT DATA_FILE"]
 */
public class CloudStub {

	private static final Logger logger = LoggerFactory.getLogger(CloudStub.class);

	static JSONObject data;
	static int port;
	static final AtomicLong sequence = new AtomicLong();

	/** Messages the gateway accepted. */
	public static final List<JSONObject> outbox = new CopyOnWriteArrayList<JSONObject>();

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : null);
	}

	/** port 0 picks a free port */
	public static HttpServer start(int port, String dataFile) throws IOException {
		String text = dataFile != null ? new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)
				: read(CloudStub.class.getResourceAsStream("/merchants.json"));
		data = JSON.parseObject(text);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		CloudStub.port = server.getAddress().getPort();
		server.createContext("/cloud/RemoteBaseService", CloudStub::hessian);
		server.createContext("/sms/send", CloudStub::sms);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		logger.info("cloud stand-in on http://127.0.0.1:" + CloudStub.port + "/cloud/ and /sms/send, data="
				+ (dataFile != null ? dataFile : "merchants.json"));
		return server;
	}

	static JSONObject merchant(String merchantCode) {
		return merchantCode != null ? data.getJSONObject("merchants").getJSONObject(merchantCode) : null;
	}

	private static void hessian(HttpExchange exchange) throws IOException {
		try {
			Headers headers = exchange.getRequestHeaders();
			RemoteBaseServiceStub service = new RemoteBaseServiceStub(headers.getFirst("merchantCode"),
					headers.getFirst("timeStamp"), headers.getFirst("sign"));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			new HessianSkeleton(service, RemoteBaseService.class).invoke(exchange.getRequestBody(), out);
			exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
			reply(exchange, out.toByteArray());
		} catch (Exception e) {
			logger.error("hessian() e=" + e.toString());
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	/** SMS gateway: ret 0 sent, 1 bad account, 2 bad phone, 3 empty msg. */
	private static void sms(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : read(exchange.getRequestBody()).split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String account = form.get("account");
			String phone = form.get("phone");
			String msg = form.get("msg");
			String password = account != null ? data.getJSONObject("gateway").getString(account) : null;
			JSONObject ret = new JSONObject();
			if (password == null || !password.equals(form.get("password"))) {
				ret.put("ret", 1);
				ret.put("msg", "bad account or password");
			} else if (phone == null || !phone.matches("\\d{11}")) {
				ret.put("ret", 2);
				ret.put("msg", "bad phone");
			} else if (msg == null || msg.isEmpty()) {
				ret.put("ret", 3);
				ret.put("msg", "empty msg");
			} else {
				String msgId = "SMS" + sequence.incrementAndGet();
				JSONObject sms = new JSONObject();
				sms.put("msgId", msgId);
				sms.put("account", account);
				sms.put("phone", phone);
				sms.put("msg", msg);
				outbox.add(sms);
				System.out.println("[sms outbox] " + sms.toJSONString());
				ret.put("ret", 0);
				ret.put("msgId", msgId);
			}
			exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
			reply(exchange, ret.toJSONString().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String read(InputStream in) {
		try (Scanner scanner = new Scanner(in, "UTF-8")) {
			return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		}
	}
}
