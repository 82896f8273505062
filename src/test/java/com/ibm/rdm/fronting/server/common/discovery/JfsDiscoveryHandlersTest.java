/*
 * Runs three SAX handlers over small process discovery documents. One collects project areas, one
 * collects roles, and one collects members with their FOAF details. Each test checks the values
 * read, and also checks that an element missing from a later entry stays unset instead of taking
 * the earlier entry's value.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParser;

import org.junit.jupiter.api.Test;
import org.xml.sax.helpers.DefaultHandler;

class JfsDiscoveryHandlersTest {

	/**
	 * The parser is borrowed from the shared utility and handed back in finally, so it returns
	 * even when parsing throws.
	 */
	private static void parse(String xml, DefaultHandler handler) throws Exception {
		SAXParser parser = SAXParserUtil.getDocumentBuilder();
		try {
			parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);
		} finally {
			SAXParserUtil.returnDocumentBuilder(parser);
		}
	}

	@Test
	void readsProjectAreasWithSummaryAndDescription() throws Exception {
		SAXJfsProjectAreaResourceHandler handler = new SAXJfsProjectAreaResourceHandler();
		// Alpha has every child element, while Beta has only a name and a URL. Beta's summary and
		// archived flag therefore show whether values are reset for each area.
		parse("<jp:project-areas xmlns:jp='http://galbenia.net/xmlns/prod/jazz/process/0.6/'>"
				+ "<jp:project-area jp:name='Alpha'><jp:summary>S</jp:summary><jp:description>D</jp:description>"
				+ "<jp:url>https://h/jts/process/project-areas/_abc</jp:url><jp:roles-url>https://h/roles</jp:roles-url>"
				+ "<jp:members-url>https://h/members</jp:members-url><jp:archived>true</jp:archived></jp:project-area>"
				+ "<jp:project-area jp:name='Beta'><jp:url>https://h/jts/process/project-areas/_def</jp:url></jp:project-area>"
				+ "</jp:project-areas>", handler);
		List<JFSProjectAreaResource> areas = handler.getParsedProjectAreas();
		assertEquals(2, areas.size());
		JFSProjectAreaResource alpha = areas.get(0);
		assertEquals("Alpha", alpha.getName());
		assertEquals("S", alpha.getSummary());
		assertEquals("D", alpha.getDescription());
		// The id is the last path segment of the project area URL, so a URL ending in /_abc gives
		// _abc.
		assertEquals("_abc", alpha.getId());
		assertEquals("https://h/members", alpha.getMembersUrl());
		assertTrue(alpha.isArchived());
		// values of one project area do not carry into the next
		assertNull(areas.get(1).getSummary());
		assertFalse(areas.get(1).isArchived());
	}

	@Test
	void readsProcessRoles() throws Exception {
		SAXJfsRoleResourceHandler handler = new SAXJfsRoleResourceHandler();
		// The second role has an id but no url element, so its URL must stay null.
		parse("<jp:roles xmlns:jp='http://galbenia.net/xmlns/prod/jazz/process/0.6/'>"
				+ "<jp:role><jp:url>https://h/roles/author</jp:url><jp:id>author</jp:id><jp:label>Author</jp:label></jp:role>"
				+ "<jp:role><jp:id>reader</jp:id></jp:role></jp:roles>", handler);
		List<JFSRoleResource> roles = handler.getParsedMembers();
		assertEquals(2, roles.size());
		assertEquals("https://h/roles/author", roles.get(0).getUrl());
		assertEquals("Author", roles.get(0).getLabel());
		assertEquals("reader", roles.get(1).getId());
		assertNull(roles.get(1).getUrl());
	}

	@Test
	void readsTheFoafDetailsOfMembers() throws Exception {
		SAXJfsMemberResourceHandler handler = new SAXJfsMemberResourceHandler();
		// The member mixes process-namespace and FOAF elements, and the name, mailbox and image
		// come from the FOAF ones.
		parse("<jp:members xmlns:jp='http://galbenia.net/xmlns/prod/jazz/process/0.6/' xmlns:foaf='http://xmlns.com/foaf/0.1/'>"
				+ "<jp:member><jp:user-url>https://h/jts/users/ann</jp:user-url><foaf:name>Ann</foaf:name>"
				+ "<foaf:mbox>mailto:ann@h</foaf:mbox><foaf:img>https://h/ann.png</foaf:img></jp:member></jp:members>", handler);
		JFSMemberResource ann = handler.getParsedMembers().get(0);
		assertEquals("Ann", ann.getFoafName());
		assertEquals("mailto:ann@h", ann.getFoafMbox());
		assertEquals("https://h/ann.png", ann.getFoafImg());
	}
}
