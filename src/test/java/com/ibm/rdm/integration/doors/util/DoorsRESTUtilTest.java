/*
 * Checks how `DoorsRESTUtil` reads the DOORS server's replies. A `LocalServer` serves a set body
 * with a status code for each path. `reply` fetches that path with a commons-httpclient GET, wraps
 * the method in a `DoorsResponse` and passes it on with `SERVER` as the base address. A success
 * reply must give the document's name, URN and URLs. An error reply must give a status whose title
 * and message depend on its error code.
 */
package com.ibm.rdm.integration.doors.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ibm.rdm.client.api.LocalServer;
import com.ibm.rdm.integration.doors.op.OperationStatus;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Replies of the DOORS server to a pushed document: an Atom entry naming the new document, or an
 * error with a code and parameters.
 */
class DoorsRESTUtilTest {

	private static final String SERVER = "http://doors.example:8080";

	private LocalServer server;

	@BeforeEach
	void start() throws Exception {
		// A new server for each test, closed after it, so one test's paths never answer another's.
		server = new LocalServer();
	}

	@AfterEach
	void stop() {
		server.close();
	}

	/**
	 * The GET runs before the `DoorsResponse` is made, so the wrapped method already holds the
	 * status and body.
	 */
	private DoorsResponse reply(String path) throws Exception {
		GetMethod method = new GetMethod(server.url(path));
		new HttpClient().executeMethod(method);
		return DoorsRESTUtil.getInstance().getResponse(new DoorsResponse(method), SERVER);
	}

	@Test
	void aPushedDocumentIsKnownByTheUrlsOfTheReply() throws Exception {
		server.on("/iss/rest/documents", 201, "<entry xmlns=\"http://www.w3.org/2005/Atom\""
				+ " xmlns:doors=\"http://www.telelogic.com/rdm/doors-syntax\">"
				+ "<title>Use cases</title><id>urn:telelogic::1-42</id>"
				+ "<doors:documentMappingUrl href=\"/iss/rest/documentMapping/42\"/>"
				+ "<doors:documentDOORSurl href=\"doors://doors.example:36677/?urn=urn:telelogic::1-42\"/>"
				+ "<link rel=\"edit-media\" href=\"/iss/rest/documents/42.media\"/></entry>");

		DoorsResponse response = reply("/iss/rest/documents");

		assertFalse(response.isErrorResponse());
		assertEquals("Use cases", response.getDocumentName());
		assertEquals("urn:telelogic::1-42", response.getDocumentURN());
		assertEquals(SERVER + "/iss/rest/documentMapping/42", response.getDocumentMappingURL().toString());
		assertEquals(SERVER + "/iss/rest/documents/42.media", response.getDocumentURL().toString());
		// An absolute doors: location is kept as it stands, with no base put in front.
		assertEquals("doors://doors.example:36677/?urn=urn:telelogic::1-42", response.getDocumentDoorsLocation());
	}

	@Test
	void errorCodesOfTheServerGiveTheirOwnTitleAndMessage() throws Exception {
		// CDI-2 builds its message from the "name" and "lockId" parameters. CDI-3 gives a fixed
		// message in place of the server's text. An unknown code such as CDI-99 keeps the server's
		// message under a general title.
		server.on("/locked", 409, "<error><code>CDI-2</code><message>locked</message>"
				+ "<parameter name=\"name\" value=\"/Specs/Use cases\"/><parameter name=\"lockId\" value=\"bob\"/></error>");
		server.on("/denied", 403, "<error><code>CDI-3</code><message>no access</message></error>");
		server.on("/other", 500, "<error><code>CDI-99</code><message>Server fault</message></error>");

		OperationStatus locked = reply("/locked").getErrorStatus();
		assertFalse(locked.isSuccess());
		assertEquals("The DOORS document /Specs/Use cases is locked by bob.", locked.getMessage());
		assertEquals("Document Locked", locked.getTitle());

		OperationStatus denied = reply("/denied").getErrorStatus();
		assertEquals("You do not have access to the DOORS document.", denied.getMessage());
		assertEquals("Access Denied", denied.getTitle());

		OperationStatus other = reply("/other").getErrorStatus();
		assertEquals("Server fault", other.getMessage());
		assertEquals("Synchronization Failed", other.getTitle());
	}
}
