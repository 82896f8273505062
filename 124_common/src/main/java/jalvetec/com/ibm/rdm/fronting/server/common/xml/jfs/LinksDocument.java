/*
 * Reads an RDF/XML list of links from the presentation namespace. getLinks turns each link element
 * into a Link that holds four things: the project area URI from an attribute, the target url and
 * link-type from child element text, and a ServiceProvider built by parseServiceProvider. The
 * link-type text is matched against the LinkType string values, and LinkType can translate three
 * of its values into an OSLCLinkType. getAboutURI is overridden to return null for the document as
 * a whole. Link is an inner class, so each instance belongs to the LinksDocument that created it.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.jfs;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import jalvetec.com.ibm.rdm.fronting.server.common.OSLCLinkType;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.DC;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.constants.RDF;
import jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc.ServiceProvider;

public class LinksDocument extends RDFXMLDocument {
	
	/**
	 * Each constant carries the exact link-type text that getLinks compares against, so changing a
	 * string value changes which input text matches it.
	 */
	public enum LinkType {
		IMPLEMENTS("implements"),
		IMPLEMENTED_BY("implemented-by"),
		TRACKED_BY("tracked-by-cm"),
		TESTS("tests"),
		TESTED_BY("tested-by"),
		VALIDATES("validates"),
		VALIDATED_BY("validated-by");
		
		private final String stringValue;
		
		LinkType(String stringValue) {
			this.stringValue = stringValue;
		}
		
		public String getStringValue() {
			return stringValue;
		}
		
		/**
		 * Compares string values rather than constants. Only IMPLEMENTED_BY, TRACKED_BY and
		 * VALIDATED_BY map to an OSLCLinkType; IMPLEMENTS, TESTS, TESTED_BY and VALIDATES return
		 * null. Example: TRACKED_BY has the value tracked-by-cm, matches the second branch and
		 * yields OSLCLinkType.TrackedBy.
		 */
		public OSLCLinkType getOSLCLinkType() {
			
			OSLCLinkType type = null;
			
			if (this.getStringValue().equals(LinkType.IMPLEMENTED_BY.getStringValue())) {
				type = OSLCLinkType.ImplementedBy;
			}
			else if (this.getStringValue().equals(LinkType.TRACKED_BY.getStringValue())) {
				type = OSLCLinkType.TrackedBy;
			}
			else if (this.getStringValue().equals(LinkType.VALIDATED_BY.getStringValue())) {
				type = OSLCLinkType.ValidatedBy;
			}
			
			return type;
		}
		
	}
	
	public LinksDocument(InputStream xml) {
		super(xml);
	}
	
	@Override
	public URI getAboutURI() {
		return null;
	}
	
	public List<Link> getLinks() {
		List<Link> links = new LinkedList<Link>();
		for(Element root : getXMLParser().getElementsByName("http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "link")) {
			// The project area is an attribute of the link element, whereas url and link-type are
			// child element text. Malformed text in either URI makes URI.create throw
			// IllegalArgumentException and abandons the whole list.
			URI projectArea = URI.create(getXMLParser().getAttribute(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "projectArea"));
			URI url = URI.create(getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "url")));
			
			String linkTypeStr = getXMLParser().getElementCharacterData(getXMLParser().getSubElementByName(root, "http://galbenia.net/xmlns/prod/jazz/presentation/1.0/", "link-type"));
			
			// Searches the seven constants in order. Text that matches none, such as
			// implemented_by with an underscore, leaves linkType null, and the Link is still
			// added; null text also matches none, because String.equals(null) is false.
			LinkType linkType = null;
			for (LinkType type : LinkType.values())
				if (type.getStringValue().equals(linkTypeStr)) {
					linkType = type;
					break;
				}
			
			ServiceProvider provider = parseServiceProvider(getXMLParser().getSubElementByName(root, "oslc_disc", "ServiceProvider"));
			links.add(new Link(projectArea, url, linkType, provider));
		}
		
		return links;
	}
	
	/**
	 * The title is read from Dublin Core. The details and services children are each optional:
	 * each URI stays null when its element is absent, so the resulting ServiceProvider may carry
	 * null URIs.
	 */
	private ServiceProvider parseServiceProvider(Element serviceProvider) {
		String title = getDefaultSubElementString(serviceProvider, DC.NAMESPACE_URI, DC.TITLE);
		URI detailsURI = null;
		URI servicesURI = null;
		
		Element details = getXMLParser().getSubElementByName(serviceProvider, "oslc_disc", "details");
		if (details != null) {
			detailsURI = URI.create(getXMLParser().getAttribute(
					details, RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
		}
		
		Element services = getXMLParser().getSubElementByName(serviceProvider, "oslc_disc", "services");
		if (services != null) {
			servicesURI = URI.create(getXMLParser().getAttribute(
					services, RDF.NAMESPACE_URI, RDF.ATTR_RESOURCE));
		}
		
		return new ServiceProvider(title, detailsURI, servicesURI);
	}
	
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
