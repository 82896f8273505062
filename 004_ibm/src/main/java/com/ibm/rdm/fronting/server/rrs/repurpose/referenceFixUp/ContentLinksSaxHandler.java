/*
 * SAX handler that collects the links found in XHTML content, resolving each one against a
 * reference URL. Anchors whose class is "embedded", and images that are not generated alternate
 * images, go into referencedArtifacts. Other anchors and alternate images go into
 * potentialWrapperArtifactReferences. Text inside an rrcContent element is buffered and, when its
 * end tag is reached, parsed as separate XML with an RRCContentLinksSaxHandler based at the
 * front-side resources URL. The two sets are read through the getters after parsing.
 */
package com.ibm.rdm.fronting.server.rrs.repurpose.referenceFixUp;

import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.internal.XhtmlCodec;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashSet;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class ContentLinksSaxHandler extends DefaultHandler {

	/**
	 * True between an rrcContent start tag and its end tag, so that characters() buffers the text
	 * in between.
	 */
	private boolean inRRCContent;
	StringBuffer textContent = new StringBuffer();
	private String referenceURL;
	private Set<String> referencedArtifacts = new HashSet<String>();
	private Set<String> potentialWrapperArtifactReferences = new HashSet<String>();

	public ContentLinksSaxHandler(String referenceURL) {
		this.referenceURL = referenceURL;
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		if (localName.equalsIgnoreCase(XhtmlCodec.Element.A.getValue()) || localName.equalsIgnoreCase(XhtmlCodec.Element.IMG.getValue())) {
			// Both calls below receive the same writable copy, and each acts only when localName
			// matches its own element, so an anchor is handled only by the href call and an image
			// only by the src call.
			AttributesImpl writeableAttributes = new AttributesImpl(attributes);
			processLinkElement(localName, writeableAttributes, XhtmlCodec.Element.A.getValue(), XhtmlCodec.Attribute.HREF.getValue());
			processLinkElement(localName, writeableAttributes, XhtmlCodec.Element.IMG.getValue(), XhtmlCodec.Attribute.SRC.getValue());

			super.startElement(uri, localName, name, writeableAttributes);
		} else if (localName.equalsIgnoreCase("rrcContent")) {
			textContent = new StringBuffer();
			inRRCContent = true;
		} else
			super.startElement(uri, localName, name, attributes);
	}

	/**
	 * The attributes must be an AttributesImpl because of the cast; matching element and attribute
	 * names ignores case.
	 */
	protected void processLinkElement(String localName, Attributes attributes, String element, String attribute) {

		AttributesImpl writeableAttributes = (AttributesImpl) attributes;
		boolean potentialProcess = false;
		if (localName.equalsIgnoreCase(element)) {
			for (int i = 0; i < writeableAttributes.getLength(); i++) {
				String attrName = writeableAttributes.getLocalName(i);
				if (attrName.equalsIgnoreCase(attribute)) {
					boolean shouldProcess = true;
					// Only the first class attribute is checked, and it must equal "embedded"
					// exactly, so class="embedded note" makes the link only a potential reference.
					if (attrName.equals("href")) { // special case - only links with class "embedded" are fixed up directly
						shouldProcess = false;
						for (int j = 0; j < writeableAttributes.getLength(); j++) {
							String innerAttrname = writeableAttributes.getLocalName(j);
							if (innerAttrname.equalsIgnoreCase("class")) {
								String innerAttrVal = writeableAttributes.getValue(j);
								if (innerAttrVal != null && innerAttrVal.equals("embedded")) //$NON-NLS-1$
									shouldProcess = true;
								break;
							}
						}
						if (!shouldProcess) {
							// not a direct reference, but it may point to a wrapper artifact whose link still needs fixing up
							potentialProcess = true;
						}
					} else if (attrName.equals("src")) { // special case - generated alternate images are only potential wrapper references
						// An image whose first id attribute contains "_ALT_IMG_FOR_" becomes a
						// potential reference; any other image stays a direct one.
						for (int j = 0; j < writeableAttributes.getLength(); j++) {
							String innerAttrname = writeableAttributes.getLocalName(j);
							if (innerAttrname.equalsIgnoreCase("id")) {
								String innerAttrVal = writeableAttributes.getValue(j);
								if (innerAttrVal != null && innerAttrVal.contains("_ALT_IMG_FOR_")) { //$NON-NLS-1$
									shouldProcess = false;
									potentialProcess = true;
								}
								break;
							}
						}
					}
					if (shouldProcess || potentialProcess) {
						String attrValue = writeableAttributes.getValue(i);
						attrValue = RelativeUriUtil.resolveRelativeUri(referenceURL, attrValue);
						if (attrValue != null) {
							int index = attrValue.indexOf("?"); //$NON-NLS-1$
							if (index > -1) {
								attrValue = attrValue.substring(0, index);
							}
							index = attrValue.lastIndexOf("#"); //$NON-NLS-1$
							if (index > -1) {
								attrValue = attrValue.substring(0, index);
							}
						}
						
						if (shouldProcess) {
							// Direct references are added even when resolution returned null,
							// whereas potential ones skip null and have spaces encoded as %20.
							referencedArtifacts.add(attrValue);
						} else if (attrValue != null) {
							potentialWrapperArtifactReferences.add(attrValue.replaceAll(" ", "%20")); // replace any spaces with the encoded form. //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (inRRCContent) {
			// SAX can deliver one text run in several calls, so the pieces are appended rather
			// than replaced.
			textContent.append(ch, start, length);
		} else
			super.characters(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (localName.equalsIgnoreCase("rrcContent")) {
			inRRCContent = false;
			String rrcContent = textContent.toString();
			// remove the leading xml element if it exists
			final String XML_HEADING = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$
			// Drops everything up to and including the exact UTF-8 declaration with double quotes;
			// any other form of declaration is left in the text handed to the parser.
			int xmlHeading = rrcContent.indexOf(XML_HEADING);
			if (xmlHeading != -1) {
				rrcContent = rrcContent.substring(xmlHeading + XML_HEADING.length());
			}
			SAXParser saxParser = SAXParserUtil.getSAXParser();
			RRCContentLinksSaxHandler saxHandler = new RRCContentLinksSaxHandler(Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getName());
			try {
				// The inner parse runs synchronously on the buffered text; StopParseException and
				// SAXParseException are swallowed, so malformed embedded content stops only that
				// parse, and I/O errors are just printed.
				saxParser.parse(new ByteArrayInputStream(rrcContent.getBytes("UTF-8")), saxHandler);
			} catch (StopParseException e) {
			} catch (SAXParseException e) {
				
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The buffer is reset so the next rrcContent block starts empty; super.endElement runs
			// for every element, including rrcContent.
			textContent = new StringBuffer();
		}
		super.endElement(uri, localName, qName);
	}

	public Set<String> getReferencedArtifacts() {
		return referencedArtifacts;
	}
	
	public Set<String> getPotentialWrapperArtifactReferences() {
		return potentialWrapperArtifactReferences;
	}
}
