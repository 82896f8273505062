/*
 * Builds an OSLC discovery service provider catalog as an RDF/XML string. Callers set a title and
 * add entries, and each entry is held as a CatalogEntry in the order it was added. getRdfXmlString
 * writes the catalog header and title, then asks each entry for its own XML fragment, and
 * getContentType gives the MIME type to send with that text. The object keeps its state between
 * calls, so entries added after one rendering appear in the next.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.ArrayList;
import java.util.List;

import jalvetec.com.ibm.rdm.fronting.server.common.HttpContentTypes;

public class ServiceProviderCatalog {
	protected String dcTitle;
	/**
	 * Kept in insertion order; getRdfXmlString writes one oslc_disc:entry per element, and an
	 * empty list yields a catalog holding only its title.
	 */
	protected List<CatalogEntry> entries = new ArrayList<CatalogEntry>();

	public void setTitle(String title) {
		this.dcTitle = title;
	}

	public String getTitle() {
		return this.dcTitle;
	}

	public void addCatalogEntry(String title, String servicesUrl, String detailsUrl, String consumerRegistryUrl) {
		entries.add(new CatalogEntry(title, servicesUrl, detailsUrl, consumerRegistryUrl));
	}

	public String getContentType() {
		return HttpContentTypes.OslcDiscServiceProviderCatalog.getMimeType();
	}

	public String getRdfXmlString() {
		StringBuffer xmlContent = new StringBuffer();

		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"); //$NON-NLS-1$
		xmlContent.append("<oslc_disc:ServiceProviderCatalog\n"); //$NON-NLS-1$
		xmlContent.append("	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"); //$NON-NLS-1$
		xmlContent.append("	xmlns:dc=\"http://purl.org/dc/terms/\"\n"); //$NON-NLS-1$
		xmlContent.append("	xmlns:oslc_disc=\"http://open-services.net/xmlns/discovery/1.0/\"\n"); //$NON-NLS-1$
		xmlContent.append("	xmlns:jp=\"http://galbenia.net/xmlns/prod/jazz/process/1.0/\"\n"); //$NON-NLS-1$
		// An empty rdf:about is a relative reference, so in RDF/XML the catalog describes the
		// document it is served as.
		xmlContent.append("	rdf:about=\"\">\n"); //$NON-NLS-1$

		// The catalog title goes through OSLC10ServiceDescriptor.safeXML, as each entry title
		// does, while URLs are written as given.
		xmlContent.append("	<dc:title>" + OSLC10ServiceDescriptor.safeXML(dcTitle) + "</dc:title>\n");

		for (CatalogEntry entry : entries) {
			xmlContent.append(entry.getXmlFragment());
		}

		xmlContent.append("\n</oslc_disc:ServiceProviderCatalog>\n"); //$NON-NLS-1$
		return xmlContent.toString();
	}


	/**
	 * Holds one service provider's title and URLs; as a non-static inner class, each instance
	 * belongs to the catalog that created it.
	 */
	protected class CatalogEntry {
		private String dcTitle;
		private String detailsUrl;
		public String getServicesUrl() {
			return servicesUrl;
		}
		private String servicesUrl;
		private String consumerRegistryUrl;

		CatalogEntry(String title, String servicesUrl, String detailsUrl, String consumerRegistryUrl) {
			this.dcTitle = title;
			this.servicesUrl = servicesUrl;
			this.detailsUrl = detailsUrl;
			this.consumerRegistryUrl = consumerRegistryUrl;
		}

		String getXmlFragment() {
			StringBuffer xmlContent = new StringBuffer();

			xmlContent.append("	<oslc_disc:entry>\n"); //$NON-NLS-1$
			xmlContent.append("		<oslc_disc:ServiceProvider>\n"); //$NON-NLS-1$

			xmlContent.append("			<dc:title>" + OSLC10ServiceDescriptor.safeXML(dcTitle) + "</dc:title>\n"); //$NON-NLS-1$ //$NON-NLS-2$

                        
			// details and consumerRegistry are optional and written only when non-null, whereas
			// services is always written, so by string concatenation a null servicesUrl appears as
			// the text null.
			if (detailsUrl != null) {
				xmlContent.append("			<oslc_disc:details rdf:resource=\"" + detailsUrl + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
                        if (consumerRegistryUrl != null) {
				xmlContent.append("			<jp:consumerRegistry rdf:resource=\"" + consumerRegistryUrl + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
                        
			xmlContent.append("			<oslc_disc:services rdf:resource=\"" + servicesUrl + "\"/>\n"); //$NON-NLS-1$ //$NON-NLS-2$

			xmlContent.append("		</oslc_disc:ServiceProvider>\n"); //$NON-NLS-1$
			xmlContent.append("	</oslc_disc:entry>\n"); //$NON-NLS-1$

			return xmlContent.toString();
		}
	}
}
