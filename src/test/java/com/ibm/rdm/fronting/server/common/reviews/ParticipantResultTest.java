/*
 * Checks that getXmlString escapes a participant URL holding an ampersand, so the output parses as
 * XML and the rdf:resource attribute of hasParticipant yields the exact URL again.
 */
package com.ibm.rdm.fronting.server.common.reviews;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class ParticipantResultTest {

	@Test
	void participantUrlWithAQueryIsWrittenAsWellFormedXml() throws Exception {
		ParticipantResult result = new ParticipantResult();
		// The & between query parameters must be written as an entity; written raw, the parse
		// below would throw.
		result.setParticipant("http://localhost:9080/jts/users?id=alice&name=Alice");
		result.setAssociatedReviewURL("http://localhost:9080/rm/reviews/_r1");
		result.setReviewRole(ReviewRole.Approver);

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS and getNamedItemNS find the element and
		// the RDF resource attribute; the "*" matches hasParticipant in whatever namespace it is
		// written.
		factory.setNamespaceAware(true);
		Document document = factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(result.getXmlString().getBytes(StandardCharsets.UTF_8)));

		assertEquals("http://localhost:9080/jts/users?id=alice&name=Alice", document
				.getElementsByTagNameNS("*", "hasParticipant").item(0).getAttributes()
				.getNamedItemNS("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource").getNodeValue());
	}
}
