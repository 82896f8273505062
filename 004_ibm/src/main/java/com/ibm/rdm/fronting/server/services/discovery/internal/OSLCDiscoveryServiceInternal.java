package com.ibm.rdm.fronting.server.services.discovery.internal;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.discovery.AdditionalQueryCapabilities;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.discovery.JFSProjectAreaResource;
import com.ibm.rdm.fronting.server.common.discovery.OSLC20ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ReqIFFactories;
import com.ibm.rdm.fronting.server.common.discovery.SAXJfsProjectAreaResourceHandler;
import com.ibm.rdm.fronting.server.common.discovery.ServiceDescriptor;
import com.ibm.rdm.fronting.server.common.discovery.ServiceProviderCatalog;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.JFSHomeMenuVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.types.ObjectType;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentInfo;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants.Service;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLCUtil;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.rdm.fronting.server.services.vvc.OriginalComponentCache;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.team.jfs.app.http.util.UriUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.xml.sax.SAXException;

public class OSLCDiscoveryServiceInternal extends InternalDomainServiceBase {

	
	private final static Log logger = LogFactory.getLog(OSLCDiscoveryServiceInternal.class);
	
	private final IConfigurationCacheService iccs = (IConfigurationCacheService) Activator
	.getInstance().getService(IConfigurationCacheService.class);
	
	private final DiscoveryConfigurationHelper configHelper;
	
	private final String URL_QUERYSTRING_CHAR;
		
	public static final String DISCOVERY_PATH_FRAGMENT = "oslc_rm";
	
	public static final String SERVICES_CATALOG_PATH_FRAGMENT = "catalog";
	
	public static final String SERVICES_DESCRIPTOR_PATH_FRAGMENT = "services.xml";
	
	
	public static final String LINKS_PATH_FRAGMENT = "links";
	
	// Path of the web UI's project listing
	private static final String VIEW_PROJECTS_BASE_PATH = "/web";
	
	private static final String VIEW_PROJECTS_IMAGE_PATH = VIEW_PROJECTS_BASE_PATH + "/com.ibm.rdm.web/common/images/all-projects.png";
	
	private static final String HOME_MENU_ALL_USAGE_URL = "http://galbenia.net/ns/ui/menuUsage#all";
	
	// Query appended to the ReqIF factory and query capability URLs
	private static final String QUERY_COMPONENT_URI = "?componentURI=";
	
	
	public OSLCDiscoveryServiceInternal(){
		URL_QUERYSTRING_CHAR = "?";
		configHelper = DiscoveryConfigurationHelper.getinstance();
	}
	
	
	public boolean allowsDataRedirect() {
		return false;
	}
	
	protected Service getServiceInfo(String requestURI) {
		return Service.LinkTypes;
	}
	
	
	protected ServiceDescriptor getServiceDescriptor(){
		return new ServiceDescriptor();
	}
	
	protected ServiceProviderCatalog getServiceProviderCatalog(){
		return new ServiceProviderCatalog();
	}
	
	
	
	protected boolean isTrueRDF(){
		return false;
	}
	
	/**
	 * Discovery services require no license check.
	 */
	public boolean requiresLicenseCheck() {
		return false;
	}
	
	
	
	/**
	 * Handles a GET for the project services descriptor, the OSLC catalog document or the home menu.
	 * 
	 * 1. oslc_rm/{projectid}/services.xml
	 * 2. oslc_rm/catalog
	 */
	public void doGetInternal(InternalHttpExecutionContext context) throws Exception {
		String documentContent = null;
		// Incoming HTTP Request
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse(); 
		//Incoming OSLC Document Request
		String requestURIString = RequestUtils.getRequestURI(request);
		
		// Read path fragments to find the last element. It could be catalog, the home menu or services.xml
		String[] pathFragments = getPathFragmentsFromRequest(request);
		int lastFragmentIndex = pathFragments.length-1;
		String lastPathFragment = pathFragments[lastFragmentIndex];
		
		// Case #2
		if (SERVICES_CATALOG_PATH_FRAGMENT.equals(lastPathFragment)) {
			ServiceProviderCatalog cat = buildRMCatalogDoc(context);
			documentContent = cat.getRdfXmlString();
			// Set content type
			response.addHeader(HttpHeaders.CONTENT_TYPE, cat.getContentType());
		} 
		// For Home Menu Ib includes "all" and relatedUri query, therefore we need to used path fragments to split out the query
		// If it starts with home menu then it is the Home Menu
		else if(Service.HomeMenu.getFrontingName().equals(lastPathFragment)) {
			String allString = RequestUtils.getFirstParameterValue(request, "all");
			String relatedUriString = RequestUtils.getFirstParameterValue(request, "relatedUri");
			boolean all = false;
			// A relatedUri parameter forces the full accessible list and overrides any "all"
			// value; otherwise "all" is true only for a case-insensitive "true".
			if (relatedUriString != null) {
				// if relatedUri is specified then all accessible project areas are retrieved
				all = true;
			} else if (allString != null) {
				all = Boolean.parseBoolean(allString);
			}
			documentContent = buildHomeMenuDocument(context, all);
			response.addHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.RdfXml.getMimeType());
		}
		// Case #1, Service Provider Descriptor, if anything else the case then report Bad Request
		else if(isValidProjectDescriptorPath(requestURIString, getDiscoveryServiceRootPath())) {
			// The project id is the fragment just before services.xml;
			// isValidProjectDescriptorPath guarantees at least that many fragments exist here.
			String projectId = pathFragments[lastFragmentIndex-1];
			ServiceDescriptor desc = buildProjectServicesDescriptorDoc(context, projectId);
			if(desc == null) {
				response.setStatusCode(HttpStatus.SC_NOT_FOUND);
				return;
			}
			if(isTrueRDF()){
				documentContent = RDFWriterUtil.serializeModelToString(desc.getRdf());
			} else {
				// Get document in rdf/xml and use it as a string to strip off rdf tags
				String doc = RDFWriterUtil.serializeModelToString(desc.getRdf());
				// parse it into dom document
				Document parse = XMLUtil.parse(new StringReader(doc));
				// second parameter is a boolean , if that is true then the method excludes all text content. 
				// false provided since we want to include the fragment all together
				DocumentFragment contents = XMLUtil.contents(parse.getDocumentElement(), false);
				documentContent = XMLUtil.serializeNonXHTML(contents, null);
			}
			response.addHeader(HttpHeaders.CONTENT_TYPE, desc.getContentType());
			
		} else {
			// Report Bad request if path are malformed
			throw RRSException.newBadRequestException();
		}
		
		// The entity is attached before its content is set; both branches above leave
		// documentContent non-null or throw.
		BasicHttpEntity outEntity = new BasicHttpEntity();
		response.setEntity(outEntity);
		outEntity.setContent(StreamUtil.stringToUTFByteStream(documentContent));
		
		response.setStatusCode(HttpStatus.SC_OK);

}
	
	
	
	public void doHeadInternal(InternalHttpExecutionContext context) throws Exception {
		HttpRequest request = context.getRequest();
		HttpResponse response = context.getResponse(); 
		// Incoming OSLC Document Request
		String requestURIString = RequestUtils.getRequestURI(request);
		// By default set as the path is not valid
		boolean isValidPath = false;
		String discoveryPath = getDiscoveryServiceRootPath();
		// Case #1 if the path is catalog path then set content type header and set the response as OK
		String serviceCatalogPath = discoveryPath + SERVICES_CATALOG_PATH_FRAGMENT;
		// Only an exact match counts, so a catalog HEAD request with a query string falls through
		// to the 404 branch.
		if(serviceCatalogPath.equals(requestURIString)) {
			isValidPath = true;
			response.addHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.OslcDiscServiceProviderCatalog.getMimeType());
		} 
		// Case #2, project service descriptor path, then get the project Id from path and execute a GET on
		// the Jts project area. If Jts reports an error then the status is returned accordingly
		else if(isValidProjectDescriptorPath(requestURIString, discoveryPath)) {
			String[] pathFragments = getPathFragmentsFromRequest(request);
			// Same indexing as in doGetInternal: the second-to-last fragment is the project id,
			// safe only because the path matched the descriptor pattern.
			String projectId = pathFragments[pathFragments.length-2];
			String projectAreaUrl = getJFSProjectAreaUrl(projectId);
			IRestClient restClient = (IRestClient) Activator.getInstance().getService(IRestClient.class);  
			RestParams params = context.getRestParams();
			params.setURI(projectAreaUrl);
			try{
				// do a get on url and get 200 OK
				restClient.get(params);
				isValidPath = true;
				// set the response content type header
				response.setHeader(HttpHeaders.CONTENT_TYPE, HttpContentTypes.OslcRmServiceDescription.getMimeType());
			} catch(RRSException e){
				// return the error status reported by Jts
				String message = ((ServerMessages) RRSNLS
						.getNLS(ServerMessages.class)).DiscoveryServiceInternal_0 + requestURIString;
				InputStream input = new ByteArrayInputStream(message.getBytes(CharSet.Utf8.getJavaCanonicalForm()));
				BasicHttpEntity outEntity = new BasicHttpEntity();
				response.setEntity(outEntity);
				outEntity.setContent(input);
				// The status code and reason phrase are copied from the failed project area GET,
				// so HEAD reports the same status the project lookup returned, for example 403 or
				// 404.
				response.setStatusLine(new BasicStatusLine(response.getStatusLine().getProtocolVersion(), e.getErrorCode(), e.getMessage()));
				// Returns early so the status line set above is not overwritten by the 200/404
				// logic below.
				return;
			}
		}
		// If path was valid then return 200 response back
		if(isValidPath) {
			response.setStatusCode(HttpStatus.SC_OK);
		} else{
			// Else invalid
			response.setStatusCode(HttpStatus.SC_NOT_FOUND);
		}
		
	}

	@Override
	public void doPostInternal(InternalHttpExecutionContext context)
			throws Exception {
		super.doPostInternal(context);
	}

	@Override
	public void doPutInternal(InternalHttpExecutionContext context)
			throws Exception {
		super.doPutInternal(context);
	}

	@Override
	public void doDeleteInternal(InternalHttpExecutionContext context)
			throws Exception {
		super.doDeleteInternal(context);
	}


	
	protected ServiceDescriptor buildProjectServicesDescriptorDoc( InternalHttpExecutionContext context, String projectId)
			throws Exception {
		
		List<String> componentUris = new ArrayList<String>();
		
		// Retrieve the Project Area Resource from JFS base of FE
		IJAFProjectArea projectAreaResource = getProjectAreaById(context, projectId);
		if(projectAreaResource == null)
			return null;

		// Computer the Picker service projects param value
		String encodedPickerProjectParam = computePickerProjectUrlParameter(context,
				projectAreaResource);

		String webAppUrl = Config.getInstance().getRDMWebAppRequirementPickerURL();

		// Build the service descriptor for the project area and set it on response
		ServiceDescriptor serviceDescriptor = getServiceDescriptor();
		String requestURIString = RequestUtils.getRequestURI(context.getRequest());
		serviceDescriptor.setAbout(requestURIString);
		serviceDescriptor.setOslcDetailsUrl(projectAreaResource.getUrl());
		serviceDescriptor.setTitle(projectAreaResource.getName());
		serviceDescriptor.setDescription(
				((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).DiscoveryServiceInternal_2
				+ projectAreaResource.getName());
		serviceDescriptor.setPublisher(Config.getInstance().getRDMFrontSideURL() + "/application-about");
		String encodedProjectUrl = UriUtil.encode(projectAreaResource.getUrl());


		// Set the Home URL service
		String homeURL = null;
		// use oslc_config.context header, if missing then try with oslc.configuration, then Configuration-Context
		Header oslcConfigContextHeader = context.getRequest().getFirstHeader("oslc_config.context");
		// Header precedence: oslc_config.context, then oslc.configuration, then
		// Configuration-Context; the first present one wins.
		if (oslcConfigContextHeader == null) {			
			oslcConfigContextHeader = context.getRequest().getFirstHeader("oslc.configuration");
			if (oslcConfigContextHeader == null) {			
				oslcConfigContextHeader = context.getRequest().getFirstHeader("Configuration-Context");
			}
		}
		IGlobalConfigurationService gcService = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);
		// If GC is enabled then 
		if (gcService.isGcApplicationAvailable() && oslcConfigContextHeader!=null && oslcConfigContextHeader.getValue() != null) {	
			String specifiedGC = oslcConfigContextHeader.getValue();
			Optional<Boolean> isGcUri = gcService.isGlobalConfigationUri(specifiedGC);
			// if specified uri is a Global Configuration then 
			// 	1. Set home URL to the value of projects current Default Project Configuration in the specified GC
			//  2. Add the value of the GC's componentURI to context componentURIs that are later used to return
			//		a) OSLC Factory URLs
			//		b) OSLC Catalogs
			if (isGcUri.isPresent() && isGcUri.get()) {
				// retrieve the current componentURIs from the gc that the project is associated with
				Map<String, String> componentsAndProjects = new HashMap<String, String>();
				gcService.getProjectsandConfigurationsFromGC(context.getRestParams(), specifiedGC, null, componentsAndProjects);
				String component = null; //the componentURI in the gc for this projectAreaURI
				for (Map.Entry<String, String> entry : componentsAndProjects.entrySet()) {
					// Takes the first component whose mapped project equals this project area
					// exactly; map iteration order decides which one if several match.
					if (entry!=null && entry.getValue()!=null && entry.getValue().equals(projectAreaResource.getUrl())) {
						component = entry.getKey();
						break;
					}
				}
				// only set the home URL if the component was found in the GC
				if (component != null) {
					String componentProjectUri = ComponentProjectUris.componentRootProjectFromJtsProject(projectAreaResource.getUrl());
					componentProjectUri = ComponentProjectUris.componentProjectUriFromComponentRootProject(componentProjectUri, component);
					String encodedcomponentProjectUri = UriUtil.encode(componentProjectUri);
					homeURL = Config.getInstance().getRDMWebAppFoundationProjectDashboardURL() + encodedcomponentProjectUri;
				}
				// return all componentURIs associated with the project
				for (String componentUri : componentsAndProjects.keySet()) {
					// Unlike the lookup above, this compares case-insensitively, so componentUris
					// may hold components that did not qualify as the home component; a null
					// project value in the map would throw here.
					if (componentsAndProjects.get(componentUri).equalsIgnoreCase(projectAreaResource.getUrl())) {
						componentUris.add(componentUri);
					}
				}
			}
			// if no specified GC or no componentURI was found then use the default configuration for the project
			if (homeURL == null) {
				String componentURI = getCompounetUriFromProjectsDefaultConfiguration(context, projectAreaResource.getUrl());
				String basehome = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectAreaResource.getUrl(), componentURI);
				String encodedcomponentProjectUri = UriUtil.encode(basehome);
				homeURL = Config.getInstance().getRDMWebAppFoundationProjectDashboardURL() + encodedcomponentProjectUri;
				// A null component still yields a home URL but contributes no ReqIF factories or
				// query capabilities below.
				if (componentURI != null) {
					componentUris.add(componentURI);
				}
			}
		}
		// if no specified GC or not using GCs then use the default configuration for the project
		if (homeURL == null) {
			String componentURI = getCompounetUriFromProjectsDefaultConfiguration(context, projectAreaResource.getUrl());
			String basehome = ComponentProjectUris.componentProjectUriFromJtsProjectArea(projectAreaResource.getUrl(), componentURI);
			String encodedcomponentProjectUri = UriUtil.encode(basehome);
			homeURL = Config.getInstance().getRDMWebAppFoundationProjectDashboardURL() + encodedcomponentProjectUri;
			if (componentURI != null) {
				componentUris.add(componentURI);
			}
		}
		serviceDescriptor.setHomeUrl( homeURL);
		
		// Set the requirement picker dialog URL and default width height hints
		serviceDescriptor.setWebAppReqPickerUrl( webAppUrl
				+ encodedPickerProjectParam);
		String reqPickerHeightHint = Config.getInstance().getRDMWebAppRequirementPickerHeight();
		String reqPickerWidthHint = Config.getInstance().getRDMWebAppRequirementPickerWidth();
		serviceDescriptor.setWebPickerSizeHints(reqPickerWidthHint,
				reqPickerHeightHint);

		// Set the collection picker dialog URL and default width height hints
		String webAppCollectionPickerUrl = Config.getInstance().getRDMWebAppCollectionPickerURL();
		serviceDescriptor.setWebAppCollectionPickerUrl(webAppCollectionPickerUrl
				+ encodedPickerProjectParam);
		String collPickerHeightHint = Config.getInstance().getRDMWebAppCollectionPickerHeight();
		String collPickerWidthHint = Config.getInstance().getRDMWebAppCollectionPickerWidth();
		serviceDescriptor.setWebCollectionPickerSizeHints(collPickerWidthHint,
				collPickerHeightHint);

		// Set the requirement factory URl
		serviceDescriptor.setRequirementFactoryUrl(Config.getInstance().getRDMRequirementFactoryURL() + encodedProjectUrl);
		

		String webAppGenericPickerUrl = Config.getInstance().getRDMWebAppGenericPickerURL();
		serviceDescriptor.setWebAppGenericPickerUrl(
				webAppGenericPickerUrl + encodedPickerProjectParam);
		// The generic picker reuses the collection picker size hints.
		serviceDescriptor.setWebGenericPickerSizeHints(collPickerWidthHint,
				collPickerHeightHint);
	
		
		
		// Set the ReqIF Factory URLs
		for (String component : componentUris) {
			String reqIfImportCreationFactoryURL = Config.getInstance().getReqIfOSLCImportCreationFactoryURL()  + QUERY_COMPONENT_URI + UriUtil.encode(component);
			String reqIfExportCreationFactoryURL = Config.getInstance().getReqIfOSLCExportCreationFactoryURL() + QUERY_COMPONENT_URI + UriUtil.encode(component);
			String reqIfPackageCreationFactoryURL = Config.getInstance().getReqIFOSLCPackageCreationFactoryURL() + QUERY_COMPONENT_URI + UriUtil.encode(component);
			String reqIfDefinitionsCreationFactoryURL = Config.getInstance().getReqIfOSLCDefinitionsCreationFactoryURL() + QUERY_COMPONENT_URI + UriUtil.encode(component);
			ReqIFFactories reqIFFactories = new ReqIFFactories(reqIfImportCreationFactoryURL, reqIfExportCreationFactoryURL, reqIfPackageCreationFactoryURL, reqIfDefinitionsCreationFactoryURL);
			serviceDescriptor.addComponentReqIFFactoryDetails(component, reqIFFactories);

			// Set the additional Query Capabilities URLs
			String reqIfDefinitionsQueryCapabilityURL = Config.getInstance().getReqIfOSLCDefinitionsQueryCapabilityURL() + QUERY_COMPONENT_URI + UriUtil.encode(component);
			String viewDefinitionsQueryCapabilityURL = Config.getInstance().getViewsOSLCQueryCapabilityURL() + QUERY_COMPONENT_URI + UriUtil.encode(component);
			AdditionalQueryCapabilities extraQueryCapabilities = new AdditionalQueryCapabilities(reqIfDefinitionsQueryCapabilityURL, viewDefinitionsQueryCapabilityURL);
			serviceDescriptor.addComponentAdditionalQueryCapabilities(component, extraQueryCapabilities);
		}

		serviceDescriptor.setEncodedProjectUrl(encodedProjectUrl);

		// Set the creation Factory URL for Delivery Session
		serviceDescriptor.setDeliverySessionFactoryCreationUrl(Config.getInstance().getDeliverySessionCreationFactoryURL());
		
		// Set the creation Factory URL for Type Import Session
		serviceDescriptor.setTypeImportSessionFactoryCreationUrl(Config.getInstance().getTypeImportSessionCreationFactoryURL());
		
		
		

		// Set web app creation URL
		String webAppCreationUrl = Config.getInstance().getRDMWebAppReqCreationURL();
		serviceDescriptor.setWebAppReqCreationUrl( webAppCreationUrl
				+ encodedPickerProjectParam);
		String webAppCreationWidthHint = Config.getInstance().getRDMWebAppReqCreationWidth();
		String webAppCreationHeightHint = Config.getInstance().getRDMWebAppReqCreationHeight();
		serviceDescriptor.setWebReqCreationSizeHints(webAppCreationWidthHint,
				webAppCreationHeightHint);
		

		// Set web app collection creation url
		serviceDescriptor.setWebAppColCreationUrl(
				Config.getInstance().getRDMWebAppColCreationURL() + encodedPickerProjectParam);
		serviceDescriptor.setWebColCreationSizeHints(Config.getInstance().getRDMWebAppColCreationWidth(),
				Config.getInstance().getRDMWebAppColCreationHeight());
		
		
		
		// Set the Qury Base
		String viewServiceUrl = Config.getInstance().getRDMFrontSideURL()+"/"
				+ Service.Views.getFrontingName();
		serviceDescriptor.setQueryBase(viewServiceUrl
				+ OSLCUtil.getOSLCQueryBaseParams(Boolean.TRUE.toString(), encodedProjectUrl));

		String frontingUrl = Config.getInstance().getRDMFrontSideURL();
		serviceDescriptor.setCreateImplementedByLinksServiceUrl( frontingUrl + "/" + 
				Service.Links.getFrontingName() + "/oslc/implementedByLinks");

		serviceDescriptor.setCreateValidatedByLinksUrl(frontingUrl + "/" + 
				Service.Links.getFrontingName() + "/oslc/validatedByLinks");
		
		String filterServiceUrl = frontingUrl + "/"+ 
				Service.CalmFilter.getFrontingName() + "/" + projectAreaResource.getId();
		serviceDescriptor.setRequirementsChangedSinceFilterUrl( filterServiceUrl + "/requirementsChangedSince");
		
		return serviceDescriptor;

	}
	
	/**
	 * Maps the project's default configuration to its component through the configuration cache;
	 * may return null.
	 */
	private String getCompounetUriFromProjectsDefaultConfiguration(InternalHttpExecutionContext context, String projectAreaURI) {
		// Need to get the default configuration URI and convert in the component ID
		RestParams params = context.getRestParams(true);
		params.setProjectContext(projectAreaURI);
		IDefaultConfigurationService defConService = (IDefaultConfigurationService) Activator.getInstance().getService(IDefaultConfigurationService.class);
		String retrievedDefaultConfiguration = defConService.getDefaultProjectConfiguration(params);
		IConfigurationCacheService iccs = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		return iccs.getComponent(retrievedDefaultConfiguration);
	}


	/**
	 * Returns the encoded component root project URI derived from the project area URL; context is
	 * unused.
	 */
	private String computePickerProjectUrlParameter(InternalHttpExecutionContext context, IJAFProjectArea projectAreaResource) {
		String pickerContext = projectAreaResource.getUrl();
		pickerContext = ComponentProjectUris
				.componentRootProjectFromJtsProject(pickerContext);
		return UriUtil.encode(pickerContext);
	}

	private String buildHomeMenuDocument(InternalHttpExecutionContext context, boolean all) throws Exception {
		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		
		String rdmWebAppProjectUrlPrefix = config.getRDMWebAppFoundationProjectDashboardURL();
		// Falls back to the plain project URL prefix when the dashboard prefix is unset or blank.
		if(rdmWebAppProjectUrlPrefix == null || rdmWebAppProjectUrlPrefix.trim().isEmpty()){
			rdmWebAppProjectUrlPrefix = config.getRDMWebAppProjectURL();
		}
		
		Model model = RRS30.createModel();
		model.setNsPrefix(XmlNamespaces.JfsUi.getPrefix(), XmlNamespaces.JfsUi.getURL());
		
		List<JFSProjectAreaResource> projectAreas;

		projectAreas = getProjectAreas(context, all);

		for (IJAFProjectArea projectAreaResource : projectAreas) {
			Resource item = model.createResource();
			item.addProperty(RDF.type, JFSHomeMenuVocabulary.itemClass);
			item.addProperty(DCTerms.title, projectAreaResource.getName());
			String projectUrl = projectAreaResource.getUrl();
			String projectResourceUrl = projectUrl;
			// If both prefixes are blank, items get only a type and title, with no resource or url
			// property.
			if (rdmWebAppProjectUrlPrefix != null && !rdmWebAppProjectUrlPrefix.trim().isEmpty()){
				// Configuration-managed projects link to the web root with the component root
				// project expanded rather than to one component.
				if(projectAreaResource.isCmEnabled())
				{
					String componentProjectUri = ComponentProjectUris
							.componentRootProjectFromJtsProject(projectUrl);
					
					item.addProperty(JFSHomeMenuVocabulary.resource,model.createResource(projectResourceUrl));
					projectUrl=  String.format("%s?expandProject=%s",  config.getRDMContextRootRedirectUrl(), componentProjectUri);	
				}
				else { 	
					String theOnlyComponent = ((IConfigurationCacheService) Activator.getInstance()
								.getService(IConfigurationCacheService.class)).getFirstComponentForProject_assumesOneToOne(projectUrl);
					if (theOnlyComponent == null) {
						theOnlyComponent = OriginalComponentCache.getOriginalComponent(projectUrl);
					}
					String componentProjectUri = null; 
					if (theOnlyComponent == null) {
						logger.error("Unable to determine the component for project ="+ projectUrl);
						
						// A project whose component cannot be determined is skipped, but its item
						// already holds type and title and stays in the model without a url.
						continue;
					} else {
						componentProjectUri = ComponentProjectUris
								.componentProjectUriFromJtsProjectArea(projectUrl,theOnlyComponent);
						item.addProperty(JFSHomeMenuVocabulary.resource,model.createResource(projectResourceUrl));
						projectUrl=  String.format("%s%s", rdmWebAppProjectUrlPrefix,  URIUtil.parse(componentProjectUri).toURI().toString());
					}
				}
				
				
				item.addProperty(JFSHomeMenuVocabulary.url,
						model.createResource(projectUrl));
			}
		}
		// The "view all project areas" entry is always appended, even when the list is empty.
		Resource allItems = model.createResource();
		allItems.addProperty(RDF.type, JFSHomeMenuVocabulary.itemClass);
		allItems.addProperty(DCTerms.title, ((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).AdminHome_Action_ViewProjectAreas);
		allItems.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "link"),model.createResource(config.getRDMFrontSideURL() + VIEW_PROJECTS_BASE_PATH));
		allItems.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "icon"),model.createResource(config.getRDMFrontSideURL() + VIEW_PROJECTS_IMAGE_PATH));
		allItems.addProperty(model.createProperty(XmlNamespaces.JfsUi.getURL(), "usage"),model.createResource(HOME_MENU_ALL_USAGE_URL));

		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		model.write(bytesOut, "RDF/XML-ABBREV");
		// The model is written through an output stream and decoded as UTF-8.
		return new String(bytesOut.toByteArray(), CharSet.Utf8.toString());
	}

	protected ServiceProviderCatalog buildRMCatalogDoc(
			InternalHttpExecutionContext context) throws Exception {
		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class); 
		ServiceProviderCatalog rmCatalog = getServiceProviderCatalog();
		rmCatalog.setTitle(((ServerMessages) RRSNLS.getNLS(ServerMessages.class)).DiscoveryServiceInternal_6);
		rmCatalog.setAbout(config.getRmOslcProvider());
		rmCatalog.setPublisher(config.getRDMFrontSideURL() + "/application-about");
		
		List<JFSProjectAreaResource> projectAreas;

		// Get all project areas accessible to the current user
		projectAreas = getProjectAreas(context, true);

		// Process each project area and add it to the catalog
		for (IJAFProjectArea projectAreaResource : projectAreas) {
			// Write catalog entry for each project area
			String detailsUrl = projectAreaResource.getUrl();
			// The consumer registry URL is the project area URL plus "/links".
			String consumerRegistryUrl = detailsUrl + "/" + LINKS_PATH_FRAGMENT;
			String serviceUrl = OSLCUtil.getProjectServiceDescriptorUrl(projectAreaResource.getUrl());
			// Add the entry to the catalog
			rmCatalog.addCatalogEntry(projectAreaResource.getName(), serviceUrl,
					detailsUrl, consumerRegistryUrl);

		}

		return rmCatalog;
	}
	
	protected void addTypesToDescriptor(InternalHttpExecutionContext context, String projectUrl, OSLC20ServiceDescriptor des) {
		Set<String> configurations = this.configHelper.computeApplicableLocalConfigs(context, projectUrl);
		RestParams restParams = context.getRestParams();
		
		IRMComponentService componentService = (IRMComponentService) Activator.getInstance().getService(IRMComponentService.class);
		// The type systems of the interest will include 
		// (a) all config local to the project
		// (b) the default project configuration of that project 
		// in the GC
		// (c) the local config used in the GC for the project (which will be a config for a different component
		
		IProjectTypeSystemProvider ptsp = (IProjectTypeSystemProvider) Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		for (String configuration : configurations) {
			String componentURI = iccs.getComponent(configuration);
			IProjectTypeSystem pts = ptsp.getProjectTypesystem(componentURI, configuration);
			// Only add types for RM project or Config not bound to a project
			if (pts.getProjectUrl() == null || pts.getProjectUrl().equals(projectUrl)) {
				// if in GC then add additional infomation of the component that would allow user to disamgigaude the
				// same configuration is used in different components
				if ( restParams.getGlobalConfigurationUri() != null) { 
					ComponentInfo componentInfo = componentService.getComponent(componentURI);
					des.addComponentInfo(componentURI, componentInfo.componentTitle);
				}
				List<ObjectType> objectTypes = OSLCUtil.getAllProjectObjectTypes(pts);
				for (ObjectType objectType : objectTypes) {
					String title = objectType.getTitle();
					String format = objectType.getDefaultFormat();
					if (title != null && format != null) {
						// Appends with "&", so the requirement factory URL must already carry a
						// query string.
						String reqFactoryUrl = des.getRequirementFactoryUrl()+"&objectType="+UriUtil.encode(objectType.getUrl());
						String sameAs = objectType.getSameAs();
						RRMType.ArtifactFormats defaultFormat = RRMType.ArtifactFormats.findArtifactFormat(format);
						des.addObjectType(componentURI, title, reqFactoryUrl, objectType.getUrl(), defaultFormat, sameAs);
					}
				}
			}
		}
	}
	
	private IJAFProjectArea getProjectAreaById(InternalHttpExecutionContext context, String projectId) throws Exception {
		String projectAreaUrl = getJFSProjectAreaUrl(projectId);
		List<JFSProjectAreaResource> projectAreaResources = getProjectAreasCollection(context, projectAreaUrl);
		// Should be single item in the list. but if not would the list check before returning
		IJAFProjectArea projectAreaResource = null;
		// Returns null unless exactly one project area was parsed; callers then answer not-found.
		if(projectAreaResources.size() == 1)
			projectAreaResource = projectAreaResources.get(0);
		return projectAreaResource;
	}


	private List<JFSProjectAreaResource> getProjectAreas(InternalHttpExecutionContext context, boolean all) throws Exception {
		IProjectAreaService paService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);
		if(all){
			List<JFSProjectAreaResource> projectAreas =  new ArrayList<JFSProjectAreaResource>();
			List<IJAFProjectArea> jafProjects;
			try {
				jafProjects = paService.getAllAccessibleProjectAreasForCurrentUser();
			} catch (Exception e) {
				throw RMThrowables.propagate(e);
			}
			for(IJAFProjectArea jafPA : jafProjects){
				projectAreas.add(new JFSProjectAreaResource(jafPA));
			}
			return projectAreas;
		} 
		String memberUrl = paService.getCurrentUser();		
		// Without "all", only project areas where the current user is a member, including through
		// the hierarchy, are listed.
		String projectAreasUrl = getJfsProjectAreasURL() + "?hasMember=" + memberUrl + "&hasMemberInHierarchy=true";
		return getProjectAreasCollection(context, projectAreasUrl);
	}

	private List<JFSProjectAreaResource> getProjectAreasCollection(InternalHttpExecutionContext context, String projectAreasUrl) throws Exception {
		List<JFSProjectAreaResource> projectAreas = new ArrayList<JFSProjectAreaResource>();
		// Execute a call on JFS to get all the project Areas collected by FE
		IRestClient restClient = (IRestClient) Activator.getInstance().getService(IRestClient.class);  
		
		RestParams params = context.getRestParams();
		params.setURI(projectAreasUrl);
		// The accept header is cleared so the shared RestParams from earlier calls do not
		// constrain this request.
		params.setAccept(null);
		try {
			RMRestResponse jfsResponse = restClient.get(params);
			try {
				InputStream contentStream = jfsResponse.getStream();
				// Parse the JFS collection response to get all the project area information
				SAXParser saxParser = SAXParserUtil.getSAXParser();
				SAXJfsProjectAreaResourceHandler projectAreasHandler = new SAXJfsProjectAreaResourceHandler(); 
				InputStream projectsStream = contentStream;
				saxParser.parse(projectsStream, projectAreasHandler);
				// Project areas retrieved from the JFS collection response  
				projectAreas = projectAreasHandler.getParsedProjectAreas();
			} catch (SAXException e) {
				logger.error(e.getMessage());
			}
			return projectAreas;
		}catch(RRSException e){
			int statusCode = e.getErrorCode();
			// A 403 from the project area collection becomes a forbidden error naming the URL;
			// every other status is rethrown as is.
			if(statusCode == HttpStatus.SC_FORBIDDEN){
				throw RRSException.newMethodForbiddenException(NLS.bind(((ServerMessages) RRSNLS
						.getNLS(ServerMessages.class)).DiscoveryServiceInternal_8, projectAreasUrl));
			}
			throw RMThrowables.propagate(e);
		}
		
	}

	private boolean isValidProjectDescriptorPath(String requestURIString, String discoveryPath) {
		// The discovery root is used as a regex prefix without quoting, so any regex characters in
		// the configured front-side URL, such as ".", act as pattern syntax rather than literal
		// text.
		String regex = discoveryPath + "([^/]*)/" +SERVICES_DESCRIPTOR_PATH_FRAGMENT ;
		String requestString = requestURIString;
		// The query string is cut off before matching, so "…/oslc_rm/p1/services.xml?x=1" is still
		// accepted; the regex must match the whole remaining string, and "[^/]*" allows exactly
		// one path segment for the project id, which may be empty.
		if(requestString.contains(URL_QUERYSTRING_CHAR)){
			requestString = requestString.substring(0, requestURIString.indexOf(URL_QUERYSTRING_CHAR));
		}
		return requestString.matches(regex );
	}
	
	private String getJFSProjectAreaUrl(String projectId){
		String projectAreasUrl = getJfsProjectAreasURL();
		// noredirect=true asks the project area endpoint to answer directly instead of
		// redirecting.
		return projectAreasUrl + "/" + projectId + "?noredirect=true";
	}
	
	
	private String getDiscoveryServiceRootPath(){
		String fsUrl = Config.getInstance().getRDMFrontSideURL();
		return new StringBuilder().append(fsUrl).append("/").append(DISCOVERY_PATH_FRAGMENT).append("/").toString();
	}
			
}
