/*
 * Produces the OSLC service provider catalog as RDF/XML, listing one nested ServiceProvider for
 * each entry inherited from ServiceProviderCatalog. The catalog header uses the inherited about,
 * title and publisher values. Entries are written in the iteration order of the inherited entries
 * collection.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class OSLCServiceProviderCatalog extends ServiceProviderCatalog {

	public OSLCServiceProviderCatalog(){
		super();
	}
	
	/**
	 * RDF/XML content type, paired with the output of getRdfXmlString.
	 */
	public String getContentType() {
		return HttpContentTypes.RdfXml.getMimeType();	
	}

	/**
	 * Only titles pass through ServiceDescriptor.safeXML; the about value, the publisher and every
	 * entry URL are written verbatim into attributes.
	 */
	public String getRdfXmlString() {
		StringBuffer xmlContent = new StringBuffer();
		xmlContent.append(
				"<rdf:RDF\n" +
				"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n" +
				"\txmlns:dcterms=\"http://purl.org/dc/terms/\"\n" +
				"\txmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\"\n" +
				"\txmlns:oslc=\"" + XmlNamespaces.OSLC_Core.getURL() + "\">\n");
		xmlContent.append("<oslc:ServiceProviderCatalog rdf:about=\"" + getAbout() +"\">\n");
		xmlContent.append("\t<dcterms:title rdf:parseType=\"Literal\">" + ServiceDescriptor.safeXML(dcTitle) + "</dcterms:title>\n");
		xmlContent.append("\t<dcterms:publisher rdf:resource=\"" + getPublisher() + "\" />\n");
		xmlContent.append("\t<oslc:domain rdf:resource=\"" + XmlNamespaces.OSLC_RM_20.getURL() + "\" />\n");
		// An empty entries collection yields a catalog with only its header properties and no
		// serviceProvider elements.
		for(CatalogEntry entry: entries){
			xmlContent.append("\t<oslc:serviceProvider>\n");
			xmlContent.append("\t\t<oslc:ServiceProvider rdf:about=\"" + entry.getServicesUrl() +"\">\n");
			xmlContent.append("\t\t\t<dcterms:title rdf:parseType=\"Literal\">" + ServiceDescriptor.safeXML(entry.getDcTitle()) + "</dcterms:title>\n");
			xmlContent.append("\t\t\t<jp:consumerRegistry rdf:resource=\"" + entry.getConsumerRegistryUrl() + "\"/>\n");
			xmlContent.append("\t\t\t<oslc:details rdf:resource=\"" + entry.getDetailsUrl() + "\"/>\n");
			xmlContent.append("\t\t</oslc:ServiceProvider>\n");
			xmlContent.append("\t</oslc:serviceProvider>\n");
		}
		xmlContent.append("</oslc:ServiceProviderCatalog>\n");
		xmlContent.append("</rdf:RDF>\n");

		return xmlContent.toString();

	}

}
