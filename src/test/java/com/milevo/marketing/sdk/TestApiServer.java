package com.milevo.marketing.sdk;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** A server on 127.0.0.1 that the tests point the JVM's http proxy at: it decrypts and keeps each request and gives the set answer. */
class TestApiServer {
	/**
	 * Copy-on-write because the server thread appends while the test thread reads.
	 */
	final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because tests write these while the server thread reads them.
	 */
	volatile int httpStatus = 200;
	volatile String body = "{\"code\":200,\"message\":\"ok\",\"result\":true}";
	private final HttpServer server;

	TestApiServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String param = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The prefix is cut off by its length, not searched for, so the body must begin with
			// param=.
			Map<String, String> request = decode(param.substring("param=".length()));
			request.put("path", exchange.getRequestURI().getPath());
			requests.add(request);
			byte[] answer = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(httpStatus, answer.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(answer);
			}
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	static String decrypt(String text) {
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESUtil.KEY.getBytes(StandardCharsets.UTF_8), "AES"));
			// Uses the same cipher settings and key as AESUtil. Java's URL decoder reads the
			// URL-safe Base64 that Android's encoder wrote.
			return new String(cipher.doFinal(Base64.getUrlDecoder().decode(text)), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new AssertionError("can't be decrypted: " + text, e);
		}
	}

	private static Map<String, String> decode(String param) {
		Map<String, String> fields = new HashMap<>();
		for (String pair : decrypt(param).split("&")) {
			int eq = pair.indexOf('=');
			// Values are URL-decoded as UTF-8, and a repeated name overwrites the earlier value.
			fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	long count(String endpoint) {
		// Matches by suffix, so a full endpoint path counts only that endpoint, while a shorter
		// suffix such as ".json" would count every request.
		return requests.stream().filter(r -> r.get("path").endsWith(endpoint)).count();
	}

	void stop() {
		server.stop(0);
	}
}
