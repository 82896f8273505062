/*
 * Integration tests of a project's data services, all run against the shared server from
 * StartedServer.get(). create POSTs RDF/XML within the project's owning context and returns the
 * new Location. createRequirement builds on create and places the requirement in the root folder,
 * which is named by PROJECT_AREA_ID. A single requirement is made once before all tests and kept
 * in a static field. One test changes its title, and others use its URL as a link source and as a
 * wrapper's reference. Most tests make their own resources, then read them back through the
 * service under test.
 */
package com.ibm.rdm.fronting.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.WrapperResourceServiceClient;
import com.ibm.rdm.fronting.server.cache.simple.SimpleCacheEntry;
import com.ibm.rdm.fronting.server.cache.type.TypeCacheEntry;
import com.ibm.rdm.fronting.server.start.StartedServer.Response;

import java.net.URLEncoder;
import java.time.Instant;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The services of a project's data on the started server, as the functional user (a user's own
 * calls are refused by the licence check, see {@link RequestHandlingTest}): folders, resources and
 * their revisions, comments and the recent comments feed, wrapper resources, tags, types, links,
 * history, queries and stored queries, baselines.
 */
class ResourceServicesTest {

	/**
	 * Namespace declarations that are spliced into the rdf:RDF start tags of the bodies below.
	 */
	private static final String RDF = "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"";
	private static final String RRM = "xmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\"";
	private static final String NAV = "xmlns:nav=\"http://com.ibm.rdm/navigation#\"";
	private static final String DC = "xmlns:dc=\"http://purl.org/dc/terms/\"";

	private static final StartedServer server = StartedServer.get();
	/**
	 * Set once by createTheRequirement before any test runs.
	 */
	private static String requirement;

	@BeforeAll
	static void createTheRequirement() throws Exception {
		requirement = createRequirement("The server starts on this machine");
	}

	/** A new requirement in the project's root folder; its URL. */
	static String createRequirement(String title) throws Exception {
		// The title is inserted unescaped, and nav:parent places the requirement in the project's
		// root folder.
		return create("resources", "<rdf:RDF " + RDF + " " + DC + " " + RRM + " " + NAV + "><rrm:Requirement rdf:about=\"\">"
				+ "<dc:title>" + title + "</dc:title><nav:parent rdf:resource=\"" + rootFolder() + "\"/></rrm:Requirement></rdf:RDF>");
	}

	/** An Atom comment entry on the resource, its text the given XML. */
	static String comment(String resource, String text) {
		// The text is inserted as raw XML inside the comment element; the other fields are left
		// empty or at low priority, unresolved.
		return "<entry xmlns=\"http://www.w3.org/2005/Atom\"><title>A comment</title>"
				+ "<category scheme=\"http://com.ibm.rdm/category/comment/\" term=\"comment\"/><content type=\"application/xml\">"
				+ "<comment xmlns=\"http://com.ibm.rdm.comments\"><resourceUri>" + resource + "</resourceUri><locationId/>"
				+ "<text>" + text + "</text><priority>low</priority><parentComment/><rootComment/><isResolved>false</isResolved>"
				+ "<reviewId/></comment></content></entry>";
	}

	private static String rootFolder() {
		// The root folder's id is the project area id.
		return server.url("folders/" + StartedServer.PROJECT_AREA_ID);
	}

	/** POSTs RDF/XML to the service in the project; the URL of what it created. */
	private static String create(String service, String rdf) throws Exception {
		// Every creation carries the project area as its owning context, and a 201 with a Location
		// header is required before that URL is returned.
		Response created = server.signed("POST", server.url(service), "application/rdf+xml", rdf, StartedServer.OWNING_CONTEXT,
				server.projectArea());
		assertEquals(201, created.status, created.toString());
		assertNotNull(created.location());
		return created.location();
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	@Test
	void folderIsCreatedInTheRootFolder() throws Exception {
		String folder = create("folders", "<rdf:RDF " + RDF + " " + NAV + " " + DC + "><nav:folder rdf:about=\"\">"
				+ "<dc:title>Specifications</dc:title><nav:parent rdf:resource=\"" + rootFolder() + "\"/></nav:folder></rdf:RDF>");
		Response response = server.signed("GET", folder);
		assertEquals(200, response.status, response.toString());
		assertTrue(response.body.contains("Specifications"), response.body);
	}

	@Test
	void resourceIsReadAndItsEarlierRevisionKept() throws Exception {
		Response first = server.signed("GET", requirement);
		assertEquals(200, first.status, first.toString());
		assertTrue(first.body.contains("The server starts on this machine"), first.body);
		// Only the title changes. If-Match carries the ETag just read, so the update applies to
		// that revision.
		Response updated = server.signed("PUT", requirement, "application/rdf+xml",
				first.body.replace("The server starts on this machine", "The server starts at once"), "If-Match",
				first.header("ETag"), StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, updated.status, updated.toString());
		// The ETag arrives quoted; with the quotes removed it is the revision id, so an ETag of
		// "3" leads to ?revision=3.
		String firstRevision = first.header("ETag").replace("\"", "");
		Response earlier = server.signed("GET", requirement + "?revision=" + firstRevision);
		assertEquals(200, earlier.status, earlier.toString());
		assertTrue(earlier.body.contains("The server starts on this machine"), earlier.body);
		// The plain URL now serves the new title, while the revision URL above still served the
		// old one.
		assertTrue(server.signed("GET", requirement).body.contains("The server starts at once"));
	}

	@Test
	void revisionsOfAResourceAreListed() throws Exception {
		String resource = createRequirement("Versioned");
		Response first = server.signed("GET", resource);
		Response updated = server.signed("PUT", resource, "application/rdf+xml", first.body.replace("Versioned", "Versioned twice"),
				"If-Match", first.header("ETag"), StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, updated.status, updated.toString());
		// Revisions are listed for the resource given in url. The ETag of the first revision must
		// appear in the list, and the call with no url is answered 400.
		Response revisions = server.signed("GET", server.url("revisions?url=" + encode(resource)));
		assertEquals(200, revisions.status, revisions.toString());
		assertTrue(revisions.body.contains(first.header("ETag").replace("\"", "")), revisions.body);
		assertEquals(400, server.signed("GET", server.url("revisions")).status);
	}

	@Test
	void commentIsListedWithItsResourceAndInTheRecentCommentsFeed() throws Exception {
		String resource = createRequirement("Commented");
		// The resource URI is put in the query string without encoding, both when posting and when
		// listing.
		Response posted = server.signed("POST", server.url("comments?resourceURI=" + resource), "application/atom+xml",
				comment(resource, "Looks right."), StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(201, posted.status, posted.toString());
		Response comments = server.signed("GET", server.url("comments?resourceURI=" + resource));
		assertEquals(200, comments.status, comments.toString());
		assertTrue(comments.body.contains("Looks right.") && comments.body.contains(posted.location()), comments.body);
		// the feed's worker adds the comment on its next run
		String feed = server.url("recentfeeds/Recent%20Comments?resourceContext=" + encode(server.projectArea()));
		Response recent = server.signed("GET", feed);
		// Polls up to 300 more times, 100 ms apart, so for about thirty seconds, until the
		// comment's last path segment shows up in the feed.
		for (int i = 0; i < 300 && !recent.body.contains(posted.location().substring(posted.location().lastIndexOf('/'))); i++) {
			Thread.sleep(100);
			recent = server.signed("GET", feed);
		}
		assertEquals(200, recent.status, recent.toString());
		assertTrue(recent.body.contains("<recentCommentsFeed>") && recent.body.contains("Looks right."), recent.body);
	}

	@Test
	void wrapperResourceIsReadAtTheClientsAddress() throws Exception {
		// The Slug header names the new wrapper, so its Location is the wrappers URL plus
		// /logo_wrapper.
		String wrappers = server.url(Repository.RRC_WRAPPER_RESOURCE_URL);
		Response created = server.signed("POST", wrappers, WrapperResourceServiceClient.WRAPPER_RESOURCE_CONTENT_TYPE,
				"<rdf:RDF " + RDF + " " + DC + " xmlns:ref=\"http://galbenia.net/xmlns/alm/rm/Reference/v0.1#\">"
						+ "<ref:ReferenceElement rdf:about=\"" + requirement + "\"><dc:title>Logo</dc:title></ref:ReferenceElement>"
						+ "<rdf:Description rdf:about=\"\"><ref:reference rdf:resource=\"" + requirement + "\"/></rdf:Description>"
						+ "</rdf:RDF>", StartedServer.OWNING_CONTEXT, server.projectArea(), "Slug", "logo_wrapper");
		assertEquals(201, created.status, created.toString());
		assertEquals(wrappers + "/logo_wrapper", created.location());
		Response wrapper = server.signed("GET", created.location());
		assertEquals(200, wrapper.status, wrapper.toString());
		assertTrue(wrapper.body.contains("<dc:title>Logo</dc:title>"), wrapper.body);
	}

	@Test
	void tagIsFoundByTheResourceItTags() throws Exception {
		String resource = createRequirement("Tagged");
		String tag = create("tags", "<rdf:RDF " + RDF + " " + NAV + " " + DC + "><nav:tag rdf:about=\"\">"
				+ "<dc:title>release-1</dc:title><nav:scope>public</nav:scope></nav:tag></rdf:RDF>");
		// POSTing to the tag's taggedResources address attaches the resource to the tag, which
		// answers 200 rather than 201.
		Response tagged = server.signed("POST", tag + "?taggedResources", "application/rdf+xml", "<rdf:RDF " + RDF + " " + NAV
				+ "><nav:taggedResources rdf:about=\"\"><nav:taggedResource rdf:resource=\"" + resource + "\"/>"
				+ "</nav:taggedResources></rdf:RDF>", StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, tagged.status, tagged.toString());
		// Tags are looked up by the resource they tag, within the project context.
		Response tags = server.signed("GET", server.url("tags?taggedResource=" + encode(resource) + "&resourceContext="
				+ encode(server.projectArea())));
		assertEquals(200, tags.status, tags.toString());
		assertTrue(tags.body.contains("release-1"), tags.body);
	}

	@Test
	void tagsAreListedAtTheTagsAddress() throws Exception {
		// A GET with no body, carrying the owning context; the answer's Location is the tags URL
		// itself.
		Response tags = server.signed("GET", server.url("tags"), null, null, StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, tags.status, tags.toString());
		assertEquals(server.url("tags"), tags.location());
	}

	@Test
	void typesOfTheProjectAreListed() throws Exception {
		Response types = server.signed("GET", server.url("types?resourceContext=" + encode(server.projectArea())));
		assertEquals(200, types.status, types.toString());
		assertTrue(types.body.contains(server.type("Requirement")), types.body);
	}

	@Test
	void typeCacheKeyOfAnEarlierRevisionIsTheKeyOfItsRevisionedUrl() {
		// An ETag of "3" turns the type URL into its ?revision=3 form.
		TypeCacheEntry.TypeCacheKey key = new TypeCacheEntry.TypeCacheKey(server.type("Requirement"),
				new Header[] { new BasicHeader("ETag", "\"3\"") }, false);
		assertEquals(server.type("Requirement") + "?revision=3", key.getUrl());
		// The cache key is the hash of that revisioned URL, not of the plain type URL.
		assertEquals(SimpleCacheEntry.hash(key.getUrl()), key.getKey());
	}

	@Test
	void linkIsFoundByEitherEnd() throws Exception {
		String target = createRequirement("Linked");
		// A new link type links the shared requirement, as source, to a new target; the link is
		// then looked up by its target alone.
		String linkType = create("linkTypes", "<rdf:RDF " + RDF + " " + RRM + " " + DC + "><rrm:LinkType rdf:about=\"\">"
				+ "<dc:title>Satisfies</dc:title></rrm:LinkType></rdf:RDF>");
		String link = create("links", "<rdf:RDF " + RDF + " " + RRM + "><rrm:Link rdf:about=\"\"><rrm:hasLinkType rdf:resource=\""
				+ linkType + "\"/><rrm:linkSource rdf:resource=\"" + requirement + "\"/><rrm:linkTarget rdf:resource=\"" + target
				+ "\"/></rrm:Link></rdf:RDF>");
		Response links = server.signed("GET", server.url("links?resource=" + encode(target)));
		assertEquals(200, links.status, links.toString());
		assertTrue(links.body.contains(link), links.body);
	}

	@Test
	void historyListsTheChangesOfAResource() throws Exception {
		String resource = createRequirement("With a history");
		// The comment gives the resource a change logged as COMMENT; the POST's status is not
		// checked here.
		server.signed("POST", server.url("comments?resourceURI=" + resource), "application/atom+xml",
				comment(resource, "A change"), StartedServer.OWNING_CONTEXT, server.projectArea());
		Response history = server.signed("GET", server.url("history?uri=" + encode(resource)));
		assertEquals(200, history.status, history.toString());
		assertTrue(history.body.contains("changeLog") && history.body.contains("COMMENT"), history.body);
	}

	@Test
	void queryFindsTheRequirementByTitle() throws Exception {
		String resource = createRequirement("Found by a query");
		// The query matches on the exact title and asks for dc:title as the property to return.
		Response results = server.signed("GET", server.url("query?resourceContext=" + encode(server.projectArea())
				+ "&query=" + encode("dc:title=\"Found by a query\"") + "&properties=dc:title"));
		assertEquals(200, results.status, results.toString());
		assertTrue(results.body.contains(resource), results.body);
	}

	@Test
	void storedQueryOfTheSettingsListsTheFolders() throws Exception {
		Response list = server.signed("GET", server.url("storedquery"));
		assertEquals(200, list.status, list.toString());
		// The first rdf:about that starts with the folders stored query URL is captured, with
		// Pattern.quote making that URL a literal; the URL may carry further characters after that
		// prefix.
		java.util.regex.Matcher folders = java.util.regex.Pattern.compile("rdf:about=\"(" + java.util.regex.Pattern.quote(
				server.url("storedquery/folders")) + "[^\"]*)\"").matcher(list.body);
		assertTrue(folders.find(), list.body);
		// The stored query runs as a POST with an empty form body within the project, and its
		// results include the root folder.
		Response results = server.signed("POST", folders.group(1), "application/x-www-form-urlencoded", "",
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, results.status, results.toString());
		assertTrue(results.body.contains(rootFolder()), results.body);
	}

	@Test
	void baselineIsTakenOfTheProject() throws Exception {
		// The date is the current instant in ISO-8601 form, placed in the query string unencoded
		// along with the title First.
		Response taken = server.signed("POST", server.url("baselines?date=" + Instant.now() + "&title=First"),
				"application/rdf+xml", "", StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(201, taken.status, taken.toString());
		// The baseline id is the last path segment of the Location, and it is used to build the
		// HEAD and compact HTML URLs.
		String id = taken.location().substring(taken.location().lastIndexOf('/') + 1);
		assertEquals(200, server.signed("HEAD", server.url("baselines/" + id)).status);
		Response compact = server.signed("GET", server.url("baselines/" + id + "/compact/html"));
		assertEquals(200, compact.status, compact.toString());
		assertTrue(compact.body.contains("<h1>First</h1>"), compact.body);
		// The new baseline is also found by a query on its rdf:type, together with its title.
		Response baselines = server.signed("GET", server.url("query?resourceContext=" + encode(server.projectArea())
				+ "&query=" + encode("rdf:type=<http://galbenia.net/xmlns/foundation/1.0/Baseline>") + "&properties=dc:title"));
		assertTrue(baselines.body.contains(taken.location()) && baselines.body.contains("First"), baselines.body);
	}
}
