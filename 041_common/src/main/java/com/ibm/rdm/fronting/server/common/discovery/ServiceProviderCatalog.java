/*
 * Collects service provider entries and renders them as an OSLC discovery ServiceProviderCatalog
 * RDF/XML document. addCatalogEntry appends entries to a list in call order. getRdfXmlString
 * writes the catalog header and then each entry's fragment in that same order, so providers appear
 * as they were added. Titles are escaped through ServiceDescriptor.safeXML, while the about URL
 * and the entry URLs are written as given.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;

import java.util.ArrayList;
import java.util.List;

public class ServiceProviderCatalog {

	protected String about;
	protected String dcTitle;
	/**
	 * Kept in insertion order; duplicates are kept, and an empty list yields a catalog holding
	 * only its title.
	 */
	protected List<CatalogEntry> entries;
	private String publisher;
	
	
	public ServiceProviderCatalog(){
		this.entries = new ArrayList<ServiceProviderCatalog.CatalogEntry>();
	}

	public void setTitle(String title) {
		dcTitle = title;
	}

	public String getTitle() {
		return dcTitle;
	}
	

	public String getAbout(){
		// Null maps to an empty string, so the rdf:about attribute renders as about="" rather than
		// the text null.
		return (about == null) ? "" : about;
	}
	
	public void setAbout(String about){
		this.about = about;
	}
	
	public void setPublisher(String publisher){
		this.publisher = publisher;
	}

	public String getPublisher(){
		return this.publisher;
	}
	
	/**
	 * The argument order (title, service, details, consumer registry) matches the CatalogEntry
	 * constructor; only the service URL is always written.
	 */
	public void addCatalogEntry(String title , String serviceUrl, String detailsUrl, String consumerRegistryUrl){
		this.entries.add(new CatalogEntry(title, serviceUrl, detailsUrl, consumerRegistryUrl));
	}	

	
	public String getContentType(){
		return HttpContentTypes.OslcDiscServiceProviderCatalog.getMimeType();
	}
	
	public  String getRdfXmlString() {		
		
		StringBuffer xmlContent = new StringBuffer();		
		
		//Header
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xmlContent.append("<oslc_disc:ServiceProviderCatalog\n");		
		xmlContent.append("\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n");		
		xmlContent.append("\txmlns:dc=\"http://purl.org/dc/terms/\"\n");
		xmlContent.append("\txmlns:oslc_disc=\"http://open-services.net/xmlns/discovery/1.0/\"\n");
		xmlContent.append("\txmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\"\n");
		// getAbout is used instead of the field so that an unset value renders empty; the value is
		// not escaped, so it must already be valid inside a quoted attribute.
		xmlContent.append("\trdf:about=\"").append(this.getAbout()).append("\">\n");
		// safeXML throws NullPointerException on null, so the catalog title, like every entry
		// title, must be set before rendering.
		xmlContent.append("\t<dc:title>").append(ServiceDescriptor.safeXML(this.dcTitle)).append("</dc:title>\n");		
		
		for (CatalogEntry entry : entries){
			xmlContent.append(entry.getXmlFragment());
		}
		
		//End of File
		xmlContent.append("\n</oslc_disc:ServiceProviderCatalog>\n");	
		
		return xmlContent.toString();
	}	

	
	/**
	 * A non-static inner class, so each entry keeps a reference to its catalog; it is built by
	 * addCatalogEntry and rendered by getRdfXmlString.
	 */
	protected class CatalogEntry {
		
		private String dcTitle;
		private String detailsUrl;
		private String servicesUrl;
		private String consumerRegistryUrl;
		
		public String getServicesUrl() {
			return servicesUrl;
		}
		
		public String getDcTitle() {
			return dcTitle;
		}
		
		public String getDetailsUrl() {
			return detailsUrl;
		}
		
		public String getConsumerRegistryUrl(){
			return consumerRegistryUrl;
		}
		

		CatalogEntry (String title, String serviceUrl, String detailsUrl, String consumerRegistryUrl){
			this.dcTitle = title;
			this.servicesUrl = serviceUrl;
			this.detailsUrl = detailsUrl;
			this.consumerRegistryUrl = consumerRegistryUrl;
		}
		
		/**
		 * Builds one oslc_disc:entry element, indented to sit directly under the catalog root.
		 */
		String getXmlFragment(){
			StringBuffer xmlContent = new StringBuffer();
			xmlContent.append("\t<oslc_disc:entry>\n\t\t<oslc_disc:ServiceProvider>\n");
			xmlContent.append("\t\t\t<dc:title>").append(ServiceDescriptor.safeXML(this.dcTitle)).append("</dc:title>\n");
			// The details and consumerRegistry elements are left out entirely when null; the
			// services element has no such check, so a null services URL is written as the text
			// null.
			if ( this.detailsUrl != null ){
				xmlContent.append("\t\t\t<oslc_disc:details rdf:resource=\"").append(this.detailsUrl).append("\"/>\n");
			}
			if ( this.consumerRegistryUrl != null ){
				xmlContent.append("\t\t\t<jp:consumerRegistry rdf:resource=\"").append(this.consumerRegistryUrl).append("\"/>\n");
			}
			xmlContent.append("\t\t\t<oslc_disc:services rdf:resource=\"").append(this.servicesUrl).append("\"/>\n");
			xmlContent.append("\t\t</oslc_disc:ServiceProvider>\n\t</oslc_disc:entry>\n");
			return xmlContent.toString();
		}
	
	}
	
}
