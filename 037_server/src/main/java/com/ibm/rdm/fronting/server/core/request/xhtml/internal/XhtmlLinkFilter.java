/*
 * Passes SAX events through, rewriting the href of a elements and the src of img elements
 * according to the chosen link style. relative turns the link into one relative to referenceURL,
 * absolute resolves it against referenceURL, and preserve leaves it as it is; element and
 * attribute names are matched ignoring case.
 */
package com.ibm.rdm.fronting.server.core.request.xhtml.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.core.request.xhtml.XhtmlCodec;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A class to write absolute, relative or preserved links.
 */
public class XhtmlLinkFilter extends XMLFilterImpl {
	/**
	 * Defines options for how links are rewritten in xml.
	 */
	public enum LinkStyle {
		absolute,
		relative,
		preserve,
	}
	private final String xhtmlNs = XmlNamespaces.XHTML.getURL();
	
	protected String referenceURL;
	protected LinkStyle linkStyle;
	
	/**
	 * Class constructor method
	 * 
	 * @param referenceURL
	 * @param linkStyle
	 */
	public XhtmlLinkFilter(String referenceURL, LinkStyle linkStyle)
	{
		this.referenceURL = referenceURL;
		this.linkStyle = linkStyle;
	}
		
	/**
	 * XmlFilterImpl start element method
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if (!(localName.equalsIgnoreCase(XhtmlCodec.Element.A.getValue())) && !(localName.equalsIgnoreCase(XhtmlCodec.Element.IMG.getValue()))) {
			super.startElement(uri, localName, name, attributes);
		} else {
			// Incoming SAX Attributes are read-only, so a mutable copy is made and passed
			// downstream in their place.
			AttributesImpl writeableAttributes = new AttributesImpl(attributes);

			// Both calls run for every a or img element, but each acts only when localName matches
			// its element, so one of them does nothing.
			processLinkElement(localName, writeableAttributes, XhtmlCodec.Element.A.getValue(), XhtmlCodec.Attribute.HREF.getValue());
			processLinkElement(localName, writeableAttributes, XhtmlCodec.Element.IMG.getValue(), XhtmlCodec.Attribute.SRC.getValue());

			super.startElement(uri, localName, name, writeableAttributes);
		}
	}

	/**
	 * Rewrite links
	 * @param localName
	 * @param attributes
	 * @param element
	 * @param attribute
	 */	
	protected void processLinkElement(String localName, Attributes attributes, String element, String attribute) {
		// The cast requires callers to pass an AttributesImpl, as startElement does; any other
		// Attributes type throws ClassCastException.
		AttributesImpl writeableAttributes = (AttributesImpl)attributes;
		if (localName.equalsIgnoreCase(element)) {
			for (int i = 0; i < writeableAttributes.getLength(); i++) {
				String attrName = writeableAttributes.getLocalName(i);
				if (attrName.equalsIgnoreCase(attribute)) {

					String attrValue = writeableAttributes.getValue(i);
					if (this.linkStyle != LinkStyle.preserve){
						if (this.linkStyle == LinkStyle.relative){
							attrValue = RelativeUriUtil.getRelativeUri(attrValue, this.referenceURL);
						} else { // absolute 
							attrValue = RelativeUriUtil.resolveRelativeUri(this.referenceURL, attrValue);
						}
					}
					// Every matching attribute is written back, even under preserve, where the
					// value is unchanged.
					writeableAttributes.setValue(i, attrValue);
				}
			}
		}
	}
}
