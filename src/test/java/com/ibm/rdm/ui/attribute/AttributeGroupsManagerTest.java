/*
 * Checks that resources from sibling folders of one project keep their folder in the manifest
 * written when a download finishes. The manager is handed both URLs through getResourceCount, then
 * finishDownload writes META-INF/MANIFEST.MF under the temporary destination, which the test reads
 * back as UTF-8.
 */
package com.ibm.rdm.ui.attribute;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AttributeGroupsManagerTest {

	@TempDir
	Path destination;

	@Test
	void manifestNamesOfSiblingFolderResourcesKeepTheirFolder() throws Exception {
		AttributeGroupsManager manager = AttributeGroupsManager.getInstance(null, null);
		manager.getResourceCount(Arrays.asList(
				new URL("http://localhost:1/jazz/resources/abc/proj/a/x.txt"),
				new URL("http://localhost:1/jazz/resources/abc/proj/b/y.txt")));
		manager.finishDownload(destination.toString());

		// Entry names are expected relative to the project folder, so x.txt and y.txt keep their
		// a/ and b/ folders rather than colliding or losing the folder.
		String manifest = new String(Files.readAllBytes(destination.resolve("META-INF/MANIFEST.MF")), "UTF-8");
		assertTrue(manifest.contains("Name: a/x.txt"), manifest);
		assertTrue(manifest.contains("Name: b/y.txt"), manifest);
	}
}
