/*
 * Renders a service provider catalog as RDF/XML text: a titled catalog in the OSLC RM 2.0 domain,
 * followed by one oslc:serviceProvider reference for each entry in the inherited entries
 * collection, in iteration order.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.Iterator;

import jalvetec.com.ibm.rdm.fronting.server.common.HttpContentTypes;
import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OSLCServiceProviderCatalog extends ServiceProviderCatalog {

	
	public String getContentType() {
		return HttpContentTypes.RdfXml.getMimeType();
	}
	public String getRdfXmlString() {
		StringBuffer xmlContent = new StringBuffer();
		
		xmlContent.append("<rdf:RDF\n" +
				"	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
				"	xmlns:dcterms=\"http://purl.org/dc/terms/\"\n" +
				"	xmlns:oslc=\"" + XmlNamespaces.OSLC_Core.getURL()  + "\">\n");
		
		xmlContent.append("<oslc:ServiceProviderCatalog>\n");
		xmlContent.append("	<dcterms:title rdf:parseType=\"Literal\">" + OSLC10ServiceDescriptor.safeXML(dcTitle) + "</dcterms:title>\n");
		xmlContent.append("	<oslc:domain rdf:resource=\"" + XmlNamespaces.OSLC_RM_20.getURL() + "\" />\n");
		
		// Each entry contributes only its services URL, written as given; an empty collection
		// yields a catalog holding just the title and the domain.
		Iterator<CatalogEntry> iterator = entries.iterator();
		while (iterator.hasNext()) {
			CatalogEntry entry = iterator.next();
			
			xmlContent.append("	<oslc:serviceProvider rdf:resource=\"" + entry.getServicesUrl() + "\"/>\n");
		}
		
		xmlContent.append("</oslc:ServiceProviderCatalog>\n");
		
		xmlContent.append("</rdf:RDF>\n");
		
		return xmlContent.toString();
	}

}
