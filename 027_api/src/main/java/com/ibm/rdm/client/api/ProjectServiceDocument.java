/*
 * Fetches a project service document from the repository over HTTP when constructed. It parses the
 * document's service elements with a SAX handler into a map from service name to URL. That map
 * then drives the reading, creation and update of integration documents. Creating a document posts
 * to the repository's project resources URL and adds the returned location to the map, so later
 * lookups by the same title find it.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.apache.commons.httpclient.HttpStatus;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ProjectServiceDocument {
	/**
	 * Titles that are looked up as keys in titleToServiceURLMap, whose keys come from the name
	 * attribute of each service element.
	 */
	public static final String RECENT_COMMENTS = "Recent Comments";
	public static final String RECENT_RESOURCES = "Recent Resources";
	public static final String PUBLIC_TAGLIST = "Public Tag List";
	public static final String FOLDERS = "Folders";
	public static final String PUBLIC_TAGTREE = "Public Tag Tree";
	public static final String PUBLIC_BOOKMARKS = "Public Bookmark List";
	public static final String TEMPLATES = "Templates";
	public static final String ATTRIBUTE_GROUPS = "Attribute Groups";
	public static final String REVIEWS = "Reviews";

	/**
	 * Filled from the parsed document during construction; createIntegrationDocument later adds
	 * entries to it, replacing any entry with the same title.
	 */
	HashMap<String,URL> titleToServiceURLMap;
	
	private final URL projectServiceDocumentURL;
	private Repository repository;
	/**
	 * Blocks on a GET of the service document and parses the response stream directly, so a failed
	 * request or malformed XML surfaces here as IOException or SAXException.
	 */
	public ProjectServiceDocument(Repository rmRepo, URL projectServiceDocumentURL) throws IOException, SAXException, ParserConfigurationException {
		this.repository = rmRepo;
		this.projectServiceDocumentURL = projectServiceDocumentURL;
		String baseURLStr = projectServiceDocumentURL.toString();
		int index = baseURLStr.indexOf(projectServiceDocumentURL.getPath());
		baseURLStr = baseURLStr.substring(0, index);
		
		titleToServiceURLMap = new HashMap<String,URL>();
		
		RRCRestClient restClient = new RRCRestClient();
		RestResponse response = restClient.performGet(rmRepo, projectServiceDocumentURL.toString(), null);
		InputStream stream = response.getStream();
		final SAXProjectServiceDocumentHandler handler = new SAXProjectServiceDocumentHandler();
		SAXParser documentBuilder = SAXParserUtil.getDocumentBuilder();
		documentBuilder.parse(stream, handler);
		titleToServiceURLMap = new HashMap<String, URL>();
		titleToServiceURLMap.putAll(handler.getServices());
	}	
	/**
	 * Returns null for a title the service document did not list and that was not created through
	 * this object.
	 */
	public URL getServiceURLFor(String title) {
		return titleToServiceURLMap.get(title);
	}
	public URL getProjectServiceDocumentURL() {
		return this.projectServiceDocumentURL;
	}
	/**
	 * Returns null when the title is unknown; for any other status the stream is still returned,
	 * but the token is set only on 200, so a 404 gives the error body with a null token.
	 */
	public IClientResource.ResourceContent getIntegrationDocument(String title) throws IOException {
		URL url = getServiceURLFor(title);
		if (url != null) {
			Token token = null;
			RRCRestClient client = new RRCRestClient();
			RestResponse response = client.performGet(repository, url.toString(), null);
			if (HttpStatus.SC_OK == response.getResponseCode()) {
				token = Token.createForResponse(response, url);
			}
			return new IClientResource.ResourceContent(response.getStream(), token, response.getContentLength());	
		}
		return null;
	}
	/**
	 * Statuses outside 200 to 299 throw; for example 201 passes and 302 throws.
	 */
	public IClientResource.ResourceContent createIntegrationDocument(String title,
			byte[] contents,
			String contentType, Project project) throws IOException {
		RRCRestClient client = new RRCRestClient();
		// create the document
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		requestHeaderAttributes.put("Content-Type", contentType);
		requestHeaderAttributes.put("Content-Length", String.valueOf(contents.length));
		
		StringBuffer buf = new StringBuffer();
		buf.append(repository.getProjectResourcesUrl());
		buf.append("?name=");
		// Only the title is URL-encoded as UTF-8; the project URL is appended as it stands.
		buf.append(URLEncoder.encode(title, "UTF-8"));
		buf.append("&project=");
		buf.append(project.getUrl());
		InputStream inputStream = new ByteArrayInputStream(contents);
		RestResponse response = client.performPost(repository,
				buf.toString(), inputStream, contentType, requestHeaderAttributes);
		
		int status = response.getResponseCode();
		if (status < HttpStatus.SC_OK || status >= HttpStatus.SC_MULTIPLE_CHOICES) {
			throw new IOException("Create request returned status " + status);
		}
		Token token = Token.createForResponse(response, response.getLocation());
		// Records the new document's location, so getServiceURLFor(title) returns it from now on.
		titleToServiceURLMap.put(title, token.getUrl());
		return new IClientResource.ResourceContent(contents, token);
	}
	/**
	 * Returns the raw PUT status without throwing on errors; If-Match carries the token's ETag, so
	 * the server can reject the write if the document has changed since it was read.
	 */
	public int updateIntegrationDocument(String title, IClientResource.ResourceContent content) throws IOException {
		RRCRestClient client = new RRCRestClient();
		Map<String,String> requestHeaderAttributes = new HashMap<String,String>();
		requestHeaderAttributes.put("Content-Type", content.getToken().getContentType());
		requestHeaderAttributes.put("Content-Length", String.valueOf(content.getContentLength()));		
		String ifMatch;
		if (content.getToken() != null) {
			ifMatch = content.getToken().getETag();
		} else {
			ifMatch = "*"; 
		}
		requestHeaderAttributes.put("If-Match", ifMatch);
		URL url = content.getToken().getUrl();
		InputStream inputStream = content.getStream();
		RestResponse response = client.performPut(
				repository, url.toString(), inputStream, content.getToken().getContentType(), requestHeaderAttributes);
		return response.getResponseCode();	
	}
	/**
	 * Takes the name and url attributes from each service start tag and adds them to the map at
	 * the matching end tag; a later duplicate name overwrites an earlier one. A url that does not
	 * parse is skipped after its stack trace is printed. Matching uses the qualified name, so a
	 * prefixed tag such as app:service is not matched.
	 */
	class SAXProjectServiceDocumentHandler extends DefaultHandler {
		boolean inService;
		private String currentName;
		private String currentUrl;
		private Map<String,URL> services = new HashMap<String,URL>();
		public SAXProjectServiceDocumentHandler() {
		}
		public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
			if ("service".equals(name)) {
				this.inService = true;
				this.currentName = attributes.getValue("name");
				this.currentUrl = attributes.getValue("url");
			}
		}
		public void endElement(String uri, String localName, String name) {
			if ("service".equals(name)) {
				this.inService = false;
				try {
					services.put(currentName, new URL(currentUrl));
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
				this.currentName = null;
				this.currentUrl = null;
			}
		}
		public Map<String,URL> getServices() {
			return services;
		}
	}
}
