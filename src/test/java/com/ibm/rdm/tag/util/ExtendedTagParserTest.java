/*
 * Round-trips one folder tag through getSerializableString and ExtendedFolderTagParser.parseEntry.
 * It also parses a hand-written tree with both parsers, each picking out only its own kind: the
 * folder entry lands in the folder list and the tag entry in the tag list. Paths in the XML are
 * resolved against the repository URL, so "/jazz/folders/f2" becomes a full URL on the repository
 * host. The parse helper turns a string into a DOM document element.
 */
package com.ibm.rdm.tag.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.ex.ExtendedFolderTag;
import com.ibm.rdm.tag.ex.ExtendedTag;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * The public tag tree of a team area is a list of extendedTag elements, one per folder or tag.
 */
class ExtendedTagParserTest {

	/**
	 * The repository base URL that the /jazz/ paths in the XML are resolved against.
	 */
	private static final String REPOSITORY = "http://host/jazz/";

	private static Element parse(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// The tree declares a default namespace on its elements, and only a namespace-aware
		// builder records that namespace on them.
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
	}

	@Test
	void aFolderTagIsWrittenAndReadBackWithItsReferenceAndBookmarks() throws Exception {
		URL repository = new URL(REPOSITORY);
		ExtendedFolderTag folder = new ExtendedFolderTag(new URL(REPOSITORY + "folders/f1"));
		folder.setReferenceFolderTag(new URI("/jazz/folders/f1"));
		folder.addBookmark(new URI("/jazz/bookmarks/b1"));
		folder.addBookmark(new URI("/jazz/bookmarks/b2"));
		// b1 is added twice, but the list read back holds it once, in its first position.
		folder.addBookmark(new URI("/jazz/bookmarks/b1"));

		// The target starts with only the repository URL; after parseEntry its URL is the folder's
		// own, as the getURL assertion checks.
		ExtendedFolderTag read = new ExtendedFolderTag(repository);
		ExtendedFolderTagParser.parseEntry(read, repository, parse(folder.getSerializableString()));

		assertEquals(new URI("/jazz/folders/f1"), read.getReferenceFolderTag());
		assertEquals(REPOSITORY + "folders/f1", read.getURL().toString());
		assertEquals(Arrays.asList(new URI("/jazz/bookmarks/b1"), new URI("/jazz/bookmarks/b2")), read.getBookmarks());
	}

	@Test
	void theTreeIsSplitIntoFoldersAndTagsWithTheirCountsParentsAndProjects() throws Exception {
		// The first entry is a folder with a parent, a count and an owning team; the second is a
		// private tag with a count and one bookmark.
		Element tree = parse("<tree xmlns=\"http://com.ibm.rdm/navigation/extension\">"
				+ "<extendedTag><reference>/jazz/folders/f2</reference><name>Specs</name><term>folder</term>"
				+ "<parent>/jazz/folders/f1</parent><count>4</count>"
				+ "<owning-team>/jazz/process/project-areas/Project%20A</owning-team></extendedTag>"
				+ "<extendedTag><reference>/jazz/tags/t1</reference><name>urgent</name><term>tag</term>"
				+ "<scope>private</scope><count>2</count><bookmark>/jazz/bookmarks/b9</bookmark></extendedTag>"
				+ "</tree>");
		URL repository = new URL(REPOSITORY);

		List<ExtendedFolderTag> folders = new ArrayList<ExtendedFolderTag>();
		ExtendedFolderTagParser.parseResponse(tree, repository, folders);
		List<ExtendedTag> tags = new ArrayList<ExtendedTag>();
		ExtendedTagParser.parseResponse(tree, repository, tags);

		assertEquals(1, folders.size());
		ExtendedFolderTag specs = folders.get(0);
		assertEquals("Specs", specs.getName());
		assertEquals("http://host/jazz/folders/f2", specs.getURL().toString());
		// The parent path becomes a parent folder tag whose URL is resolved against the
		// repository.
		assertEquals("http://host/jazz/folders/f1", specs.getParent().getURL().toString());
		assertEquals(4, specs.getCount());
		// The project name is taken from the owning-team path with "%20" decoded, so "Project%20A"
		// becomes "Project A".
		assertEquals("Project A", specs.getProjectName());

		assertEquals(1, tags.size());
		ExtendedTag urgent = tags.get(0);
		assertEquals("urgent", urgent.getName());
		assertEquals(Tag.Scope.PRIVATE, urgent.getScope());
		assertEquals(2, urgent.getCount());
		assertEquals(Arrays.asList(new URI("/jazz/bookmarks/b9")), urgent.getBookmarks());
	}
}
