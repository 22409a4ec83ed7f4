/*
 * Stand-in for the push stats server that RemoteService reports to, which can't be reached here.
 * It serves the three GET endpoints on this machine's loopback address: the push key
 * (/v1/public/app/firebase?key=), a receipt (/v1/public/app/firebase/receiver?id=) and a click
 * (/v1/public/app/firebase/click?id=). It answers 200 when the parameter is given and not empty and
 * the XAndroidId and XAppId headers came, 400 otherwise, and 404 for any other path. Each request
 * it takes is printed and kept in `received`, one line each.
 *
 * Run it on its own with: java stubs/pushstats/PushStatsServer.java PORT
 */
package pushstats;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushStatsServer {
	/** Each endpoint's path and the query parameter that it takes. */
	private static final Map<String, String> PARAMETERS = new HashMap<>();
	static {
		PARAMETERS.put("/v1/public/app/firebase", "key");
		PARAMETERS.put("/v1/public/app/firebase/receiver", "id");
		PARAMETERS.put("/v1/public/app/firebase/click", "id");
	}
	private static final String[] HEADERS = {"XAndroidId", "XAppId", "XLocale", "XTimezone"};

	public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final HttpServer server;

	/** Starts serving at once; port 0 takes a free port. */
	public PushStatsServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base address that RemoteService's setting takes. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = PARAMETERS.get(path);
		StringBuilder line = new StringBuilder(path);
		int status = 404;
		if (name != null) {
			String value = parameter(exchange.getRequestURI().getRawQuery(), name);
			Headers headers = exchange.getRequestHeaders();
			line.append(' ').append(name).append('=').append(value);
			for (String header : HEADERS) {
				line.append(' ').append(header).append('=').append(headers.getFirst(header));
			}
			boolean valid = value != null && !value.isEmpty()
					&& headers.containsKey("XAndroidId") && headers.containsKey("XAppId");
			status = valid ? 200 : 400;
		}
		System.out.println(status + " " + line);
		received.add(line.toString());
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	private static String parameter(String query, String name) throws IOException {
		if (query == null) return null;
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq >= 0 && pair.substring(0, eq).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			}
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		PushStatsServer server = new PushStatsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Push stats stand-in listening at " + server.getUrl());
	}
}
