/*
 * SAX filter that forwards each start-element event, renaming any attribute in the W3C XML
 * namespace whose qualified name lacks a prefix, such as "lang", to "xml:lang"; other events and
 * elements needing no repair pass through untouched.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX filter to repair missing prefixes for the W3C XML namespace.
 */
public class NamespaceRepair extends XMLFilterImpl {

	private static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace"; //$NON-NLS-1$

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		boolean needsRepair = false;
		for (int i = 0; i < atts.getLength(); i++) {
			// An unprefixed qualified name, with no colon, is the only case that triggers the
			// copy.
			if (XML_NAMESPACE.equals(atts.getURI(i)) && atts.getQName(i).indexOf(':') < 0) {
				needsRepair = true;
			}
		}

		if (needsRepair) {
			// The incoming attributes are read-only, so they are copied into a writable list
			// before renaming.
			AttributesImpl writeableAttributes = new AttributesImpl(atts);
			for (int i = 0; i < writeableAttributes.getLength(); i++) {
				String attrUri = writeableAttributes.getURI(i);
				// Already-prefixed attributes in this namespace are rewritten too, to the same
				// "xml:" plus local-name form.
				if (XML_NAMESPACE.equals(attrUri)) {
					writeableAttributes.setQName(i, "xml:" + writeableAttributes.getLocalName(i)); //$NON-NLS-1$
				}
			}
			super.startElement(uri, localName, qName, writeableAttributes);
		} else {
			super.startElement(uri, localName, qName, atts);
		}
	}
}
