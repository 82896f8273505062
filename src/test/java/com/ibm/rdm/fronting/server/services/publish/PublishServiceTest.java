/*
 * Exercises the publish endpoints on a server started once for the whole class. create posts an
 * artifact to the resources service and then moves it into the project's root folder. The tests
 * fetch publish URLs signed as the functional user and search the returned body as text. The
 * review test instead calls PubReviews directly on a review document parsed from a string.
 */
package com.ibm.rdm.fronting.server.services.publish;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.fronting.server.services.publish.internal.PubElement;
import com.ibm.rdm.fronting.server.services.publish.internal.PubReviews;
import com.ibm.rdm.fronting.server.start.StartedServer;
import com.ibm.rdm.fronting.server.start.StartedServer.Response;
import com.ibm.rdm.web.htmlgen.servlet.HtmlgenServletRenderTest;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

/**
 * The publishing service on the started server: the data source of a small set of rich-text
 * artifacts of the sample project's root folder, as the reporting client asks for it (the
 * artifacts' ids, comma-separated), a diagram's with the address of its image, and its error
 * paths. A user's call is refused by the licence
 * check; the jobs run signed as the functional user.
 */
class PublishServiceTest {

	/**
	 * One running server shared by all tests; artifacts persist between tests, so each test
	 * queries only the ids it created.
	 */
	private static final StartedServer server = StartedServer.get();

	/** A rich-text document in the project's root folder; its id (the last segment of its URL). */
	private static String createDocument(String text) throws Exception {
		// The text goes into the XHTML paragraph unescaped, so it must not hold markup characters.
		return create("application/x-com.ibm.rdm.richtext+xml",
				"<rte:text xmlns:base=\"http://galbenia.net/xmlns/alm/rm/Base/v0.1\" xmlns:h=\"http://www.w3.org/TR/REC-html40\""
						+ " xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\"><rte:body><h:p>" + text
						+ "</h:p></rte:body></rte:text>");
	}

	/** An artifact of the format in the project's root folder; its id. */
	private static String create(String format, String content) throws Exception {
		// Creation answers 201 with the new artifact's address in Location.
		Response created = server.signed("POST", server.url("resources"), format, content, StartedServer.OWNING_CONTEXT,
				server.projectArea());
		assertEquals(201, created.status, created.toString());
		String root = server.url("folders/" + StartedServer.PROJECT_AREA_ID);
		// Adding the new address as a containedResource of the root folder moves the artifact
		// there; 200 is expected.
		Response moved = server.signed("POST", root + "?containedResources", "application/rdf+xml",
				"<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns:nav=\"http://com.ibm.rdm/navigation#\">"
						+ "<nav:folder rdf:about=\"" + root + "\"><nav:containedResource rdf:resource=\"" + created.location()
						+ "\"/></nav:folder></rdf:RDF>", StartedServer.OWNING_CONTEXT, server.projectArea());
		assertEquals(200, moved.status, moved.toString());
		// The id is everything after the last slash of the address.
		return created.location().substring(created.location().lastIndexOf('/') + 1);
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty strings, so a match at the very end still counts; for
		// example "a<x>b<x>" split on "<x>" gives "a", "b", "" and a count of 2.
		return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
	}

	@Test
	void publishedDataSourceHoldsEachArtifactOfTheSet() throws Exception {
		String brake = createDocument("The brake stops the car.");
		String light = createDocument("The light shows when braking.");
		String set = server.url("publish/resources?resourceURI=" + brake + "," + light);
		// The same URL fetched as an ordinary user is refused with 403.
		assertEquals(403, server.alice("GET", set, null, null).status);
		Response published = server.signed("GET", set);
		assertEquals(200, published.status, published.toString());
		// Exactly one artifact entry for each of the two ids.
		assertEquals(2, count(published.body, "<ds:artifact>"), published.body);
		for (String id : new String[] { brake, light }) {
			// Identifier, address and format must appear next to each other in this order.
			assertTrue(published.body.contains("<rrm:identifier>" + id + "</rrm:identifier><rrm:about>"
					+ server.url("resources/" + id) + "</rrm:about><rrm:format>application/x-com.ibm.rdm.richtext+xml"
					+ "</rrm:format>"), published.body);
		}
		assertTrue(published.body.contains("<ds:parentFolder><rrm:title>root</rrm:title>"), published.body);
	}

	@Test
	void publishedDiagramNamesItsImageWhereTheConverterRendersIt() throws Exception {
		// Skipped when the DISPLAY variable is unset.
		assumeTrue(System.getenv("DISPLAY") != null, "no display");
		String diagram = create(HtmlgenServletRenderTest.PROCESS, HtmlgenServletRenderTest.DIAGRAM);
		Response published = server.signed("GET", server.url("publish/processes?resourceURI=" + diagram));
		assertEquals(200, published.status, published.toString());
		Matcher rendering = Pattern.compile("rendering=\"([^\"]*)\"").matcher(published.body);
		assertTrue(rendering.find(), published.body);
		// The attribute value is taken raw from the body, so &amp; is turned back into &.
		String image = rendering.group(1).replace("&amp;", "&");
		// The image address is the converter base, then /htmlgen?resourceURL=, the diagram's
		// address with .png, and further parameters after the &.
		assertTrue(image.startsWith(HtmlgenServletRenderTest.converter(server) + "/htmlgen?resourceURL="
				+ server.url("resources/" + diagram) + ".png&"), image);

		Response rendered = server.anonymous("GET", image);

		// The rendering request ends with 500; what is required is that the diagram was read,
		// shown by a GET of its address with a revision parameter in the server log.
		assertEquals(500, rendered.status, rendered.toString());
		assertTrue(Files.readString(server.log()).contains("GET " + server.url("resources/" + diagram) + "?revision="),
				"the diagram was not read");
	}

	@Test
	void unknownArtifactIsLeftOutAndAnUnknownKindIsABadRequest() throws Exception {
		String brake = createDocument("The brake holds on a slope.");
		// An unknown id in the list is left out: the answer is 200 with one artifact.
		Response published = server.signed("GET", server.url("publish/resources?resourceURI=" + brake + ",noSuchArtifact"));
		assertEquals(200, published.status, published.toString());
		assertEquals(1, count(published.body, "<ds:artifact>"), published.body);
		assertTrue(published.body.contains("<rrm:identifier>" + brake + "</rrm:identifier>"), published.body);
		// Confirms that noSuchArtifact really does not exist.
		assertEquals(404, server.signed("GET", server.url("resources/noSuchArtifact")).status);
		Response unknownKind = server.signed("GET", server.url("publish/brakes?resourceURI=" + brake));
		assertEquals(400, unknownKind.status, unknownKind.toString());
		// An unknown publish kind is a 400 whose message names the path.
		assertTrue(unknownKind.body.contains("publish/brakes is not valid"), unknownKind.body);
	}

	@Test
	void anArtifactOfAReviewWithOnlyAnOptionalReviewerIsNotCompletedBeforeItIsReviewed() throws Exception {
		// Review R1 has one participant, whose role is Optional Reviewer, and one artifact, A1,
		// with no review result. The parser is not namespace aware, so the undeclared prefixes are
		// accepted as part of plain tag names.
		Document source = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(
				("<resource><rdf:RDF><rrmReview:Review><rrm:identifier>R1</rrm:identifier><rrmReview:hasParticipant>"
						+ "<rrmReview:ParticipantInfo><rrmReview:reviewRole>Optional Reviewer</rrmReview:reviewRole>"
						+ "<dc:contributor rdf:resource=\"" + server.url("users/bob") + "\"/></rrmReview:ParticipantInfo>"
						+ "</rrmReview:hasParticipant><rrmReview:hasArtifactReview><rrmReview:ReviewArtifact>"
						+ "<dcterms:title>Brake</dcterms:title><rrmReview:artifactId>" + server.url("resources/A1")
						+ "</rrmReview:artifactId></rrmReview:ReviewArtifact></rrmReview:hasArtifactReview>"
						+ "</rrmReview:Review></rdf:RDF></resource>").getBytes(StandardCharsets.UTF_8)));
		PubElement artifact = new PubElement("ds:artifact");

		// The content is written into the artifact element's document, where the status is then
		// looked up by its prefixed tag name.
		new PubReviews().doAggregatedContent(artifact, null, 0, source.getDocumentElement(), "R1");

		// Nobody has reviewed yet, so the status reads Not started rather than a completed one.
		assertEquals("Not started", artifact.getDocument().getElementsByTagName("reviewArtifact:status").item(0).getTextContent());
	}
}
