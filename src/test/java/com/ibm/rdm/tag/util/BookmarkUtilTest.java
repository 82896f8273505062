/*
 * Turns a bookmark into entry XML with BookmarkUtil, then reads that XML back with the repository
 * client's parsers into an Entry and checks its scope, resource, parent and tags. The Entry is
 * created from a ResultSet built with no query properties and a bookmark URL, and the same result
 * set is passed to parseEntry.
 */
package com.ibm.rdm.tag.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.JRSNavigationResponseParser;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.NavigationProperties;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.tag.Bookmark;
import com.ibm.rdm.tag.Tag;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * A bookmark ties a resource to its folder and tags; it is stored as an Atom entry in a bookmark
 * list.
 */
class BookmarkUtilTest {

	@Test
	void aBookmarkIsWrittenAsAnEntryAndReadBack() throws Exception {
		Bookmark bookmark = new Bookmark();
		bookmark.setScope(Tag.Scope.PRIVATE);
		// The resource is given as a full URI and the parent only as a path; the entry read back
		// holds both as paths.
		bookmark.setResourceUri(new URI("http://host/jazz/resources/REQ1"));
		bookmark.setParentUri(new URI("/jazz/folders/F1"));
		bookmark.addTag(new Tag(new URL("http://host/jazz/tags/T1")));
		bookmark.addTag(new Tag(new URL("http://host/jazz/tags/T2")));

		String entryXml = BookmarkUtil.getInstance().getBookmarkEntry(bookmark);

		ResultSet results = new ResultSet(new HashMap<String, QueryProperty>(), Entry.class, new URL("http://host/jazz/bookmarks/B1"));
		Entry entry = results.newEntry();
		// The entry text is encoded as UTF-8 bytes and read into parsed form before parseEntry
		// fills the entry.
		JRSNavigationResponseParser.parseEntry(entry, JRSResultsParser.read(new ByteArrayInputStream(entryXml.getBytes(StandardCharsets.UTF_8))), results);
		// The PRIVATE scope constant is written as the lower-case word "private".
		assertEquals("private", entry.getProperty(NavigationProperties.SCOPE));
		// the resource is named by its path from /jazz/ on
		assertEquals(new URI("/jazz/resources/REQ1"), entry.getProperty(NavigationProperties.ABOUT));
		assertEquals(new URI("/jazz/folders/F1"), entry.getProperty(NavigationProperties.PARENT));
		// Tags keep the order in which they were added and, like the resource, come back as paths.
		assertEquals(Arrays.asList(new URI("/jazz/tags/T1"), new URI("/jazz/tags/T2")), entry.getProperty(NavigationProperties.TAG));
	}
}
