/*
 * Integration tests of project services, run against the one server that StartedServer.get()
 * returns. Most calls go through server.signed; server.admin and server.alice show refusals.
 * Reviews are built from requirements made by ResourceServicesTest.createRequirement: owner reads
 * the owner from a requirement, and review turns the owner and the requirements into review
 * RDF/XML. The CSV import runs in two steps. A multipart upload, built from part around BOUNDARY,
 * yields a data set URL. An asynchronous import of that data set yields a task, which awaitTask
 * polls until it names its report. Two tests call internal classes directly instead of going over
 * HTTP.
 */
package com.ibm.rdm.fronting.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.jena.core.RRMProjectTemplates;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.rrs.importer.internal.ImportServiceInternal;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation.ProjectTemplateCreationValidator;
import com.ibm.rdm.fronting.server.services.projecttemplates.internal.validation.ProjectTemplateDiffService;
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

import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.Test;

/**
 * The services of projects on the started server: projects and their initialisation, project
 * templates, reviews, and the import and export of artifacts (whose reconciliation runs as a task
 * whose status is tracked).
 */
class ProjectServicesTest {

	/**
	 * Every multipart body here opens each part with "--" plus this value and ends with "--" plus
	 * this value plus "--". It must not occur inside any part's content.
	 */
	private static final String BOUNDARY = "----rrs-test-boundary";
	/**
	 * A header row and one data row, with CRLF line ends; the import report is therefore expected
	 * to show a create for record 1.
	 */
	private static final String CSV = "Type,Title,Description\r\nRequirement,Imported one,From a CSV file\r\n";
	/**
	 * Content type of the review bodies that are POSTed and PUT below.
	 */
	private static final String REVIEW = "x-com.ibm.rdm.review/rdf+xml";

	private final StartedServer server = StartedServer.get();

	@Test
	void projectIsNotCreatedByAnAdministratorWithoutLicence() throws Exception {
		// The administrator holds no client access licence, so the server answers 403 and names
		// the user in its message.
		Response response = server.admin("POST", server.url("projects"), "application/xml", "<project/>");
		assertEquals(403, response.status, response.toString());
		assertTrue(response.body.contains("No client access licence is assigned to admin"), response.body);
	}

	/** A project area document as POST /rm/projects takes it. */
	private static String projectArea(String name) {
		// The name is inserted as is into both the attribute and the summary, so it must not
		// contain quotes or XML markup.
		return "<jp06:project-area xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\" jp06:name=\"" + name
				+ "\"><jp06:summary>" + name + "</jp06:summary></jp06:project-area>";
	}

	@Test
	void projectsAreCreatedEachWithItsRootFolderAndTypes() throws Exception {
		List<String> projects = new ArrayList<String>();
		// Two projects are created so that the type URLs of one can be compared with those of the
		// other.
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
			// The root folder is named after the last path segment of the project URL: a project
			// ending in /X has its root folder at folders/X.
			assertTrue(folders.body.contains(server.url("folders/" + project.substring(project.lastIndexOf('/') + 1))), folders.body);
			Map<String, String> types = server.types(project);
			assertTrue(types.keySet().containsAll(Arrays.asList("Title", "Primary Text", "Artifact Format", "String")), types.toString());
			String title = server.signed("GET", types.get("Title")).body;
			// The Title type's range must point to this project's own String type.
			assertTrue(title.contains("range rdf:resource=\"" + types.get("String") + "\""), title);
			typeUrls.addAll(types.values());
			typeCount += types.size();
		}
		// Two projects with four types each give a count of eight, and the set also holds eight
		// only if no type URL appears in both projects.
		assertEquals(typeCount, typeUrls.size(), "each project has types of its own");
	}

	@Test
	void projectAreaInitGaveTheSampleProjectTheBaseTemplateAndItsAdministrator() throws Exception {
		// StartedServer initialised the sample project as the functional user
		Response requirement = server.signed("GET", server.type("Requirement"));
		assertEquals(200, requirement.status, requirement.toString());
		// The requirement type's default format is the Text member of the project's Artifact
		// Formats type.
		assertTrue(requirement.body.contains("defaultFormat rdf:resource=\"" + server.type("Artifact Formats") + "#Text\""),
				requirement.body);
		Response members = server.signed("GET", server.projectArea() + "/members");
		assertTrue(members.body.contains(server.projectArea() + "/roles/Administrator"), members.body);
	}

	@Test
	void projectCallsLackingWhatTheyNeedAreRefused() throws Exception {
		// The same project creation, made with the X-Requested-With header given a null value, is
		// answered 400 and named as cross-site request forgery.
		Response forged = server.signed("POST", server.url("projects"), "application/xml", projectArea("Forged"),
				"X-Requested-With", null);
		assertEquals(400, forged.status, forged.toString());
		assertTrue(forged.body.contains("cross-site request forgery"), forged.body);
		// projectAreaInit that carries a processTemplateID but no url is refused with 403, and the
		// message names both fields.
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
	void newTemplatesContentMayBeAPlainOrATypedBoolean() {
		// Runs entirely in memory: the template model goes through the diff service's creation
		// descriptor into the validator, and "[]" means no validation errors.
		Model model = RRMProjectTemplates.initialiseRRMModel();
		Resource template = model.createResource("http://emptyAboutUrlWorkaround", RRMProjectTemplates.projectTemplateType);
		template.addProperty(RRMProjectTemplates.title, "Template");
		// hasRequirements is given as a plain literal and hasTags as an xsd:boolean typed literal,
		// so both forms of a boolean pass through one validation.
		template.addProperty(RRMProjectTemplates.hasRequirements, "true");
		template.addProperty(RRMProjectTemplates.hasTags, "false", XSDDatatype.XSDboolean);
		assertEquals("[]", new ProjectTemplateCreationValidator(null)
				.validateChanges(new ProjectTemplateDiffService().getCreationDescriptor(model)).toString());
	}

	@Test
	void reviewsOfTheProjectAreListed() throws Exception {
		String reviews = server.url("reviews?resourceContext=" + URLEncoder.encode(server.projectArea(), "UTF-8"));
		// Only alice is refused, with 403; the signed call on the same URL succeeds.
		assertEquals(403, server.alice("GET", reviews, null, null).status);
		Response response = server.signed("GET", reviews);
		assertEquals(200, response.status, response.toString());
	}

	@Test
	void reviewOfTwoRequirementsIsListedStartedAndReadBack() throws Exception {
		String first = ResourceServicesTest.createRequirement("Reviewed first");
		String second = ResourceServicesTest.createRequirement("Reviewed second");
		// The owner is taken from the first requirement's last modifier, and the review is posted
		// within the project as its owning context.
		Response created = server.signed("POST", server.url("reviews"), REVIEW, review(owner(first), first, second),
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(201, created.status, created.toString());
		String review = created.location();
		Response listed = server.signed("GET", server.url("reviews?resourceContext=" + URLEncoder.encode(server.projectArea(), "UTF-8")));
		assertEquals(200, listed.status, listed.toString());
		assertTrue(listed.body.contains("rdf:about=\"" + review + "\""), listed.body);

		Response draft = server.signed("GET", review);
		// The review is served with an empty rdf:about, and its status is still Draft.
		assertTrue(draft.body.contains("rdf:about=\"\"") && draft.body.contains(">Draft<"), draft.body);
		// Only the status text changes. The ETag from the draft goes back in If-Match so that the
		// update applies to the revision just read.
		Response started = server.signed("PUT", review, REVIEW, draft.body.replace(">Draft<", ">Started<"), "If-Match",
				draft.header("ETag"), StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, started.status, started.toString());
		Response read = server.signed("GET", review);
		// The second requirement's id is matched with its leading slash and the closing quote, so
		// it has to end an attribute value in the stored review.
		assertTrue(read.body.contains(">Started<") && read.body.contains(second.substring(second.lastIndexOf('/')) + "\""),
				read.body);
	}

	@Test
	void reviewWithoutAnOwnerIsRefusedAndOneOfAnUnknownArtifactIsKeptAsGiven() throws Exception {
		String requirement = ResourceServicesTest.createRequirement("Reviewed alone");
		Response ownerless = server.signed("POST", server.url("reviews"), REVIEW, review(null, requirement),
				StartedServer.OWNING_CONTEXT, server.projectArea());
		// A review with no owner fails with 500, and the body carries the missing property in
		// escaped form, with &lt; and &gt;.
		assertEquals(500, ownerless.status, ownerless.toString());
		assertTrue(ownerless.body.contains("did not assert the property: &lt;http://www.ibm.com/xmlns/rrm/reviews/1.0/owner&gt;"),
				ownerless.body);
		// the server does not look a review's artifacts up
		Response unknown = server.signed("POST", server.url("reviews"), REVIEW,
				review(owner(requirement), server.url("resources/no-such-artifact")), StartedServer.OWNING_CONTEXT,
				server.projectArea());
		// A review of an artifact URL that does not exist is still created with 201, and that URL
		// comes back in the review.
		assertEquals(201, unknown.status, unknown.toString());
		assertTrue(server.signed("GET", unknown.location()).body.contains("resources/no-such-artifact"));
	}

	/** The user the server took the resource's last change from (the functional user of signed calls). */
	private String owner(String resource) throws Exception {
		// Read from the X-Last-Modified-User response header of a signed GET.
		return server.signed("GET", resource).header("X-Last-Modified-User");
	}

	/** A draft review of the artifacts, with bob as a required reviewer; no owner when it is null. */
	private String review(String owner, String... artifacts) {
		// The due date and the formal flag are fixed, and the owner element is left out entirely
		// when owner is null.
		StringBuilder rdf = new StringBuilder("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\""
				+ " xmlns:rv=\"http://www.ibm.com/xmlns/rrm/reviews/1.0/\" xmlns:dcterms=\"http://purl.org/dc/terms/\""
				+ " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><rv:Review rdf:about=\"\"><dcterms:title>Sprint review</dcterms:title>"
				+ (owner == null ? "" : "<rv:owner>" + owner + "</rv:owner>") + "<rv:reviewStatus>Draft</rv:reviewStatus>"
				+ "<rv:reviewDueDate>2030-01-31T12:00:00.000Z</rv:reviewDueDate><rv:formal>false</rv:formal>");
		// Each artifact gets its position as both title and index; for two artifacts that gives
		// Artifact 0 with index 0 and Artifact 1 with index 1.
		for (int i = 0; i < artifacts.length; i++) {
			rdf.append("<rv:hasArtifactReview><rv:ReviewArtifact><dcterms:title>Artifact ").append(i)
					.append("</dcterms:title><rv:artifactId>").append(artifacts[i]).append("</rv:artifactId><rv:artifact rdf:resource=\"")
					.append(artifacts[i]).append("\"/><rv:artifactIndex>").append(i).append("</rv:artifactIndex></rv:ReviewArtifact>")
					.append("</rv:hasArtifactReview>");
		}
		// Bob is the one participant, as Required Reviewer, with his user URL under the jts
		// address.
		return rdf.append("<rv:hasParticipant><rv:ParticipantInfo><dc:contributor rdf:resource=\"").append(server.jts())
				.append("/users/bob\"/><rv:reviewRole>Required Reviewer</rv:reviewRole><rv:isDone>false</rv:isDone>")
				.append("</rv:ParticipantInfo></rv:hasParticipant></rv:Review></rdf:RDF>").toString();
	}

	@Test
	void csvIsImportedAsATrackedTaskAndExported() throws Exception {
		// Step one uploads the target folder, the delimiter and the CSV as a file part named
		// dataStream, then the closing boundary; the server answers 200 with the data set it
		// stored.
		Response uploaded = server.signed("POST", server.url("import"), "multipart/form-data; boundary=" + BOUNDARY,
				part("folderLocationUrl", server.url("folders/" + StartedServer.PROJECT_AREA_ID)) + part("delimiter", ",")
						+ "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"dataStream\"; filename=\"in.csv\"\r\n"
						+ "Content-Type: text/csv\r\n\r\n" + CSV + "\r\n--" + BOUNDARY + "--\r\n",
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, uploaded.status, uploaded.toString());
		Matcher dataSet = Pattern.compile("importedDataSet url=\"([^\"]+)\"").matcher(uploaded.body);
		assertTrue(dataSet.find(), uploaded.body);

		// Step two asks for an asynchronous CSV import of that data set; 202 carries the task URL
		// in its Location.
		Response accepted = server.signed("POST", server.url("import"), "application/x-www-form-urlencoded",
				"importFormat=text%2Fcsv&async=true&importedDataSet=" + URLEncoder.encode(dataSet.group(1), "UTF-8"),
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(202, accepted.status, accepted.toString());
		Response status = awaitTask(accepted.location());
		Matcher result = Pattern.compile("taskResult rdf:resource=\"([^\"]+)\"").matcher(status.body);
		assertTrue(result.find(), status.body);
		Response report = server.signed("GET", result.group(1));
		// The report lists each created artifact with its record number; record 1 is the CSV's
		// single data row.
		Matcher created = Pattern.compile("<create record=\"1\" uri=\"([^\"]+)\"").matcher(report.body);
		assertTrue(created.find(), report.body);

		// A view with a single column, dc:title of column type s, over the one imported artifact;
		// it becomes the export's viewDefinition.
		String view = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:vd=\"http://com.ibm.rdm/viewdata#\">"
				+ "<rdf:Description rdf:about=\"\"><vd:clientData><rdf:Description><vd:column><rdf:Description><vd:gridColumn>"
				+ "<rdf:Description><vd:colURI rdf:resource=\"http://purl.org/dc/terms/title\"/><vd:colType>s</vd:colType>"
				+ "</rdf:Description></vd:gridColumn></rdf:Description></vd:column></rdf:Description></vd:clientData>"
				+ "<vd:artifacts><rdf:Description><vd:artifact rdf:resource=\"" + created.group(1) + "\"/></rdf:Description>"
				+ "</vd:artifacts></rdf:Description></rdf:RDF>";
		// The export body holds the format, delimiter and view parts but no file part.
		Response exported = server.signed("POST", server.url("export"), "multipart/form-data; boundary=" + BOUNDARY,
				part("exportFormat", "text/csv") + part("delimiter", ",") + part("viewDefinition", view) + "--" + BOUNDARY + "--\r\n",
				StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, exported.status, exported.toString());
		assertTrue(exported.header("Content-Type").startsWith("text/csv"), exported.header("Content-Type"));
		assertTrue(exported.body.startsWith("Identifier,Artifact format,Type,"), exported.body);
	}

	@Test
	void uploadSetOnAContextIsParsedByItsBoundary() throws Exception {
		// The context starts with a GET request; setRequest swaps in the multipart POST, and the
		// uploader parses whatever getRequest then returns.
		InternalHttpExecutionContext context = new InternalHttpExecutionContext(null,
				new BasicHttpRequest("GET", server.url("import")), new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK"), false);
		BasicHttpEntityEnclosingRequest upload = new BasicHttpEntityEnclosingRequest("POST", server.url("import"));
		upload.setHeader("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		upload.setEntity(new StringEntity(part("delimiter", ",") + "--" + BOUNDARY + "--\r\n", "UTF-8"));
		context.setRequest(upload);
		// The body holds one part, delimiter, so one parsed item is expected.
		assertEquals(1, new ImportServiceInternal.Uploader().parseRequest(context.getRequest()).size());
	}

	private static String part(String name, String value) {
		// For example, part("delimiter", ",") gives "------rrs-test-boundary", CRLF, the
		// Content-Disposition line naming delimiter, a blank line, "," and a final CRLF.
		return "--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value + "\r\n";
	}

	/** The task's status once it names its result. */
	private Response awaitTask(String task) throws Exception {
		Response status = server.signed("GET", task);
		// Polls up to 100 more times, 100 ms apart, so for about ten seconds. It stops early on a
		// non-200 answer or once the body mentions taskResult. The status of the last answer is
		// asserted either way.
		for (int i = 0; i < 100 && status.status == 200 && !status.body.contains("taskResult"); i++) {
			Thread.sleep(100);
			status = server.signed("GET", task);
		}
		assertEquals(200, status.status, status.toString());
		return status;
	}
}
