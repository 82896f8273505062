/*
 * Checks how ResourceQuery turns name and MIME-type conditions into XQuery text, and how the
 * navigation feed parser reads a tag entry from an Atom feed into a ResultSet entry.
 */
package com.ibm.rdm.repository.client.query;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class ResourceQueryTest {

	@Test
	void namePatternsMatchWithWildcardsAndWithoutCase() {
		// With both flags true, * is expected as the regex .* plus the case-insensitive "i" flag.
		// With both false, the dot is escaped and the pattern is anchored, so ^a\.b$ matches only
		// that exact name.
		QueryParameter<String> contains = ResourceQuery.newNameParameter(true, true).is("Use Case*");
		QueryParameter<String> whole = ResourceQuery.newNameParameter(false, false).is("a.b");

		assertEquals("(fn:matches($index/*:name, \"Use Case.*\", \"i\"))", contains.evaluateXQuery());
		assertEquals("(fn:matches($index/*:name, \"^a\\.b$\"))", whole.evaluateXQuery());
		// A regex match cannot be sent as a URI query, which is why the combined query in the next
		// test becomes an XQuery.
		assertFalse(contains.canExecuteUriQuery());
	}

	@Test
	void aQueryWithANamePatternIsSentAsAnXQuery() {
		ResourceQuery query = new ResourceQuery();
		query.setConditions(ResourceQuery.newNameParameter(true, true).is("spec"), ResourceQuery.newMimeTypesParameter().is("text/html"));
		// prepareQuery runs before constructXQuery and isXQuery, since it chooses the query's
		// form.
		query.prepareQuery();

		String xquery = query.constructXQuery();
		assertTrue(query.isXQuery());
		assertTrue(xquery.contains("declare namespace nav"), xquery);
		assertTrue(xquery.contains("fn:matches($index/*:name, \"spec\", \"i\")"), xquery);
		assertTrue(xquery.contains("$index/dc:format = (\"text/html\")"), xquery);
	}

	@Test
	void tagFeedsWrittenForDownloadsAreReadBack() throws Exception {
		String feed = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:rrmNav=\"http://com.ibm.rdm/navigation#\">"
				+ "<entry><title>Urgent</title><category scheme=\"http://com.ibm.rdm/category/tag\" term=\"tag\"/>"
				+ "<rrmNav:summary>Needs review</rrmNav:summary><rrmNav:scope>public</rrmNav:scope>"
				+ "<rrmNav:tag>http://host/rm/tags/t1</rrmNav:tag><rrmNav:tag>http://host/rm/tags/t2</rrmNav:tag>"
				+ "<link rel=\"self\" href=\"/rm/tags/1\" type=\"application/atom+xml;type=entry\"/></entry></feed>";
		// The property map is empty and the archive URL is the base; the entry's relative self
		// link is expected to resolve against that base's host.
		ResultSet results = new ResultSet(new HashMap<String, QueryProperty>(), Entry.class, new URL("http://host/rm/archive/res.tags"));
		Node node = JRSResultsParser.read(new ByteArrayInputStream(feed.getBytes("UTF-8")));
		JRSNavigationResponseParser.parseFeed(node, results);

		assertEquals(1, results.getEntries().size());
		Entry entry = results.getEntries().get(0);
		assertEquals("Urgent", entry.getShortName());
		assertEquals("Needs review", entry.getProperty(NavigationProperties.SUMMARY));
		assertEquals("public", entry.getProperty(NavigationProperties.SCOPE));
		assertEquals("tag", entry.getProperty(NavigationProperties.TERM));
		assertEquals(new URL("http://host/rm/tags/1"), entry.getUrl());
		// Repeated tag elements collect into one list of URIs, in document order.
		assertEquals(Arrays.asList(new URI("http://host/rm/tags/t1"), new URI("http://host/rm/tags/t2")), entry.getProperty(NavigationProperties.TAG));
	}
}
