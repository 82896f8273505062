/*
 * A SAX handler that collects one IndexResource per namespace attribute found on
 * jrsi:indexSpecification elements and on fields elements that sit inside a textIndexSpecification
 * element. The textElementMode flag is set when a textIndexSpecification starts and cleared when
 * it ends, so fields elements are only considered between those two events. After parsing,
 * getIndexes returns the collected resources.
 */
package com.ibm.rdm.app.config.ui.jrs.index.parser;

import com.ibm.rdm.app.config.ui.jrs.index.IndexResource;

import java.util.Collection;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class IndexResourceHandler extends DefaultHandler {
	
	/**
	 * Filled in document order; as a Vector-backed Stack it also iterates in that order.
	 */
	private Stack<IndexResource> indexes = new Stack<IndexResource>();
	private boolean textElementMode = false;

	public void startElement(String uri, String localName, String name, Attributes attributes)
		throws SAXException {
		
		// Matches on the qualified name, so the jrsi prefix must appear exactly as written.
		if ("jrsi:indexSpecification".equals(name)) {
			int numAttributes = attributes.getLength();
			for(int i = 0; i < numAttributes; i++) {
				String attributeName = attributes.getQName(i);
				if ("namespace".equals(attributeName)) {
					indexes.push(new IndexResource(attributes.getValue(i)));
				}
			}
			return;
		} else if ("textIndexSpecification".equals(name)) {
			textElementMode = true;
		} else if (textElementMode) {
			if ("fields".equals(name)) {
				int numAttributes = attributes.getLength();
				for(int i = 0; i < numAttributes; i++) {
					String attributeName = attributes.getQName(i);
					if ("namespace".equals(attributeName)) {
						indexes.push(new IndexResource(attributes.getValue(i)));
					}
				}				
			}
			return;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String name) throws SAXException {
		// Leaving mode here means a fields element after the closing tag is ignored.
		if ("textIndexSpecification".equals(name)) {
			textElementMode = false;
		}
	}

	/**
	 * Returns the live stack, not a copy.
	 */
	public Collection<IndexResource> getIndexes() {
		return indexes;
	}
	

}
