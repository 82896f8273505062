/*
 * Builds an RDF/XML catalog that lists service providers. Callers set a title and add entries,
 * then getRdfXmlString writes the header and title, each entry's fragment in the order the entries
 * were added, and the closing tag. Entries are only ever added, never removed, so calling the
 * serializer again repeats them all, and the list keeps duplicates.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

public class ServiceProviderCatalog 
{

	private String dcTitle;

	/**
	 * The order of this list is the output order; nothing removes duplicates or checks the values.
	 */
	private List<CatalogEntry> entries = new ArrayList<CatalogEntry>();

	/**
	 * Holds one provider's title and URLs, and renders them as an entry fragment that only makes
	 * sense inside the envelope written by getRdfXmlString.
	 */
	private class CatalogEntry
	{
		private String dcTitle;
		private String detailsUrl;
		private String servicesUrl;
		private String consumerRegistryUrl;
		
		CatalogEntry(String title, String serviceUrl, String detailsUrl, String consumerRegistryUrl)
		{
			this.dcTitle = title;
			this.servicesUrl = serviceUrl;
			this.detailsUrl = detailsUrl;
			this.consumerRegistryUrl = consumerRegistryUrl;
		}
		
		String getXmlFragment()
		{
			StringBuffer xmlContent = new StringBuffer();
			xmlContent.append("\t<oslc_disc:entry>\n" +
							  "\t\t<oslc_disc:ServiceProvider>\n");
			xmlContent.append("\t\t\t<dc:title>"+escapeXml(dcTitle)+"</dc:title>\n");
			// The details and consumerRegistry elements are optional and are left out when null.
			// The title and services elements are always written and contain "null" when unset.
			if(this.detailsUrl != null)
				xmlContent.append("\t\t\t<oslc_disc:details rdf:resource=\""+escapeXml(detailsUrl)+"\"/>\n");
			if(this.consumerRegistryUrl != null)
				xmlContent.append("\t\t\t<jp:consumerRegistry rdf:resource=\""+escapeXml(consumerRegistryUrl)+"\"/>\n");
			xmlContent.append("\t\t\t<oslc_disc:services rdf:resource=\""+escapeXml(servicesUrl)+"\"/>\n");
			xmlContent.append("\t\t</oslc_disc:ServiceProvider>\n" +
					  "\t</oslc_disc:entry>\n");
			return xmlContent.toString();
			
		}
	}
	
	public void setTitle(String title) 
	{
		this.dcTitle = title;
	}

	public String getTitle() 
	{
		return this.dcTitle;
	}

	/**
	 * The parameter order is title, services, details, consumer registry, which differs from the
	 * field declaration order. Pass null for details or consumerRegistry to leave that element
	 * out.
	 */
	public void addCatalogEntry(String title, String serviceUrl, String detailsUrl, String consumerRegistryUrl)
	{
		this.entries.add(new CatalogEntry(title,serviceUrl,detailsUrl,consumerRegistryUrl));
	}

	/**
	 * Replaces the five XML special characters with entity references so a value fits in element
	 * text or a double-quoted attribute; a null value returns null.
	 */
	private static String escapeXml(String value)
	{
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String getRdfXmlString() 
	{
		StringBuffer xmlContent = new StringBuffer();
		// Declares the rdf, dc, oslc_disc and jp prefixes that every entry fragment relies on,
		// including jp for consumerRegistry.
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<oslc_disc:ServiceProviderCatalog\n"+
				"\txmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"+
				"\txmlns:dc=\"http://purl.org/dc/terms/\"\n"+
				"\txmlns:oslc_disc=\"http://open-services.net/xmlns/discovery/1.0/\"\n"+
				"\txmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\"\n"+
				"\trdf:about=\"\">\n");
		xmlContent.append("\t<dc:title>"+escapeXml(dcTitle)+"</dc:title>\n");

		for(CatalogEntry entry:this.entries)
			xmlContent.append(entry.getXmlFragment());
		
		xmlContent.append("\n</oslc_disc:ServiceProviderCatalog>\n");
		return xmlContent.toString();
	}
	
}
