package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.spi.ReflectionUtil;
import com.ibm.rdm.fronting.server.exception.NotFoundException;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.Publish;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.rrs.publish.internal.RequestContext06;
import com.ibm.rdm.fronting.server.rrs.publish.internal.URLDisector;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectAreaService;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.uri.UriDecorator;
import com.ibm.rdm.fronting.server.services.vvc.IGlobalConfigurationService;
import com.ibm.rdm.fronting.server.services.vvc.IRmCompositeService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.fronting.server.util.UriUtil;
import com.ibm.rdm.service.artifacts.model.IArtifactHandle;
import com.ibm.rdm.service.artifacts.model.IBindingHandle;
import com.ibm.rdm.service.artifacts.model.IReviewHandle;
import com.ibm.rdm.service.core.query.ITypeQueryService;
import com.ibm.rdm.service.provider.IModelItemHandle;
import com.ibm.rdm.service.views.model.IViewHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.eclipse.osgi.util.NLS;

/**
 * Calculates and models the request scope for the publish requests.
 */
public class RequestScope06 {

	/**
	 * Request category picked once per scope by determineRequestFor. The three ETL values take
	 * precedence over the context-path values.
	 */
	public enum RequestFor {
		ETL, DELETED_ETL, DELETED_ETL_LINKS, ARTIFACTS, MODULES, COLLECTIONS, TERMS};

	private final static Log _logger = LogFactory.getLog(RequestScope06.class);

	public final static String PUBLISH_TEMPLATE_CONTEXT_FRAGMENT = "/publish/templateLibrary";
	/**
	 * Contexts on which metadata=true is allowed. The match is against the base URI, which must
	 * end exactly with one of these segments.
	 */
	private final static String PUBLISH_METADATA_CONTEXTS_PATTERN = ".*/publish/(views|resources|comments|reviews|revisions|text|terms|usecasediagrams|uisketches|storyboards|screenflows|processes|collections|modules|linktypes|reqproids|coverpage|signaturepage)";
	private static final String PUBLISH_ASYNC_REQUEST_TRIGGER = "async=";
	private static final String PUBLISH_SCHEMAS_CONTEXT_PATTERN = ".*/publish/schema/.*";
	private static final String PUBLISH_PRINT_CONTEXT_PATTERN = ".*/publish/print.*";
	private static final String PUBLISH_VERSION_CONTEXT_PATTERN = ".*/publish/version";
	private static final String PUBLISH_INITIALIZE_CONTEXT_FRAGMENT = "/publish/initialize";
	private static final String PUBLISH_COMMENTS_CONTEXT_PATTERN = ".*/publish/comments";
	private static final String PUBLISH_VIEW_CONTEXT_PATTERN = ".*/publish/views";
	private static final String PUBLISH_LINKTYPES_CONTEXT_PATTERN = ".*/publish/linktypes";
	private static final String PUBLISH_RESOURCES_CONTEXT_PATTERN = ".*/publish/resources";
	/**
	 * "reviews*" also matches "review", and the trailing ".*" allows sub-paths.
	 */
	private static final String PUBLISH_REVIEWS_CONTEXT_PATTERN = ".*\\/publish/reviews*.*";
	private static final String PUBLISH_MODULES_CONTEXT_FRAGMENT = "/publish/modules";
	private static final String PUBLISH_COLLECTIONS_CONTEXT_FRAGMENT = "/publish/collections";
	private static final String PUBLISH_TERMS_GLOSARY_CONTEXT_FRAGMENT = "/publish/terms";
	
	private static final String PUBLISH_REPORT_CONTEXT_FRAGMENT = "/publish/report";
	/**
	 * Pattern for reports feed requests
	 */
	private static final String PUBLISH_GET_REPORTS_FEED_CONTEXT_PATTERN = ".*/publish/report/reportsFeed$";
	/**
	 * The "." before reportURL matches any character, so both "/publish/report?reportURL" and
	 * "/publish/report/reportURL" qualify.
	 */
	private static final String PUBLISH_GET_REPORT_BY_URL_CONTEXT_PATTERN = ".*/publish/report.reportURL.*";
	/**
	 * Names start with an underscore right after "/publish/report/".
	 */
	private static final String PUBLISH_GET_REPORT_BY_NAME_CONTEXT_PATTERN = ".*/publish/report/_.*";// will match /publish/report/_rfReading
	
	private static final String DELETES_PARAM = "deletes";
	private static final String DELS_PRJ_LINKS_PAGE_PARAM = "delPrjLinkPage";
	// reporting variables
	private ReportingTracer _tracer;
	private final ResourceProjectHelper resourceHelper;
	private final TSHelper typeSystemHelper;
	private final InternalHttpExecutionContext context;
	private final HttpRequest request;
	private final String requestBaseURI;
	private String projectURL;
	private String projectUUID;
	private boolean projectKnown = true;
	private ReportingConfiguration configuration;
	private String componentURI;
	private boolean isModuleUriParamRequestedInGC = false;
	private String moduleUriComputedLC;
	private String moduleUriProjectContext;


	// request analysis variables
	private  String requestURI;
	private final boolean metadataRequest;
	private final  boolean schemaRequest;
	private final  boolean initializationRequest;
	private final boolean versionCheckRequest;
	private final boolean templateLibraryRequest;
	private final boolean printRequest;
	private final boolean commentsRequest;
	private final boolean viewRequest;
	private final boolean linkTypesRequest;
	private final boolean asyncRequest;
	private final  boolean resourcesRequest;
	private final  boolean reviewsRequest;
	private final boolean etlRequest;
	private final boolean fullLoadRequest;
	private final boolean noLinksRequest;
	private final boolean linksOnlyRequest;
	private final boolean coverPageRequest;
	private final boolean signaturePageRequest;
	private final String modifiedSince;
	private final boolean reportRequest;
	private final boolean getReportByNameRequest;
	private final boolean getReportByUrlRequest;
	private final boolean reportsFeedRequest;

	private final RequestFor	requestFor;
	private final boolean		requestForDeletedData;

	private final IUriToModelItemHandleConverter uriToHandle;

	public RequestScope06(RequestContext06 requestContext) throws Exception {
		this.context = requestContext.getOriginalExecutionContext();
		this.request = context.getRequest();
		this._tracer = requestContext.getTracer();
		this.resourceHelper = requestContext.getResourceProjectHelper();
		this.requestURI = requestContext.getRequestUri();
		this.metadataRequest = !CharUtil.isNullOrBlank(getParamValue("metadata"));

		String strippedURI = UriUtil.stripQuery(requestURI);
		// drop the first "/*" from the query-less URI
		this.requestBaseURI = strippedURI.replaceFirst("\\/\\*", "");

		this.initializationRequest = requestBaseURI.endsWith(PUBLISH_INITIALIZE_CONTEXT_FRAGMENT);
		this.versionCheckRequest = requestBaseURI.matches(PUBLISH_VERSION_CONTEXT_PATTERN);
		// The schema, print and report tests run on requestURI rather than requestBaseURI, so
		// their patterns may also match text in the query string.
		this.schemaRequest = requestURI.matches(PUBLISH_SCHEMAS_CONTEXT_PATTERN);
		this.printRequest = requestURI.matches(PUBLISH_PRINT_CONTEXT_PATTERN);
		this.templateLibraryRequest = requestBaseURI.contains(PUBLISH_TEMPLATE_CONTEXT_FRAGMENT);

		this.commentsRequest = requestBaseURI.matches(PUBLISH_COMMENTS_CONTEXT_PATTERN);
		this.viewRequest = requestBaseURI.matches(PUBLISH_VIEW_CONTEXT_PATTERN);
		this.linkTypesRequest = requestBaseURI.matches(PUBLISH_LINKTYPES_CONTEXT_PATTERN);
		// Tested against the full URI, query included, so "async=" anywhere in the query string
		// (even as part of a longer parameter name) marks the request as async.
		this.asyncRequest = requestURI.contains(PUBLISH_ASYNC_REQUEST_TRIGGER);
		this.resourcesRequest = requestBaseURI.matches(PUBLISH_RESOURCES_CONTEXT_PATTERN);
		this.reviewsRequest = requestBaseURI.matches(PUBLISH_REVIEWS_CONTEXT_PATTERN);
		this.coverPageRequest = Boolean.parseBoolean(getParamValue("coverpage"));
		this.signaturePageRequest = Boolean.parseBoolean(getParamValue("signaturepage"));
		this.reportRequest = requestBaseURI.endsWith(PUBLISH_REPORT_CONTEXT_FRAGMENT);
		this.getReportByUrlRequest = requestURI.matches(PUBLISH_GET_REPORT_BY_URL_CONTEXT_PATTERN);
		this.reportsFeedRequest = requestURI.matches(PUBLISH_GET_REPORTS_FEED_CONTEXT_PATTERN);

		this.getReportByNameRequest = requestURI.matches(PUBLISH_GET_REPORT_BY_NAME_CONTEXT_PATTERN);
		
		// Must run after linkTypesRequest and resourcesRequest are assigned, because
		// isResourcesETLRequest reads both.
		this.etlRequest = isResourcesETLRequest(this.linkTypesRequest,
				this.requestURI);
		// A missing parameter is passed as "" rather than null, so the converter always gets a
		// string.
		this.modifiedSince = PubUtils.getInstance().convertDateToUTC(Strings.nullToEmpty(getParamValue("modifiedsince")));
		// Full load means no usable modifiedsince year after 1970; see calculateIsFullLoad.
		this.fullLoadRequest = calculateIsFullLoad(this.modifiedSince);
		String linksOnly = getParamValue("linksonly");
		this.linksOnlyRequest = !CharUtil.isNullOrBlank(linksOnly);
		String noLinks = getParamValue("nolinks");
		this.noLinksRequest = !CharUtil.isNullOrBlank(noLinks);

		uriToHandle = (IUriToModelItemHandleConverter) Activator.getInstance().getService( IUriToModelItemHandleConverter.class);
		// ensure that the passed in params are consistent
		checkRequestForParamConflicts(requestBaseURI);
		logHeaders();

		// check for explicitly provided project
		this.projectURL = getProjectScopeFromRequest();
		// check for explicitly provided configuration
		this.configuration = getConfigurationScopeFromRequest();

		// determine the scope
		if (CharUtil.isNullOrBlank(projectURL)) {
			// The default GC counts the same as "no configuration": both fall through to
			// parameter-based or first-project selection.
			if (configuration != null && !configuration.isGlobalDefault()) {
				// an explicit configuration was provided
				if (configuration.isLocal()) {
					// find project for this local configuration
					String configurationProject = ServiceBuddy.getConfigCacheService().findProjectForConfiguration(configuration.getLocalUri());
					this.projectURL = configurationProject;
					setComponentIfApplicable(this.configuration);
				} 
				else if (configuration.isGlobal()) {
					// a GC without a project; the project remains unknown
					this.projectKnown = false;
				}
			} else if (!knownReportingParametersArePresentInTheRequest()) {
				// no scope information at all: select the first available project
				this.projectURL = constructProjectURL(this.selectFirstAvailableProjectUUID());	
				setDefaultConfigurationAndComponent();
				logProjectSelectionMessageIfApplicable();
			} else {
				// if some reliable params were provided, then this computes the project URL using those params
				projectURL = getProjectBasedOnReliableParameters();

				// if the project is still null and a typeURI param was provided, use that
				if(CharUtil.isNullOrBlank(projectURL)) 
					projectURL = getProjectBasedOnTypeURIParameters();

				this.setDefaultConfigurationAndComponent();
			}
		} else {
			// project is set; validate the LC param
			if (configuration == null) {
				// no LC or GC specified, fallback to default config
				configuration = ConfigurationHelper.getDefaultConfiguration(this.projectURL);
				setComponentIfApplicable(this.configuration);
			} else if (configuration.isLocal()) {
				
				// local configuration specified; make sure it also belongs to the project (different, then error)
				String configurationProject = ServiceBuddy.getConfigCacheService().findProjectForConfiguration(configuration.getLocalUri());
			    // The configuration's project is converted to the same JTS project URL form as
			    // projectURL, so the equals check compares like with like.
			    configurationProject = PublishServiceUtil.convertToJTSProjectUrl(configurationProject);
				// An explicit LC that belongs to another project is a bad request, not a silent
				// override.
				if(! this.projectURL.equals(configurationProject) )  
					throw RRSException.newBadRequestException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_Configuration_Project_Conflict, configuration.getLocalUri(), projectURL));
				setComponentIfApplicable(this.configuration);
			} else {
				// A configuration was specified, which is GC
			}
		}

		// Every path that leaves the project blank ends here, so isProjectKnown() is false exactly
		// when projectURL is null or blank.
		if (CharUtil.isNullOrBlank(projectURL)) {
			projectKnown = false;
		}

		if(this.getConfiguration().isRealGC()) {
			URLDisector requestURL = new URLDisector(requestURI);
			String[] paramValues = requestURL.getValues("moduleURI");
			// if moduleURI param is provided in the request
			// and global LC is specified
			setModuleUriParamRequestedInGC(paramValues != null && paramValues.length == 1);
		}
		logScopeInfo();
		// Built after the scope is settled because the helper receives this fully resolved scope.
		typeSystemHelper = new TSHelper(this, _tracer);

		this.requestForDeletedData = Boolean.parseBoolean(getParamValue(DELETES_PARAM));
		// Must come after requestForDeletedData is assigned, because determineRequestFor reads it.
		this.requestFor = determineRequestFor(); 
	}
	
	/**
	 * Determines if the incoming request is a resources ETL request depending on the type of this request  
	 * @param linkTypesRequest
	 * @param requestURI
	 * @return
	 */
	private boolean isResourcesETLRequest(boolean linkTypesRequest, String requestURI) {
		// Link-type requests are always ETL. Other non-resources requests never are. For resources
		// requests the configured rule picks between the ownLinks and modifiedsince parameters.
		boolean isQualifyingLinkTypesRequest = false;

		if(linkTypesRequest) {
			isQualifyingLinkTypesRequest = true;
		} else if(!isResourcesRequest()) {
			isQualifyingLinkTypesRequest = false;
		} else {
			 
			if (Config.getInstance().useLinkOwnershipParamToIdentifyETLRequests()) {
				// the request is an ETL request if the ownLinks parameter is present
				isQualifyingLinkTypesRequest = !CharUtil.isNullOrBlank(getParamValue("ownLinks"));
			} else {
				// otherwise the request is an ETL request if it has the modifiedSince param
				isQualifyingLinkTypesRequest = !CharUtil.isNullOrBlank(getParamValue("modifiedsince"));
			}
		}

		return isQualifyingLinkTypesRequest;
	}

	/**
	 * Without a project, the implicit GC is used. With one, the project's default configuration is
	 * used and its component is recorded.
	 */
	private void setDefaultConfigurationAndComponent() throws Exception {
		if (CharUtil.isNullOrBlank(projectURL))
			configuration =  ReportingConfiguration.IMPLICIT_GC; // request for default GC
		else {
			configuration = ConfigurationHelper.getDefaultConfiguration(this.projectURL);
			setComponentIfApplicable(this.configuration);
		}
	}

	private String getProjectBasedOnReliableParameters() throws URISyntaxException {
		if(!reliableParametersArePresentInTheRequest())
			return null;
		// The order sets priority. Only the first of these parameters that has any value is
		// examined, and the remaining ones are ignored even if the first yields no project.
		final String[] paramsToConsiderForSettingTheProject = new String[]{"resourceURI", "moduleURI", "collectionURI"};
		for(String paramToConsider:paramsToConsiderForSettingTheProject) {
			Set<String> resourceURIvals = RequestResponseUtils.getAllParamValues(request, paramToConsider);
			if(resourceURIvals.size()>0) {
				// Only the first value is resolved to a project. Any other values are then checked
				// against it, and null is returned if they span projects.
				String firstURI = getUriIfUUID(resourceURIvals.iterator().next());
				firstURI = PublishServiceUtil.getCurrentFromLegacyUri(firstURI);
				if(1 == resourceURIvals.size()) {
					return resourceHelper.getResourceProject(firstURI);
				}
				else {
					String projectUrl = resourceHelper.getResourceProject(firstURI);
					if(!CharUtil.isNullOrBlank(projectUrl) && !this.resourcesHaveDifferentProjects(resourceURIvals, projectUrl))
						return projectUrl;
				}
				return null;
			}
		}
		return null;
	}

	private String getProjectBasedOnTypeURIParameters() throws URISyntaxException, Exception {
		if(CharUtil.isNullOrBlank(getParamValue("typeURI")))
			return null;
		ITypeQueryService typesService = (ITypeQueryService) Activator.getInstance().getService(ITypeQueryService.class);
		UUID projectUUID = null;
		String projectId = null;
		// Each typeURI is resolved to the project that owns its type. The URL is built from the id
		// of the last value processed, and null is returned when that one had no project.
		Set<String> typeURIvals = RequestResponseUtils.getAllParamValues(request, "typeURI");
		for(String typeURI : typeURIvals) {
			projectUUID = typesService.getProjectContextIdForType(UriDecorator.getUuidFromDecoratedUri(typeURI));
			String typeProjectId = projectUUID !=  null ? projectUUID.getUuidValue() : null;
			if(typeProjectId != null && projectId != null 
					&& !projectId.equalsIgnoreCase(typeProjectId)) {
				return null;
			}
			projectId = typeProjectId;
		}
		return projectId != null ? getProjectURLFromId(projectId) : null;
	}

	/**
	 * @param resourceIDs Array or Collection of uris or ids to get the project for
	 * @param projectURL	The project to compare
	 * @return true if any of the resources belongs to a project other than the given project
	 */
	/*package*/ boolean resourcesHaveDifferentProjects(Collection<String> resourceIDs, String projectURL) {
		// The reference project must be non-blank. Resources themselves may be UUIDs, legacy URIs
		// or fronting URLs.
		Preconditions.checkArgument(!CharUtil.isNullOrBlank(projectURL), "Null resource identifier not accepted");
		boolean different = false;
					for(String uuidOrUrl : resourceIDs) {
						uuidOrUrl = PublishServiceUtil.getCurrentFromLegacyUri(getUriIfUUID(uuidOrUrl));
						String resourceProjectURL = resourceHelper.getResourceProject(uuidOrUrl);
						// A resource whose project cannot be resolved does not count as different.
						// Only a known, unequal project returns true.
						different = !CharUtil.isNullOrBlank(resourceProjectURL) && !projectURL.equals(resourceProjectURL);
						if(different) {
							return true;
						}
		} 
		return different;
	}

	/**
	 * Per-scope cache of UUIDs already confirmed to be reviews, so repeated lookups skip the
	 * handle check and the HEAD request.
	 */
	private Map<String, String> mappedReviewURIs = new HashMap<String, String>();

	/**
	 * The method validates to see if the incomming string is a review uri and if so maps the
	 * passed in UUID with the review URI
	 * 
	 * @param uuid  Incomming string
	 * @return the mapped review
	 */
	public String getUriIfUUID(String uuid) {

		String _source = Tracer.getSource(this, "getUriIfUUID");
		_tracer.call(_source, new Object[]{uuid});

		if (CharUtil.isNullOrBlank(uuid)) {
			_tracer.endCall(_source);
			return uuid;
		}
		if (mappedReviewURIs.containsKey(uuid)) {
			_tracer.endCall(_source);
			return mappedReviewURIs.get(uuid);
		} else if (uuid.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			_tracer.endCall(_source);
			return uuid;
		} else {
			try {
				// Only parsing is wanted here. A slug that is not a UUID after removing decoration
				// is returned as is.
				UUID.valueOf(UriDecorator.removePossibleDecorationFromSlug(uuid));
			} catch(IllegalArgumentException e) {
				_tracer.debug(e.getLocalizedMessage() +" " + uuid, new Object[0]);
				_tracer.endCall(_source);
				return uuid;
			}
			// A uuid can be a review, an artifact, or a view
			String reviewUri = RRCConstants.Service.Reviews.getFrontingUrl() + "/" + uuid;
			// Test if the uri represents something other than a review
			// If we find a handle we do not want to translate the uuid
			_tracer.debug("Checking if the uri represents something other than a review", new Object[]{reviewUri} );
			// A handle found through the review URL means the UUID names a stored item, whose type
			// decides the URL. No handle means it may still be a review, which is probed with a
			// HEAD request.
			com.google.common.base.Optional<IModelItemHandle> modelItemHandle =  uriToHandle.getHandleFromFrontingUri(reviewUri, null);
			if (! modelItemHandle.isPresent()) {
				try {
					// Test to see if the uri represents a review
					_tracer.debug("Checking if the uri represents a review", new Object[]{reviewUri} );
					// Any outcome other than NotFoundException counts as "is a review" and is
					// cached. Other exceptions propagate out of this method.
					IRestClient.HEAD.create(
					    new RestParams().setURI(reviewUri)).execute();
					_tracer.debug("uuid represents a review ",  new Object[]{uuid});
					mappedReviewURIs.put(uuid, reviewUri);
					return reviewUri;
				} catch (NotFoundException e) {
					// not a review
					_tracer.debug("Review not found", new Object[0]);
				}
				_tracer.endCall(_source);
				return uuid;
			} else if (modelItemHandle.get() instanceof IReviewHandle) {
				_tracer.endCall(_source);
				return reviewUri;
			} else if (modelItemHandle.get() instanceof IArtifactHandle || modelItemHandle.get() instanceof IBindingHandle) {
				String resourceURI = RRCConstants.Service.Resources.getFrontingUrl() + "/" + uuid;
				_tracer.debug("uuid represents a resource ",  new Object[]{uuid});
				_tracer.endCall(_source);
				return resourceURI;
			} else if (modelItemHandle.get() instanceof IViewHandle) {
				String viewURI = RRCConstants.Service.Views.getFrontingUrl() + "/" + uuid;
				_tracer.debug("uuid represents a view ",  new Object[]{uuid});
				_tracer.endCall(_source);
				return viewURI;
			} else {
				return uuid;
			}

		}
	}
	/**
	 * Logs a message when no project was identified from the request and the first available
	 * project was selected (or none was available), and sets the configuration accordingly.
	 * 
	 * Nothing is done for report, version check or template library requests, since these
	 * are valid without any project.
	 */
	private void logProjectSelectionMessageIfApplicable() throws Exception {
		// Report, version-check and template-library requests can run without a project. For them
		// the configuration set earlier is left untouched.
		if(this.isReportRequest() || this.isVersionCheckRequest() || this.isTemplateLibraryRequest()) {
			// return...no need to log anything
			return;
		}
		String logMsg = "No project resolved from request; ";
		// A null projectURL here means the sorted project list was empty. The scope then falls
		// back to the implicit GC.
		if(this.projectURL == null) {
			logMsg += "no available projects to select";
			this.configuration =  ReportingConfiguration.IMPLICIT_GC;
		}
		else {
			logMsg += "selected first available project: " + this.getProjectUUID();
			this.configuration = ConfigurationHelper.getDefaultConfiguration(this.projectURL);
		}
		_tracer.debug(logMsg, new Object[] { projectURL });
		_logger.info(logMsg);
	}
	private void logScopeInfo() {
		if(this.isReportRequest() || this.isVersionCheckRequest() || this.isTemplateLibraryRequest()) {
			// return...no need to log anything
			return;
		}
		_logger.info("Request Scope [");
		String logMsg = "\tSelected scope project: " + projectURL;
		_logger.info(logMsg);
		logMsg = "\tSelected scope component: " + componentURI;
		_logger.info(logMsg);
		logMsg = "\tSelected scope configuration: " + configuration;
		_logger.info(logMsg);
		_logger.info("]");
	}

	private void logHeaders() throws UnsupportedEncodingException {
		// The logged URI is URL-decoded as UTF-8. An unsupported encoding name would surface as
		// UnsupportedEncodingException from the constructor.
		String requestURI = URLDecoder.decode(request.getRequestLine().getUri(), CharSet.Utf8.getJavaNioCanonicalForm());
		_logger.info(request.getRequestLine().getMethod() + ": " + requestURI);
		String headerValue = getHeaderValue("vvc.configuration");
		if (!CharUtil.isNullOrBlank(headerValue)) {
			_logger.info("\tvvc.configuration header: " + headerValue);
		}
		headerValue = getHeaderValue("Configuration-Context");
		if (!CharUtil.isNullOrBlank(headerValue)) {
			_logger.info("\tConfiguration-Context header: " + headerValue);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("Request Scope [Project: ");
		sb.append(CharUtil.isNullOrBlank(projectURL) ? "NULL" : projectURL)
		.append(" ; FGC: ")
		.append(CharUtil.isNullOrBlank(componentURI) ? "NULL" : componentURI)
		.append(" ; Configuration: ")
		.append(configuration == null ? "NULL" : configuration.getUri())
		.append(" ; Global? ")
		.append(configuration == null ? Boolean.TRUE : configuration.isGlobal())
		.append("]");
		return sb.toString();
	}

	/**
	 * @return the projectKnown
	 */
	public boolean isProjectKnown() {
		return projectKnown;
	}

	/**
	 * @return the projectURI
	 */
	public String getProjectURL() {
		return projectURL;
	}

	/**
	 * @return the combined FGC
	 */
	public String getComponentURI() {
		return componentURI;
	}

	/**
	 * @param componentURI the combined FGC to set
	 */
	public void setComponentURI(String componentURI) {
		// The first non-blank component wins. A later, different value is a bad request, while
		// repeating the same value is accepted. While the current value is blank, any value,
		// including null, replaces it.
		if (!CharUtil.isNullOrBlank(getComponentURI())) {
			if (!getComponentURI().equals(componentURI)) {
				throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleComponentsInConflict);
			}
		} else {
			this.componentURI = componentURI;
		}
	}

	/**
	 * @return the configuration
	 */
	public ReportingConfiguration getConfiguration() {
		return configuration;
	}

	/**
	 * @return the metadataRequest
	 */
	public boolean isMetadataRequest() {
		return metadataRequest;
	}

	/**
	 * @return the schemaRequest
	 */
	public boolean isSchemaRequest() {
		return schemaRequest;
	}

	/**
	 * @return the templateLibraryRequest
	 */
	public boolean isTemplateLibraryRequest() {
		return templateLibraryRequest;
	}

	/**
	 * 
	 * @return return true if reportRequest
	 */
	public boolean isReportRequest() {
		return reportRequest;
	}
	
	public boolean isGetReportByNameRequest() {
		return getReportByNameRequest;
	}

	/**
	 * @return the getReportByUrlRequest
	 */
	public boolean isGetReportByUrlRequest() {
		return getReportByUrlRequest;
	}


	/**
	 * @return the reportsFeedRequest
	 */
	public boolean isReportsFeedRequest() {
		return reportsFeedRequest;
	}

	/**
	 * @return the printRequest
	 */
	public boolean isPrintRequest() {
		return printRequest;
	}

	/**
	 * @return the commentsRequest
	 */
	public boolean isCommentsRequest() {
		return commentsRequest;
	}

	/**
	 * @return the initializationRequest
	 */
	public boolean isInitializationRequest() {
		return initializationRequest;
	}

	/**
	 * @return the versionCheckRequest
	 */
	public boolean isVersionCheckRequest() {
		return versionCheckRequest;
	}

	/**
	 * @return the viewRequest
	 */
	public boolean isViewRequest() {
		return viewRequest;
	}

	/**
	 * @return the linkTypesRequest
	 */
	public boolean isLinkTypesRequest() {
		return linkTypesRequest;
	}

	/**
	 * @return the asyncRequest
	 */
	public boolean isAsyncRequest() {
		return asyncRequest;
	}

	/**
	 * @return the resourcesRequest
	 */
	public boolean isResourcesRequest() {
		return resourcesRequest;
	}

	/**
	 * @return the reviewsRequest
	 */
	public boolean isReviewsRequest() {
		return reviewsRequest;
	}

	/**
	 * @return the etlRequest
	 */
	public boolean isETLRequest() {
		return etlRequest;
	}

	/**
	 * returns true if both etlRequest and linksOnlyRequest are true.
	 * @return
	 */
	public boolean isETLLinkOnlyRequest(){
		if(etlRequest && linksOnlyRequest){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * returns true if etlRequest is false.
	 * @return
	 */
	public boolean isNonEtlRequest(){
		return !etlRequest;
	}

	/**
	 * @return the fullLoadRequest
	 */
	public boolean isFullLoadRequest() {
		return fullLoadRequest;
	}

	/**
	 * @return the noLinksRequest
	 */
	public boolean isNoLinksRequest() {
		return noLinksRequest;
	}

	/**
	 * @return the linksOnlyRequest
	 */
	public boolean isLinksOnlyRequest() {
		return linksOnlyRequest;
	}

	/**
	 * @return the coverPageRequest
	 */
	public boolean isCoverPageRequest() {
		return coverPageRequest;
	}

	/**
	 * @return the signaturePageRequest
	 */
	public boolean isSignaturePageRequest() {
		return signaturePageRequest;
	}
	/**
	 * @return the modifiedSince
	 */
	public String getModifiedSince() {
		return modifiedSince;
	}

	/**
	 * perform additional checks on the passed in params.
	 * @param baseURI - the base uri with fragments stripped
	 */
	private void checkRequestForParamConflicts(String baseURI) {
		String _source = Tracer.getSource(this, "checkRequestForParamConflicts");
		_tracer.call(_source, new Object[0]);

		String snapshot = getParamValue("snapshotId");
		_tracer.debug("Request param snapshotId", new Object[]{snapshot} );
		String baseline = getParamValue("baselineURI");
		_tracer.debug("Request param baselineURI", new Object[]{baseline} );
		String lc = getParamValue("vvc.configuration");
		_tracer.debug("Request param vvc.configuration", new Object[]{lc} );
		String configParam = getParamValue("oslc_config.context");
		_tracer.debug("Request param oslc_config.context", new Object[]{configParam} );
		// Two values conflict only when both are non-blank and unequal. A parameter given alone
		// never triggers these errors.
		String errorMessage = "The %s parameter value must match the %s parameter value!";

		if (different(snapshot, baseline)) 
			throw RRSException.newBadRequestException(String.format(errorMessage, "snapshotId", "baselineURI"));

		if (different(snapshot, lc)) 
			throw RRSException.newBadRequestException(String.format(errorMessage, "snapshotId", "vvc.configuration"));

		if (different(snapshot, configParam)) 
			throw RRSException.newBadRequestException(String.format(errorMessage, "snapshotId", "oslc_config.context"));

		if (different(baseline, lc)) 
			throw RRSException.newBadRequestException(String.format(errorMessage, "baselineURI", "vvc.configuration"));

		if (different(baseline, configParam)) 
			throw RRSException.newBadRequestException(String.format(errorMessage, "baselineURI", "oslc_config.context"));

		// check for metadata conflict - there are times
		// when metadata=true won't make sense since we don't
		// handle metadata for everything.
		if (isMetadataRequest()) {
			// metadata=true is only accepted on the contexts listed in
			// PUBLISH_METADATA_CONTEXTS_PATTERN. Any other base URI is a bad request.
			if (!baseURI.matches(PUBLISH_METADATA_CONTEXTS_PATTERN)) {
				throw RRSException.newBadRequestException(String.format("The %s parameter does not apply to the request context!", "metadata"));
			}
		}
		_tracer.endCall(_source);
	}

	/**
	 * Blank or null on either side means no conflict. Comparison is exact and case-sensitive.
	 */
	private static boolean different(String value1, String value2) {
		if (!CharUtil.isNullOrBlank(value1) && !CharUtil.isNullOrBlank(value2)) {
			return !value1.equals(value2);
		}
		return false;
	}

	/**
	 * Get the param value. First, look for the param in the request URI, if not see if it is a post
	 * parameter in the request.
	 * 
	 * @param paramName
	 * @return returns null if the paramName isn't there, otherwise the value of the parameter
	 */
	public String getParamValue(String paramName) {
		if (CharUtil.isNullOrBlank(paramName)) {
			return null;
		}
		String value = null;
		try {
			URLDisector requestURL = new URLDisector(requestURI);
			value = requestURL.getFirstValue(paramName);
		} catch (MalformedURLException e) {
			PublishService.logger.error(e.getMessage());
		}
		if (CharUtil.isNullOrBlank(value)) {
			// now see if there is there in the parameters
			value = RequestUtils.getFirstParameterValue(request, paramName);
		}
		return value;
	}

	/**
	 * Get the param value(s). First, look for the param in the request URI, if not see if it is a post
	 * parameter in the request.
	 * 
	 * @param paramName
	 * @return returns null if the paramName isn't there, otherwise the value of the parameter
	 */
	public String[] getParamValues(String paramName) {
		if (CharUtil.isNullOrBlank(paramName)) {
			return null;
		}
		String[] values = null;
		try {
			URLDisector requestURL = new URLDisector(requestURI);
			values = requestURL.getValues(paramName);
		} catch (MalformedURLException e) {
			PublishService.logger.error(e.getMessage());
		}
		if (values == null || values.length == 0) {
			// now see if there is there in the parameters
			values = RequestUtils.getParameterValues(request, paramName);
		}
		return values;
	}

	/**
	 * @param headerName
	 * @return the value of the first header with the given name, or null
	 */
	private String getHeaderValue(String headerName) {
		if (CharUtil.isNullOrBlank(headerName))
			return null;
		Header header = request.getFirstHeader(headerName);
		if (header != null)
			return header.getValue();
		return null;
	}

	/**
	 * Absent until first computed. Afterwards it holds the cached answer, so later calls do not
	 * rescan the parameters.
	 */
	private Optional<Boolean> knownReportingParametersArePresentInTheRequest = Optional.absent();

	/**
	 * Determines whether one of the known reporting parameters was provided in the request or not.
	 * 
	 * @return the knownReportingParametersArePresentInTheRequest
	 */
	public boolean knownReportingParametersArePresentInTheRequest() {
		if (knownReportingParametersArePresentInTheRequest.isPresent())
			return knownReportingParametersArePresentInTheRequest.get();
			for (String paramName : Publish.knownScopeParams)
				if (!CharUtil.isNullOrBlank(getParamValue(paramName))) {
					knownReportingParametersArePresentInTheRequest = com.google.common.base.Optional
							.of(Boolean.TRUE);
					return true;
				}
			for (String paramName : Publish.knownFilterParams)
				if (!CharUtil.isNullOrBlank(getParamValue(paramName))) {
					knownReportingParametersArePresentInTheRequest = com.google.common.base.Optional
							.of(Boolean.TRUE);
					return true;
				}

			knownReportingParametersArePresentInTheRequest = com.google.common.base.Optional
					.of(Boolean.FALSE);
		return false;
	}
	
	/**
	 * Used only when none of the known reporting parameters were specified; selects the first
	 * project of the sorted project id list so the same project is picked every time.
	 * 
	 * @return first available project
	 * @throws Exception 
	 */
	private String selectFirstAvailableProjectUUID() throws Exception {
		List<String> ids = getAllProjectIdsSorted();
		if(ids != null && !ids.isEmpty()){
			return ids.get(0);
		}
		return null;
	}

	private	List<String> ids = null;
	private InternalHttpExecutionContext executionContext;
	/**
	 * Returns the sorted ids of the non-archived projects; CM enabled projects are only included
	 * when countCM_Projects is true. The list is computed once and cached.
	 * @throws Exception 
	 */
	public synchronized List<String> getAllProjectIdsSorted(boolean countCM_Projects) throws Exception {
		if (ids == null) {
			final List<IJAFProjectArea> projectResources = ServiceBuddy.getProjectService().getProjectAreas();
			ids = new ArrayList<String>((projectResources ==  null) ? 0 : projectResources.size());
			if(projectResources != null) {
				for (IJAFProjectArea projectAreaResource : projectResources) {
					// perform the reject test first, minimizes extra calls to CM
					if(projectAreaResource.isArchived() || (!countCM_Projects && projectAreaResource.isCmEnabled())) {
						continue;
					}
					ids.add(projectAreaResource.getId());
				}

				// Prevent sorting if the list is empty, or there's only one project to return
				if (ids.isEmpty() || ids.size() == 1)
					return ids;
				Collections.sort(ids);
			}
		}
		return ids;
	}

	public synchronized List<String> getAllProjectIdsSorted() throws Exception {
		return getAllProjectIdsSorted(false);
	}

	private ReportingConfiguration getConfigurationScopeFromRequest() throws Exception {

		String _source = Tracer.getSource(this, "getConfigurationScopeFromRequest");
		_tracer.call(_source, new Object[0]);

		// GC is defined by the configuration context
		boolean gcNotSpecifiedInTheRequest = ! obtainedOSLCConfigContextFromRequest();	
		_tracer.debug("GC specified in the request", new Object[] {! gcNotSpecifiedInTheRequest} );
		
		// Reads the configuration field that obtainedOSLCConfigContextFromRequest may have just
		// set on the previous line, so these two steps must stay in this order.
		boolean implicitGCspecifiedInTheRequest = configuration != null && configuration.isGlobalDefault();	// the configuration may be as the default GC 
		_tracer.debug("Implicit GC specified in the request", new Object[] {implicitGCspecifiedInTheRequest} );
		
		// Priority within this block: snapshotId, then baselineURI, then vvc.configuration
		// parameter, then vvc.configuration header. The first one found becomes a local
		// configuration.
		if (gcNotSpecifiedInTheRequest || implicitGCspecifiedInTheRequest ) {

			// First: check URL parameters
			// (snapshotId, baselineURI, or vvc.configuration)
			// if set, these take priority over request headers

			if (obtainedConfigurationFromRequestParameters("snapshotId")) {
				_tracer.endCall(_source);
				return configuration;
			}

			if  (obtainedConfigurationFromRequestParameters("baselineURI") ) {
				_tracer.endCall(_source);
				return configuration;
			}

			if  (obtainedConfigurationFromRequestParameters("vvc.configuration") ) {
				_tracer.endCall(_source);
				return configuration;
			}

			// If user specified reliable parameter (i.e. resourceURI, moduleURI, collectionURI)
			// and didn't specify other scoping parameters, don't let LC in the header
			// define the scope
			if (implicitGCspecifiedInTheRequest && reliableParametersArePresentInTheRequest()) {
				_tracer.endCall(_source);
				return null;
			}

			// Second: look in the request headers for vvc.configuration
			String headerValue = getHeaderValue("vvc.configuration");
			_tracer.debug("Header vvc.configuration", new Object[]{headerValue} );
			if (!CharUtil.isNullOrBlank(headerValue)) {
				// Found the header, create a LC on this value
				_tracer.endCall(_source);
				// A header value is always taken as a local configuration, with no global check.
				return new ReportingConfiguration(headerValue);
			}
		}

		// if a definitive GC wasn't set above
		// then return whatever was initially set as the configuration
		_tracer.endCall(_source);
		// This is the configuration found by obtainedOSLCConfigContextFromRequest, or null if none
		// was found.
		return configuration;
	}

	private boolean reliableParametersArePresentInTheRequest() {
		if(CharUtil.isNullOrBlank(getParamValue("resourceURI")) 
				&&	CharUtil.isNullOrBlank(getParamValue("moduleURI"))
				&&	CharUtil.isNullOrBlank(getParamValue("collectionURI"))) return false;
		return true;
	}

	/**
	 * Lookup order is the oslc_config.context parameter, the Configuration-Context parameter, the
	 * Configuration-Context header, the oslc.configuration header, then the oslc.configuration
	 * parameter. Returns true and sets configuration when any of them is non-blank.
	 */
	private boolean obtainedOSLCConfigContextFromRequest() throws BadConfigurationException {
		String _source = Tracer.getSource(this, "obtainedOSLCConfigContextFromRequest");
		_tracer.call(_source, new Object[0]);

		String uri = getConfigurationContextParamValueWithValidation("oslc_config.context");
		
		if( CharUtil.isNullOrBlank(uri)   ) { 
			
			// then the Configuration-Context param, then the Configuration-Context header
			uri = getParamValue("Configuration-Context");
			
			if( CharUtil.isNullOrBlank(uri)   ) {
				uri = getHeaderValue("Configuration-Context");

				// then the oslc.configuration header, then the oslc.configuration param
				if( CharUtil.isNullOrBlank(uri)   ) {
					uri = getHeaderValue("oslc.configuration");
					if( CharUtil.isNullOrBlank(uri)   ) 
						uri = getParamValue("oslc.configuration");
				}
			}
		}
		
		
		if (CharUtil.isNullOrBlank(uri)) {
			_tracer.debug("No GC related param found", new Object[] {});
			_tracer.endCall(_source);
			return false;
		}
		
		// validate to avoid multiple values were provided
		checkForMultipleValues(uri);

		// identify whether the value is a global configuration or not.
		IGlobalConfigurationService gcService = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);
		com.google.common.base.Optional<Boolean> isGlobal = gcService.isGlobalConfigationUri(uri);
		// When the GC service can classify the URI, its answer sets the global flag. When it
		// cannot, the value falls through and is taken as a local configuration.
		if (isGlobal.isPresent()) {
			configuration = new ReportingConfiguration(uri, isGlobal.get());
			_tracer.debug("GC identified", new Object[] { uri } );
			_tracer.endCall(_source);
			return true;
		}
		if (isGlobal.isPresent() && (!isGlobal.isPresent() || isGlobal.get())) {
			_tracer.endCall(_source);
			return false;
		}
		// Otherwise treat the value as a local configuration
		_tracer.debug("Configuration context used to pass in an LC", new Object[] {uri});
		configuration = new ReportingConfiguration(uri);
		_tracer.endCall(_source);
		return true;
	}

	private String getConfigurationContextParamValueWithValidation(String paramName) {
		// Distinct values are counted, so the same URI repeated is accepted while two different
		// URIs are a bad request. No values yields null.
		String[] uris = getParamValues(paramName);
		if (uris == null) {
			uris = new String[0];
		}
		// you can only have one
		HashSet<String> sUris = new HashSet<String>(Arrays.asList(uris));
		if (sUris.size() > 1) {
			throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleConfigurationsNotAllowed);
		}
		return sUris.isEmpty() ? null : sUris.iterator().next();
	}
	/**
	 * get the configuration given the url query parameters
	 * 
	 * Looks for the specified configuration parameter in the request url's query. If
	 * found, this method creates a {@link ReportingConfiguration} object and returns
	 * true.  
	 * 
	 * @param parameterName The name of a query parameter used to identify a
	 * 						configuration.  E.g. `vvc.configuration`. 
	 * 
	 * @return A boolean indicating whether the named configuration parameter was
	 * 		   obtained from the request url query string. 
	 * @throws BadConfigurationException
	 */
	private boolean obtainedConfigurationFromRequestParameters(String parameterName) throws BadConfigurationException {

		String _source = Tracer.getSource(this, "obtainedConfigurationFromRequestParameters");
		_tracer.call(_source, new Object[]{parameterName});
		
		final String uri = getConfigurationContextParamValueWithValidation(parameterName);
		
		// Returns false for a blank value, so the caller moves on to the next parameter in
		// priority order.
		if( CharUtil.isNullOrBlank(uri) ) {
			_tracer.endCall(_source);
			return false;
		}

		_tracer.debug("Checking for multiple values",  new Object[]{uri} );
		checkForMultipleValues(uri);

		configuration = new ReportingConfiguration(uri);
		_tracer.endCall(_source);
		return true;
	}

	/**
	 * A single value that contains a comma is rejected as a list of configurations. Blank values
	 * pass.
	 */
	private static void checkForMultipleValues(String uri) {
		if (CharUtil.isNullOrBlank(uri)) {
			return;
		}
		// only one configuration is accepted
		if (uri.contains(",")) {
			throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleConfigurationsNotAllowed);
		}
	}

	/**
	 * Reads the projectURI parameter (only one value allowed) and resolves it to a project URL.
	 * 
	 * @return
	 * @throws Exception
	 */
	private String getProjectScopeFromRequest() throws Exception {
		String projectId = null;
		try {
			URLDisector requestURL = new URLDisector(requestURI);
			String[] values = requestURL.getValues("projectURI");
			// More than one projectURI in the URL is a bad request. Values supplied only as
			// request parameters are then read through their first value.
			if (values != null) {
				if (values.length > 1) {
					throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleProjectValuesNotAllowed);
				} else {
					projectId = values[0];
				}
			}
		} catch (MalformedURLException e) {
			PublishService.logger.error(e.getMessage());
		}

		if (CharUtil.isNullOrBlank(projectId)) { // now see if there is there in the parameters
			projectId = RequestUtils.getFirstParameterValue(request, "projectURI");
		}
		return getProjectURLFromId(projectId);
	}

	/**
	 * Resolution order is: explicit id or URI, which must exist and not be archived; then
	 * projectName; then null when reliable resource parameters are present; else the context's
	 * project.
	 */
	private String getProjectURLFromId(String projectURI) throws Exception {
		String _source = Tracer.getSource(this, "getProjectScopeFromRequest");

		_tracer.call(_source, new Object[0]);
		_tracer.debug("Project param: " + projectURI, new Object[] { projectURI });
		// Runs on the raw identifier before conversion, because only a component project URI
		// carries the component.
		setComponentIfApplicable(projectURI);

		final String projectIdentifier = PublishServiceUtil.convertToJTSProjectUrl( projectURI);

		_tracer.debug("Project UUID: " + projectIdentifier, new Object[] { projectIdentifier });

		if (!CharUtil.isNullOrBlank(projectIdentifier)) {

			// A comma in the identifier means several projects and is rejected before any lookup.
			if (projectIdentifier.contains(",")) {
				throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MultipleProjectValuesNotAllowed);
			}

			try {
				return validateProjectExists(constructProjectURL(projectIdentifier));
			} finally {
				_tracer.endCall(_source);
			}
		}
		// just to be tidy, check for the existence of projectName (decode it first).
		String projectName = getParamValue("projectName");
		if (!CharUtil.isNullOrBlank(projectName)) {
			try {
				// The name is URL-decoded as UTF-8 before the exact-match lookup.
				return getProjectURLFromName(URLDecoder.decode(projectName, CharSet.Utf8.getJavaNioCanonicalForm()));
			} finally {
				_tracer.endCall(_source);
			}
		} else {
			if(reliableParametersArePresentInTheRequest()){
				_tracer.endCall(_source);
				return null;
			}
		}
		// Last resort: the project context of the original execution context. It may be blank,
		// which leaves the project unknown.
		projectURI = context.getProjectContext();
		setComponentIfApplicable(projectURI);

		try {
			return PublishServiceUtil.convertToJTSProjectUrl( projectURI);
		} finally {
			_tracer.endCall(_source);
		}
	}

	/**
	 * @param projectIdentifier
	 *            - the project's id or URI
	 * @return the project area URL for the given project identifier (id or URI)
	 */
	public static String constructProjectURL(String projectIdentifier) {
		// A blank input yields null. An identifier that already starts with the project-areas base
		// plus "/" is returned unchanged. Otherwise it is appended, so "_abc" becomes
		// "<projectAreasUrl>/_abc".
		if(CharUtil.isNullOrBlank(projectIdentifier))
			return null;
		final String projectContext = Config.getInstance().getJFSProjectAreasUrl() + "/";
		if( projectIdentifier.startsWith(projectContext))
			return projectIdentifier;
		return projectContext + projectIdentifier;
	}

	private String validateProjectExists(String projectURL) {

		String _source = Tracer.getSource(this, "validateProjectExists");
		_tracer.call(_source, new Object[] { projectURL });

		IProcessArea projectArea = null;
		try {
			projectArea = ServiceBuddy.getProjectService().getProcessArea(projectURL);
		} catch (IllegalArgumentException iex) {
			_tracer.warn(iex.getMessage());
		}

		// An archived project is reported with the same not-found error as a missing one.
		if (projectArea == null || projectArea.isArchived()) {
			String state = projectArea == null ? "not found" : "archived";
			_tracer.warn("Project is " + state);
			throw RRSException.newNotFoundException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ProjectNotFound, projectURL));

		} else {
			_tracer.endCall(_source);
			return projectURL;
		}
	}

	private String getProjectURLFromName(String projectName) {

		String _source = Tracer.getSource(this, "getProjectURLFromName");
		_tracer.call(_source, new Object[] { projectName });

		final List<IJAFProjectArea> projects = ServiceBuddy.getProjectService().getProjectAreas();
		for (IJAFProjectArea projectAreaResource : projects) {
			// Names must match exactly. The first matching project decides the result, and if it
			// is archived the search stops with not found, even when another project shares the
			// name.
			if (projectAreaResource.getName().equals(projectName)) {

				if (!projectAreaResource.isArchived()) {
					try {
						return projectAreaResource.getUrl();
					} finally {
						_tracer.endCall(_source);
					}
				} else {
					_tracer.warn("Project is archived", new Object[] { projectName });
					break;
				}
			}
		}

		_tracer.warn("Project not found", new Object[] { projectName });

		throw RRSException.newNotFoundException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_ProjectNotFound, projectName));
	}

	/**
	 * @return the projectUUID
	 */
	public String getProjectUUID() {
		if (projectURL == null) {
			return null;
		}
		if (projectUUID == null) {
			// The UUID is the last path segment of projectURL, computed once and then cached.
			projectUUID = URIUtil.parse(projectURL).toLastSegment();
		}
		return projectUUID;
	}

	/**
	 * @return the request
	 */
	public HttpRequest getRequest() {
		return request;
	}

	/**
	 * @return the scopeExecutionContext
	 */
	public InternalHttpExecutionContext getScopeBasedExecutionContext() {

		// The execution context is built once and reused. The owning-context header is set only
		// when a project is known.
		if (executionContext != null)
			return executionContext;
		HttpRequest exeRequest = new BasicHttpRequest(request.getRequestLine());
		if (isProjectKnown()) {
			exeRequest.setHeader("net.galbenia.jfs.owning-context", projectURL);
		}
		HttpResponse exeResponse = new BasicHttpResponse(context.getResponse().getStatusLine());
		// The context captures the project, component and configuration as they are at this first
		// call.
		executionContext = new ExecutionContext(exeRequest, exeResponse, projectURL, componentURI, configuration);
		return executionContext;
	}

	private void setComponentIfApplicable(String projectURI) {
		// ETL requests never record a component. This keeps them unbounded by component.
		if(!isETLRequest() && !CharUtil.isNullOrBlank(projectURI)) {
			if(ComponentProjectUris.isComponentProjectUri(projectURI))
				setComponentURI(ComponentProjectUris.componentResourceUriFromComponentProjectUri(projectURI));
		}
	}

	private void setComponentIfApplicable(ReportingConfiguration configuration) {
		// Only local configurations carry a component. A null configuration would fail here, so
		// callers pass a resolved one.
		if(!isETLRequest() && configuration.isLocal())
			setComponentURI(ServiceBuddy.getConfigCacheService().getComponent(configuration.getLocalUri()));
	}
	/**
	 * The original REST params are copied into fresh ones, then scoped by prepParams.
	 */
	public RestParams getRestParams() throws Exception {
		return prepParams((RestParams) context.getRestParams().init(new RestParams()));
	}

	public com.ibm.rdm.fronting.server.core.storage.Storage06Params getStorageParams(String configURI, String URI, com.ibm.rdm.fronting.server.core.storage.Storage06Params.IPrecondition precondition) {
		com.ibm.rdm.fronting.server.core.storage.Storage06Params.IPrecondition pre = precondition;
		// A null precondition becomes an explicit "none given". A blank configURI becomes "no
		// configuration provided" rather than an empty URI.
		if (pre == null) {
			pre = com.ibm.rdm.fronting.server.core.storage.Storage06Params.noPreconditionGiven();
		}
		com.ibm.rdm.fronting.server.core.storage.Storage06Params.IConfigSpec confSpec = null;
		if(CharUtil.isNullOrBlank(configURI))
			confSpec = com.ibm.rdm.fronting.server.core.storage.Storage06Params.makeConfigSpecNoConfigProvided(); // no config was provided
		else
			confSpec = com.ibm.rdm.fronting.server.core.storage.Storage06Params.makeConfigSpecForUri(configURI);
		com.ibm.rdm.fronting.server.core.storage.Storage06Params storageParams = com.ibm.rdm.fronting.server.core.storage.Storage06Params.builder()
				.configurationUri(confSpec)
				.changesetId(com.ibm.rdm.fronting.server.core.storage.Storage06Params.CHECK_RETRIEVE_CHANGESET)
				.changesetDescription(com.ibm.rdm.fronting.server.core.storage.Storage06Params.CHECK_RETRIEVE_CHANGESET)
				.precondition(pre)
				.uri(URI)
				.item(com.ibm.rdm.fronting.server.core.storage.Storage06Params.CHECK_RETRIEVE_ITEM)
				.build();

		return storageParams;
	}

	public QueryParams getQueryParams() throws Exception {
		return prepParams((QueryParams) context.getQueryParams().init(new QueryParams()));
	}
	/**
	 * Adjusts the params based on the current reporting configuration and using the current scope project.
	 *   
	 * @param params
	 * @return
	 * @throws Exception
	 */
	private <T extends CoreParams> T prepParams(T params) throws Exception {
		// Applies a local configuration as is. The default GC is turned into the project's default
		// LC when the project is known. A real GC is applied unchanged, without project or
		// component.
		ReportingConfiguration scopeConfiguration = getConfiguration();
		// the configuration hasn't been set up yet; use the implicit GC
		if (scopeConfiguration == null) {
			scopeConfiguration =  ReportingConfiguration.IMPLICIT_GC;
		}
		final String projectURL = getProjectURL();
		final String componentURL = getComponentURI();
		if (scopeConfiguration.isLocal()) {
			// this is easy
			scopeConfiguration.apply(params);
			params.setProjectContext(projectURL);
			params.setComponent(componentURL);
		} else {
			// a global configuration
			if (scopeConfiguration.isGlobalDefault()) {
				// Since the request doesn't contain enough information to resolve a local configuration,
				// the best we can do is to use the local configuration from the default project (if we know the project, that is).
				// When the project is unknown, the implicit GC is applied as is.
				if(isProjectKnown()){
					final ReportingConfiguration defaultC = ConfigurationHelper.getDefaultConfiguration(projectURL);
					defaultC.apply(params);
					params.setProjectContext(projectURL);
					params.setComponent(componentURL);
				} else {
					scopeConfiguration.apply(params);
				}
			}
			// a non-default global configuration
			else {
				scopeConfiguration.apply(params);
			}
		}
		return params;
	}
	
	public InternalHttpExecutionContext getOriginalExecutionContext() {
		return context;
	}
	/**
	 * @return the requestBaseURI
	 */
	public String getRequestBaseURI() {
		return requestBaseURI;
	}

	/**
	 * @return the entire Request URI
	 */
	public String getRequestURI() {
		return requestURI;
	}

	/**
	 * Returns a "resolved local configuration".
	 * 
	 * If the scope has an explicitly specified LC, returns the scope LC
	 * 
	 * If the scope has an implicit GC (or none):
	 * - if the resource URI is provided, returns the default LC of the resource's project
	 * - if the resource URI is not provided, returns the default LC of the scope project
	 * 
	 * For explicit GCs, returns a LC computed by resolving the GC using the resource provided
	 * 
	 * @param resourceURL
	 * @return the resolved LC
	 * @throws Exception 
	 */
	public ReportingConfiguration resolveLocalConfiguration(String resourceURL) throws Exception {

		String _source = Tracer.getSource(this, "resolveLocalConfiguration");
		_tracer.call(_source, new Object[] { resourceURL } );

		// check for explicitly specified LC first
		if (configuration != null && configuration.isLocal()) {
			_tracer.endCall(_source);
			return configuration;
		}

		if (!CharUtil.isNullOrBlank(resourceURL)) {
			_tracer.debug ("LC is " + configuration, new Object[] {} );
			// can apply if the incoming scope is the default GC...otherwise error
			if (configuration == null || configuration.isGlobalDefault()) {
				final String resourceProjectURL = resourceHelper.getResourceProject(resourceURL);
				_tracer.debug ("Resource project identified to be " + resourceProjectURL, new Object[] {} );
				if (CharUtil.isNullOrBlank(resourceProjectURL)) {
					_tracer.warn("Could not resolve the project for resource " + resourceURL);
					_tracer.endCall(_source);
					return null;
				}
				// can always resolve the default configuration 
				final ReportingConfiguration defaultLC = ConfigurationHelper.getDefaultConfiguration(resourceProjectURL);	// lookup the default LC  
				_tracer.debug ("Resolved default LC " + defaultLC, new Object[] {} );
				_tracer.endCall(_source);
				return defaultLC;
			// has a non-default global param, so resolve it with the resource
			} else if (configuration.isGlobal()) {
				// resolve the configuration with the GC
				ReportingConfiguration resolvedLC = resolveLCfromGC(configuration.getGlobalUri(), resourceURL);
				_tracer.debug ("Resolved working LC " + resolvedLC, new Object[] {} );
				_tracer.endCall(_source);
				return resolvedLC;
			}
		} else {
			_tracer.debug ("No resource was specified and the scope LC is " + configuration, new Object[] {} );

			// can always resolve the default configuration 
			if (configuration == null || configuration.isGlobalDefault()) {
				// Without a resource, the default LC can come only from the scope project. An
				// unknown project yields null.
				if (!projectKnown) {
					_tracer.debug("Unknown project; cannot resolve LC", new Object[] {});
					_tracer.endCall(_source);
					return null;
				}
				final ReportingConfiguration defaultLC = ConfigurationHelper.getDefaultConfiguration(projectURL);	// lookup the default LC  
				_tracer.debug ("Resolved default LC " + defaultLC, new Object[] {} );
				_tracer.endCall(_source);
				return defaultLC;
			} else {
				// A real GC with no resource cannot be resolved and is a precondition failure. An
				// LC never reaches this point because it returned earlier.
				if (configuration.isGlobal()) {
					_tracer.warn("Method called with no resource URL while the request scope is using a GC");
					throw RRSException.newPreconditionFailedException("A resource URL must be specified in order to resolve a global configuration to a local configuration");
				}
			}
		}
		_tracer.warn("Unable to identify a local configuration using " + resourceURL);
		_tracer.endCall(_source);
		return null;
	}

	ReportingConfiguration resolveLCfromGC(String globalConfigurationUri, String resourceURL) throws BadConfigurationException {

		String _source = Tracer.getSource(this, "resolveLCfromGC");
		_tracer.call(_source, new Object[] {globalConfigurationUri, resourceURL});

		// When a single moduleURI was given under a real GC, the LC already computed for the
		// module is reused for resources in the same project. This avoids a second GC resolution.
		if(isModuleUriParamRequestedInGC()) {
			String resourceProject = this.getResourceHelper().getResourceProject(resourceURL);
			if(resourceProject != null && this.getModuleUriProjectContext() != null && resourceProject.equals(this.getModuleUriProjectContext())) {
				if(!CharUtil.isNullOrBlank(getModuleUriComputedLC()))
					return new ReportingConfiguration(getModuleUriComputedLC());
			}
		}
		IGlobalConfigurationService gcService = (IGlobalConfigurationService) Activator.getInstance().getService(IGlobalConfigurationService.class);

		String calculatedVVCConfiguration = null;

		String componentUri = getComponentURI();
		// The scope's component is tried first. Only if the GC has no entry for it is the LC
		// resolved from the resource URL.
		if (componentUri != null){
			com.google.common.base.Optional<String> configuration = gcService.getConfigurationForComponent(globalConfigurationUri, componentUri);
			if ( configuration.isPresent()) {
				calculatedVVCConfiguration =  configuration.get();
			}
		}
		
		if ( calculatedVVCConfiguration == null ) {
			calculatedVVCConfiguration = gcService.getLocalConfigurationFromSystemUriAndGC(resourceURL, globalConfigurationUri);
		}
		ReportingConfiguration workingLC = new ReportingConfiguration(calculatedVVCConfiguration);
		_tracer.endCall(_source);
		return workingLC;
	}

	/**
	 * @return the resourceHelper
	 */

	public ResourceProjectHelper getResourceHelper() {
		return resourceHelper;
	}



	public TSHelper getTSHelper() {
		return typeSystemHelper;
	}

	/**
	 * Full load when modifiedSince is blank, has 4 characters or fewer, starts with a non-numeric
	 * year, or has a year at or before 1970. For example, "2015-03-01T00:00:00Z" gives 2015, which
	 * means incremental, while "1970-01-01T00:00:00Z" means full.
	 */
	private static boolean calculateIsFullLoad(String modifiedSince) {
		int yyyy = 1970;
		if (!CharUtil.isNullOrBlank(modifiedSince)) {
			if (modifiedSince.length() > 4) {
				String year = modifiedSince.substring(0, 4);
				try {
					yyyy = Integer.parseInt(year);
				} catch (NumberFormatException e) {
					PublishService.logger.warn(e.getMessage());
				}
			}
		}
		if (yyyy <= 1970) {
			return true;
		}
		return false;
	}

	public InternalHttpExecutionContext getProperExecutionContext(String projectUri, String conceptUri) throws Exception {
		ReportingConfiguration contextConfiguration = this.getConfiguration();
		        // With no scope configuration, the executionContext field is returned. It stays
		        // null until getScopeBasedExecutionContext has run, and a configuration computed
		        // in this branch is not used.
		        if (contextConfiguration == null) {
		        	if (!CharUtil.isNullOrBlank(projectUri)) {
		            contextConfiguration = ConfigurationHelper.getDefaultConfiguration(projectUri);
		        	}
		            _tracer.warn("Scope unclear; request context used");
		            return this.executionContext;
		        } else if (this.configuration.isGlobalDefault()) {
		            // The default GC needs a project to pick its default LC, and a real GC needs a
		            // concept URI to resolve one. A blank argument raises
		            // IllegalArgumentException.
		            Preconditions.checkArgument(!CharUtil.isNullOrBlank(projectUri), "Project argument cannot be null for implicit configurations");
		            contextConfiguration = ConfigurationHelper.getDefaultConfiguration(projectUri); 	// still can always get the default configuration
		        } 
		        else if (this.configuration.isGlobal()) {
		            Preconditions.checkArgument(!CharUtil.isNullOrBlank(conceptUri), "Concept argument cannot be null for global configurations");
		            contextConfiguration = resolveLocalConfiguration(conceptUri);
		            
		       }
		        return getExecutionContextForConfiguration(contextConfiguration, Strings.emptyToNull(projectUri));
	}
	private final ConcurrentMap<String, ExecutionContext> executionContextsWithConfig = new ConcurrentHashMap<String, ExecutionContext>();
	
	
	private InternalHttpExecutionContext getExecutionContextForConfiguration(ReportingConfiguration configuration, String projectUrl) throws BadConfigurationException {
		
		// Contexts are cached per local configuration URI. The first request for an LC fixes its
		// project and component for later callers.
		ExecutionContext context = executionContextsWithConfig.get(configuration.getLocalUri());
		if(context != null)
			return context;
		
		HttpRequest ctxRequest = new BasicHttpRequest(request.getRequestLine());
		ctxRequest.setHeader("net.galbenia.jfs.owning-context", projectUrl);
		HttpResponse response = new BasicHttpResponse(this.getOriginalExecutionContext().getResponse().getStatusLine());
		
		String componentURI, projectURI;
		componentURI = ServiceBuddy.getConfigCacheService().getComponent(configuration.getLocalUri());
		projectURI = projectUrl;
		// A blank project is taken from the configuration's owning project. The owning-context
		// header, though, keeps the value that was passed in.
		if (CharUtil.isNullOrBlank(projectUrl)) {
			projectURI = ServiceBuddy.getConfigCacheService().findProjectForConfiguration(configuration.getLocalUri());
		}
		context = new ExecutionContext(ctxRequest, response, projectURI, componentURI, configuration);
		executionContextsWithConfig.put(configuration.getLocalUri(), context);
		return context;
	}

	/**
	 * Returns {@link QueryParams} for describing this resource: the project owning the resource and the
	 * storage configuration computed for it (no configuration for reviews).
	 * 
	 * @param resourceURI
	 * @return
	 * @throws BadConfigurationException 
	 */
	public QueryParams getDescribeParams4Resource(final String resourceURI) throws BadConfigurationException {
		final String _source = Tracer.getSource(this, "getDescribeParams4Resource");
		_tracer.call(_source, new Object[] {resourceURI});
		
		// The URI must be a fronting URL of this server. Null or a foreign URL fails fast.
		Preconditions.checkNotNull(resourceURI);
		Preconditions.checkArgument(resourceURI.startsWith(Config.getInstance().getRDMFrontSideURL()));
		
		// reset project and configuration information
		final QueryParams describeParams = (QueryParams) this.getOriginalExecutionContext().getQueryParams().copy(new QueryParams());
		clearContextInfo(describeParams);
		// set resource AND owning project
		final String projectContext = resourceHelper.getResourceProject(resourceURI);
		
		if(projectContext != null){
			describeParams.setProjectContext(projectContext);
		} else {
			_tracer.warn("No project found for " + resourceURI);
		}
		// no configuration is set for reviews
		if(RRCConstants.Service.Reviews.isFrontingUrl(resourceURI)) {
			describeParams.setConfigurationUri(null);
			describeParams.setGlobalConfigurationUri(null);
		} else {
			try {
				String configurationUri = computeRequiredStorageConfiguration(resourceURI);
				describeParams.setConfigurationUri(configurationUri);
			} catch (Exception e) {
				// Any failure while computing the configuration is wrapped as
				// BadConfigurationException, so callers handle one exception type.
				throw new BadConfigurationException(e);
			}
		}
		_tracer.endCall(_source);
		return describeParams;
	}
	
	/**
	 * Clears every scope field: configuration, GC, project and component. A null params object is
	 * ignored.
	 */
	private static void clearContextInfo(final CoreParams params) {
		if(params == null) 
			return;
			params.setConfigurationUri(null);
			params.setGlobalConfigurationUri(null);
			params.setProjectContext(null);
			params.setComponent(null);
	}

	/**
	 * Returns a copy of the {@link QueryParams} given with only the project and configuration information set.
	 * 
	 * @param queryParams
	 * @return
	 */
	static QueryParams getScopeCopy(QueryParams queryParams) {
		// Only project, configuration, GC and the implicit-GC flag are copied, into a new
		// preauthorized QueryParams. A null input yields null.
		if(queryParams == null) {
			return null;
		}
				QueryParams other = new QueryParams()
						.setPreauthorizedUser();

				ReflectionUtil.copyProperty(other, "projectContext", queryParams.getProjectContext());
				ReflectionUtil.copyProperty(other, "configurationUri", queryParams.getConfigurationUri());
				ReflectionUtil.copyProperty(other, "globalConfigurationUri", queryParams.getGlobalConfigurationUri());
				ReflectionUtil.copyProperty(other, "shouldApplyImplicitGc", queryParams.isApplyImplicitGc());
				
			return other;
	}
	
	/**
	 * @param projectContext
	 * @return the most appropriate ReportingConfiguration for the given project as indicated by the current context of
	 *         the request. Will be the default local configuration of the given project if the request context is the
	 *         default global configuration.
	 */
	public ReportingConfiguration getConfiguration(String projectContext) {
		// Falls back to the project's default LC when the scope is the default GC or has no
		// configuration. If that lookup fails, the scope configuration is returned, and the result
		// is never null.
		ReportingConfiguration config = getConfiguration();
		if (config != null) {
			if (config.isGlobalDefault() && !CharUtil.isNullOrBlank(projectContext)) {
				try {
					config = ConfigurationHelper.getDefaultConfiguration(projectContext);
				} catch (Exception e) {
					_logger.error(e);
					return config;
				}
			}
		} else if(!CharUtil.isNullOrBlank(projectContext)) {
			try {
				config = ConfigurationHelper.getDefaultConfiguration(projectContext);
			} catch (Exception e) {
				_logger.error(e);
				return config;
			}
		}
		if(config == null)
			return ReportingConfiguration.IMPLICIT_GC;
		else
			return config;
	}

	public boolean isModulesContextRequest() {
		// Tests the raw request-line URI rather than requestURI, so a match anywhere, query
		// included, counts.
		String requestURI = request.getRequestLine().getUri();
		return requestURI.contains(PUBLISH_MODULES_CONTEXT_FRAGMENT);
	}

	public boolean isCollectionsContextRequest() {
		String requestURI = request.getRequestLine().getUri();
		return requestURI.contains(PUBLISH_COLLECTIONS_CONTEXT_FRAGMENT);
	}

	public boolean isTermsGlosaryContextRequest() {
		String requestURI = request.getRequestLine().getUri();
		return requestURI.contains(PUBLISH_TERMS_GLOSARY_CONTEXT_FRAGMENT);
	}

	/**
	 * ETL status takes precedence over any context path. Deleted links require both the deletes
	 * flag and a valid page number. Modules, collections and terms are checked in that order, and
	 * everything else counts as artifacts.
	 */
	private RequestFor determineRequestFor() {
		if( isETLRequest() ) {
			if(isRequestForDeletedData() && isRequestForDeletedLinks())
				return RequestFor.DELETED_ETL_LINKS;
			if(isRequestForDeletedData())
				return RequestFor.DELETED_ETL;
			return RequestFor.ETL;
		}
		if (isModulesContextRequest() ) 
			return RequestFor.MODULES;
		if( isCollectionsContextRequest() )
			return RequestFor.COLLECTIONS;
		if (isTermsGlosaryContextRequest())
			return RequestFor.TERMS;
		return RequestFor.ARTIFACTS;
	}

	public RequestFor getRequestFor() {
		return requestFor;
	}

	public boolean isRequestForDeletedData() {
		return requestForDeletedData;
	}
	public boolean isRequestForDeletedLinks() {
		// A missing or non-numeric page parameter parses as -1, because Integer.parseInt(null)
		// throws NumberFormatException. "0" or any larger value means deleted links were
		// requested.
		String deletedLinksPageParamValue = getParamValue(DELS_PRJ_LINKS_PAGE_PARAM);
		int deletedLinksPageNumber = -1;
		try {
			deletedLinksPageNumber = Integer.parseInt(deletedLinksPageParamValue);
		} catch (NumberFormatException e) {
			deletedLinksPageNumber = -1;
		}
		if(deletedLinksPageNumber > -1)	
			return true;
		else 
			return false;
	}
	/**
	 * Returns a Timestamp for the modified since date in the scope
	 * 
	 * @return
	 */
	public Timestamp getTimestampModifiedSince() {
		// Returns null when there is no modifiedSince. A value that does not parse as RFC 3339
		// becomes an unchecked exception.
		Timestamp timestamp = null;
		if (!CharUtil.isNullOrBlank(modifiedSince)) {
			try {
				timestamp = DateUtils.parseTimeRFC3339(modifiedSince);
			} catch (ParseException ex) {
				throw new RuntimeException("A modifiedSince date was supplied, but it is invalid: " + modifiedSince);
			}
		}
		return timestamp;
	}
/**
	 * Compute the IConfiguration that the query is expected to be using
	 * @param forceCrossComponentQuery
	 * @return
	 */
	public IConfiguration computeRequiredQueryConfiguration(final boolean forceCrossComponentQuery) {
		String gcToUse = this.getConfiguration().getGlobalUri();
		// For a cross-component query with no GC and a project that is not CM-enabled, a fixed
		// default GC URI is substituted before asking the composite service.
		if( forceCrossComponentQuery ) {
			final String projectUrl = this.getProjectURL();
			if(this.getConfiguration().getGlobalUri() == null && projectUrl != null) {
				if(!ProjectAreaService.isCMEnabled(projectUrl)) 
					gcToUse = "http://DEFAULT.GC";
			}
		}

		IRmCompositeService compositeQueryService = (IRmCompositeService) Activator.getInstance().getService(IRmCompositeService.class);
		com.google.common.base.Optional<IConfiguration> queryConfig = compositeQueryService.getConfigurationForQuery(this.getConfiguration().getLocalUri(), gcToUse, this.getProjectURL(), true);
		if(queryConfig.isPresent()) {
			return queryConfig.get();
		} else {
			// An absent query configuration is not a normal result. It is raised with the LC, GC
			// and project in the message.
			throw new RuntimeException(String.format("Could not compute IConfiguration %s, %s, %s", this.getConfiguration().getLocalUri(), this.getConfiguration().getGlobalUri(), this.getProjectURL()));
		}
	}

	public String computeRequiredStorageConfiguration(String resourceUrl) throws Exception {
		String _source = Tracer.getSource(this, "computeRequiredStorageConfiguration");
		_tracer.call(_source, new Object[] { resourceUrl } );

		ReportingConfiguration scopeConfiguration = this.getConfiguration();

		// A comments URL is reduced to the resource it refers to. A review keeps the scope URI as
		// is, a resources URL is used directly, and any other value is turned into a resources
		// fronting URL.
		if(RRCConstants.Service.Comments.isFrontingUrl(resourceUrl) || resourceUrl.contains("/publish/comments?resourceURI=")) {
			String decodedUrl = URLDecoder.decode(resourceUrl, "UTF-8");
			_tracer.debug("Comments service request: " + decodedUrl, new Object[] {});
			URLDisector urlDisector = new URLDisector(decodedUrl);
			String resourceUriParam = urlDisector.getFirstValue("resourceURI");

			if(!CharUtil.isNullOrBlank(resourceUriParam)) {
				if(RRCConstants.Service.Reviews.isFrontingUrl(resourceUriParam)) {
					return scopeConfiguration.getUri();
				}
				else if(RRCConstants.Service.Resources.isFrontingUrl(resourceUriParam)) {
					resourceUrl = resourceUriParam;
					_tracer.debug("Extracted URI " + resourceUrl, new Object[] {});
				}
				else {
					resourceUrl = RRCConstants.Service.Resources.getFrontingUrl(resourceUriParam);
					_tracer.debug("Converted resources URI " + resourceUrl, new Object[] {});
				}
			}
		}

		// With the default GC and an unresolvable project, the GC URI itself is returned.
		// Otherwise the project's default LC or the LC resolved from the GC is used.
		if(!scopeConfiguration.isLocal()) {
			_tracer.debug("Working with a Global Configuration: " + scopeConfiguration.getUri(), new Object[] {});
			if (scopeConfiguration.isGlobalDefault()) {
				_tracer.debug("Is a default Global Configuration: ", new Object[] {});
				String projectUrl = resourceHelper.getResourceProject(resourceUrl);
				_tracer.debug("Resource: " + resourceUrl + " belongs to project area: " + projectUrl, new Object[] {});
				if (projectUrl == null) {
					_tracer.endCall(_source);
					return scopeConfiguration.getGlobalUri();
				} 
				else {
					scopeConfiguration = ConfigurationHelper.getDefaultConfiguration(projectUrl);
				}
			}
			// a non-default global configuration
			else {
				scopeConfiguration = resolveLCfromGC(scopeConfiguration.getGlobalUri(), resourceUrl);
				_tracer.debug("Resolved LC from GC: " + scopeConfiguration.getUri(), new Object[] {});
			}
		}
		// a local configuration: resources of another project use their own configuration context
		else {
			_tracer.debug("Working with a Local Configuration: " + scopeConfiguration.getUri(), new Object[] {});
			String contextProject = getProjectURL();
			String projectUrl = resourceHelper.getResourceProject(resourceUrl);
			_tracer.debug("Resource: " + resourceUrl + " belongs to project area: " + projectUrl, new Object[] {});
			// Under an LC, a resource from a different known project takes that project's
			// configuration context. If that lookup fails, null is returned instead of an
			// exception.
			if (contextProject != null && projectUrl != null && !contextProject.equals(projectUrl)) {
				_tracer.debug("Resource: " + resourceUrl + " does not belongs to project area in the request context: ", new Object[] {contextProject});
				_tracer.debug("Getting configuration context...", new Object[] {});
				ReportingConfiguration resourceCfg = null;
				try {
                    resourceCfg = ConfigurationHelper.getConfigurationContextForResourceIfOptOutWithCache (resourceHelper, this, resourceUrl);
				} catch (BadConfigurationException bce) {
					_tracer.warn("Unable to get configuration context: "+bce.getMessage());
					_tracer.endCall(_source);
					return null;
				}
				_tracer.debug("Resolved config context: " + resourceCfg.getUri(), new Object[] {});
				_tracer.endCall(_source);
				return resourceCfg.getUri();
			}
		}
		// Reached for resources in the scope project, or whose project is unknown, and for
		// resolved global cases.
		_tracer.debug("Resource: " + resourceUrl + " belongs to project area in the request context: " + this.getProjectURL(), new Object[] {});
		_tracer.debug("Configuration provided by request context: " + scopeConfiguration.getUri(), new Object[] {});
		_tracer.endCall(_source);
		return scopeConfiguration.getUri();
	}

	/**
	 * @return the isModuleUriParamRequestedInGC
	 */
	boolean isModuleUriParamRequestedInGC() {
		return isModuleUriParamRequestedInGC;
	}
	/**
	 * @param isModuleUriParamRequestedInGC the isModuleUriParamRequestedInGC to set
	 */
	private void setModuleUriParamRequestedInGC(boolean isModuleUriParamRequestedInGC) {
		this.isModuleUriParamRequestedInGC = isModuleUriParamRequestedInGC;
	}

	/**
	 * @return the moduleUriComputedLC
	 */
	private String getModuleUriComputedLC() {
		return moduleUriComputedLC;
	}
	/**
	 * @param moduleUriComputedLC the moduleUriComputedLC to set
	 */
	private void setModuleUriComputedLC(String moduleUriComputedLC) {
		this.moduleUriComputedLC = moduleUriComputedLC;
	}
	/**
	 * @return the moduleUriProjectContext
	 */
	public String getModuleUriProjectContext() {
		return moduleUriProjectContext;
	}
	/**
	 * @param moduleUriProjectContext the moduleUriProjectContext to set
	 */
	public void setModuleUriProjectContext(String moduleUriProjectContext) {
		this.moduleUriProjectContext = moduleUriProjectContext;
	}
	 
	/**
	 * Returns null unless the module flag is set, the module URI is non-blank and the GC is real.
	 * On success, the computed LC and its project are recorded for resolveLCfromGC to reuse.
	 */
	QueryParams getParamsForModuleUriRequest(String moduleUri, ReportingConfiguration globalConfiguration) {
		QueryParams describeParams = null;
		if(isModuleUriParamRequestedInGC() && !CharUtil.isNullOrBlank(moduleUri) && globalConfiguration != null && globalConfiguration.isRealGC()) {
							String localConfig = null;
							try {
								localConfig = this.computeRequiredStorageConfiguration(moduleUri);
							} catch (Exception e) {
								// A failure here only leaves the result null. The module shortcut
								// then stays unset.
								_tracer.debug("Unable to get LC form GC ", new Object[] {globalConfiguration});
							}
							if(!CharUtil.isNullOrBlank(localConfig)) {
								_tracer.debug("LC computed ", new Object[] {localConfig});
								describeParams = new QueryParams();
								describeParams.setConfigurationUri(localConfig);							
								String projectUrl = ServiceBuddy.getConfigCacheService().findProjectForConfiguration(localConfig);
								describeParams.setProjectContext(projectUrl);
								String componentUrl = ServiceBuddy.getConfigCacheService().getComponent(localConfig);
								describeParams.setComponent(componentUrl);
								this.setModuleUriComputedLC(localConfig);
								this.setModuleUriProjectContext(projectUrl);
			}
		}
		return describeParams;
	}

	String getModuleUriValue() {
		URLDisector requestURL = null;
		try {
			requestURL = new URLDisector(this.getRequest());
		} catch (MalformedURLException e) {
			return null;
		}
		// A value that is not already a resources fronting URL is treated as an id and prefixed,
		// so "_abc" becomes "<resourcesUrl>/_abc".
		String moduleValue = requestURL.getFirstValue("moduleURI");
		if(!RRCConstants.Service.Resources.isFrontingUrl(moduleValue)) 
			moduleValue = RRCConstants.Service.Resources.getFrontingUrl() + "/" + moduleValue;
		return moduleValue;
	}
}
