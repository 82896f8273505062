/*
 * Parses a links RDF/XML response into Link objects, each holding a project area URI, a target
 * URL, a LinkType and an OSLC service provider. getLinks walks every link element in the
 * presentation namespace and reads the projectArea attribute and the text of the url and link-type
 * children. It matches the link-type text to a LinkType constant and passes the nested
 * ServiceProvider element to parseServiceProvider. The list is rebuilt on each call.
 */
package com.ibm.rdm.fronting.server.common.xml.jfs;

import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import com.ibm.rdm.fronting.server.common.xml.constants.DC;
import com.ibm.rdm.fronting.server.common.xml.constants.RDF;
import com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProvider;
import com.ibm.rdm.fronting.server.common.xml.oslc.constants.OSLC_DISC;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class LinksDocument extends RDFXMLDocument {
	
	/**
	 * Each constant carries the exact text used in the link-type element. getLinks matches on this
	 * text, so changing a string changes which input maps to which constant.
	 */
	public enum LinkType {
		IMPLEMENTS("implements"),
		IMPLEMENTED_BY("implemented-by"),
		TESTS("tests"),
		TESTED_BY("tested-by"),
		VALIDATES("validates"),
		VALIDATED_BY("validated-by");
		
		private final String stringValue;
		
		private LinkType(String stringValue) {
			this.stringValue = stringValue;
		}
		
		public String getStringValue(){
			return stringValue;
		}
		
		/**
		 * Only two kinds map to an OSLC type: "implemented-by" gives ImplementedBy and
		 * "validated-by" gives ValidatedBy. The other four, including TESTED_BY, give null.
		 * Comparing the string values gives the same result as comparing the constants themselves.
		 */
		public OSLCLinkType getOSLCLinkType(){
			OSLCLinkType type = null;
			if(this.getStringValue().equals(IMPLEMENTED_BY.getStringValue())){
				type = OSLCLinkType.ImplementedBy;
			}
			else if(this.getStringValue().equals(VALIDATED_BY.getStringValue())){
				type = OSLCLinkType.ValidatedBy;
			}
			return type;
		}
	}

	public LinksDocument(InputStream xml) {
		super(xml);
	}
	
	/**
	 * Always returns null: this override replaces the base class behaviour, so the document
	 * reports no about URI.
	 */
	@Override
	public URI getAboutURI()
	{
		return null;
	}
	
	public List<Link> getLinks() {
		List<Link> links = new LinkedList<Link>();
		for (Element link : getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "link")) {
			URI projectArea = URI.create(getXMLParser().getAttribute(link, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "projectArea"));
			URI url = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(link, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "url")));
			
			String linkTypeStr = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(link, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "link-type"));
			LinkType linkType = null;
			// This is a linear search over the six constants, comparing with case-sensitive
			// equals. Text that matches none leaves linkType null without failing; for example,
			// "Implements" differs in case from "implements" and so gives null.
			for(LinkType type : LinkType.values()){
				if(type.getStringValue().equals(linkTypeStr)){
					linkType = type;
					break;
				}
					
			}
			
			// The provider element is looked up in the OSLC discovery namespace, not the
			// presentation namespace used for the other children of link.
			ServiceProvider serviceProvider = parseServiceProvider(
							getXMLParser().getSubElementByName(link, OSLC_DISC.NAMESPACE_URI, "ServiceProvider"));
			links.add(new Link(projectArea, url, linkType, serviceProvider));
		}
		return links;
	}

	/**
	 * The title is read as the default dcterms title. The details and services children are each
	 * optional here: an absent child leaves its URI null, and the ServiceProvider is built with
	 * that null.
	 */
	private ServiceProvider parseServiceProvider(Element serviceProvider){
		String title = getDefaultSubElementString(serviceProvider, DC.NAMESPACE_URI, DC.TITLE);
		
		URI detailsURI = null;
		URI servicesURI = null;
		
		Element details = getXMLParser().getSubElementByName(serviceProvider, OSLC_DISC.NAMESPACE_URI, "details");
		if(details != null){
			detailsURI =  URI.create(getXMLParser().getAttribute(details, RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
		}
		
		Element services = getXMLParser().getSubElementByName(serviceProvider, OSLC_DISC.NAMESPACE_URI, "services");
		if(services != null){
			servicesURI =  URI.create(getXMLParser().getAttribute(services, RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
		}
		
		return new ServiceProvider(title, detailsURI, servicesURI);
	}
	
	/**
	 * This inner class holds the parsed values as they are passed in, so linkType can be null for
	 * an unrecognised link-type text.
	 */
	public class Link {

		private URI projectArea;
		private URI url;
		private LinkType linkType;
		private ServiceProvider serviceProvider;
		public Link(URI projectArea, URI url, LinkType linkType, ServiceProvider serviceProvider) {
			this.projectArea = projectArea;
			this.url = url;
			this.linkType = linkType;
			this.serviceProvider = serviceProvider;
		}
		public URI getProjectArea() {
			return projectArea;
		}
		public URI getUrl() {
			return url;
		}
		public LinkType getLinkType() {
			return linkType;
		}
		public ServiceProvider getServiceProvider() {
			return serviceProvider;
		}
		
		
	}
}
