package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * XMLFilter used when the transformed rich text does not validate: only the root element and the
 * text are kept, every nested element is dropped (a space stands in for it so that words of
 * adjacent blocks stay apart).
 */
class LastResortXhtmlXMLFilter extends AbstractMigrationFilter {

	/**
	 * Number of elements currently open; 0 outside the root, 1 directly inside it.
	 */
	private int depth = 0;

	LastResortXhtmlXMLFilter(XMLReader parent) {
		super(parent);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (depth == 0) {
			super.startElement(uri, localName, qName, attributes);
		} else {
			separate();
		}
		// Incremented after the check, so only the outermost element is passed through and every
		// nested start or end becomes a space.
		depth++;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		depth--;
		if (depth == 0) {
			super.endElement(uri, localName, qName);
		} else {
			separate();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text at depth 0 lies outside the root element and is dropped.
		if (depth > 0) {
			super.characters(ch, start, length);
		}
	}

	private void separate() throws SAXException {
		super.characters(new char[] { ' ' }, 0, 1);
	}
}
