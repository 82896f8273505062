/*
 * Sends requests to one StartedServer obtained once for the class. The signed user takes the
 * normal path, while alice, admin and anonymous requests check refusals and open endpoints. Writes
 * go through post, which sends RDF/XML in the sample project area. createArtifact builds on post
 * to make fresh sources and targets, and taskResult polls a 202 answer's tracker until the task
 * names its result. Each test creates what it needs and checks the status codes and body fragments
 * returned.
 */
package com.ibm.rdm.fronting.server.rrs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.fronting.server.start.StartedServer.Response;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The content services of the started server beside the core's: modules, artifact templates, the
 * glossary, publishing, link types and links, the RRM and ReqPro migration services and the widget
 * catalog. A user's calls to the licensed ones are refused by the licence check; their jobs run
 * signed as the functional user.
 */
class ContentServicesTest {

	/**
	 * Namespace declarations pasted into the root rdf:RDF element of each request body, so that
	 * the rdf, dc, rm and rrm prefixes resolve.
	 */
	private static final String RDF = "xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"";
	private static final String DC = "xmlns:dc=\"http://purl.org/dc/terms/\"";
	private static final String RM = "xmlns:rm=\"http://www.ibm.com/xmlns/rdm/rdf/\"";
	private static final String RRM = "xmlns:rrm=\"http://www.ibm.com/xmlns/rrm/1.0/\"";
	private static final StartedServer server = StartedServer.get();

	/** POSTs RDF/XML to the service in the sample project, signed; the response. */
	private static Response post(String service, String rdf) throws Exception {
		// Every post in this class uses the same owning context, the sample project area.
		return server.signed("POST", server.url(service), "application/rdf+xml", rdf, StartedServer.OWNING_CONTEXT,
				server.projectArea());
	}

	/** A new text artifact of the Requirement type in the root folder; its URL. */
	private static String createArtifact(String title) throws Exception {
		// The body sets the Requirement type, sets the Artifact Format attribute to the Text
		// format, and makes the root folder, named by the project area ID, the parent; the title
		// is spliced in as given.
		Response created = post("resources", "<rdf:RDF " + RDF + " " + DC + " " + RM
				+ " xmlns:nav=\"http://com.ibm.rdm/navigation#\"><rm:Artifact rdf:about=\"\"><dc:title>" + title + "</dc:title>"
				+ "<rm:ofType rdf:resource=\"" + server.type("Requirement") + "\"/><rm:hasAttrVal rdf:parseType=\"Resource\">"
				+ "<rdf:value rdf:resource=\"" + server.type("Artifact Formats") + "#Text\"/><rm:hasAttrDef rdf:resource=\""
				+ server.type("Artifact Format") + "\"/></rm:hasAttrVal><nav:parent rdf:resource=\""
				+ server.url("folders/" + StartedServer.PROJECT_AREA_ID) + "\"/></rm:Artifact></rdf:RDF>");
		// Passing the response as the message puts its string form into the failure report.
		assertEquals(201, created.status, created.toString());
		return created.location();
	}

	private static String encode(String value) throws Exception {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** Follows a task tracker until the task names its result; the result's URL. */
	private static String taskResult(String taskTracker) throws Exception {
		// Captures the URL in the tracker's taskResult rdf:resource attribute.
		Pattern result = Pattern.compile("taskResult rdf:resource=\"([^\"]+)\"");
		// Up to 300 polls 100 ms apart, roughly 30 seconds plus the time of the requests, before
		// the test gives up.
		for (int i = 0; i < 300; i++) {
			Matcher found = result.matcher(server.signed("GET", taskTracker).body);
			if (found.find()) {
				return found.group(1);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The task " + taskTracker + " did not end");
	}

	@Test
	void moduleIsCreatedReadAndDeleted() throws Exception {
		String module = "<rdf:RDF " + RDF + " " + DC + " " + RM + "><rm:Module rdf:about=\"\"><dc:title>Braking</dc:title>"
				+ "</rm:Module></rdf:RDF>";
		// The same module posted as alice is refused with 403 before the signed user creates it.
		assertEquals(403, server.alice("POST", server.url("modules"), "application/rdf+xml", module,
				StartedServer.OWNING_CONTEXT, server.projectArea()).status);
		Response created = post("modules", module);
		assertEquals(201, created.status, created.toString());
		assertTrue(server.signed("GET", created.location()).body.contains("<dc:title>Braking</dc:title>"));
		assertEquals(200, server.signed("DELETE", created.location()).status);
		// After deletion the module's URL answers 410 Gone rather than 404.
		assertEquals(410, server.signed("GET", created.location()).status);
	}

	@Test
	void artifactTemplateIsMadeFromAnArtifactAndListed() throws Exception {
		String artifact = createArtifact("Template source");
		String template = "<rdf:RDF " + RDF + " " + DC + " " + RM + "><rm:ArtifactTemplateGraph rdf:about=\"\">"
				+ "<dc:title>Brake template</dc:title><dc:source rdf:resource=\"" + artifact + "\"/>"
				+ "</rm:ArtifactTemplateGraph></rdf:RDF>";
		Response accepted = post("templates", template);
		// Template creation is asynchronous: it returns 202 with a task tracker as the location,
		// and the task's result is the template URL.
		assertEquals(202, accepted.status, accepted.toString());
		String created = taskResult(accepted.location());
		assertTrue(created.startsWith(server.url("templates/")), created);
		Response listed = server.signed("GET", server.url("templates?resourceContext=" + encode(server.projectArea())));
		assertEquals(200, listed.status, listed.toString());
		// The listing for the project's resource context must name the new template, its title and
		// its source artifact.
		assertTrue(listed.body.contains("rdf:about=\"" + created + "\"") && listed.body.contains("Brake template")
				&& listed.body.contains("rdf:resource=\"" + artifact + "\""), listed.body);
		// Listing templates is refused to alice as well.
		assertEquals(403, server.alice("GET", server.url("templates?resourceContext=" + encode(server.projectArea())), null,
				null).status);
	}

	@Test
	void glossaryLookupIsRefusedToAUserWithoutLicence() throws Exception {
		Response refused = server.alice("POST", server.url("glossary/termslookup?terms=brake"),
				"application/x-www-form-urlencoded", "", StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(403, refused.status);
		assertTrue(refused.body.contains("No client access licence is assigned to alice."), refused.body);
	}

	@Test
	void glossaryLookupFindsTheTermsByTheirText() throws Exception {
		String artifact = createArtifact("Brake pedal");
		// the term information the requirement service keeps of a glossary term artifact (that
		// service is not among the server's mounts), stored in the glossary's storage area
		Response term = server.signed("POST", server.jts() + "/storage/com.ibm.rdm.glossary", "application/rdf+xml", "<rdf:RDF "
				+ RDF + " " + RM + "><rm:GlossaryTermInfo rdf:about=\"\"><rm:originArtifact rdf:resource=\"" + artifact + "\"/>"
				+ "<rm:ofType rdf:resource=\"" + server.type("Requirement") + "\"/><rm:primaryGlossaryTerm>Brake pedal"
				+ "</rm:primaryGlossaryTerm><rm:alternateGlossaryTerm>Stopper</rm:alternateGlossaryTerm></rm:GlossaryTermInfo>"
				+ "</rdf:RDF>", StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(201, term.status, term.toString());
		// The lowercase fragment brak still finds the term Brake pedal, and the answer carries
		// both the primary and the alternate term.
		Response found = server.signed("POST", server.url("glossary/termslookup?terms=brak"), null, null,
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, found.status, found.toString());
		assertTrue(found.body.contains("rdf:about=\"" + artifact + "\"") && found.body.contains("Brake pedal</rm:primaryGlossaryTerm>")
				&& found.body.contains("Stopper</rm:alternateGlossaryTerm>"), found.body);
		// The word pedals is not part of either term, so the artifact is absent from the answer.
		assertFalse(server.signed("POST", server.url("glossary/termslookup?terms=pedals"), null, null,
				StartedServer.OWNING_CONTEXT, server.projectArea()).body.contains(artifact));
	}

	@Test
	void publishingServesTheAttributeSchemaAndIsReadOnly() throws Exception {
		assertEquals(403, server.alice("GET", server.url("publish/schema/attribute"), null, null).status);
		Response schema = server.signed("GET", server.url("publish/schema/attribute"));
		assertEquals(200, schema.status, schema.toString());
		assertTrue(schema.body.contains("<xs:schema") && schema.body.contains(
				"targetNamespace=\"http://galbenia.net/xmlns/alm/rm/attribute/v0.1\""), schema.body);
		// A POST to the publishing resources answers 405, so the service only serves reads.
		assertEquals(405, server.signed("POST", server.url("publish/resources"), "text/plain", "").status);
	}

	@Test
	void linkTypeIsSummarisedAndALinkIsFoundUntilDeleted() throws Exception {
		Response linkType = post("linkTypes", "<rdf:RDF " + RDF + " " + RRM + " " + DC + "><rrm:LinkType rdf:about=\"\">"
				+ "<dc:title>Derives</dc:title><dc:description>Derived from</dc:description></rrm:LinkType></rdf:RDF>");
		assertEquals(201, linkType.status, linkType.toString());
		Response summary = server.signed("GET", server.url("linkTypes?aggregateFormat=summary"), null, null,
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, summary.status, summary.toString());
		// The summary gives the link type's URI and its description as a literal.
		assertTrue(summary.body.contains("<rs:uri>" + linkType.location() + "</rs:uri>")
				&& summary.body.contains("<rs:literal>Derived from</rs:literal>"), summary.body);
		String target = createArtifact("Derived");
		Response link = post("links", "<rdf:RDF " + RDF + " " + RRM + "><rrm:Link rdf:about=\"\"><rrm:hasLinkType rdf:resource=\""
				+ linkType.location() + "\"/><rrm:linkSource rdf:resource=\"" + createArtifact("Origin") + "\"/>"
				+ "<rrm:linkTarget rdf:resource=\"" + target + "\"/></rrm:Link></rdf:RDF>");
		assertEquals(201, link.status, link.toString());
		String links = server.url("links?resource=" + encode(target));
		// Links are looked up by the target artifact; the new link is listed until it is deleted.
		assertTrue(server.signed("GET", links).body.contains(link.location()));
		assertEquals(200, server.signed("DELETE", link.location()).status);
		assertFalse(server.signed("GET", links).body.contains(link.location()));
	}

	@Test
	void rrmMigrationAnswersWhetherTheRepositoryNeedsOne() throws Exception {
		// The admin user is refused; only the signed user gets the answer.
		assertEquals(403, server.admin("GET", server.url("rrm-migration?release=RRC_200X"), null, null).status);
		Response answer = server.signed("GET", server.url("rrm-migration?release=RRC_200X"));
		assertEquals(200, answer.status, answer.toString());
		// The body is compared as an exact string, spacing included.
		assertEquals("{ migrationRequired: \"false\", currentState: \"MIGRATION_NOT_RUNNING\"}", answer.body);
		// An unknown release name is refused with 403 rather than answered as not needed.
		assertEquals(403, server.signed("GET", server.url("rrm-migration?release=NoSuchRelease")).status);
	}

	@Test
	void reqProMigrationListsItsStatusAndAnswersAnUpload() throws Exception {
		// Unlike the upload below, alice may read the status, which lists zero results.
		Response status = server.alice("GET", server.url("reqproMigration/status"), null, null);
		assertEquals(200, status.status, status.toString());
		assertTrue(status.body.contains("<os:totalResults>0</os:totalResults>"), status.body);
		// A multipart body with boundary B whose file part holds plain text rather than a ZIP
		// archive.
		String upload = "--B\r\nContent-Disposition: form-data; name=\"file\"; filename=\"baseline.zip\"\r\n"
				+ "Content-Type: application/zip\r\n\r\nno archive\r\n--B--\r\n";
		assertEquals(403, server.alice("POST", server.url("reqproMigration/baselinearchive"),
				"multipart/form-data; boundary=B", upload).status);
		Response answer = server.admin("POST", server.url("reqproMigration/baselinearchive"), "multipart/form-data; boundary=B",
				upload);
		// The admin user gets past the refusal that alice meets, and the non-archive file then
		// fails extraction with a 400 and an error wrapped in a textarea inside HTML.
		assertEquals(400, answer.status);
		assertEquals("<html><textarea>{\"errorMessage\":\"The baseline archive could not be extracted: "
				+ "ZipArchiveInputStreamProcessor.NoZIPEntriesCouldBeRead\"}</textarea></html>", answer.body);
	}

	@Test
	void widgetCatalogListsTheViewlets() throws Exception {
		// The catalog is served to anonymous requests as JSON.
		Response catalog = server.anonymous("GET", server.url("WidgetCatalog"));
		assertEquals(200, catalog.status, catalog.toString());
		assertTrue(catalog.header("Content-Type").startsWith("application/json"), catalog.header("Content-Type"));
		assertTrue(catalog.body.contains("\"id\": \"com.ibm.rdm.web.viewlet.MyProjects\"") && catalog.body.contains(
				"\"widgetUri\": \"" + server.url("web/com.ibm.rdm.web.viewlet/MyProjectsDefinition.json")), catalog.body);
	}
}
