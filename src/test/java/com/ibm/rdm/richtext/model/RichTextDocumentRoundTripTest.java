/*
 * Builds rich text trees with the model factories, saves them as XML through the extensions'
 * resource, parses the string back with the extensions' XML processor, and compares the loaded
 * tree with the one built. The helper with fills containers, run makes text runs and text collects
 * a node's text. save wraps a Text in a DocumentRoot and load unwraps the first root object. The
 * tests cover a mixed document, all four heading levels, and a hand-written comment envelope.
 */
package com.ibm.rdm.richtext.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ibm.rdm.richtext.model.ex.DocumentRoot;
import com.ibm.rdm.richtext.model.ex.RichExtensionsFactory;
import com.ibm.rdm.richtext.model.ex.Text;
import com.ibm.rdm.richtext.model.ex.util.RichExtensionsResourceFactoryImpl;
import com.ibm.rdm.richtext.model.ex.util.RichExtensionsXMLProcessor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.junit.jupiter.api.Test;

/**
 * Rich text documents built through the factories, saved by the extensions' resource and read
 * back by the extensions' XML processor, as the commenting code does.
 */
class RichTextDocumentRoundTripTest {

	private static final RichtextFactory F = RichtextFactory.eINSTANCE;

	private static TextRun run(String text) {
		TextRun run = F.createTextRun();
		run.setText(text);
		return run;
	}

	/**
	 * Adds the children in argument order and returns the same container with its own type, so
	 * whole trees can be nested in one expression.
	 */
	private static <T extends FlowContainer> T with(T container, FlowType... children) {
		for (FlowType child : children)
			container.getChildren().add(child);
		return container;
	}

	private static String text(FlowType node) {
		StringBuilder b = new StringBuilder();
		// Collects text from offset 0 over the node's full length; the asserted strings show that
		// block ends come out as newlines.
		node.getText(b, 0, node.getTextLength());
		return b.toString();
	}

	private static String save(Text artifact) throws IOException {
		DocumentRoot root = RichExtensionsFactory.eINSTANCE.createDocumentRoot();
		root.setText(artifact);
		// The URI only names the resource; the save below writes to a StringWriter, not to a file.
		Resource out = new RichExtensionsResourceFactoryImpl().createResource(URI.createURI("doc.xml"));
		out.getContents().add(root);
		StringWriter xml = new StringWriter();
		((XMLResource) out).save(xml, null);
		return xml.toString();
	}

	private static Text load(String xml) throws IOException {
		Resource in = new RichExtensionsXMLProcessor().load(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null);
		return ((DocumentRoot) in.getContents().get(0)).getText();
	}

	@Test
	void documentKeepsItsContentThroughSaveAndLoad() throws IOException {
		Span span = with(F.createSpan(), run("orange"));
		span.setFontColor(new RGBColor(255, 128, 0));
		span.setFontHeight(12);
		// The paragraph's children are a run, the span, a run and a bold, so the span is at index
		// 1 and the bold at index 3 after loading.
		Paragraph p = with(F.createParagraph(), run("Hello "), span, run(" and "), with(F.createBold(), run("bold")));
		p.setAlignment(AlignmentEnum.CENTER);
		UnorderedList ul = with(F.createUnorderedList(),
				with(F.createListItem(), with(F.createParagraph(), run("one"))),
				with(F.createListItem(), with(F.createParagraph(), run("two"))));
		TableData blueCell = with(F.createTableData(), with(F.createParagraph(), run("b")));
		blueCell.setBackgroundColor(new RGBColor(0, 0, 255));
		// The table's children are two columns and then one row, so the row is child 2 and the
		// expected counts are 2 columns and 1 row.
		Table table = with(F.createTable(), F.createTableColumn(), F.createTableColumn(),
				with(F.createTableRow(), with(F.createTableData(), with(F.createParagraph(), run("a"))), blueCell));
		Body body = with(F.createBody(), with(F.createHeading1(), run("Title")), p, ul, table);

		Text artifact = RichExtensionsFactory.eINSTANCE.createText();
		artifact.setName("doc");
		artifact.setId("T-1");
		artifact.setBody(body);

		Text loaded = load(save(artifact));
		List<FlowType> blocks = loaded.getBody().getChildren();

		assertEquals("doc", loaded.getName());
		assertEquals("T-1", loaded.getId());
		assertEquals(4, blocks.size());
		assertInstanceOf(Heading1.class, blocks.get(0));
		// A heading's text ends with a single newline.
		assertEquals("Title\n", text(blocks.get(0)));

		Paragraph lp = (Paragraph) blocks.get(1);
		assertEquals("Hello orange and bold\n", text(lp));
		assertEquals(AlignmentEnum.CENTER, lp.getAlignment());
		Span ls = (Span) lp.getChildren().get(1);
		assertEquals(new RGBColor(255, 128, 0), ls.getFontColor());
		assertEquals(12, ls.getFontHeight());
		assertInstanceOf(Bold.class, lp.getChildren().get(3));

		ListEntity lul = (ListEntity) blocks.get(2);
		assertInstanceOf(UnorderedList.class, lul);
		// A list item's text here ends with two newlines, one more than a paragraph on its own.
		assertEquals("two\n\n", text(lul.getChildren().get(1)));

		Table lt = (Table) blocks.get(3);
		assertEquals(2, lt.calculateNumColumns());
		assertEquals(1, lt.calculateNumRows());
		TableData cell = (TableData) ((TableRow) lt.getChildren().get(2)).getChildren().get(1);
		assertEquals(new RGBColor(0, 0, 255), cell.getBackgroundColor());
		// A table cell's text ends with two newlines, the same as a list item's.
		assertEquals("b\n\n", text(cell));
	}

	@Test
	void eachHeadingLevelKeepsItsLevel() throws IOException {
		Body body = with(F.createBody(), with(F.createHeading1(), run("1")), with(F.createHeading2(), run("2")),
				with(F.createHeading3(), run("3")), with(F.createHeading4(), run("4")));
		Text artifact = RichExtensionsFactory.eINSTANCE.createText();
		artifact.setBody(body);

		String xml = save(artifact);
		List<FlowType> blocks = load(xml).getBody().getChildren();

		assertInstanceOf(Heading1.class, blocks.get(0));
		assertInstanceOf(Heading2.class, blocks.get(1));
		assertInstanceOf(Heading3.class, blocks.get(2));
		assertInstanceOf(Heading4.class, blocks.get(3));
		assertEquals("4\n", text(blocks.get(3)));
		// With no id set on the Text, the saved XML is expected to contain no base:id attribute.
		assertFalse(xml.contains("base:id"), xml);
	}

	@Test
	void plainCommentEnvelopeLoads() throws IOException {
		// the envelope the commenting code wraps around plain comment text
		String xml = "<rte:text xmlns:base=\"http://galbenia.net/xmlns/alm/rm/Base/v0.1\" "
				+ "xmlns:h=\"http://www.w3.org/TR/REC-html40\" xmlns:rte=\"http://galbenia.net/xmlns/alm/rm/RichText/v0.1\" "
				+ "base:name=\"dummy\"> <h:body><h:p>Fish &amp; chips</h:p></h:body></rte:text>";

		// The envelope holds only a body with one paragraph, and the escaped ampersand is read
		// back as "&".
		Text loaded = load(xml);

		assertEquals("dummy", loaded.getName());
		assertEquals("Fish & chips\n", text(loaded.getBody().getChildren().get(0)));
	}
}
