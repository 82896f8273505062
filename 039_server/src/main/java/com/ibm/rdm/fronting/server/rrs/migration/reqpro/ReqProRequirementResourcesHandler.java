package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

import java.io.UnsupportedEncodingException;

import org.openjena.atlas.lib.Base64;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a requirement resource file of a baseline (Resources/&lt;GUID&gt;.XML): the Base64 encoded
 * (UTF-8) text of its ResourceObject element is the URL of the RRC resource the requirement is
 * integrated with; its RequirementID element names the requirement.
 */
public class ReqProRequirementResourcesHandler extends DefaultHandler {

	private static final String RESOURCE_OBJECT_ELEMENT_NAME = "ResourceObject"; //$NON-NLS-1$
	private static final String REQUIREMENT_ID_ELEMENT_NAME = "RequirementID"; //$NON-NLS-1$

	private final StringBuilder text = new StringBuilder();
	private String requirementID;
	private String requirementObject;

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		// Text is reset at every start and end tag, so an element keeps only the text after its
		// last child. Leaf elements get their whole text.
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName == null || localName.length() == 0 ? qName : localName;
		if (REQUIREMENT_ID_ELEMENT_NAME.equals(name)) {
			requirementID = text.toString().trim();
		} else if (RESOURCE_OBJECT_ELEMENT_NAME.equals(name)) {
			try {
				// The text is trimmed before decoding. A repeated ResourceObject replaces the
				// earlier value.
				requirementObject = new String(Base64.decode(text.toString().trim()), "UTF-8"); //$NON-NLS-1$
			} catch (UnsupportedEncodingException e) {
				// Java always supports UTF-8, so this is not expected in practice.
				throw new SAXException(e);
			}
		}
		text.setLength(0);
	}

	/**
	 * @return the resource read, or null when the file has no ResourceObject
	 */
	public RequirementRRCResourceData getRrcData() {
		// The requirement id may still be null when the file has no RequirementID.
		return requirementObject == null ? null : new RequirementRRCResourceData(requirementID, requirementObject);
	}
}
