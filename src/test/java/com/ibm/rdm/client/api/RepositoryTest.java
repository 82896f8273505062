/*
 * Stubs the server side of repository discovery and checks the project list, member assignment and
 * baseline URL mapping that follow from it. Setup registers a service document naming the storage,
 * current-user and project-area services, a who-am-i reply giving the user URL, a process proxy
 * reply with three project areas, one of them archived, and a mail status. The first test also
 * checks that the project-area request goes through the repository's process proxy with the user
 * URL as the member filter.
 */
package com.ibm.rdm.client.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLDecoder;
import java.util.Arrays;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The repository finds its JFS server and the user's project areas through the service document.
 */
class RepositoryTest {

	/**
	 * Namespace used by every jp: element the stubs return.
	 */
	private static final String JP = "http://galbenia.net/xmlns/prod/jazz/process/0.6/";

	private LocalServer server;
	private Repository repository;

	@BeforeEach
	void start() throws Exception {
		server = new LocalServer();
		repository = ClientFactory.INSTANCE.createRepository("local", server.url("/rm/"), "alice", "secret");
		server.on("/rm/service-document", 200, "<GlobalServiceDocument majorVersion=\"3\" version=\"3.0\">"
				+ "<service name=\"jfs:storage\" url=\"" + server.url("/jts/storage") + "\"/>"
				+ "<service name=\"jfs:currentUser\" url=\"" + server.url("/jts/whoami") + "\"/>"
				+ "<service name=\"jp06:projectAreas\" url=\"" + server.url("/jts/process/project-areas") + "\"/>"
				+ "</GlobalServiceDocument>");
		// Replies with the user's URL as plain text; the proxy request later uses it as the
		// hasMember value.
		server.on("/jts/whoami", 200, server.url("/jts/users/alice"));
		server.on("/rm/processProxy", 200, "<jp:project-areas xmlns:jp=\"" + JP + "\">"
				+ area("beta", false) + area("Gamma", true) + area("Alpha", false) + "</jp:project-areas>");
		server.on("/rm/mail", 200, "<service><status>running</status></service>");
	}

	/**
	 * Builds one area element with its URL, roles URL and members URL, all under the area's own
	 * path on this server.
	 */
	private String area(String name, boolean archived) {
		return "<jp:project-area jp:name=\"" + name + "\"><jp:url>" + server.url("/jts/process/project-areas/" + name) + "</jp:url>"
				+ "<jp:roles-url>" + server.url("/jts/process/project-areas/" + name + "/roles") + "</jp:roles-url>"
				+ "<jp:members-url>" + server.url("/jts/process/project-areas/" + name + "/members") + "</jp:members-url>"
				+ "<jp:archived>" + archived + "</jp:archived></jp:project-area>";
	}

	@AfterEach
	void stop() {
		server.close();
	}

	@Test
	void projectsOfTheUserAreListedByNameWithoutArchivedOnes() throws Exception {
		Project[] projects = repository.getProjectsWithException();

		String[] names = Arrays.stream(projects).map(Project::getName).toArray(String[]::new);
		assertArrayEquals(new String[] { "Alpha", "beta" }, names);
		assertEquals(server.url("/jts/process/project-areas/Alpha"), projects[0].getUrl());
		// Decoding gives uri=<project-areas service>?hasMember=<user URL>: the service URL from
		// the service document with the current user as filter.
		String proxied = URLDecoder.decode(server.last("/rm/processProxy").query, "UTF-8");
		assertEquals("uri=" + server.url("/jts/process/project-areas") + "?hasMember=" + server.url("/jts/users/alice"), proxied);
		// Expected true because the /rm/mail stub reports the status running.
		assertTrue(repository.isMailConfigured());
	}

	@Test
	void addingAMemberGrantsTheNamedRolesOfTheProject() throws Exception {
		String roles = server.url("/jts/process/project-areas/Alpha/roles/");
		// Two roles are offered but only Author is asked for, so the members body must name Author
		// and never Reader.
		server.on("/jts/process/project-areas/Alpha/roles", 200, "<jp:roles xmlns:jp=\"" + JP + "\">"
				+ "<jp:role><jp:url>" + roles + "Author</jp:url><jp:id>Author</jp:id><jp:label>Author</jp:label></jp:role>"
				+ "<jp:role><jp:url>" + roles + "Reader</jp:url><jp:id>Reader</jp:id><jp:label>Reader</jp:label></jp:role>"
				+ "</jp:roles>");
		// A null body makes the stub answer 200 with no content.
		server.on("/jts/process/project-areas/Alpha/members", 200, null);

		RestResponse response = ProjectServiceClient.addMember(repository, "Alpha", "bob", Arrays.asList("Author"));

		assertEquals(200, response.getResponseCode());
		String members = server.last("/jts/process/project-areas/Alpha/members").body;
		// The member's URL is expected to be the JFS root from the service document followed by
		// the user id.
		assertTrue(members.contains("<user-url>" + server.url("/jts") + "/bob</user-url>"), members);
		assertTrue(members.contains("<role-url>" + roles + "Author</role-url>"), members);
		assertTrue(!members.contains("Reader"), members);
	}

	@Test
	void jfsBaselineUrlsMapToTheRepositoryAndOthersAreRejected() throws Exception {
		// A baseline URL on the JFS server keeps its id under the repository's baselines path, and
		// a URL on another host must throw.
		assertEquals(server.url("/rm/baselines/42"), BaselineServiceClient.toFrontUrl(repository, server.url("/jts/baselines/42")));
		assertThrows(Exception.class, () -> BaselineServiceClient.toFrontUrl(repository, "http://elsewhere/baselines/42"));
	}
}
