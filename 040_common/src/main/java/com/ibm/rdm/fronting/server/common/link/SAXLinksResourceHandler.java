/*
 * Builds a single ClientLink from an RDF/XML link resource document, read through SAX callbacks.
 * startElement sets flags and reads attribute-borne values such as the link type and source and
 * target URLs. characters fills one shared text buffer while a text-bearing element is open, and
 * endElement moves that text into fields. Values are gathered across the whole document, and the
 * link is only built when the RDF root element closes. Until then, getParsedLink returns null.
 */
package com.ibm.rdm.fronting.server.common.link;

import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXLinksResourceHandler extends DefaultHandler {

	boolean inRDFElement;
	boolean inLinkElement;
	boolean inHasLinkTypeElement;
	boolean inLabelElement;
	boolean inCreatedElement;
	boolean inSourceURLElement;
	boolean inTargetURLElement;
	boolean inAttributeValueElement;

	ClientLink parsedLink;
	/**
	 * One buffer serves label, created and attribute values, and it is replaced after each of them
	 * ends, so the next element's text starts empty.
	 */
	StringBuffer textOfElement = new StringBuffer();

	String rdfLabel;
	String rrmLink;
	String rrmLinkType;
	String currentAttributeValueName;

	Date dcCreated;

	/**
	 * These are gathered over the whole document and never cleared, since only one link is built.
	 */
	List<String> sourceURLs = new ArrayList<String>();
	List<String> targetURLs = new ArrayList<String>();
	
	Map<String, String> attributeValues = new HashMap<String, String>();

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		// Elements are matched by local name alone, with no namespace check.
		if ("RDF".equals(localName)) {
			inRDFElement = true;
		} else if ("Link".equals(localName)) {
			inLinkElement = true;
		} else if ("created".equals(localName)) {
			inCreatedElement = true;
		} else if ("label".equals(localName)) {
			inLabelElement = true;
		} else if ("hasLinkType".equals(localName)) {
			inHasLinkTypeElement = true;
			// The link type comes from the rdf:resource attribute, not from element text.
			rrmLinkType = attributes.getValue("rdf:resource");
		}
		else if ("linkSource".equals(localName)) {
			inSourceURLElement = true;
			String resourceUrl = attributes.getValue("rdf:resource");
			resourceUrl = XMLUtil.escapeStringForXML(resourceUrl);
			// Each element adds one entry, escaped with XMLUtil.escapeStringForXML; duplicates are
			// kept.
			sourceURLs.add(resourceUrl);
		} else if ("linkTarget".equals(localName)) {
			inTargetURLElement = true;
			String resourceUrl = attributes.getValue("rdf:resource");
			resourceUrl = XMLUtil.escapeStringForXML(resourceUrl);
			targetURLs.add(resourceUrl);
		} else {
			// Any element not matched above, including an unmatched wrapper, is treated as an
			// attribute value.
			inAttributeValueElement = true;
			// The key is the namespace URI joined directly to the local name.
			currentAttributeValueName = new StringBuilder(String.valueOf(uri)).append(localName).toString();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {

		if ("RDF".equals(localName)) {
			inRDFElement = false;
			// The link is built when the root closes, from every value gathered in the document.
			parsedLink = new ClientLink();
			parsedLink.setLabel(rdfLabel);
			parsedLink.setLinkTypeUrl(rrmLinkType);
			parsedLink.setCreated(dcCreated);
			
			for (String sourceURL : sourceURLs) {
				parsedLink.addSourceUrl(sourceURL);
			}
			for (String targetURL : targetURLs) {
				parsedLink.addTargetUrl(targetURL);
			}
			
			// Every collected attribute value is copied, with no filtering of server-managed
			// names.
			for (String attrValueKey : attributeValues.keySet()) {
				parsedLink.putAttributeValue(attrValueKey, attributeValues.get(attrValueKey));
			}
		} else if ("Link".equals(localName)) {
			inLinkElement = false;
		} else if ("created".equals(localName)) {
			inCreatedElement = false;
			String dateString = textOfElement.toString();
			// The text must match a fixed pattern: date, time with milliseconds, then a literal Z.
			dcCreated = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",dateString);
			textOfElement = new StringBuffer();
		} else if ("hasLinkType".equals(localName)) {
			inHasLinkTypeElement = false;
		} else if ("label".equals(localName)) {
			inLabelElement = false;
			rdfLabel = textOfElement.toString();
			textOfElement = new StringBuffer();
		} else if ("linkSource".equals(localName)) {
			inSourceURLElement = false;
		} else if ("linkTarget".equals(localName)) {
			inTargetURLElement = false;
		} 
		else {
			inAttributeValueElement  = false;
			// The text is stored under the name captured in startElement, and the shared buffer is
			// reset.
			attributeValues.put(currentAttributeValueName, textOfElement.toString());
			textOfElement = new StringBuffer();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Text arriving in several chunks is appended while any of these flags is set.
		if (inLabelElement) {
			textOfElement.append(ch, start, length);
		}
		if (inCreatedElement) {
			textOfElement.append(ch, start, length);
		}
		if (inAttributeValueElement) {
			textOfElement.append(ch, start, length);
		}
	}

	/**
	 * Returns null until the RDF end tag has been processed.
	 */
	public ClientLink getParsedLink() {
		return parsedLink;
	}
}
