/*
 * Tests HTML generation end to end against a started server. A process diagram is stored through a
 * signed POST. An OAuth access token is then obtained for a user through the storage server's
 * request-token, authorize and access-token endpoints. The converter's htmlgen address is
 * requested anonymously, with that token, the diagram's revision and its content type as query
 * parameters. The test expects a 500 and reads the server log for the revision-qualified read and
 * the licence refusal. DIAGRAM, PROCESS, converter and encode are shared so the error test beside
 * it can build the same addresses.
 */
package com.ibm.rdm.web.htmlgen.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.fronting.server.start.StartedServer.Response;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;
import com.ibm.team.jfs.app.oauth.OAuthHelper;
import com.ibm.team.jfs.app.oauth.OAuthProviderProperties;
import com.ibm.team.jfs.app.oauth.OAuthRequestToken;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * A process diagram saved on the server is rendered to HTML by the converter application that the
 * server's start serves (/converter/htmlgen, the address the publishing service names), as alice
 * through her OAuth token: the HTML generation reads the diagram from the server, whose licence
 * check refuses alice (the storage server assigns no licences).
 */
public class HtmlgenServletRenderTest {

	/**
	 * A minimal process definition: one title, one diagram extension and one private process. It
	 * is the body of the saved resource and is posted under the PROCESS content type.
	 */
	public static final String DIAGRAM = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<bpmn20:definitions xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
			+ " xmlns:bpmn20=\"http://www.omg.org/bpmn20\" xmlns:dc=\"http://purl.org/dc/terms/\""
			+ " xmlns:extensions=\"http://galbenia.net/xmlns/alm/rm/BPMNExtensions/v0.1\""
			+ " bpmn20:id=\"Definitions_1\" targetNamespace=\"http://example.org/xmlns/process/Definitions_1\">\n"
			+ "  <dc:title>Order</dc:title>\n"
			+ "  <extensions:diagram visible=\"true\" type=\"Process\" mutable=\"false\" element=\"#Definitions_1\""
			+ " name=\"Order Diagram\" measurementUnit=\"Himetric\"/>\n"
			+ "  <bpmn20:reusableElement xsi:type=\"bpmn20:tProcess\" bpmn20:id=\"Process_1\" name=\"Process1\" processType=\"private\"/>\n"
			+ "</bpmn20:definitions>\n";

	/**
	 * Content type under which the diagram is stored, and which the htmlgen request names again in
	 * its contentType parameter.
	 */
	public static final String PROCESS = "application/x-com.ibm.rdm.ba.process+xml";

	/** The converter application beside the server: its context root in place of the server's. */
	public static String converter(StartedServer server) {
		// Cuts the front-side address at its last slash and appends /converter, so a front side
		// ending in /rm becomes the same host and path prefix ending in /converter.
		return server.frontSide().substring(0, server.frontSide().lastIndexOf('/')) + "/converter";
	}

	@Test
	void aSavedProcessDiagramIsReadForRenderingAndAliceIsRefusedByTheLicenceCheck() throws Exception {
		// Rendering needs an X display, so without one the test is skipped rather than failed.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		StartedServer server = StartedServer.get();
		// The OAuth-signed POST carries the owning-context header with the project area. The
		// diagram's Location and ETag are only used after 201 Created is confirmed.
		Response saved = server.signed("POST", server.url("resources"), PROCESS, DIAGRAM, StartedServer.OWNING_CONTEXT,
				server.projectArea());
		assertEquals(201, saved.status, saved.toString());
		String diagram = saved.location();
		// The ETag's quotes are stripped so the bare value can serve as the revision parameter and
		// match the revision in the log line checked below.
		String revision = saved.header("ETag").replace("\"", "");
		OAuthAccessToken alice = accessToken(server, "alice");

		// Appending .html to the diagram address gives the servlet a file extension to work with.
		// The request itself carries no credentials: the user's token and secret travel only as
		// encoded query parameters.
		Response html = server.anonymous("GET", converter(server) + "/htmlgen?resourceURL=" + encode(diagram + ".html")
				+ "&contentType=" + encode(PROCESS) + "&revision=" + encode(revision) + "&oauthToken="
				+ encode(alice.token) + "&requestTokenSecret=" + encode(alice.secret));

		// 500 is expected because the diagram read, made with the user's token, fails the licence
		// check. The log assertions then show both that the read happened and why it failed.
		assertEquals(500, html.status, html.toString());
		String log = Files.readString(server.log());
		assertTrue(log.contains("GET " + diagram + "?revision=" + revision), "the diagram was not read");
		assertTrue(log.contains("No client access licence is assigned to alice."), "alice was not refused");
	}

	/** Alice's access token for the server, through the storage server's OAuth authorization. */
	static OAuthAccessToken accessToken(StartedServer server, String user) throws Exception {
		// Runs the out-of-band OAuth flow against the storage server: request token, authorization
		// with the user's name as both username and password, then exchange for an access token.
		String jts = server.jts();
		OAuthProviderProperties provider = new OAuthProviderProperties(jts + "/oauth-request-token",
				jts + "/oauth-authorize", jts + "/oauth-access-token");
		OAuthConsumerProperties consumer = server.consumer();
		OAuthRequestToken requestToken = OAuthHelper.getNewRequestTokenFromProvider(provider, consumer);
		Response authorized = server.anonymous("POST", OAuthHelper.buildAuthorizationRedirectURL(provider, "oob", requestToken)
				+ "&j_username=" + user + "&j_password=" + user);
		// The verifier is everything after the first oauth_verifier= up to the end of the response
		// body. It is URL-decoded before the exchange.
		String verifier = authorized.body.substring(authorized.body.indexOf("oauth_verifier=") + "oauth_verifier=".length());
		return OAuthHelper.exchangeRequestTokenForAccessToken(provider, consumer,
				new OAuthRequestToken(requestToken.token, requestToken.secret, java.net.URLDecoder.decode(verifier, "UTF-8")));
	}

	/**
	 * Form-encodes the value as UTF-8; for example, a space becomes + and a slash becomes %2F.
	 */
	static String encode(String value) throws Exception {
		return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
	}
}
