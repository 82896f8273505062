/*
 * Keeps one HTTP call's request and response together with its per-call state: service name, page
 * size, pre-auth flag, active change set and a map of user objects. getConfiguration and
 * getGlobalConfiguration search headers, parameters, the URL query and cookies, and map a global
 * configuration to a local one through the VVC services. They write each value they find back onto
 * the request as a header, so a later call finds it at the first step. populate turns headers,
 * context objects, configurations, form flags and the body stream into a key/value map, which the
 * get*Params methods load into parameter objects. The change-set methods share one lock; a failed
 * commit keeps its set so rollback can still undo it.
 */
package com.ibm.rdm.fronting.server.core.internal;

import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentType;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.internal.HttpBufferedContentProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.ChangeSetReport;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.vvc.GcAppUnavailableException;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.params.HttpParams;

/**
 * Used to access the Http Request and Http Response objects in a service without passing in the parameters explicitly through all methods called
 */
public class InternalHttpExecutionContext implements IDoNothingInterface{


	/**
	 * Used for the legacy global-configuration debug messages and for the warning when a global
	 * configuration cannot be confirmed.
	 */
	private static final Log logger = LogFactory.getLog(InternalHttpExecutionContext.class);
	
	

	/**
	 * Buffered copy of the request and response content.
	 * @see IHttpRepeatableContentProvider
	 */
	@SuppressWarnings("restriction")
	private IHttpRepeatableContentProvider requestResponseBuffer;
  
  
	/**
	 * Every configuration lookup below reads and writes headers on this object, so header changes
	 * last for the rest of the call.
	 */
	private HttpRequest request;
	private HttpResponse response;

	private String serviceName;
	/**
	 * Starts at -1 until setPageSize is called; nothing in this class reads it.
	 */
	private int pageSize = -1;
	/**
	 * Holds the open change set; every read and write goes through a block synchronized on
	 * CHANGESET_SYNC.
	 */
	private ChangeSet changeSet;
	/**
	 * Set only when commitChangeSet fails, so rollbackChangeSet can still find the set after
	 * commit has cleared changeSet. Cleared by a successful commit or by any rollback.
	 */
	private ChangeSet commitErrorChangeSet;
	private final Object CHANGESET_SYNC = new Object(); // Used to ensure that the changeset object is in a consistent state across threads.
	private BigInteger lastIdentifier;
	/**
	 * When true, populate adds "functionalUser" and getOauthStorageParams marks its parameters as
	 * a preauthorized user.
	 */
	boolean isPreAuth = false;

	/**
	 * Starts true; only read and written through the accessor pair below.
	 */
	private boolean moduleEventsEnabled = true;

	private final String REQPRO_BASELINE_URL = "reqproMigration/baselinearchive";

	/**
	 * Leaves request, response and the buffered content provider null. The lookups below then
	 * return null or false, but populate fails its null check on the request.
	 */
	public InternalHttpExecutionContext() {

	}

	/**
	 * Construct and initialize the execution context for the current request and response.
	 * 
	 * @param request The http request.
	 * @param response The http response.
	 */
	public InternalHttpExecutionContext(HttpRequest request, HttpResponse response) {

		// The request field is assigned before the normalization call because that call reads the
		// field.
		this.request = request;
		
		if (this.request != null){
			// Reads the change set that earlier code stored under "changeset" in the request's
			// HttpParams; an absent entry leaves the active change set null.
			this.setActiveChangeSet((ChangeSet) request.getParams().getParameter("changeset"));
		}

		// Normalize the incoming Content-Type header field to extract only the mime type information.
		if (this.request != null){
			normalizeRequestContentTypeToMimeType();
		}

		this.response = response;
		
    // Built last because it reads both getRequest() and getResponse(), so both fields must already
    // be assigned.
    requestResponseBuffer = new HttpBufferedContentProvider(getRequest(), getResponse());
	}

	/**
	 * Set the new Http Request object
	 * @param request
	 */
	public void setRequest(HttpRequest request){
		// For any Content-Type that is not multipart, everything from the last ';' is dropped. For
		// example, "application/rdf+xml; charset=UTF-8" becomes "application/rdf+xml".
		Header contentTypeHeader = request.getFirstHeader("Content-Type");
		if (contentTypeHeader != null){
			String contentType = contentTypeHeader.getValue();
			if (!(contentType.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType())||contentType.startsWith(HttpContentTypes.MultipartHttp.getMimeType()))){
				int charsetIndex = contentType.lastIndexOf(";");
				// A value with no ';', or with ';' only at position 0, is left unchanged.
				if (charsetIndex > 0){
					contentType = contentType.substring(0, charsetIndex);
					// The header is removed and then added again, so the rewritten Content-Type
					// moves to the end of the header list.
					request.removeHeader(contentTypeHeader);
					request.addHeader("Content-Type",contentType);
				}
			}
		}
		// A request that is already wrapped is kept as it is, so it is never wrapped twice. Unlike
		// the constructor, this method does not rebuild the buffered content provider and does not
		// reload the change set.
		if (request instanceof WrappedHttpRequest) {
			this.request = request;
		} else if (request instanceof HttpEntityEnclosingRequest) {  // Wrap it so it is repeatable.
			this.request = new WrappedHttpEntityEnclosingRequest((HttpEntityEnclosingRequest) request);
		} else { 
			this.request = new WrappedHttpRequest(request); // Can't replace the request object so we wrap in to allow for repeatable behavior.
		}

	}
	
	
	/**
	 * Assigns the request directly, with no Content-Type rewrite and no wrapping.
	 */
	public void setRequestForFakeContext( HttpRequest request )
	{
		this.request = request;
	}

	
	/**
	 * Get the Http Request Object
	 * @return Http Request Object
	 */
	public HttpRequest getRequest(){
		return request;
	}

	/**
	 * Set the new Http Response object
	 * @param response
	 */
	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	/**
	 * Get the Http Response Object
	 * @return Http Response Object
	 */
	public HttpResponse getResponse(){
		return response;
	}
	
	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
	
	/**
	 * Returns this so the call can be chained.
	 */
	public InternalHttpExecutionContext setPreAuth(boolean preAuth) {
		this.isPreAuth = preAuth;
		
		return this;
	}
	
	public boolean isPreAuth() {
		return isPreAuth;
	}
	

	
	
	 
  //Serializable buffered content 
  
  /**
   * Content provider that will be a buffered copy of the request and response content. <br><br>
   * This is to allow for content to be accessed more time then just the life time of the request and response streams.
   * @return a repeatable io request provider instance.
   */
   @SuppressWarnings("restriction")
   public IHttpRepeatableContentProvider getBufferedContentProvider() {
      // Null when the no-argument constructor was used, because only the two-argument constructor
      // creates it.
      return this.requestResponseBuffer;
   }
   
   
	/**
	 * Does the view represent a baseline that a change set should not be applied to
	 * @return boolean if the view is a baseline
	 */
	public boolean isBaseline() {
		// The header takes precedence over a request parameter. The result is true when "baseline"
		// appears anywhere in the value. Unlike getConfiguration, this does not look at the URL
		// query, cookies or global configurations, and writes no header.
		if (request != null) {
			Header header = request.getFirstHeader("vvc.configuration");
			String configuration = header == null ? RequestUtils.getFirstParameterValue(request, "vvc.configuration") : header.getValue();
			if (configuration != null) {
				if (configuration.contains("baseline")) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Get the configuration associated with the http request for a configuration specific operation.
	 * @return
	 */
	public String getConfiguration() {
		// The lookup order is: the vvc.configuration header, a request parameter, the URL query,
		// cookies, and finally a global configuration mapped through the VVC service. A
		// vvc.version query parameter stops the search before cookies.
		if (request != null) {
			Header header = request.getFirstHeader("vvc.configuration");
			String configuration = header == null ? RequestUtils.getFirstParameterValue(request, "vvc.configuration") : header.getValue();
			if (configuration != null) {
				// The header is added only when the value came from a parameter, so an existing
				// header is never duplicated.
				if (header == null) {
					// put the configuration on the header for downstream processing
					request.addHeader("vvc.configuration", configuration);
				}
				return configuration;
			}
			
			// check the URI
			Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl(request.getRequestLine().getUri());
			// Only the first value of a repeated query parameter is used.
			if (urlParamsMap.containsKey("vvc.configuration")) {
				configuration = urlParamsMap.get("vvc.configuration")[0];
			}
			
			if (configuration != null) {
				request.addHeader("vvc.configuration", configuration);
				return configuration;
			}			
			
			// check if vvc.version was specified in which case the view configuration should not be returned
			if (urlParamsMap.containsKey("vvc.version")) {
				// configuration is always null at this point, so a request that names a version
				// gets null and no lookup is done.
				return configuration;   // For Version Deltas we don't need to lookup configurations as the versions are already resolved.
			}
			
			// check the Cookie header
			for (Header aHeader : request.getHeaders("Cookie")) {
				if (aHeader.getValue() != null) {
				// Cookie items are split on ';' plus optional spaces, and the value is URL-decoded
				// from after the first '='. For example, "vvc.configuration=a%2Fb" yields "a/b".
				// Any item whose text contains the name matches. Because the loop condition checks
				// configuration, the first match ends the search in this header and in all later
				// ones.
				String[] sList = aHeader.getValue().split(";\\s*");
					for (int i = 0; configuration == null && i < sList.length; i++) {
						String cookieItem = sList[i];
						if (cookieItem.indexOf("vvc.configuration") >= 0) { // found vvc.configuration cookie
							try {
								configuration = URLDecoder.decode(cookieItem.substring(cookieItem.indexOf("=")+1),"UTF-8");
							} catch (UnsupportedEncodingException e) {
							}
							request.setHeader("vvc.configuration", configuration);
						}
					}
				}
			}
			// Only one source is read, in this order: the oslc_config.context query parameter, the
			// oslc_config.context header, the Configuration-Context header, the oslc.configuration
			// query parameter, and the oslc.configuration header.
			if (configuration == null) {
				// see if there is a global configuration that can be mapped to a configuration
				String expandedConfiguration = null;
				if (urlParamsMap.containsKey("oslc_config.context")) {
					expandedConfiguration = urlParamsMap.get("oslc_config.context")[0];
				} else if (request.containsHeader("oslc_config.context")) {
					Header oslcHeader = request.getFirstHeader("oslc_config.context");
					if (oslcHeader != null) {
						expandedConfiguration = oslcHeader.getValue();
					}
				} else if (request.containsHeader("Configuration-Context")) {
					Header oslcHeader =  request.getFirstHeader("Configuration-Context");
					if (oslcHeader != null) {
						expandedConfiguration = oslcHeader.getValue();
					}
				} else if (urlParamsMap.containsKey("oslc.configuration")) {
					expandedConfiguration = urlParamsMap.get("oslc.configuration")[0];
				} else {
					Header oslcHeader =  request.getFirstHeader("oslc.configuration");
					if (oslcHeader != null) {
						expandedConfiguration = oslcHeader.getValue();
					}					
				}
				if (expandedConfiguration != null) {
					// a local configuration is returned as is
					IConfigurationCacheService configCache = Activator.getInstance().getService(IConfigurationCacheService.class);
					// A value the cache service says is local is returned unchanged and, unlike
					// the other paths, is not written to the vvc.configuration header.
					if (configCache.isLocalConfiguration(expandedConfiguration)) {
						return expandedConfiguration;
					}
					// The mapping parameters are built from the request URI and marked as a
					// preauthorized user. The concept URI is the base URI, without the query
					// string.
					RestParams restParams = new RestParams();
					restParams.setURI(request.getRequestLine().getUri());
					IVVCService vvcService = (IVVCService) Activator.getInstance().getService(IVVCService.class);
					MappingParameters p = restParams.init(new MappingParameters());
					p.setPreauthorizedUser();
					p.setGlobalConfigurationUri(expandedConfiguration);
					String conceptUri = restParams.getURI().getBaseUri().toString();
					// special case for the rich hover
					conceptUri = convertRichHoverUriToConceptUri(conceptUri);
					String links = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Links.name;
					// The links service URI does not name the artifact. The concept URI is
					// therefore taken from a URL-decoded sourceOrTarget parameter or, failing
					// that, from the rdf:subject of the resource with the empty URI in the request
					// body.
					if (links.equals(conceptUri)) {
						// This is a special case for the /links service. Since this is operating on a generic resource. The uri is formulated to just be the context root. 
						// However, this can be determined by checking for either a sourceOrTarget parameter or a sourceOrTarget in the payload.
						if (urlParamsMap.containsKey("sourceOrTarget")) {
							String sourceOrTarget = urlParamsMap.get("sourceOrTarget")[0];
							try {
								conceptUri = URLDecoder.decode(sourceOrTarget,"UTF-8");
							} catch (UnsupportedEncodingException e) {
								// should never occur
							}
						} else if (request instanceof HttpEntityEnclosingRequest ) {
							HttpEntityEnclosingRequest e = (HttpEntityEnclosingRequest) request;
							try {
								// The body is buffered before it is read here, so populate can
								// still read it later in the same call.
								WrappedHttpEntityEnclosingRequest.ensureBufferedRequest(e);
							} catch (Exception e1) {
			  					LogFactory.getLog(this.getClass()).debug("Buffered request failed, stream was already read. This may result in errors", e1); //$NON-NLS-1$
							}
							HttpEntity entity = ((HttpEntityEnclosingRequest) e).getEntity();
							if (entity != null) {
								try {
									InputStream is = StreamUtil.copy(entity.getContent(),true);
									Model createdLinkModel = ContentTypeNegotiator.deserializeModel(is,HttpContentTypes.fromString(restParams.getContentType()));
									Resource linkResource = createdLinkModel.getResource("");
									Statement subStatement = linkResource.getProperty(RDF.subject);
									if (subStatement != null) {
										 conceptUri = subStatement.getResource().getURI();
									}
								} catch (IOException e1) {
									LogFactory.getLog(this.getClass()).debug("Stream copy to restParams failed...this may result in errors", e1); //$NON-NLS-1$
								}
							}
						}					
					}
					
					// A materialized-view URI is turned into its view URI before the mapping
					// check.
					if (conceptUri != null && OSLC20ContentHandler.isMaterializedViewURI(conceptUri)) {
						conceptUri = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(conceptUri).toString();
					}
					// Here configuration is still null, so each early return in this block yields
					// null.
					if (!doVVC(conceptUri)) {
						return configuration;
					}
					// View collections and terms lookups are not mapped to a configuration.
					if (conceptUri.endsWith("/views") || conceptUri.endsWith("/termslookup") ) {
						return configuration;
					}
					// Cuts at the first "/teamOwnership". For example,
					// ".../resources/R1/teamOwnership" becomes ".../resources/R1".
					if (conceptUri.endsWith("/teamOwnership")) {
						conceptUri = conceptUri.substring(0,conceptUri.indexOf("/teamOwnership"));
					}
					p.setConceptUri(conceptUri);
					p.setProjectContext(getProjectContext());
					// The working configuration is written as the vvc.configuration header, so the
					// next call returns it at the first step.
					configuration = vvcService.getWorkingConfiguration(p);
				if (configuration != null) {
					request.setHeader("vvc.configuration", configuration);
					}
				}
			}
			return configuration;
		}
		return null;
	}

	/**
	 * Removes a trailing "/compact/html". For example, "X/compact/html" becomes "X"; any other URI
	 * is returned as it is.
	 */
	private String convertRichHoverUriToConceptUri(String uri) {
		String result = uri;
		if (uri != null && uri.endsWith("/compact/html")) {
			result = uri.substring(0,uri.length() - "/compact/html".length());
		}
		return result;
	}	
	
	/**
	 * Returns true only when the registry maps the URI to a service whose name is a
	 * VersionedService literal. A non-null URI must also start with the front-side URL; for a null
	 * URI the prefix check is skipped and the registry is asked anyway.
	 */
	private boolean doVVC(String uri) {
		if (uri != null && !uri.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			return false;
		}
		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(uri);
		if (resourceMapping != null && resourceMapping.getAssociatedServiceInfo() != null) {
			ServiceInfo serviceInfo = resourceMapping.getAssociatedServiceInfo();
			IVVCService.VersionedService versionedService = IVVCService.VersionedService.forLiteral(serviceInfo.getServiceName());
			if (versionedService == null) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	

	/**
	 * Returns the global configuration value if present
	 * <br>
	 * <b>Note:</b> if a legacy GC value was detected it will be automatically detected and transformed
	 * @return the value
	 */
	public String getGlobalConfiguration() {
		// The lookup order is: the Configuration-Context header, the legacy oslc.configuration
		// header, request parameters, URL query parameters, and cookies. In each pair the new name
		// is checked before the legacy one. Any value found is stored as a Configuration-Context
		// header.
		if ( request == null ) {
			return null;
		}

		String configuration;
		
		Header header = request.getFirstHeader( "Configuration-Context" );
		if ( header == null ){
			header = request.getFirstHeader( "oslc.configuration" );
			if ( header != null ) {
				logger.debug( "Legacy GC Header was detected: " + request.getRequestLine().toString() );
				// The legacy header is moved to Configuration-Context. The local variable still
				// points at the removed header, whose value is returned just below.
				request.addHeader( "Configuration-Context", header.getValue() );
				request.removeHeaders( "oslc.configuration" );
			}
		}
		
		if ( header != null ) {
			return header.getValue();
		}
		
		// fallback to parameters
		configuration = RequestUtils.getFirstParameterValue( request, "oslc_config.context" );
		if ( configuration == null ){
			configuration = RequestUtils.getFirstParameterValue( request, "oslc.configuration" );
			if( (configuration != null) ) {
				logger.debug( "Legacy GC Parameter was detected: " + request.getRequestLine().toString() );				
			}
		}
		
		if ( configuration != null ) {
			request.addHeader( "Configuration-Context", configuration );
			return configuration;
		}		
		
		
		Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl( this.request.getRequestLine().getUri() );
		
		if (urlParamsMap.containsKey("oslc_config.context")) {
			configuration = urlParamsMap.get("oslc_config.context")[0];
		} else if (urlParamsMap.containsKey("oslc.configuration")) {
			configuration = urlParamsMap.get("oslc.configuration")[0];
			if ( configuration != null ) {
				logger.debug( "Legacy GC Parameter was detected: " + request.getRequestLine().toString() );				
			}
		}
		
		if (configuration != null) {
			request.addHeader("Configuration-Context", configuration);
			return configuration;
		}
		
		// check the Cookie header
		for (Header aHeader : request.getHeaders("Cookie")) {
			if (aHeader.getValue() != null) {
			String[] sList = aHeader.getValue().split(";\\s*");
				for (int i = 0; configuration == null && i < sList.length; i++) {
					String cookieItem = sList[i];
					// Matches any cookie item whose text contains either name, and URL-decodes the
					// text after the first '='. The first match ends the search.
					if (cookieItem.indexOf("oslc.configuration") >= 0 || cookieItem.indexOf("Configuration-Context") >= 0) { // found global configuration cookie
						try {
							configuration = URLDecoder
									.decode(cookieItem.substring(cookieItem
											.indexOf("=") + 1), "UTF-8");
						} catch (UnsupportedEncodingException e) {
						}
						request.setHeader("Configuration-Context", configuration);
					}
				}
			}
		}
		return configuration;
	}
	
	/**
	 * Turns a global configuration URI into a local configuration and stores it as the
	 * vvc.configuration header. The project context comes from the context argument, while the URL
	 * and headers come from this object's request. A null GC URI returns null and does nothing.
	 */
	public String getConfigurationFromGlobalConfigurationandRequest(String globalConfigurationURI, InternalHttpExecutionContext context){
		String calculatedVVCConfiguration = null;
		if (globalConfigurationURI != null) {
			String projectContext =  context.getProjectContext();
			Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl( this.request.getRequestLine().getUri() );
			// When the context has no project, the first resourceContext value in the URL query is
			// used instead.
			if (projectContext == null){
				if (urlParamsMap.containsKey("resourceContext")) {
					projectContext = urlParamsMap.get("resourceContext")[0];
				}				
			}		
			if(projectContext != null && projectContext.length() > 0){
			  IConfigurationCacheService configurationCacheService = Activator.getInstance().getService(IConfigurationCacheService.class);
			  String componentUri = configurationCacheService.getAllComponents(projectContext);

			  IGlobalConfigurationService gcService = Activator.getInstance().getService(IGlobalConfigurationService.class);
			  // An empty Optional means the GC application did not answer, which raises
			  // GcAppUnavailableException. A present but null value means the project has no
			  // configuration in that GC, which raises a not-found error.
			  Optional<String> configOpt = gcService.getConfigurationForComponent(globalConfigurationURI, componentUri);
			  if (!configOpt.isPresent()) {
				// GC application was unavailable.
				throw new GcAppUnavailableException(globalConfigurationURI);
			  }
			  
			  calculatedVVCConfiguration = configOpt.get();
	
			  if(calculatedVVCConfiguration == null){
				String msg = String.format("Could not resolve a configuration for the project %s in the GC %s.",
						projectContext, globalConfigurationURI);
	        	throw RRSException.newNotFoundException(msg);
			  }

			  // Any earlier vvc.configuration headers are removed first, so exactly one header
			  // carries the resolved value.
			  request.removeHeaders("vvc.configuration");
			  request.addHeader("vvc.configuration", calculatedVVCConfiguration);
			}else if((projectContext == null || projectContext.length() == 0) && URIUtil.parse(request.getRequestLine().getUri()).getBaseUri().toString().endsWith("/views")){
				// do nothing
				// View collection can be accessed without projectContext
			}else if(!URIUtil.parse(request.getRequestLine().getUri()).getBaseUri().toString().endsWith("/termslookup")){
				// The target artifact is chosen in this order: the taggedResource parameter, the
				// sourceOrTarget parameter, then the request's base URI with any "/compact/html"
				// suffix removed.
				String URIoverride = null;
				if (urlParamsMap.containsKey("taggedResource")) {
					// Handle Tag Dialog
					URIoverride = urlParamsMap.get("taggedResource")[0];
				}
				if (URIoverride == null && urlParamsMap.containsKey("sourceOrTarget")) {
					// Handle Traceability Links refresh and /links service
					URIoverride = urlParamsMap.get("sourceOrTarget")[0];
				}
				if(URIoverride == null){
          String baseRequest = URIUtil.parse(request.getRequestLine().getUri()).getBaseUri().toString();
				  if(baseRequest !=null && baseRequest.endsWith("/compact/html")){
 					  URIoverride = baseRequest.substring(0,baseRequest.indexOf("/compact/html"));
				  }else if(baseRequest!=null){
            URIoverride = baseRequest;
          }
				}

				if (URIoverride != null && OSLC20ContentHandler.isMaterializedViewURI(URIoverride)) {
					URIoverride = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(URIoverride).toString();
				}
				if (URIoverride != null && URIoverride.endsWith("services.xml")){
				  // get the folder URI from services.xml
				  // services.xml has the format  RDM_URL/folders/<UUID of ProjectArea>/services.xml

				  URIUtil.ParsedURI baseURI = URIUtil.parse(URIoverride);
				  if (baseURI != null && baseURI.toPath() != null && baseURI.toPath().segments() != null && baseURI.toPath().segments().length >= 2) {
				    // Takes the second-to-last path segment. For example,
				    // ".../folders/P1/services.xml" gives "P1", and the target becomes the
				    // front-side URL + "/" + the Folders service name + "/P1".
				    String projectUUID = baseURI.toPath().segments()[baseURI.toPath().segments().length - 2]; // get project UUID out of the url
				    if (projectUUID != null) {
				      IConfig config = Activator.getInstance().getService(IConfig.class);
				      URIoverride= config.getRDMFrontSideURL() + "/" +  RRCConstants.Service.Folders.name + "/" + projectUUID;
				    }
				  }

				}

				// A mapping failure raises not-found only when no vvc.configuration header is
				// already on the request; otherwise the existing header stays in use.
				if(URIoverride!=null && doVVC(URIoverride)){
					calculatedVVCConfiguration = context.getConfigurationBasedonGlobalConfiguration(URIoverride, globalConfigurationURI);

					if(calculatedVVCConfiguration !=null){
						this.request.removeHeaders("vvc.configuration");
						this.request.addHeader("vvc.configuration", calculatedVVCConfiguration);
					}else if (this.request.getFirstHeader("vvc.configuration") == null) {
						throw RRSException.newNotFoundException("Artifact can not be found in specified configuration");
					}
				}
			}
		}			
		
		return calculatedVVCConfiguration;
		
	}

	/**
	 * Returns null when there is no request, no GC value, or when the GC service cannot confirm
	 * the value as a GC URI. The target URI defaults to the request URI. Unlike the mapping in
	 * getConfiguration, it sets neither a preauthorized user nor a project context, and it writes
	 * no header itself.
	 */
	public String getConfigurationBasedonGlobalConfiguration(String uriOverRide, String expandedConfiguration){
		String configuration = null;

		if (this.request != null) {
			IGlobalConfigurationService rmGcService = Activator.getInstance().getService(IGlobalConfigurationService.class);
			if (expandedConfiguration != null) {
				Optional<Boolean> isGcUri = rmGcService.isGlobalConfigationUri(expandedConfiguration);
				if (!isGcUri.isPresent() || !isGcUri.get()) {
					String msg = String.format("GC parameter <%s> was submitted but the GC Application is either not available or the submitted URI is not a GC Applicaton URI.", expandedConfiguration);
					logger.warn(msg);
					return configuration;
				}
				RestParams restParams = new RestParams();
				if (uriOverRide != null) {
					restParams.setURI(uriOverRide);
				} else {
					restParams.setURI(this.request.getRequestLine().getUri());
				}

				IVVCService vvcService = (IVVCService) Activator.getInstance().getService(IVVCService.class);
				MappingParameters p = restParams.init(new MappingParameters());
				p.setGlobalConfigurationUri(expandedConfiguration);
				String conceptUri = restParams.getURI().getBaseUri().toString();
				if (doVVC(conceptUri)) {
					p.setConceptUri(conceptUri);
					configuration = vvcService.getWorkingConfiguration(p);
				}
			}
		}
		return configuration;
	}public boolean forceUseDefaultConfiguration() {
		if (request != null) {
			Header header = request.getFirstHeader("vvc.useDefaultConfiguration");
			if (header != null) {
				return header.getValue().equals("true");
			}
		}
		return false;
	}

	/**
	 * Is the request the result of a traceability OSLC picker for a link
	 * @return boolean
	 */
	public boolean isOSLCPickerRequest() {
		// Checks the Referer against four configured URL prefixes: two artifact-creation pages and
		// two picker pages.
		if (request != null) {
			Header header = request.getFirstHeader("Referer");
			if (header != null) {
				String refererValue = header.getValue();
				
				// artifact creation pages
				if (refererValue != null && (refererValue.startsWith(Config.getInstance().getRDMWebAppReqCreationURL()) || (refererValue.startsWith(Config.getInstance().getRDMWebAppColCreationURL())))) {
					return true;
				}
				
				// picker pages
				if (refererValue != null && (refererValue.startsWith(Config.getInstance().getRDMWebAppRequirementPickerURL()) || (refererValue.startsWith(Config.getInstance().getRDMWebAppCollectionPickerURL())))) {
					return true;
				}				
			}
		}
		
		return false;
	}

	/**
	 * The query string is stripped first. A null or blank configuration returns the concept URI
	 * unchanged; otherwise the configuration cache resolves the version for that configuration and
	 * concept pair.
	 */
	public static String getVersion(String configurationUri, String conceptUri) {

		// strip the query and ignore blank configurationUri identifiers
		configurationUri = UriUtil.stripQuery(configurationUri);		
		if (CharUtil.isNullOrBlank(configurationUri)) {
			return conceptUri;
		}

		CoreParams cp = new CoreParams();
		cp.setConfigurationUri(configurationUri);
		cp.setConceptUri(conceptUri);
		IConfigurationCacheService cacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		return cacheService.getVersion(cp);
	}	
	
	public String getVersion(String uri) {
		// Calls getConfiguration, which may run the whole lookup, including VVC calls and header
		// writes.
		return getVersion(this.getConfiguration(), uri);
	}

	/**
	 * Returns the resource context id value if present
	 * @return the value
	 */
	public String getProjectContext(){
		// The lookup order is: the first owning-context header, then X-Jazz-Owning-Context, then
		// the resourceContext parameter.
		if (request != null) {
			Header rc = request.getFirstHeader("net.galbenia.jfs.owning-context");
			if (rc != null)
				return rc.getValue();
			rc = request.getFirstHeader("X-Jazz-Owning-Context");
			if (rc != null)
				return rc.getValue();
			String projectUri = getProjectUrlFromQueryParameter();
			if (projectUri != null)
				return projectUri;
		}
			
		return null;
	}

	/**
	 * Writes the first header getProjectContext checks, so the value set here takes precedence.
	 * Without a request this does nothing.
	 */
	public void setProjectContext(String context) {
		if (request != null)
			request.setHeader("net.galbenia.jfs.owning-context", context);
	}
	
	/**
	 * Used to determine if this context is being used in a context where a retrieved domain artifact should contain private RDP properties 
	 * @return
	 */
	public boolean isBasedOnInternalRdpRequest() {
		// Passes null restParams, so only the "private" parameter, the request-type header and the
		// configuration flag can make this true.
		return isBasedOnInternalRdpRequest(getRequest(),null);
	}
	
	/**
	 * Used to determine if this context is being used in a context where a retrieved domain artifact should contain private RDP properties and is used when the context does not have this information already parsed
	 * @param request
	 * @param restParams
	 * @return
	 */
	public static boolean isBasedOnInternalRdpRequest(HttpRequest request,RestParams restParams) {
	    // The checks run in order and the first one that applies decides the result. The "private"
	    // request parameter counts whatever its value. The same URI parameter must equal "true",
	    // ignoring case. The header must equal "private" exactly. A HEAD request with an OSLC
	    // version set also counts. Only when none of these apply does the configured
	    // private-requests flag decide; if there is no configuration object, the result is false.
	    // The request must be non-null.
	    boolean isInternalRdpDomainServiceRequest = false;
		
		if (RequestUtils.containsParameter(request, "private")) {
			// If the parameter 'private' is set then this is considered a private service request 
			isInternalRdpDomainServiceRequest = true;
		} else if (restParams != null && "true".equalsIgnoreCase(restParams.getURI().getFirstParamValue("private"))) {
			// If the parameter 'private' is set then this is considered a private service request 
			isInternalRdpDomainServiceRequest = true;
		} else if (request.containsHeader("DoorsRP-Request-Type")) {
			Header internalServiceHeader = request.getFirstHeader("DoorsRP-Request-Type");
			if ("private".equals(internalServiceHeader.getValue())) {
				isInternalRdpDomainServiceRequest = true;
				}
			} else if (restParams != null && restParams.getOSLCVersion() != null && restParams.getMethod().equalsIgnoreCase(HttpConstants.HttpMethod.HEAD.name())) {
				// If the oslc version is set and the method is head then this is considered a private service request.
				isInternalRdpDomainServiceRequest = true;
		} else {
			try {
				if (Config.getInstance().getRDMPrivateRequests()) {
					isInternalRdpDomainServiceRequest = true;
				}
			} catch (IllegalStateException e) {
				// do nothing..swallow in case there is no config object
			}
		}
		
		return isInternalRdpDomainServiceRequest;
	}
	
	private void normalizeRequestContentTypeToMimeType() {
		// request must be non-null here. The constructor calls this only when it was given a
		// non-null request.
		Header contentTypeHeader = request.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			String headerValue = contentTypeHeader.getValue();
			// Leave multipart content types untouched.
			if (headerValue.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType()) || headerValue.startsWith(HttpContentTypes.MultipartHttp.getMimeType()))
				return;
			
			// Keeps the text before the first ';'. For example, "text/turtle;charset=UTF-8"
			// becomes "text/turtle". A value with no ';' is left as it is and is not sanitized.
			String[] headerValueSegments = headerValue.split(";"); // Ignore any subtype specifications after the mime type for parsing
			if (headerValueSegments.length > 1) {
				String contentMimeType = headerValueSegments[0];
				request.setHeader("Content-Type", SecurityUtil.sanitizeHeader(contentMimeType));
			}
		}
	}
	
	
	public int getPageSize() {
		return pageSize;
	}
	
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public ChangeSet getActiveChangeSet() {
		// Ensure that we have a consistent view of the changeset object's state.
		synchronized(CHANGESET_SYNC) {
			return this.changeSet;
		}
	}

	public void setActiveChangeSet(ChangeSet changeSet) {
		// Ensure that we properly update the changeset object.
		synchronized(CHANGESET_SYNC) {
			this.changeSet = changeSet;
		}
	}

	/**
	 * Creates a change set only when none is active. The boolean lets a caller tell whether this
	 * call opened the set or joined an existing one.
	 */
	public boolean startChangeSet() {
		// Ensure that we properly update the changeset object.
		synchronized(CHANGESET_SYNC) {
			if (changeSet == null) {
				// getStorageParams reaches getActiveChangeSet, which locks the same monitor again;
				// Java monitors are reentrant, so this thread does not block itself.
				changeSet = (ChangeSet) Activator.getInstance().getService(IStorageService.class).createChangeSet( getStorageParams() ).getAdapter( ChangeSet.class );
				return true;
			}
			return false;
		}
	}

	/**
	 * With no active change set this does nothing and returns null. Otherwise it commits, stamps
	 * the response with the change's modified time, and clears changeSet in all cases.
	 */
	public ChangeSetReport commitChangeSet() throws Exception {
		// Update the changeset object in a consistent manner.
		synchronized(CHANGESET_SYNC) {
			ChangeSetReport changeResource=null;
			if (changeSet != null) {
				try {
					StorageParams params = getStorageParams();
					params.setChangeSet(changeSet);
					changeResource =  (ChangeSetReport) Activator.getInstance().getService( IStorageService.class ).commitChangeSet( params ).getAdapter( ChangeSetReport.class );

					// set the new last-modified date
					if (Config.getInstance().getJAFEnabled()){
						String changesetXsdModified = DateFormatterUtil.formatTimeXSD(changeResource.getChange().getModified());
						getResponse().setHeader("X-Last-Modified-XSD", changesetXsdModified);
						getResponse().setHeader("Last-Modified",DateFormatterUtil.formatTimeRFC822(changeResource.getChange().getModified()));
					}else{
						String changesetXsdModified = DateFormatUtil.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", changeResource.getChange().getModified());
						getResponse().setHeader("X-Last-Modified-XSD", changesetXsdModified);
					}
					commitErrorChangeSet = null;
				} catch (Throwable t) { //if something goes wrong the rollback method should still be able to roll back the changeset object
					// The failed set is kept for rollbackChangeSet. An Error or other
					// non-Exception is wrapped so the method's signature still holds.
					commitErrorChangeSet = changeSet;	
					if(t instanceof Exception){
						throw (Exception) t;
					}else{
						throw new Exception(t);
					}
				} finally {
					changeSet = null;
				}
			}
			return changeResource;
		}
	}

	public ChangeSetReport rollbackChangeSet() {
		// Update the changeset object in a consistent manner.
		synchronized(CHANGESET_SYNC) {
			ChangeSetReport changeResource=null;
			// Falls back to a set whose commit failed. It is put back into changeSet so that
			// getStorageParams, through populate, sends it as the "changeset" parameter.
			if (changeSet == null) {
				changeSet = commitErrorChangeSet; 
			}
			if (changeSet != null) {
				try 
				{
					changeResource = ( ChangeSetReport ) Activator.getInstance().getService( IStorageService.class ).rollbackChangeSet( getStorageParams() ).getAdapter( ChangeSetReport.class );
				} finally 
				{
					// Both fields are cleared even when the rollback throws.
					commitErrorChangeSet = null;
					changeSet = null;
				}
			}
			return changeResource;
		}
	}

	public BigInteger getLastIdentifier() {
		return lastIdentifier;
	}

	public void setLastIdentifier (BigInteger lastIdentifier) {
		this.lastIdentifier = lastIdentifier;
	}
	
	public RestParams getRestParams() {
		return getRestParams(false);
	}
	
	/**
	 * Passing true skips getConfiguration and therefore any VVC lookups and header writes. Without
	 * a request the parameters stay empty, but the form merge below still runs.
	 */
	public RestParams getRestParams( boolean skipConfigurationDetails ) {
		RestParams params = new RestParams();
		if (this.request != null) {
			Map<String, Object> paramMap = populate(RestParams.class, skipConfigurationDetails);
			params.internalSetParameters( null, paramMap, false );
			params.setURI( this.request.getRequestLine().getUri() );
			params.setMethod( this.request.getRequestLine().getMethod() );
		}
		HttpContentType ct = HttpContentTypes.fromString(params.getContentType());
		// For form posts, body parameters are merged into the URI. For example, a URI "?a=1" with
		// form field b=2 ends up carrying both a=1 and b=2.
		if (ct != null && "application/x-www-form-urlencoded".equals(ct.getMimeType())) {
			ListMultimap<String, String> merged = params.getURI().getAllParams();
			merged.putAll(params.getAllParams());
			URIUtil.ParsedURI uri = params.getURI().setParams(merged);
			params.setURI(uri);
		}
		return params;
	}
	
	public StorageParams getStorageParams() {
		Map<String, Object> paramMap = populate(StorageParams.class);
		StorageParams params = new StorageParams();
		params.internalSetParameters( null, paramMap, false );

		return params;
	}
	
	/**
	 * Needs no request: the parameters start empty and receive only the preauthorized flag.
	 */
	public StorageParams getOauthStorageParams() {
		 Map<String, Object> paramMap = Maps.<String,Object>newHashMap(); 
		StorageParams params = new StorageParams();
		params.internalSetParameters( null, paramMap, false );

		if(isPreAuth()) {
			params.setPreauthorizedUser();
		}
		
		return params;
	}
	

	/**
	 * Runs populate three times, so the configuration lookups and body copying repeat each time.
	 * Keys from later maps overwrite earlier ones in the map returned by internalGetParameters.
	 */
	public ServiceParams getParams() {
		CoreParams core = new CoreParams();
		Map<String, Object> allParams = core.internalGetParameters();
		allParams.putAll(populate(StorageParams.class));
		allParams.putAll(populate(QueryParams.class));
		allParams.putAll(populate(QueryScopeParameters.class));
		return core;
	}
	
	public QueryParams getQueryParams() {
		Map<String, Object> paramMap = populate(QueryParams.class);

		QueryParams params = new QueryParams();
		params.internalSetParameters( null, paramMap, false );
		// The project context is cleared after loading, so the owning-context header does not
		// reach query parameters.
		params.setProjectContext(null);
		return params;
	}
	
	
	private Map<String, Object> populate( Class<? extends ServiceParams> clazz )
	{
    return populate(clazz, false);
	}
    
	/**
	 * Builds the map that the get*Params methods load. Adding entries later in the method
	 * overwrites earlier ones with the same key. The request and its HttpParams must be non-null.
	 */
	private Map<String, Object> populate( Class<? extends ServiceParams> clazz, boolean skipConfigurationDetails )
	{
		Preconditions.checkNotNull( request, "HttpRequest property" ); //$NON-NLS-1$

		HttpParams msgParams = request.getParams();

		Preconditions.checkNotNull( msgParams, "request.getParams()" ); //$NON-NLS-1$
		
		try
		{
			// A ConcurrentHashMap rejects null keys and values, which is why every put below is
			// guarded by a non-null check.
			Map<String, Object> p = Maps.<String, Object>newConcurrentMap();			
			// copy the context objects, prefixing keys with "user.key." where it is missing
			if(this.contextObjects != null && !this.contextObjects.isEmpty()){
				Iterator<String> iterator = this.contextObjects.keySet().iterator();
				while(iterator.hasNext()){
					
					String type = iterator.next();
					// The test is for "user.key" without the dot. For example, "foo" is stored as
					// "user.key.foo", while "user.keyX" is copied unchanged.
					if(!type.startsWith("user.key")){
						p.put( "user.key." + type, contextObjects.get(type));
					}
					else {
					// keys that already carry the prefix are copied as they are
						p.put(type, contextObjects.get(type));
					}
				}
			}
			
			ServiceParams params = clazz.newInstance();

			// Only headers that the parameter class declares are copied. Header names are indexed
			// in lower case (Locale.US), so a declared "Accept" matches a sent "accept", and the
			// first header with that name wins.
			Iterator<String> expectedHeaders = params.internalHeaderNames();
			if (expectedHeaders.hasNext()) {
				Header[] msgHeaders = this.request.getAllHeaders();

				Preconditions.checkNotNull( msgHeaders );

				List<Header> lstHeaders = Arrays.asList( msgHeaders );

				Preconditions.checkNotNull( lstHeaders );

				ImmutableListMultimap<String, Header> index = Multimaps.index(
					
					lstHeaders,
					new Function<Header,String>() {

						@Override
						public String apply(Header header)
						{
							Preconditions.checkNotNull( header, "header in apply" ); //$NON-NLS-1$

                            String name = header.getName();
                            
                            Preconditions.checkNotNull( name, "name in apply" ); //$NON-NLS-1$
 
							String nameLC = name.toLowerCase( Locale.US );

							Preconditions.checkNotNull( nameLC, "nameLC in apply" ); //$NON-NLS-1$
							
							return nameLC;
						}
		
					}
					
				);
	
				while (expectedHeaders.hasNext()) {
					
					String headerName = expectedHeaders.next();
					
					Header h;
					
					if ( headerName != null )
					{
						h = Iterables.getFirst(
							
							index.get( headerName.toLowerCase( Locale.US ) ),
							null
							
						);
						
						if ( h != null && h.getValue() != null )
						{
							p.put( headerName, h.getValue() );
						}
					}
				}
			}
			if (isPreAuth()) {
				p.put("functionalUser", true);
			}
			if (this.getActiveChangeSet() != null) {
				p.put("changeset", this.getActiveChangeSet());
			}
			
      // A configuration failure is wrapped in GetConfigurationException, so the catch below can
      // tell it apart from other failures.
      if (!skipConfigurationDetails) {
        String configurationUri;
        try {
          configurationUri = this.getConfiguration();
        } catch (Exception e) {
          throw new GetConfigurationException(e);
        }
  
        if (configurationUri != null) {
          p.put("vvc.configuration", configurationUri);
        }
      }
			
			if (this.request.containsHeader("configurationControl")) {
				p.put("configurationControl", this.request.getFirstHeader("configurationControl").getValue());
			}
			
			// The first call may write the Configuration-Context header; the second call then
			// reads that header back.
			if (this.getGlobalConfiguration() != null) {
				p.put("Configuration-Context", this.getGlobalConfiguration());
			}

			// form parameters stored on the request parameters
			Object paramMap = msgParams.getParameter("com.ibm.team.jfs.request.parameter.map");
			if (paramMap != null) {
				@SuppressWarnings("unchecked")
				Map<String,String[]> formParams = (Map<String,String[]>) paramMap;
				if (formParams.containsKey("vvc.version")) {
					// Boolean.valueOf gives true only for "true", ignoring case; any other value
					// gives false. The HttpParams values below are put later, so they override
					// these form values.
					p.put("vvc.version", Boolean.valueOf(formParams.get("vvc.version")[0]));
				}
				if (formParams.containsKey("vvc.dontversion")) {
					p.put("vvc.dontversion", Boolean.valueOf(formParams.get("vvc.dontversion")[0]));
				}
				if (formParams.containsKey("vvc.notmapped")) {
					p.put("vvc.notmapped", Boolean.valueOf(formParams.get("vvc.notmapped")[0]));
				}
			}				
			Object object = msgParams.getParameter("vvc.dontversion");
			if (object !=null && object instanceof Boolean) {
				p.put("vvc.dontversion",object);
			}
			object = msgParams.getParameter("vvc.notmapped");
			if (object !=null && object instanceof Boolean) {
				p.put("vvc.notmapped",object);
			}
			object = msgParams.getParameter("vvc.version");
			if (object !=null && object instanceof Boolean) {
				p.put("vvc.version",object);
			}
			if (this.request instanceof HttpEntityEnclosingRequest ) {
				
				HttpEntityEnclosingRequest e = (HttpEntityEnclosingRequest) this.request;
				// The request is buffered before its content is read, so the body stays readable
				// after the copy. For baseline archive migration the raw stream is passed instead,
				// and it can be read only once.
				if(shouldBuffer()){
					// buffer the request before the stream copy below
					try {
						WrappedHttpEntityEnclosingRequest.ensureBufferedRequest(e);
					} catch (Exception e1) {
	  					LogFactory.getLog(this.getClass()).debug("Buffered request failed, stream was already read. This may result in errors", e1); //$NON-NLS-1$
					}
				}
				HttpEntity entity = ((HttpEntityEnclosingRequest) e).getEntity();
				if (entity != null) {
					try {
						if (shouldBuffer()) {
							p.put("stream", StreamUtil.copy(entity.getContent(),true));
						} else {
							p.put("stream", entity.getContent());
						}
					} catch (Exception e1) {
						LogFactory.getLog(this.getClass()).debug("Stream copy to restParams failed...this may result in errors", e1); //$NON-NLS-1$
					}
				}
			}
 
			return p;
		}
		catch (GetConfigurationException e)
		{
			Throwable getConfigurationException = e.getCause();
			
			// A not-found error from the configuration lookup is rethrown unwrapped; every other
			// failure becomes a RuntimeException.
			if (getConfigurationException instanceof NotFoundException) {
			  throw (NotFoundException) getConfigurationException;
			}
			
			throw new RuntimeException( getConfigurationException );
		}
		catch ( Exception e )
		{
			throw new RuntimeException( e );
		}
	}

	private boolean shouldBuffer() {
		// Only URIs containing the baseline archive path turn buffering off.
		if (request.getRequestLine().getUri().contains("reqproMigration/baselinearchive")) {
			// baseline archive migration requests are not buffered
			return false;
		}
		
		return true;
	}


	@Override
	public String toString() {
    // Each non-null part is printed between banner lines; with neither part set, the result is an
    // empty string.
    StringBuffer retVal = new StringBuffer();
    if(getRequest()!= null){
      retVal.append("---------------REQUEST---------------\n");
      retVal.append(getRequest().toString());
      retVal.append("\n-------------END-REQUEST-------------\n");
    }
    if(getResponse() != null){
      retVal.append("\n-------------RESPONSE---------------\n");
      retVal.append(getResponse().toString());
      retVal.append("\n------------END-RESPONSE-------------\n");
    }
	    return retVal.toString();
	  }
	
	/**
	 * Public and replaceable: share swaps this map for one held by two contexts.
	 */
	public ConcurrentHashMap<String, Object> contextObjects = new ConcurrentHashMap<String, Object>();

	private static final String FORM_PARAMETERS_KEY = "com.ibm.team.jfs.request.parameter.map";

	// Object to hold any user object in application scope
	public Object getObject(String key) {
		return contextObjects.get(key);
	}

	public void putObject(String key, Object object) {
		// A null object removes the key, because a ConcurrentHashMap cannot hold null values.
		if (object == null) {
			contextObjects.remove(key);
		} else {
			contextObjects.put(key, object);
		}
	}
	
	public void doAtestExtractRefactoring() {
	}
	
	/**
	 * Remember what object was put into another context
	 **/
	public void share(InternalHttpExecutionContext other) {
		// Copies both maps into a new one, with the other context's entries winning on the same
		// key. Both contexts then hold the same map, so later puts are seen by both. A null
		// argument changes nothing.
		if (other instanceof InternalHttpExecutionContext) {
			ConcurrentHashMap<String, Object> newMap = new ConcurrentHashMap<String, Object>();
			newMap.putAll(this.contextObjects);
			newMap.putAll(other.contextObjects);
			this.contextObjects = newMap;
			((InternalHttpExecutionContext)other).contextObjects = newMap;
		}
	}
	
	public boolean isModuleEventsEnabled() {
		return moduleEventsEnabled;
	}
	
	public void setModuleEventsEnabled(boolean bool) {
		moduleEventsEnabled = bool;
	}
	
	public void setRecreate(boolean recreate) {
		// Stores a Boolean under "RECREATE". isRecreateSet is true even when false was stored, and
		// isRecreate gives false when nothing was stored.
		putObject("RECREATE", recreate);
	}
	
	public boolean isRecreateSet() {
		if (getObject("RECREATE") != null) {
			return true;
		} else {
			return false;
		}
	}	
	
	public boolean isRecreate() {
		Boolean b = (Boolean) getObject("RECREATE");
		return b==null?false:b;
	}
	
  public String getProjectUrlFromQueryParameter() {
    Map<String, String[]> params = RequestUtils.getParameterMap(getRequest());
    String projectUrl = null;
    // Returns the first resourceContext value, or null when the parameter is missing or has no
    // values.
    if (params != null && params.get("resourceContext") != null && params.get("resourceContext").length > 0) {
      projectUrl = params.get("resourceContext")[0];
    } 
    
    return projectUrl;
  }

  
  /**
   * removes the global configuration headers (Configuration-Context and oslc.configuration) on the request<br>
   */
	public void removeGlobalConfiguration()
	{
		Header header = null;
		if( request != null)
		{
			// Only the first Configuration-Context header is removed, but every oslc.configuration
			// header is removed.
			header = request.getFirstHeader( "Configuration-Context" );
			if( header != null)
			{
				request.removeHeader(header);
			}
			header = request.getFirstHeader( "oslc.configuration" );
			if( header != null)
			{
				request.removeHeaders( "oslc.configuration" );
			}
		}
	}
	
  /**
   * A private checked wrapper that marks failures from getConfiguration inside populate, so their
   * cause can be unwrapped there.
   */
  private static final class GetConfigurationException extends Exception
	{
    protected GetConfigurationException( Exception exceptionCause )
    {
      super( exceptionCause );
	}
  }

	/**
	 * Returns a simplified representation of the request
	 * @return
	 */
	public String toShortRequestString() {
		StringBuffer retVal = new StringBuffer("");
		// getRestParams runs the full populate, including the configuration lookup and body
		// copying, and never returns null. The getConfiguration call below then finds the header
		// that populate wrote.
		RestParams params = getRestParams();
		if(params != null){
			retVal.append("\n---------------REQUEST SUMMARY---------------\n");
			retVal.append("URI            : "+params.getURI()+"\n");
			retVal.append("Method         : "+params.getMethod()+"\n");
			retVal.append("Project        : "+params.getProjectContext()+"\n");
			retVal.append("VVC Config     : "+getConfiguration()+"\n");
			retVal.append("Global Config  : "+getGlobalConfiguration()+"\n");
			retVal.append("-------------END-REQUEST SUMMARY-------------\n");
		}
		return retVal.toString();
	}
	
}
