/*
 * Reads index declarations through IndexResourceHandler from a file in a temporary directory, then
 * checks the namespaces found and the XML each index carries. Further tests cover an index with no
 * file, creating indexes from a directory path, and the argument check of CreateIndexes.
 */
package com.ibm.rdm.app.config.ui.jrs.index;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.rdm.app.config.ui.jrs.index.parser.IndexResourceHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading the index files the configuration tool uploads: each declared index (a normal index
 * specification or the fields of a text index specification) with the XML it is posted with.
 */
class IndexFilesTest {

	@TempDir
	Path dir;

	/**
	 * Each index is given the path of the file it came from, since getXML fails without one.
	 */
	private List<IndexResource> read(String xml) throws Exception {
		File file = dir.resolve("indexes.xml").toFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
		IndexResourceHandler handler = new IndexResourceHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(file, handler);
		List<IndexResource> indexes = new ArrayList<IndexResource>(handler.getIndexes());
		for (IndexResource index : indexes) {
			index.setIndexFile(file.getPath());
		}
		return indexes;
	}

	@Test
	void normalAndTextIndexesAreReadWithTheirDefinition() throws Exception {
		String xml = "<root xmlns:jrsi=\"http://jazz.net/xmlns/jrs/index\">"
				+ "<jrsi:indexSpecification namespace=\"http://example.org/req#\"/>"
				+ "<textIndexSpecification><fields namespace=\"http://example.org/text#\"/></textIndexSpecification>"
				+ "<fields namespace=\"http://example.org/ignored#\"/></root>";
		List<IndexResource> indexes = read(xml);

		// The prefixed indexSpecification counts, and so do the fields inside
		// textIndexSpecification. Fields elsewhere in the document do not, which leaves two
		// indexes in document order.
		assertEquals(2, indexes.size());
		assertEquals("http://example.org/req#", indexes.get(0).getNamespace());
		assertEquals("http://example.org/text#", indexes.get(1).getNamespace());
		// The definition is the whole file text, not just the element itself.
		assertEquals(xml, indexes.get(0).getXML());
	}

	@Test
	void anIndexWithoutItsFileHasNoDefinition() {
		assertThrows(IllegalStateException.class, () -> new IndexResource("http://example.org/req#").getXML());
	}

	@Test
	void theIndexesDirectoryIsReadWithoutATrailingSeparator() throws Exception {
		Files.write(dir.resolve("empty.xml"), "<root/>".getBytes(StandardCharsets.UTF_8));
		// The temporary directory's path has no trailing separator, so this checks that file paths
		// are built correctly from it.
		assertDoesNotThrow(() -> new IndexManager(null).createIndexes(dir.toString(), IndexManager.IndexTypes.NORMAL, false));
	}

	@Test
	void tooFewArgumentsAreRefused() {
		// Two arguments are too few, and the error message starts with the usage text.
		Exception e = assertThrows(Exception.class, () -> CreateIndexes.run(new String[] { "http://127.0.0.1/jazz/", "ADMIN" }));
		assertTrue(e.getMessage().startsWith("USAGE:"));
	}
}
