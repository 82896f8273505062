/*
 * Exports a small artifact through a WordExportProvider subclass, or builds WordDocument models
 * directly, saves the result to a temporary directory and checks the saved XML element by element
 * in the WordML namespace. Before any test, the repository client facade singleton is replaced
 * through reflection. Its entry facades keep properties in a map and answer fixed metadata, so a
 * bare new Entry() can be exported with no server. Provider tests call export with options that
 * switch off comments, links and attributes. Model tests use the static newParagraph, newRun and
 * newText helpers and save. The last test exports CSV lines instead.
 */
package com.ibm.rdm.ui.export.word.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.repository.client.base.facade.EntryFacade;
import com.ibm.rdm.repository.client.base.facade.RepositoryClientFacade;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.IQueryProperty;
import com.ibm.rdm.ui.export.word.actions.ExportOptions;
import com.ibm.rdm.ui.export.word.model.CSVDocument;
import com.ibm.rdm.ui.export.word.model.Hyperlink;
import com.ibm.rdm.ui.export.word.model.List;
import com.ibm.rdm.ui.export.word.model.ListItem;
import com.ibm.rdm.ui.export.word.model.Paragraph;
import com.ibm.rdm.ui.export.word.model.Run;
import com.ibm.rdm.ui.export.word.model.Table;
import com.ibm.rdm.ui.export.word.model.TableCell;
import com.ibm.rdm.ui.export.word.model.TableColumn;
import com.ibm.rdm.ui.export.word.model.TableRow;
import com.ibm.rdm.ui.export.word.model.Text;
import com.ibm.rdm.ui.export.word.model.WordDocument;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Word export writes the document itself as WordML (Word 2003 XML); these tests read the
 * saved file back with an XML parser.
 */
class WordExportProviderTest {

	/**
	 * WordML namespace; every element and attribute lookup in these tests is made under it.
	 */
	private static final String W = "http://schemas.microsoft.com/office/word/2003/wordml"; //$NON-NLS-1$

	@TempDir
	Path dir;

	/** Entries keep their values in the facade the running client supplies; here a map. */
	@BeforeAll
	static void installEntryFacade() throws Exception {
		// INSTANCE is a static field, so the replacement set here stays for the rest of the JVM
		// unless something else resets it.
		Field instance = RepositoryClientFacade.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, new RepositoryClientFacade() {
			public EntryFacade createEntryFacade(Entry entry) {
				return new EntryFacade.AbstractEntryFacade(entry) {
					// Each entry facade owns its own map, so a property set on one entry is not
					// seen by another.
					private Map<IQueryProperty, Object> values = new HashMap<IQueryProperty, Object>();
					@SuppressWarnings("unchecked")
					public <T> T getProperty(IQueryProperty<T> key) { return (T) values.get(key); }
					public <T> void setProperty(IQueryProperty<T> key, T value, boolean force) { values.put(key, value); }
					public URL getUrl() { return null; }
					public String getProjectName() { return null; }
					public Project getProject() { return null; }
					public String getLastModifiedBy() { return null; }
					public Date getLastModifiedDate() { return new Date(0); }
					public String getMimeType() { return "text/x-test"; }
					// The short name holds '<' and '&', so the export must escape them for the
					// file to parse and for the title to read back unchanged.
					public String getShortName() { return "Login <R&D>"; }
					public IQueryProperty[] getPropertiesForDescribe() { return new IQueryProperty[0]; }
				};
			}
			// Server calls answer null or 0, as there is no server behind these entries.
			public Entry fetchProperties(URL url) { return null; }
			public com.ibm.rdm.client.api.RestResponse performHead(String url) { return null; }
			public int getResponseCode(com.ibm.rdm.client.api.RestResponse response) { return 0; }
			public String getContentType(com.ibm.rdm.client.api.RestResponse response) { return null; }
		});
	}

	/** An artifact whose content is a heading, bold text, a bulleted list and a one-row table. */
	static class SmallArtifactProvider extends WordExportProvider {
		/**
		 * Builds, in this order, a Heading1 paragraph, a bold run, a two-item list and a one-row
		 * table; the first test finds each piece in the saved XML.
		 */
		protected void writeResourceContents(Entry entry, WordDocument document, IProgressMonitor monitor) {
			Paragraph heading = newParagraph("left", document);
			heading.setStyleProperty("Heading1");
			newText(newRun(heading), "Overview");
			Run bold = newRun(newParagraph("left", document), 1, 12);
			newText(bold, "Users sign in.");
			List list = new List(document, 32);
			list.add(ListItem.createSimpleListItem(list, "first"));
			// The third argument puts 'second' on list level 1, which the first test checks as the
			// last w:ilvl value.
			list.add(ListItem.createSimpleListItem(list, "second", 1));
			document.add(list);
			Table table = new Table(document);
			// A fixed width of 100 is expected as 1500 in w:gridCol, at 15 twips a pixel. The
			// second column uses the double constructor.
			table.getColumnSizes().add(new TableColumn.ColumnSize(100));
			table.getColumnSizes().add(new TableColumn.ColumnSize(50.0));
			TableRow row = new TableRow(table);
			table.add(row);
			// A cell takes its width from the table's column sizes by index.
			TableCell cell = new TableCell(row, table.getColumnSize(0), null);
			cell.add(new Text(cell, "cell"));
			row.add(cell);
			// The second cell is left without content, so the first test can check that an empty
			// cell still gets its paragraph.
			row.add(new TableCell(row, table.getColumnSize(1), null));
			document.add(table);
		}
	}

	/**
	 * Switches off comments, links and attributes, so the checks concern the title page and the
	 * content from writeResourceContents.
	 */
	private static ExportOptions contentOnly() {
		ExportOptions options = new ExportOptions();
		options.setExportComments(false);
		options.setExportLinks(false);
		options.setExportAttributes(false);
		return options;
	}

	private static Document read(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for getElementsByTagNameNS and getAttributeNS to match
		// WordML names at all.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}

	private static java.util.List<String> texts(Document doc) {
		java.util.List<String> texts = new ArrayList<String>();
		// Collects the content of each w:t in document order, so text split across several runs
		// comes back as several entries.
		NodeList nodes = doc.getElementsByTagNameNS(W, "t");
		for (int i = 0; i < nodes.getLength(); i++)
			texts.add(nodes.item(i).getTextContent());
		return texts;
	}

	@Test
	void exportsAnArtifactToAWordDocument() throws Exception {
		File file = dir.resolve("Login.doc").toFile();
		// The Entry has no server behind it; its short name and date come from the map-backed
		// facade installed before all tests.
		new SmallArtifactProvider().export(new Entry(), file, new NullProgressMonitor(), contentOnly());

		Document doc = read(file);
		assertEquals("wordDocument", doc.getDocumentElement().getLocalName());
		java.util.List<String> texts = texts(doc);
		// The title comes from getShortName, read back unescaped by the parser.
		assertTrue(texts.contains("Login <R&D>"), texts.toString());
		assertTrue(texts.containsAll(java.util.Arrays.asList("Overview", "Users sign in.", "first", "second", "cell")), texts.toString());
		// the title page ends with a page break
		Element br = (Element) doc.getElementsByTagNameNS(W, "br").item(0);
		// Only the first w:br is examined, so the title page break must come before any other
		// break.
		assertEquals("page", br.getAttributeNS(W, "type"));
		// the list is defined once, its second item on level 1
		assertEquals(1, doc.getElementsByTagNameNS(W, "listDef").getLength());
		NodeList levels = doc.getElementsByTagNameNS(W, "ilvl");
		// The last w:ilvl is expected to belong to the last item, 'second'.
		assertEquals("1", ((Element) levels.item(levels.getLength() - 1)).getAttributeNS(W, "val"));
		// one row of two cells; the empty cell still holds a paragraph, as Word requires
		assertEquals(1, doc.getElementsByTagNameNS(W, "tr").getLength());
		NodeList cells = doc.getElementsByTagNameNS(W, "tc");
		assertEquals(2, cells.getLength());
		assertEquals(1, ((Element) cells.item(1)).getElementsByTagNameNS(W, "p").getLength());
		// a fixed column width is given in twips (15 a pixel)
		assertEquals("1500", ((Element) doc.getElementsByTagNameNS(W, "gridCol").item(0)).getAttributeNS(W, "w"));
	}

	@Test
	void indentsParagraphsCreatedUnderAMasterIndentation() throws Exception {
		WordDocument document = new WordDocument();
		WordExportProvider.newParagraph("left", document);
		// Paragraphs take the master indentation in force when they are created: the first is made
		// at 0 and the reply at 720. Neither setIndentation(0) on the reply nor resetting the
		// master to 0 afterwards removes it, as one w:ind with left 720 is expected.
		document.setMasterParagraphIndentation(720);
		Paragraph reply = WordExportProvider.newParagraph("left", document);
		reply.setIndentation(0);
		document.setMasterParagraphIndentation(0);
		File file = dir.resolve("indent.doc").toFile();
		document.save(file);

		NodeList ind = read(file).getElementsByTagNameNS(W, "ind");
		// Only the reply carries w:ind; the paragraph made before the master indentation has none.
		assertEquals(1, ind.getLength());
		assertEquals("720", ((Element) ind.item(0)).getAttributeNS(W, "left"));
	}

	@Test
	void writesACharacterOutsideTheBasicPlaneAsOneReference() throws Exception {
		WordDocument document = new WordDocument();
		// U+1F600 is given as a surrogate pair. It must be saved as one character reference,
		// because a reference to a lone surrogate is not legal XML and the parse would fail.
		WordExportProvider.newText(WordExportProvider.newRun(WordExportProvider.newParagraph("left", document)), "Smile \uD83D\uDE00");
		File file = dir.resolve("smile.doc").toFile();
		document.save(file);

		// The whole string comes back as a single w:t.
		assertEquals(java.util.Arrays.asList("Smile \uD83D\uDE00"), texts(read(file)));
	}

	@Test
	void writesTheListPropertiesInTheItemsOnlyParagraphProperties() throws Exception {
		WordDocument document = new WordDocument();
		List list = new List(document, 32);
		list.add(ListItem.createSimpleListItem(list, "first"));
		document.add(list);
		File file = dir.resolve("list.doc").toFile();
		document.save(file);

		Element listPr = (Element) read(file).getElementsByTagNameNS(W, "listPr").item(0);
		// The structure is w:p > w:pPr > w:listPr, so two steps up from listPr reach the item's
		// paragraph.
		Element item = (Element) listPr.getParentNode().getParentNode();
		// Exactly one pPr and no pStyle means the list properties are not written as a second
		// property block.
		assertEquals(1, item.getElementsByTagNameNS(W, "pPr").getLength());
		assertEquals(0, item.getElementsByTagNameNS(W, "pStyle").getLength());
	}

	@Test
	void writesTheTextOfASimpleHyperlinkAfterItsRunProperties() throws Exception {
		WordDocument document = new WordDocument();
		Paragraph paragraph = WordExportProvider.newParagraph("left", document);
		paragraph.add(new Hyperlink(paragraph, 64, "http://example.com/spec", "Spec"));
		File file = dir.resolve("link.doc").toFile();
		document.save(file);

		Element text = (Element) read(file).getElementsByTagNameNS(W, "t").item(0);
		assertEquals("Spec", text.getTextContent());
		// The text must sit directly in a w:r, so it is written inside the run that holds the run
		// properties.
		assertEquals("r", text.getParentNode().getLocalName());
	}

	@Test
	void failsWhenTheFileCannotBeWritten() {
		// The 'missing' directory is never created, so opening the file for writing fails.
		File file = dir.resolve("missing").resolve("Login.doc").toFile();
		assertThrows(java.io.IOException.class,
				() -> new SmallArtifactProvider().export(new Entry(), file, new NullProgressMonitor(), contentOnly()));
		// No partial file is left at the target path after the failure.
		assertTrue(!file.exists());
	}

	@Test
	void exportsCsvLines() throws Exception {
		File file = dir.resolve("list.csv").toFile();
		new CSVExportProvider() {
			// Rows are supplied as whole lines; addLine takes both a StringBuilder and a String.
			protected void writeResourceContents(Entry entry, CSVDocument document, IProgressMonitor monitor) {
				document.addLine(new StringBuilder("\"Name\",\"ID\","));
				document.addLine("\"" + entry.getShortName() + "\",\"7\",");
			}
		}.export(new Entry(), file, new NullProgressMonitor(), contentOnly());

		// Lines come back as written, trailing comma included, and the short name keeps its '<'
		// and '&' with no XML escaping.
		assertEquals(java.util.Arrays.asList("\"Name\",\"ID\",", "\"Login <R&D>\",\"7\","),
				Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
	}
}
