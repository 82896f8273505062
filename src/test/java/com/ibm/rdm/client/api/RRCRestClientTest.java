/*
 * Exercises RRCRestClient against LocalServer, with a fresh server and a repository rooted at its
 * /rm/ path for each test. It checks the headers the default client adds and that it unpacks a
 * gzipped body, that POST and PUT send their bodies and HEAD returns no stream, and how a 401
 * reply is handled. A login handler that rewrites the request leads to a retried success, one that
 * throws passes its exception to the caller, and without a handler the 401 itself comes back.
 */
package com.ibm.rdm.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.rdm.client.api.util.AuthenticationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.util.DateUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RRCRestClientTest {

	private LocalServer server;
	private Repository repository;

	@BeforeEach
	void start() throws Exception {
		server = new LocalServer();
		// The repository URL is the server's /rm/ path, so all service paths in these tests sit
		// below it.
		repository = ClientFactory.INSTANCE.createRepository("local", server.url("/rm/"), "alice", "secret");
	}

	@AfterEach
	void stop() {
		server.close();
	}

	@Test
	void getMarksTheRequestAndReadsAGzippedBody() throws Exception {
		// Written by hand rather than with LocalServer.send because the body is gzip bytes whose
		// compressed length must be the content length.
		server.on("/rm/res", (request, exchange) -> {
			ByteArrayOutputStream zipped = new ByteArrayOutputStream();
			try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
				gzip.write("hello".getBytes(StandardCharsets.UTF_8));
			}
			exchange.getResponseHeaders().add("Content-Encoding", "gzip");
			exchange.getResponseHeaders().add("ETag", "\"7\"");
			exchange.sendResponseHeaders(200, zipped.size());
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(zipped.toByteArray());
			}
		});
		String url = server.url("/rm/res");

		// The no-argument client is expected to add the private request type, a correlation id and
		// the full URL as Request-URI, next to the caller's Accept header.
		RestResponse response = new RRCRestClient().performGet(repository, url, Collections.singletonMap("Accept", "text/plain"));

		assertEquals(200, response.getResponseCode());
		// The stream is expected to be already decompressed, since the server sent gzip.
		assertEquals("hello", LocalServer.text(response.getStream()));
		assertEquals("\"7\"", response.getETag());
		LocalServer.Request request = server.last("/rm/res");
		assertEquals("private", request.header("DoorsRP-Request-Type"));
		assertEquals(url, request.header("Request-URI"));
		assertEquals("text/plain", request.header("Accept"));
		assertNotNull(request.header("X-com-ibm-rdm-request-correlation-id"));
		// The JDK server adds a Date header to each reply, and the repository's server time is
		// expected to equal that header parsed.
		assertEquals(DateUtil.parseDate(response.getResponseHeaders().get("Date")), repository.getServerTime());
	}

	@Test
	void postAndPutSendTheBodyAndHeadHasNone() throws Exception {
		// One reply serves all three calls: status 201, an empty body and a Location header.
		server.on("/rm/res", 201, "", "Location", server.url("/rm/res/1"));
		// With false the client sends no DoorsRP-Request-Type header, as the null assertion below
		// shows, unlike the no-argument client.
		RRCRestClient client = new RRCRestClient(false);

		RestResponse post = client.performPost(repository, server.url("/rm/res"),
				new ByteArrayInputStream("<a/>".getBytes(StandardCharsets.UTF_8)), "application/xml", null);
		client.performPut(repository, server.url("/rm/res"), new ByteArrayInputStream("<b/>".getBytes(StandardCharsets.UTF_8)),
				"application/xml", null);
		RestResponse head = client.performHead(repository, server.url("/rm/res"));

		assertEquals(201, post.getResponseCode());
		assertEquals(server.url("/rm/res/1"), post.getLocation().toString());
		// Indexes 0 to 2 hold because the calls run one after another and each request is recorded
		// before its reply is sent.
		assertEquals("POST", server.requests.get(0).method);
		assertEquals("<a/>", server.requests.get(0).body);
		assertEquals("application/xml", server.requests.get(0).header("Content-Type"));
		assertNull(server.requests.get(0).header("DoorsRP-Request-Type"));
		assertEquals("<b/>", server.requests.get(1).body);
		assertEquals("HEAD", server.requests.get(2).method);
		assertNull(head.getStream());
	}

	@Test
	void unauthorizedRequestIsRepeatedAfterTheLoginHandler() throws Exception {
		server.on("/rm/secure", (request, exchange) -> {
			// The first request has no query and gets 401; only the retry, whose URI the login
			// handler extended, gets 200 and the body.
			boolean loggedIn = "login=done".equals(request.query);
			LocalServer.send(exchange, loggedIn ? 200 : 401, loggedIn ? "inside" : "");
		});
		repository.registerLoginHandler((repo, method) -> {
			// The true flag marks the string as already escaped; the handler returns the same
			// method so the client sends it again.
			method.setURI(new URI(method.getURI().getURI() + "?login=done", true));
			return method;
		});

		RestResponse response = new RRCRestClient().performGet(repository, server.url("/rm/secure"), null);

		assertEquals(200, response.getResponseCode());
		assertEquals("inside", LocalServer.text(response.getStream()));
	}

	@Test
	void unauthorizedRequestFailsWithARejectingLoginHandlerAndIsReturnedWithoutOne() throws Exception {
		server.on("/rm/secure", 401, "");

		repository.registerLoginHandler((repo, method) -> {
			throw new AuthenticationException("rejected");
		});
		// The handler's AuthenticationException is expected to reach the caller instead of a 401
		// response.
		assertThrows(AuthenticationException.class, () -> new RRCRestClient().performGet(repository, server.url("/rm/secure"), null));

		// Registering null removes the handler, after which the 401 is returned as an ordinary
		// response.
		repository.registerLoginHandler(null);
		assertEquals(401, new RRCRestClient().performGet(repository, server.url("/rm/secure"), null).getResponseCode());
	}
}
