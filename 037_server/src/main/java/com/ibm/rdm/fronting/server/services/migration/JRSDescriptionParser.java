package com.ibm.rdm.fronting.server.services.migration;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Reads the description of a resource revision (RDF/XML) into its creator, contributor and
 * archived flag; a missing archived flag reads as "false".
 */
public class JRSDescriptionParser {

	public JRSDescription parseFeed(String description) throws ParserConfigurationException, SAXException, IOException {
		Document document = JRSXml.parse(description);
		JRSDescription result = new JRSDescription();
		// Creator and contributor stay null when the description has none; only archived gets a
		// default.
		result.setCreator(first(document, "creator")); //$NON-NLS-1$
		result.setContributor(first(document, "contributor")); //$NON-NLS-1$
		String archived = first(document, "archived"); //$NON-NLS-1$
		result.setArchived(archived != null ? archived : "false"); //$NON-NLS-1$
		return result;
	}

	/**
	 * Returns the first matching descendant in document order that has a value; elements whose
	 * value is null are skipped. Null when none has one.
	 */
	private static String first(Document document, String localName) {
		List<Element> elements = JRSXml.descendants(document, localName);
		for (Element element : elements) {
			String value = JRSXml.value(element);
			if (value != null) {
				return value;
			}
		}
		return null;
	}
}
