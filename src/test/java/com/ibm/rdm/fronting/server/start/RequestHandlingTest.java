/*
 * Checks how the started server refuses what it does not serve: methods a service lacks, missing
 * or malformed parameters and bodies, calls without credentials or without a licence, and rich
 * text outside the XHTML it stores. One requirement, made before all tests, gives the history and
 * comments services a resource URI.
 */
package com.ibm.rdm.fronting.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.start.StartedServer.Response;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** How the services answer requests they don't serve: the request handling's refusals. */
class RequestHandlingTest {

	private static final StartedServer server = StartedServer.get();
	/**
	 * Set once by createRequirement; the history and comments tests address it.
	 */
	private static String requirement;

	@BeforeAll
	static void createRequirement() throws Exception {
		requirement = ResourceServicesTest.createRequirement("Handled");
	}

	@Test
	void methodAServiceDoesNotServeIsNotAllowed() throws Exception {
		// History is served, but not by PUT; projects is not served by GET.
		assertEquals(405, server.signed("PUT", server.url("history?uri=" + requirement), "text/plain", "x").status);
		assertEquals(405, server.signed("GET", server.url("projects")).status);
	}

	@Test
	void missingParametersAreABadRequest() throws Exception {
		Response history = server.signed("GET", server.url("history"));
		assertEquals(400, history.status, history.toString());
		assertTrue(history.body.contains("No uri specified"), history.body);
		// The POST names a title and the owning project and is still answered 400.
		Response baseline = server.signed("POST", server.url("baselines?title=First"), "application/rdf+xml", "",
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(400, baseline.status, baseline.toString());
	}

	@Test
	void userWithoutLicenceIsRefusedAndTheFunctionalUserServed() throws Exception {
		// alice has no licence, so she is refused with 403 and a message naming her; the signed
		// functional user gets past the licence check.
		String folders = server.url("folders?resourceContext=" + server.projectArea());
		Response refused = server.alice("GET", folders, null, null);
		assertEquals(403, refused.status, refused.toString());
		assertTrue(refused.body.contains("No client access licence is assigned to alice"), refused.body);
		assertEquals(200, server.signed("GET", folders).status);
	}

	@Test
	void callWithoutCredentialsIsChallenged() throws Exception {
		// With no credentials at all the call is challenged with 401, not refused with 403.
		assertEquals(401, server.anonymous("GET", server.url("folders?resourceContext=" + server.projectArea())).status);
	}

	@Test
	void malformedBodiesAreRefused() throws Exception {
		String comments = server.url("comments?resourceURI=" + requirement);
		// The title tag is never closed, and the parse failure is answered 403 with
		// xhtmlValidationError, not 400.
		Response unparsable = server.signed("POST", comments, "application/atom+xml",
				"<entry xmlns='http://www.w3.org/2005/Atom'><title>x</title", StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(403, unparsable.status, unparsable.toString());
		assertTrue(unparsable.body.contains("xhtmlValidationError"), unparsable.body);
		// A date that cannot be parsed is a bad request.
		Response badDate = server.signed("POST", server.url("baselines?date=yesterday"), "application/rdf+xml", "",
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(400, badDate.status, badDate.toString());
	}

	@Test
	void richTextOutsideTheStoredSubsetOfXhtmlIsRefused() throws Exception {
		String comments = server.url("comments?resourceURI=" + requirement);
		// A script element is refused with 403, and the reply names the element in quotes.
		Response script = server.signed("POST", comments, "application/atom+xml",
				ResourceServicesTest.comment(requirement, "<div xmlns='http://www.w3.org/1999/xhtml'><script>alert(1)</script></div>"),
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(403, script.status, script.toString());
		assertTrue(script.body.contains("'script'"), script.body);
		// Paragraphs, bold, a link with href, and a list lie inside the stored subset, so the
		// comment is created.
		Response rich = server.signed("POST", comments, "application/atom+xml",
				ResourceServicesTest.comment(requirement, "<div xmlns='http://www.w3.org/1999/xhtml'><p>See <b>this</b>"
						+ " <a href='http://example.org/'>link</a></p><ul><li>one</li></ul></div>"),
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(201, rich.status, rich.toString());
	}
}
