/*
 * Represents a requirements server reached through one base URL. It builds endpoint URLs by
 * appending fixed path segments to that base, and lazily creates one pooled HTTP client that
 * carries the user's credentials and host settings. Project discovery chains several lazy lookups.
 * The service document names the current-user and project-area services, and the user URL is
 * resolved through the JFS repository. The member-filtered project-area list is then fetched
 * through a processProxy URL and parsed with SAX. Parsed user profiles are cached per URL in
 * userCache, which reset clears while also forcing the next project load. Each
 * executeMethod(HttpMethod) call on the client made by init is reported to the registered execute
 * listeners.
 */
package com.ibm.rdm.client.api;

import com.ibm.rdm.client.api.tracing.HttpTraceClient;
import com.ibm.rdm.client.api.tracing.HttpTraceClient2;
import com.ibm.rdm.client.api.util.AuthenticationException;
import com.ibm.rdm.client.api.util.AuthenticationUtil;
import com.ibm.rdm.client.api.util.ClientLoginHandler;
import com.ibm.rdm.client.api.util.JFSRepository;
import com.ibm.rdm.client.secure.SSLProtocolSocketFactory;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.SaxServiceStatusResourceHandler;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.commons.httpclient.protocol.DefaultProtocolSocketFactory;
import org.apache.commons.httpclient.protocol.Protocol;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Repository implements IRequirementsRepository {
	
	/**
	 * Only whether the property is set matters: init uses HttpTraceClient when it is present and
	 * HttpTraceClient2 when it is absent.
	 */
	private static final String TRACING = System.getProperty("rrc.tracing");
	
	public static final boolean USE_RICH_TRACING_HTTP_CLIENT = true;

	
	/**
	 * Callback that notifyExecute hands each method after the client has executed it; any
	 * exception it throws is swallowed there.
	 */
	public interface ExecuteListener {
		public void handleExecute(HttpMethod method);
	}

	public enum Role {
		Reviewer,
		Author,
		Administrator
	}

	public static final String RRC_BASE_URL = "resources";
	public static final String RRC_QUERY_URL = "query";
	public static final String RRC_MULTI_FETCH_URL = "multi-fetch";
	public static final String RRC_ARTIFACTCONVERTER_URL = "artifactConverter";
	public static final String RRC_STOREDQUERY_URL = "storedquery";
	public static final String RRC_CALM_QUERY_URL = "calmquery";
	public static final String RRC_PROPERTIES_URL = "properties";
	public static final String RRC_SPARQL_QUERY_URL = "sparqlquery";
	public static final String RRC_FOLDERS_URL = "folders";
	public static final String RRC_TAGS_URL = "tags";
	public static final String RRC_PROJECTS_URL = "projects";
	public static final String RRC_FRIENDS_URL = "friends";
	public static final String RRC_PROJECTRESOURCES_URL = "project-resources";
	public static final String RRC_PROJECTTEMPLATES_URL = "projectTemplates";
	public static final String RRC_CLM_SAMPLE_PROJECT_URL = "clmSampleProject";
	public static final String RRC_SERVICEDOCUMENT_URL = "service-document";
	public static final String RRC_PROJECTSERVICEDOCUMENT_URL = "project-service-document";
	public static final String RRC_COMMENTS_URL = "comments";
	public static final String RRC_WRAPPER_RESOURCE_URL = "wrapper-resources";
	public static final String RRC_WRAPPED_RESOURCE_URL = "wrappedResources";
	public static final String RRC_BINARY_RESOURCE_URL = "binary";
	public static final String RRC_REVISIONS_URL = "revisions";
	public static final String RRC_LINK_TYPES_URL = "linkTypes";
	public static final String RRC_LINKS_URL = "links";
	/**
	 * Has the same value as RRC_LINKS_URL, so getLinks20Url and getLinksUrl return identical
	 * strings.
	 */
	public static final String RRC_LINKS_20_URL = "links";
	public static final String RRC_TEMPLATES_URL = "templates";
	public static final String RRC_MULTI_REQUEST_URL = "multi-request";
	public static final String RRC_MAIL_URL = "mail";
	public static final String RRC_LOGS_URL = "logs";
	public static final String RRC_IMPORT_URL = "import";
	public static final String RRC_EXPORT_URL = "export";
	public static final String RRC_TYPES_URL = "types";
	public static final String RRC_VIEWS_URL = "views";
	/**
	 * Ends in "uri=", so callers of getProxyUrl append the target URI directly after it.
	 */
	public static final String RRC_PROXY_URL = "proxy?uri=";
	public static final String RRC_ATTRIBUTE_GROUPS_URL = "attributeGroups";
	private static final String RRC_REQUEST_VALIDATION_URL = "validation/request";
	private static final String RRC_RESPONSE_VALIDATION_URL = "validation/response";
	private static final String RRC_MODULES_URL = "modules";
	private static final String RRC_GLOSSARY_URL = "glossary";
	
	/**
	 * url is kept as a raw string and reparsed by getUrl on each call.
	 */
	private String name, url, userName, userPassword;
	/**
	 * Stays null until getHttpClient triggers init or setHttpClient supplies a client.
	 */
	private HttpClient httpClient = null;
	private AuthScope authScope;
	
	/**
	 * Created once by getServiceDocument; reset does not clear it.
	 */
	private ServiceDocument serviceDocument;
	private IRequirementsRepository jfsRepository;

	/**
	 * Name-sorted cache of non-archived project areas; null until the first successful load.
	 */
	private Project[] projects;
	
	private ILoginHandler loginHandler = new ClientLoginHandler();
	private boolean mailConfigured = false;
	/**
	 * Set by reset and cleared at the start of the next reload, so one reset causes one reload.
	 */
	private boolean refreshProjects=false;
	private Date serverTime;
	
	/**
	 * Only stores the arguments; no network access happens until a getter needs the client,
	 * service document or projects.
	 */
	protected Repository(String name, String url, String userName, String userPassword) {
		this.name = name;
		this.url = url;
		this.userName = userName;
		this.userPassword = userPassword;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getUserPassword() {
		return userPassword;
	}

	/**
	 * Lazily builds the client on first use, so every request path goes through init unless
	 * setHttpClient was called first.
	 */
	public HttpClient getHttpClient() {
		if (httpClient == null) {
			init();
		}
		return httpClient;
	}
	
	public String getRepoPath() {
		return getUrl().getPath();
	}
	
	/**
	 * Parses on every call and returns null after printing the stack trace when the string is not
	 * a valid URL.
	 */
	public URL getUrl() {
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}

	private void init() {
		//init the HTTP client etc if it hasn't already been done
		if (httpClient == null) {
			String repoProtocol = getUrl().getProtocol();
			HttpConnectionManagerParams connectionManagerParams = new HttpConnectionManagerParams();
			// With five connections per host and five in total, a sixth concurrent request waits
			// in the multi-threaded manager until a pooled connection is released.
			connectionManagerParams.setDefaultMaxConnectionsPerHost(5);
			connectionManagerParams.setMaxTotalConnections(5);
			connectionManagerParams.setTcpNoDelay(true);
			// A linger value of -1 leaves SO_LINGER unset, so socket close keeps the platform
			// default behaviour.
			connectionManagerParams.setLinger(-1);
			// Stale checking tests a pooled connection before reuse, which avoids failures on
			// connections the server has already closed.
			connectionManagerParams.setStaleCheckingEnabled(true);
			MultiThreadedHttpConnectionManager connectionManager = new MultiThreadedHttpConnectionManager();
			connectionManager.setParams(connectionManagerParams);
			// Both anonymous subclasses call notifyExecute only after super.executeMethod returns
			// normally, so listeners do not see methods whose execution threw.
			if(TRACING != null){
			httpClient = new HttpTraceClient(connectionManager) {
				public int executeMethod(HttpMethod method) throws IOException, HttpException {
					int result = super.executeMethod(method);
					notifyExecute(method);
					return result;
				}
			};
			}else{
				httpClient = new HttpTraceClient2(connectionManager) {
					public int executeMethod(HttpMethod method) throws IOException, HttpException {
						int result = super.executeMethod(method);
						notifyExecute(method);
						return result;
					}
				};
			}
			HostConfiguration hostConfiguration = new HostConfiguration();
		
			// Credentials are bound to the repository's host and port for any realm, as computed
			// by getAuthScope.
			AuthenticationUtil.setCredentials(httpClient, getAuthScope(), getUserName(), getUserPassword());
			
			SSLProtocolSocketFactory sslFactory = SSLProtocolSocketFactory.INSTANCE;
			
			URL serverurl = getUrl();
			
			// Protocol.registerProtocol is static, so this registration affects every commons
			// HttpClient in the JVM, not just this one. With no explicit port, getPort returns -1
			// and the host configuration falls back to the protocol's default port. Schemes other
			// than http and https leave the host configuration without a host.
			if("https".equalsIgnoreCase(repoProtocol)) {
				Protocol sslProtocol = new Protocol(
						  "https", 
						  sslFactory, 
						   serverurl.getDefaultPort());

				Protocol.registerProtocol("https", sslProtocol);
				hostConfiguration.setHost(serverurl.getHost(),serverurl.getPort(), sslProtocol);
			} else if("http".equalsIgnoreCase(repoProtocol)) {
				Protocol nsslProtocol = new Protocol(
						"http", 
						new DefaultProtocolSocketFactory(), 
						serverurl.getDefaultPort());
				Protocol.registerProtocol("http", nsslProtocol);
				hostConfiguration.setHost(serverurl.getHost(),serverurl.getPort(), nsslProtocol);
			}
			
			httpClient.setHostConfiguration(hostConfiguration);
		}
	}
		
	public AuthScope getAuthScope() {
		if (authScope == null) {
			String repoHost = getUrl().getHost();
			int repoPort = getUrl().getPort();
			this.authScope = new AuthScope(repoHost, repoPort, AuthScope.ANY_REALM);
		}
		return authScope;
	}
	
	/**
	 * Only the project list and user profiles are invalidated; userUrl, the service document, the
	 * JFS repository and mailConfigured keep their values.
	 */
	public void reset() {
		refreshProjects = true;
		userCache.clear();
	}
	
	/**
	 * Any failure, including the RuntimeExceptions thrown from getServiceDocument or getUserUrl,
	 * is printed and turned into an empty array.
	 */
	public synchronized Project[] getProjects() {
		try {
			return getProjectsWithException();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Project[0];
	}
	
	public synchronized Project[] getProjectsWithException() throws IOException {
		//populate projects on first use or after a reset
		if (projects == null || refreshProjects) {
			// The flag is cleared before the fetch, so a failed reload is not retried until the
			// next reset.
			refreshProjects = false;
			// The projects URL is built before the JFS check; getUserUrl returns null on its own
			// when the JFS URL is missing.
			String projectsUrl = getProjectsUrl();
			RRCRestClient client = new RRCRestClient();
			List<Project> retrievedProjects = new ArrayList<Project>();
			IRequirementsRepository jfsRepository = getJfsRepository();
			// Without a JFS base URL the empty result is returned without being stored in
			// projects.
			if(jfsRepository.getUrlString() == null) {
				return new Project[0];
			}
			RestResponse restResponse = client.performGet(this, projectsUrl, null);
			// Only a 200 response with a body is parsed; any other outcome still caches an empty,
			// sorted array below.
			if ((null!=restResponse)&&(null!=restResponse.getStream())&&(restResponse.getResponseCode()==200)) {
				InputStream inputStream = restResponse.getStream();
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
				try {
					saxParser.parse(inputStream, projectAreasHandler);
					List<JFSProjectAreaResource> projectAreas = projectAreasHandler.getParsedProjectAreas();
					for (JFSProjectAreaResource projectArea : projectAreas) {
						// Archived project areas are skipped, so they never appear in getProjects
						// or getProject.
						if (projectArea.isArchived() == false) {
							retrievedProjects.add(new Project(this, projectArea.getUrl(), 
									projectArea.getName(),projectArea.getRolesUrl(),
									projectArea.getLinksUrl(),
									projectArea.getMembersUrl()));
						}
					}
				} catch (SAXException e) {
					e.printStackTrace();
				}
			}
			projects = retrievedProjects.toArray(new Project[retrievedProjects.size()]); 
			
			// String.compareTo orders names case-sensitively, so "Zeta" sorts before "alpha".
			Arrays.sort(projects, new Comparator<Project>() {
				public int compare(Project first, Project second) {
					return first.getName().compareTo(second.getName());
				}
			});

			// The mail status is re-read with every project reload, so isMailConfigured is stale
			// until the first load.
			refreshMailConfiguration();
		}

		return projects;
	}
	
	/**
	 * Sets mailConfigured to true only when the parsed service status is exactly "running". A
	 * missing body or an IOException sets it to false, and a SAXException leaves whatever status
	 * the handler had collected.
	 */
	private void refreshMailConfiguration () {
		RRCRestClient client = new RRCRestClient();
		try {
			if(getJfsRepository().getUrlString() == null) {
				return;
			}
			RestResponse restResponse = client.performGet(this, this.getMailUrl(), new HashMap<String,String>());
			if (restResponse.getStream() == null) {
				mailConfigured = false;
				return;
			}
			
				SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
				SaxServiceStatusResourceHandler handler = new SaxServiceStatusResourceHandler();
		
				try {
					saxParser.parse(restResponse.getStream(), handler);
				} catch (SAXException e) {
				}
				this.mailConfigured = handler.getStatus().equals("running");
				
		} catch (IOException e) {
			mailConfigured = false;
		}
	}

	/**
	 * Cached for the lifetime of this object; reset does not clear it.
	 */
	private String userUrl = null;
	
	/**
	 * Issues the current-user request through the JFS repository, not through this repository. A
	 * 302 yields the Location header, and any other response yields the body text. Any exception
	 * is rethrown as a RuntimeException wrapping an AuthenticationException. When the JFS URL is
	 * missing, null is returned and nothing is cached.
	 */
	public synchronized String getUserUrl() {
		if (userUrl == null) {
			String whoamiUrl = this.getServiceFor("jfs:currentUser");
			
			RRCRestClient client = new RRCRestClient();
			try {
				IRequirementsRepository jfsRepository = getJfsRepository();
				if (jfsRepository.getUrlString() == null) {
					return null;
				}
				
				RestResponse restResponse = client.performGet(jfsRepository, whoamiUrl, null);
				//If we get a 302, get the Location header and return it
				if (restResponse.getResponseCode() == 302) {
						userUrl = restResponse.getResponseHeaders().get("Location");
				} else { //return the body because there was no redirect
					InputStream inputStream =  restResponse.getStream();
					userUrl = StreamUtil.inputStreamToString(inputStream);
					
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException(new AuthenticationException(e.getLocalizedMessage()));
			}
		}
		return userUrl;
	}
	
	private String getProjectsUrl() {
		String userUrl = getUserUrl();
		//query the project areas of which the current user is a member
		String projectsQueryUrl = this.getServiceFor("jp06:projectAreas");
		String uri = projectsQueryUrl + "?hasMember=" + userUrl;
		
		try {
			uri = this.url + "processProxy?uri=" + URLEncoder.encode(uri, "UTF-8");
			return uri;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	/**
	 * The JFS repository is created once and linked back to this repository. Its base URL may be
	 * null, which callers check through getUrlString() before sending requests.
	 */
	public IRequirementsRepository getJfsRepository() {
		if (jfsRepository == null) {
			jfsRepository = new JFSRepository(getJFSBaseUrl(), userName, userPassword); 
			((JFSRepository) jfsRepository).setRRCRepository(this);
		}
		return jfsRepository;
	}
	
	/**
	 * @return the base URL of the JFS repo, or null if there is no service document
	 */
	private String getJFSBaseUrl() {
		// getServiceDocument throws on a connection failure rather than returning null, so the
		// null branch only covers a document that is null without an error.
		String jfsBaseUrl = null;
			ServiceDocument serviceDocument = getServiceDocument();
			if (serviceDocument!=null){
				jfsBaseUrl = serviceDocument.getServiceURLFor("jfs:storage");
				//strip the last path segment of the storage service URL
				jfsBaseUrl = jfsBaseUrl.substring(0, jfsBaseUrl.lastIndexOf("/"));
			}

		return jfsBaseUrl;
	}
	
	/**
	 * The loop does not stop at the first hit, so with duplicate names the last match in sorted
	 * order is returned. The result is null when nothing matches or when loading failed.
	 */
	public Project getProject(String name) {
		Project targetProject = null;
		for (Project project : getProjects()) {
			if (name.equals(project.getName())) {
				targetProject = project;
			}
		}
		return targetProject;
	}

	/**
	 * Authentication is probed against the service document URL.
	 */
	public URL getAuthenticationUrl() {
		try {
			return new URL(this.getServiceDocumentUrl());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public String[] getServerVersions() {
		
		ServiceDocument serviceDocument = getServiceDocument();
		return serviceDocument.getServerVersions();
	}
	
	/**
	 * Looks up a service URL by its title, such as "jfs:currentUser" or "jp06:projectAreas".
	 */
	public String getServiceFor(String title) {
		ServiceDocument serviceDocument = getServiceDocument();
		return serviceDocument.getServiceURLFor(title);
	}
	
	/**
	 * The cached document's connection error is checked on every call, not only at creation. IO
	 * and SAX errors are rethrown as RuntimeExceptions, and any other stored exception lets the
	 * document be returned.
	 */
	public ServiceDocument getServiceDocument() {
		if (serviceDocument == null) {
			serviceDocument = new ServiceDocument(this, getServiceDocumentUrl());
		}
		
		if (serviceDocument.getConnectionException() instanceof IOException){
			throw new RuntimeException(new IOException(serviceDocument.getConnectionException().getLocalizedMessage()));
		}else if (serviceDocument.getConnectionException() instanceof SAXException){
			throw new RuntimeException(new SAXException(serviceDocument.getConnectionException().getLocalizedMessage()));
		}
		return serviceDocument;
	}
	
	/**
	 * This getter and the similar ones below all build their result as url plus a fixed segment,
	 * with no request made.
	 */
	public String getResourcesUrl() {
		return this.url + RRC_BASE_URL;
	}
	
	public String getOSLCUrl() {
		return this.url + "requirementFactory";
	}
	
	public String getQueryUrl() {
		return this.url + RRC_QUERY_URL;
	}
	
	public String getSparqlQueryUrl() {
		return this.url + RRC_SPARQL_QUERY_URL;
	}
	
	public String getFoldersUrl() {
		return this.url + RRC_FOLDERS_URL;
	}
	
	public String getPropertiesUrl() {
		return this.url + RRC_PROPERTIES_URL;
	}
	
	public String getTagsUrl() {
		return this.url + RRC_TAGS_URL;
	}
	
	public String getFriendsUrl() {
		return this.url + RRC_FRIENDS_URL;
	}
	
	public String getProjectResourcesUrl() {
		return this.url + RRC_PROJECTRESOURCES_URL;
	}
	
	
	public String getProjectTemplatesUrl () {
		return this.url + RRC_PROJECTTEMPLATES_URL;
	}
	
	public String getCLMSampleProjectURl () {
		return this.url + RRC_CLM_SAMPLE_PROJECT_URL;
	}
	
	public String getServiceDocumentUrl() {
		return this.url + RRC_SERVICEDOCUMENT_URL;
	}
	
	public String getProjectServiceDocumentUrl() {
		return this.url + RRC_PROJECTSERVICEDOCUMENT_URL;
	}

	public String getCommentsUrl() {
		return this.url + RRC_COMMENTS_URL;
	}

	public String getWrapperResourceUrl() {
		return this.url + RRC_WRAPPER_RESOURCE_URL;
	}

	public String getBinaryResourceUrl() {
		return this.url + RRC_BINARY_RESOURCE_URL;
	}
	
	public String getLinkTypesUrl() {
		return this.url + RRC_LINK_TYPES_URL;
	}
	
	public String getLinksUrl() {
		return this.url + RRC_LINKS_URL;
	}

	
	public String getLinks20Url() {
		return this.url + RRC_LINKS_20_URL;
	}
	
	public String getMailUrl() {
		return this.url + RRC_MAIL_URL;
	}

	public String getTemplatesUrl() {
		return this.url + RRC_TEMPLATES_URL;
	}

	public String getRevisionsUrl() {
		return this.url + RRC_REVISIONS_URL;
	}
	public String getImportUrl() {
		return this.url + RRC_IMPORT_URL;
	}
	public String getExportUrl() {
		return this.url + RRC_EXPORT_URL;
	}
	/**
	 * The collection the attribute groups of the repository are part of.
	 */
	public String getAttributeGroupsUrl() {
		return this.url + RRC_ATTRIBUTE_GROUPS_URL;
	}

	public String getTypesUrl() {
		return this.url + RRC_TYPES_URL;
	}
	public String getGlossaryUrl() {
		return this.url + RRC_GLOSSARY_URL;
	}
	
	public String getUrlString() {
		return this.url;
	}

	public void registerLoginHandler(ILoginHandler loginHandler) {
		this.loginHandler = loginHandler;
	}
	public ILoginHandler getLoginHandler() {
		return loginHandler;
	}

	public static final String RRC_RECENTFEEDS_URL = "recentfeeds";
  	
	/**
	 * Same processProxy wrapping as getProjectsUrl, but without the hasMember filter, so it
	 * addresses all project areas.
	 */
	public String getProjectAreasUrl() {
  		String uri = this.getServiceFor("jp06:projectAreas");
  		try {
  			uri = this.url + "processProxy?uri=" + URLEncoder.encode(uri, "UTF-8");
  			return uri;
  		} catch (UnsupportedEncodingException e) {
  			e.printStackTrace();
  		} 
  		return null;
  	}

	public static final String RRC_DISCOVERY_URL = "discovery";
	public static final String RRS_SERVICEDOCUMENT_URL = "service-document";

	public static final String RRC_REVIEWS_URL = "reviews";
	public static final String RRC_REVIEW_RESULTS_URL = "reviews/results";
	
	private static final String RRC_OPERATIONS_URL = "operations";
	private static final String RRC_PROCESS_SECURITY_URL = "process-security";

	public static final String RRC_BASELINES_URL = "baselines";


	/**
	 * The constant is static; qualifying it with this has the same effect as using it directly.
	 */
	public String getOperationsUrl() {
		return this.url + this.RRC_OPERATIONS_URL;
	}

	public String getProcessSecurityUrl() {
		return this.url + this.RRC_PROCESS_SECURITY_URL;
	}

	public String getProjectsServiceUrl() {
		return this.url + this.RRC_PROJECTS_URL;
	}
	
	public String getReviewsUrl(){
		return this.url + this.RRC_REVIEWS_URL;
	}	

	/**
	 * IO and SAX errors never reach this return, because getServiceDocument throws for them first.
	 */
	public Exception getConnectionException(){
		ServiceDocument sd = getServiceDocument();
		return sd.getConnectionException();
	}

	public boolean isMailConfigured() {
		return mailConfigured;
	}

	/**
	 * A client set here bypasses init, so it lacks the credentials, host configuration and
	 * listener notification that init adds unless the caller set them up.
	 */
	public void setHttpClient(HttpClient client) {
		this.httpClient = client;
	}
	
	// set of information loaded from the user RDF document
	private static class UserProperties {
		String userId;
		String name;
		String email;
		String imageUrl;
		public void configureUser(User user) {
			user.userId = userId;
			user.name = name;
			user.email = email;
			user.imageUrl = imageUrl;
		}
		
	}
	
	/**
	 * Keyed by the user resource URL and emptied by reset; the HashMap has no synchronization of
	 * its own.
	 */
	Map<String, UserProperties> userCache = new HashMap<String, UserProperties>();
	
	/**
	 * Returns false on a cache miss and leaves the User untouched, so the caller must fetch and
	 * call loadUserProperties.
	 */
	boolean loadUserPropertiesFromCache(User user, String url) {
		UserProperties userProperties = userCache.get(url);
		if (userProperties == null) {
			return false;
		} else {
			userProperties.configureUser(user);
			return true;
		}
	}
	

	boolean loadUserProperties(User user, String url,InputStream inputStream) {
		UserProperties userProperties = new UserProperties();
		// The entry is cached before parsing, so after a failed parse the cache keeps it with
		// whatever fields were set. loadUserPropertiesFromCache will then report a hit for it.
		userCache.put(url, userProperties);
		
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document xmlDoc = builder.parse(inputStream);

			userProperties.userId = getNodeValue(xmlDoc, "/RDF/Description/nick");
			userProperties.name = getNodeValue(xmlDoc, "/RDF/Description/name");
			
			
			String mbox = getAttributeValue(xmlDoc, "/RDF/Description/mbox", "rdf:resource");
			// "mailto:a@b" becomes "a@b". A missing mbox element makes mbox null, so replace
			// throws and the method returns false with email and image unset.
			userProperties.email = mbox.replace("mailto:", "");
			userProperties.imageUrl = getAttributeValue(xmlDoc, "/RDF/Description/img", "rdf:resource");

			// populate the user object
			userProperties.configureUser(user);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	/**
	 * Returns the text of the first node matched by the path, or null when nothing matches.
	 */
	private String getNodeValue(Document xmlDoc, String path) throws Exception {
		
		NodeList nodes = XPathParser.findNodes(path, xmlDoc);

		if (nodes.getLength() > 0) {
			Node node = nodes.item(0);
			return node.getTextContent();
		}
		
		return null;
	}
	
	/**
	 * The first match is cast to Element, and DOM getAttribute returns an empty string, not null,
	 * when the attribute is absent.
	 */
	private String getAttributeValue(Document xmlDoc, String path, String name) throws Exception {
		
		NodeList nodes = XPathParser.findNodes(path, xmlDoc);

		if (nodes.getLength() > 0) {
			Node node = nodes.item(0);
			Element element = (Element) node;
			return element.getAttribute(name);
		}
		
		return null;

	}
	
	/**
	 * Always returns null in this class.
	 */
	public String getJsessionId() {
		return null;
	}

	public Date getServerTime() {
		return serverTime;
	}

	public void setServerTime(Date date) {
		this.serverTime = date;
	}

	public String getWrappedResourceUrl() {
		return this.url + RRC_WRAPPED_RESOURCE_URL;
	}

	public String getProxyUrl() {
		return this.url + RRC_PROXY_URL;
	}

	public String getRequestValidationUrl() {
		return this.url + RRC_REQUEST_VALIDATION_URL;
	}
	public String getResponseValidationUrl() {
		return this.url + RRC_RESPONSE_VALIDATION_URL;
	}
	public String getArtifactConverterUrl() {
		return this.url + this.RRC_ARTIFACTCONVERTER_URL;
	}

	public String getModulesUrl() {
		return this.url + RRC_MODULES_URL;
	}
	
	/**
	 * A plain ArrayList, so adding or removing listeners during notifyExecute iteration would
	 * throw ConcurrentModificationException.
	 */
	List<ExecuteListener> listeners = new ArrayList<ExecuteListener>();

	public void addExecuteListener(ExecuteListener listener){
		listeners.add(listener);
	}
	
	/**
	 * Each listener's exception is swallowed, so a failing listener neither stops later listeners
	 * nor changes the executeMethod result.
	 */
	void notifyExecute(HttpMethod method){
		for (ExecuteListener listener : listeners) {
			try{
				listener.handleExecute(method);
			}catch(Exception ex){
				
			}
		}		
	}
	
	/**
	 * Removes only the first listener equal to the argument; if it was never added, nothing
	 * changes.
	 */
	public void removeExecuteListener(ExecuteListener listener){
		listeners.remove(listener);
	}
}
