/*
 * Checks three publish helpers. The first filters a recent-artifacts feed by comparing each
 * entry's date with a timestamp the client gives. The second rebuilds the next-page URL of a paged
 * deletes request. The third turns escaped rich-text content embedded in a resource into a DOM of
 * its own. Feeds are built from inline XML through PubUtils, and the resources helper reads back,
 * in order, the resource URL of each entry kept.
 */
package com.ibm.rdm.fronting.server.rrs.publish.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ibm.rdm.fronting.server.rrs.publish.internal.PubArtifactsFeed.Operator;
import com.ibm.rdm.fronting.server.util.PubUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHttpRequest;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class PublishTransformationTest {

	private static Document document(String xml) throws Exception {
		return PubUtils.getInstance().stringToDom(xml);
	}

	/**
	 * Each child of the root is cast to Element, so the document given must have element children
	 * only. The indented test relies on that being true of the filtered output.
	 */
	private static List<String> resources(Document feed) {
		List<String> resources = new ArrayList<String>();
		NodeList entries = feed.getDocumentElement().getChildNodes();
		for (int i = 0; i < entries.getLength(); i++) {
			resources.add(((Element) entries.item(i)).getElementsByTagName("resource").item(0).getTextContent());
		}
		return resources;
	}

	@Test
	void theDeletedArtifactsFeedKeepsTheEntriesSinceTheDate() throws Exception {
		Document feed = document("<recentArtifactsFeed>"
				+ "<entry><date>2011-03-01T08:59:59.999Z</date><resource>https://rm.example/rm/resources/A</resource></entry>"
				+ "<entry><date>2011-03-01T09:00:00.000Z</date><resource>https://rm.example/rm/resources/B</resource></entry>"
				+ "<entry><date>2011-03-02T00:00:00.000Z</date><resource>https://rm.example/rm/resources/C</resource></entry>"
				+ "<entry><date>yesterday</date><resource>https://rm.example/rm/resources/D</resource></entry>"
				+ "</recentArtifactsFeed>");

		// the same instant as 09:00 UTC, written with the offset of the requesting client
		Document since = PubArtifactsFeed.getInstance().getDocumentSinceDate(feed, "2011-03-01T10:00:00+01:00", Operator.GREATER_EQUALS);
		// The filtered document keeps the root name. With a bound of 09:00:00.000Z, GREATER_EQUALS
		// keeps B, which is exactly equal, and C, and it drops A, which is one millisecond
		// earlier.
		assertEquals("recentArtifactsFeed", since.getDocumentElement().getNodeName());
		assertEquals(List.of("https://rm.example/rm/resources/B", "https://rm.example/rm/resources/C"), resources(since));

		// an entry whose date cannot be read counts as older
		Document before = PubArtifactsFeed.getInstance().getDocumentSinceDate(feed, "2011-03-01T09:00:00Z", Operator.LOWER);
		// LOWER against the same instant keeps A and D in feed order. B, being equal, is left out,
		// so the two operators split this feed without overlap.
		assertEquals(List.of("https://rm.example/rm/resources/A", "https://rm.example/rm/resources/D"), resources(before));
	}

	@Test
	void anIndentedDeletedArtifactsFeedIsFiltered() throws Exception {
		Document feed = document("<recentArtifactsFeed>\n"
				+ "  <entry><date>2011-03-01T08:59:59.999Z</date><resource>https://rm.example/rm/resources/A</resource></entry>\n"
				+ "  <entry><date>2011-03-02T00:00:00.000Z</date><resource>https://rm.example/rm/resources/C</resource></entry>\n"
				+ "</recentArtifactsFeed>");

		// The whitespace between the indented entries does not disturb filtering. Only C, dated
		// the next day, is at or after 09:00Z.
		Document since = PubArtifactsFeed.getInstance().getDocumentSinceDate(feed, "2011-03-01T09:00:00Z", Operator.GREATER_EQUALS);
		assertEquals(List.of("https://rm.example/rm/resources/C"), resources(since));
	}

	@Test
	void theNextDeletesPageKeepsTheOtherQueryParameters() throws Exception {
		BasicHttpRequest request = new BasicHttpRequest("GET",
				"/rm/publish/resources?etlModifiedSince=2011-03-01&oauth_token=t1&delPrjCtxID=_a&pageSize=10&pos=0");

		// The oauth_token parameter is dropped and the value of delPrjCtxID is replaced where it
		// stands. etlModifiedSince, pageSize and pos keep their order and their values.
		assertEquals("/rm/publish/resources?etlModifiedSince=2011-03-01&delPrjCtxID=_b&pageSize=10&pos=0",
				PublishServiceUtil.getNextPageUrlByID(request, "delPrjCtxID", "_b"));
	}

	@Test
	void theRichContentEmbeddedInAResourceBecomesADocument() throws Exception {
		// The rich content is XML escaped inside rrcContent. The ampersand is escaped twice, so
		// the first DOM parse leaves "&amp;" in the text and the helper's own parse turns it into
		// "&".
		Document resource = document("<resources><resource><rrc:rrcContent xmlns:rrc=\"http://www.ibm.com/xmlns/rrc/\">"
				+ "&lt;h:div xmlns:h=\"http://www.w3.org/1999/xhtml\"&gt;\n&lt;h:p&gt;Brakes &amp;amp; lights&lt;/h:p&gt;\n&lt;/h:div&gt;"
				+ "</rrc:rrcContent></resource></resources>");

		// The second argument locates the resource element. Although a newline follows the opening
		// div, the first child of the returned root is the p element, so no whitespace text node
		// comes before it.
		Document content = PublishServiceUtil.getContentFromDocSrc(resource, "/resources/resource");

		Node paragraph = content.getDocumentElement().getFirstChild();
		assertEquals("http://www.w3.org/1999/xhtml", paragraph.getNamespaceURI());
		assertEquals("p", paragraph.getLocalName());
		assertEquals("Brakes & lights", paragraph.getTextContent());
	}

	@Test
	void contentThatIsNotXmlGivesNoDocument() throws Exception {
		Document resource = document("<resources><resource><rrcContent>&lt;h:div&gt;unclosed</rrcContent></resource></resources>");

		// An unclosed element in the content makes the helper return null instead of throwing.
		// Here the path is empty.
		assertNull(PublishServiceUtil.getContentFromDocSrc(resource, ""));
	}
}
