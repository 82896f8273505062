/*
 * Reads a service provider catalog in RDF/XML through the inherited parser, giving the catalog's
 * own title, its details URI and a list of entries. getEntries walks every discovery entry element
 * and hands each one to one of two private parsers, which build either a ServiceProvider or a
 * nested ServiceProviderCatalog. Both types implement the EntryElement marker, so a single Entry
 * type can hold either. URIs come from rdf:resource attributes, not from element text.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.xml.oslc;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

import jalvetec.com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;

public class ServiceProviderCatalogDocument extends RDFXMLDocument {

	public ServiceProviderCatalogDocument(InputStream xml) {
		super(xml);
	}

	public String getTitle()
	{
		return getDefaultElementString("http://purl.org/dc/terms/", "title");
	}
	
	/**
	 * Returns null when no discovery details element is found. Otherwise its rdf:resource
	 * attribute is parsed with URI.create, which throws IllegalArgumentException for an invalid
	 * value.
	 */
	public URI getDetailsResource()
	{
		URI uri = null;
		
		Element e = getXMLParser().getElementByName("http://open-services.net/xmlns/discovery/1.0/", "details");
		if(e != null)
		{
			uri = URI.create(getXMLParser().getAttribute(e, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		}
		
		return uri;
	}
	
	/**
	 * An entry with a ServiceProvider child becomes a ServiceProvider. Any other entry is passed
	 * to the catalog parser with whatever the ServiceProviderCatalog lookup returned. The result
	 * follows the parser's order of entry elements.
	 */
	public List<Entry> getEntries()
	{
		List<Entry> entries = new LinkedList<Entry>();
		
		List<Element> elements = getXMLParser().getElementsByName("http://open-services.net/xmlns/discovery/1.0/", "entry");
		for(Element element : elements)
		{
			EntryElement entryElement = null;
			
			Element e = getXMLParser().getSubElementByName(element, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");
			if(e != null)
			{
				entryElement = parseServiceProvider(e);
			}
			else
			{
				e = getXMLParser().getSubElementByName(element, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog");
				entryElement = parseServiceProviderCatalog(e);
			}
			
			entries.add(new Entry(entryElement));
		}

		return entries;
	}
	
	/**
	 * The details and services children are each optional: a missing child leaves its URI null
	 * rather than failing.
	 */
	private ServiceProvider parseServiceProvider(Element serviceProvider)
	{		
		String title = getDefaultSubElementString(serviceProvider, "http://purl.org/dc/terms/", "title");
		
		URI detailsURI = null;
		URI servicesURI = null;
		
		Element details = getXMLParser().getSubElementByName(serviceProvider, "http://open-services.net/xmlns/discovery/1.0/", "details");
		if(details != null)
		{
			detailsURI = URI.create(getXMLParser().getAttribute(details, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		}
		
		Element services = getXMLParser().getSubElementByName(serviceProvider, "http://open-services.net/xmlns/discovery/1.0/", "services");
		if(services != null)
		{
			servicesURI = URI.create(getXMLParser().getAttribute(services, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		}
	
		
		return new ServiceProvider(title, detailsURI, servicesURI);
	}
	
	private ServiceProviderCatalog parseServiceProviderCatalog(Element providerCatalog)
	{
		// The catalog's own URI is read from its rdf:resource attribute with no presence check,
		// unlike the details child below.
		URI resource = URI.create(getXMLParser().getAttribute(providerCatalog, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		
		String title = getDefaultSubElementString(providerCatalog, "http://purl.org/dc/terms/", "title");
		
		URI detailsURI = null;
		
		Element details = getXMLParser().getSubElementByName(providerCatalog, "http://open-services.net/xmlns/discovery/1.0/", "details");
		if(details != null)
		{
			detailsURI = URI.create(getXMLParser().getAttribute(details, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		}
		
		return new ServiceProviderCatalog(resource, title, detailsURI);
	}
	
	/**
	 * A marker with no methods; code reading an Entry must test the runtime type to tell a
	 * provider from a catalog.
	 */
	public interface EntryElement
	{
	}
	
	public class Entry
	{
		private EntryElement element;
		
		public Entry(EntryElement element)
		{
			this.element = element;
		}
		
		public EntryElement getEntryElement()
		{
			return element;
		}
	}
	
	/**
	 * Declared inside the document class, unlike the top-level ServiceProvider, so it is an inner
	 * class that needs an enclosing document instance.
	 */
	public class ServiceProviderCatalog implements EntryElement
	{
		private URI resource;
		private String title;
		private URI details;
		
		public ServiceProviderCatalog(URI resource, String title, URI details)
		{
			this.resource = resource;
			this.title = title;
			this.details = details;
		}
		
		/**
		 * @return the resource
		 */
		public URI getResource() {
			return resource;
		}
		/**
		 * @return the title
		 */
		public String getTitle() {
			return title;
		}
		/**
		 * @return the details
		 */
		public URI getDetails() {
			return details;
		}
	}

}
