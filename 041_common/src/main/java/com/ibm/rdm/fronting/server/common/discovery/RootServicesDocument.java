/*
 * Collects server discovery values through setters, and getRdfXmlString writes them into one
 * RDF/XML rootservices description. That description names the server's RM catalog, its infocenter
 * and the service entries the caller supplies. Fields are spliced into the markup as they stand,
 * so any field never set appears as the text null. The base url feeds the rdf:about URI and the
 * catalog link, so it should be set before serializing.
 */
package com.ibm.rdm.fronting.server.common.discovery;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;

import java.util.List;
import java.util.Map;

public class RootServicesDocument {
	private String dcTitle;
	private String dcDescription;
	private String serverVersion;
	private String serverMajorVersion;
	private String buildVersion;
	private String rrcExtensions;
	
	private String url;
	private String infocenterRoot;
	private String publisher;

	public static final String ROOT_SERVICES_PATH_FRAGMENT = "rootservices"; //$NON-NLS-1$
	
	public RootServicesDocument() {
	}

	public void setTitle(String title) {
		this.dcTitle = title;
	}
	
	public String getTitle() {
		return dcTitle;
	}
	
	public void setDescription(String description) {
		this.dcDescription = description;
	}
	
	public String getDescription() {
		return dcDescription;
	}
	
	public void setServerVersion(String version) {
		this.serverVersion = version;
	}
	
	public String getServerVersion() {
		return this.serverVersion;
	}
	
	public void setBuildVersion(String version) {
		this.buildVersion = version;
	}
	
	public String getBuildVersion() {
		return this.buildVersion;
	}
	
	public void setRRCExtensions(String rrcExtensions) {
		this.rrcExtensions = rrcExtensions;
	}
	
	public String getRRCExtensions() {
		return this.rrcExtensions;
	}
	
	public void setServerMajorVersion(String serverMajorVersion) {
		this.serverMajorVersion = serverMajorVersion;
	}
	
	public String getServerMajorVersion() {
		return this.serverMajorVersion;
	}

	
	public void setUrl(String url) {
		this.url = url;
	}
	
	
	public String getUrl() {
		return url;
	}
	
	public void setInfocenterRoot(String infocenterRoot) {
		this.infocenterRoot = infocenterRoot;
	}
	
	/**
	 * Private, so the infocenter root can be written from outside but is read only when building
	 * the RDF below.
	 */
	private String getInfocenterRoot() {
		return this.infocenterRoot;
	}
	
	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
	
	
	/**
	 * The two property lists are optional: a null list skips its section and its header comment,
	 * while an empty list still writes the header. Each entry is indented with a tab and appended
	 * as given, with no newline added between entries.
	 */
	public String getRdfXmlString(Map<String, String>jfsServiceMap , List<String> jfsServiceProperties , List<String> rrsServiceProperties) {
		StringBuffer xmlContent = new StringBuffer();
		
		// Several prefixes are built from XmlNamespaces, so their declarations here stay in step
		// with the elements written with the same prefixes further down.
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<rdf:Description\n"
				+ "	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n"
				+ "	xmlns:dc=\"http://purl.org/dc/terms/\"\n"
				+ "	xmlns:oslc_rm=\""+ XmlNamespaces.OSLC_RM.getURL() + "\"\n"
				+ "	xmlns:oslc=\""+ XmlNamespaces.OSLC_Core.getURL() + "\"\n"
				+ "	xmlns:jfs=\"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/\"\n"
				+ "	xmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\"\n"
				+ "	xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\"\n"
				+ "	xmlns:jdb=\"http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/\"\n"
				+ "	xmlns:ju=\"http://jazz.net/ns/ui#\"\n"
				+ "	xmlns:" + XmlNamespaces.RRS30.getPrefix() + "=\"" + XmlNamespaces.RRS30.getURL() + "\"\n"
				+ "	xmlns:" + XmlNamespaces.FrontingProcess.getPrefix() + "=\"" + XmlNamespaces.FrontingProcess.getURL() + "\"\n"
				+ "	xmlns:" + XmlNamespaces.JfsPresentation.getPrefix() + "=\"" + XmlNamespaces.JfsPresentation.getURL() + "\"\n"
				+ "	xmlns:" + XmlNamespaces.JfsProcess10.getPrefix() + "=\"" + XmlNamespaces.JfsProcess10.getURL() + "\"\n"
				+ "	rdf:about=\"" + getUrl() + "/" + RootServicesDocument.ROOT_SERVICES_PATH_FRAGMENT + "\">\n"
				);

		// Title and description are read from the fields directly, and the other values through
		// their getters.
		xmlContent.append("	<dc:title>" + dcTitle + "</dc:title>\n");
		xmlContent.append("	<dc:description>" + dcDescription + "</dc:description>\n"); 
		xmlContent.append("	<oslc_rm:majorVersion>" + getServerMajorVersion() + "</oslc_rm:majorVersion>\n"); 
		xmlContent.append("	<oslc_rm:version>" + getServerVersion() + "</oslc_rm:version>\n"); 
		xmlContent.append("	<oslc_rm:buildVersion>" + getBuildVersion() + "</oslc_rm:buildVersion>\n");
		xmlContent.append("	<rm:rrcExtensions>" + getRRCExtensions() + "</rm:rrcExtensions>\n");
		
		xmlContent.append("	<oslc:publisher rdf:resource=\"" + getPublisher() + "\"" + " />\n");
		
		xmlContent.append("	<!-- Catalog of Requirements Management Service Providers on this server -->\n");
		xmlContent.append("	<oslc_rm:rmServiceProviders rdf:resource=\"" + getUrl() + "/discovery/RMCatalog\"" + " />\n");
		
		xmlContent.append("	<!-- Infocenter -->\n");
		xmlContent.append("	<jd:infocenterRoot rdf:resource=\"" + getInfocenterRoot() + "\"" + " />\n");
		
		// Always written, with an empty resource, under the JfsProcess10 prefix declared in the
		// header.
		xmlContent.append("	<" + XmlNamespaces.JfsProcess10.getPrefix() + ":hideTeamAreas rdf:resource=\"\" />\n");
		
		if (jfsServiceProperties != null) {
			xmlContent.append("\n" + "	<!-- Available JFS Services -->\n");
			for (String prop : jfsServiceProperties) {
				xmlContent.append("	" + prop);
			}
		}
		
		if (rrsServiceProperties != null) {
			xmlContent.append("\n" + "	<!-- Available RRS Services -->\n");
			for (String prop : rrsServiceProperties) {
				xmlContent.append("	" + prop);
			}
		}
		
		// Closes the rdf:Description element opened in the header.
		xmlContent.append("\n" + "</rdf:Description>\n");
		
		return xmlContent.toString();		
	}
}
