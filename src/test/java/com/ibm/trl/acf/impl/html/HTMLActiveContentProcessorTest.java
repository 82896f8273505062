/*
 * Tests the HTML active-content filter that the factory returns for "text/html". process removes
 * scripts, event-handler attributes, script URLs, style expressions and embedded frames, and keeps
 * the rest of the markup as written. The reader/writer overload returns whether anything was
 * removed, and the string overload returns the filtered text. validate(String, String) returns the
 * cleaned text, or null when nothing changed. validate(Reader, Writer) copies clean input and
 * throws ActiveContentDetectedException when a script is present.
 */
package com.ibm.trl.acf.impl.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.trl.acf.api.ActiveContentDetectedException;
import com.ibm.trl.acf.api.ActiveContentProcessor;
import com.ibm.trl.acf.lookup.ActiveContentProcessorFactoryHome;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class HTMLActiveContentProcessorTest {

	/**
	 * Every test looks the processor up by MIME type through the factory's static accessor instead
	 * of keeping it in a field.
	 */
	private static ActiveContentProcessor html() throws Exception {
		return ActiveContentProcessorFactoryHome.getActiveContentProcessorFactory().getActiveContentProcessor("text/html");
	}

	@Test
	void removesScriptsAndEventHandlersAndKeepsSafeMarkup() throws Exception {
		StringWriter out = new StringWriter();
		// The reader/writer form writes to out and returns true here because an attribute and an
		// element were removed.
		boolean filtered = html().process(new StringReader(
				"<p class=\"intro\" onclick=\"steal()\">Hello <b>world</b></p><script>alert(1)</script><a href=\"http://x/\">link</a>"),
				out, "UTF-8");
		assertTrue(filtered);
		// The onclick attribute goes, and so does the whole script element with its text; class,
		// href, quoting and attribute order survive unchanged.
		assertEquals("<p class=\"intro\">Hello <b>world</b></p><a href=\"http://x/\">link</a>", out.toString());
	}

	@Test
	void safeContentIsWrittenUnchangedAndReportedClean() throws Exception {
		// Bare &, < and > in text are expected back byte for byte, and the unclosed img stays
		// unclosed, so the serializer must not normalise safe input.
		String safe = "<ul><li>a & b</li><li>1 < 2 & 3 > 2</li></ul><img src=\"x.png\" alt=\"x\">";
		StringWriter out = new StringWriter();
		assertFalse(html().process(new StringReader(safe), out, "UTF-8"));
		assertEquals(safe, out.toString());
		// Clean input makes validate return null rather than the text.
		assertNull(html().validate(safe, "UTF-8"));
	}

	@Test
	void scriptUrlsAndStyleScriptsAreRemovedHoweverWritten() throws Exception {
		// Leading whitespace, a numeric character reference and a tab inside the scheme still
		// count as a script URL, so the whole href goes while the a element stays.
		assertEquals("<a>x</a>", html().process("<a href=\" jav&#x61;\tscript:go()\">x</a>", "UTF-8"));
		// Only the style attribute holding expression() is dropped, and src is kept.
		assertEquals("<img src=\"a.png\">", html().process("<img src=\"a.png\" style=\"width: expression(alert(1))\">", "UTF-8"));
		// The iframe is removed together with its nested p, and the HTML comment is dropped as
		// well.
		assertEquals("<div>t</div>", html().process("<div>t<iframe src=\"http://x\"><p>in</p></iframe><!-- c --></div>", "UTF-8"));
		// The prefixed svg:script element is removed along with the onload handler on the outer
		// svg.
		assertEquals("<svg>s</svg>", html().process("<svg onload=\"x()\">s<svg:script>x()</svg:script></svg>", "UTF-8"));
	}

	/**
	 * In the expected output only '<' is re-escaped in text, and '>' stays literal, as in the
	 * safe-content test.
	 */
	@Test
	void escapedMarkupInTextStaysText() throws Exception {
		// The parser decodes &lt;script&gt; to text; it must not come out as a tag.
		assertEquals("&lt;script>alert(1)&lt;/script>", html().process("&lt;script&gt;alert(1)&lt;/script&gt;", "UTF-8"));
	}

	@Test
	void aFragmentStaysAFragmentAndADocumentKeepsItsElements() throws Exception {
		// A fragment is not wrapped in html, head or body elements.
		assertEquals("<p>x</p>", html().process("<p>x</p>", "UTF-8"));
		// A full document comes back with a leading newline and the doctype rewritten as
		// "<!DOCTYPE html SYSTEM>", and the "p>b" selector inside style is not escaped.
		assertEquals("\n<!DOCTYPE html SYSTEM><html><head><title>t</title><style>p>b{color:red}</style></head><body><p>x<br>y</p></body></html>",
				html().process("<!DOCTYPE html><html><head><title>t</title><style>p>b{color:red}</style></head><body><p>x<br>y</p></body></html>", "UTF-8"));
		// An expression() inside a style element empties that element but keeps its tags.
		assertEquals("<html><head><style></style></head></html>",
				html().process("<html><head><style>p{width:expression(alert(1))}</style></head></html>", "UTF-8"));
	}

	@Test
	void validateReportsActiveContent() throws Exception {
		// Given a string, validate returns the cleaned markup when a handler attribute was
		// removed.
		assertEquals("<b>x</b>", html().validate("<b onmouseover=\"x()\">x</b>", "UTF-8"));
		// The reader/writer form throws instead of writing a filtered result when a script is
		// present.
		assertThrows(ActiveContentDetectedException.class,
				() -> html().validate(new StringReader("<b>x</b><script>x()</script>"), new StringWriter()));
		StringWriter out = new StringWriter();
		// Clean input goes through to the writer unchanged, and nothing is thrown.
		html().validate(new StringReader("<b>x</b>"), out);
		assertEquals("<b>x</b>", out.toString());
	}

	@Test
	void streamsAreReadAndWrittenInTheGivenEncoding() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// In ISO-8859-1, é is the single byte 0xE9, which is invalid on its own as UTF-8, so this
		// passes only if the charset argument is used both to read and to write.
		assertTrue(html().process(new ByteArrayInputStream("<p onclick=\"x()\">\u00e9t\u00e9</p>".getBytes("ISO-8859-1")), out,
				"ISO-8859-1"));
		assertEquals("<p>\u00e9t\u00e9</p>", out.toString("ISO-8859-1"));
	}
}
