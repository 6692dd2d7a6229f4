package com.belvaren.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the SDK's monetization server: a small HTTP server on 127.0.0.1 that answers each
 * path the SDK calls from the data its caller hands it, and keeps what it receives for its caller
 * to read. It answers unpaid: a payment status or an in-app notification is "confirmed" only for
 * an event id, meta info or order id that the caller marked paid, otherwise "waiting".
 */
public class MonetizationServer implements HttpHandler {
	/** JSON array of tariff objects, served by /api1/update/get_tariffs. */
	public volatile String tariffs = "[]";
	/** JSON array of method names ("SMS", "GOOGLE", "PAYPAL"), by get_available_payment_methods. */
	public volatile String paymentMethods = "[]";
	/** JSON object of boolean settings, by /api1/update/get_settings. */
	public volatile String settings = "{}";
	/** JSON array of transaction objects, listed by /api1/transaction_list/get_transactions. */
	public volatile String transactions = "[]";

	/** While true every call fails with 503, as a server that can't be reached. */
	public volatile boolean unavailable;

	/** Path and query of every request received. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/** Transaction ids of the in-app notifications received. */
	public final List<String> inAppNotifications = Collections.synchronizedList(new ArrayList<String>());
	/** Uploaded transaction log lines, decoded. */
	public final List<String> logLines = Collections.synchronizedList(new ArrayList<String>());

	private final Set<String> paid = Collections.synchronizedSet(new HashSet<String>());
	private final HttpServer server;

	public MonetizationServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void markPaid(String id) {
		paid.add(id);
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + "?" + query);
		Map<String, String> params = parseQuery(query);
		String body;
		if (unavailable) {
			body = null;
		} else if ("/api1/billing/get_payment_status".equals(path)) {
			body = "{\"result\":\"" + status(params.get("event_id")) + "\"}";
		} else if ("/api1/billing/get_payment_status_by_meta_info".equals(path)) {
			body = "{\"result\":\"" + status(params.get("meta_info")) + "\"}";
		} else if ("/api1/notifier/in_app_notification".equals(path)) {
			inAppNotifications.add(params.get("transaction_id"));
			body = "\"" + status(params.get("transaction_id")) + "\"";
		} else if ("/api1/update/get_available_payment_methods".equals(path)) {
			body = paymentMethods;
		} else if ("/api1/update/get_tariffs".equals(path)) {
			body = tariffs;
		} else if ("/api1/update/get_settings".equals(path)) {
			body = settings;
		} else if ("/api1/transaction_list/get_transactions".equals(path)) {
			body = "{\"error\":0,\"transactions\":" + transactions + "}";
		} else if ("/api1/log/add_transaction_log".equals(path)) {
			logLines.add(new String(Base64.getUrlDecoder().decode(params.get("line")), "UTF-8"));
			body = "{\"result\":\"ok\"}";
		} else {
			body = null;
		}
		if (body == null) {
			exchange.sendResponseHeaders(unavailable ? 503 : 404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String status(String id) {
		return id != null && paid.contains(id) ? "confirmed" : "waiting";
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return params;
	}
}
