/*
 * Turns an RDF/XML link description stream, fed through SAX callbacks, into ClientLink objects,
 * one for each rdf:Description element. startElement sets an in-element flag and reads
 * attribute-borne values such as the link type and the source and target URLs. characters appends
 * text to the buffer of whichever flag is set, and endElement turns that buffered text into
 * per-link fields. When a Description closes, those fields become a ClientLink, which goes into a
 * map keyed by its about URI. The per-link state is then cleared, so one handler instance can read
 * many Descriptions in sequence.
 */
package com.ibm.rdm.fronting.server.common.link;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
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

public class SAXLinksDescribeHandler extends DefaultHandler {
	
	/**
	 * These are compared with the uri argument, so RDF, Description and label are only recognised
	 * when the parser reports namespaces, as a namespace-aware SAX parser does.
	 */
	private static String NS_RDF = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
	private static String NS_RDFS = "http://www.w3.org/2000/01/rdf-schema#";

	/**
	 * Each flag is set in startElement and cleared in endElement; characters reads the label,
	 * created, attribute-value and etag flags to pick a buffer.
	 */
	boolean inRDFElement;
	boolean inRDFDescriptionElement;
	boolean inLinkElement;
	boolean inCreatedElement;
	boolean inHasLinkTypeElement;
	boolean inLabelElement;
	boolean inSourceURLElement;
	boolean inTargetURLElement;
	boolean inETagElement;
	boolean inAttributeValueElement;

	ClientLink currentParsedLink;
	/**
	 * Text is accumulated because characters may deliver one element's text in several chunks;
	 * each buffer is replaced with a new one once its end tag has been read.
	 */
	StringBuilder labelBuffer = new StringBuilder();
	StringBuilder createdBuffer = new StringBuilder();
	StringBuilder etagBuffer = new StringBuilder();
	
	StringBuilder attributeValueBuffer = new StringBuilder();

	/**
	 * These hold the values of the current Description only and are reset to null when it closes,
	 * so nothing carries over into the next link.
	 */
	String rdfLabel;
	String rrmLink;
	String rrmLinkType;
	String rdfAbout;

	Date dcCreated;
	String eTag;
	
	String currentAttributeValueName;

	List<String> sourceURLs = new ArrayList<String>();
	List<String> targetURLs = new ArrayList<String>();
	
	Map<String, String> attributeValues = new HashMap<String, String>();

	/**
	 * A later Description with the same about URI replaces the earlier entry.
	 */
	Map<String, ClientLink> parsedClientLinks = new HashMap<String, ClientLink>();

	/**
	 * Its entries are built in the same URI-plus-local-name form as the attributeValues keys, so a
	 * direct contains check matches them.
	 */
	private static List<String> systemAttributes = null;

	// Attributes managed by the server; these are not copied onto parsed links
	static {
		if (systemAttributes==null){
			systemAttributes = new ArrayList<String>();
			systemAttributes.add(XmlNamespaces.Rdf.getURL() + "type");
			systemAttributes.add(XmlNamespaces.Jfs.getURL() + "resourceLocation");
			systemAttributes.add(XmlNamespaces.Jfs.getURL() + "resourceContextId");
			systemAttributes.add(XmlNamespaces.Jfs.getURL() + "resourceContext");
			systemAttributes.add(XmlNamespaces.Jfs.getURL() + "etag");
			systemAttributes.add(XmlNamespaces.Jfs.getURL() + "appId");
			systemAttributes.add(XmlNamespaces.DcTerms.getURL() + "created");
			systemAttributes.add(XmlNamespaces.DcTerms.getURL() + "creator");
			systemAttributes.add(XmlNamespaces.DcTerms.getURL() + "contributor");
			systemAttributes.add(XmlNamespaces.DcTerms.getURL() + "format");
			systemAttributes.add(XmlNamespaces.DcTerms.getURL() + "isPartOf");
			systemAttributes.add(XmlNamespaces.DcTerms.getURL() + "modified");
		}
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {

		// Only RDF, Description and label need the matching namespace; the other branches match on
		// local name alone, in any namespace.
		if ("RDF".equals(localName) && NS_RDF.equals(uri)) {
			inRDFElement = true;
		} 
		else if ("Description".equals(localName) && NS_RDF.equals(uri)) {
			inRDFDescriptionElement = true;
			// This reads the attribute by its qualified name, so it relies on the document using
			// the rdf prefix.
			rdfAbout = attributes.getValue("rdf:about");
		}
		else if ("label".equals(localName) && NS_RDFS.equals(uri)) {
			inLabelElement = true;
		} else if ("created".equals(localName)) {
			inCreatedElement = true;
		} else if ("hasLinkType".equals(localName)) {
			inHasLinkTypeElement = true;
			// The link type comes from the rdf:resource attribute, not from element text.
			rrmLinkType = attributes.getValue("rdf:resource");
		}
		
		else if ("linkSource".equals(localName)) {
			inSourceURLElement = true;
			String resourceUrl = attributes.getValue("rdf:resource");
			// The URL is stored after XMLUtil.escapeStringForXML, not as read; each element adds
			// one list entry, and duplicates are kept.
			resourceUrl = XMLUtil.escapeStringForXML(resourceUrl);
			sourceURLs.add(resourceUrl);
		} else if ("linkTarget".equals(localName)) {
			inTargetURLElement = true;
			String resourceUrl = attributes.getValue("rdf:resource");
			resourceUrl = XMLUtil.escapeStringForXML(resourceUrl);
			targetURLs.add(resourceUrl);
		} 
		else if ("etag".equals(localName)) {
			inETagElement = true;
		} 
		else {
			// Any element not matched above, including unknown wrappers, is treated as a named
			// attribute value of the current link.
			inAttributeValueElement = true;
			currentAttributeValueName = new StringBuilder(String.valueOf(uri)).append(localName).toString();
		}
	}

	@Override
	public void endElement(String uri, String localName, String name) {

		if ("RDF".equals(localName) && NS_RDF.equals(uri)) {
			inRDFElement = false;
		} else if ("Description".equals(localName) && NS_RDF.equals(uri)) {
			inRDFDescriptionElement = false;
			// The link is assembled only when the Description closes, so every child value has
			// been read by this point.
			currentParsedLink  = new ClientLink();
			currentParsedLink.setAbout(rdfAbout);
			currentParsedLink.setLabel(rdfLabel);
			currentParsedLink.setLinkTypeUrl(rrmLinkType);
			currentParsedLink.setCreated(dcCreated);
			currentParsedLink.setETag(eTag);
			
			for (String sourceURL : sourceURLs) {
				currentParsedLink.addSourceUrl(sourceURL);
			}
			for (String targetURL : targetURLs) {
				currentParsedLink.addTargetUrl(targetURL);
			}
			
			for (String attrValueKey : attributeValues.keySet()) {
				// Server-managed keys listed in systemAttributes are left off the link.
				if (!systemAttributes.contains(attrValueKey)) {
					currentParsedLink.putAttributeValue(attrValueKey, attributeValues.get(attrValueKey));
				}
			}
			
			parsedClientLinks.put(currentParsedLink.getAbout(), currentParsedLink);
			
			// reset
			currentParsedLink = null;
			// These resets keep one Description's values out of the next.
			rdfAbout = null;
			rrmLinkType = null;
			dcCreated = null;
			rdfLabel = null;
			eTag = null;
			attributeValues.clear();
			sourceURLs.clear();
			targetURLs.clear();
		}
		else if ("created".equals(localName)) {
			inCreatedElement = false;
			// The text must match a fixed pattern: date, time with milliseconds, then a literal Z.
			dcCreated = DateFormatUtil.parse("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",createdBuffer.toString());
			createdBuffer = new StringBuilder();
		} else if ("hasLinkType".equals(localName)) {
			inHasLinkTypeElement = false;
		} else if ("label".equals(localName) && NS_RDFS.equals(uri)) {
			inLabelElement = false;
			rdfLabel = labelBuffer.toString();
			labelBuffer = new StringBuilder();
		} else if ("linkSource".equals(localName)) {
			inSourceURLElement = false;
		} else if ("linkTarget".equals(localName)) {
			inTargetURLElement = false;
		} else if ("etag".equals(localName)) {
			inETagElement = false;
			String unescapedETag = etagBuffer.toString();
			etagBuffer = new StringBuilder();
			
			// Each "quot;" becomes a double quote; for example, text quot;abcquot; becomes "abc".
			eTag = unescapedETag.replace("quot;", "\"");
		} else {
			inAttributeValueElement  = false;
			// The text is stored under the name captured in startElement, and the buffer is reset
			// for the next element.
			attributeValues.put(currentAttributeValueName, attributeValueBuffer.toString());
			attributeValueBuffer = new StringBuilder();
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (inLabelElement) {
			labelBuffer.append(getString(ch, start, length));
		}
		if (inCreatedElement) {
			createdBuffer.append(getString(ch, start, length));
		}
		if (inAttributeValueElement) {
			attributeValueBuffer.append(getString(ch, start, length));
		}
		// Etag text is only kept while inside a Description.
		if (inRDFDescriptionElement && inETagElement) {
			etagBuffer.append(getString(ch, start, length));
		}
	}

	/**
	 * Copies exactly the given range of the parser's array into a new String.
	 */
	private String getString(char[] ch, int start, int length) {
		char[] text = new char[length];
		System.arraycopy(ch, start, text, 0,length);
		return new String(text);
	}

	/**
	 * This returns the handler's own map, not a copy.
	 */
	public Map<String, ClientLink> getParsedLinksMap() {
		return parsedClientLinks;
	}
}
