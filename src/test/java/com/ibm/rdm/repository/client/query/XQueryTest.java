/*
 * Checks four parts of XQuery. It builds the for/where/order by/return text with its default
 * filter. It switches to one URI query when every condition names a resource. It parses an Atom
 * result feed into entries, paging link and total size. It groups and sorts entries by a property.
 */
package com.ibm.rdm.repository.client.query;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Node;

class XQueryTest {

	@Test
	void buildsTheWhereClauseWithTheDefaultFilter() {
		XQuery query = new XQuery();
		// is sets the parameter's value, and the parameter then becomes the whole where clause.
		XStringParameter parent = new XStringParameter("nav:parent");
		parent.is("/rm/folders/f1");
		query.setRootNode(parent);
		query.setSortBy(ResourceProperties.NAME);

		String text = query.constructXQuery();

		assertTrue(text.startsWith(XQuery.xquery), text);
		assertTrue(text.contains(XQuery.x_for), text);
		// The default filter adds two conditions after the caller's: atom+xml documents are left
		// out, and only resources whose archived property is false are kept, all joined with and.
		assertTrue(text.contains("where $index/nav:parent = (\"/rm/folders/f1\") and "
				+ "not($index/dc:format = (\"application/atom+xml\")) and $index//prop:archived = (\"false\")"), text);
		// Sorting by NAME compares lower-cased names, so the order ignores case.
		assertTrue(text.contains("order by $index/fn:lower-case(*:name)"), text);
		assertTrue(text.trim().endsWith(XQuery.x_return), text);
		// the filter is added once, however often the text is built
		assertEquals(text, query.constructXQuery());
	}

	@Test
	void resourceConditionsRunAsOneUriQuery() throws Exception {
		XQuery query = new XQuery();
		// Two resource URLs under an or node are expected in one resource parameter. Each URL is
		// percent-encoded, with : becoming %3A and / becoming %2F, and the two are joined with a
		// comma, followed by the properties parameter.
		query.setRootNode(new QueryNode(QueryNode.Operation.or,
				new XStringParameter.ResourceUrlStringParameter("http://host/rm/resources/a"),
				new XStringParameter.ResourceUrlStringParameter("http://host/rm/resources/b")));
		query.setQueryBaseUrl(new URL("http://host/rm/query"));
		query.setShouldFilter(false);

		// prepareQuery returns true and picks the URI form, so isXQuery is false.
		assertTrue(query.prepareQuery());
		assertFalse(query.isXQuery());
		assertEquals("http://host/rm/query?resource=http%3A%2F%2Fhost%2Frm%2Fresources%2Fa,http%3A%2F%2Fhost%2Frm%2Fresources%2Fb&properties",
				query.constructQueryURL().toString());
	}

	@Test
	void readsFeedEntriesWithTheirProperties() throws Exception {
		String feed = "<feed xmlns='http://www.w3.org/2005/Atom' xmlns:jrs='http://jazz.net/xmlns/prod/jazz/jrs/1.0/'>"
				+ "<link rel='next' href='/rm/query?page=2'/><jrs:collectionSize>7</jrs:collectionSize>"
				+ "<entry><title>Design</title><updated>2009-03-12T10:15:30.000Z</updated>"
				+ "<content type='application/rdf+xml'><rdf:Description xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'"
				+ " xmlns:dc='http://purl.org/dc/terms/' rdf:about='/rm/resources/r1'><dc:format>text/plain</dc:format>"
				+ "</rdf:Description></content></entry>"
				+ "<entry><title>Notes</title><content src='/rm/resources/r2'/></entry></feed>";
		// The property map is null, yet title, updated and the RDF description's format are still
		// expected on the entry.
		ResultSet results = new ResultSet(null, Entry.class, new URL("http://host/rm/query"));
		Node root = JRSResultsParser.read(new ByteArrayInputStream(feed.getBytes("UTF-8")));
		JRSResultsParser.parseFeed(root, results);

		assertEquals(2, results.getEntries().size());
		// collectionSize gives the total, 7, not the two entries on this page; the next link is
		// kept as written, still relative.
		assertEquals(7, results.getResultSize());
		assertEquals("/rm/query?page=2", results.getLink("next"));
		Entry first = results.getEntries().get(0);
		// The URL comes from the relative rdf:about, resolved against the base URL given to the
		// ResultSet.
		assertEquals(new URL("http://host/rm/resources/r1"), first.getUrl());
		assertEquals("Design", first.getShortName());
		assertEquals("text/plain", first.getMimeType());
		// The updated stamp ends in Z, so it is UTC. Reading it in a UTC calendar gives hour 10
		// whatever the machine's time zone.
		Calendar modified = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		modified.setTime(first.getLastModifiedDate());
		assertEquals(2009, modified.get(Calendar.YEAR));
		assertEquals(10, modified.get(Calendar.HOUR_OF_DAY));
		// An entry with only a content src keeps that src unchanged as its first content source.
		assertEquals("/rm/resources/r2", results.getEntries().get(1).getContentSrc().get(0));
	}

	@Test
	void groupsAndSortsEntriesByAProperty() {
		ResultSet results = new ResultSet(null, Entry.class);
		String[][] rows = { { "b", "text/plain" }, { "a", "text/html" }, { "c", "text/plain" } };
		for (String[] row : rows) {
			Entry entry = results.newEntry();
			entry.setProperty(ResourceProperties.NAME, row[0]);
			entry.setProperty(ResourceProperties.MIME_TYPE, row[1]);
		}
		// NAME is the sort key within groups. text/plain is expected second even though a
		// text/plain entry came first, so groups are ordered by value; within the group, b
		// precedes c.
		ResourceProperties.MIME_TYPE.group(results, new QueryProperty[] { ResourceProperties.NAME });

		assertEquals(2, results.getGroups().size());
		EntryGroup plain = results.getGroups().get(1);
		assertEquals("text/plain", plain.getDisplayValue());
		assertEquals("b", plain.getEntries().get(0).getShortName());
		assertEquals("c", plain.getEntries().get(1).getShortName());
	}
}
