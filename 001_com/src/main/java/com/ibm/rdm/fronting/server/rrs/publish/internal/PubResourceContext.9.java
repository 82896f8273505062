package com.ibm.rdm.fronting.server.rrs.publish.internal;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.hp.hpl.jena.rdf.model.Model;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.utils.BadConfigurationException;
import com.ibm.rdm.fronting.server.rrs.publish.utils.LinksCacheNagger;
import com.ibm.rdm.fronting.server.rrs.publish.utils.PublishLinksHandler;
import com.ibm.rdm.fronting.server.rrs.publish.utils.ReportingConfiguration;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestFilters;
import com.ibm.rdm.fronting.server.rrs.publish.utils.RequestScope;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.discoveredlinks.util.DiscoveredLinksUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PubResourceContext {
	
	private static final Log	logger			= LogFactory.getLog(PubResourceContext.class);
	private final Tracer _tracer;
	
	private String										modifiedSince						= "";
	
	private boolean considerPwnedLinks = false;
	
	private final RequestScope requestScope;
	private final RequestFilters requestFilters;
	private boolean isReviewsRequest;
	
	// provides access to the type systems for each project
	IProjectTypeSystemProvider							typeSystemProvider				= null;
	
	/**
	 * Call back for links.
	 */
	private PublishLinksHandler							linksHandler					= null;
	
	// nags the links cache of the default global configuration; nagging is stopped in finalize()
	private LinksCacheNagger							etlCacheNagger					= new LinksCacheNagger("http://DEFAULT.GC");
	
	private final Map<String, ReportingConfiguration>	configurations					= new HashMap<String, ReportingConfiguration>();
	private IDefaultConfigurationService				defaultConfigService;
	private IConfigurationCacheService					configCacheService;
	private boolean										fullLoad						= false;
	private Set<String>									associatedOptInProjects			= null;
	
	// cache of uri -> type system, valid for scope of this context
	private final Map<String, IProjectTypeSystem>		typeSystems						= new HashMap<String, IProjectTypeSystem>();
	
	private String resourcesPrefix;
	
	// allow excluding certain artifacts
	private Set<String> excludedIdentifiers = Sets.newHashSet();
	
	/**
	 * Retrieves the label of an OSLC entity
	 * 
	 * @param oslcURL
	 * @return label
	 */
	protected String getOSLCLinkLabel(String oslcURL) {
		
		final String _source = Tracer.getSource(this, "getOSLCLinkLabel");//$NON-NLS-1$
		_tracer.call(_source,	oslcURL);
		// Start timing
		long startTime = System.currentTimeMillis(); 
		
		//Caching
		Map<String, String> OSLCLinkLabelsCache = null;
		// The label cache lives in the execution context, not this object, so it is shared by
		// every PubResourceContext using the same context; a null lookup means no label has been
		// cached yet.
		OSLCLinkLabelsCache =(Map<String, String>) getExecutionContext().getObject(
				"OSLCLinkLabelsCache");
		if (OSLCLinkLabelsCache == null ){
			OSLCLinkLabelsCache = new HashMap<String, String>();
		} else {
			// Only non-null labels are ever put in the cache, so a hit always returns a real
			// label; failed lookups are retried on every call.
			if(OSLCLinkLabelsCache.containsKey(oslcURL)) {
				_tracer.debug("Link label found on cache");
				// The finally ends the trace call on the cached path, which skips the endCall
				// further down.
				try{
					return OSLCLinkLabelsCache.get(oslcURL);
				} finally {
					_tracer.endCall(_source);
				}
			}
		}
			
		String label = null;

		try {
			getExecutionContext();
			
			// The target is appended unencoded, so any query characters in oslcURL become part of
			// the links request's own query string.
			final String url = Config.getInstance().getRDMFrontSideURL()
					+ "/links" + "?target=" + oslcURL; // $NON-NLS-1$
			
			RestParams restParams = requestScope.getRestParams();		
			_tracer.debug("Retrieving link label for " + url);
			/*
			 * Retrieve link artifact
			 */
			IRestClient rc = IRestClient.GET;
			IServiceResponse response = rc.create(
					restParams.setPreauthorizedUser().setURI(url)).execute();
			
			Document linkArtifactDOM = PublishServiceUtil.loadDOMInputStream(
					(InputStream) response.getAdapter(InputStream.class));
				
			// Only the first title element found anywhere in the response is used; any later ones
			// are ignored.
			NodeList resultNode = PublishServiceUtil.xPathQuery(linkArtifactDOM, "//*[local-name()='title']"); //$NON-NLS-1$

			if(resultNode.getLength() > 0) {
				label = resultNode.item(0).getTextContent();
			}

			if(label != null) {
				// Labels of /ccm/resource targets are prefixed with the last path segment, e.g.
				// ".../ccm/resource/123" with title "Fix" gives "123: Fix"; the check on
				// startsWith keeps the prefix from being added twice.
				if(oslcURL.contains("/ccm/resource")) { //$NON-NLS-1$
					final String hasId = oslcURL.substring(oslcURL.lastIndexOf('/') + 1, oslcURL.length()) + ": "; //$NON-NLS-1$
					if(!label.startsWith(hasId)) {
						label = hasId + label;
					} 
				}
			}

		} catch (Exception e) {
			_tracer.warn(e.getMessage()); //$NON-NLS-1$
			PublishService.logger.error(ExceptionUtils.getStackTrace(e)); //$NON-NLS-1$
		}
		_tracer.debug("Link label retrieved in " + (System.currentTimeMillis() - startTime) + " ms"); //$NON-NLS-1$

		// The map is stored back each time because a freshly created map is not yet in the
		// execution context.
		if(label != null) {
			OSLCLinkLabelsCache.put(oslcURL, label);
			getExecutionContext().putObject(
					"OSLCLinkLabelsCache",
					OSLCLinkLabelsCache);
		}
		_tracer.endCall(_source);
		return label;
	}
	
	/**
	 * @return true if pwned links should be considered, false otherwise
	 */
	public boolean shouldConsiderPwnedLinks() {
		return considerPwnedLinks; 
	}

	/**
	 * @param projectURL
	 * @return the default configuration for project, or null if no default configuration exists
	 * @throws BadConfigurationException
	 */
	public ReportingConfiguration getDefaultConfiguration(final String projectURL) throws BadConfigurationException {
		String _source = Tracer.getSource(this, "getDefaultConfiguration");
		_tracer.call(_source, projectURL);
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(projectURL), "Project argument cannot be null or empty");
		// Only found configurations are cached per project URL; a project with no default
		// configuration is queried again on every call.
		ReportingConfiguration configuration = configurations.get(projectURL);
		if(configuration == null) {
			RestParams restParams = new RestParams();
			// The lookup uses the JTS form of the project URL, while the cache is keyed by the URL
			// as passed in.
			String projectContext = PublishServiceUtil.convertToJTSProjectUrl(projectURL);
			restParams.setProjectContext(projectContext);
			final String config = getConfigService().getDefaultProjectConfiguration(restParams);
			if(config != null) {
				configuration = new ReportingConfiguration(config);
				configurations.put(projectURL, configuration);
			} else {
				final String message = "No default configuration detected for " + projectURL;
				_tracer.warn(message);
				logger.error(message);
			}
		}
		_tracer.endCall(_source);
		return configuration;
	}
	
	private IDefaultConfigurationService getConfigService() {
		if(defaultConfigService == null) {
			defaultConfigService = (IDefaultConfigurationService) Activator.getInstance()
					.getService(IDefaultConfigurationService.class);
		}
		return defaultConfigService;
	}
	
	private IConfigurationCacheService getConfigCacheService() {
		if(configCacheService == null) {
			configCacheService = (IConfigurationCacheService) Activator.getInstance()
					.getService(IConfigurationCacheService.class);
		}
		return configCacheService;
	}
	
	/**
	 * Returns a configuration pertinent to delivery system request began from this context
	 * @return the configuration of the request, or IMPLICIT_GC if none
	 */
	public ReportingConfiguration getConfiguration() {
		return getConfiguration(null);
	}

	/**
	 * @param projectContext (optional) project queried for its default configuration when the request
	 * has no configuration or the global default one
	 * @return a configuration pertinent to delivery system request began from this context
	 */
	public ReportingConfiguration getConfiguration(String projectContext) {		
		ReportingConfiguration config = requestScope.getConfiguration();
		if(config != null) {
			// A request-level global default is replaced by the project's default configuration
			// when a project is given; otherwise the request configuration is used as is.
			if((config.isGlobalDefault()) && !CharUtil.isNullOrBlank(projectContext)) {
				try {
					config = getDefaultConfiguration(projectContext);
				} catch (BadConfigurationException bce) {
					logger.error(bce);
					// On a lookup failure the configuration held so far is returned, which may be
					// the global default or null, not IMPLICIT_GC.
					return config;
				}
			}
		}
		else {
			if(!CharUtil.isNullOrBlank(projectContext)) {
				try {
					config = getDefaultConfiguration(projectContext);
				} catch (BadConfigurationException bce) {
					logger.error(bce);
					return config;
				}				
			}
		}
		// A missing configuration falls back to IMPLICIT_GC, so the single-argument call never
		// returns null apart from the early return on failure.
		if(config == null) {
			return ReportingConfiguration.IMPLICIT_GC;
		}
		return config;
	}
	
	public boolean isFullLoad() {
		return fullLoad;
	}
	
	/**
	 * @param projectUrl
	 * @return true if data for the project should be returned in delivery system request
	 */
	public boolean shouldReturnDataForProject(final String projectUrl) {
		if(CharUtil.isNullOrBlank(projectUrl)) {
			PublishService.logger.warn("Null project url detected!");
			return false;
		}
		// In non-ETL mode every project is returned; otherwise projects with CM enabled are left
		// out.
		if(isNonEtlMode()) {
			return true;
		}
		else if(ProjectAreaService.isCMEnabled(projectUrl)) {	
			return false;
		}
		return true;
	}
	
	/**
	 * @return true If version label should be displayed.
	 */
	public boolean shouldDisplayVersionLabel() {
		if(isNonEtlMode() && Config.getInstance().isShowingVersionLabel()) {
			return true; 
		}
		return false;
	}
	
	/**
	 * Returns the associated opt in projects of the project of the request
	 * 
	 * @return Set<String>
	 * @throws Exception
	 */
	public Set<String> getAssociatedOptInProjects() throws Exception {
		return getAssociatedOptInProjects(requestScope.getProjectURL());
	}
	
	/**
	 * Retrieves the associated opt in projects for given project as a set of associated opt in project URLs.
	 * The first result is cached for this context.
	 * 
	 * @param projectUrl The projectUrl of the context
	 * @return Set<String>
	 * @throws Exception
	 */
	public Set<String> getAssociatedOptInProjects(String projectUrl) throws Exception {
		// The first result is kept for the life of this context whatever projectUrl later calls
		// pass, so a different project gets the cached set.
		if(associatedOptInProjects != null) {
			return associatedOptInProjects;
		}
		
		associatedOptInProjects = DiscoveredLinksUtil.getAssociatedOptInProjects(projectUrl);
		return associatedOptInProjects;
	}
	
	public Model getResource(String resourceUri, boolean usePreauthorizedUser) {
		String _source = Tracer.getSource(this, "getResource");//$NON-NLS-1$
		_tracer.call(_source,resourceUri,usePreauthorizedUser);
		RestParams restParams = getExecutionContext().getRestParams();
		// The request parameters are copied so that setting the URI, Accept and preauthorized user
		// does not change the execution context's own parameters.
		restParams = (RestParams) restParams.copy(new RestParams());
		restParams.setURI(resourceUri);
		restParams.setAccept(HttpContentTypes.RdfXml.getMimeType());
		if(usePreauthorizedUser) {
			restParams.setPreauthorizedUser();
		}
		IRestClient restClient = (IRestClient) Activator.getInstance().getService(IRestClient.class);
		IServiceResponse response = restClient.get(restParams);
		// The finally ends the trace call even when adapting the response throws.
		try {
			return (Model) response.getAdapter(Model.class);
		}finally {
			_tracer.endCall(_source);
		}
	}
	
	public boolean isReviewsRequest() {
		return isReviewsRequest;
	}
	
	/**
	 * Returns the local TypeSystem for the given resourceId
	 * @param resourceId
	 * @return IProjectTypeSystem
	 */
	public IProjectTypeSystem getTypeSystem(String resourceId) throws BadConfigurationException {
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(resourceId), "Type system requested for null resource");
		// use the project of the context when known, otherwise look up the project of the resource
		String projectUrl = null;
		if(requestScope.isProjectKnown()) {
			projectUrl = requestScope.getProjectURL();
		}
		else {
			projectUrl = getResourceProject(resourceId);
		}
		return getTypeSystem(resourceId, projectUrl);
	}
	
	/**
	 * Returns the local TypeSystem for the given resourceId
	 * @param resourceId
	 * @param projectURL 
	 * @return IProjectTypeSystem
	 */
	public IProjectTypeSystem getTypeSystem(String resourceId, String projectURL) throws BadConfigurationException {			
		// The cache is keyed by resourceId alone, so the first project and configuration resolved
		// for a resource are reused for it later.
		IProjectTypeSystem typeSystem = typeSystems.get(resourceId);
		if(typeSystem != null){
			return typeSystem;
		}
		
		String projectUrl = PublishServiceUtil.convertToJTSProjectUrl(projectURL);
		
		ReportingConfiguration configuration = getConfiguration(projectUrl);
			
		String resourceUrl = resourceId;

		if(!CharUtil.isNullOrBlank(resourceId)) {
			// Bare identifiers are expanded to a resources URL under the front-side URL, e.g.
			// "abc" becomes "<front-side URL>/resources/abc".
			if(!resourceId.startsWith(Config.getInstance().getRDMFrontSideURL())){
				resourceUrl = Config.getInstance().getRDMFrontSideURL()+"/"+RRCConstants.Service.Resources.name().toLowerCase(Locale.ROOT)+"/"+resourceId;
			}
			// without a project, look up the project of the resource
			if(CharUtil.isNullOrBlank(projectUrl)) {
				projectUrl = getResourceProject(resourceUrl);
			}
		}
		
		// A global configuration is resolved to the local configuration that the global one
		// selects for this resource.
		if(configuration.isGlobal()) {
			configuration = getWorkingConfiguration(configuration.getGlobalUri(), resourceUrl);
		}
		else if(configuration.isLocal()) {
			// ensure that the LC belongs to the project tied to the resource
			IConfigurationCacheService configCache = (IConfigurationCacheService)Activator.getInstance().getService(IConfigurationCacheService.class);
			String configProject = configCache.findProjectForConfiguration(configuration.getUri());
			// A local configuration owned by a different project is replaced by the resource
			// project's default configuration; an unknown owner keeps the configuration.
			if(!CharUtil.isNullOrBlank(configProject) && !configProject.equals(projectUrl)) {
				configuration = getDefaultConfiguration(projectUrl);
			}
		}
		
		typeSystem = typeSystemProvider.getProjectTypesystemGlobal(projectUrl, configuration.getLocalUri(), configuration.getGlobalUri());		
		typeSystems.put(resourceId, typeSystem);
		return typeSystem;
	}
	
	/**
	 * Determines the working Configuration of the given Global Configuration and Concept
	 * 
	 * @param gcUrl The global Configuration url
	 * @param resourceUrl The resource url
	 * @return Configuration
	 * @throws BadConfigurationException if error
	 */
	public ReportingConfiguration getWorkingConfiguration(final String gcUrl, final String resourceUrl) throws BadConfigurationException {
		final String _source = Tracer.getSource(this, "getWorkingConfiguration");//$NON-NLS-1$
		_tracer.call(_source, gcUrl, resourceUrl);
		IVVCService vvc = (IVVCService) Activator.getInstance().getService(IVVCService.class);
		// The mapping parameters are initialised from the execution context's parameters before
		// the concept and global configuration are set.
		MappingParameters mp = (MappingParameters) getExecutionContext().getRestParams().init(new MappingParameters());
		mp.setConceptUri(resourceUrl);
		mp.setGlobalConfigurationUri(gcUrl);
		final String lc = vvc.getWorkingConfiguration(mp);
		try {
			return new ReportingConfiguration(lc);
		}finally {
		_tracer.endCall(_source);
		}
	}

	/**
	 * Conversion of gc and resource into lc, if needed.
	 * @param params RestParams that have a GC (default or not) and maybe an LC specified.
	 * @param resourceURI The URI of the resource that needs to be described in the local config
	 * @return RestParams that have GC and LC and project info
	 */
	public RestParams convertToLC(final RestParams params,final String resourceURI) 
		throws BadConfigurationException
	{
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(resourceURI),
				"Resource URI parameter must be specified");
		
		String lcUrl = params.getConfigurationUri();
		// An explicit local configuration wins; the parameters are returned unchanged without a
		// project or component being set.
		if(!CharUtil.isNullOrBlank(lcUrl))
		{
			return params;
		}
		
		String gcUrl = params.getGlobalConfigurationUri();
		if (CharUtil.isNullOrBlank(gcUrl))
		{
			gcUrl = "http://DEFAULT.GC";
		}
		final String projectURL = getResourceProject(resourceURI);
		ReportingConfiguration lc = null;
		// The default global configuration maps to the project's default configuration rather than
		// asking for a working configuration.
		if("http://DEFAULT.GC".equals(gcUrl))
		{
			lc = getDefaultConfiguration(projectURL);
		}
		else
		{
			lc = getWorkingConfiguration(gcUrl,resourceURI);
		}
		// getDefaultConfiguration can return null when the project has no default, in which case
		// this call throws a NullPointerException.
		lc.apply(params);
		// Project and component are set after apply so that they are the ones returned to the
		// caller.
		params.setProjectContext(projectURL);
		params.setComponent(getConfigCacheService().getComponent(lc.getLocalUri()));
		return params;
	}
	
	/**
	 * Disposes the links handler.
	 */
	public void disposeAll() {
		if(linksHandler != null) {
			linksHandler.dispose();
			// Clearing the field makes a second call a no-op instead of disposing the handler
			// twice.
			linksHandler = null;
		}		
	}
	
	@Override
	protected void finalize() throws Throwable {
		etlCacheNagger.stopNagging();
		super.finalize();
	}
	
	/**
	 * Describe a view without a local configuration.
	 * @param uri - the uri to describe
	 * @param projectUri - The project uri hosting the view
	 * @return the describe result of the view, or null if the uri is not a view or nothing was described
	 * @throws BadConfigurationException 
	 */
	private DescribeResult describeViewnoVVC(String uri, String projectUri) throws BadConfigurationException
	{	
		String _source = Tracer.getSource(this, "describeViewnoVVC");//$NON-NLS-1$
		_tracer.call(_source, uri, projectUri);
		try{
			// Only URIs containing /views/ are described; anything else returns null at once.
			if(!uri.contains("/views/"))
			{
				_tracer.warn("Uri does not contain /views/");
				return null;
			}
			Set<String> toDescribe = new HashSet<String>();
			toDescribe.add(uri);
			QueryParams describeParams = getDescribeParams4Resource(uri);
			// The configuration is cleared so the view is described without a local configuration.
			describeParams.setConfigurationUri(null);
			
			_tracer.debug("Describing",describeParams);
			Map<String, DescribeResult> describeResultsMap = QueryServiceUtil.describeWithNodes(toDescribe, describeParams).getDescribeResultMap(); 
	
			if(describeResultsMap.isEmpty())
			{
				return null;
			}
			
			return describeResultsMap.get(uri);
		}finally {
			_tracer.endCall(_source);
		}
	}	
	
	/**
	 * Prefixes a bare identifier with the resources (or reviews) URL; URIs are returned unchanged.
	 * @param id
	 * @return the URI for the identifier
	 */
	public String getUriIfUUID(String id) {
		if(CharUtil.isNullOrBlank(id)) {
			return id;
		}
		// The prefix is computed once per context, so the reviews check takes effect only on the
		// first call.
		if(resourcesPrefix == null) {
			String uriContext = "/resources/";
			if(isReviewsRequest()) {
				uriContext = "/reviews/";
			}
			resourcesPrefix = Config.getInstance().getRDMFrontSideURL() + uriContext;
		}
		// Identifiers that already carry the prefix or contain ":/" are treated as URIs and
		// returned unchanged.
		if(!id.startsWith(resourcesPrefix) && id.indexOf(":/") == -1) {
			id = resourcesPrefix + id;
		}
		return id;
	}
	
	public RequestScope getRequestScope() {
		return requestScope;
	}
	
	public RequestFilters getRequestFilters() {
		return requestFilters;
	}
	
	/**
	 * @return true if the year of modifiedSince is 1970 or earlier, or cannot be read
	 */
	private boolean calculateIsFullLoad() {
		int yyyy = 1970;
		// Only strings longer than four characters are parsed; shorter, blank or non-numeric
		// values keep 1970 and count as a full load, e.g. "2015-01-01" gives false and
		// "1970-01-01" gives true.
		if(!CharUtil.isNullOrBlank(modifiedSince) && modifiedSince.length() > 4) {
			String year = modifiedSince.substring(0, 4);
			try {
				yyyy = Integer.parseInt(year);
			} catch (NumberFormatException e) {
				PublishService.logger.warn(e.getMessage());
			}
		}
		if(yyyy <= 1970) {
			return true;
		}
		return false;
	}
	
	public String getModifiedSince() {
		return modifiedSince;
	}
	
	/**
	 * Selects the execution context matching the given configuration, project and concept.
	 * @param configuration
	 * @param projectUri
	 * @param conceptUri
	 * @return InternalHttpExecutionContext
	 * @throws BadConfigurationException
	 */
	public InternalHttpExecutionContext getProperExecutionContext(ReportingConfiguration configuration,
			String projectUri, String conceptUri) throws BadConfigurationException {
		// Without a configuration the project's default context is used if a project is known,
		// otherwise the request's own context.
		if(configuration == null) {
			if(!CharUtil.isNullOrBlank(projectUri)) {
				return getExecutionContextForDefaultConfiguration(projectUri);
			}
			logger.warn("Scope unclear; request context used");
			return getExecutionContext();
		}
		// The global default needs a project and a plain global configuration needs a concept,
		// since each is resolved through them.
		if(configuration.isGlobalDefault()) {
			Preconditions.checkArgument(!CharUtil.isNullOrBlank(projectUri),
					"Project argument cannot be null for implicit configurations");
			return getExecutionContextForDefaultConfiguration(projectUri);
		}
		if(configuration.isGlobal()) {
			Preconditions.checkArgument(!CharUtil.isNullOrBlank(conceptUri),
					"Concept argument cannot be null for global configurations");
			return getExecutionContextForGlobalConfiguration(configuration, projectUri, conceptUri);
		}
		if(CharUtil.isNullOrBlank(projectUri)) {
			return getExecutionContextForConfiguration(configuration);
		}
		return getExecutionContextForConfiguration(configuration, projectUri);
	}
	
	public Tracer getTracer() {
		return _tracer;
	}
	
	/**
	 * Exclusion list requirements will be individually found by UUID or by URI. This simplifies external
	 * interface.
	 * @param artifactURIs
	 */
	public void addToExclusionList(Set<String> artifactURIs) {
		excludedIdentifiers.addAll(artifactURIs);
	}
	
	/**
	 * Exclusion list requirements will be individually found by UUID or by URI. This simplifies external
	 * interface.
	 * @param artifactURI
	 */
	public void addToExclusionList(String artifactURI) {
		if(CharUtil.isNullOrBlank(artifactURI)) {
			return;
		}
		excludedIdentifiers.add(artifactURI);
	}
	
	/**
	 * Will filter out artifact uris from the array that either match the URI or UUID of an
	 * artifact that has been added to the exclusion list.
	 * @param uriValueList
	 * @return the artifact uris that are not excluded
	 */
	public String[] filterOutExclusions(String[] uriValueList) {
		// With no exclusions the same array instance is returned, not a copy.
		if(excludedIdentifiers.isEmpty()) {
			return uriValueList;
		}
		
		List<String> filteredURIs = Lists.newArrayList();
		for(int i = 0; i < uriValueList.length; i++) {
			// An entry is dropped when either its full URI or its slug is on the exclusion list.
			if(!excludedIdentifiers.contains(uriValueList[i])) {
				String uuid = PublishServiceUtil.getSlug(uriValueList[i]);
				if(!excludedIdentifiers.contains(uuid)) {
					filteredURIs.add(uriValueList[i]);
				}
			}
		}
		
		return filteredURIs.toArray(new String[0]);
	}
	
	/**
	 * Retrieves all the comments for the review's artifacts and adds them to a
	 * DOM document
	 * 
	 * @param reviewUrl
	 * @return Document - the comments of the review's artifacts, or null if the review has no artifacts
	 * @throws Exception
	 */
	public org.w3c.dom.Document getReviewArtifactsComments(
			String reviewUrl)
			throws Exception {
		final String _source = Tracer.getSource(this, "getReviewArtifactsComments");//$NON-NLS-1$
		_tracer.call(_source, reviewUrl);
		org.w3c.dom.Document artifactCommentsDoc = null;
		
		/*
		 * Get review's referenced artifacts
		 */
		List<String> reviewArtifacts = getReviewArtifacts(reviewUrl);	
		
		// No document is created when the review has no artifacts, so callers must handle null.
		if(reviewArtifacts.isEmpty()) {
			_tracer.warn("No review artifacts found");
			_tracer.endCall(_source);
			return artifactCommentsDoc;
		}
			
		artifactCommentsDoc = PublishServiceUtil.loadDOMInputSource(null);
		
		/*
		 * The comments rendition to be returned to the caller will hold all the comments for each artifact in the review
		 */
		Element datasourceElement = initialize(artifactCommentsDoc);
		
		// These parameters are the request scope's own object, so clearing both configurations
		// here also clears them for later users of the request scope.
		QueryParams params = this.getRequestScope().getQueryParams();
		params.setConfigurationUri(null); // artifact comments does not require configuration
		params.setGlobalConfigurationUri(null); // artifact comments does not require configuration
		
		/*
		 * Process each artifact by reading its comments
		 */
		for(String artifactUrl : reviewArtifacts) {
		
			/*
			 * Retrieve the comments associated with the artifact
			 */
			List<Result> results  = getCommentsForReviewArtifact(
					artifactUrl, 
					reviewUrl, 
					params);
			
			/*
			 * Transform the artifactComments response and add it to the document
			 */
			transformAndInjectReviewComments(
					results, 
					artifactCommentsDoc, 
					datasourceElement);
		}
		_tracer.endCall(_source);
		return artifactCommentsDoc;
	}

}
