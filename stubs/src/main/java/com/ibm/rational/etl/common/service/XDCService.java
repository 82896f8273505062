// Stand-in for the XML data configuration (.xdc) file service of the document-generation
// engine's data-extraction (ETL) library, which no registry serves. Only what the plug-ins call is
// here.
package com.ibm.rational.etl.common.service;

import com.ibm.rational.etl.data.model.XMLDataConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Creates and opens data configuration files.
 */
public class XDCService {
	public static final XDCService instance = new XDCService();

	private static final String ROOT = "dataConfiguration"; //$NON-NLS-1$

	/**
	 * Writes an empty data configuration to the path, replacing any file there.
	 */
	public void create(String path) {
		try {
			Files.write(new File(path).toPath(),
					("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + ROOT + "/>\n").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads the data configuration at the path; a file that is not one is refused.
	 */
	public XMLDataConfiguration open(String path) {
		String root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement().getNodeName();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read data configuration " + path, e); //$NON-NLS-1$
		}
		if (!ROOT.equals(root)) {
			throw new IllegalArgumentException(path + " is not a data configuration"); //$NON-NLS-1$
		}
		return new XMLDataConfiguration(path);
	}
}
