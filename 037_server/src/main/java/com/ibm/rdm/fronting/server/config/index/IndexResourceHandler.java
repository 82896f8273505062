/*
 * Parses an index specification document with SAX and keeps an IndexResource built from a
 * namespace attribute, found either on the indexSpecification element or on a fields element
 * nested in a textIndexSpecification. Read getIndex only after parsing ends.
 */
package com.ibm.rdm.fronting.server.config.index;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * ContentHandler to reduce an RDF/XML entry down to the key index data.
 *
 */
public class IndexResourceHandler extends DefaultHandler {
	
	/**
	 * Each later matching namespace attribute replaces this, so it holds the last one seen; it
	 * stays null when none appears.
	 */
	private IndexResource index;
	
	private boolean textElementMode; // is true while inside a textIndexSpecification element

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		
		// Matching uses the qualified name, so the element needs exactly the jrsi prefix.
		if (IndexResource.XML_SCHEMA.equals(name)) {
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				String qName = attributes.getQName(i);
				if (IndexResource.NAMESPACE.equals(qName)) {
					index = new IndexResource(attributes.getValue(i));
				}
			}
		}
		else if (IndexResource.TEXT_XML_SCHEMA.equals(name)) {
			// Lets fields elements count only inside this element; endElement clears the flag when
			// it closes.
			textElementMode = true;
		}
		else if (textElementMode && IndexResource.TEXT_FIELDS.equals(name)) {
			int length = attributes.getLength();
			for (int i = 0; i < length; i++) {
				String qName = attributes.getQName(i);
				if (IndexResource.NAMESPACE.equals(qName)) {
					index = new IndexResource(attributes.getValue(i));
				}
			}			
		}
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		if (IndexResource.TEXT_XML_SCHEMA.equals(name)) {
			textElementMode = false;
		}
	}
	
	public IndexResource getIndex() {
		return index;
	}
}
