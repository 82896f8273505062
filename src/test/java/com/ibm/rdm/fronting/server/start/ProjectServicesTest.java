package com.ibm.rdm.fronting.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.fronting.server.start.StartedServer.Response;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The services of projects on the started server: projects and their initialisation, project
 * templates, reviews, and the import and export of artifacts (whose reconciliation runs as a task
 * whose status is tracked).
 */
class ProjectServicesTest {

	private static final String BOUNDARY = "----rrs-test-boundary";
	private static final String CSV = "Type,Title,Description\r\nRequirement,Imported one,From a CSV file\r\n";

	private final StartedServer server = StartedServer.get();

	@Test
	void projectIsNotCreatedByAnAdministratorWithoutLicence() throws Exception {
		Response response = server.admin("POST", server.url("projects"), "application/xml", "<project/>");
		assertEquals(403, response.status, response.toString());
		assertTrue(response.body.contains("No client access licence is assigned to admin"), response.body);
	}

	/** A project area document as POST /rm/projects takes it. */
	private static String projectArea(String name) {
		return "<jp06:project-area xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\" jp06:name=\"" + name
				+ "\"><jp06:summary>" + name + "</jp06:summary></jp06:project-area>";
	}

	@Test
	void projectsAreCreatedEachWithItsRootFolderAndTypes() throws Exception {
		List<String> projects = new ArrayList<String>();
		for (String name : new String[] { "Pumps", "Valves" }) {
			Response created = server.signed("POST", server.url("projects"), "application/xml", projectArea(name));
			assertEquals(201, created.status, created.toString());
			projects.add(created.location());
		}
		Set<String> typeUrls = new HashSet<String>();
		int typeCount = 0;
		for (String project : projects) {
			Response folders = server.signed("GET", server.url("folders?resourceContext=" + URLEncoder.encode(project, "UTF-8")));
			assertEquals(200, folders.status, folders.toString());
			assertTrue(folders.body.contains(server.url("folders/" + project.substring(project.lastIndexOf('/') + 1))), folders.body);
			Map<String, String> types = server.types(project);
			assertTrue(types.keySet().containsAll(Arrays.asList("Title", "Primary Text", "Artifact Format", "String")), types.toString());
			String title = server.signed("GET", types.get("Title")).body;
			assertTrue(title.contains("range rdf:resource=\"" + types.get("String") + "\""), title);
			typeUrls.addAll(types.values());
			typeCount += types.size();
		}
		assertEquals(typeCount, typeUrls.size(), "each project has types of its own");
	}

	@Test
	void projectAreaInitGaveTheSampleProjectTheBaseTemplateAndItsAdministrator() throws Exception {
		// StartedServer initialised the sample project as the functional user
		Response requirement = server.signed("GET", server.type("Requirement"));
		assertEquals(200, requirement.status, requirement.toString());
		assertTrue(requirement.body.contains("defaultFormat rdf:resource=\"" + server.type("Artifact Formats") + "#Text\""),
				requirement.body);
		Response members = server.signed("GET", server.projectArea() + "/members");
		assertTrue(members.body.contains(server.projectArea() + "/roles/Administrator"), members.body);
	}

	@Test
	void projectCallsLackingWhatTheyNeedAreRefused() throws Exception {
		Response forged = server.signed("POST", server.url("projects"), "application/xml", projectArea("Forged"),
				"X-Requested-With", null);
		assertEquals(400, forged.status, forged.toString());
		assertTrue(forged.body.contains("cross-site request forgery"), forged.body);
		Response noProject = server.signed("POST", server.url("projectAreaInit"), "application/xml",
				"<jp10:projectAreaInit xmlns:jp10=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\">"
						+ "<jp10:processTemplateID>rdm.process</jp10:processTemplateID></jp10:projectAreaInit>");
		assertEquals(403, noProject.status, noProject.toString());
		assertTrue(noProject.body.contains("url | processTemplateID"), noProject.body);
	}

	@Test
	void projectTemplatesAreListed() throws Exception {
		Response response = server.signed("GET", server.url("projectTemplates"));
		assertEquals(200, response.status, response.toString());
		assertTrue(response.body.contains("<rdf:RDF"), response.body);
	}

	@Test
	void reviewsOfTheProjectAreListed() throws Exception {
		String reviews = server.url("reviews?resourceContext=" + URLEncoder.encode(server.projectArea(), "UTF-8"));
		assertEquals(403, server.alice("GET", reviews, null, null).status);
		Response response = server.signed("GET", reviews);
		assertEquals(200, response.status, response.toString());
	}

	@Test
	void csvIsImportedAsATrackedTaskAndExported() throws Exception {
		Response uploaded = server.signed("POST", server.url("import"), "multipart/form-data; boundary=" + BOUNDARY,
				part("folderLocationUrl", server.url("folders/" + StartedServer.PROJECT_AREA_ID)) + part("delimiter", ",")
						+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"dataStream\"; filename=\"in.csv\"\r\n"
						+ "Content-Type: text/csv\r\n\r\n" + CSV + "\r\n--" + BOUNDARY + "--\r\n",
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, uploaded.status, uploaded.toString());
		Matcher dataSet = Pattern.compile("importedDataSet url=\"([^\"]+)\"").matcher(uploaded.body);
		assertTrue(dataSet.find(), uploaded.body);

		Response accepted = server.signed("POST", server.url("import"), "application/x-www-form-urlencoded",
				"importFormat=text%2Fcsv&async=true&importedDataSet=" + URLEncoder.encode(dataSet.group(1), "UTF-8"),
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(202, accepted.status, accepted.toString());
		Response status = awaitTask(accepted.location());
		Matcher result = Pattern.compile("taskResult rdf:resource=\"([^\"]+)\"").matcher(status.body);
		assertTrue(result.find(), status.body);
		Response report = server.signed("GET", result.group(1));
		Matcher created = Pattern.compile("<create record=\"1\" uri=\"([^\"]+)\"").matcher(report.body);
		assertTrue(created.find(), report.body);

		String view = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:vd=\"http://com.ibm.rdm/viewdata#\">"
				+ "<rdf:Description rdf:about=\"\"><vd:clientData><rdf:Description><vd:column><rdf:Description><vd:gridColumn>"
				+ "<rdf:Description><vd:colURI rdf:resource=\"http://purl.org/dc/terms/title\"/><vd:colType>s</vd:colType>"
				+ "</rdf:Description></vd:gridColumn></rdf:Description></vd:column></rdf:Description></vd:clientData>"
				+ "<vd:artifacts><rdf:Description><vd:artifact rdf:resource=\"" + created.group(1) + "\"/></rdf:Description>"
				+ "</vd:artifacts></rdf:Description></rdf:RDF>";
		Response exported = server.signed("POST", server.url("export"), "multipart/form-data; boundary=" + BOUNDARY,
				part("exportFormat", "text/csv") + part("delimiter", ",") + part("viewDefinition", view) + "--" + BOUNDARY + "--\r\n",
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, exported.status, exported.toString());
		assertTrue(exported.header("Content-Type").startsWith("text/csv"), exported.header("Content-Type"));
		assertTrue(exported.body.startsWith("Identifier,Artifact format,Type,"), exported.body);
	}

	private static String part(String name, String value) {
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	/** The task's status once it names its result. */
	private Response awaitTask(String task) throws Exception {
		Response status = server.signed("GET", task);
		for (int i = 0; i < 100 && status.status == 200 && !status.body.contains("taskResult"); i++) {
			Thread.sleep(100);
			status = server.signed("GET", task);
		}
		assertEquals(200, status.status, status.toString());
		return status;
	}
}
