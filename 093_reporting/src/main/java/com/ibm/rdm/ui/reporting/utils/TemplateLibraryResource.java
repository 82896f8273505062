/*
 * Fetches the publish template library from a repository over REST and parses the returned XML
 * into TemplateResource objects. getTemplates first records the library URL in a static field
 * shared by all callers, then performs the GET. On a successful reply it stores any session cookie
 * for later repository calls, then walks the document. The first element under the root is treated
 * as the container, and each of its resource children becomes one template.
 */
package com.ibm.rdm.ui.reporting.utils;

import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.repository.client.impl.RepositoryImpl;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TemplateLibraryResource {

	private static final String COOKIE_STR_PREFIX = "Cookie: ";
	private static final String COOKIE_HEADER_NAME = "Set-Cookie";
	
	/**
	 * Holds the URL of the last library requested; it is set before the request is made, so it
	 * changes even when the request fails.
	 */
	private static URL templateLibraryURL;
	
	public static URL getTemplateLibraryURL(){
		return templateLibraryURL;
	}
	
	public static void setTemplateLibraryURL(URL libraryURL){
		templateLibraryURL = libraryURL;
	}
	
	public static class TemplateResource{

		private String name;    					// label element
		private String description;   			// description element
		private String location;		   		// URL element
		private Boolean active;				    // active attribute of the "resource" element (optional)
	    private String seedContentType;		    // seedContentType attribute of the "resource" element 
	    private String dataSource; 			    // dataSource attribute of the "resource" element
		
		/**
		 * @return the name
		 */
		public String getName() {
			return name;
		}
		/**
		 * @return the description
		 */
		public String getDescription() {
			return description;
		}
		/**
		 * @return the location
		 */
		public String getLocation() {
			return location;
		}
		/**
		 * @return the active
		 */
		public Boolean active() {
			return active;
		}
		/**
		 * @return the seedContentType
		 */
		public String getSeedContentType() {
			return seedContentType;
		}
		/**
		 * @return the dataSource
		 */
		public String getDataSource() {
			return dataSource;
		}
		/**
		 * @param name the name to set
		 */
		public void setName(String name) {
			this.name = name;
		}
		/**
		 * @param description the description to set
		 */
		public void setDescription(String description) {
			this.description = description;
		}
		/**
		 * @param location the location to set
		 */
		public void setLocation(String location) {
			this.location = location;
		}
		/**
		 * @param active the active to set
		 */
		public void active(Boolean active) {
			this.active = active;
		}
		/**
		 * @param seedContentType the seedContentType to set
		 */
		public void setSeedContentType(String seedContentType) {
			this.seedContentType = seedContentType;
		}
		/**
		 * @param dataSource the dataSource to set
		 */
		public void setDataSource(String dataSource) {
			this.dataSource = dataSource;
		}
	}
	
	/**
	 * Obtain a list of templates from the library server.
	 */
	public static List<TemplateResource> getTemplates(Repository repository) throws Exception{
		
		// A null repository yields null rather than an empty list, so callers have to tell the two
		// apart.
		if (repository == null)
			return null;
		// The relative path resolves against the repository URL by java.net.URL rules: a base
		// ending in "/rm/" gives ".../rm/publish/templateLibrary", while a base without a trailing
		// slash loses its last segment.
		URL libraryURL = new URL(repository.getUrl(), ReportingConstants.LIBRARY_URL_CTXT);
		setTemplateLibraryURL(libraryURL);
		RestResponse response = RRCRestClient.INSTANCE.performGet(repository, libraryURL.toString(), null);
	    // The header is looked up as "Set-Cookie" and then in lower case, because the map lookup
	    // is case-sensitive.
	    String cookies = response.getResponseHeaders().get(COOKIE_HEADER_NAME);  
	    
	    if(cookies == null){
	    	cookies = response.getResponseHeaders().get(COOKIE_HEADER_NAME.toLowerCase());
	    }

		// Any status other than 200 fails with the status text, before cookies are stored or the
		// body is parsed.
		if (HttpURLConnection.HTTP_OK != response.getResponseCode()) {
            throw new IOException(response.getStatusText());
        }

	    // Cookies are stored only for a successful response that carries a cookie header.
	    if (cookies != null) {
	    	// The stored value is the raw header value prefixed with "Cookie: ".
	    	RepositoryImpl.setOauthCookiesString(COOKIE_STR_PREFIX + cookies);
	    }

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs from the server response
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		DocumentBuilder builder = factory.newDocumentBuilder();
        Document doc = builder.parse(new InputSource(response.getStream()));
      
		List<TemplateResource> templatesList = new ArrayList<TemplateResource>();
		Node library = doc.getDocumentElement();      
		NodeList children = library.getChildNodes();
		Node container = null;
		// Text and whitespace nodes are skipped; the first element child of the root is taken as
		// the container of the resource entries.
		for(int i=0; i< children.getLength(); i++){
			Node childNode = children.item(i);
			if (childNode instanceof Element) {
				container = childNode;
				break;
			}
		}

		children = container.getChildNodes();
		// Only element children named "resource" are read, and each one yields a template even
		// when none of its children are recognised.
		for(int i=0; i< children.getLength(); i++){
			Node childNode = children.item(i);
			if (childNode instanceof Element) {
				if (ReportingConstants.TEMPLATE_ELEMENT.equals(childNode.getNodeName())){
					Node resource = childNode;

					NodeList templateProps = resource.getChildNodes();
					TemplateResource template = new TemplateResource();
					// Child order does not matter, and if a child element repeats, the last one
					// wins.
					for (int j=0; j<templateProps.getLength(); j++){
						Node node = templateProps.item(j);
						if (node instanceof Element) {
							if (ReportingConstants.TEMPLATE_LABEL_ELEMENT.equals(node.getNodeName())){
								template.setName(node.getTextContent());
								// Attributes are read only when the label child is met, so a
								// resource with no label leaves seedContentType, dataSource and
								// active at null.
								if (resource.getAttributes().getNamedItem(ReportingConstants.TEMPLATE_SEEDCONTENTTYPE_ATTRIBUTE)!=null)
									template.setSeedContentType(resource.getAttributes().getNamedItem(ReportingConstants.TEMPLATE_SEEDCONTENTTYPE_ATTRIBUTE).getTextContent());
								if (resource.getAttributes().getNamedItem(ReportingConstants.TEMPLATE_DATASOURCE_ATTRIBUTE)!=null)
									template.setDataSource(resource.getAttributes().getNamedItem(ReportingConstants.TEMPLATE_DATASOURCE_ATTRIBUTE).getTextContent());
								if (resource.getAttributes().getNamedItem(ReportingConstants.TEMPLATE_ACTIVE_ATTRIBUTE)!=null){
									String set = resource.getAttributes().getNamedItem(ReportingConstants.TEMPLATE_ACTIVE_ATTRIBUTE).getTextContent();
									// Boolean.parseBoolean returns true only for "true" in any
									// case, so values such as "yes" or "1" mark the template
									// inactive, as does a missing attribute.
									template.active(Boolean.parseBoolean(set));
								}else{
									template.active=false;
								}
							}else if (ReportingConstants.TEMPLATE_DESCRIPTION_ELEMENT.equals(node.getNodeName())){
								template.setDescription(node.getTextContent());
							}
							else if (ReportingConstants.TEMPLATE_URL_ELEMENT.equals(node.getNodeName())){
								template.setLocation(node.getTextContent());
							}
						}
					}
					templatesList.add(template);
				}

			}
		}
		// The list may be empty when the container holds no resource elements.
		return templatesList;
	}
	

}
