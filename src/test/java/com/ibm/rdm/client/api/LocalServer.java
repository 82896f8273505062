/*
 * Runs a JDK HTTP server on the loopback interface for tests to point clients at. Every request
 * body is read whole and recorded in requests before the request is dispatched to the Reply
 * registered for its exact path; a path with no reply gets a 404 with no body. Tests register
 * replies with on, build addresses with url, and afterwards read requests in order or use last for
 * the newest request to a path. The shared handler closes each exchange after the reply, and close
 * stops the server at once.
 */
package com.ibm.rdm.client.api;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A small HTTP server on the loopback address that answers by path and records every request.
 */
public final class LocalServer implements AutoCloseable {

	/** One recorded request. */
	public static final class Request {
		public final String method;
		public final String path;
		public final String query;
		public final Headers headers;
		public final String body;

		Request(HttpExchange exchange, String body) {
			this.method = exchange.getRequestMethod();
			this.path = exchange.getRequestURI().getPath();
			// The raw query keeps its percent-encoding, so tests decode it themselves where they
			// compare text.
			this.query = exchange.getRequestURI().getRawQuery();
			this.headers = exchange.getRequestHeaders();
			this.body = body;
		}

		/**
		 * Returns the first value or null when the header is absent; the JDK Headers class
		 * normalises key case, so lookup ignores case.
		 */
		public String header(String name) {
			return headers.getFirst(name);
		}
	}

	/** Writes the reply to one request. */
	public interface Reply {
		void send(Request request, HttpExchange exchange) throws IOException;
	}

	private final HttpServer server;
	/**
	 * A concurrent map because the server thread reads replies while the test thread may still
	 * register them.
	 */
	private final Map<String, Reply> replies = new ConcurrentHashMap<String, Reply>();
	/**
	 * A synchronized list because the server thread appends while tests read; any iteration must
	 * hold the list's lock, as last does.
	 */
	public final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	public LocalServer() throws IOException {
		// Port 0 asks the system for a free port and backlog 0 takes the system default, so
		// parallel servers never clash.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			Request request = new Request(exchange, new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
			requests.add(request);
			// Lookup uses the path only, so one reply serves every query string on it, while
			// "/rm/res" and "/rm/res/1" need separate replies.
			Reply reply = replies.get(request.path);
			if (reply == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				reply.send(request, exchange);
			}
			// Closing here ends the exchange even when a reply did not close the response body
			// itself.
			exchange.close();
		});
		server.start();
	}

	public String url(String path) {
		// Built from the port actually bound, which is only known after create.
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void on(String path, Reply reply) {
		replies.put(path, reply);
	}

	/** Replies with a status, a body (none when null) and header name/value pairs. */
	public void on(String path, int status, String body, String... headers) {
		// Wraps the fixed reply in a lambda so each request is answered through the static send.
		on(path, (request, exchange) -> send(exchange, status, body, headers));
	}

	public static void send(HttpExchange exchange, int status, String body, String... headers) throws IOException {
		// The varargs are read as name/value pairs, so their count must be even or the last name
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < headers.length; i += 2) {
			exchange.getResponseHeaders().add(headers[i], headers[i + 1]);
		}
		// A null body or a HEAD request sends length -1, meaning no body at all.
		if (body == null || "HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// An empty body gives length 0, which this JDK API treats as chunked output; the stream is
		// then closed with no bytes, ending the reply.
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Scans from the end so the newest request to the path wins, and returns null if there was
	 * none.
	 */
	public Request last(String path) {
		synchronized (requests) {
			for (int i = requests.size() - 1; i >= 0; i--) {
				if (requests.get(i).path.equals(path)) {
					return requests.get(i);
				}
			}
		}
		return null;
	}

	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// Reads until end of stream in 4096-byte steps, so bodies of any length are kept whole.
		while ((read = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, read);
		}
		return bytes.toByteArray();
	}

	public static String text(InputStream in) throws IOException {
		return new String(readAll(in), StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
