/*
 * SAX handler that builds ClientLinkType objects from RDF/XML. The input can be a single
 * rrm:LinkType document, keyed by the URL passed to the constructor, or a set of rdf:Description
 * entries, each keyed by its rdf:about. Title, description, label, OSLC link type and etag text
 * all build up in one shared buffer, which each of their end tags reads and then replaces.
 * rrm:attribute elements become ClientRRMAttributeType objects, kept as defined types or
 * references until the enclosing link type closes and takes them. Results are read with
 * getLinkTypesMap.
 */
package com.ibm.rdm.fronting.server.common.link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SAXLinkTypesHandler extends DefaultHandler {
	
	boolean inRDFElement;
	boolean isParsingLinkTypeRDF;
	boolean inRDFDescriptionElement;
	boolean inOSLCLinkTypeElement;
	boolean inTitleElement;
	boolean inDescriptionElement;
	boolean inSuspicionTriggerElement;
	boolean inAttributeTypeLabelElement;
	boolean inAttributeTypeValueTypeElement;
	boolean inETagElement;
	boolean inAttributeElement;
	boolean inAttributeTypeElement;

	/** used to parse char values */
	StringBuffer textOfElement = new StringBuffer();
	
	String dcTitle;
	String dcDescription;
	String oslcLinkType;
	String linkTypeUrl;
	String eTag;
	String currentSuspicionTriggerValue;
	
	ClientRRMAttributeType currentAttributeType;
	
	List<String> suspicionTriggers = new ArrayList<String>();
	
	/* AttributeTypes defined explicitly */
	List<ClientRRMAttributeType> attributeTypes = new ArrayList<ClientRRMAttributeType>();
	
	/* Referenced AttributeTypes */
	List<ClientRRMAttributeType> attributeTypeRefs = new ArrayList<ClientRRMAttributeType>();
	
	/** map of 
	 * {key = urlOfLinkType
	 * , value = ClientLinkType}
	 */
	private Map<String, ClientLinkType> parsedLinkTypesMap = new HashMap<String, ClientLinkType>();
	
	public SAXLinkTypesHandler() {
		this.linkTypeUrl = null;
	}
	
	/**
	 * The key used for a LinkType document, which carries no URL of its own. A Description element
	 * overwrites it with its rdf:about.
	 */
	public SAXLinkTypesHandler(String linkTypeUrl) {
		this.linkTypeUrl = linkTypeUrl;
	}
	
	/**
	 * Indicates the start of an element in the XML Document.
	 */
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		
		/* <rdf:RDF> */
		if ("RDF".equals(localName)) {
			
			this.inRDFElement = true;
			// The title is cleared at the start of each document.
			this.dcTitle = null;

		} else if ("LinkType".equals(localName)) {
			
			/* <rrm:LinkType> */
			this.isParsingLinkTypeRDF = true;
			
		} else if ("Description".equals(localName)) {
			
			/* <rdf:Description> */
			this.isParsingLinkTypeRDF = true;			
			this.inRDFDescriptionElement = true;
			// Looked up by qualified name, so the attribute must be written as rdf:about, or the
			// URL becomes null.
			this.linkTypeUrl = attributes.getValue("rdf:about");			
			
		/* <dc:title> */
		} else if ("title".equals(localName)) {
			
			this.inTitleElement = true;

		/* <dc:description> */
		} else if ("description".equals(localName)) {
			
			this.inDescriptionElement = true;

		/* <oslc_rm:oslcLinkType> */
		} else if ("oslcLinkType".equals(localName)) {

			this.inOSLCLinkTypeElement = true;
			
		/* <oslc_rm:suspicionTrigger> */
		} else if ("suspicionTrigger".equals(localName)) {
			
			this.inSuspicionTriggerElement = true;
			this.currentSuspicionTriggerValue = attributes.getValue("rdf:resource");
			
		/* <rrm:attribute> */
		} else if ("attribute".equals(localName)) {
			
			this.inAttributeElement = true;
			
			// A new attribute type is created for each rrm:attribute. An rdf:resource attribute on
			// it marks the type as a reference.
			currentAttributeType = new ClientRRMAttributeType() ;

			/* check if it is a reference */
			String resourceReferenceURL = attributes.getValue("rdf:resource");
			if (resourceReferenceURL != null) {
				
				currentAttributeType.setResourceRefUrl(resourceReferenceURL);
				currentAttributeType.setAboutRefUrl(null);
			}

		/* <rrm:AttributeType> */
		} else if ("AttributeType".equals(localName)) {
			
			// An AttributeType outside rrm:attribute is ignored, since no current attribute type
			// exists to fill.
			if (!this.inAttributeElement) {
				return;
			}
			
			this.inAttributeTypeElement = true;
			
			/* check if it is NOT a reference */
			String aboutReferenceURL = attributes.getValue("rdf:about");
			// An about URL marks the type as defined inline and clears any resource URL, so when
			// both are present the about URL wins.
			if (aboutReferenceURL != null) {
								
				currentAttributeType.setAboutRefUrl(aboutReferenceURL);
				currentAttributeType.setResourceRefUrl(null);
			}
			
		/* <rdfs:label> */
		} else if ("label".equals(localName)) {

			// Every label element is taken as the label of the current attribute type; endElement
			// stores the text there.
			this.inAttributeTypeLabelElement = true;
			
		/* <rrm:attributeValueType> */
		} else if ("attributeValueType".equals(localName)) {
			
			this.inAttributeTypeValueTypeElement = true;
			// The value type comes from the rdf:resource attribute, not from element text.
			currentAttributeType.setValueType(attributes.getValue("rdf:resource"));

		/* <rrm:etag> */
		} else if ("etag".equals(localName)) {

			this.inETagElement = true;
		}
	}
	
	/**
	 * Indicates the end of an element in the XML Document.
	 */
	public void endElement(String uri, String localName, String name) {
		
		/* </rdf:RDF> */
		if ("RDF".equals(name)) {
			
			this.inRDFElement = false;
			this.dcTitle = null;
			
			
		/* </rrm:LinkType> or </rdf:Description> */
		} else if ("LinkType".equals(localName) || "Description".equals(localName)) {
			
			this.isParsingLinkTypeRDF = false;
			
			// Title, description and eTag are reset after each link type, so a later link type
			// that lacks them does not inherit the earlier values.
			ClientLinkType parsedLinkType = new ClientLinkType(this.dcTitle, this.dcDescription);
			parsedLinkType.setETag(this.eTag);
			parsedLinkType.setOslcLinkType(this.oslcLinkType);
			this.oslcLinkType = null;
			this.dcTitle = null;
			this.dcDescription = null;
			this.eTag = null;
			
			// Gathered attribute types are moved into this link type and the lists are cleared for
			// the next one.
			for (ClientRRMAttributeType currentAttributeType : this.attributeTypes) {
				parsedLinkType.addAttributeType(currentAttributeType);
			}
			attributeTypes.clear();
			
			for (ClientRRMAttributeType currentAttributeType : this.attributeTypeRefs) {
				parsedLinkType.addAttributeTypeReference(currentAttributeType);
			}
			attributeTypeRefs.clear();
			
			// Only the Description form sets the about URL; a LinkType document leaves it unset,
			// even though the map uses the constructor URL as the key.
			if ("Description".equals(localName)) {
				parsedLinkType.setAbout(this.linkTypeUrl);
				this.inRDFDescriptionElement = false;
			}
			
			// A later link type with the same URL replaces the earlier one in the map.
			this.parsedLinkTypesMap.put(this.linkTypeUrl, parsedLinkType);

		/* </dc:title> */
		} else if ("title".equals(localName)) {
			
			this.inTitleElement = false;
			// Takes the text gathered since the last buffer reset, then starts a new buffer for
			// the next text element.
			this.dcTitle = textOfElement.toString();
			
			this.textOfElement = new StringBuffer();

		/* </dc:description> */
		} else if ("description".equals(localName)) {
			
			this.inDescriptionElement = false;
			this.dcDescription = textOfElement.toString();
			
			this.textOfElement = new StringBuffer();
	
		/* </oslc_rm:oslcLinkType> */
		} else if ("oslcLinkType".equals(localName)) {
			
			this.inOSLCLinkTypeElement = false;
			this.oslcLinkType = textOfElement.toString();
			
			this.textOfElement = new StringBuffer();
			
		/* </oslc_rm:suspicionTrigger> */
		} else if ("suspicionTrigger".equals(localName)) {

			this.inSuspicionTriggerElement = false;
			this.suspicionTriggers.add(currentSuspicionTriggerValue);
			this.currentSuspicionTriggerValue = null;
			
		/* </rrm:attribute> */
		} else if ("attribute".equals(localName)) {

			this.inAttributeElement = false;

			/* AttributeType is a defined type */
			if (currentAttributeType.getAboutRefUrl() != null) {
				
				attributeTypes.add(currentAttributeType);

			/* AttributeType is a reference */
			} else if (currentAttributeType.getResourceRefUrl() != null) {

				attributeTypeRefs.add(currentAttributeType);
			}
			
			this.currentAttributeType = null;
			
		/* </rrm:AttributeType> */
		} else if ("AttributeType".equals(localName)) {
			
			this.inAttributeTypeElement = false;
			
		/* </rdfs:label> */
		} else if ("label".equals(localName)) {

			this.inAttributeTypeLabelElement = false;
			// Stores the label text on the attribute type currently being built.
			currentAttributeType.setLabel(this.textOfElement.toString());
			
			this.textOfElement = new StringBuffer();
			
		/* </rrm:attributeValueType> */
		} else if ("attributeValueType".equals(localName)) {
			
			this.inAttributeTypeValueTypeElement = false;

		/* </rrm:etag> */
		} else if ("etag".equals(localName)) {

			this.inETagElement = false;
			// Text is gathered only inside rdf:Description, so in an rrm:LinkType document the
			// etag ends up as an empty string.
			this.eTag = this.textOfElement.toString();
			
			this.textOfElement = new StringBuffer();
		}
	}
	
	/**
	 * Receives notification of character values.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		
		/* dc:title */
		if (inTitleElement) {
			textOfElement.append(ch, start, length);
		}
		
		/* dc:description */
		if (inDescriptionElement) {
			textOfElement.append(ch, start, length);
		}
		
		/* rdfs:label */
		if (inAttributeTypeLabelElement) {
			textOfElement.append(ch, start, length);
		}
		
		/* oslc_rm:oslcLinkType */
		if (inOSLCLinkTypeElement) {
			textOfElement.append(ch, start, length);
		}

		/* rrm:etag */
		if (inRDFDescriptionElement && inETagElement) {
			textOfElement.append(ch, start, length);
		}
	}
	
	/**
	 * Returns the live map, keyed by link type URL.
	 */
	public Map<String, ClientLinkType> getLinkTypesMap() {
		return parsedLinkTypesMap;
	}
}
