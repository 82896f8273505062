/*
 * Runs each test against a LocalServer that gives canned answers by path, or runs a handler for a
 * path. A Repository proxy is added to the client's shared RepositoryList in setup and removed in
 * teardown, so that calls made through the client's shared instances for URLs on this server find
 * a listed repository. The tests cover how a project decides that an attribute definition is a
 * system type, how missing, deleted and present resources are told apart, and when the caching
 * client answers from its cache or goes back to the server.
 */
package com.ibm.rdm.repository.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.client.api.ClientFactory;
import com.ibm.rdm.client.api.LocalServer;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.cache.CachingScheme;
import com.ibm.rdm.repository.client.impl.ProjectImpl;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the repository client's jobs rest on, against a server on this machine: which
 * attribute definitions are system types (their values are not written back), how a missing or
 * deleted resource is told apart, and how a cached resource the server has changed is renewed.
 */
class RepositoryClientRulesTest {

	/**
	 * Namespace of the process elements in the project-areas reply below.
	 */
	private static final String JP = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";

	private LocalServer server;
	private Repository repository;

	@BeforeEach
	void start() throws Exception {
		server = new LocalServer();
		// The service document sends the client's storage, current-user and project-area lookups
		// back to this same server.
		server.on("/rm/service-document", 200, "<GlobalServiceDocument majorVersion=\"3\" version=\"3.0\">"
				+ "<service name=\"jfs:storage\" url=\"" + server.url("/jts/storage") + "\"/>"
				+ "<service name=\"jfs:currentUser\" url=\"" + server.url("/jts/whoami") + "\"/>"
				+ "<service name=\"jp06:projectAreas\" url=\"" + server.url("/jts/process/project-areas") + "\"/>"
				+ "</GlobalServiceDocument>");
		// The body is the user's URL as plain text.
		server.on("/jts/whoami", 200, server.url("/jts/users/alice"));
		server.on("/rm/processProxy", 200, "<jp:project-areas xmlns:jp=\"" + JP + "\"><jp:project-area jp:name=\"Sample\">"
				+ "<jp:url>" + server.url("/jts/process/project-areas/Sample") + "</jp:url><jp:archived>false</jp:archived>"
				+ "</jp:project-area></jp:project-areas>");
		repository = repository(new URL(server.url("/rm/")));
		RepositoryList.getInstance().addRepository(repository, false);
	}

	/** The repository as the client's list holds it, with the caching scheme the client gives it. */
	private static Repository repository(URL url) {
		com.ibm.rdm.client.api.Repository jfs = ClientFactory.INSTANCE.createRepository("Local", url.toString(), "alice", "alice");
		// One caching scheme per proxy, shared by every call made through this repository.
		CachingScheme scheme = CachingScheme.create();
		// Only the four getters and identity-based equals and hashCode are answered; any other
		// call throws UnsupportedOperationException naming the method, so a test that reaches an
		// unanswered call fails plainly.
		return (Repository) Proxy.newProxyInstance(Repository.class.getClassLoader(), new Class<?>[] { Repository.class },
				(proxy, method, args) -> {
					switch (method.getName()) {
					case "getName":
						return "Local";
					case "getUrl":
						return url;
					case "getJFSRepository":
						return jfs;
					case "getCachingScheme":
						return scheme;
					case "hashCode":
						return System.identityHashCode(proxy);
					case "equals":
						return proxy == args[0];
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@AfterEach
	void stop() {
		RepositoryList.getInstance().removeRepository("Local", false);
		server.close();
	}

	@Test
	void attributeDefinitionIsASystemTypeByItsUrlItsSameAsOrItsMark() throws Exception {
		String types = server.url("/rm/types/");
		// Three definitions: creator is sameAs the Dublin Core creator, stamp is marked
		// isSystemMaintained, and title is sameAs the Dublin Core title.
		server.on("/rm/types", 200, "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:owl=\"http://www.w3.org/2002/07/owl#\" xmlns:rm=\"http://www.ibm.com/xmlns/rdm/rdf/\">"
				+ "<rdf:Description rdf:about=\"" + types + "creator\"><owl:sameAs rdf:resource=\"http://purl.org/dc/terms/creator\"/>"
				+ "</rdf:Description><rdf:Description rdf:about=\"" + types + "stamp\"><rm:isSystemMaintained>true</rm:isSystemMaintained>"
				+ "</rdf:Description><rdf:Description rdf:about=\"" + types + "title\"><owl:sameAs rdf:resource=\"http://purl.org/dc/terms/title\"/>"
				+ "</rdf:Description></rdf:RDF>");
		Project project = new ProjectImpl(repository, "Sample", new URL(server.url("/jts/process/project-areas/Sample")));

		// This URL has no entry in the types document, so only the URL itself can make it a system
		// type.
		assertTrue(project.isSystemType("http://purl.org/dc/terms/modified"));
		assertTrue(project.isSystemType(types + "creator"));
		assertTrue(project.isSystemType(types + "stamp"));
		// Title is sameAs a Dublin Core term too but is not a system type, so sameAs alone does
		// not decide; its target matters.
		assertFalse(project.isSystemType(types + "title"));
		// The header holds the project area's URL; the regex removes everything up to the last
		// slash, leaving "Sample".
		assertEquals("Sample", server.last("/rm/types").header("net.galbenia.jfs.owning-context").replaceAll(".*/", ""));
	}

	@Test
	void missingResourceIsNotReadAndADeletedOneDoesNotExist() throws Exception {
		// Arguments after the body are header name and value pairs.
		server.on("/rm/resources/present", 200, "here", "ETag", "\"1\"");
		server.on("/rm/resources/deleted", 410, null);

		// No answer is set up for this path; the read is expected to fail with an IOException
		// whose message carries the 404.
		IOException missing = assertThrows(IOException.class,
				() -> RepositoryClient.INSTANCE.read(new URL(server.url("/rm/resources/missing")), null));
		assertTrue(missing.getMessage().contains("404"), missing.getMessage());
		assertFalse(ResourceUtil.exists(new URL(server.url("/rm/resources/deleted"))));
		assertTrue(ResourceUtil.exists(new URL(server.url("/rm/resources/present"))));
	}

	@Test
	void aResourceDeletedThroughTheCacheIsNotAnsweredFromItsCachedHead() throws Exception {
		// A one-element array, so the handler lambda can change the status it sends.
		int[] status = { 200 };
		server.on("/rm/resources/D", (request, exchange) -> {
			if ("DELETE".equals(request.method)) {
				// The DELETE itself succeeds, and every later request for this path gets 410.
				status[0] = 410;
				LocalServer.send(exchange, 200, null);
			} else {
				LocalServer.send(exchange, status[0], null, "ETag", "\"1\"");
			}
		});
		URL resource = new URL(server.url("/rm/resources/D"));

		// This first check can leave a cached head with ETag "1"; after the delete through the
		// caching client, exists must report false rather than answer from that head.
		assertTrue(ResourceUtil.exists(resource));
		CachingRRCRestClient.INSTANCE.performDelete(repository.getJFSRepository(), resource.toString(), null);
		assertFalse(ResourceUtil.exists(resource));
	}

	@Test
	void m7ReadReturnsTheBodyOfTheResource() throws Exception {
		// a server outside the repository list is read through the plain external client
		RepositoryList.getInstance().removeRepository("Local", false);
		server.on("/files/note.txt", 200, "hello", "Content-Type", "text/plain");

		assertEquals("hello", LocalServer.text(M7RepositoryClient.read(new URL(server.url("/files/note.txt")))));
	}

	@Test
	void staleCacheEntryIsRenewedFromTheServerOnceItsHeadExpires() throws Exception {
		String[] state = { "\"1\"", "first" };
		server.on("/rm/resources/R", (request, exchange) -> {
			if (state[0].equals(request.header("If-None-Match"))) {
				LocalServer.send(exchange, 304, null, "ETag", state[0]);
			} else {
				LocalServer.send(exchange, 200, state[1], "ETag", state[0], "Content-Type", "text/plain");
			}
		});
		URL resource = new URL(server.url("/rm/resources/R"));
		// The head cache's lifetime, from rrc.headcache.time or 3000 ms by default, plus a 200 ms
		// margin: 3200 ms with the default.
		long headTime = Long.getLong("rrc.headcache.time", 3000) + 200;

		assertEquals("first", read(resource));
		state[0] = "\"2\"";
		state[1] = "second";
		// within the head's time the cached copy is answered without asking the server
		assertEquals("first", read(resource));
		// Only the first read reached the server; the second was answered from the cache.
		assertEquals(1, server.requests.stream().filter(r -> r.path.equals("/rm/resources/R")).count());

		Thread.sleep(headTime);
		// After expiry the client revalidates with the old ETag "1"; it no longer matches "2", so
		// the server sends 200 with "second".
		assertEquals("second", read(resource));
		assertEquals("\"1\"", server.last("/rm/resources/R").header("If-None-Match"));
		Thread.sleep(headTime);
		// This time the client sends "2", the server answers 304, and the cached "second" is
		// returned.
		assertEquals("second", read(resource));
		assertEquals("\"2\"", server.last("/rm/resources/R").header("If-None-Match"));
	}

	private static String read(URL url) throws IOException {
		// Reads the whole stream from the cache-backed client and decodes it as UTF-8.
		return new String(RepositoryClient.CACHEINTERNAL_INSTANCE.read(url, null).readAllBytes(), StandardCharsets.UTF_8);
	}
}
