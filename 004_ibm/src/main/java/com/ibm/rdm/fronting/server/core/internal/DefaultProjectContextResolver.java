package com.ibm.rdm.fronting.server.core.internal;

import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.api.artifacts.ModuleStructureUrl;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.nav.folder.internal.Papi10FolderService;
import com.ibm.rdm.fronting.server.services.IProjectContextResolver;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.IPublicUriMapper;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.Config;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.util.EntityUtils;

/**
 * <p>
 * New resource request-oriented resource resolver
 * </p>
 */
public class DefaultProjectContextResolver implements IProjectContextResolver {
	
	public static final  DefaultProjectContextResolver INSTANCE = new DefaultProjectContextResolver();
	
	private DefaultProjectContextResolver() {}

	private static Log logger = LogFactory.getLog(DefaultProjectContextResolver.class);

	public boolean resolveProjectContext(InternalHttpExecutionContext httpExecutionContext){
		String projectContext = null;
		RestParams restParams = httpExecutionContext.getRestParams(true);
		try {	
			projectContext = resolveProjectContext(restParams);

			// Define code which will get called anytime we can not find a project context parameter
			// The first is currently being used to resolve project context in components requests which are a POST
			String contentType = restParams.getContentType();
			// The body is only read when no parameter gave a context and the request is not a
			// multipart form; a null content type still reads the body.
			if (projectContext == null && (contentType == null || !contentType.contains(HttpContentTypes.WWWMultipartForm.getMimeType()))){
				// Reading the body consumes the entity through EntityUtils, so later handlers may
				// not be able to read it again unless the entity is repeatable.
				projectContext = retrieveContextFromRequestBody(httpExecutionContext);
			} 
			
			if (projectContext == null && logger.isDebugEnabled()){
				logger.debug("VVCINFO: resolveProjectContext failed");
			}
			
			if (projectContext != null) {
				// Returns non-null only when the context is a combined component/project URI; a
				// plain project URI skips the header and the rewrite below.
				String componentUri = ComponentProjectUris.componentResourceUriFromComponentProjectUri(RRCConstants.Service.RmComponents.getServiceURI().getFrontingServiceUrl(), projectContext);
				if (componentUri != null){
					httpExecutionContext.getRequest().addHeader("X-Component", componentUri);
					//For component requests CM forms its own context of projectId/componentId
					//However AC and other services consume a project context, so we 
					//convert projectid/componentid to project only.  
					projectContext = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectContext);
				}
				
				boolean hasConfiguration = httpExecutionContext.getRequest().getFirstHeader("vvc.configuration") != null;
				// An existing vvc.configuration header always wins over the configuration taken
				// from the request parameters.
				if (restParams.getConfigurationUri() != null && !hasConfiguration){
					httpExecutionContext.getRequest().setHeader("vvc.configuration", restParams.getConfigurationUri());
					logger.debug(restParams.getURI() + " request did not have project context, component, or configuration set.");
				}
				httpExecutionContext.setProjectContext(projectContext);
			}
		} catch (RuntimeException ex) {
			logger.error("resolveProjectContext", ex);
			throw ex;
		}
		// True exactly when some context was found and stored on the execution context.
		return projectContext != null;
	}

	/**
	 * Method will parse the passed in entity for the specified string
	 * @param entity The entity from the http request
	 * @param searchField The string we are looking for within the entity
	 * @return The parsed resource context retrieved from the entity. null if entity does not contain string being searched for.
	 */
	private String parseEntity(String entity, String searchField){
		String resourceContext = null;
		// Only the first occurrence of the search field is considered, and a context is returned
		// only if the text after it mentions process/project-areas.
		if (entity.contains(searchField)){
			int location = entity.indexOf(searchField);
			String truncatedString = entity.substring(location);
			int firstIndex = truncatedString.indexOf("<");
			int lastIndex = truncatedString.indexOf(">");
			if (truncatedString.contains("process/project-areas")) {
				// If ">" comes before "<" or either is missing, substring throws and the caller
				// swallows it, yielding null.
				resourceContext = truncatedString.substring(firstIndex+1, lastIndex);
			}
		}
		return resourceContext;
	}
	
	/**
	 * Method will retrieve the resource context from the http request body.
	 * @param httpExecutionContext
	 * @return String the resource context retrieved from the body of the http request. Null is returned if the http request entity is null or 
	 * does not have a resource context specified in it.
	 */
	private String retrieveContextFromRequestBody(InternalHttpExecutionContext httpExecutionContext){
		String contextString = null;
		try {
			HttpRequest request = httpExecutionContext.getRequest();
			if ( request instanceof HttpEntityEnclosingRequest ) {
				HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
				if ( entity != null ){
					String entityString = EntityUtils.toString(entity);
					if (entityString != null){
						// resourceContext is preferred; nav:parent is only a fallback.
						contextString = parseEntity(entityString, "resourceContext");
						if (contextString == null){
							contextString = parseEntity(entityString, "nav:parent");
						}
					}
				}
			}
		}catch(Exception e){
		}
		// Any failure while reading or parsing the body is swallowed, so this returns null rather
		// than failing the request.
		return contextString;
	}
	
	/**
	 * Method will attempt to resolve the project context for the given api request.
	 * @param restParams The incoming ReST request
	 * @return The resolved context (JTS: project area), or possibly partial context (GCCM: component only), 
	 * or null (you are on your own for resolving context and GCCM config)
	 */
	private String resolveProjectContext(RestParams restParams) {
		// An explicit project context on the parameters takes precedence over every rule below.
		String projectContext = restParams.getProjectContext();
		if (projectContext != null){
			return projectContext;
		}

		URIUtil.ParsedURI baseUri = restParams.getURI();
		if( baseUri == null && restParams.getConceptUri() != null ) {
			baseUri = URIUtil.parse(restParams.getConceptUri());
		}

		if( baseUri != null ) {
			String baseUriString = baseUri.getBaseUri().toString();

			//special case, this api can read everything, the index needs to figure out the query scope
			if( baseUriString.endsWith("/termslookup")) {
				//if all projects, then do not set a project context param since it will not be used
				if( !Strings.isNullOrEmpty(baseUri.getFirstParamValue("scope")) && baseUri.getFirstParamValue("scope").equals("allProjects")) {
					// Returning null here leaves the request without a context so the termslookup
					// index can query across all projects.
					return null;
				}
			}

			// Query parameters are checked in a fixed order: resourceContext, then context, then
			// projectURL.
			projectContext = baseUri.getFirstParamValue("resourceContext");
			if (projectContext != null){
				return projectContext;
			}

			projectContext = baseUri.getFirstParamValue("context");
			if (projectContext != null){
				return projectContext;
			}
			projectContext = baseUri.getFirstParamValue("projectURL");
			if (projectContext != null){
				return projectContext;
			}
			
			//special case, the OSLC-Query-Container-of-Member header.  This should be fast enough (since it should be in memory)
			if( (projectContext=Papi10FolderService.getOslcQueryParentUrl(baseUri))!= null ) {
				// A parent that is already a project area is returned as is; any other parent is
				// looked up through the project area service.
				if(!Papi10FolderService.isProjectAreaUri(projectContext) ){
					projectContext = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getProjectForResource(projectContext, restParams);
				}
				return projectContext;
			}

			IPublicUriMapper publicUriMapper = (IPublicUriMapper) ServiceManager.getService(this, IPublicUriMapper.class);

			//special case where taggedResource is provided in encoded (legacy) form
			String encodedTaggedResource = baseUri.getFirstParamValue("taggedResource");
			if (encodedTaggedResource != null){
				// Legacy URIs are mapped to their current form when a mapping exists, otherwise
				// the value is used unchanged.
				encodedTaggedResource = publicUriMapper.getCurrentFromLegacyUriCorrelator().get(encodedTaggedResource).or(encodedTaggedResource);
				projectContext = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getProjectForResource(encodedTaggedResource, restParams);
				return projectContext;
			} else {
				//We should do a matched response.
				String newparam = baseUri.getFirstParamValue("url");
				if (newparam != null) {
					newparam = publicUriMapper.getCurrentFromLegacyUriCorrelator().get(newparam).or(newparam);
					projectContext = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getProjectForResource(newparam, restParams);
					return projectContext;
				}
			}

			//special case: for GCCM, get the project context for url-encoded Engine Component URI
			String componentUriParam = baseUri.getFirstParamValue("componentURI");   
			if (componentUriParam != null) {	
				//match this against the front side URL
				if (componentUriParam.startsWith(RRCConstants.Service.getRDMFrontSideURL())) {
					IConfigurationCacheService cacheSvc = (IConfigurationCacheService) ServiceManager.getService(this, IConfigurationCacheService.class);
					projectContext = cacheSvc.getAssociatedContext(componentUriParam);
					return projectContext;
				}
			}
			
			//We should do a matched response.
			String resourceRevisionURL = baseUri.getFirstParamValue("resourceRevisionURL");	
			if (resourceRevisionURL != null) {
				projectContext = ((IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class)).getProjectForResource(resourceRevisionURL, restParams);
				return projectContext;
			}

			//we use base uri as the url match, NOT the full uri including parameters
			String url = baseUri.toString();

			//we need to switch the url if this is a materialized view uri 
			if (OSLC20ContentHandler.isMaterializedViewURI(url)){
				url = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(url).toString();
			}

			// Next check if the URL is associated with a collection
			// The urls implementedbyCollection and validatedByCollection are used and both of these are the same size
			// We can safely say that action items and defects can use the same code to resolve project context
			if (url.endsWith("/implementedByCollection") || url.endsWith("/validatedByCollection")){
				int lastIndexOf = url.lastIndexOf("/");
				if (lastIndexOf != -1){
					url = url.substring(0,lastIndexOf); 
				}
			}

			// Next check if the URL end with the containedResource ending
			// If it does then strip it off and query for the project context on what remains
			if (baseUri.path.endsWith("/containedResources")){
				// Uses the first occurrence of /containedResources in the full url, which is
				// assumed to be the suffix matched on the path.
				url = url.substring(0, url.indexOf("/containedResources"));
			}

			//The url may contain a trailing module ID, in which case we need to use the artifact ID to query for the project context.
			if ( ModuleStructureUrl.isStructureUrl(url) ) {
				url = URIUtil.parse(url).stripLastSegment(false).toString();
			}

			//compact URL

			if( baseUri.path.contains("/compact/")) {
				url = url.substring(0, url.indexOf("/compact/"));
			}

			//If the URI has a config uri on it, then we can use the configuration resolver to find the project context....
			String config = baseUri.getFirstParamValue("vvc.configuration");
			// A configuration parameter decides the result outright; the storage lookups in the
			// else branch are then never tried.
			if (config != null){
				IConfigurationCacheService ccs = (IConfigurationCacheService) ServiceManager.getService( this, IConfigurationCacheService.class);
				projectContext = ccs.findProjectForConfiguration(config);
				return projectContext;				
			}else{
				//Otherwise use the url to get the project context from the storage
				//We should add support for resolving alias URI to map back to real URI for storage
				IProjectAreaService paSvc =((IProjectAreaService) ServiceManager.getService(this,IProjectAreaService.class));
				url = publicUriMapper.getCurrentFromLegacyUriCorrelator().get(url).or(url);
				//if GET ReqIF file descriptors; we need to get the File descriptors from storage and lookup the real context. 
				url = convertReqifPackageDescriptorUriToStorageValue(url);
				// The order of these three conversions matters: materialized view and suffix
				// stripping first, then legacy mapping, then the ReqIF descriptor rewrite.
				projectContext = paSvc.getProjectForResource(url, restParams);

				//A project context should be resolved by this point!
				if(projectContext != null){
					return projectContext;
				}
				
				String resourceURI = baseUri.getFirstParamValue("resourceURI");
				if(resourceURI == null){
					//Check the urls to see if there is a collectionURI in any. If yes, fetch the resource and 
					// query for project context.
					resourceURI = baseUri.getFirstParamValue("collectionURI");	
				}
				if(resourceURI != null){
					//Use the base to start a batch request because this uses /resources/
					if(!resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL()+"/resources/")){
						resourceURI = Config.getInstance().getRDMFrontSideURL()+"/resources/"+resourceURI;
					}
					projectContext = paSvc.getProjectForResource(resourceURI, restParams);
					if(projectContext != null){
						return projectContext;
					}	
				}

				// get the parameter value from the 'collection' param for calmFilter requests.
				resourceURI = baseUri.getFirstParamValue("collection");
				// The collection parameter is used only for calmFilter URLs.
				if(resourceURI != null && url.contains("/calmFilter/")){
					if (OSLC20ContentHandler.isMaterializedViewURI(resourceURI)){
						resourceURI = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(resourceURI).toString();
					}
					resourceURI = publicUriMapper.getCurrentFromLegacyUriCorrelator().get(resourceURI).or(resourceURI);
					projectContext = paSvc.getProjectForResource(resourceURI, restParams);
					if(projectContext != null){
						return projectContext;
					}
				}


				//fall though - if the THE ORIGINAL URL we were given is the services.xml file on db10.  If projectContext was not resolved at this point, 
				//then we assume the path is a dbxx path, and we should get the RTC project UUID and map it to the folders service to get the tracked
				//resources it contains (folders service uses rootFolderId=projectid root, project==rootFolderId)
				if(baseUri.toString() != null && baseUri.toString().contains("services.xml")){
					String rootFolderUri = parseRootFolderURIFromServicesURI(baseUri);
					if(rootFolderUri != null){
						RestParams rootFolderParams = restParams;
						// This changes the caller's RestParams in place, since rootFolderParams is
						// the same object, not a copy.
						rootFolderParams.setURI(rootFolderUri);
						// The recursion ends because the folder URI is expected not to contain
						// services.xml; a folder URI that did would recurse again.
						return resolveProjectContext(rootFolderParams);
					}
				}
			}
		}
		return null;

	}

	/**
	 * returns the base folder service http://localhost:9080/rm/folders/<projectid>, which is 
	 * also the project if for tracked and component resources
	 */
	public static String parseRootFolderURIFromServicesURI( URIUtil.ParsedURI baseURI){
		String rootFolderUri = null; 
		if(baseURI != null && baseURI.toPath() != null && baseURI.toPath().segments() != null && baseURI.toPath().segments().length >= 2){
			// The project id is taken from the second-to-last path segment, e.g.
			// /rm/db10/_proj/services.xml gives "_proj".
			String projectUUID = baseURI.toPath().segments()[baseURI.toPath().segments().length -2];
			if(projectUUID != null){
				rootFolderUri = RRCConstants.Service.Folders.getFrontingUrl(projectUUID);
			}
		}
		return rootFolderUri;

	}

	/**
	 * Returns the storage file name / unique id for a reqif/reqif descriptors/ URI 
	 */
	public static String convertReqifPackageDescriptorUriToStorageValue(String descriptorUri){
		if(descriptorUri != null){
			if(descriptorUri.contains("/reqif/")){
				// Every "descriptors/" in the URI is removed, not just one, and only for URIs
				// containing /reqif/.
				return descriptorUri.replace("descriptors/", "");
			}
		}
		return descriptorUri;
	}
}
