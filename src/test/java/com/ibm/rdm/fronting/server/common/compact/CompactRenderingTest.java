/*
 * Writes compact renderings as RDF/XML and reads them back with the document parser. It checks the
 * title, icon, about URL and the small and large preview links. Two boolean constructor arguments
 * decide which previews are written, and the no-argument constructor includes a large preview. An
 * about URL must be set before any XML is produced.
 */
package com.ibm.rdm.fronting.server.common.compact;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.xml.jfs.CompactRenderingDocument;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class CompactRenderingTest {

	private static CompactRenderingDocument read(CompactRendering rendering) throws Exception {
		// The rendering's RDF/XML is read back from its UTF-8 bytes, so escaping is tested end to
		// end.
		return new CompactRenderingDocument(new ByteArrayInputStream(rendering.getRdfXmlString().getBytes(StandardCharsets.UTF_8)), "e1");
	}

	@Test
	void writesARenderingThatReadsBack() throws Exception {
		CompactRendering rendering = new CompactRendering(true, true);
		rendering.setAboutUrl("https://h/r/1?x=1&y=2");
		// The title holds markup, an ampersand and quotes, and the about URL holds an ampersand.
		// The writer must escape them and the reader must restore the same text.
		rendering.setDcTitle("A <b> & \"c\"");
		rendering.setIconUrl("https://h/icon.gif");
		rendering.setPresentationUrl("https://h/r/1/hover");
		rendering.setBaseline("b1");
		rendering.setSmallPreferredWidth(300);
		rendering.setSmallPreferredHeight(100);
		rendering.setLargeInitialHeight(50);
		assertEquals(HttpContentTypes.JazzCompactRendering, rendering.getContentType());

		CompactRenderingDocument doc = read(rendering);
		assertEquals("A <b> & \"c\"", doc.getTitle());
		assertEquals(URI.create("https://h/icon.gif"), doc.getIconURI());
		assertEquals(URI.create("https://h/r/1?x=1&y=2"), doc.getAboutURI());
		assertTrue(doc.hasSmallPreview());
		// Each preview link is the presentation URL with the hover size, the baseline and a
		// private marker added as query parameters: hover=small for the small preview and
		// hover=large for the large one.
		assertEquals(URI.create("https://h/r/1/hover?hover=small&baseline=b1&private=*"), doc.getSmallPreviewURI());
		assertEquals("300", doc.getSmallPreviewPreferredWidth());
		assertEquals("100", doc.getSmallPreviewPreferredHeight());
		assertEquals(URI.create("https://h/r/1/hover?hover=large&baseline=b1&private=*"), doc.getLargePreviewURI());
		// an initial height alone carries no sizing
		assertNull(doc.getLargePreviewPreferredWidth());
		assertFalse(rendering.getRdfXmlString().contains("initialHeight"));
	}

	private static CompactRendering aboutOnly(CompactRendering rendering) {
		rendering.setAboutUrl("https://h/r/2");
		return rendering;
	}

	@Test
	void previewsAreOptionalAndAnAboutUrlIsRequired() throws Exception {
		assertTrue(read(aboutOnly(new CompactRendering())).hasLargePreview());
		CompactRendering rendering = aboutOnly(new CompactRendering(false, false));
		CompactRenderingDocument doc = read(rendering);
		assertFalse(doc.hasSmallPreview());
		assertFalse(doc.hasLargePreview());
		assertNull(doc.getLargePreviewURI());
		// A rendering that has only an about URL has no title.
		assertNull(doc.getTitle());

		// Producing the XML without an about URL fails with a runtime exception.
		assertThrows(RuntimeException.class, () -> new CompactRendering(true, false).getRdfXmlString());
	}
}
