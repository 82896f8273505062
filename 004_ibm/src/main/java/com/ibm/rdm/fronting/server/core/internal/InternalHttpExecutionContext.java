/*
 * Holds the per-request state for one HTTP exchange: the wrapped request and response, an optional
 * active storage change set, shared context objects and a few flags. Its main job is to work out
 * which configuration a request targets. It reads local selectors (vvc.configuration) and global
 * selectors (Configuration-Context, oslc_config.context and legacy oslc.configuration) from
 * headers, parameters, the URL query and cookies, and asks the configuration cache, global
 * configuration and VVC services to turn a global one into a local one. Resolved values are often
 * written back into request headers, so later lookups on the same context find them directly. The
 * populate methods gather the headers each parameter class accepts, the context objects, the
 * resolved configuration and the request body into the maps behind RestParams, StorageParams,
 * QueryParams and CoreParams. The change-set methods share one lock, and a commit that fails keeps
 * its change set so a following rollback can still undo it.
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
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.common.uid.UID;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.api.artifacts.ModuleStructureUrl;
import com.ibm.rdm.fronting.server.common.HttpContentType;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.ServiceParams;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.internal.HttpBufferedContentProvider;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.ChangeSet;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.calm.internal.OSLC20ContentHandler;
import com.ibm.rdm.fronting.server.services.vvc.GcAppUnavailableException;
import com.ibm.rdm.fronting.server.services.vvc.IComponentProjectRequestAdapter;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IDefaultConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IVVCService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.team.jfs.app.http.util.DateFormatterUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Date;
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
import org.eclipse.osgi.util.NLS;

/**
 * The context under which the HTTP request is handled. Various items of
 * related state may be held here and reused.
 */
@SuppressWarnings("nls")
public class InternalHttpExecutionContext implements IDoNothingInterface {

	private static final Log logger = LogFactory.getLog(InternalHttpExecutionContext.class);

	/**
	 * Built only by the two-argument constructor, from the wrapped request and the response;
	 * contexts made with the empty constructor return null from getBufferedContentProvider.
	 */
	private IHttpRepeatableContentProvider requestResponseBuffer;
	/**
	 * the Request being serviced. Note in some cases a fake servicecontext may
	 * be created, thus this request may not exist.
	 */
	private HttpRequest request;
	/**
	 * the Response to the request being serviced. Note in some cases a fake
	 * servicecontext may be created, thus this response may not exist.
	 */
	private HttpResponse response;

	/**
	 * Optional re-written serviceName.
	 */
	private String serviceName;

	/**
	 * Stays -1 until setPageSize is called; nothing in this class reads it besides the getter.
	 */
	private int pageSize = -1;

	/**
	 * The change set that storage calls made through this context join; populate passes it on
	 * under storageChangeSet. Read and written under CHANGESET_SYNC.
	 */
	private ChangeSet changeSet;
	/**
	 * Set only when commitChangeSet fails, so rollbackChangeSet can still undo that change set
	 * after commit has cleared the active one; cleared by a later successful commit or by
	 * rollback.
	 */
	private ChangeSet commitErrorChangeSet;

	// guards access to the change sets
	private final Object CHANGESET_SYNC = new Object();

	private UID lastIdentifier;

	/**
	 * Package-visible; when true, populate adds functionalUser=true and getOauthStorageParams
	 * marks its params preauthorized.
	 */
	boolean isPreAuth = false;

	private boolean moduleEventsEnabled = true;
	
	/**
	 * Public, and replaced wholesale by share(), so code holding the old map will not see later
	 * entries. ConcurrentHashMap rejects null values, which is why putObject removes the key
	 * instead of storing null.
	 */
	public ConcurrentHashMap<String, Object> contextObjects = new ConcurrentHashMap<String, Object>();
	// RRC REQPRO Migration and verification exports will upload an archive to this URL
	private final String REQPRO_BASELINE_URL = "reqproMigration/baselinearchive"; 
	/**
	 * Key under which the form parameters are carried in the request parameters.
	 */
	private static final String FORM_PARAMETERS_KEY = "com.ibm.team.jfs.request.parameter.map";


	/**
	 * Creates an empty context.
	 */
	public InternalHttpExecutionContext() {
	}

	/**
	 * Creates a context for the given request and response.
	 * 
	 * @param request
	 * @param response
	 */
	public InternalHttpExecutionContext(HttpRequest request, HttpResponse response) {

		// The request adapter's wrapper is stored, and the change set is taken from the
		// storageChangeSet message parameter. With a null request, the normalization is skipped.
		if (request != null) {
			// Wrap the given request through the component project request adapter.
			this.request = Activator.getInstance().getService(IComponentProjectRequestAdapter.class).create(request);
			// The change set is read from the original request's params, not from the adapter's
			// wrapper, and is set before the Content-Type of the stored request is normalized.
			this.setActiveChangeSet((ChangeSet) request.getParams().getParameter("storageChangeSet"));
			// Runs on the wrapped request now held in the field, which
			// normalizeRequestContentTypeToMimeType reads.
			normalizeRequestContentTypeToMimeType();
		}
		// The response is stored even when the request is null.
		this.response = response;

		// getRequest() returns the wrapped request here, or null when no request was given, so the
		// buffer provider works on the same object as the rest of this class.
		requestResponseBuffer = new HttpBufferedContentProvider(getRequest(), getResponse());
	}

	/**
	 * The request must not be null, since its headers are read before any check. Unlike the
	 * two-argument constructor, this path neither reads storageChangeSet nor goes through the
	 * component project request adapter.
	 */
	public void setRequest(HttpRequest request) {
		Header contentTypeHeader = request.getFirstHeader("Content-Type");
		if(contentTypeHeader != null) {
			String contentType = contentTypeHeader.getValue();
			//do not touch multipart mime body parts
			if(!contentType.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType()) &&
					!contentType.startsWith(HttpContentTypes.MultipartHttp.getMimeType())) {
				// Everything from the last semicolon on is dropped, so "text/xml; charset=UTF-8"
				// becomes "text/xml"; a value without a semicolon, or one whose only semicolon is
				// at index 0, is left unchanged.
				int charsetIndex = contentType.lastIndexOf(";"); //$NON-NLS-1$
				if(charsetIndex > 0) {
					contentType = contentType.substring(0, charsetIndex);
					request.removeHeader(contentTypeHeader);
					request.addHeader("Content-Type", contentType);
				}
			}
		}

		// Wrapping is done once: a request that is already a WrappedHttpRequest is kept, an
		// entity-enclosing request gets the entity-enclosing wrapper, and anything else gets the
		// plain wrapper.
		if(request instanceof WrappedHttpRequest) {
			this.request = request;
		} else	 if(request instanceof HttpEntityEnclosingRequest) {
			this.request = new WrappedHttpEntityEnclosingRequest((HttpEntityEnclosingRequest) request);
		} else {
			this.request = new WrappedHttpRequest(request);
		} 
	}

	/**
	 * Stores the request exactly as given, with no wrapping and no Content-Type change, for
	 * contexts not built around a live exchange.
	 */
	public void setRequestForFakeContext(HttpRequest request) {
		this.request = request;
	}

	public HttpRequest getRequest() {
		return request;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}

	public HttpResponse getResponse() {
		return response;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public InternalHttpExecutionContext setPreAuth(boolean preAuth) {
		this.isPreAuth = preAuth;
		return this;
	}

	public boolean isPreAuth() {
		return isPreAuth;
	}

	public IHttpRepeatableContentProvider getBufferedContentProvider() {
		return requestResponseBuffer;
	}

	/**
	 * Does this request have a Header which states it is a Baseline
	 * configuration, and if so, is the version specified a local configuration.
	 * 
	 * @return
	 */
	public boolean isBaseline() {
		// Returns false for a context without a request.
		if(request != null) {
			Header header = request.getFirstHeader("vvc.configuration");
			// The header wins over the parameter of the same name; only when neither carries a
			// value are the global selectors considered.
			String configuration = header == null ? RequestUtils.getFirstParameterValue(request, "vvc.configuration") : header.getValue();
			if(configuration == null) {
				header = request.getFirstHeader("Configuration-Context");
				configuration = header == null ? RequestUtils.getFirstParameterValue(request, "oslc_config.context") : header.getValue();
				if(configuration != null) {
					IGlobalConfigurationService rmGcService = (IGlobalConfigurationService)
							Activator.getInstance().getService(IGlobalConfigurationService.class);
					// A global configuration URI is dropped here because only local baselines
					// count; an absent Optional keeps the value and leaves the decision to the
					// cache.
					Optional<Boolean> isGcUri = rmGcService.isGlobalConfigationUri(configuration);
					if(isGcUri.isPresent() && isGcUri.get()) {
						configuration = null;
					}
				}
			}
			if(configuration != null) {
				IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator
						.getInstance().getService(IConfigurationCacheService.class);
				// True only when the cache knows the URI as a local configuration and marks it as
				// a baseline; every other value gives false.
				if(configurationCacheService.isLocalConfiguration(configuration) && configurationCacheService.getIsBaseline(configuration)) {
					return true;
				}
			}
		}
		return false;
	}

	
	public Optional<IConfiguration> getIConfiguration(){
		// Resolves through getConfiguration, so vvc.configuration headers may be added to the
		// request before the URI reaches Jaf06Util.
		return Jaf06Util.getConfigurationByUri(getConfiguration());
	}

	
	/**
	 * Considers both Local and Global Configurations when looking for the Configuration selector setting.
	 * Checks the local configuration first, then the one resolved from a global configuration.
	 * Returns the URI of the Configuration as a String, or null.
	 * 
	 * @return
	 */
	public String getConfiguration() {
		// Local selectors are tried first, so a request carrying both a vvc.configuration and a
		// global configuration uses the local one, and no global configuration service lookup
		// happens.
		String configuration = getLocalConfiguration();
		if (configuration == null) {
			configuration = getConfigurationFromGC();
		}
		return configuration;
	}

	/**
	 * Returns a Local Configuration URI String if it exists.
	 * Does not support Global Configurations.
	 * 
	 * @return
	 */
	public String getLocalConfiguration() {
		if (request != null) {
			// Search order: vvc.configuration header, request parameter, query string of the
			// request-line URI, then Cookie headers.
			Header header = request.getFirstHeader("vvc.configuration");
			String configuration = header == null ? RequestUtils.getFirstParameterValue(request, "vvc.configuration") : header.getValue();
			if (configuration != null) {
				if (header == null) {
					// Copying a parameter value into the header lets later lookups, including this
					// one, stop at the header check.
					request.addHeader("vvc.configuration", configuration);
				}				
				return configuration;
			}

			// The query string of the request-line URI is parsed directly as a further source;
			// only the first value of the parameter is used.
			Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl(request.getRequestLine().getUri());
			if (urlParamsMap.containsKey("vvc.configuration")) {
				configuration = urlParamsMap.get("vvc.configuration")[0];
			}
			if (configuration != null) {
				request.addHeader("vvc.configuration", configuration);
				return configuration;
			}

			// When the query asks for vvc.version, configuration is still null here, so null is
			// returned without looking at cookies.
			if (urlParamsMap.containsKey("vvc.version")) {
				return configuration;

			}

			if (configuration == null) {
				Header[] headers = request.getHeaders("Cookie");
				for (Header cookieHeader : headers) {
					if (cookieHeader.getValue() != null) {
						String[] sList = cookieHeader.getValue().split(";\\s*");

						// Once a value has been decoded, no further items or Cookie headers are
						// examined.
						for (int j = 0; configuration == null && j < sList.length; j++) {
							String cookieItem = sList[j];
							if (cookieItem.indexOf("vvc.configuration") >= 0) {
								try {
									configuration = URLDecoder.decode(cookieItem.substring(cookieItem.indexOf("=") + 1), "UTF-8");
								} catch (UnsupportedEncodingException e) {
								}
								request.setHeader("vvc.configuration", configuration);
							}
						}
					}
				}
				return null;
			}

		}

		return null;
	}

	/**
	 * returns the string URI of a configuration from a valid Global Configuration which was specified in the request.
	 * 
	 * @return
	 */
	public String getConfigurationFromGC() {
		// Returns null for a context without a request.
		if (request != null) {
			String configuration = null;
			Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl(request.getRequestLine().getUri());
			String configurationContext = null;

			// Only one source is read, in this order: oslc_config.context in the query, the
			// oslc_config.context header, the Configuration-Context header, legacy
			// oslc.configuration in the query, then the legacy oslc.configuration header. A later
			// source is ignored once an earlier one exists.
			if (urlParamsMap.containsKey("oslc_config.context")) {
				configurationContext = urlParamsMap.get("oslc_config.context")[0];
			} else if (request.containsHeader("oslc_config.context")) {
				Header oslcHeader = request.getFirstHeader("oslc_config.context");
				if (oslcHeader != null) {
					configurationContext = oslcHeader.getValue();
				}
			} else if (request.containsHeader("Configuration-Context")) {
				Header oslcHeader = request.getFirstHeader("Configuration-Context");
				if (oslcHeader != null) {
					configurationContext = oslcHeader.getValue();
				}
			} else // Backwards compatibility for old header and parameter.
			if (urlParamsMap.containsKey("oslc.configuration")) {
				configurationContext = urlParamsMap.get("oslc.configuration")[0];
			} else {
				Header oslcHeader = request.getFirstHeader("oslc.configuration");
				if (oslcHeader != null) {
					configurationContext = oslcHeader.getValue();
				}
			}

			if (configurationContext != null) {
				IConfigurationCacheService configCache = (IConfigurationCacheService) Activator.getInstance().getService(
						IConfigurationCacheService.class);

				// A context value that the cache already knows as a local configuration is used
				// directly and recorded as vvc.configuration, without asking the global
				// configuration service.
				if (configCache.isLocalConfiguration(configurationContext)) {
					request.setHeader("vvc.configuration", configurationContext);
					return configurationContext;
				} else {
					IGlobalConfigurationService rmGcService = (IGlobalConfigurationService)
							Activator.getInstance().getService(IGlobalConfigurationService.class);
					Optional<Boolean> isGcUri = rmGcService.isGlobalConfigationUri(configurationContext);
					// An absent Optional counts as not a GC here too, so such a request gets no
					// configuration from this method.
					if(! (isGcUri.isPresent() && isGcUri.get())) {
						// Not a local configuration, and not a GC -- this is invalid
						return null;
					}

					// RestParams parses the request URI and seeds the mapping parameters from it.
					RestParams restParams = new RestParams();
					restParams.setURI(request.getRequestLine().getUri());
					IVVCService vvcService = (IVVCService) Activator.getInstance().getService(IVVCService.class);

					MappingParameters p = restParams.init(new MappingParameters());
					// The working-configuration lookup runs as a preauthorized user, whether or
					// not this context is marked preAuth.
					p.setPreauthorizedUser();
					p.setGlobalConfigurationUri(configurationContext);
					
					if (request.containsHeader("X-Component")){
						p.setComponent(request.getFirstHeader("X-Component").getValue());
					}
					
					// The concept URI is rewritten several times before the lookup: the rich hover
					// suffix is removed, links service requests are replaced by the linked
					// resource, materialized view URIs become view URIs, and module structure URLs
					// are cut to their parent path.
					String conceptUri = restParams.getURI().getBaseUri().toString();
					conceptUri = convertRichHoverUriToConceptUri(conceptUri);
					
					// For the links service the request URI names the service, not an artifact, so
					// the artifact is taken from sourceOrTarget or from the link in the body.
					if (RRCConstants.Service.Links.getFrontingUrl().equals(conceptUri)) {
						conceptUri = handleLinksServiceRequest(urlParamsMap, restParams, conceptUri);
					}
					// The links handling can yield null, for example when the rdf:subject is a
					// blank node, hence the null check.
					if (conceptUri != null && OSLC20ContentHandler.isMaterializedViewURI(conceptUri)) {
						conceptUri = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(conceptUri).toString();
					}

					if(ModuleStructureUrl.isStructureUrl(conceptUri)) {
						// stripLastSegment drops the final path segment, so a structure URL maps
						// to its parent path.
						conceptUri = URIUtil.parse(conceptUri).stripLastSegment(false).toString();
					}

					// Only URIs of versioned services get a working configuration; /views and
					// /termslookup endpoints are excluded even when they belong to a versioned
					// service.
					if (doVVC(conceptUri) && !conceptUri.endsWith("/views") && !conceptUri.endsWith("/termslookup")) {
						// strip the /teamOwnership suffix to get the concept URI
						if (conceptUri.endsWith("/teamOwnership")) {
							// Example: ".../resources/R1/teamOwnership" becomes
							// ".../resources/R1"; the cut is made at the first occurrence of the
							// suffix text.
							conceptUri = conceptUri.substring(0, conceptUri.indexOf("/teamOwnership"));
						}
						p.setConceptUri(conceptUri);
						p.setProjectContext(getProjectContext());
						// A null result leaves the request headers untouched and is returned as
						// is.
						configuration = vvcService.getWorkingConfiguration(p);
						if (configuration != null) {
							request.setHeader("vvc.configuration", configuration);
						}
					}
				}
			}

			return configuration;
		}
		return null;
	}

	/**
	 * Both headers carry the same instant, once as an XSD timestamp and once in RFC 822 form; the
	 * response must be set.
	 */
	public void setLastModifiedToNow() {
		Date lastModified = new Date();
		String changesetXsdModified = DateFormatterUtil.formatTimeXSD(lastModified);
		getResponse().setHeader("X-Last-Modified-XSD", changesetXsdModified);
		getResponse().setHeader("Last-Modified", DateFormatterUtil.formatTimeRFC822(lastModified));
	}

	/**
	 * Returns the given conceptUri unchanged when neither source yields an artifact URI.
	 */
	private String handleLinksServiceRequest(Map<String, String[]> urlParamsMap, RestParams restParams, String conceptUri) {
		if (urlParamsMap.containsKey("sourceOrTarget")) {
			String sourceOrTarget = urlParamsMap.get("sourceOrTarget")[0];
			try {
				// The parameter is URL-decoded here; a failed decode keeps the links service URI.
				conceptUri = URLDecoder.decode(sourceOrTarget, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Intentionally empty - can't do anything without VVC and GC infos...
			}
		} else if (request instanceof HttpEntityEnclosingRequest) {
			HttpEntityEnclosingRequest e = (HttpEntityEnclosingRequest) request;
			
			try {
				// Buffering is attempted before the body is read here; if it fails, this is only
				// logged at debug level and the read below goes ahead anyway.
				WrappedHttpEntityEnclosingRequest.ensureBufferedRequest((HttpEntityEnclosingRequest) e);
			} catch (Exception ex) {
				LogFactory.getLog(getClass()).debug("Buffered request failed, stream was already read. This may result in errors", ex);//$NON-NLS-1$
			}

			HttpEntity entity = e.getEntity();
			if (entity != null) {
				try {
					InputStream is = StreamUtil.copy(entity.getContent(), true);
					// The body is parsed as RDF in the content type the request names; the created
					// link is the resource with the empty relative URI, and its rdf:subject gives
					// the concept URI.
					Model createdLinkModel = ContentTypeNegotiator.deserializeModel(is, HttpContentTypes.fromString(restParams.getContentType()));

					// read the created link from the resource
					Resource linkResource = createdLinkModel.getResource("");
					Statement subStatement = linkResource.getProperty(RDF.subject);
					if (subStatement != null) {
						conceptUri = subStatement.getResource().getURI();
					}
				} catch(IOException ex) {
					LogFactory.getLog(getClass()).debug("Stream copy to restParams failed...this may result in errors", ex);//$NON-NLS-1$
				} catch(JenaException ex) {} // not able to parse - just ignore it...
			}
		}
		return conceptUri;
	}
	
	private String convertRichHoverUriToConceptUri(String uri) {
		String result = uri;
		if (uri != null && uri.endsWith("/compact/html")) {
			result = uri.substring(0, uri.length() - "/compact/html".length());
		}
		return result;
	}

	private boolean doVVC(String uri) {
		// A URI outside the server's front-side URL, taken with a trailing slash as the prefix, is
		// never versioned. A null URI skips this check and goes straight to the registry lookup.
		if (uri != null && !uri.startsWith(Config.getInstance().getRDMFrontSideURL() + "/")) {
			return false;
		}

		IServiceInfoRegistry serviceInfoRegistry = (IServiceInfoRegistry) Activator.getInstance().getService(
				IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceInfoRegistry.getResourceMapping(uri);
		if (resourceMapping != null && resourceMapping.getAssociatedServiceInfo() != null) {
			RRCConstants.Service serviceInfo = resourceMapping.getAssociatedServiceInfo();
			// The URI counts as versioned when the name of the service it maps to is one of the
			// VersionedService literals; unmapped URIs give false.
			IVVCService.VersionedService versionedService = IVVCService.VersionedService.forLiteral(serviceInfo.getServiceName());
			if (versionedService != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the global configuration of the request, if any.
	 * 
	 * @return the global configuration.
	 */
	public String getGlobalConfiguration() {
		// Returns null for a context without a request.
		if (request != null) {
			// Search order: Configuration-Context header, legacy oslc.configuration header,
			// oslc_config.context parameter, legacy oslc.configuration parameter, the same two
			// names in the URL query, then cookies.
			Header header = request.getFirstHeader("Configuration-Context");
			if (header == null) {
				header = request.getFirstHeader("oslc.configuration");
				if(header != null) {
					logger.debug("Legacy GC Header was detected: " + request.getRequestLine().toString());
					// The legacy header is moved to the current name, so after this call the
					// request carries only Configuration-Context; the value is still returned
					// through the header variable below.
					request.addHeader("Configuration-Context", header.getValue());
					request.removeHeaders("oslc.configuration");
				}
			}
			
			if (header != null) {
				return header.getValue();
			}

			String configuration = RequestUtils.getFirstParameterValue(request, "oslc_config.context");
			if(configuration == null) {
				configuration = RequestUtils.getFirstParameterValue(request, "oslc.configuration");
				if(configuration != null) {
					logger.debug("Legacy GC Parameter was detected: " + request.getRequestLine().toString());
				}				
			}
			
			if (configuration != null) {
				// Found values are copied into a Configuration-Context header, so later calls
				// return at the first check.
				request.addHeader("Configuration-Context", configuration);
				return configuration;
			}

			Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl(request.getRequestLine().getUri());
			if (urlParamsMap.containsKey("oslc_config.context")) {
				configuration = urlParamsMap.get("oslc_config.context")[0];
			} else if (urlParamsMap.containsKey("oslc.configuration")) {
				configuration = urlParamsMap.get("oslc.configuration")[0];
				if(configuration != null) {
					logger.debug("Legacy GC Parameter was detected: " + request.getRequestLine().toString());
				}
			}
			
			if (configuration != null) {
				request.addHeader("Configuration-Context", configuration);
				return configuration;
			}

			// configuration is always null here, since every non-null value has already been
			// returned.
			if (configuration == null) {
				Header[] headers = request.getHeaders("Cookie");
				for (Header cookieHeader : headers) {
					if (cookieHeader.getValue() != null) {
						String[] sList = cookieHeader.getValue().split(";\\s*");

						for (int j = 0; configuration == null && j < sList.length; j++) {
							String cookieItem = sList[j];
							// A cookie item matches on either the legacy or the current name
							// appearing anywhere in it; the first decoded value wins and is also
							// stored as the Configuration-Context header.
							if (cookieItem.indexOf("oslc.configuration") >= 0
									|| cookieItem.indexOf("Configuration-Context") >= 0) {
								try {
									configuration = URLDecoder.decode(cookieItem.substring(cookieItem.indexOf("=") + 1), "UTF-8");
								} catch(UnsupportedEncodingException e) {
									/* do nothing */
								}
								request.setHeader("Configuration-Context", configuration);
							}
						}
					}
				}
				// Null when no cookie matched.
				return configuration;

			}

		}

		return null;
	}

	/**
	 * Resolves a local configuration from the given global configuration and records it as the
	 * only vvc.configuration header. The request URI comes from this object's request, while
	 * project context and REST parameters come from context. Returns null when
	 * globalConfigurationURI is null or no resolution path applies.
	 */
	public String getConfigurationFromGlobalConfigurationandRequest(String globalConfigurationURI, InternalHttpExecutionContext context) {

		String calculatedVVCConfiguration = null;
		if (globalConfigurationURI != null) {

			// The owning-context headers are preferred; the raw resourceContext query value is the
			// fallback, used without the project area conversion that getProjectContext applies.
			String projectContext = context.getProjectContext();
			
			Map<String, String[]> urlParamsMap = RequestUtils.getQueryParameterMapFromUrl(request.getRequestLine().getUri());
			if (projectContext == null && urlParamsMap.containsKey("resourceContext")) {
				projectContext = urlParamsMap.get("resourceContext")[0];
			}

			if (projectContext != null && projectContext.length() > 0) {

				IDefaultConfigurationService defConService = null;
				if ("http://DEFAULT.GC".equals(globalConfigurationURI)) {
					defConService = (IDefaultConfigurationService) Activator.getInstance().getService(
							IDefaultConfigurationService.class);
					RestParams rp = new RestParams();
					rp.setProjectContext(projectContext);
					calculatedVVCConfiguration = defConService.getDefaultProjectConfiguration(rp);
				} else {
					IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator
							.getInstance().getService(IConfigurationCacheService.class);

					String componentUri = null;
					// An X-Component header names the component directly; otherwise the component
					// is looked up from the concept URI within the GC, and context.getRestParams()
					// runs a full parameter population to get that URI.
					if (context.getRequest().getFirstHeader("X-Component") != null) {
						componentUri = context.getRequest().getFirstHeader("X-Component").getValue();
					} else {
						QueryScopeParameters qp = new QueryScopeParameters();
						String concept = context.getRestParams().getURI().toString();
						concept = URIUtil.parse(URIUtil.safeURLDecode(concept)).toString();
						//textQualifier.* in the query parameters needs to be striped  
						int index = concept.lastIndexOf(((IConfig) ServiceManager.getService(this, IConfig.class))
								.getRDMFrontSideURL());
						int lastIndex = concept.contains("&") ? concept.lastIndexOf("&") : concept.length();
						concept = concept.substring(index, lastIndex);
						qp.setGlobalConfigurationUri(globalConfigurationURI);
						qp.setConceptUri(concept);
						Optional<String> componentUriOpt = configurationCacheService.getComponentForConceptInGlobalConfiguration(qp);
						
						if (!componentUriOpt.isPresent()) {
							logger.error("Can not find component for GC : " + globalConfigurationURI);
							logger.error("For concept uri : " + context.getRestParams().getURI().toString());
							throw RRSException.newNotFoundException("Can not find component for GC : " + globalConfigurationURI);
						}
						
						// When no component is found, the errors above are logged and a
						// not-found error is thrown.
						componentUri = componentUriOpt.get();
					}
					IGlobalConfigurationService gcService = (IGlobalConfigurationService)
							Activator.getInstance().getService(IGlobalConfigurationService.class);
					Optional<Boolean> isGcUri = gcService.isGlobalConfigationUri(globalConfigurationURI);
					// Only a definite "not a GC" answer fails here; an absent Optional lets the
					// lookup go on to getConfigurationForComponent.
					if (isGcUri.isPresent() && !isGcUri.get()) { // This URI is not from a valid GC
						String msg = NLS.bind(RRSNLS.getNLS(ServerMessages.class).InternalHttpExecutionContext_ConfigurationNotGC, new Object[]{globalConfigurationURI});
						throw RRSException.newNotFoundException(msg);
					}
					Optional<String> configOpt = gcService.getConfigurationForComponent(globalConfigurationURI, componentUri);
					if (!configOpt.isPresent()) {
						// No configuration for the component in that GC is reported as the GC
						// application being unavailable, not as not-found.
						throw new GcAppUnavailableException(globalConfigurationURI);
					}

					calculatedVVCConfiguration = configOpt.get();

				}
				// Null can reach this point only from the default-configuration path, because the
				// GC path either sets a value or throws.
				if (calculatedVVCConfiguration == null) {
					// GC was supplied but configuration wasn't resolved
					String msg = String.format("Could not resolve a configuration for the project %s in the GC %s.",
							projectContext, globalConfigurationURI);
					throw RRSException.newNotFoundException(msg);
				}
				// Store configuration in vvc.configuration header
				request.removeHeaders("vvc.configuration");
				// Earlier vvc.configuration headers are removed first so the request carries
				// exactly one, the resolved value.
				request.addHeader("vvc.configuration", calculatedVVCConfiguration);			
			} else {
				
				// In this branch projectContext is null or empty, so the first operand is always
				// false and the test reduces to: the base request URI ends neither in /views nor
				// in /termslookup.
				if ((!(projectContext == null || projectContext != null && projectContext.length() == 0) || !URIUtil.parse(
						request.getRequestLine().getUri()).getBaseUri().toString().endsWith("/views"))
						&& !URIUtil.parse(request.getRequestLine().getUri()).getBaseUri().toString().endsWith("/termslookup")) {

					String URIoverride = null;

					// Artifact URL with special parameter
					if (urlParamsMap.containsKey("taggedResource")) {
						// Override precedence: taggedResource, then sourceOrTarget, then the base
						// request URI with any /compact/html suffix cut off. Only the first value
						// of each parameter is used, without URL decoding.
						URIoverride = urlParamsMap.get("taggedResource")[0];
					}

					if (URIoverride == null && urlParamsMap.containsKey("sourceOrTarget")) {
						URIoverride = urlParamsMap.get("sourceOrTarget")[0];
					}

					if (URIoverride == null) {

						String baseRequest = URIUtil.parse(request.getRequestLine().getUri()).getBaseUri().toString();
						if (baseRequest != null && baseRequest.endsWith("/compact/html")) {
							URIoverride = baseRequest.substring(0, baseRequest.indexOf("/compact/html"));
						} else if (baseRequest != null) {
							URIoverride = baseRequest;
						}
					}

					if (URIoverride != null && OSLC20ContentHandler.isMaterializedViewURI(URIoverride)) {
						URIoverride = OSLC20ContentHandler.convertMaterializedViewURIToViewURI(URIoverride).toString();
					}

					// Map a project's services.xml to the project's folders URL
					if (URIoverride != null && (URIoverride.endsWith("services.xml"))) {
						URIUtil.ParsedURI baseURI = URIUtil.parse(URIoverride);
						if (baseURI != null && baseURI.toPath() != null && baseURI.toPath().segments() != null
								&& baseURI.toPath().segments().length >= 2) // last should be "services.xml", second to last should be the
																			// project UUID
						{
							// Example: ".../P1/services.xml" has P1 as its second-to-last segment,
							// so the override becomes the folders service URL for P1.
							String projectUUID = baseURI.toPath().segments()[baseURI.toPath().segments().length - 2];
							if (projectUUID != null) {
								URIoverride = RRCConstants.Service.Folders.getFrontingUrl(projectUUID);
							}
						}
					}

					if (URIoverride != null && doVVC(URIoverride)) {

						// Resolution goes through context rather than this object, so its request
						// and X-Component header are the ones consulted.
						calculatedVVCConfiguration = context.getConfigurationBasedonGlobalConfiguration(URIoverride,
								globalConfigurationURI);
						// An existing vvc.configuration header lets the request go on when nothing
						// is resolved; only with neither does the artifact count as not found.
						if (calculatedVVCConfiguration != null) {
							request.removeHeaders("vvc.configuration");
							request.addHeader("vvc.configuration", calculatedVVCConfiguration);
						} else if (request.getFirstHeader("vvc.configuration") == null) {
							// fail if an artifact is requested with no configuration
							throw RRSException.newNotFoundException("Artifact can not be found in specified configuration");
						}
					}
				}
			}
		}
		return calculatedVVCConfiguration; // may be null
	}

	/**
	 * returns the string URI of a configuration from a valid Global Configuration which was specified in the request
	 * 
	 * @return
	 */
	public String getConfigurationBasedonGlobalConfiguration(String uriOverRide, String expandedConfiguration) {
		// Returns null unless expandedConfiguration is confirmed as a global configuration and the
		// target URI belongs to a versioned service; when it is not confirmed, only a warning is
		// logged.
		String configuration = null;
		if (request != null) {

			IGlobalConfigurationService rmGcService = (IGlobalConfigurationService)
					Activator.getInstance().getService(IGlobalConfigurationService.class);
			// first check for expandedConfiguration
			if (expandedConfiguration != null) {
				Optional<Boolean> isGcUri = rmGcService.isGlobalConfigationUri(expandedConfiguration);
				if(isGcUri.isPresent() && isGcUri.get()) {
					RestParams restParams = new RestParams();
					// uriOverRide, when given, replaces the request URI as the artifact whose
					// working configuration is wanted.
					if (uriOverRide != null) {
						restParams.setURI(uriOverRide);
					} else {
						restParams.setURI(request.getRequestLine().getUri());
					}
					IVVCService vvcService = (IVVCService) Activator.getInstance().getService(IVVCService.class);

					MappingParameters p = restParams.init(new MappingParameters());

					p.setGlobalConfigurationUri(expandedConfiguration);

					String conceptUri = restParams.getURI().getBaseUri().toString();

					if (doVVC(conceptUri)) {
						p.setConceptUri(conceptUri);
						// The component comes from this context's X-Component header and may be
						// null. Unlike getConfigurationFromGC, neither a preauthorized user nor a
						// project context is set on the parameters.
						p.setComponent(getComponentUri());
						configuration = vvcService.getWorkingConfiguration(p);
					}
				} else {
					String msg = String.format("GC parameter <%s> was submitted but the GC Application is either not available or the " +
							"submitted URI is not a GC Applicaton URI.", expandedConfiguration);
					logger.warn(msg);
				}
			}
		}

		return configuration;
	}

	// checks whether the request asks to force use of the default configuration
	public boolean forceUseDefaultConfiguration() {
		if (request != null) {
			// Only the exact lower-case value "true" counts; "TRUE" gives false.
			Header header = request.getFirstHeader("vvc.useDefaultConfiguration");
			if (header != null) {
				return header.getValue().equals("true");
			}
		}
		return false;

	}

	/**
	 * True when the Referer starts with one of the five configured web app creation or picker
	 * URLs; false without a request or a Referer.
	 */
	public boolean isOSLCPickerRequest() {
		if (request != null) {
			Header header = request.getFirstHeader("Referer");
			if (header != null) {
				String refererValue = header.getValue();

				if (refererValue != null) {
					if (refererValue.startsWith(Config.getInstance().getRDMWebAppReqCreationURL())
							|| refererValue.startsWith(Config.getInstance().getRDMWebAppColCreationURL())
							|| refererValue.startsWith(Config.getInstance().getRDMWebAppRequirementPickerURL())
							|| refererValue.startsWith(Config.getInstance().getRDMWebAppCollectionPickerURL())
							|| refererValue.startsWith(Config.getInstance().getRDMWebAppGenericPickerURL())) {
						return true;
					}
				}

			}
		}
		return false;

	}

	/**
	 * RRC REQPRO Migration appends this header value in requests.
	 * 
	 * @param context
	 * @return boolean
	 */
	public static boolean isReqProMigrationRequest(InternalHttpExecutionContext context) {
		// The context and its request must not be null. The header value is compared ignoring
		// case, so "TRUE" also counts.
		Header reqProMigrationRequest = context.getRequest().getFirstHeader("X-com-ibm-rdm-reqpro-migration-request");
		if (reqProMigrationRequest != null) {
			if (reqProMigrationRequest.getValue().equalsIgnoreCase("true")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Delegates to {@link IConfigurationCacheService#getVersion(CoreParams)}
	 */
	public static String getVersion(String configurationUri, String conceptUri) {
		configurationUri = UriUtil.stripQuery(configurationUri);

		// When the configuration URI is null or blank after stripping, the concept URI is returned
		// unchanged and the cache service is not called.
		if(CharUtil.isNullOrBlank(configurationUri)) {
			return conceptUri;
		}
		CoreParams cp = new CoreParams();
		cp.setConfigurationUri(configurationUri);
		cp.setConceptUri(conceptUri);

		IConfigurationCacheService configService = (IConfigurationCacheService) Activator.getInstance().getService(
				IConfigurationCacheService.class);
		return configService.getVersion(cp);
	}

	/**
	 * 
	 * @param uri
	 * @return
	 */
	public String getVersion(String uri) {
		// Resolves the configuration first, so local or global selectors on the request decide the
		// version, and they may be written into headers.
		return getVersion(getConfiguration(), uri);
	}

	/**
	 * Retrieve ProjectContext override value for ProjectContext
	 * 
	 * @return
	 */
	public String getProjectContext() {
		// Checks net.galbenia.jfs.owning-context first, then X-Jazz-Owning-Context, then the
		// resourceContext parameter.
		if (request != null) {
			// populate ranks the two headers the other way round, so a request carrying both with
			// different values gets different project contexts from the two methods.
			Header resourceContextHeader = request.getFirstHeader("net.galbenia.jfs.owning-context");
			if (resourceContextHeader != null) { // first check rdp header names
				return resourceContextHeader.getValue();
			}

			resourceContextHeader = request.getFirstHeader("X-Jazz-Owning-Context");
			if (resourceContextHeader != null) { // check new header names
				return resourceContextHeader.getValue();
			}

			// The query fallback is converted from a component project URI to its project area
			// URI.
			String projectUri = getProjectUrlFromQueryParameter();
			if (projectUri != null)
				return projectUri;

		}
		return null;
	}

	/**
	 * Retrieve a Component URI to be used for finding GC 
	 * @return
	 */
	public String getComponentUri() {
		// Null without a request or an X-Component header.
		String componentHdrVal = null;
		if (request != null) {
			if (request.containsHeader("X-Component")) {
				componentHdrVal = request.getFirstHeader("X-Component").getValue();
			}
		}
		return componentHdrVal;
	}
	
	/**
	 * Override Projectcontext value
	 * 
	 * @param context
	 */
	public void setProjectContext(String context) {
		if (request != null) {
			// Writes the header that getProjectContext checks first, so the override takes effect
			// there; populate still prefers an X-Jazz-Owning-Context header if one exists.
			request.setHeader("net.galbenia.jfs.owning-context", context);
		}
	}

	/**
	 * Would the given request originate from receiving a 'private' request on this server where we're replying with internal URIs.
	 * <b>Note:</b> contexts created on the fly may lack request data, causing this method to
	 * return false when the data may in-fact contain internal URIs. If possible, use the static method and pass {@link RestParams}.
	 * 
	 * @return
	 */
	public boolean isBasedOnInternalRdpRequest() {
		// Passes no RestParams, so only the private parameter, the DoorsRP-Request-Type header and
		// the server setting can make this true.
		return isBasedOnInternalRdpRequest(getRequest(), null);
	}

	/**
	 * Static version of {@link #isBasedOnInternalRdpRequest()}, allowing
	 * {@link RestParams} to also be passed in to aid in filling gaps.
	 * 
	 * @param request
	 * @param restParams
	 * @return
	 */
	public static boolean isBasedOnInternalRdpRequest(HttpRequest request, RestParams restParams) {
		boolean isInternalRdpDomainServiceRequest = false;
		// The private parameter counts by presence alone, whatever its value, while the RestParams
		// fallback needs "true" in any case. Checks stop at the first condition that holds: a
		// DoorsRP-Request-Type header with any value other than "private" gives false without the
		// HEAD or server-setting checks.
		if (RequestUtils.containsParameter(request, "private")) {
			isInternalRdpDomainServiceRequest = true;
		} else if (restParams != null && Boolean.toString(true).equalsIgnoreCase(restParams.getURI().getFirstParamValue("private"))) {
			//We already read the request, so it may not be present in the request.getParameter array, but the RestParams will have it.
			isInternalRdpDomainServiceRequest = true;
		} else if (request.containsHeader("DoorsRP-Request-Type")) {
			Header internalServiceHeader = request.getFirstHeader("DoorsRP-Request-Type");
			if ("private".equals(internalServiceHeader.getValue())) {
				isInternalRdpDomainServiceRequest = true;
			}
		} else if(restParams != null && restParams.getOSLCVersion() != null && restParams.getMethod().equalsIgnoreCase(HttpConstants.HttpMethod.HEAD.name())) {
			// OSLC HEAD requests are treated as internal
			isInternalRdpDomainServiceRequest = true;
		} else {

			// Private request through Fronting Service
			try {
				// With none of the markers present, the server-wide private-requests setting
				// decides; an IllegalStateException from Config leaves the result false.
				if (Config.getInstance().getRDMPrivateRequests()) {
					isInternalRdpDomainServiceRequest = true;
				}
			} catch (IllegalStateException exc) {
				// Ignore this as the service might be not activated
			}
		}
		return isInternalRdpDomainServiceRequest;
	}

	
	/**
	 * Drops parameters such as the charset from the Content-Type, for example "text/xml;
	 * charset=UTF-8" becomes "text/xml". Multipart types keep their boundary. The request must
	 * not be null.
	 */
	private void normalizeRequestContentTypeToMimeType() {
		Header contentTypeHeader = request.getFirstHeader("Content-Type");
		if (contentTypeHeader != null) {
			String headerValue = contentTypeHeader.getValue();
			//do not touch multipart mime body parts
			if(!headerValue.startsWith(HttpContentTypes.WWWMultipartForm.getMimeType()) &&
					!headerValue.startsWith(HttpContentTypes.MultipartHttp.getMimeType())) {
				// Splits on every semicolon and keeps the first segment, so "text/xml;
				// charset=UTF-8" becomes "text/xml"; a value without a semicolon is left alone.
				// The kept type is passed through SecurityUtil.sanitizeHeader before it is set.
				String[] headerValueSegments = headerValue.split(";"); //$NON-NLS-1$
				
				if (headerValueSegments.length > 1) {
					String contentMimeType = headerValueSegments[0];
					request.setHeader("Content-Type", SecurityUtil.sanitizeHeader(contentMimeType));
				}
			}
		}
	}

	// Intentionally empty.
	@SuppressWarnings("unused")
	public void doAtestExtractRefactoring() {
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public ChangeSet getActiveChangeSet() {
		// All change-set access goes through CHANGESET_SYNC; the lock is reentrant, so populate
		// can call this while commit or rollback hold it.
		synchronized(CHANGESET_SYNC) {
			return changeSet;
		}
	}

	public void setActiveChangeSet(ChangeSet changeSet) {
		synchronized(CHANGESET_SYNC) {
			this.changeSet = changeSet;
		}
	}

	public boolean startChangeSet() {
		synchronized(CHANGESET_SYNC) {
			if(changeSet == null) {
				// start a new change set
				IStorageService storageService = (IStorageService) Activator.getInstance().getService(IStorageService.class);
				// A true result means this call created the change set, as a preauthorized user;
				// false means one was already active and nothing changed.
				changeSet = (ChangeSet) storageService.createChangeSet(getStorageParams().setPreauthorizedUser()).getAdapter(ChangeSet.class);
				return true;
			} else {
				return false;
			}
		}
	}

	public void commitChangeSet() throws Exception {
		synchronized(CHANGESET_SYNC) {
			if(changeSet != null) {
				try {
					// getStorageParams already fills storageChangeSet from the active change set;
					// setChangeSet then sets it on the params explicitly.
					StorageParams params = getStorageParams();
					params.setChangeSet(changeSet);
					IStorageService storageService = (IStorageService) Activator.getInstance().getService(IStorageService.class);
					storageService.commitChangeSet(params);
					
					// With JAF enabled, both last-modified headers are written; otherwise only
					// X-Last-Modified-XSD, formatted locally with a literal Z suffix. The response
					// must be set on this context.
					if (Config.getInstance().getJAFEnabled()) {
						Date lastModified = new Date();
						String changesetXsdModified = DateFormatterUtil.formatTimeXSD(lastModified);
						getResponse().setHeader("X-Last-Modified-XSD", changesetXsdModified);
						getResponse().setHeader("Last-Modified", DateFormatterUtil.formatTimeRFC822(lastModified));
					} else {
						String changesetXsdModified = DateFormatUtil.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", new Date());
						getResponse().setHeader("X-Last-Modified-XSD", changesetXsdModified);
					}				

					commitErrorChangeSet = null;
				} catch(Throwable throwable) {
					// A failed commit keeps its change set for rollbackChangeSet, while the
					// finally block still clears the active one. Throwables that are not
					// Exceptions are wrapped so they fit the throws Exception signature.
					commitErrorChangeSet = changeSet;
					if(throwable != null) {
						if(throwable instanceof Exception) {
							throw (Exception) throwable;
						}
						throw new Exception(throwable);
					}
				} finally {
					changeSet = null;
				}
			}
		}
	}

	public void rollbackChangeSet() {

		synchronized(CHANGESET_SYNC) {
			if(changeSet == null) {
				// After a failed commit the active change set is null, so the failed one is
				// restored here; getStorageParams below then picks it up through
				// getActiveChangeSet.
				changeSet = commitErrorChangeSet;
			}

			if(changeSet != null) {
				try {
					IStorageService storageService = (IStorageService) Activator.getInstance().getService(IStorageService.class);
					storageService.rollbackChangeSet(getStorageParams());
				} finally {
					// Both fields are cleared even when the storage rollback throws, so a second
					// rollback call does nothing.
					commitErrorChangeSet = null;
					changeSet = null;
				}
			}

		}
	}

	public UID getLastIdentifier() {
		return lastIdentifier;
	}

	public void setLastIdentifier(UID lastIdentifier) {
		this.lastIdentifier = lastIdentifier;
	}

	public RestParams getRestParams() {
		// Runs full configuration resolution; the overload can skip it.
		return getRestParams(false);
	}

	/**
	 * Allows callers to skip the lookup of the VVC and GC configuration data that goes in the RestParams.
	 * 
	 * @param skipConfigurationDetails
	 * @return
	 */
	public RestParams getRestParams(boolean skipConfigurationDetails) {
		// The map from populate is loaded first, then the URI and method from the request line are
		// set.
		RestParams params = new RestParams();
		if(request != null) {
			Map<String,Object> paramMap = populate(RestParams.class,skipConfigurationDetails);

			params.internalSetParameters(null, paramMap, false);
			
			params.setURI(request.getRequestLine().getUri());
			
			params.setMethod(request.getRequestLine().getMethod());
		}
		
		HttpContentType ct = HttpContentTypes.fromString(params.getContentType());
		// For url-encoded form requests, the parameters held by params are added to the URI's
		// query parameters. Example: URI parameter a=1 plus held parameter b=2 gives a URI
		// carrying both; a name present in both keeps both values, since the multimap holds lists.
		if (ct != null && "application/x-www-form-urlencoded".equals(ct.getMimeType())) { // for POST, where all the stuff is in the
																		// stream
			ListMultimap<String, String> merged = params.getURI().getAllParams();

			merged.putAll(params.getAllParams());

			params.setURI(params.getURI().setParams(merged));
		}
		return params;
	}
	
	public StorageParams getStorageParams() {
		// Uses full configuration resolution, so the storage params carry vvc.configuration, the
		// active change set and the body stream when present.
		Map<String,Object> paramMap = populate(StorageParams.class);

		StorageParams params = new StorageParams();
		params.internalSetParameters(null, paramMap, false);
		return params;
	}
	
	public StorageParams getOauthStorageParams() {
		// Starts from an empty map, so no request headers, configuration or body reach these
		// params; only preAuth adds the preauthorized user.
		Map<String,Object> paramMap = Maps.newHashMap();

		StorageParams params = new StorageParams();
		params.internalSetParameters(null, paramMap, false);
		if (isPreAuth()) {
			params.setPreauthorizedUser();
		}
		return params;
	}
	
	public CoreParams getParams() {
		CoreParams core = new CoreParams();
		Map<String, Object> allParams = core.internalGetParameters();
		
		// Three populate passes are merged, later maps overwriting equal keys; each pass resolves
		// configuration and copies the body again.
		allParams.putAll(populate(StorageParams.class));
		allParams.putAll(populate(QueryParams.class));
		allParams.putAll(populate(QueryScopeParameters.class));
		return core;
	}
	
	public QueryParams getQueryParams() {
		Map<String,Object> paramMap = populate(QueryParams.class);

		QueryParams params = new QueryParams();
		params.internalSetParameters(null, paramMap, false);
		// Project context is set to null after loading, overriding any owning context taken from
		// the headers.
		params.setProjectContext(null);

		return params;
	}

	/**
	 * Internal method collecting the parameters for RRS parameter classes: {@link StorageParams}, {@link QueryParams},
	 * {@link RestParams}, etc.
	 * 
	 * @param clazz Class whose expected headers are collected
	 * @return
	 */
	private Map<String, Object> populate(Class<? extends ServiceParams> clazz) {
		return populate(clazz, false);
	}
	
	private Map<String, Object> populate(Class<? extends ServiceParams> clazz, boolean skipConfigurationDetails) {
		// Both the request and its HttpParams must be present; otherwise Preconditions throws a
		// NullPointerException before the try block.
		Preconditions.checkNotNull(request, "HttpRequest property");
		HttpParams msgParams = request.getParams();
		Preconditions.checkNotNull(msgParams, "request.getParams()");
		
		try {
			
			// A concurrent map cannot hold null values, which is why the header loop below checks
			// each value for null.
			Map<String, Object> p = Maps.newConcurrentMap();

			if(contextObjects != null && !contextObjects.isEmpty()){
				Iterator<String> iterator = contextObjects.keySet().iterator();
				while(iterator.hasNext())
				{
					String type = iterator.next();

					// Context objects are copied under a user.key. prefix unless the key already
					// starts with user.key: "foo" becomes "user.key.foo", while "user.key.x" stays
					// as is.
					if (!type.startsWith("user.key")){
						p.put("user.key." + type, contextObjects.get(type));
					} else {
						p.put(type, contextObjects.get(type));
					}
				}
			}
			
			// A fresh instance of the requested class is made only to ask which headers it
			// accepts; a failure here becomes a RuntimeException in the outer catch.
			ServiceParams params = clazz.newInstance();

			/*
			 * NB: now we are filtering by permitted headers on a per-class basis!
			 */
			Iterator<String> expectedHeaders = params.internalHeaderNames();
			// Classes that declare no expected headers skip header copying altogether.
			if(expectedHeaders.hasNext()) {

				@SuppressWarnings("deprecation")
				Header[] msgHeaders = request.getAllHeaders();
				Preconditions.checkNotNull(msgHeaders);

				final List<Header> lstHeaders;
				lstHeaders = Arrays.asList(msgHeaders);
				Preconditions.checkNotNull(lstHeaders);

				// Headers are indexed by lower-cased name using Locale.US, so expected names match
				// whatever case the request uses; only the first header of each name is used.
				final ImmutableListMultimap<String, Header> index = Multimaps.index(lstHeaders, new Function<Header, String>() {
					@Override
					public String apply(Header in) {
						Preconditions.checkNotNull(in, "header in apply");
						String name = in.getName();
						Preconditions.checkNotNull(name, "name in apply");
						String nameLC = name.toLowerCase(Locale.US);
						Preconditions.checkNotNull(nameLC, "nameLC in apply");
						return nameLC;
					}
				});

				while(expectedHeaders.hasNext()) {
					String headerName = expectedHeaders.next();
					Header h;
					// Values are stored under the name as the parameter class spells it, not as
					// the request does.
					if((headerName != null) && ((h = Iterables.getFirst(index.get(headerName.toLowerCase(Locale.US)), null)) != null) && (h.getValue() != null)) {
						p.put(headerName, h.getValue());
					}
				}
			}
			if (this.isPreAuth()) {
				p.put("functionalUser", true);
			}
			
			// The active change set travels to the storage layer under storageChangeSet.
			if(getActiveChangeSet() != null) {
				p.put("storageChangeSet", getActiveChangeSet());
			}

			if(!skipConfigurationDetails){
				// place the configuration resolved by getConfiguration() in the params
				String configurationUri;
				// Configuration failures are wrapped so the outer catch can tell them from other
				// errors and rethrow a NotFoundException unchanged.
				try {
					configurationUri = getConfiguration();
				} catch (Exception e) {
					throw new GetConfigurationException(e);
				}
				if(configurationUri != null) p.put("vvc.configuration", configurationUri);
			}
			
			// X-Jazz-Owning-Context takes precedence over net.galbenia.jfs.owning-context. Both are
			// stored under the X-Jazz-Owning-Context key.
			if(request.containsHeader("X-Jazz-Owning-Context")) {
				p.put("X-Jazz-Owning-Context", request.getFirstHeader("X-Jazz-Owning-Context").getValue());
			} else if(request.containsHeader("net.galbenia.jfs.owning-context")) {
				p.put("X-Jazz-Owning-Context", request.getFirstHeader("net.galbenia.jfs.owning-context").getValue());
			}
			
			if (request.containsHeader("configurationControl")) {
				p.put("configurationControl", request.getFirstHeader("configurationControl").getValue());
			}
			
			if (request.containsHeader("X-Component")) {
				p.put("X-Component", request.getFirstHeader("X-Component").getValue());
			}

			// getGlobalConfiguration may add or move headers on the request, so this value can
			// come from a legacy header, a parameter or a cookie.
			if (getGlobalConfiguration() != null) {
				p.put("Configuration-Context", getGlobalConfiguration());
			}
			
			if (request.containsHeader("x-com-ibm-team-lpa")) {
				// Stored as a Boolean, true only for "true" in any case.
				p.put("x-com-ibm-team-lpa", request.getFirstHeader("x-com-ibm-team-lpa").getValue().equalsIgnoreCase("true"));
			}
			
			// Form fields arrive as string arrays; only the first value is used, and
			// Boolean.valueOf turns anything but "true" in any case into false.
			Object paramMap = msgParams.getParameter(FORM_PARAMETERS_KEY);
			if (paramMap != null) {
				@SuppressWarnings("unchecked")
				Map<String, String[]> formParams = (Map<String, String[]>) paramMap;
				if (formParams.containsKey("vvc.version")) {
					p.put("vvc.version", Boolean.valueOf(formParams.get("vvc.version")[0])); 
				}
				if (formParams.containsKey("vvc.dontversion")) {
					p.put("vvc.dontversion", Boolean.valueOf(formParams.get("vvc.dontversion")[0])); 
				}
				if (formParams.containsKey("vvc.notmapped")) {
					p.put("vvc.notmapped", Boolean.valueOf(formParams.get("vvc.notmapped")[0])); 
				}
			}			
			
			// Boolean flags set directly on the message params are applied after the form fields,
			// so they win when both are present; values that are not Booleans are ignored.
			Object object = msgParams.getParameter("vvc.dontversion");
			if (object != null && object instanceof Boolean) {
				p.put("vvc.dontversion", object);
			}
			object = msgParams.getParameter("vvc.notmapped");
			if (object != null && object instanceof Boolean) {
				p.put("vvc.notmapped", object);
			}
			object = msgParams.getParameter("vvc.version");
			if (object != null && object instanceof Boolean) {
				p.put("vvc.version", object);
			}
			
			if(request instanceof HttpEntityEnclosingRequest) {
				HttpEntityEnclosingRequest e = (HttpEntityEnclosingRequest) request;
				
				// ReqPro baseline uploads skip buffering and get the live entity stream, which can
				// be read only once; all other requests get a copy under the stream key.
				if (shouldBuffer()) {
					try {
						WrappedHttpEntityEnclosingRequest.ensureBufferedRequest(e);
					} catch (Exception ex) {
						LogFactory.getLog(getClass()).debug("Buffered request failed, stream was already read. This may result in errors", ex);//$NON-NLS-1$
					}
				}
				
				
				HttpEntity entity = e.getEntity();
				if(entity != null) {
					try {
						if (shouldBuffer()) {
							p.put("stream", StreamUtil.copy(entity.getContent(), true));
						} else {
							p.put("stream", entity.getContent());							
						}

					} catch (Exception ex) {
						LogFactory.getLog(getClass()).debug("Stream copy to restParams failed...this may result in errors", ex);//$NON-NLS-1$
					}
				}
			}
			
			
			return p;
		} catch (GetConfigurationException e) {
			// A NotFoundException from configuration resolution is rethrown as is, so callers see
			// a not-found result; any other cause, and any other failure in this method, becomes a
			// RuntimeException.
			Throwable getConfigurationException = e.getCause();
			if (getConfigurationException instanceof NotFoundException) {
				throw (NotFoundException) getConfigurationException;
			}
			throw new RuntimeException(getConfigurationException);
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private boolean shouldBuffer() {
		// Matching is by substring anywhere in the request-line URI, query included.
		if(request.getRequestLine().getUri().contains(REQPRO_BASELINE_URL)){
			return false; 
		} else {
			return true;
		}
	}

	/**
	 * Request and response sections appear only for the parts that are set, so a context with
	 * neither gives an empty string.
	 */
	@Override
	public String toString() {
		StringBuffer retVal = new StringBuffer();

		if(getRequest() != null) {
			retVal.append("---------------REQUEST---------------\n");
			retVal.append(getRequest().toString());
			retVal.append("\n-------------END-REQUEST-------------\n");

		}
		if(getResponse() != null) {
			retVal.append("\n-------------RESPONSE---------------\n");
			retVal.append(getResponse().toString());
			retVal.append("\n------------END-RESPONSE-------------\n");
		}
		return retVal.toString();
	}

	public Object getObject(String key) {
		return contextObjects.get(key);
	}

	public void putObject(String key, Object object) {
		// Removing on null lets isRecreateSet tell an unset key from a set one.
		if (object == null) {
			contextObjects.remove(key);
		} else {
			contextObjects.put(key, object);
		}
	}

	/**
	 * Both contexts end up holding one new map with the union of their objects, the other
	 * context's value winning on equal keys. The old maps are left as they were, and later puts
	 * through either context are seen by both.
	 */
	public void share(InternalHttpExecutionContext other) {
		if (other instanceof InternalHttpExecutionContext) {
			ConcurrentHashMap<String, Object> newMap = new ConcurrentHashMap<String, Object>();
			newMap.putAll(contextObjects);
			newMap.putAll(other.contextObjects);
			contextObjects = newMap;
			other.contextObjects = newMap;
		}
	}

	public boolean isModuleEventsEnabled(){
		return moduleEventsEnabled;
	}

	public void setModuleEventsEnabled(boolean bool){
		moduleEventsEnabled = bool;
	}

	public void setRecreate(boolean recreate) {
		// Stored as a Boolean object, so false still counts as set for isRecreateSet.
		putObject("RECREATE", recreate); //$NON-NLS-1$
	}

	public boolean isRecreateSet() {
		if (getObject("RECREATE") != null) //$NON-NLS-1$
			return true;
		return false;
	}

	public boolean isRecreate() {
		// Unset gives false; a value under RECREATE that is not a Boolean would fail the cast.
		Boolean b =  (Boolean) getObject("RECREATE"); //$NON-NLS-1$
		return b == null ? false : b.booleanValue();
	}

	public String getProjectUrlFromQueryParameter() {

		Map<String, String[]> params = RequestUtils.getParameterMap(getRequest());
		String projectUrl = null;
		// Only the first resourceContext value is used, and it is then converted from a component
		// project URI to the project area URI.
		if (params != null && params.get("resourceContext") != null
				&& params.get("resourceContext").length > 0)
			projectUrl = params.get("resourceContext")[0];

		if (projectUrl != null)
		{
			projectUrl = ComponentProjectUris.jtsProjectAreaFromComponentProjectUri(projectUrl);
		}
		return projectUrl;
	}
	
	/** 
	 * This will remove the global configuration from the request.
	 */
	public void removeGlobalConfiguration (){
		Header header = null;
		if (request != null) {
			// Only the first Configuration-Context header is removed, while every
			// oslc.configuration header is; parameters and cookies are not touched, so
			// getGlobalConfiguration can still find a value there.
			header = request.getFirstHeader("Configuration-Context");
			if(header != null) {
				request.removeHeader(header);
			}
			header = request.getFirstHeader("oslc.configuration");
			if(header != null) {
				request.removeHeaders("oslc.configuration");
			}
		}
	}

	public String toShortRequestString() {
		StringBuffer retVal = new StringBuffer("");
		// Builds full RestParams, so the summary resolves configuration and may add headers and
		// copy the body like any other populate call.
		RestParams params = getRestParams();
		if(params != null) {
			retVal.append("\n---------------REQUEST SUMMARY---------------\n");
			retVal.append("URI            : ").append(params.getURI()).append("\n");
			retVal.append("Method         : ").append(params.getMethod()).append("\n");
			retVal.append("Project        : ").append(params.getProjectContext()).append("\n");
			retVal.append("VVC Config     : ").append(getConfiguration()).append("\n");
			retVal.append("Global Config  : ").append(getGlobalConfiguration()).append("\n");
			retVal.append("-------------END-REQUEST SUMMARY-------------\n");
		}		
		return retVal.toString();
	}
	
	/**
	 * Private checked wrapper that lets populate's catch separate configuration failures from all
	 * other exceptions; it is always caught inside populate.
	 */
	private static final class GetConfigurationException extends Exception {
		private static final long serialVersionUID = -8491303776279303542L;

		protected GetConfigurationException(Exception exceptionCause) {
			super(exceptionCause);
		}
	}

	
}
