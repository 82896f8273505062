/*
 * Parses query results in two shapes. An Atom feed of bindings becomes titled results with a total
 * count, a next-page link and, per entry, bindings of URI, literal or blank node kind. An RDF/XML
 * describe document becomes results keyed by subject URI, whose entries can be looked up by local
 * name with or without a namespace. Both parser modes, chosen by the third constructor argument,
 * must give the same answers. The second argument decides whether blank-node subjects become
 * results of their own.
 */
package com.ibm.rdm.fronting.server.common.query;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class QueryResultsParsersTest {

	private static InputStream xml(String body) {
		return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The feed gives a total of 42, a next link and two entries. The first entry binds s to a URI,
	 * t to a typed literal with a language, and b to a blank node; the second binds only s.
	 */
	private static final String FEED = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:os='http://a9.com/-/spec/opensearch/1.1/'>"
			+ "<title>Query</title><os:totalResults>42</os:totalResults>"
			+ "<link rel='next' href='https://h/q?page=2'/>"
			+ "<entry><binding name='s'><uri>https://h/r/1</uri></binding>"
			+ "<binding name='t'><literal datatype='http://www.w3.org/2001/XMLSchema#string' xml:lang='en'>One</literal></binding>"
			+ "<binding name='b'><bnode>b0</bnode></binding></entry>"
			+ "<entry><binding name='s'><uri>https://h/r/2</uri></binding></entry></feed>";

	@Test
	void readsQueryResultFeeds() {
		QueryResults results = new QueryResultsParser(xml(FEED)).getQueryResults();
		assertEquals("Query", results.getTitle());
		assertEquals(42, results.getTotalResults());
		assertEquals("https://h/q?page=2", results.getNextPageUrl());
		assertEquals(2, results.getResults().size());
		Result first = results.getResults().get(0);
		// Results are numbered from 0 in document order, so the second entry has index 1.
		assertEquals(0, first.getIndex());
		assertEquals(Binding.BINDING_TYPE.URI, first.getBindingByName("s").getBindingType());
		assertEquals("https://h/r/1", first.getBindingByName("s").getUri());
		Literal literal = first.getBindingByName("t").getLiteral();
		assertEquals("One", literal.getContent());
		assertEquals("en", literal.getLang());
		assertEquals("http://www.w3.org/2001/XMLSchema#string", literal.getDatatype());
		assertEquals("b0", first.getBindingByName("b").getBnode());
		assertEquals(1, results.getResults().get(1).getIndex());
		// unreadable input leaves no results rather than failing
		assertNull(new QueryResultsParser(xml("<feed")).getQueryResults());
	}

	/**
	 * One subject has two title properties in different namespaces, a creator given by
	 * rdf:resource, and a part pointing at blank node n1, which is described separately.
	 */
	private static final String DESCRIBE = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' "
			+ "xmlns:dc='http://purl.org/dc/terms/' xmlns:x='urn:x#'>"
			+ "<rdf:Description rdf:about='https://h/r/1'>"
			+ "<dc:title>Alpha</dc:title><x:title>Other</x:title>"
			+ "<dc:creator rdf:resource='https://h/u/joe'/>"
			+ "<x:part rdf:nodeID='n1'/></rdf:Description>"
			+ "<rdf:Description rdf:nodeID='n1'><x:label>Inner</x:label></rdf:Description></rdf:RDF>";

	@Test
	void readsDescribeResultsWithEitherParser() {
		for (boolean nestedLiteralXml : new boolean[] { true, false }) {
			DescribeQueryResultsParser parser = new DescribeQueryResultsParser(xml(DESCRIBE), false, nestedLiteralXml);
			// With the second argument false, the n1 description is not a result of its own, so
			// only the subject URI remains.
			assertEquals(1, parser.getDescribeResults().size(), "nodes left out");
			DescribeResult result = parser.getDescribeResultMap().get("https://h/r/1");
			// A lookup by local name alone returns both titles. A lookup with a namespace returns
			// only the matching one, and a null namespace matches none.
			assertEquals(2, result.getDescribeEntries("title").length);
			assertEquals("Other", result.getFirstDescribeEntryNS("title", "urn:x#").getValue());
			assertEquals(1, result.getDescribeEntriesNS("title", "http://purl.org/dc/terms/").length);
			assertEquals(0, result.getDescribeEntriesNS("title", null).length);
			DescribeEntry creator = result.getFirstDescribeEntry("creator");
			// An rdf:resource object gives a URI entry, an rdf:nodeID object gives a NODE entry,
			// and element text gives a LITERAL entry.
			assertEquals(DescribeEntry.BINDING_TYPE.URI, creator.getBindingType());
			assertEquals("https://h/u/joe", creator.getValue());
			assertEquals(DescribeEntry.BINDING_TYPE.NODE, result.getFirstDescribeEntry("part").getBindingType());
			assertEquals(DescribeEntry.BINDING_TYPE.LITERAL, result.getFirstDescribeEntry("title").getBindingType());
			// A missing property gives null from the single lookup, and an empty array rather than
			// null from the list lookup.
			assertNull(result.getFirstDescribeEntry("missing"));
			assertEquals(0, result.getDescribeEntries("missing").length);

			DescribeQueryResultsParser withNodes = new DescribeQueryResultsParser(xml(DESCRIBE), true, nestedLiteralXml);
			// With the second argument true, the n1 description becomes a second result.
			assertEquals(2, withNodes.getDescribeResults().size());
		}
	}

	@Test
	void bothDescribeParsersKeepTheDatatypeOfALiteral() {
		// The rdf:datatype of a property must be kept as the entry's datatype in both parser
		// modes.
		String typed = "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' xmlns:x='urn:x#'><rdf:Description rdf:about='https://h/r/1'>"
				+ "<x:n rdf:datatype='http://www.w3.org/2001/XMLSchema#int'>5</x:n></rdf:Description></rdf:RDF>";
		for (boolean nestedLiteralXml : new boolean[] { true, false }) {
			DescribeResult result = new DescribeQueryResultsParser(xml(typed), false, nestedLiteralXml).getDescribeResultMap().get("https://h/r/1");
			assertEquals("http://www.w3.org/2001/XMLSchema#int", result.getFirstDescribeEntry("n").getDatatype());
		}
	}
}
