/*
 * Serializes folders to RDF/XML and reads them back, one at a time and as lists. Text with markup
 * characters, the parent link and the description must all survive. Relative parent references are
 * resolved only in the form written for GET responses. A folder with no about or no parent is
 * still written, and cloning keeps the parent.
 */
package com.ibm.rdm.fronting.server.common.folder;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class FolderUtilTest {

	/**
	 * Every folder built here has a description with an ampersand and angle brackets, so each
	 * round trip also tests escaping.
	 */
	private static Folder folder(String about, String title, String parentUrl) {
		Folder folder = new Folder();
		folder.setAbout(about);
		folder.setTitle(title);
		folder.setDescription("d & <e>");
		Parent parent = new Parent();
		parent.setResource(parentUrl);
		folder.setParent(parent);
		return folder;
	}

	@Test
	void foldersSurviveARoundTrip() {
		// Each folder is serialized to a string, encoded as UTF-8 and parsed again, and every
		// field must come back unchanged.
		Folder read = FolderUtil.deserializeFolder(new ByteArrayInputStream(
				FolderUtil.serializeFolder(folder("https://h/folders/2", "Specs & Docs", "https://h/folders/1")).getBytes(StandardCharsets.UTF_8)));
		assertEquals("https://h/folders/2", read.getAbout());
		assertEquals("Specs & Docs", read.getTitle());
		assertEquals("d & <e>", read.getDescription());
		assertEquals("https://h/folders/1", read.getParent().getResource());

		Folders folders = new Folders();
		folders.getFolder().add(folder("https://h/folders/2", "A", "https://h/folders/1"));
		folders.getFolder().add(folder("https://h/folders/3", "B", "https://h/folders/2"));
		// List order is kept, so the second folder read back is B.
		Folders all = FolderUtil.deserializeFolders(new ByteArrayInputStream(FolderUtil.serializeFolders(folders).getBytes(StandardCharsets.UTF_8)));
		assertEquals(2, all.getFolder().size());
		assertEquals("B", all.getFolder().get(1).getTitle());
	}

	@Test
	void relativeParentsAreResolvedOnlyForGet() {
		Folders folders = new Folders();
		// The relative parent 1 is resolved against the folder's about only in the GET form, which
		// turns it into folders/1 beside folders/2. The plain serializer writes it unchanged.
		folders.getFolder().add(folder("https://h/folders/2", "A", "1"));
		assertTrue(FolderUtil.serializeFoldersForGet(folders).contains("https://h/folders/1"));
		assertFalse(FolderUtil.serializeFolders(folders).contains("https://h/folders/1"));
		// without an about the folder is written with an empty rdf:about
		assertFalse(FolderUtil.serializeFolder(folder("https://h/folders/2", "A", null), false).contains("folders/2"));
		// The clone carries the parent's resource instead of leaving it empty.
		Folder clone = FolderUtil.cloneFolder(folder("https://h/folders/2", "A", "https://h/folders/1"));
		assertEquals("https://h/folders/1", clone.getParent().getResource());
	}

	@Test
	void aFolderWithoutDescriptionGetsNone() {
		// Raw RDF with two folders, where only the first has a description, so the reader must not
		// reuse the earlier value.
		Folders all = FolderUtil.deserializeFolders(new ByteArrayInputStream(("<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#' "
				+ "xmlns:rm='http://www.ibm.com/xmlns/rdm/rdf/' xmlns:dc='http://purl.org/dc/terms/'>"
				+ "<rm:folder rdf:about='https://h/folders/2'><dc:title>A</dc:title><dc:description>About A</dc:description></rm:folder>"
				+ "<rm:folder rdf:about='https://h/folders/3'><dc:title>B</dc:title></rm:folder></rdf:RDF>").getBytes(StandardCharsets.UTF_8)));
		assertEquals("About A", all.getFolder().get(0).getDescription());
		assertNull(all.getFolder().get(1).getDescription());
	}

	@Test
	void aFolderWithoutParentIsWrittenAndCloned() {
		Folder root = new Folder();
		root.setAbout("https://h/folders/1");
		root.setTitle("root");
		assertTrue(FolderUtil.serializeFolder(root).contains("root"));
		// A clone of a parentless folder still has a Parent object, and its resource is null.
		assertNull(FolderUtil.cloneFolder(root).getParent().getResource());
	}
}
