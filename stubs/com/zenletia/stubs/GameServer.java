// Stand-in for the game's server at the config's api_url: a plain JVM HTTP server on loopback,
// in memory. It answers FastReg, Login, PlaceOrderNew, Pay, Props and CheckOrder from what it was
// sent (the accounts it registered, the orders it created) as {"code":0,"msg":..,"data":{..}};
// a test's own call (fail) makes a func answer an error.
package com.zenletia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenletia.sdk.base.util.StreamUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class GameServer {
	public static GameServer running;
	public final HttpServer server;
	public final Map<String, String[]> accounts = new HashMap<>();
	public final Map<String, Map<String, String>> orders = new HashMap<>();
	public final Set<String> failing = new HashSet<>();
	private final SecureRandom random = new SecureRandom();
	private int next = 1000;

	/** Starts the server on the loopback port of apiUrl once; later calls give the same one. */
	public static synchronized GameServer startFor(String apiUrl) throws IOException {
		if (running == null) {
			running = new GameServer(URI.create(apiUrl).getPort());
		}
		return running;
	}

	public GameServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** A test's own call: func answers an error (code 500) while failing is set. */
	public synchronized void fail(String func, boolean failing) {
		if (failing) this.failing.add(func); else this.failing.remove(func);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(new StreamUtils().readText(exchange.getRequestBody()));
		String answer;
		synchronized (this) {
			answer = answer(params);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private String answer(Map<String, String> p) {
		String func = String.valueOf(p.get("func"));
		if (failing.contains(func)) return error(500, func + " failed");
		switch (func) {
			case "FastReg": {
				String username = "guest" + (++next);
				String password = Long.toString(Math.abs(random.nextLong()), 36);
				accounts.put(username, new String[]{password, "p" + next});
				return ok(json("username", username, "password", password));
			}
			case "Login": {
				String[] account = accounts.get(p.get("username"));
				if (account == null || !account[0].equals(p.get("password"))) {
					return error(1001, "Wrong username or password");
				}
				return ok(json("pid", account[1], "plat_type", p.get("plat_type"), "username", p.get("username")));
			}
			case "PlaceOrderNew": {
				if (p.get("goods_id") == null || p.get("pid") == null) return error(1002, "goods_id and pid are needed");
				String orderId = "SO" + (++next);
				Map<String, String> order = new HashMap<>(p);
				orders.put(orderId, order);
				return ok(json("order_id", orderId));
			}
			case "Pay": {
				Map<String, String> order = orders.get(p.get("order_id"));
				if (order == null) return error(1003, "Unknown order");
				order.put("paid", "1");
				order.put("purchase_token", p.get("purchase_token"));
				return ok(json("order_id", p.get("order_id")));
			}
			case "Props": {
				Map<String, String> order = orders.get(p.get("order_id"));
				if (order == null || order.get("paid") == null) return error(1004, "Order not paid");
				order.put("delivered", "1");
				return ok(json("order_id", p.get("order_id")));
			}
			case "CheckOrder": {
				// A purchase the client reports: recorded as a paid, unconsumed order of what was sent.
				String orderId = "SO" + (++next);
				Map<String, String> order = new HashMap<>(p);
				order.put("goods_id", p.get("product_id"));
				orders.put(orderId, order);
				return ok(json("order_id", orderId, "product_id", p.get("product_id"), "purchaseState", "0",
						"consumptionState", "0", "is_goods", "0", "pay_plat", p.get("pay_plat")));
			}
			default:
				return error(404, "Unknown func " + func);
		}
	}

	private static String ok(String data) {
		return "{\"code\":0,\"msg\":\"ok\",\"data\":" + data + "}";
	}

	private static String error(int code, String msg) {
		return "{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"data\":{}}";
	}

	private static String json(String... pairs) {
		StringBuilder out = new StringBuilder("{");
		for (int i = 0; i < pairs.length; i += 2) {
			out.append(i > 0 ? "," : "").append(quote(pairs[i])).append(':').append(quote(pairs[i + 1]));
		}
		return out.append('}').toString();
	}

	private static String quote(String s) {
		if (s == null) return "null";
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> parse(String form) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
