/*
 * Checks that RRCRestClient, given a JFSRepository, handles a login redirect by doing a form login
 * and then repeating the request. A fresh LocalServer stub is built before each test and closed
 * after it. The resource handler redirects to the login page unless the query is "granted". The
 * login check then redirects to the identity page, and that page sends the client back to the
 * resource with the "granted" query. One test follows this path to a 200 answer and a captured
 * session id. The other makes the login redirect to the failure page and expects an
 * AuthenticationException.
 */
package com.ibm.rdm.client.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.client.api.LocalServer;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.RestResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A request that the JFS server redirects to its login is repeated after a form login.
 */
class JFSRepositoryTest {

	/**
	 * A new stub per test, so each test's handler for j_security_check does not leak into the next
	 * test.
	 */
	private LocalServer server;

	@BeforeEach
	void start() throws Exception {
		server = new LocalServer();
		// Only the exact query "granted" reaches the data. Any other request, including the first
		// plain GET, gets the 302 to the login page that starts the login.
		server.on("/jts/res", (request, exchange) -> {
			if ("granted".equals(request.query)) {
				LocalServer.send(exchange, 200, "secret data");
			} else {
				LocalServer.send(exchange, 302, null, "Location", server.url("/jts/authrequired"));
			}
		});
		server.on("/jts/authrequired", 200, "login please");
		// Redirects back to the resource with "?granted", so the replayed request takes the 200
		// branch of the handler above.
		server.on("/jts/authenticated/identity", 302, null, "Location", server.url("/jts/res?granted"));
	}

	@AfterEach
	void stop() {
		server.close();
	}

	@Test
	void aRedirectToTheLoginIsFollowedByAFormLogin() throws Exception {
		// A GET returns the form page. Any other method, which is the login post, answers with a
		// redirect to the identity page and sets the session cookie "s42".
		server.on("/jts/j_security_check", (request, exchange) -> {
			if ("GET".equals(request.method)) {
				LocalServer.send(exchange, 200, "form");
			} else {
				LocalServer.send(exchange, 302, null, "Location", server.url("/jts/authenticated/identity"),
						"Set-Cookie", "JSESSIONID=s42; Path=/");
			}
		});
		JFSRepository repository = new JFSRepository(server.url("/jts"), "alice", "secret");

		RestResponse response = new RRCRestClient().performGet(repository, server.url("/jts/res"), null);

		assertEquals(200, response.getResponseCode());
		assertEquals("secret data", LocalServer.text(response.getStream()));
		// The body of the last request to the login check is the posted form, so the credentials
		// must appear in it as form fields.
		String login = server.last("/jts/j_security_check").body;
		assertTrue(login.contains("j_username=alice") && login.contains("j_password=secret"), login);
		assertEquals("s42", repository.getJsessionId());
	}

	@Test
	void aRejectedFormLoginFailsTheRequest() throws Exception {
		// A GET gets 200, while the post gets a 302 to the "authfailed" page, which marks the
		// login as rejected.
		server.on("/jts/j_security_check", (request, exchange) -> LocalServer.send(exchange, "GET".equals(request.method) ? 200 : 302,
				null, "Location", server.url("/jts/auth/authfailed")));
		JFSRepository repository = new JFSRepository(server.url("/jts"), "alice", "wrong");

		assertThrows(AuthenticationException.class, () -> new RRCRestClient().performGet(repository, server.url("/jts/res"), null));
	}
}
