/*
 * Reads a service provider catalog from an RDF/XML stream: its Dublin Core title, the catalog's
 * details resource, and one Entry for each discovery entry element. Each entry wraps either a
 * ServiceProvider or a nested ServiceProviderCatalog, so callers check the concrete type returned
 * by getEntryElement to tell them apart. Resource URIs are taken from rdf:resource attributes and
 * built with URI.create.
 */
package com.ibm.rdm.fronting.server.common.xml.oslc;

import com.ibm.rdm.fronting.server.common.xml.RDFXMLDocument;

import java.io.InputStream;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Element;

public class ServiceProviderCatalogDocument extends RDFXMLDocument{

	public ServiceProviderCatalogDocument(InputStream xml) {
        super(xml);
    }
    
	public String getTitle(){
	    return getDefaultElementString("http://purl.org/dc/terms/", "title");
	}
	
    public URI getDetailsResource()
    {
        URI uri = null;
        
        // Returns null when no details element is found; otherwise the rdf:resource attribute
        // value becomes the URI.
        Element e = getXMLParser().getElementByName("http://open-services.net/xmlns/discovery/1.0/", "details");
        if(e != null)
            uri = URI.create(getXMLParser().getAttribute(e, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
        
        return uri;
    }
    
    public List<Entry> getEntries(){
    	List<Entry> entries = new LinkedList<Entry>();

        List<Element> elements = getXMLParser().getElementsByName("http://open-services.net/xmlns/discovery/1.0/", "entry");
        
        for(Element element : elements){
        	EntryElement entryElement = null;
        	// A ServiceProvider child takes precedence; the entry is treated as a nested catalog
        	// only when that child is missing.
        	Element e = getXMLParser().getSubElementByName(element, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProvider");
        	if(e != null){
        		entryElement = parseServiceProvider(e);
        	}else{
        		e = getXMLParser().getSubElementByName(element, "http://open-services.net/xmlns/discovery/1.0/", "ServiceProviderCatalog");
        		entryElement = parseServiceProviderCatalog(e);
	        }
        	
        	entries.add(new Entry(entryElement));
        }

        return entries;
    }

	/**
	 * details and services are optional here: each URI stays null when its child element is
	 * missing, so a provider can carry a title alone.
	 */
	private ServiceProvider parseServiceProvider(Element serviceProvider){
		
		String title = getDefaultSubElementString(serviceProvider, "http://purl.org/dc/terms/", "title");

		URI detailsURI = null;
		URI servicesURI = null;
		
		Element details = getXMLParser().getSubElementByName(serviceProvider, "http://open-services.net/xmlns/discovery/1.0/", "details");
		if(details != null){
			detailsURI = URI.create(getXMLParser().getAttribute(details, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		}
		Element services = getXMLParser().getSubElementByName(serviceProvider, "http://open-services.net/xmlns/discovery/1.0/", "services");
		
		if(services != null){
			servicesURI = URI.create(getXMLParser().getAttribute(services, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		}
		return new ServiceProvider(title, detailsURI, servicesURI);
	}
	
	private ServiceProviderCatalog parseServiceProviderCatalog(Element providerCatalog){
		
		// The nested catalog's own URI comes from rdf:resource on the catalog element itself,
		// which a ServiceProvider does not have.
		URI resource = URI.create(getXMLParser().getAttribute(providerCatalog, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		String title = getDefaultSubElementString(providerCatalog, "http://purl.org/dc/terms/", "title");

		URI detailsURI = null;
		Element details = getXMLParser().getSubElementByName(providerCatalog, "http://open-services.net/xmlns/discovery/1.0/", "details");

		if(details != null){
			detailsURI = URI.create(getXMLParser().getAttribute(details, "http://www.w3.org/1999/02/22-rdf-syntax-ns#", "resource"));
		}
		return new ServiceProviderCatalog(resource, title, detailsURI);
	}
	/**
	 * Non-static inner class wrapping exactly one EntryElement, the object that getEntries built
	 * for that entry.
	 */
	public class Entry{
		
		private EntryElement element;
		
		public Entry(EntryElement element){
			this.element = element;
		}
		
		public EntryElement getEntryElement(){
			return element;
		}
	}
	
	/**
	 * Marker interface with no methods: ServiceProvider implements it from its own file and
	 * ServiceProviderCatalog from inside this class.
	 */
	public interface EntryElement{
	}
	
	public class ServiceProviderCatalog implements EntryElement{
	
		private URI resource;
		private String title;
		private URI details;
		
		public ServiceProviderCatalog(URI resource, String title, URI details){
			this.resource = resource;
			this.title = title;
			this.details = details;
		}

		public URI getResource(){
			return resource;
		}
		
		public String getTitle(){
			return title;
		}
		public URI getDetails(){
			return details;
		}
	}
}
