/*
 * Holds the server's title, description, version strings, base URL and help root, and renders them
 * as an RDF/XML root services description. Every setter should be called before getRdfXmlString,
 * because an unset field is concatenated as the text null. The caller passes in ready-made service
 * property fragments, which are inserted verbatim after the fixed properties. This class keeps no
 * other state.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.discovery;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.XmlNamespaces;

public class RootServicesDocument {

	/**
	 * URL path fragment which identifies the root services request.
	 */
	public static final String ROOT_SERVICES_PATH_FRAGMENT 
		= "rootservices";
	
	private String dcTitle;
	private String dcDescription;
	
	//oslc version variables
	private String serverVersion;
	private String serverMajorVersion;
	private String buildVersion;
	
	private String url;
	private String infocenterRoot;
	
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

	public void setServerVersion(String serverVersion) {
		this.serverVersion = serverVersion;
	}
	
	public String getServerVersion() {
		return this.serverVersion;
	}
	
	public void setBuildVersion(String buildVersion) {
		this.buildVersion = buildVersion;
	}
	
	public String getBuildVersion() {
		return this.buildVersion;
	}
	
	public void setServerMajorVersion(String majVersion) {
		this.serverMajorVersion = majVersion;
	}
	
	public String getServerMajorVersion() {
		return this.serverMajorVersion;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public String getUrl() {
		return this.url;
	}
	
	public void setInfocenterRoot(String root) {
		this.infocenterRoot = root;
	}
	
	/**
	 * Private, so the help root can be set from outside but is read only while the document is
	 * being rendered.
	 */
	private String getInfocenterRoot() {
		return this.infocenterRoot;
	}
	
	/**
	 * Each non-null list adds a commented section. A null list drops the section entirely, while
	 * an empty list leaves only its header. Each fragment is prefixed with a tab and gets no
	 * newline, so fragments must carry their own line endings to stay on separate lines.
	 */
	public String getRdfXmlString(Map<String, String> jfsServiceMap, List<String> jfsServiceProperties, List<String> rrsServiceProperties) {
		StringBuffer xmlContent = new StringBuffer();
		
		xmlContent.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");		
		xmlContent.append("<rdf:Description\n");
		xmlContent.append("	xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"\n");
		xmlContent.append("	xmlns:dc=\"http://purl.org/dc/terms/\"\n");
		xmlContent.append("	xmlns:oslc_rm=\"" + XmlNamespaces.OSLC_RM.getURL() + "\"\n");
		xmlContent.append("	xmlns:jfs=\"http://galbenia.net/xmlns/prod/jazz/jfs/1.0/\"\n");
		xmlContent.append("	xmlns:jd=\"http://galbenia.net/xmlns/prod/jazz/discovery/1.0/\"\n");
		xmlContent.append("	xmlns:jp06=\"http://galbenia.net/xmlns/prod/jazz/process/0.6/\"\n");
		xmlContent.append("	xmlns:jdb=\"http://galbenia.net/xmlns/prod/jazz/dashboard/1.0/\"\n");
		xmlContent.append("	xmlns:ju=\"http://jazz.net/ns/ui#\"\n"); 
		xmlContent.append("	xmlns:" + XmlNamespaces.RRS30.getPrefix() + "=\"" + XmlNamespaces.RRS30.getURL() + "\"\n");
		xmlContent.append("	xmlns:" + XmlNamespaces.FrontingProcess.getPrefix() + "=\"" + XmlNamespaces.FrontingProcess.getURL() + "\"\n");
		xmlContent.append("	xmlns:" + XmlNamespaces.JfsPresentation.getPrefix() + "=\"" + XmlNamespaces.JfsPresentation.getURL() + "\"\n");
		xmlContent.append("	xmlns:" + XmlNamespaces.JfsProcess10.getPrefix() + "=\"" + XmlNamespaces.JfsProcess10.getURL() + "\"\n");
		// The subject URI is the base URL plus /rootservices; for a base B it becomes
		// B/rootservices, and a base that already ends in a slash gives two slashes.
		xmlContent.append("	rdf:about=\"" + getUrl() + "/" + ROOT_SERVICES_PATH_FRAGMENT + "\">\n");
		
		// Title and description are inserted as given, so they must already be valid XML element
		// text.
		xmlContent.append("	<dc:title>" + dcTitle + "</dc:title>\n");
		xmlContent.append("	<dc:description>" + dcDescription + "</dc:description>\n");

		// The three version strings are written in this order as plain element text; unset values
		// appear as null.
		xmlContent.append("	<oslc_rm:majorVersion>" + getServerMajorVersion() + "</oslc_rm:majorVersion>\n");
		xmlContent.append("	<oslc_rm:version>" + getServerVersion() + "</oslc_rm:version>\n");
		xmlContent.append("	<oslc_rm:buildVersion>" + getBuildVersion() + "</oslc_rm:buildVersion>\n");

		xmlContent.append("	<!-- Catalog of Requirements Management Service Providers on this server -->\n");
		// The catalog link is built from the same base URL, so it points at B/discovery/RMCatalog
		// for base B.
		xmlContent.append("	<oslc_rm:rmServiceProviders rdf:resource=\"" + getUrl() + "/discovery/RMCatalog" + "\" />\n");
		
		xmlContent.append("	<!-- Infocenter -->\n");
		// The help root is used as an rdf:resource value exactly as set.
		xmlContent.append("	<jd:infocenterRoot rdf:resource=\"" + getInfocenterRoot() + "\" />\n");

		if (null != jfsServiceProperties) {
			xmlContent.append("\n");
			xmlContent.append("	<!-- Available JFS Services -->\n");
			Iterator<String> iterator = jfsServiceProperties.iterator();
			while (iterator.hasNext()) {
				xmlContent.append("	" + iterator.next());
			}
		}

		if (null != rrsServiceProperties) {
			xmlContent.append("\n");
			xmlContent.append("	<!-- Available RRS Services -->\n");
			Iterator<String> iterator = rrsServiceProperties.iterator();
			while (iterator.hasNext()) {
				xmlContent.append("	" + iterator.next());
			}
		}

		// Adds a blank line before the closing tag so the final fragment ends on its own line even
		// when it lacks a line ending.
		xmlContent.append("\n");
		xmlContent.append("</rdf:Description>\n");

		return xmlContent.toString();
	}
}
