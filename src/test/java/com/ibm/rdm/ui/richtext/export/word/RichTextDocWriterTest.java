/*
 * Writes a small rich-text body with the Word export writer, saves the result to a temporary file,
 * and parses that file back with a DOM parser. The writer is subclassed so that its body lookup
 * returns the body built here for any entry. The checks cover the text elements in order, the
 * heading's paragraph style, which runs are bold, and the break that a soft return produces.
 */
package com.ibm.rdm.ui.richtext.export.word;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Bold;
import com.ibm.rdm.richtext.model.Heading1;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.export.word.model.WordDocument;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The rich text of an artifact written into a Word (WordML) document; the writer's fonts come from
 * the workbench font registry, so this needs an X display (xvfb-run).
 */
class RichTextDocWriterTest {

	/**
	 * Namespace of the w: elements in the saved document. Every lookup below goes through
	 * getElementsByTagNameNS with it.
	 */
	private static final String W = "http://schemas.microsoft.com/office/word/2003/wordml"; //$NON-NLS-1$

	@TempDir
	Path dir;

	static TextRun text(String s) {
		TextRun run = RichtextFactory.eINSTANCE.createTextRun();
		run.setText(s);
		return run;
	}

	/** A heading, then a paragraph with bold text and a text holding a soft return. */
	static Body smallBody() {
		Body body = RichtextFactory.eINSTANCE.createBody();
		Heading1 heading = RichtextFactory.eINSTANCE.createHeading1();
		heading.getChildren().add(text("Overview"));
		body.getChildren().add(heading);
		Paragraph paragraph = RichtextFactory.eINSTANCE.createParagraph();
		Bold bold = RichtextFactory.eINSTANCE.createBold();
		bold.getChildren().add(text("Users"));
		paragraph.getChildren().add(bold);
		// The "\r" is the soft return; the expected output splits this one run into two text
		// elements with a break between them.
		paragraph.getChildren().add(text(" sign in\rwith a name"));
		body.getChildren().add(paragraph);
		return body;
	}

	@Test
	void writesRichTextIntoAWordDocument() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		Display.getDefault();
		final Body body = smallBody();
		// Overriding getRichTextBody lets the writer take the test's body without a repository
		// entry; the override ignores its argument.
		RichTextDocWriter writer = new RichTextDocWriter() {
			protected Body getRichTextBody(Entry entry) {
				return body;
			}
		};
		WordDocument document = writer.createWordDocument();
		writer.writeResourceContents(null, document, new NullProgressMonitor());
		File file = dir.resolve("rich.doc").toFile();
		document.save(file);

		// Namespace awareness is required for getElementsByTagNameNS to match the w: elements.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(file);
		List<String> texts = new ArrayList<String>();
		NodeList t = doc.getElementsByTagNameNS(W, "t");
		for (int i = 0; i < t.getLength(); i++)
			texts.add(t.item(i).getTextContent());
		// There are four text elements in document order, because the soft return cuts " sign
		// in\rwith a name" into " sign in" and "with a name".
		assertEquals(List.of("Overview", "Users", " sign in", "with a name"), texts);

		// the heading keeps its style, the bold text alone is bold
		Element headingStyle = (Element) ((Element) doc.getElementsByTagNameNS(W, "p").item(0))
				.getElementsByTagNameNS(W, "pStyle").item(0);
		// The first w:p belongs to the heading, so its pStyle val must be "Heading1".
		assertEquals("Heading1", headingStyle.getAttributeNS(W, "val"));
		// The run holding "Users" carries a w:b element; the run holding " sign in" must have
		// none.
		assertTrue(runOf(t.item(1)).getElementsByTagNameNS(W, "b").getLength() > 0);
		assertEquals(0, runOf(t.item(2)).getElementsByTagNameNS(W, "b").getLength());
		// the soft return becomes a text-wrapping break before the second line
		NodeList breaks = runOf(t.item(3)).getElementsByTagNameNS(W, "br");
		assertEquals("text-wrapping", ((Element) breaks.item(0)).getAttributeNS(W, "type"));
	}

	private static Element runOf(org.w3c.dom.Node text) {
		// The parent of a w:t element is its run, which is where run properties such as b and br
		// are searched.
		return (Element) text.getParentNode();
	}
}
