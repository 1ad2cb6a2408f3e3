/*
 * Stand-in for the marketing API server (api.sdkhost.example), which can't be had here.
 * It answers the SDK's three endpoints from what it keeps in memory.
 * Run: java stubs/MarketingApiServer.java <port>   (listens on 127.0.0.1)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class MarketingApiServer {
	/** the key the SDK encrypts each param with (AESUtil) */
	private static final String KEY = "MilevoMarketing!";

	/** deviceId|packageName -> referrer, userKey */
	private static final Map<String, Map<String, String>> referrers = new ConcurrentHashMap<>();
	/** orderNo -> purchase */
	private static final Map<String, Map<String, String>> purchases = new ConcurrentHashMap<>();

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/marketing/", MarketingApiServer::handle);
		server.start();
		System.out.println("marketing API stand-in on 127.0.0.1:" + args[0]);
	}

	private static void handle(HttpExchange exchange) throws java.io.IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		String answer;
		try {
			Map<String, String> fields = decode(body);
			System.out.println(path + " " + fields);
			answer = answer(path, fields);
		} catch (Exception e) {
			answer = "{\"code\":400,\"message\":\"param can't be decrypted\"}";
		}
		System.out.println("  -> " + answer);
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** param=<AES, URL-safe Base64> of name=value&... (values form-encoded) */
	private static Map<String, String> decode(String body) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
		byte[] plain = cipher.doFinal(Base64.getUrlDecoder().decode(body.substring(body.indexOf("param=") + 6).trim()));
		Map<String, String> fields = new HashMap<>();
		for (String pair : new String(plain, StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static String answer(String path, Map<String, String> fields) {
		String device = fields.get("deviceId") + "|" + fields.get("packageName");
		switch (path) {
		case "/marketing/saveReferer.json":
			if (!fields.containsKey("referer"))
				return missing("referer");
			Map<String, String> kept = referrers.computeIfAbsent(device, d -> new ConcurrentHashMap<>());
			kept.put("referer", fields.get("referer"));
			if (fields.containsKey("userKey"))
				kept.put("userKey", fields.get("userKey"));
			return "{\"code\":200,\"message\":\"referrer saved\"}";
		case "/marketing/savePurchaseLog.json":
			for (String name : new String[] { "itemCode", "orderNo", "userKey", "price", "currency", "purchaseTime" })
				if (!fields.containsKey(name) || fields.get(name).isEmpty())
					return missing(name);
			purchases.put(fields.get("orderNo"), fields);
			return "{\"code\":200,\"message\":\"purchase saved\"}";
		case "/marketing/isChnlMbr.json":
			return "{\"code\":200,\"message\":\"checked\",\"result\":" + referrers.containsKey(device) + "}";
		default:
			return "{\"code\":404,\"message\":\"no such API: " + path + "\"}";
		}
	}

	private static String missing(String name) {
		return "{\"code\":400,\"message\":\"" + name + " is missing\"}";
	}
}
