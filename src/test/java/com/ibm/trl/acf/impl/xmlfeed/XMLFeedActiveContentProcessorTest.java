/*
 * Tests the feed processor that the factory returns for the RSS and Atom types. It parses the XML
 * and runs the HTML filter over each entity-escaped text block and each CDATA section on its own,
 * then writes the XML back preceded by HEADER. process reports whether anything was filtered.
 * validate returns the first filtered block or null, or writes the filtered feed when given a
 * writer. XML that is not well formed surfaces as ActiveContentProcessorException.
 */
package com.ibm.trl.acf.impl.xmlfeed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.api.ActiveContentProcessorException;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class XMLFeedActiveContentProcessorTest {

	/**
	 * Every serialized result starts with this declaration and a newline, even when the input had
	 * none.
	 */
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";

	private static ActiveContentProcessor feed(String contentType) throws Exception {
		return ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory().getActiveContentProcessor(contentType);
	}

	@Test
	void removesScriptFromTheHtmlOfAFeedAndKeepsTheRest() throws Exception {
		// The description holds HTML escaped as entities, so the filter sees decoded markup with a
		// handler and a script in it.
		String rss = "<rss version=\"2.0\"><channel><title>News</title><item><title>One</title>"
				+ "<description>&lt;b onmouseover=\"steal()\"&gt;bold&lt;/b&gt;&lt;script&gt;alert(1)&lt;/script&gt; text</description>"
				+ "</item></channel></rss>";
		StringWriter out = new StringWriter();
		assertTrue(feed("application/rss+xml").process(new StringReader(rss), out, "UTF-8"));
		// The cleaned HTML is escaped again as entities, and the trailing " text" outside the
		// removed script is kept.
		assertEquals(HEADER + "<rss version=\"2.0\"><channel><title>News</title><item><title>One</title>"
				+ "<description>&lt;b&gt;bold&lt;/b&gt; text</description></item></channel></rss>", out.toString());
	}

	@Test
	void eachTextBlockAndCdataSectionIsFilteredOnItsOwn() throws Exception {
		// The entity-escaped paragraph and the CDATA section are two blocks; each is filtered
		// separately, and the CDATA stays a CDATA section.
		String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><content type=\"html\">"
				+ "&lt;p onclick=\"x()\"&gt;hi&lt;/p&gt;<![CDATA[<script>alert(1)</script><i>it</i>]]></content></entry></feed>";
		assertEquals(HEADER + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><content type=\"html\">"
				+ "&lt;p&gt;hi&lt;/p&gt;<![CDATA[<i>it</i>]]></content></entry></feed>",
				feed("application/atom+xml").process(atom, "UTF-8"));
	}

	@Test
	void anXhtmlContentIsFilteredAsOneBlockAndWhatFollowsItStaysMarkup() throws Exception {
		String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry><content type=\"xhtml\">"
				+ "<div xmlns=\"http://www.w3.org/1999/xhtml\">a &lt;b&gt; tag</div></content><title>T</title></entry></feed>";
		// The whole xhtml content element, div included, comes out as escaped text. The div's
		// namespace declaration is gone, the &lt;b&gt; in the div becomes &amp;lt;b&gt;, and the
		// title that follows is still markup.
		assertEquals(HEADER + "<feed xmlns=\"http://www.w3.org/2005/Atom\"><entry>"
				+ "&lt;content type=\"xhtml\"&gt;&lt;div&gt;a &amp;lt;b&gt; tag&lt;/div&gt;&lt;/content&gt;<title>T</title></entry></feed>",
				feed("application/atom+xml").process(atom, "UTF-8"));
	}

	@Test
	void aCleanFeedIsNotReportedAsFiltered() throws Exception {
		// The &amp; is written back the same way, so the output is exactly HEADER plus the input.
		String rss = "<rss version=\"2.0\"><channel><title>T &amp; co</title></channel></rss>";
		StringWriter out = new StringWriter();
		assertFalse(feed("application/rss+xml").process(new StringReader(rss), out, "UTF-8"));
		assertEquals(HEADER + rss, out.toString());
	}

	@Test
	void validateReturnsTheFirstFilteredBlockOrNull() throws Exception {
		ActiveContentProcessor p = feed("application/rss+xml");
		// A feed whose text needs no filtering gives null.
		assertNull(p.validate("<rss><channel><title>clean</title></channel></rss>", "UTF-8"));
		// Both the title and the description lose an onclick, but only the title's cleaned block,
		// the first in document order, is returned.
		assertEquals("<b>x</b>", p.validate("<rss><channel><title>&lt;b onclick='a()'&gt;x&lt;/b&gt;</title>"
				+ "<description>&lt;i onclick='b()'&gt;y&lt;/i&gt;</description></channel></rss>", "UTF-8"));
	}

	@Test
	void validatingIntoAWriterDropsTheFilteredText() throws Exception {
		StringWriter out = new StringWriter();
		// The title that holds only a script comes out empty and is serialized as <title/>, while
		// the whitespace-only link text is kept.
		feed("application/rss+xml").validate(new StringReader("<rss><title>&lt;script&gt;x()&lt;/script&gt;</title><link> </link></rss>"), out);
		assertEquals(HEADER + "<rss><title/><link> </link></rss>", out.toString());
	}

	@Test
	void aMalformedFeedIsAProcessorError() {
		// The channel element is never closed, so parsing fails, and the failure arrives wrapped
		// as a processor exception.
		assertThrows(ActiveContentProcessorException.class,
				() -> feed("application/rss+xml").process("<rss><channel></rss>", "UTF-8"));
	}
}
