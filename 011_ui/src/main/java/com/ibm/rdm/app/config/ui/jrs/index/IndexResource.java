package com.ibm.rdm.app.config.ui.jrs.index;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One index declared in an index file: its namespace (the key of the index on the server) and the
 * file that holds its definition.
 */
public class IndexResource {

	private final String namespace;
	/**
	 * Set after construction; getXML fails until it is set.
	 */
	private String indexFile;

	public IndexResource(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setIndexFile(String indexFile) {
		this.indexFile = indexFile;
	}

	/**
	 * The XML of the index definition, as the index file holds it.
	 * 
	 * @throws IllegalStateException when no index file is set or it cannot be read
	 */
	public String getXML() {
		if (indexFile == null) {
			throw new IllegalStateException("No index file for " + namespace); //$NON-NLS-1$
		}
		try {
			// Reads the whole file at once and decodes it as UTF-8, whatever encoding the XML
			// declares.
			return new String(Files.readAllBytes(new File(indexFile).toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// The read failure is rethrown unchecked, with the IOException as cause.
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}
