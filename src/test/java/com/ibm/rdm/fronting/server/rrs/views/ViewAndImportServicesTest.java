/*
 * Each test drives the shared StartedServer over HTTP. Helpers create artifacts, build grid views
 * from RQL, post multipart uploads and poll asynchronous task trackers. The tests then assert on
 * status codes and on substrings or regex captures of the response bodies. server.signed calls
 * carry the owning-context header of the sample project area, while the same calls made through
 * server.alice are expected to get 403. The title queries expect exactly one result, so each test
 * uses titles of its own.
 */
package com.ibm.rdm.fronting.server.rrs.views;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.fronting.server.start.StartedServer.Response;
import com.ibm.rdm.rql.expr.RqlQuery;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The views, import and export services on the started server: a view's query run inline and by
 * its saved address, a view's full-text search, the view rules, a CSV import (its upload, its rows,
 * a malformed row) and the CSV export of a view. A user's calls are refused by the licence check;
 * the jobs run signed as the functional user.
 */
class ViewAndImportServicesTest {

	private static final String RDF_XML = "application/rdf+xml";
	private static final String TITLE = "http://purl.org/dc/terms/title";
	private static final String PRIMARY_TEXT = "http://www.ibm.com/xmlns/rdm/types/PrimaryText";
	/**
	 * One server instance, obtained through StartedServer.get, is shared by every test in the
	 * class.
	 */
	private static final StartedServer server = StartedServer.get();

	/** A new text artifact of the sample project's Requirement type in its root folder; its URL. */
	private static String createArtifact(String title) throws Exception {
		// rdf:about is empty, so the server assigns the new URL. The Artifact Format attribute is
		// set to the Text value of Artifact Formats, and nav:parent points at the folder whose ID
		// equals the project area ID.
		Response created = server.signed("POST", server.url("resources"), RDF_XML, "<rdf:RDF"
				+ " xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:dc=\"http://purl.org/dc/terms/\""
				+ " xmlns:rm=\"http://www.ibm.com/xmlns/rdm/rdf/\" xmlns:nav=\"http://com.ibm.rdm/navigation#\">"
				+ "<rm:Artifact rdf:about=\"\"><dc:title>" + title + "</dc:title><rm:ofType rdf:resource=\""
				+ server.type("Requirement") + "\"/><rm:hasAttrVal rdf:parseType=\"Resource\"><rdf:value rdf:resource=\""
				+ server.type("Artifact Formats") + "#Text\"/><rm:hasAttrDef rdf:resource=\"" + server.type("Artifact Format")
				+ "\"/></rm:hasAttrVal><nav:parent rdf:resource=\"" + server.url("folders/" + StartedServer.PROJECT_AREA_ID)
				+ "\"/></rm:Artifact></rdf:RDF>", StartedServer.OWNING_CONTEXT, server.projectArea());
		// 201 means Created, and location() gives the URL of the new artifact.
		assertEquals(201, created.status, created.toString());
		return created.location();
	}

	/** A public grid view of Requirements whose rows the RQL query selects, as the clients build it. */
	private static GridView view(String title, String rql) {
		Model model = RRMViews.initialiseRRMModel();
		// The view resource has an empty URI, so it resolves against the base the server reads the
		// posted RDF with.
		GridView view = new GridView(model, model.createResource(""));
		view.setTitle(title);
		view.setOfType(server.type("Requirement"));
		view.setScope("public");
		// The parsed row query is built in the same model as the view, so toRdfXml writes both
		// together.
		view.setRowQuery(RqlQuery.parse(model, rql));
		return view;
	}

	private static String titleIs(String title) {
		// For "Brakes" this gives: select R1, R1.<title> where R1.<title> = "Brakes", with the
		// full title URI inside the angle brackets.
		return "select R1, R1.<" + TITLE + "> where R1.<" + TITLE + "> = \"" + title + "\"";
	}

	private static Response signedPost(String path, String contentType, String body) throws Exception {
		// Every signedPost carries the owning-context header set to the sample project area.
		return server.signed("POST", server.url(path), contentType, body, StartedServer.OWNING_CONTEXT, server.projectArea());
	}

	/** A multipart/form-data body of the name, value pairs (a value of a "dataStream" field is a file). */
	private static String multipart(String... fields) {
		StringBuilder body = new StringBuilder();
		// Fields are read as name and value pairs, and a trailing name without a value is skipped
		// because i + 1 must stay in range. For example, ("delimiter", ",") gives one part. Only a
		// dataStream field gets a filename and a text/csv content type, so only it is sent as a
		// file part.
		for (int i = 0; i + 1 < fields.length; i += 2) {
			body.append("--BOUNDARY\r\nContent-Disposition: form-data; name=\"").append(fields[i]).append('"')
					.append("dataStream".equals(fields[i]) ? "; filename=\"rows.csv\"\r\nContent-Type: text/csv" : "")
					.append("\r\n\r\n").append(fields[i + 1]).append("\r\n");
		}
		// The closing delimiter --BOUNDARY-- must match the boundary named in the multipart
		// content types used with these bodies.
		return body.append("--BOUNDARY--\r\n").toString();
	}

	private static String encode(String value) throws Exception {
		// URL-encodes in UTF-8, so a space becomes '+' and reserved characters become percent
		// escapes.
		return URLEncoder.encode(value, "UTF-8");
	}

	/** Uploads the CSV into the root folder; the import service's answer (the column mapping). */
	private static Response upload(String csv) throws Exception {
		return signedPost("import", "multipart/form-data; boundary=BOUNDARY", multipart("folderLocationUrl",
				server.url("folders/" + StartedServer.PROJECT_AREA_ID), "delimiter", ",", "dataStream", csv));
	}

	/** Imports the uploaded rows (asynchronously) and waits for the report; the report resource. */
	private static String importRows(String csv) throws Exception {
		// The upload's answer names the stored data set in an importedDataSet url attribute. That
		// URL, form-encoded, is what the second import call takes.
		Matcher dataSet = Pattern.compile("importedDataSet url=\"([^\"]+)\"").matcher(upload(csv).body);
		assertTrue(dataSet.find());
		Response accepted = signedPost("import", "application/x-www-form-urlencoded",
				"importFormat=text/csv&async=true&importedDataSet=" + encode(dataSet.group(1)));
		// 202 means Accepted: the import runs as a task, and the Location header is its task
		// tracker.
		assertEquals(202, accepted.status, accepted.toString());
		// The task result URL is fetched, and its body is the import report.
		return server.signed("GET", taskResult(accepted.location())).body;
	}

	/** Follows a task tracker until the task names its result; the result's URL. */
	private static String taskResult(String taskTracker) throws Exception {
		Pattern result = Pattern.compile("taskResult rdf:resource=\"([^\"]+)\"");
		// Polls at most 300 times, 100 ms apart, which is about 30 seconds, before failing with an
		// AssertionError that names the tracker.
		for (int i = 0; i < 300; i++) {
			Matcher found = result.matcher(server.signed("GET", taskTracker).body);
			if (found.find()) {
				return found.group(1);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("The task " + taskTracker + " did not end");
	}

	/** Exports the view as CSV in the sample project. */
	private static Response export(GridView view) throws Exception {
		// The view definition goes URL-encoded inside a plain multipart field, next to the project
		// area as resourceContext.
		return server.signed("POST", server.url("export"), "multipart/form-data; boundary=BOUNDARY",
				multipart("exportFormat", "text/csv", "delimiter", ",", "viewDefinition", encode(view.toRdfXml()),
						"resourceContext", server.projectArea()));
	}

	@Test
	void viewQueryListsTheArtifactsItSelects() throws Exception {
		String artifact = createArtifact("Pedal travel is limited");
		String view = view("Limited pedals", titleIs("Pedal travel is limited")).toRdfXml();
		// The same inline run made as alice is refused with 403 before the signed run is tried.
		assertEquals(403, server.alice("POST", server.url("views?execute=true"), RDF_XML, view,
				StartedServer.OWNING_CONTEXT, server.projectArea()).status);
		// execute=true runs the posted view without saving it. The results title carries the
		// count, here 1.
		Response results = signedPost("views?execute=true", RDF_XML, view);
		assertEquals(200, results.status, results.toString());
		assertTrue(results.body.contains("<title>Query Results: 1</title>") && results.body.contains(artifact), results.body);
	}

	@Test
	void viewTextSearchListsTheArtifactsWhoseTextMatches() throws Exception {
		String artifact = createArtifact("Xylophone pedal travel");
		createArtifact("Xylophone keys");
		// The search is for "xylophone AND pedal*". "Xylophone keys" has no word starting with
		// pedal, so only the first artifact is expected.
		Response results = signedPost("views?execute=true", RDF_XML,
				view("Pedal text", "select R1 where R1 matches(\"xylophone AND pedal*\", \"t\")").toRdfXml());
		assertEquals(200, results.status, results.toString());
		assertTrue(results.body.contains("<title>Query Results: 1</title>") && results.body.contains(artifact), results.body);
	}

	@Test
	void savedViewIsReadAndRunByItsAddress() throws Exception {
		String artifact = createArtifact("Saved view target");
		String view = view("Saved targets", titleIs("Saved view target")).toRdfXml();
		// Without execute=true the view is saved: 201, with the saved view's URL in location().
		Response saved = signedPost("views", RDF_XML, view);
		assertEquals(201, saved.status, saved.toString());
		assertTrue(server.signed("GET", saved.location()).body.contains("Saved targets"));
		// Running by the saved address still posts the view body, with the same owning context.
		Response results = server.signed("POST", saved.location() + "?execute=true", RDF_XML, view,
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, results.status, results.toString());
		assertTrue(results.body.contains("<title>Query Results: 1</title>") && results.body.contains(artifact), results.body);
	}

	@Test
	void viewWithoutTitleIsRefused() throws Exception {
		Response refused = signedPost("views?execute=true", RDF_XML, view("", titleIs("Anything")).toRdfXml());
		// A blank title gets 403. The message has its apostrophes HTML-escaped as &#039;.
		assertEquals(403, refused.status);
		assertTrue(refused.body.contains("Invalid value for &#039;title&#039;: must not be blank"), refused.body);
	}

	@Test
	void importCreatesAnArtifactPerCsvRow() throws Exception {
		// The second row's quoted field contains a comma, which must stay inside the Primary Text
		// value.
		String csv = "Type,Title,Primary Text\r\nRequirement,Brake,The brake stops the car\r\n"
				+ "Requirement,Light,\"The light shows, when braking\"\r\n";
		// alice's upload is refused with 403 before any signed upload.
		assertEquals(403, server.alice("POST", server.url("import"), "multipart/form-data; boundary=BOUNDARY",
				multipart("delimiter", ",", "dataStream", csv), StartedServer.OWNING_CONTEXT, server.projectArea()).status);
		Response mapping = upload(csv);
		assertEquals(200, mapping.status, mapping.toString());
		// The upload answer maps the Title column to the project's Title type URL.
		assertTrue(mapping.body.contains("<column name=\"Title\" url=\"" + server.type("Title") + "\"/>"), mapping.body);
		String report = importRows(csv);
		// Records are numbered from the first data row, so record 2 is the Light row. Fetching it
		// checks that the quoted comma survived the import.
		Matcher created = Pattern.compile("<create record=\"2\" uri=\"([^\"]+)\"").matcher(report);
		assertTrue(created.find(), report);
		Response second = server.signed("GET", created.group(1));
		assertTrue(second.body.contains("The light shows, when braking"), second.body);
	}

	@Test
	void malformedCsvRowIsReportedAndNothingIsCreated() throws Exception {
		// Record 2 has two values for three columns. The report carries an error for it and no
		// create element at all, so the complete first row is not created either.
		String report = importRows("Type,Title,Primary Text\r\nRequirement,Whole,A whole row\r\nRequirement,Short\r\n");
		assertTrue(report.contains("<rm:error>") && report.contains("<error record=\"2\">")
				&& report.contains("The row has fewer values than the header has columns."), report);
		assertFalse(report.contains("<create "), report);
	}

	@Test
	void exportWritesARowPerExportedArtifact() throws Exception {
		Matcher created = Pattern.compile("<create record=\"1\" uri=\"([^\"]+)\"").matcher(
				importRows("Type,Primary Text\r\nRequirement,Exported text\r\n"));
		assertTrue(created.find());
		// The numeric dcterms:identifier is captured so it can be compared with the first CSV
		// column of the export.
		Matcher identifier = Pattern.compile(">(\\d+)</dcterms:identifier>").matcher(server.signed("GET", created.group(1)).body);
		assertTrue(identifier.find());
		GridView view = view("Exported", "select R1");
		// The export is restricted to the one imported artifact, even though the view's query
		// selects every R1.
		view.setArtifactsToExportOptions(new String[] { created.group(1) });
		view.setClientData(new String[] { PRIMARY_TEXT }, new String[] { "s" }, new String[] { "100" });
		// alice's export is refused with 403. This request carries no view definition.
		assertEquals(403, server.alice("POST", server.url("export"), "multipart/form-data; boundary=BOUNDARY",
				multipart("exportFormat", "text/csv", "delimiter", ","), StartedServer.OWNING_CONTEXT,
				server.projectArea()).status);
		Response csv = export(view);
		assertEquals(200, csv.status, csv.toString());
		// The header lists Identifier, Artifact format and Type before the one Primary Text column
		// the view asked for. trim drops the line break at the end of the body.
		assertEquals("Identifier,Artifact format,Type,Primary Text\r\n" + identifier.group(1) + ",Text,Requirement,Exported text",
				csv.body.trim(), csv.body);
	}

	@Test
	void unknownViewColumnStopsTheExport() throws Exception {
		GridView view = view("Unknown column", "select R1");
		// A column URL that the type system does not know makes the export answer 500 with
		// "Unknown system type".
		view.setClientData(new String[] { "http://example.org/noSuchColumn" }, new String[] { "s" }, new String[] { "100" });
		Response refused = export(view);
		assertEquals(500, refused.status);
		assertNotNull(refused.body);
		assertTrue(refused.body.contains("Unknown system type"), refused.body);
	}
}
