/*
 * Reads the Atom feeds for recent artifacts and recent comments into their model objects, and
 * round-trips tag counts through their serializer. The tests check that fields of one entry do not
 * carry into the next, and that rich comment text keeps its XHTML markup as a string. Unreadable
 * input must give an empty feed, while a non-numeric comment number surfaces as
 * NumberFormatException. A tag count padded with whitespace must also be read.
 */
package com.ibm.rdm.fronting.server.common.recentartifact;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.tagCount.Count;
import com.ibm.rdm.fronting.server.common.tagCount.TagCount;
import com.ibm.rdm.fronting.server.common.tagCount.TagCountUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class RecentFeedsUtilTest {

	private static InputStream xml(String body) {
		return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void readsRecentArtifactFeeds() {
		// The single entry's artifact has a name, description, resource URI, format and
		// contributor. The updated value is kept as the raw text, not parsed into a date.
		RecentArtifactsFeed feed = RecentFeedsUtil.deserializeRecentArtifacts(xml("<feed xmlns='http://www.w3.org/2005/Atom'>"
				+ "<entry><updated>2011-03-04T05:06:07Z</updated><artifact><name>Spec</name><description>d</description>"
				+ "<resourceUri>https://h/r/1</resourceUri><format>text</format><contributor>joe</contributor></artifact></entry>"
				+ "</feed>"));
		assertEquals(1, feed.getEntry().size());
		Entry entry = feed.getEntry().get(0);
		assertEquals("2011-03-04T05:06:07Z", entry.getUpdated());
		assertEquals("Spec", entry.getContent().getArtifact().getName());
		assertEquals("https://h/r/1", entry.getContent().getArtifact().getResourceUri());
		// an unreadable stream gives an empty feed, not an error
		assertTrue(RecentFeedsUtil.deserializeRecentArtifacts(xml("<feed")).getEntry().isEmpty());
	}

	@Test
	void valuesOfOneRecentArtifactDoNotCarryIntoTheNextEntry() {
		// Spec has a description, Plan has none, and the third entry has no artifact at all.
		RecentArtifactsFeed feed = RecentFeedsUtil.deserializeRecentArtifacts(xml("<feed xmlns='http://www.w3.org/2005/Atom'>"
				+ "<entry><artifact><name>Spec</name><description>d</description></artifact></entry>"
				+ "<entry><artifact><name>Plan</name></artifact></entry><entry><updated>2011-03-04</updated></entry></feed>"));
		// The entry without a description reads back as an empty string, not null and not Spec's
		// text. The entry without an artifact element gives a null artifact.
		assertEquals("", feed.getEntry().get(1).getContent().getArtifact().getDescription());
		assertNull(feed.getEntry().get(2).getContent().getArtifact());
	}

	@Test
	void readsCommentEntriesWithTheirRichText() {
		// The comment's text element wraps an XHTML fragment. The test expects it back as
		// serialized markup, with attributes in double quotes and the ampersand still escaped.
		List<CommentEntry> entries = RecentFeedsUtil.deserializeCommentEntries(xml("<feed xmlns='http://www.w3.org/2005/Atom'><entry>"
				+ "<title>Question</title><id>etag-1</id><updated>2011-03-04</updated>"
				+ "<author><name>Joe</name></author><link href='https://h/c/7' rel='self' type='text/html'/>"
				+ "<content type='application/xml'><comment>"
				+ "<text><html xmlns='http://www.w3.org/1999/xhtml'><p class='x'>Tom &amp; Jerry</p></html></text>"
				+ "<resourceUri>https://h/r/1</resourceUri><resourceUri>https://h/r/2</resourceUri>"
				+ "<directedTo>https://h/u/ann</directedTo><priority>high</priority><isResolved>false</isResolved>"
				+ "<commentNumber>7</commentNumber></comment></content></entry></feed>"));
		assertEquals(1, entries.size());
		CommentEntry entry = entries.get(0);
		assertEquals("Question", entry.getTitle());
		assertEquals("Joe", entry.getAuthor().getName());
		assertEquals("https://h/c/7", entry.getLink().getHref());
		Comment comment = entry.getContent().getComment();
		// The entry's id element becomes the comment's ETag, and the comment number is read as an
		// int.
		assertEquals("etag-1", comment.getETag());
		assertEquals(7, comment.getCommentNumber());
		assertEquals("high", comment.getPriority());
		// Repeated resourceUri elements are collected into a list of two, and directedTo is
		// collected into a list in the same way.
		assertEquals(2, comment.getResourceUri().size());
		assertEquals("https://h/u/ann", comment.getDirectedTo().get(0));
		assertEquals("<html xmlns=\"http://www.w3.org/1999/xhtml\"><p class=\"x\">Tom &amp; Jerry</p></html>", comment.getText());

		// An unreadable comments feed gives an empty entry list, just as the artifacts feed does.
		assertTrue(RecentFeedsUtil.deserializeRecentComments(xml("<feed")).getEntry().isEmpty());
		// A non-numeric comment number is not caught, so NumberFormatException reaches the caller.
		assertThrows(NumberFormatException.class, () -> RecentFeedsUtil.deserializeCommentEntries(xml("<feed xmlns='http://www.w3.org/2005/Atom'>"
				+ "<entry><content><comment><commentNumber>x</commentNumber></comment></content></entry></feed>")));
	}

	@Test
	void tagCountsSurviveARoundTrip() {
		// A single count with a resource URI and the value 3 is serialized and read back, and the
		// number of counts and both fields must match.
		TagCount tagCount = new TagCount();
		Count count = new Count();
		count.setResource("https://h/tags/1");
		count.setValue(3);
		tagCount.getCount().add(count);
		TagCount read = TagCountUtil.deserializeTagCount(xml(TagCountUtil.serializeTagCount(tagCount)));
		assertEquals(1, read.getCount().size());
		assertEquals("https://h/tags/1", read.getCount().get(0).getResource());
		assertEquals(3, read.getCount().get(0).getValue());
	}

	@Test
	void aPaddedTagCountIsRead() {
		// The text of the count has a newline and spaces around 12, and this whitespace must be
		// ignored so the value read is 12.
		TagCount read = TagCountUtil.deserializeTagCount(xml("<tagCount xmlns='http://com.ibm.rdm/navigation#' xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
				+ "<count rdf:resource='https://h/tags/1'>\n  12\n</count></tagCount>"));
		assertEquals(12, read.getCount().get(0).getValue());
	}
}
