/*
 * Parses an XML document of link elements into an unmodifiable list of Link objects when
 * constructed, and serializes that list back as concatenated RDF/XML. Each link element supplies a
 * project area attribute, a url, a link-type string and a nested ServiceProvider. The nested
 * LinkType enum maps those strings to OSLC link types and namespaces. Elements whose link-type
 * string matches no LinkType are skipped.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs;

import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProvider;
import com.ibm.rdm.fronting.server.common.xml.oslc.constants.OSLC;

import java.io.InputStream;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class LinksDocument extends RDFXMLDocument {

	/**
	 * Each constant's string is the exact text matched against link-type elements in the document.
	 */
	public enum LinkType {
		IMPLEMENTS("implements"), //$NON-NLS-1$
		IMPLEMENTED_BY("implemented-by"), //$NON-NLS-1$
		TRACKED_BY("tracked-by-cm"), //$NON-NLS-1$
		TESTS("tests"), //$NON-NLS-1$
		TESTED_BY("tested-by"), //$NON-NLS-1$
		VALIDATES("validates"), //$NON-NLS-1$
		VALIDATED_BY("validated-by"), //$NON-NLS-1$
		ELABORATED_BY("elaborated-by"), //$NON-NLS-1$
		RELATED_TO("related-to-rm");  //$NON-NLS-1$
		
		private final String stringValue;
		
		LinkType(String stringValue){
			this.stringValue = stringValue;			
		}
		
		public String getStringValue() {
			return stringValue;
		}
		
		public OSLCLinkType getOSLCLinkType() {
			// Only IMPLEMENTED_BY, TRACKED_BY, VALIDATED_BY, RELATED_TO and ELABORATED_BY map to
			// an OSLC type; IMPLEMENTS, TESTS, TESTED_BY and VALIDATES return null.
			OSLCLinkType type = null;
			if (getStringValue().equals(IMPLEMENTED_BY.getStringValue()))
				type = OSLCLinkType.ImplementedBy;
			else if (getStringValue().equals(TRACKED_BY.getStringValue()))
				type = OSLCLinkType.TrackedBy;
			else if (getStringValue().equals(VALIDATED_BY.getStringValue()))
				type = OSLCLinkType.ValidatedBy;
			else if (getStringValue().equals(RELATED_TO.getStringValue()))
				type = OSLCLinkType.References;
			else if (getStringValue().equals(ELABORATED_BY.getStringValue()))
				type = OSLCLinkType.Derives;
			return type;
		}

		/**
		 * Exact, case-sensitive match on the string value; unknown or null input gives null.
		 */
		public static LinkType forStringValue(String value) {
			for (LinkType linkType : LinkType.values()) {
				if (linkType.getStringValue().equals(value)){
					return linkType;
				}
			}
			return null;
		}
		
		public String getLinkNamespace() {
			String namespace = null;
			// The same five types as in getOSLCLinkType get a namespace, with IMPLEMENTED_BY and
			// TRACKED_BY sharing the cm one; the other four return null.
			if (getStringValue().equals(LinkType.IMPLEMENTED_BY.getStringValue()) || getStringValue().equals(LinkType.TRACKED_BY.getStringValue())) {
				namespace = "http://open-services.net/ns/cm"; //$NON-NLS-1$
			} else if (getStringValue().equals(LinkType.VALIDATED_BY.getStringValue())) {
				namespace = "http://open-services.net/ns/qm"; //$NON-NLS-1$
			} else if (getStringValue().equals(LinkType.RELATED_TO.getStringValue())) {
				namespace = OSLCLinkType.References.getNamespace();
			} else if (getStringValue().equals(LinkType.ELABORATED_BY.getStringValue())) {
				namespace = OSLCLinkType.Derives.getNamespace();
			}
			return namespace;
		}
	}
	
	/**
	 * Set once from parseLinks and wrapped so callers cannot alter it.
	 */
	private final List<Link> links;

	public LinksDocument(InputStream xml) {
		super(xml);
		// Parsing here relies on the superclass constructor having already loaded the XML.
		links =  Collections.unmodifiableList(parseLinks());
	}
	
	public URI getAboutURI() {
		// This document type has no subject URI, so this returns null.
		return null;
	}
	
	public List<Link> getLinks(){
		return links;
	}
	
	private List<Link> parseLinks() {
		List<Link> links = new LinkedList<Link>();
		// The LinkedList keeps link elements in document order.
		for (Element element : getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "link")){ //$NON-NLS-1$ //$NON-NLS-2$
			// URI.create throws IllegalArgumentException on malformed text, which aborts the whole
			// parse and the constructor.
			URI projectArea = URI.create(getXMLParser().getAttribute(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "projectArea")); //$NON-NLS-1$ //$NON-NLS-2$
			URI url = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "url"))); //$NON-NLS-1$ //$NON-NLS-2$
			String linkTypeStr = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(element, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "link-type")); //$NON-NLS-1$ //$NON-NLS-2$
			LinkType linkType = null;
			// Same lookup as forStringValue, done inline.
			for (LinkType type : LinkType.values()){
				if (type.getStringValue().equals(linkTypeStr)){
					linkType = type;
					break;	
				}
			}
			if (linkType != null){
				ServiceProvider provider = parseServiceProvider(getXMLParser().getSubElementByName(element, OSLC.NAMESPACE_URI, "ServiceProvider")); //$NON-NLS-1$
				links.add(new Link(projectArea, url, linkType, provider));
			}
		}
		return links;
	}

	private ServiceProvider parseServiceProvider(Element serviceProvider) {
		// The title comes from dcterms:title; details and services are optional and stay null when
		// absent.
		String title = getDefaultSubElementString(serviceProvider, DCTerms.getURI(), DCTerms.title.getLocalName());
		URI detailsURI = null;
		URI servicesURI = null;
		Element details = getXMLParser().getSubElementByName(serviceProvider, OSLC.NAMESPACE_URI, "details"); //$NON-NLS-1$
		if (details != null){
			// Both optional URIs are read from rdf:resource attributes.
			detailsURI = URI.create(getXMLParser().getAttribute(details, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		Element services = getXMLParser().getSubElementByName(serviceProvider, OSLC.NAMESPACE_URI, "services"); //$NON-NLS-1$
		if (services != null){
			servicesURI = URI.create(getXMLParser().getAttribute(services, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new ServiceProvider(title, detailsURI, servicesURI);
	}

	@Override
	public String toString() {
		return LinksDocument.toRdfXml(links);
	}

	/**
	 * Links are joined with no separator and no enclosing element.
	 */
	public static String toRdfXml(List<Link> links){
		StringBuilder sb = new StringBuilder();
		for (Link link : links){
			sb.append(link.toRdfXml());
		}
		return sb.toString();
	}
	
}
