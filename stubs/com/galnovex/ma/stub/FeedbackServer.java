// Stand-in for the feedback server, which can't be had: run in-process on this machine by the tests and the start.
package com.galnovex.ma.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * POST /feedback takes a form (content, contact, extra) and answers a new fbid; POST /upload?fbid=
 * takes a picture for a known fbid and answers a new file key. Errors answer 400 or 404.
 */
public class FeedbackServer {
	/** Received feedback forms by fbid; an uploaded picture adds its "filekey". */
	public final Map<String, Map<String, String>> feedback = new ConcurrentHashMap<>();
	/** Received pictures by file key. */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	private final HttpServer server;

	public FeedbackServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/feedback", exchange -> {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
				String[] kv = pair.split("=", 2);
				form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String fbid = UUID.randomUUID().toString();
			feedback.put(fbid, form);
			answer(exchange, 200, fbid);
		});
		server.createContext("/upload", exchange -> {
			String query = String.valueOf(exchange.getRequestURI().getQuery());
			String fbid = query.startsWith("fbid=") ? URLDecoder.decode(query.substring(5), "UTF-8") : "";
			byte[] picture = exchange.getRequestBody().readAllBytes();
			if (!feedback.containsKey(fbid)) {
				answer(exchange, 404, "unknown fbid " + fbid);
			} else if (picture.length == 0) {
				answer(exchange, 400, "empty picture");
			} else {
				String filekey = UUID.randomUUID().toString();
				files.put(filekey, picture);
				feedback.get(fbid).put("filekey", filekey);
				answer(exchange, 200, filekey);
			}
		});
		server.start();
	}

	/** The address to give the app as its server, ending in "/". */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] body = text.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
