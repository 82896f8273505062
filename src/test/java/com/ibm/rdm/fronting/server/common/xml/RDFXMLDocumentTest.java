/*
 * Reads small RDF/XML and XML samples through the jfs document classes and XMLParser, each built
 * from a string by the xml helper. NS declares every prefix the samples use, so only a sample's
 * root element needs to carry it. The tests cover root services, friends, links with their service
 * providers, and project areas. For the parser they cover lookups by namespace or prefix, CDATA
 * text, writing a changed DOM out and reading it back, and refusal of malformed input.
 */
package com.ibm.rdm.fronting.server.common.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.fronting.server.common.xml.jfs.FriendsDocument;
import com.ibm.rdm.fronting.server.common.xml.jfs.LinksDocument;
import com.ibm.rdm.fronting.server.common.xml.jfs.ProjectAreaDocument;
import com.ibm.rdm.fronting.server.common.xml.jfs.RootServicesDocument;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class RDFXMLDocumentTest {

	/**
	 * Single-quoted attribute values keep the Java strings free of escaped quotes.
	 */
	private static final String NS = "xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:dc='http://purl.org/dc/terms/' "
			+ "xmlns:jd='http://galbenia.net/xmlns/prod/jazz/discovery/1.0/' xmlns:jfs='http://galbenia.net/xmlns/prod/jazz/jfs/1.0/' "
			+ "xmlns:jp='http://galbenia.net/xmlns/prod/jazz/presentation/1.0/' xmlns:oslc_disc='http://open-services.net/xmlns/discovery/1.0/'";

	/**
	 * The UTF-8 bytes of the text, as the stream the document constructors read.
	 */
	private static InputStream xml(String body) {
		return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void readsRootServices() {
		RootServicesDocument doc = new RootServicesDocument(xml("<rdf:Description " + NS + " rdf:about='https://h/jts/rootservices'>"
				+ "<dc:title>Jazz Team Server</dc:title>"
				+ "<jd:friends rdf:resource='https://h/jts/friends'/>"
				+ "<jfs:oauthRealmName>Jazz</jfs:oauthRealmName>"
				+ "</rdf:Description>"));
		assertEquals("Jazz Team Server", doc.getTitle());
		assertEquals(URI.create("https://h/jts/friends"), doc.getFriendsURI());
		assertEquals("Jazz", doc.getOAuthRealmName());
		// The about URI comes from the rdf:about of the Description element.
		assertEquals(URI.create("https://h/jts/rootservices"), doc.getAboutURI());
		// an entry that is not there has no text, and its URL getter fails
		assertNull(doc.getOAuthDomain());
		assertThrows(NullPointerException.class, doc::getUsersURI);
	}

	@Test
	void readsFriendsAndLinksWithTheirServiceProviders() {
		FriendsDocument friends = new FriendsDocument(xml("<rdf:RDF " + NS + "><jd:Friend rdf:about='f1'><dc:title>CLM</dc:title>"
				+ "<jd:rootServices rdf:resource='https://c/rootservices'/></jd:Friend></rdf:RDF>"));
		assertEquals(1, friends.getFriends().size());
		assertEquals("CLM", friends.getFriends().get(0).getTitle());
		assertEquals(URI.create("https://c/rootservices"), friends.getFriends().get(0).getRootServicesURI());
		// The rdf:RDF root of a friends document has no rdf:about, so getAboutURI gives null
		// rather than throwing.
		assertNull(friends.getAboutURI());

		// Two links. The first has a jp:-prefixed projectArea and a service provider. The second
		// has an unprefixed projectArea, an unknown link type and no service provider.
		LinksDocument links = new LinksDocument(xml("<jp:links " + NS + "><jp:link jp:projectArea='https://c/pa/1'>"
				+ "<jp:url>https://c/links/1</jp:url><jp:link-type>validated-by</jp:link-type>"
				+ "<oslc_disc:ServiceProvider><dc:title>Tests</dc:title><oslc_disc:services rdf:resource='https://c/services'/></oslc_disc:ServiceProvider>"
				+ "</jp:link><jp:link projectArea='https://c/pa/2'><jp:url>https://c/links/2</jp:url><jp:link-type>other</jp:link-type></jp:link></jp:links>"));
		List<LinksDocument.Link> list = links.getLinks();
		assertEquals(2, list.size());
		assertEquals(URI.create("https://c/pa/1"), list.get(0).getProjectArea());
		// The text "validated-by" maps to the VALIDATED_BY constant.
		assertEquals(LinksDocument.LinkType.VALIDATED_BY, list.get(0).getLinkType());
		// the service provider is looked up by the OSLC discovery namespace
		assertEquals("Tests", list.get(0).getServiceProvider().getTitle());
		assertEquals(URI.create("https://c/services"), list.get(0).getServiceProvider().getServices());
		// The provider has no details element, so its details are null.
		assertNull(list.get(0).getServiceProvider().getDetails());
		// an unprefixed attribute counts as being in its element's namespace; unknown link types stay null
		assertEquals(URI.create("https://c/pa/2"), list.get(1).getProjectArea());
		assertNull(list.get(1).getLinkType());
		// The second link has no ServiceProvider element, yet getServiceProvider still returns an
		// object, whose title is null.
		assertNull(list.get(1).getServiceProvider().getTitle());
	}

	@Test
	void readsALinksServiceProviderWrittenUnderAnotherPrefix() {
		// Same as the first link, but the provider declares its own prefix for the discovery
		// namespace; it is found because the lookup goes by namespace URI.
		LinksDocument links = new LinksDocument(xml("<jp:links " + NS + "><jp:link jp:projectArea='https://c/pa/1'>"
				+ "<jp:url>https://c/links/1</jp:url><jp:link-type>validated-by</jp:link-type>"
				+ "<disc:ServiceProvider xmlns:disc='http://open-services.net/xmlns/discovery/1.0/'><dc:title>Tests</dc:title>"
				+ "<disc:services rdf:resource='https://c/services'/></disc:ServiceProvider></jp:link></jp:links>"));
		assertEquals("Tests", links.getLinks().get(0).getServiceProvider().getTitle());
		assertEquals(URI.create("https://c/services"), links.getLinks().get(0).getServiceProvider().getServices());
	}

	@Test
	void readsProjectAreas() {
		// The archived flag is written as upper-case TRUE.
		ProjectAreaDocument doc = new ProjectAreaDocument(xml("<jp:project-areas " + NS + "><jp:project-area jp:name='Alpha'>"
				+ "<jp:url>https://h/pa/_a</jp:url><jp:roles-url>https://h/pa/_a/roles</jp:roles-url>"
				+ "<jp:links-url>https://h/pa/_a/links</jp:links-url><jp:members-url>https://h/pa/_a/members</jp:members-url>"
				+ "<jp:archived>TRUE</jp:archived></jp:project-area></jp:project-areas>"));
		ProjectAreaDocument.ProjectArea area = doc.getProjectAreas().get(0);
		assertEquals("Alpha", area.getName());
		assertEquals(URI.create("https://h/pa/_a/members"), area.getMembersUrl());
		// Upper-case TRUE still reads as archived.
		assertTrue(area.isArchived());
	}

	@Test
	void parserLooksUpByNamespaceOrPrefixAndWritesChangesBack() throws Exception {
		// Two a:item elements, one at the top and one inside a:group, plus one b:item; the nested
		// one holds a CDATA section.
		XMLParser parser = new XMLParser(xml("<a:root xmlns:a='urn:a' xmlns:b='urn:b'><a:item>1</a:item><b:item>2</b:item>"
				+ "<a:group><a:item><![CDATA[x<y]]></a:item></a:group></a:root>"));
		// The search covers the whole tree: the top-level a:item plus the nested one gives 2.
		assertEquals(2, parser.getElementsByName("urn:a", "item").size());
		// A null namespace matches any namespace, so the b:item counts too, giving 3.
		assertEquals(3, parser.getElementsByName(null, "item").size());
		// getElementByName also accepts a prefix such as "b" in place of a namespace URI.
		assertEquals("2", parser.getElementCharacterData(parser.getElementByName("b", "item")));
		Element group = parser.getElementByName("urn:a", "group");
		// The CDATA content comes back as plain text with its < intact.
		assertEquals("x<y", parser.getElementCharacterData(parser.getSubElementByName(group, "urn:a", "item")));
		// A null parent gives null and an empty list rather than an exception.
		assertNull(parser.getSubElementByName(null, "urn:a", "item"));
		assertTrue(parser.getSubElementsByName(null, "urn:a", "item").isEmpty());
		// An attribute that is not there gives null.
		assertNull(parser.getAttribute(group, "urn:a", "missing"));

		// The element is added straight to the DOM; getSerializedXML writes the current DOM, so
		// the reread document contains it.
		Element added = parser.getDocument().createElementNS("urn:b", "b:extra");
		parser.getRootElement().appendChild(added);
		XMLParser reread = new XMLParser(new ByteArrayInputStream(parser.getSerializedXML("UTF-8").toByteArray()));
		assertNotNull(reread.getElementByName("urn:b", "extra"));

		// Malformed XML surfaces from the constructor as IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new XMLParser(xml("<not-closed>")));
	}
}
