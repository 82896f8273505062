/*
 * Serves the discovery documents of the requirements-management front-side server: the root
 * services document, the RM service provider catalog, the home menu, and one services descriptor
 * for each project area. GET and HEAD requests are routed by the last path fragment, or by whether
 * the URI matches the "<discovery root>/<project>/services.xml" pattern. The catalog, home menu
 * and project descriptors all read project areas by fetching an RDF/XML listing from the
 * project-area service through the shared HTTP client wrapper. That listing is parsed with SAX
 * into JFSProjectAreaResource objects. The front-side URL from Config or IConfig is the base of
 * every link the documents publish.
 */
package com.ibm.rdm.fronting.server.services.discovery.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.RootServicesDocument;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.discovery.ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ServiceProviderCatalog;
import com.ibm.rdm.fronting.server.common.jena.core.JFSHomeMenuVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.repository.IRepositoryAccessManager;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.xml.sax.SAXException;

/**
 * Internal service to provide service discovery operations for RRS 3.0 as described in the Details for RDF
 * Requirements Management Service 3.0 pattern
 */
public class DiscoveryServiceInternal extends InternalDomainServiceBase {
	
	/**
	 * A single static logger shared by all instances; it records missing build-version files and
	 * SAX parse failures.
	 */
	private static Log logger = LogFactory.getLog(DiscoveryServiceInternal.class);

	public static String OSLC_V1_SERVICE_DESCRIPTION = "application/x-oslc-rm-service-description-1.0+xml";
	
	/**
	 * Used only to cut off the query string before the services-descriptor path is matched against
	 * its regex.
	 */
	private String URL_QUERYSTRING_CHAR = "?";
	
	public static final String DISCOVERY_PATH_FRAGMENT = "discovery";

	public static final String SERVICES_CATALOG_PATH_FRAGMENT = "RMCatalog";
	
	public static final String SERVICES_DESCRIPTOR_PATH_FRAGMENT = "services.xml";
	
	public static final String LINKS_PATH_FRAGMENT = "links";

	public static final String DUMMY_PROJECT_ID = "Project1";
	
	/**
	 * Appended to the front-side URL to form the link of the "all projects" home-menu item.
	 */
	private static final String VIEW_PROJECTS_BASE_PATH = "/web#action=com.ibm.rdm.web.pages.showAllProjectsPage";
	
	private static final String VIEW_PROJECTS_IMAGE_PATH = "/web/com.ibm.rdm.web/common/images/all-projects.png";
	
	/**
	 * Usage value attached to the "all projects" item, which places it in the home menu.
	 */
	private static final String HOME_MENU_ALL_USAGE_URL = "http://galbenia.net/ns/ui/menuUsage#all";

	/**
	 * doGet: serves the root services document, the RM catalog, the home menu and project services descriptors.
	 */
	@Override
	public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		// Stays null until one branch builds a document; it is written as UTF-8 with status 200
		// once the try block completes.
		String documentContent = null;
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse();

		String requestURIString = RequestUtils.getRequestURI(request);
		// The branch is chosen by the last fragment; for a descriptor path the project id is the
		// fragment just before it, e.g. ".../discovery/P1/services.xml" gives "P1".
		String[] pathFragments = getPathFragmentsFromRequest(request);
		int lastFragmentIndex = pathFragments.length - 1;
		String lastPathFragment = pathFragments[lastFragmentIndex];

		try{
			// Matched case-insensitively, so "RootServices" is also served, unlike the catalog and
			// home-menu fragments.
			if ("rootservices".equalsIgnoreCase(lastPathFragment)){
				
				IConfig config = context.getService(IConfig.class);
				IRepositoryAccessManager manager = context.getService(IRepositoryAccessManager.class);
				// Whether the repository is open decides only whether the response may be cached;
				// the document is built either way.
				boolean open = manager.isOpenForBusiness(request);
				
				documentContent = buildRootServicesDoc(config, requestURIString);
				response.addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
					
				if (open) {
					// The value is 5 * 60 * 1000 = 300000 ms, so shared caches may keep the root
					// services document for five minutes from now.
					response.addHeader("Expires", DateFormatUtil.format("EEE, dd MMM yyyy HH:mm:ss z", new Date(System.currentTimeMillis() + 5 * 60 * 1000)));
					response.addHeader("Cache-Control", "public");
				}
				
			}else if (SERVICES_CATALOG_PATH_FRAGMENT.equals(lastPathFragment)) {
				ServiceProviderCatalog cat = buildRMCatalogDoc(context);
				documentContent = cat.getRdfXmlString();
				response.addHeader("Content-Type", cat.getContentType());
			
            } else if (RRCConstants.Service.HomeMenu.getName().equals(lastPathFragment)) {

				 documentContent = buildHomeMenuDocument(context);
				 response.addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());				 				 

			} else if (isValidProjectDescriptorPath(requestURIString, getDiscoveryServiceRootPath())) {
				
				// The fragment just before "services.xml" is taken as the project id.
				String projectId = pathFragments[lastFragmentIndex - 1]; // 1 before end
				ServiceDescriptor desc = buildProjectServicesDescriptorDoc(context, projectId);
				documentContent = desc.getRdfXmlString();
				response.addHeader("Content-Type", desc.getContentType());
			}
		} catch (UnexpectedResponseException ex) {
			// The upstream status line and the exception message are copied into this response
			// before anything is returned or rethrown.
			mapJFSResponseExceptionToResponse(response, ex);
			// A 401 from the project-area service is rethrown so that callers further up can
			// handle the authentication challenge; any other upstream error ends the request with
			// the copied status.
			if (ex.getResponse() != null && ex.getResponse().getStatusLine().getStatusCode() == 401) {
				throw ex;
			}
			else {
				return;
			}
		}		

		// Encoded as UTF-8 to match the charset the builders use when they serialise.
		byte[] docBytes = documentContent.getBytes(CharSet.Utf8.toString());
		InputStream input = new ByteArrayInputStream(docBytes);
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		response.setStatusCode(200);

	}

	/**
	 * Answers HEAD with a status and Content-Type and no body, except when a project lookup fails,
	 * in which case the upstream status and a message are copied instead.
	 */
	@Override
	public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception {
        HttpRequest request = context.getRequest();
        HttpResponse response = context.getResponse();

		String requestURIString = RequestUtils.getRequestURI(request);

		boolean isValidPath = false;
		String discoveryPath = getDiscoveryServiceRootPath();
		
		// Accepted under both "<discovery root>/rootservices" and "<front-side URL>/rootservices";
		// both comparisons ignore case, while the catalog comparison is exact.
		String rootServicesDiscoveryPath = discoveryPath + "rootservices";
		String rootservicesPath = Config.getInstance().getRDMFrontSideURL() + "/" + "rootservices";
		String serviceCatalogPath = discoveryPath + SERVICES_CATALOG_PATH_FRAGMENT;

		if (rootServicesDiscoveryPath.equalsIgnoreCase(requestURIString)) { // both root services paths are supported
			isValidPath = true;
			response.addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		} else if (rootservicesPath.equalsIgnoreCase(requestURIString)) {
			isValidPath = true;
			response.addHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		} else if (serviceCatalogPath.equals(requestURIString)) { //"/discovery/RMCatalog" 
			isValidPath = true;
			response.addHeader("Content-Type", HttpContentTypes.OslcDiscServiceProviderCatalog.getMimeType());
		} else if (isValidProjectDescriptorPath(requestURIString, discoveryPath)){
			
			String[] pathFragments = getPathFragmentsFromRequest(request);
			// The second-to-last fragment is the project id, as in doGetInternal.
			final String projectId = pathFragments[pathFragments.length-2];
			
			// check if this project exist
			String projectAreaUrl = getJFSProjectAreaUrl(projectId);
			
			IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
			HttpResponse jfsResponse = null;
			try {
			    // The project area is fetched only to check that it exists; its body is not read
			    // here.
			    jfsResponse = httpClient.getResource(projectAreaUrl, context.getRequest());
			    if (200 != jfsResponse.getStatusLine().getStatusCode()) {
				String message = ServerMessages.DiscoveryServiceInternal_0 + requestURIString;
				InputStream input = new ByteArrayInputStream(message.getBytes());
				BasicHttpEntity outEntity = new BasicHttpEntity();
				response.setEntity(outEntity);
				outEntity.setContent(input);
				// Returning early skips the 200/404 assignment at the end, so the client sees the
				// upstream status, such as 401 or 404.
				response.setStatusLine(jfsResponse.getStatusLine());
				return;
			    }
			    isValidPath = true;
			    
			    /* for any valid projects, return services descriptor MIME type */
				response.setHeader("Content-Type", HttpContentTypes.OslcRmServiceDescription.getMimeType());
			}
			finally {
			    // Runs on the early return as well, so the upstream response is always handed back
			    // to the client wrapper.
			    httpClient.finalizeResponse(jfsResponse);
			}
		}
		
		if (isValidPath) {
			response.setStatusCode(200);
		} else {
			response.setStatusCode(404);
		}
	}

	/**
	 * POST is left entirely to the base class behaviour.
	 */
	@Override
	public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doPostInternal(context);
	}

	/**
	 * PUT is left entirely to the base class behaviour.
	 */
	@Override
	public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doPutInternal(context);
	}

	/**
	 * DELETE is left entirely to the base class behaviour.
	 */
	@Override
	public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception {
		super.doDeleteInternal(context);
	}

	/**
	 * Discovery responses are always produced by this service and never redirected for data.
	 */
	@Override
	public boolean allowsDataRedirect() {
		return false;
	}

	/**
	 * Every request URI is reported as the LinkTypes service, whatever its path.
	 */
	@Override
	protected RRCConstants.Service getServiceInfo(String requestURI) {
		//TODO: define actual DiscoveryService services
		return RRCConstants.Service.LinkTypes;
	}
	
	/**
	 * generate new service descriptor for ServiceDescriptor construction
	 * @return
	 */
	protected ServiceDescriptor getServiceDescriptor() {
		
		// A protected factory hook, so a subclass can supply its own ServiceDescriptor for
		// buildProjectServicesDescriptorDoc to fill in.
		return new ServiceDescriptor();
	}
	
	/**
	 * generate new service provider catalog for ServiceProviderCatalog construction
	 * @return
	 */
	protected ServiceProviderCatalog getServiceProviderCatalog() {
		
		// A protected factory hook, so a subclass can supply its own catalog for buildRMCatalogDoc
		// to fill in.
		return new ServiceProviderCatalog();
	}
	
	
	/**
	 * Builds project services descriptor document (RDF/XML ServiceDescription) as defined in the Details for RDF
	 * Requirements Management Service 3.0 Resource Pattern implementation document
	 * 
	 * @param context
	 * @param projectId
	 * @return the services descriptor
	 * @throws Exception
	 */
	@SuppressWarnings("unused")
	protected ServiceDescriptor buildProjectServicesDescriptorDoc(IInternalHttpServiceExecutionContext context, String projectId) throws Exception {
		// getProjectAreaById returns null unless the lookup yields exactly one project area, and
		// every setter below reads from this object.
		JFSProjectAreaResource projectAreaResource = getProjectAreaById(context, projectId);
		String webAppUrl = Config.getInstance().getRDMWebAppRequirementPickerURL();

		// XXX: at least part of this build should be against a
		// standard service description document framework
		// instead of hard-coding the individual property definitions
		ServiceDescriptor serviceDescriptor = getServiceDescriptor();
		
		String requestURIString = RequestUtils.getRequestURI(context.getRequest());
		// The descriptor's about URL is the request URI exactly as received, including any query
		// string.
		serviceDescriptor.setAboutURL(requestURIString);
		serviceDescriptor.setOslcDetailsUrl(projectAreaResource.getUrl());

		serviceDescriptor.setTitle(projectAreaResource.getName() + ServerMessages.DiscoveryServiceInternal_1);
		serviceDescriptor.setDescription(ServerMessages.DiscoveryServiceInternal_2 + projectAreaResource.getName());
		serviceDescriptor.setPublisher(Config.getInstance().getRDMFrontSideURL() + "/application-about"); //TODO: get actual publisher URL

		serviceDescriptor.setHomeUrl(Config.getInstance().getRDMWebAppProjectURL() + projectAreaResource.getUrl());
		
		serviceDescriptor.setWebAppReqPickerUrl(webAppUrl + "?project=" + projectAreaResource.getId());
		// The project URL is encoded once here and appended to each picker, factory and creation
		// base URL below, e.g. pickerBase + encode(projectUrl).
		String encodedProjectUrl = UriUtil.encode(projectAreaResource.getUrl());
		serviceDescriptor.setWebAppReqPickerUrl(webAppUrl + encodedProjectUrl);

		// add hints
		String reqPickerHeightHint = Config.getInstance().getRDMWebAppRequirementPickerHeight();
		String reqPickerWidthHint = Config.getInstance().getRDMWebAppRequirementPickerWidth();
		// The hints are passed as width first, then height, which is the reverse of the order in
		// which they were read.
		serviceDescriptor.setWebPickerSizeHints(reqPickerWidthHint, reqPickerHeightHint);

		String webAppCollectionPickerUrl = Config.getInstance().getRDMWebAppCollectionPickerURL();
		serviceDescriptor.setWebAppCollectionPickerUrl(webAppCollectionPickerUrl + encodedProjectUrl); 

		// add hints
		String collPickerHeightHint = Config.getInstance().getRDMWebAppCollectionPickerHeight();
		String collPickerWidthHint = Config.getInstance().getRDMWebAppCollectionPickerWidth();
		serviceDescriptor.setWebCollectionPickerSizeHints(collPickerWidthHint, collPickerHeightHint);

		String requirementFactoryUrl = Config.getInstance().getRDMRequirementFactoryURL();
		serviceDescriptor.setRequirementFactoryUrl(requirementFactoryUrl + encodedProjectUrl);

		String webAppCreationUrl = Config.getInstance().getRDMWebAppReqCreationURL();
		serviceDescriptor.setWebAppReqCreationUrl(webAppCreationUrl + encodedProjectUrl);
		
		String webAppCreationWidthHint = Config.getInstance().getRDMWebAppReqCreationWidth();
		String webAppCreationHeightHint = Config.getInstance().getRDMWebAppReqCreationHeight();
		serviceDescriptor.setWebReqCreationSizeHints(webAppCreationWidthHint, webAppCreationHeightHint);

		String webAppColCreationUrl = Config.getInstance().getRDMWebAppColCreationURL();
		serviceDescriptor.setWebAppColCreationUrl(webAppColCreationUrl + encodedProjectUrl);
	
		String colCreationHeightHint = Config.getInstance().getRDMWebAppColCreationHeight();
		String colCreationWidthHint = Config.getInstance().getRDMWebAppColCreationWidth();
		serviceDescriptor.setWebColCreationSizeHints(colCreationWidthHint, colCreationHeightHint);

		String viewServiceUrl = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Views.getName();
		// The "&amp;" is written as an escaped entity, so it stays literal text in the query
		// string it produces.
		serviceDescriptor.setQueryBase(viewServiceUrl + "?oslc.query=true&amp;projectURL=" + encodedProjectUrl); 

		String frontingUrl = Config.getInstance().getRDMFrontSideURL();
		String linkUrl = frontingUrl + "/" + RRCConstants.Service.Links.getName() + "/oslc/implementedByLinks"; 

		serviceDescriptor.setCreateImplementedByLinksServiceUrl(linkUrl);

		String validatedbyLinkUrl = frontingUrl + "/" + RRCConstants.Service.Links.getName() + "/oslc/validatedByLinks"; 

		serviceDescriptor.setCreateValidatedByLinksUrl(validatedbyLinkUrl);
		
		// The filter service is addressed by project id rather than by the encoded project URL,
		// giving "<front-side>/<CalmFilter name>/<id>/requirementsChangedSince".
		final String filterServiceUrl = frontingUrl + "/" + RRCConstants.Service.CalmFilter.getName() + "/" + projectAreaResource.getId();
		serviceDescriptor.setRequirementsChangedSinceFilterUrl(filterServiceUrl + "/requirementsChangedSince");

		return serviceDescriptor;
	}
	
	/**
	 * Build the rootServices document with dynamically generated JFS service elements
	 * @param config
	 * @param requestURIString
	 * @return
	 */
	private String buildRootServicesDoc(IConfig config, String requestURIString) {
		// Version strings are fixed here; only the build version comes from a file on disk.
		RootServicesDocument rootServicesDoc = new RootServicesDocument();
		
		rootServicesDoc.setTitle(ServerMessages.AppName);
		rootServicesDoc.setDescription(ServerMessages.AppDescription);
		rootServicesDoc.setServerMajorVersion("3");
		rootServicesDoc.setServerVersion("3.0.1.0");
		String buildVersion  = getBuildVersion(config);
		rootServicesDoc.setBuildVersion(buildVersion);
		rootServicesDoc.setRRCExtensions("0.1.3-0.1.5");
		rootServicesDoc.setUrl(config.getRDMFrontSideURL());
		rootServicesDoc.setInfocenterRoot(config.getRDMInfocenterRoot());
		rootServicesDoc.setPublisher(config.getRDMFrontSideURL() + "/application-about"); // TODO: get actual publisher URL from fronting server config
		
		// The JFS service map and both property lists come from configuration and are passed
		// together to getRdfXmlString.
		Map<String,String> jfsServiceMap = config.getJFSServices();
		
		List<String> jfsServiceProperties = config.getJFSServiceProperties();
		
		List<String> rrsServiceProperties = config.getRRSServiceProperties();
		
		// add the oauthDomain property to root services unless the JFS properties already provide it
		boolean oauthDomainFound = false;
		// A property counts as present if any JFS property string contains "jfs:oauthDomain", so
		// no duplicate element is added.
		if(jfsServiceProperties!=null)
			for(String property :jfsServiceProperties) {
				if(property.contains("jfs:oauthDomain")) {
					oauthDomainFound = true;
				}
			}
		
		if(!oauthDomainFound) {
			// The front-side URL becomes the OAuth domain by being appended to the RRS property
			// list that config returned.
			rrsServiceProperties.add("<jfs:oauthDomain>" + config.getRDMFrontSideURL() + "</jfs:oauthDomain>");
		}
				
		String rootServices = rootServicesDoc.getRdfXmlString(jfsServiceMap, jfsServiceProperties, rrsServiceProperties);
		String frontsideURL = config.getRDMFrontSideURL();
		// When the configured host is localhost, each occurrence of the front-side URL in the
		// output is rewritten to the requested URI without its last segment; for example,
		// "<host>/ctx/rootservices" becomes "<host>/ctx".
		if (frontsideURL.contains("localhost")) {
			// this means we are using the default host, so build the url from the requestURIString 
			requestURIString = requestURIString.substring(0, requestURIString.lastIndexOf("/"));
			rootServices = rootServices.replaceAll(frontsideURL, requestURIString);
		}
		
		return rootServices;
	}
	
	/**
	 * Reads the build version from the build/built-on.txt file, or returns null if it is missing
	 */
	private String getBuildVersion(IConfig config) {
		// The path is resolved against the application context by config; if the file is absent
		// the error is logged and the build version is left null.
		String filename = "/build/built-on.txt";
		File file = config.getAppContextConfigFile(filename);
		if (file != null && file.exists()) {
			return config.getTextFromFile(file);
		}
		logger.error(ServerMessages.DiscoveryServiceInternal_3 +filename);
		return null;
	}
	
	/**
	 * Builds the home menu RDF/XML document listing the project areas plus an "all projects" item
	 */
	@SuppressWarnings("unused")
	private String buildHomeMenuDocument(IInternalHttpServiceExecutionContext context) throws Exception {
		
		// An empty project URL prefix means items link straight to the project URL; otherwise the
		// link is the prefix plus the URL-encoded project URL.
		IConfig config = context.getService(IConfig.class);
		String rdmWebAppProjectUrlPrefix = config.getRDMWebAppProjectURL();

		Model model = RRS30.createModel();
		model.setNsPrefix(XmlNamespaces.JfsUi.getPrefix(), XmlNamespaces.JfsUi.getURL());
		// The "all" parameter defaults to "false", so without it only the current user's projects
		// are listed; any value other than a case-insensitive "true" also gives false.
		String allParamValue = RequestUtils.getFirstParameterValue(context.getRequest(), "all", String.valueOf(false));
		boolean getAllProjects = Boolean.parseBoolean(allParamValue);
		
		List<JFSProjectAreaResource> projectAreas = getProjectAreas(context, getAllProjects /* all projects vs. current user's projects */);
		Resource item;
		
		for (JFSProjectAreaResource projectAreaResource : projectAreas) {
			
			// Each project becomes an anonymous resource with a type, a title, the project
			// resource and a URL.
			item = model.createResource();
			item.addProperty(RDF.type, JFSHomeMenuVocabulary.itemClass);
			item.addProperty(DCTerms.title, projectAreaResource.getName());
			
			String projectUrl = projectAreaResource.getUrl();		
			item.addProperty(JFSHomeMenuVocabulary.resource, model.createResource(projectUrl));
			
			// if rdm web app URL prefix is not set, assume the link is technology neutral
			// -- URL should already be encoded, which is required in the web app URL
			if (rdmWebAppProjectUrlPrefix.length() > 0) {
				projectUrl = String.format("%s%s", rdmWebAppProjectUrlPrefix, URLEncoder.encode(projectUrl, CharSet.Utf8.toString()));
			}
			
			item.addProperty(JFSHomeMenuVocabulary.url, model.createResource(projectUrl));			
		}
		
		// One "all projects" item is always added after the project items, even when the project
		// list is empty.
		item = model.createResource();
		item.addProperty(RDF.type, JFSHomeMenuVocabulary.itemClass);
		item.addProperty(DCTerms.title, ServerMessages.All_Projects);
		item.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "link"), model.createResource(config.getRDMFrontSideURL() + VIEW_PROJECTS_BASE_PATH));
		item.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "icon"), model.createResource(config.getRDMFrontSideURL() + VIEW_PROJECTS_IMAGE_PATH));
		// this specific "usage" property marks the item as belonging to the home menu
		item.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "usage"), model.createResource(HOME_MENU_ALL_USAGE_URL));
				
		// serialize the Jena model to RDF/XML and return it
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		// Written in abbreviated RDF/XML syntax into memory and decoded back as UTF-8.
		model.write(bytesOut, "RDF/XML-ABBREV");
		
		return new String(bytesOut.toByteArray(), CharSet.Utf8.toString());
	}

	/**
	 * Builds the RM service provider catalog listing all project areas
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	protected ServiceProviderCatalog buildRMCatalogDoc(IInternalHttpServiceExecutionContext context) throws Exception {		
		// The catalog always lists every project area, because the one-argument getProjectAreas
		// asks for all projects.
		IConfig config = context.getService(IConfig.class);
		
		ServiceProviderCatalog rmCatalog = getServiceProviderCatalog();
		rmCatalog.setTitle(ServerMessages.DiscoveryServiceInternal_6);
		rmCatalog.setAbout(config.getRDMFrontSideURL() + "/discovery/RMCatalog");
		rmCatalog.setPublisher(config.getRDMFrontSideURL() + "/application-about"); //TODO: find actual publisher URL

		List<JFSProjectAreaResource> projectAreas = getProjectAreas(context);
		
		for (JFSProjectAreaResource projectAreaResource : projectAreas) {
			String detailsUrl = projectAreaResource.getUrl();
			// Each entry's consumer registry is the project URL plus "/links", and its service URL
			// comes from OSLCUtil.
			String consumerRegistryUrl = detailsUrl + "/" + LINKS_PATH_FRAGMENT;
			
			String serviceUrl = OSLCUtil.getProjectServiceDescriptorUrl(projectAreaResource.getUrl());			
			rmCatalog.addCatalogEntry(projectAreaResource.getName(), serviceUrl, detailsUrl, consumerRegistryUrl);
		}

		return rmCatalog;	
	}
	
	/**
	 * Retrieves the project area matching projectId
	 * 
	 * @param context
	 * @param projectId
	 * @return JFSProjectAreaResource
	 * @throws Exception
	 */
	private JFSProjectAreaResource getProjectAreaById(IInternalHttpServiceExecutionContext context, String projectId) throws Exception {	
		// A single project-area URL is fetched; zero or several parsed entries give null rather
		// than an error.
		String projectAreaUrl = getJFSProjectAreaUrl(projectId);
		List<JFSProjectAreaResource> projectAreaResources = getProjectAreasCollection(context, projectAreaUrl);
		JFSProjectAreaResource projectAreaResource = null;
		if(projectAreaResources.size()==1){
			projectAreaResource = projectAreaResources.get(0);
		}
		return projectAreaResource;
	}
	
	private List<JFSProjectAreaResource> getProjectAreas(IInternalHttpServiceExecutionContext context) throws Exception {
		// Always asks for all project areas, not just the current user's.
		return getProjectAreas(context, true);
	}
	
	/**
	 * Returns project areas, either for all projects or only those the current user is a member of
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private List<JFSProjectAreaResource> getProjectAreas(IInternalHttpServiceExecutionContext context, boolean getAllProjects) throws Exception {        
		// With getAllProjects false, the listing is filtered by appending "?hasMember=" followed
		// by the current user's URL, which the project-area service supplies.
		String projectAreasUrl = getJfsProjectAreasURL();

		if (getAllProjects == false) {
		    String currentUserUrl = context.getService(IProjectAreaService.class)
			.getCurrentUser(context);
		    projectAreasUrl += "?hasMember=" + currentUserUrl;
		}

		return getProjectAreasCollection(context, projectAreasUrl);
	}
	
	/**
	 * Any non-200 status throws UnexpectedResponseException carrying the upstream response;
	 * doGetInternal maps it back to the client.
	 */
	private List<JFSProjectAreaResource> getProjectAreasCollection(IInternalHttpServiceExecutionContext context, String projectAreasUrl)
			throws Exception {
		HttpRequest request = context.getRequest();
		// Starts as an empty list, so a SAX parse failure returns no project areas instead of
		// throwing.
		List<JFSProjectAreaResource> projectAreas = new ArrayList<JFSProjectAreaResource>();
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsResponse = null;
		try {
		    jfsResponse = httpClient.getResource(projectAreasUrl, request);
		    if (200 != jfsResponse.getStatusLine().getStatusCode()) {
				throw new UnexpectedResponseException(ServerMessages.DiscoveryServiceInternal_7 + projectAreasUrl, jfsResponse);
		    }
		    
		    // The body is parsed straight from the upstream stream before the finally block
		    // finalizes the response.
		    InputStream contentStream = jfsResponse.getEntity().getContent();
	
		    // parse the RDF/XML document listing of project areas into the JFSProjectAreaResource object
		    SAXParser saxParser = SAXParserUtil.getDocumentBuilder();
		    SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler();
		    InputStream projectsStream = contentStream;
		    saxParser.parse(projectsStream, projectAreasHandler);
		    
		    projectAreas = projectAreasHandler.getParsedProjectAreas();
		} catch (SAXException e) {
		    logger.error(e.getMessage());
		} finally {
		    if (jfsResponse != null) {
			// Skipped when getResource threw before a response was assigned.
			httpClient.finalizeResponse(jfsResponse);
		    }
		}

		return projectAreas;
	}
	
	/**
	 * Parses requestURIString and returns true if it is in the expected format for project services descriptor 
	 * 
	 * @param requestURIString "projectName/services.xml"
	 * @param discoveryPath "contextRoot/discovery/"   
	 * @return
	 */
	private boolean isValidProjectDescriptorPath(String requestURIString, String discoveryPath) {
		// The discovery root is used as the regex prefix, and the project segment may not contain
		// "/"; so "<root>/P1/services.xml?x=1" matches after the query is stripped, while
		// "<root>/a/b/services.xml" does not.
		String regex = discoveryPath + "([^/]*)" + "/" + SERVICES_DESCRIPTOR_PATH_FRAGMENT;		
		String requestString = requestURIString;
		if(requestString.contains(URL_QUERYSTRING_CHAR)){
			requestString = requestString.substring(0, requestURIString.indexOf(URL_QUERYSTRING_CHAR));
		}
		return requestString.matches(regex);
	}
	
	
	/**
	 * Forms "<project areas URL>/<id>?noredirect=true"; HEAD and the descriptor lookup both use
	 * this URL.
	 */
	private String getJFSProjectAreaUrl(String projectId) {
		
		String projectAreasUrl = getJfsProjectAreasURL();
		return projectAreasUrl + "/" + projectId +"?noredirect=true";
	}
		
	/**
	 * Extracts and returns contextRoot/discovery/ server URL
	 * @return
	 */
	private String getDiscoveryServiceRootPath() {
		// Always ends with a trailing slash, e.g. "<front-side URL>/discovery/", which the path
		// checks in both GET and HEAD rely on.
		String fsUrl = Config.getInstance().getRDMFrontSideURL();
		return fsUrl + "/" + DISCOVERY_PATH_FRAGMENT + "/"  ;
	}

	/**
	 * Requires the exception to carry a response, since its status line is copied; the body is the
	 * exception message in the platform default charset.
	 */
	private void mapJFSResponseExceptionToResponse(HttpResponse response, UnexpectedResponseException ex) {
		InputStream input = new ByteArrayInputStream(ex.getMessage().getBytes());
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(input);
		response.setStatusLine(ex.getResponse().getStatusLine());
	}

	/**
	 * Discovery is served without any license check.
	 */
	@Override
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	
	
}
