/*
 * Drives the baseline, resource, stored query, revision, query, review and multi-request service
 * clients against LocalServer, with a fresh server and repository per test. Each test registers
 * stubs for the paths a client uses, calls it once or a few times, then checks the request it sent
 * through last and the result it returned. Many calls take a RestMethodObject, which records the
 * response code, headers or error text of the latest call made with it.
 */
package com.ibm.rdm.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DC;
import com.ibm.rdm.client.api.query.QueryServiceClient;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceClientsTest {

	/**
	 * Name of the header that carries a request's project context; the baseline tests compare it
	 * by this name.
	 */
	private static final String OWNING_CONTEXT = "net.galbenia.jfs.owning-context";

	private LocalServer server;
	private Repository repository;

	@BeforeEach
	void start() throws Exception {
		server = new LocalServer();
		repository = ClientFactory.INSTANCE.createRepository("local", server.url("/rm/"), "alice", "secret");
	}

	@AfterEach
	void stop() {
		server.close();
	}

	@Test
	void createBaselineSendsTheUtcDateAndTheProjectContext() throws Exception {
		// Replies 201 with a Location header and no body.
		server.on("/rm/baselines", 201, null, "Location", server.url("/rm/baselines/9"));
		RestMethodObject rmo = new RestMethodObject();

		// 2010-03-04T05:06:07.008Z
		BaselineServiceClient.createBaseline("http://jts/projects/p1", new Date(1267679167008L), "B1", null, repository, rmo);

		LocalServer.Request request = server.last("/rm/baselines");
		assertEquals("POST", request.method);
		// The decoded query must hold the date as a UTC ISO string with milliseconds and the
		// title, and no description key because the description passed was null.
		String query = URLDecoder.decode(request.query, "UTF-8");
		assertTrue(query.contains("date=2010-03-04T05:06:07.008Z"), query);
		assertTrue(query.contains("title=B1"), query);
		assertFalse(query.contains("description"), query);
		// With no context on the RestMethodObject, the project passed as first argument becomes
		// the owning-context header.
		assertEquals("http://jts/projects/p1", request.header(OWNING_CONTEXT));
		assertEquals(201, rmo.getResponseCode());
		// The RestMethodObject keeps the status and response headers of the call.
		assertEquals(server.url("/rm/baselines/9"), rmo.getResponseHeaderAttributes().get("Location"));
	}

	@Test
	void createBaselineKeepsACallerOwningContextAndDeleteNamesTheBaseline() throws Exception {
		server.on("/rm/baselines", 200, null);
		RestMethodObject rmo = new RestMethodObject();
		// A context already set on the RestMethodObject is expected to win over the project
		// argument.
		rmo.setResourceContext("http://jts/projects/mine");

		BaselineServiceClient.createBaseline("http://jts/projects/p1", new Date(), null, null, repository, rmo);
		assertEquals("http://jts/projects/mine", server.last("/rm/baselines").header(OWNING_CONTEXT));

		// Delete uses the same baselines path with DELETE and names the baseline in the query, so
		// last now returns the delete.
		BaselineServiceClient.deleteBaseline("http://h/b/1", repository, new RestMethodObject());
		LocalServer.Request delete = server.last("/rm/baselines");
		assertEquals("DELETE", delete.method);
		assertEquals("baseline=http://h/b/1", URLDecoder.decode(delete.query, "UTF-8"));
	}

	@Test
	void resourcesAreCreatedUpdatedAndAMissingOneReadsAsNull() throws Exception {
		// Create posts to /rm/binary and update puts to /rm/binary/1; /rm/binary/2 has no stub, so
		// reading it gets 404.
		server.on("/rm/binary", 201, null, "Location", server.url("/rm/binary/1"));
		server.on("/rm/binary/1", 200, null);
		RestMethodObject rmo = new RestMethodObject();

		// The returned location is the Location header of the 201 reply, and the Slug header
		// carries the given name.
		String location = ResourceServiceClient.createResource("abc".getBytes(StandardCharsets.UTF_8), "text/plain", "Notes", repository, rmo);
		BaseResourceServiceClient.updateResource(location, "abcd".getBytes(StandardCharsets.UTF_8), "text/plain", null, repository, rmo);
		// One RestMethodObject serves all three calls, so its code after this line is the 404 of
		// the read.
		byte[] missing = BaseResourceServiceClient.getResource(server.url("/rm/binary/2"), repository, rmo);

		assertEquals(server.url("/rm/binary/1"), location);
		LocalServer.Request create = server.last("/rm/binary");
		assertEquals("Notes", create.header("Slug"));
		assertEquals("abc", create.body);
		LocalServer.Request update = server.last("/rm/binary/1");
		assertEquals("PUT", update.method);
		// The update is expected to send If-Match "*".
		assertEquals("*", update.header("If-Match"));
		assertEquals("abcd", update.body);
		assertNull(missing);
		assertEquals(404, rmo.getResponseCode());
	}

	@Test
	void anExistingResourceIsUpdatedWithItsOwnFormat() throws Exception {
		String url = server.url("/rm/resources/1");
		// The query stub reports the resource's dc:format as text/plain, which the update then
		// uses as its Content-Type.
		server.on("/rm/query", 200, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\">"
				+ "<rdf:Description rdf:about=\"" + url + "\"><dc:format>text/plain</dc:format></rdf:Description></rdf:RDF>");
		server.on("/rm/resources/1", 200, null);

		// The content is built from bytes alone, so the Content-Type checked below can only come
		// from the format reported by the query.
		ClientFactory.INSTANCE.createClientResource(repository, url, null)
				.updateContent(new IClientResource.ResourceContent("abc".getBytes(StandardCharsets.UTF_8)));

		assertEquals("text/plain", server.last("/rm/resources/1").header("Content-Type"));
	}

	@Test
	void storedQueriesAreLookedUpOnTheRepositoryAsked() throws Exception {
		// A template with %s for the stored query's own URL, so each server answers with an
		// address on itself.
		String list = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dcterms=\"http://purl.org/dc/terms/\">"
				+ "<rdf:Description rdf:about=\"%s\"><rdf:type rdf:resource=\"http://www.ibm.com/xmlns/rrm/storedqueries/1.0/StoredQuery\"/>"
				+ "<dcterms:identifier rdf:resource=\"" + StoredQueryServiceClient.GETUPDATEDCOMMENTS + "\"/></rdf:Description></rdf:RDF>";
		// Two servers answer the same stored query lookup with different URLs; a result kept from
		// the first repository would fail the assertion on the second.
		try (LocalServer other = new LocalServer()) {
			server.on("/rm/storedquery", 200, String.format(list, server.url("/rm/storedquery/1")));
			other.on("/rm/storedquery", 200, String.format(list, other.url("/rm/storedquery/1")));
			Repository second = ClientFactory.INSTANCE.createRepository("other", other.url("/rm/"), "alice", "secret");

			// The result is ignored; this call only makes the first repository look the query up
			// before the second does.
			StoredQueryServiceClient.getStoredQueryUrl(repository, StoredQueryServiceClient.GETUPDATEDCOMMENTS, new RestMethodObject());
			assertEquals(other.url("/rm/storedquery/1"),
					StoredQueryServiceClient.getStoredQueryUrl(second, StoredQueryServiceClient.GETUPDATEDCOMMENTS, new RestMethodObject()));
		}
	}

	@Test
	void revisionsAreTextOnSuccessAndNullOtherwise() throws Exception {
		// The reply depends on the query: ending in /r1 gives 200 with a body, anything else 404
		// with none.
		server.on("/rm/revisions", (request, exchange) -> LocalServer.send(exchange,
				request.query.endsWith("/r1") ? 200 : 404, request.query.endsWith("/r1") ? "<revisions/>" : null));

		assertEquals("<revisions/>", RevisionsServiceClient.getRevisions("http://h/r1", repository, new RestMethodObject()));
		assertNull(RevisionsServiceClient.getRevisions("http://h/r2", repository, new RestMethodObject()));
	}

	@Test
	void aFailedQueryKeepsTheServerMessage() throws Exception {
		server.on("/rm/query", 400, "bad query");
		RestMethodObject rmo = new RestMethodObject();

		// On failure the client is expected to return null, post the query text as a plain-text
		// body and keep the server message.
		assertNull(QueryServiceClient.query("dc:title=\"x\"", repository, rmo));

		LocalServer.Request request = server.last("/rm/query");
		assertEquals("dc:title=\"x\"", request.body);
		assertEquals("text/plain", request.header("Content-Type"));
		assertEquals(400, rmo.getResponseCode());
		// The server sent "bad query" with no line break, so the trailing newline is added on the
		// client side.
		assertEquals("bad query\n", rmo.getErrorString());
	}

	@Test
	void reviewsAreQueriedByParticipantAndRevisionAndParsed() throws Exception {
		server.on("/rm/reviews", 200, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
				+ "<rdf:Description rdf:about=\"http://h/reviews/1\"><dc:title xsd:datatype=\"http://www.w3.org/2001/XMLSchema#string\">R</dc:title>"
				+ "</rdf:Description></rdf:RDF>");
		RestMethodObject rmo = new RestMethodObject();

		// Of the filters only participant and resource are given; the two nulls must leave no keys
		// in the query.
		Model model = ReviewServiceClient.getReviews(repository, rmo, "http://h/users/bob", null, null, "http://h/res/1?revision=7");

		// The participant URL is percent-encoded, while the resource URL is split at ?revision=
		// into its own resource and revision keys, each pair ending in &.
		assertEquals("uesrId=http%3A%2F%2Fh%2Fusers%2Fbob&resource=http://h/res/1&revision=7&", server.last("/rm/reviews").query);
		assertEquals("R", model.getResource("http://h/reviews/1").getProperty(DC.title).getString());
		assertEquals(200, rmo.getResponseCode());
	}

	@Test
	void multiRequestPostsTheModelAndReadsTheReplies() throws Exception {
		server.on("/rm/multi-request", 200, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><rdf:Description rdf:about=\"http://h/op/1\">"
				+ "<dc:title>done</dc:title></rdf:Description></rdf:RDF>");
		Model request = ModelFactory.createDefaultModel();
		Resource operation = request.createResource("http://h/op/1");
		operation.addProperty(DC.title, "run");
		// A resource with the placeholder URL is added to the request; the body sent must not
		// contain that placeholder.
		request.createResource(BaseJenaServiceClient.EMPTY_URL_PLACEHOLDER).addProperty(DC.title, "new");

		Model reply = MultiRequestServiceClient.postMultiRequest(repository, new RestMethodObject(), request);

		String sent = server.last("/rm/multi-request").body;
		assertTrue(sent.contains("http://h/op/1"), sent);
		assertFalse(sent.contains(BaseJenaServiceClient.EMPTY_URL_PLACEHOLDER), sent);
		assertEquals("done", reply.getResource("http://h/op/1").getProperty(DC.title).getString());
	}
}
