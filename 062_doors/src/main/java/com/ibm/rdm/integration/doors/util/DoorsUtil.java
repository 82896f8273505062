package com.ibm.rdm.integration.doors.util;

import com.ibm.rdm.repository.client.query.JRSResultsParser;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Helpers for the replies of the DOORS server.
 */
public class DoorsUtil {

	private DoorsUtil() {
	}

	/**
	 * Parses a DOORS reply body into a namespace aware DOM document.
	 */
	public static Document loadDocument(InputStream inputStream) throws IOException, SAXException, ParserConfigurationException {
		DocumentBuilder builder = JRSResultsParser.getDocumentBuilder();
		if (builder == null) {
			throw new ParserConfigurationException("No namespace aware XML parser"); //$NON-NLS-1$
		}
		try {
			return builder.parse(inputStream);
		} finally {
			JRSResultsParser.returnDocumentBuilder(builder);
		}
	}
}
