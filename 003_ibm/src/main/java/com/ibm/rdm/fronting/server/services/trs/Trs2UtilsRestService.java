/*
 * Administrative REST endpoint for TRS maintenance. GET returns method metrics, repository size
 * counts or the status of a tracked maintenance POST. POST runs one maintenance command, chosen by
 * a text prefix of the request body, under an ID that PostTracker tracks from start to finish or
 * failure. Command handlers parse their payload (a bare URL, a JSON array or a JSON object) and
 * look up versions through the configuration service, TrsEnvironment and storage. They then emit
 * TRS change log modification or delete events through Trs2UtilsHelper, and some also patch
 * configuration selections. Handlers report on one shared RMRestResponse through setResponse or
 * publishResource, so a later write replaces an earlier status and reason; refresh commands nest
 * as repository, then project or component, then configuration.
 */
package com.ibm.rdm.fronting.server.services.trs;

import com.google.common.base.Optional;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.vvc.ComponentProjectUris;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.changeevents.handlers.ProjectModificationsEventHandler;
import com.ibm.rdm.fronting.server.core.http.IRestClient;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.RMTrsRestService;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourceCollector;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourcesOSLCHandler;
import com.ibm.rdm.fronting.server.services.trs.internal.configSelections.ConfigSelectionsService;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.SelectionsModification;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.TrsChangeLogUpdates;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.MethodMetric;
import com.ibm.rdm.fronting.server.util.PostTracker;
import com.ibm.rdm.fronting.server.util.RepoCounter;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.fronting.server.util.VersionedMetrics;
import com.ibm.team.jfs.indexing.service.internal.task.Task;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.permission.SecurityHelper;
import com.ibm.team.repository.service.vvc.IVersionInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Trs2UtilsRestService extends RMTrsRestService {
	
    /**
     * Property key under which setResponse returns the post ID that PostTracker tracks for the
     * request.
     */
    private static final String  POST_UUID = "postUUID";

    private static final Log     _logger               = LogFactory
                                               .getLog(Trs2UtilsRestService.class);
	private static final Log     _perfLogger           = PerfLog
                                               .getPerfLogger(Trs2UtilsRestService.class);

	/**
	 * Query parameter that makes doGet return PostTracker's check response, but only when neither
	 * show nor count is given; unlike the other parameter names it is public.
	 */
	public static final String GET_CHECK_STATUS_PARAM = "check";
	/**
	 * Query parameter that selects the method metrics response; any non-blank value counts, and
	 * together with reset=true it clears the metrics after an admin check.
	 */
	private static final String GET_SHOW_METRICS_PARAM = "show";
	//parameter that indicates to get the current count status
	private static final String GET_COUNT_PARAM = "count";
	//value for the above param that sets the cancellation flag
	private static final String GET_COUNT_CANCEL_VALUE = "cancel";
	//parameter that indicates to reset the metrics; to be used with the above 'show' param
	private static final String GET_RESET_METRICS_PARAM = "reset";
	//string that identifies a full repository refresh command
	private static final String POST_REFRESH_REPOSITORY_PREFIX = "repository:";
	//string that identifies a command to refresh all resources in a given project
	private static final String POST_REFRESH_PROJECT_PREFIX = "project:";
	//string that identifies a command to refresh all resources for a given FGC
	private static final String POST_REFRESH_FGC_PREFIX = "component:";
	//string that identifies a command to refresh all versions mapped to a given configuration
	private static final String POST_REFRESH_CONFIG_PREFIX = "allInConfig:";
	//string that identifies a command to refresh certain shape versions versioned resources
	private static final String POST_REFRESH_SHAPES_PREFIX = "shapeVersions:";
	//string that identifies a command to delete all resources at certain versioned URLs
	private static final String POST_DELETE_PREFIX = "delete:";
	//string that identifies a command to re-publish all resources at certain versioned URLs
	private static final String POST_BULK_PREFIX = "bulkRefresh:";
	//lines that identifies a command to repair VDI010s
	private static final String POST_REPAIR_VDI010s = "NEWVDI010s:";
	//lines that identifies a command to repair VDI020s
	private static final String POST_REPAIR_VDI020s = "VDI020s:";

	/**
	 * Body prefix for a JSON array of version URLs to be queued again on the triple and text
	 * indexes.
	 */
	private static final String POST_REINDEX_PREFIX = "reindex:";

	/**
	 * Body prefix for a JSON object with a string "lqe" member and an optional "components" array,
	 * handed to LQEDataValidator.
	 */
	private static final String POST_VALIDATE_LQE_DATA = "validateLQE:";
	
	/**
	 * Identifies this handler as the TRS20Utils service.
	 */
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.TRS20Utils;
	}

	/**
	 * Picks one GET response by parameter priority: show wins over count, count=cancel stops a
	 * running count before reporting, and check is used only when neither show nor count is set.
	 * If all three are blank the request fails with 400. For example, ?check=abc alone skips the
	 * admin check and returns PostTracker's status, while ?count=x&reset=true requires admin
	 * rights and clears the counts before reporting them.
	 */
	public IServiceResponse doGet(RestParams params) {
        URIUtil.ParsedURI requestUrl = params.getURI();
        String show = requestUrl.getFirstParamValue(GET_SHOW_METRICS_PARAM);
        boolean doShowMetrics = !CharUtil.isNullOrBlank(show);
        
        String count = requestUrl.getFirstParamValue(GET_COUNT_PARAM);
        boolean doCountSizes = !CharUtil.isNullOrBlank(count);
        // "cancel" is non-blank, so cancelCount implies doCountSizes, and a cancel request
        // therefore also goes through the admin check below.
        boolean cancelCount = GET_COUNT_CANCEL_VALUE.equals(count);
        
        String check = requestUrl.getFirstParamValue(GET_CHECK_STATUS_PARAM);
        
        if (CharUtil.isNullOrBlank(show) && CharUtil.isNullOrBlank(count) && CharUtil.isNullOrBlank(check))
        	throw RRSException.newBadRequestException("Empty parameter value");
        
    	// Boolean.parseBoolean gives false for null or for anything other than "true" in any case,
    	// so an absent reset parameter never resets anything.
    	String reset = requestUrl.getFirstParamValue(GET_RESET_METRICS_PARAM);
    	
    	// & binds tighter than ||, so this reads (show and reset=true) or count; a plain show or
    	// check request needs no admin rights.
    	boolean verifyAdminAccess = doShowMetrics & Boolean.parseBoolean(reset) ||
    			doCountSizes;

        if (verifyAdminAccess) {
            // The CSRF flag is forced off only around the admin check, and the previous value is
            // put back in finally even when verifyIsJazzAdmin throws.
            Boolean prevValue = SecurityHelper.setCouldBeSCRFAttack(Boolean.FALSE);              
            try {
                TrsHelper.verifyIsJazzAdmin("Jazz Admin permission is required in order to use this service");
            } finally {
                SecurityHelper.setCouldBeSCRFAttack(prevValue);
            }
            // Only one reset runs: with show, count and reset=true all given, the metrics are
            // reset and the counts are not.
            if (doShowMetrics & Boolean.parseBoolean(reset))
            	VersionedMetrics.resetMetrics();
            
            else if (doCountSizes & Boolean.parseBoolean(reset))
            	RepoCounter.resetCounts();
        }
        
		// Only the encoding failure from building a response is mapped to 500 here; other
		// exceptions are not caught by this method.
		try {
    		if (doShowMetrics)
    	        return MethodMetric.prepareMetricsResponse(params);

    		else if (cancelCount) {
    			RepoCounter.cancelCountInProgress();
    			return RepoCounter.prepareCountsResponse(params);
    		}
    		else if (doCountSizes)
    	        return RepoCounter.prepareCountsResponse(params);

    		else
    			return PostTracker.prepareCheckResponse(params);
		} catch (UnsupportedEncodingException e) {
            throw RRSException.newInternalServerErrorException(e.getMessage());
		}
	}
	
	
	/**
	 * Runs one maintenance command per request after an admin check. Once startPost has been
	 * tried, each return path calls failPost or, on success, finishPost. The first matching body
	 * prefix chooses the command, and a body with none is taken as a single versioned URL. An
	 * error a handler writes through setResponse still ends in finishPost and returns the
	 * handler's status. An exception thrown by a handler ends in failPost and a 500 carrying the
	 * exception message.
	 */
	@Override
	public IServiceResponse doPost(RestParams params) {
    	Tracer _tracer = new Tracer(_logger, _perfLogger);

    	TrsHelper.verifyIsJazzAdmin("Jazz Admin permission is required in order to use this service");

    	// A non-blank Referer value serves as the post ID; otherwise a new UUID is generated, and
    	// the log line below shows which case applied.
    	String requestUUID = params.getReferer();
    	String postUUID = CharUtil.isNullOrBlank(requestUUID) ?
    				UUID.generate().getUuidValue() :
    					requestUUID;
    	
    	RMRestResponse response = new RMRestResponse();
    	boolean canStart = true;
    	
    	// startPost returning false and startPost throwing IllegalStateException are handled alike
    	// as a refusal; failPost is still called for the ID before the 406 reply.
    	try {
        	canStart = PostTracker.startPost(postUUID);
    	} catch (IllegalStateException e) {
    		canStart = false;
    	}

    	if (!canStart) {
    		String msg = "Too many maintenance requests running";
    		_tracer.traceError();
        	PostTracker.failPost(postUUID);
        	return setResponse(response, postUUID, 406, Trs2UtilsHelper.msg(postUUID, msg));
    	}

    	_tracer.warn(new StringBuilder("Maintenance TRS POST detected")
    			.append(CharUtil.isNullOrBlank(requestUUID) ? ". Generated ID: " : ": ")
    			.append(postUUID).toString());
    	
    	// A failure to get the stream is only logged here; the null check below turns it into a
    	// 406 and a failed post.
    	InputStream s = null;
    	try {
    		s = params.getStream();
    	} catch (Exception e) {
    		_tracer.error(e.getMessage(), e);
    	}
    	
    	if (s == null) {
    		String msg = "No stream available in the request";
    		_tracer.traceError();
        	PostTracker.failPost(postUUID);
        	return setResponse(response, postUUID, 406, Trs2UtilsHelper.msg(postUUID, msg));
    	}
    		
    	try {
            // The whole body is read into one string before dispatch, and each handler gets that
            // text with its prefix still on and strips the prefix itself.
            String content = StreamUtil.readStream(s);
	    	if (content == null || content.trim().isEmpty()) {
	    		String msg = Trs2UtilsHelper.msg(postUUID, "Empty stream provided in the request");
	    		_tracer.error(msg);
	        	PostTracker.failPost(postUUID);
	    		return setResponse(response, postUUID, 406, msg);
	    	}

	    	// Prefixes are tested in this order and the first match wins; for example
	    	// "component:<url>" goes to refreshAllVersionsForFGC, while a body with no known
	    	// prefix, such as a bare versioned URL, falls through to publishResource with a
	    	// verifying GET first.
	    	if (content.startsWith(POST_REFRESH_REPOSITORY_PREFIX))
	    		refreshAllVersionsInRepository(_tracer, postUUID, response);
	    	else if (content.startsWith(POST_REFRESH_PROJECT_PREFIX))
	    		refreshAllVersionsForProject(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_REFRESH_FGC_PREFIX))
	    		refreshAllVersionsForFGC(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_REFRESH_CONFIG_PREFIX))
	    		refreshAllVersionsForConfiguration(_tracer, postUUID, content, response, true);
	    	else if (content.startsWith(POST_DELETE_PREFIX))
	    		deleteVersionsInArray(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_REFRESH_SHAPES_PREFIX))
	    		refreshTypeVersions(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_REPAIR_VDI020s))
	    		repairVDI020s(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_REPAIR_VDI010s))
	    		newRepairVDI010s(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_REINDEX_PREFIX))
	    		reindexVersions(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_VALIDATE_LQE_DATA))
	    		validateLQEData(_tracer, postUUID, content, response);
	    	else if (content.startsWith(POST_BULK_PREFIX))
	    		refreshVersionsInArray(_tracer, postUUID, content, response);
	    	else //treat as a single URL
	    		publishResource(_tracer, postUUID, content, response, true);
	    	
    		// Also reached when a handler reported 4xx or 206 through setResponse, so PostTracker
    		// records such posts as finished, not failed.
    		PostTracker.finishPost(postUUID);
	    	_tracer.warn(new StringBuilder("Maintenance TRS POST finished: ")
	    	.append(postUUID).toString());
            
	        return response;
    	}
    	catch (Exception e) {
    		_tracer.error(e.getMessage(), e);
    		_tracer.traceError();
        	_tracer.error(new StringBuilder("Maintenance TRS POST FAILED: ")
        			.append(postUUID).toString());
    		PostTracker.failPost(postUUID);
        	// The response may already hold a status and reason from partial work; setResponse
        	// overwrites status, reason and body with the 500 and the exception message.
        	return setResponse(response, postUUID, HttpURLConnection.HTTP_INTERNAL_ERROR, e.getMessage());
    	} 
	}

	/**
	 * Checks the JSON input and hands the LQE URL and component set to LQEDataValidator, which
	 * writes its result into the response. Input errors give 406 and no validation is run. If the
	 * validator throws, its own tracer records the error first and the exception is then rethrown,
	 * so doPost answers 500.
	 */
	private static void validateLQEData(Tracer _tracer, String postUUID, String content, RMRestResponse response) throws Exception {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class,
				"validateLQEData");
		_tracer.call(_source, postUUID, content, response);
		
		// Content without the prefix is used as it is.
		String jsonInput = content;
		if (content.startsWith(POST_VALIDATE_LQE_DATA))
			jsonInput = content.substring(POST_VALIDATE_LQE_DATA.length());
		
		if (jsonInput.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No data was provided in the request");
			_tracer.error(msg);
			setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
			_tracer.endCall(_source);
			return;
		}
		
		StringReader sr = new StringReader(jsonInput);
		JSONObject inputJSON = null;
		
		try {
			inputJSON = JSONObject.parse(sr);
		} catch (IOException e) {
			String msg = new StringBuilder("Invalid request format: ").append(e.getMessage()).toString();
			_tracer.error(msg);
			setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
			_tracer.endCall(_source);
			return;
		}
		
		Object lqeURL = inputJSON.get("lqe");
		// A missing "lqe" member gives null, which fails the instanceof test and is reported as
		// "Invalid LQE URL format: null".
		if (!(lqeURL instanceof String)) {
			String msg = new StringBuilder("Invalid LQE URL format: ").append(lqeURL).toString();
			_tracer.error(msg);
			setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
			_tracer.endCall(_source);
			return;
		}
		String lqeFrontingURL = (String)lqeURL;
		
		Object components = inputJSON.get("components");
		Object[] targets = null;
		Set<String> componentURLs = null;
		// When "components" is absent or not an array, componentURLs stays null and is passed as
		// null to validateData; a single non-string entry rejects the whole request with 406.
		if (components instanceof JSONArray) {
			targets = ((JSONArray)components).toArray();
			componentURLs = new HashSet<>(targets.length);
			for (Object target : targets) {
				if (target instanceof String) {
					componentURLs.add((String)target);
					continue;
				}
				
				String msg = new StringBuilder("Cannot read the provided components: ").append(components).toString();
				_tracer.error(msg);
				setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
				_tracer.endCall(_source);
				return;
			}
		}
		
		LQEDataValidator validator = null;
		try {
			validator = new LQEDataValidator(postUUID, lqeFrontingURL);
			validator.validateData(componentURLs, response);
		}
		catch (Exception ex) {
			if (validator != null) {
				Tracer vTracer = validator.getTracer();
				if (vTracer != null)
					vTracer.traceError();
			}
			throw ex;
		}
		
		_tracer.endCall(_source);
	}

	/**
	 * Reconciles VVC type concepts with their type versions
	 * 
	 * @param _tracer tracing utility
	 * @param postUUID request UUID
	 * @param content the request's content
	 * @param response the service's response to the request
	 */
	private static void refreshTypeVersions(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class,
				"refreshTypeVersions");
		_tracer.call(_source, postUUID, content, response);

		// After the prefix comes a JSON array of objects, each with a required string "versionURL"
		// and optional "conceptURL" and "projectURL". An entry of the wrong shape stops the loop
		// with 400, but entries before it have already been published.
		String urlArray = content;
		if (content.startsWith(POST_REFRESH_SHAPES_PREFIX))
			urlArray = content.substring(POST_REFRESH_SHAPES_PREFIX.length());
		 
		if (urlArray.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No url was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return;
		}
		
		JSONArray urls = null;
		try {
			urls = JSONArray.parse(new StringReader(urlArray));
		} catch (IOException e) {
			String msg = Trs2UtilsHelper.msg(postUUID, "Unable to parse the request URLs array");
			_tracer.error(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
	    	_tracer.endCall(_source);
	    	return;
		}

		if (urls == null || urls.isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No URLs to refresh in TRS");
			_tracer.warn(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_FOUND, msg);
	    	_tracer.endCall(_source);
	    	return;
		}
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Processing the type versions"));
		
		// For each entry, the type version is read from storage. The project comes from the input,
		// then from the storage context, then from a lookup by concept. The concept comes from
		// conceptURL or from findTypeResource. An exception is logged for that entry only, and the
		// loop goes on to the next.
		for (Object typeVersionInfo : urls.toArray()) {
			if (!(typeVersionInfo instanceof JSONObject)) {
				String msg = Trs2UtilsHelper.msg(postUUID,
						new StringBuilder("Unexpected input format; expected JSONObjects in the array but got ")
						.append(typeVersionInfo.toString())
						.toString());
				_tracer.error(msg);
		    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
		    	_tracer.endCall(_source);
		    	return;
			}
			
			JSONObject infoJSON = (JSONObject)typeVersionInfo;
			
			Object typeVersionObject = infoJSON.get("versionURL");
			if (!(typeVersionObject instanceof String)) {
				String msg = Trs2UtilsHelper.msg(postUUID,
						new StringBuilder("Unexpected input format; String expected but got something else for ")
						.append(typeVersionObject.toString())
						.toString());
				_tracer.error(msg);
		    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
		    	_tracer.endCall(_source);
		    	return;				
			}
			String typeVersionURL = (String)typeVersionObject;

			Object conceptObject = infoJSON.get("conceptURL");
			String conceptURL = null;
			if (conceptObject instanceof String)
				conceptURL = (String)conceptObject;

			Object projectObject = infoJSON.get("projectURL");
			String projectUrl = null;
			if (projectObject instanceof String)
				projectUrl = (String)projectObject;
			
			try {
				//retrieve the actual type
				StorageParams sParams = new StorageParams(); 
				_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Version storage retrieve"), sParams);
				sParams.setURI(typeVersionURL);
				sParams.setPreauthorizedUser();
				IServiceResponse reply = IStorageService.RETRIEVE.create(sParams).execute();

				// The storage project context is used only when the input gave no project.
				if (CharUtil.isNullOrBlank(projectUrl))
					projectUrl = reply.getProjectContext();
					
				_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Obtaining type RDF model"));
				Model typeModel = (Model)reply.getAdapter(Model.class);

				_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Obtaining the type concept"));
				
				// With no conceptURL, findTypeResource picks the first object type, attribute
				// definition, attribute type or link type in the model, in that order.
				Resource concept = CharUtil.isNullOrBlank(conceptURL) ? findTypeResource(typeModel)
																	  : typeModel.getResource(conceptURL);
				// Model.getResource returns a resource for any URI, so a null here can come only
				// from findTypeResource finding none of the four types.
				if (concept == null)
					_tracer.error(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("Not a type? Could not identify the type resource for ")
							.append(typeVersionURL).toString()));
				else {
					// Object types are republished once for each configuration that maps this
					// exact version; any other kind of type takes the else branch and is published
					// at one URL.
					if (RRMType.ObjectType.getURI().equals(concept.getProperty(RDF.type).getResource().getURI())) //process the configurations
					{
						conceptURL = concept.getURI();
							
						if (CharUtil.isNullOrBlank(projectUrl)) {
							_logger.warn(Trs2UtilsHelper.msg(postUUID, "No project information in the input or obtained from storage. Trying to fing it..."));
							projectUrl = TrsEnvironment.instance().getProjectForResource(conceptURL);
							if (CharUtil.isNullOrBlank(projectUrl)) {
								_tracer.error(Trs2UtilsHelper.msg(postUUID,
										new StringBuilder("No project information could be obtained for ")
										.append(typeVersionURL).toString()));
								// Without a project there are no configurations to check, so this
								// entry is dropped and the loop goes on.
								continue;
							}
						}
						if (!TrsEnvironment.instance().isValidProject(projectUrl)) {
							_logger.warn(Trs2UtilsHelper.msg(postUUID,
									new StringBuilder("Project is archived, no point in trying to repair the versioned resource. Skipping ")
									.append(projectUrl).toString()));
						}
						
						//map the type to all affected configuration mappings
						Collection<String> configurations =
							Trs2UtilsHelper.getConfigService().findConfigurationsForProject_ComponentAware(projectUrl, true, true, false);
						
						// Collects the configurations whose republish succeeded, so each gets one
						// invalidateTypeSystems call after the loop instead of one per publish.
						Set<String> affectedConfigurations = new HashSet<>();
						
						for (String configurationURL : configurations) {
							if (TrsEnvironment.instance().isConfigurationArchived(configurationURL)) {
								_tracer.debug(Trs2UtilsHelper.msg(postUUID,
										new StringBuilder("Skipping archived configuration ")
										.append(configurationURL).toString()));
								continue;
							}
							
				    		// Baselines of projects not opted in to configuration management are
				    		// skipped with a warning; streams of such projects are still
				    		// processed.
				    		if (trsEnv.isBaseline(configurationURL) 
				    				&& !TrsEnvironment.isProjectOptedIn(projectUrl)) {
				    			String msg = Trs2UtilsHelper.msg(postUUID, 
				    					new StringBuilder("Baseline ").append(configurationURL)
				    					.append(" belongs to a project with no Configuration Management capabilities")
						    			.toString());
				    			_tracer.warn(msg);
				    			continue;
				    		}

					    	CoreParams coreParams = new CoreParams();
					    	coreParams.setConceptUri(conceptURL)
					    	.setConfigurationUri(configurationURL)
					    	.setPreauthorizedUser();
					    	// Gets the type's version as mapped in this configuration. Only
					    	// configurations where it equals the requested version URL are
					    	// republished, so one that selects another version of the type is left
					    	// alone.
					    	String version = Trs2UtilsHelper.getConfigService().getVersion(coreParams);

				    		if (typeVersionURL.equals(version)) {
					    		// The configuration is passed to
					    		// typeToVersionedConfigurationBasedShape without its fronting URL
					    		// prefix.
					    		String configurationFragment = trsEnv.removeRmFrontingUrl(configurationURL);
					    		String targetURL = TrsCommonHelper.typeToVersionedConfigurationBasedShape(conceptURL, configurationFragment);
				    			
					    		// Called without the verifying GET, so a false return means only a
					    		// non-http or unrecognized URL, and that configuration is kept out
					    		// of the invalidation set.
					    		if (publishResource(_tracer, postUUID, targetURL, response, false)) {
				    				affectedConfigurations.add(configurationURL);
					    		}
				    		}
			    		}
						
						//invalidate the type systems for the affected configurations
						for (String affectedConfiguration : affectedConfigurations)
							Trs2UtilsHelper.getTSProvider().invalidateTypeSystems(affectedConfiguration);
					}
					else { //process the concept; TODO: consider checking for whether it is an attribute?
						// Non-object types are republished at one versioned shape URL derived from
						// the type version alone, with no work per configuration.
						String versionedURL = TrsCommonHelper.typeVersionToVersionedShape(typeVersionURL);
						publishResource(_tracer, postUUID, versionedURL, response, false);
					}
				}
			} catch (Exception ex) {
				_tracer.error(Trs2UtilsHelper.msg(postUUID,
						new StringBuilder(String.valueOf(ex.getMessage()))
						.append(" exception while processing ")
						.append(typeVersionURL)
						.toString()));
			}
		}
		
		_tracer.endCall(_source);
	}

	/**
	 * Returns the first resource typed ObjectType, or else AttributeDefinition, AttributeType or
	 * LinkType, each type tried only when the ones before found nothing. With several resources of
	 * the winning type, the one the iterator gives first is returned; with none of the four types,
	 * the result is null.
	 */
	private static Resource findTypeResource(Model model) {
		ResIterator it = model.listResourcesWithProperty(RDF.type, RRMType.ObjectType);
		if (it.hasNext())
			return it.next();
		
		it = model.listResourcesWithProperty(RDF.type, RRMType.AttributeDefinition);
		if (it.hasNext())
			return it.next();
		
		it = model.listResourcesWithProperty(RDF.type, RRMType.AttributeType);
		if (it.hasNext())
			return it.next();
		
		it = model.listResourcesWithProperty(RDF.type, RRMType.LinkType);
		if (it.hasNext())
			return it.next();
		
		return null;
	}

	/**
	 * Queues an index update for each listed version URL by turning it into a "storage/<storage
	 * name>/<version id>" URI and requesting one Task on both the triple index and the text index.
	 * A URL that is outside the fronting URL, has no known storage name or throws is logged and
	 * marks the reply 206. The remaining URLs are still processed, and a clean run answers 200.
	 */
	private void reindexVersions(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
		final String _source = Tracer.getSource(this, "reindexVersions");
		_tracer.call(_source, postUUID, content, response);

		String urlArray = content;
		if (content.startsWith(POST_REINDEX_PREFIX))
			urlArray = content.substring(POST_REINDEX_PREFIX.length());
		 
		if (urlArray.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No url was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return;
		}
		
		JSONArray urls = null;
		try {
			urls = JSONArray.parse(new StringReader(urlArray));
		} catch (IOException e) {
			String msg = Trs2UtilsHelper.msg(postUUID, "Unable to parse the request URLs array");
			_tracer.error(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
	    	_tracer.endCall(_source);
	    	return;
		}

		if (urls == null || urls.isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No URLs to delete");
			_tracer.warn(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_FOUND, msg);
	    	_tracer.endCall(_source);
	    	return;
		}
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Preparing the list of specified versions"));
		String[] versionsToReindex = Trs2UtilsHelper.toStringArray(_tracer, urls.toArray());
		
		boolean problems = false;
		for (String versionToReindex : versionsToReindex) {
			_tracer.debug(Trs2UtilsHelper.msg(postUUID,
					new StringBuilder("Preparing version ").append(versionToReindex).toString()));
			// msg names the step in progress, so the catch below logs, for example, "Exception ...
			// while getting version id for <url>".
			String msg = "";
			try {
				if (!versionToReindex.startsWith(Config.getInstance().getRDMFrontSideURL())){
					_tracer.error(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder(versionToReindex)
							.append(" does not start with the expected ")
							.append(Config.getInstance().getRDMFrontSideURL())
							.toString()));
					problems = true;
				}
				else {
					msg = new StringBuilder("parsing ").append(versionToReindex).toString();
					// The parsed result is not kept; if URIUtil.parse throws, the catch reports
					// the failure under the "parsing" step.
					URIUtil.parse(versionToReindex);

					msg = new StringBuilder("getting storage mapping info for ").append(versionToReindex).toString();
					// The storage name depends only on which service path the URL holds; a URL
					// matching none of them gives blank and is skipped as a problem.
					String storageName = getStorageName(versionToReindex);
					if (CharUtil.isNullOrBlank(storageName)) {
						_tracer.error(Trs2UtilsHelper.msg(postUUID, 
								new StringBuilder("Could not identify the storage name for ")
								.append(versionToReindex)
								.toString()));
						problems = true;
						continue;
					}

					msg = new StringBuilder("getting version id for ").append(versionToReindex).toString();
					String resourceId = getVersionId(_tracer, versionToReindex);
					String storageURI = new StringBuilder("storage")
									.append("/")
									.append(storageName)
									.append("/")
									.append(resourceId)
									.toString();

					long now = System.currentTimeMillis();

					msg = "creating indexing task";
					// Both indexes receive the same Task instance, stamped with the current time
					// in milliseconds.
					Task thisTask = Task.newIndexUpdate(storageURI,now);

					msg = "requesting index updates";
					Trs2UtilsHelper.INSTANCE.getTripleIndex().request(thisTask);

					Trs2UtilsHelper.INSTANCE.getTextIndex().request(thisTask);
				}
			} catch (Exception ex) {
				problems = true;
				_tracer.warn(Trs2UtilsHelper.msg(postUUID, 
						new StringBuilder("Exception ").append(ex.getMessage()).append(" while ")
						.append(msg)
						.toString()));
			}
		}
		
		if (problems)
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_PARTIAL, Trs2UtilsHelper.msg(postUUID, "Some problems were encountered; check the server logs"));
		else
			setResponse(response, postUUID, HttpURLConnection.HTTP_OK, Trs2UtilsHelper.msg(postUUID, "Reindex post OK"));
		
    	_tracer.endCall(_source);
	}

	/**
	 * Returns the storage id for a version URL. For link and resource URLs this is the last path
	 * segment; for a "/typeversion" URL it is the last segment before that suffix; for a versioned
	 * shape it is the slug of the type version mapped in that shape's configuration. Any other URL
	 * gives null.
	 */
	private String getVersionId(Tracer _tracer, String versionURL) {
		final String _source = Tracer.getSource(this, "getVersionId");
		_tracer.call(_source, versionURL);
		
		// The tests run in order: link and resource paths first, then the "/typeversion" suffix,
		// then versioned shapes, then plain type URLs. A URL that matches more than one test takes
		// the earliest.
		String frontingURL = Config.getInstance().getRDMFrontSideURL();
		if (versionURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedLinks) ||
				versionURL.startsWith(frontingURL + TrsCommonHelper.SERVICE_PATH_Links) ||
				versionURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedResources) ||
				versionURL.startsWith(frontingURL + TrsCommonHelper.SERVICE_PATH_Resources))
			return Trs2UtilsHelper.getSlug(versionURL);

		else if (versionURL.endsWith("/typeversion")) {
			// The suffix must have something before it; for example the bare string "/typeversion"
			// gives index 0 and the method returns null.
			int idx = versionURL.lastIndexOf("/typeversion");
			if (idx < 1) {
				_tracer.endCall(_source);
				return null;
			}
			
			String strippedFragment = versionURL.substring(0, idx);
			return Trs2UtilsHelper.getSlug(strippedFragment);
		}

		//https://localhost/rm/versioned_shapes/com.ibm.rdm.domain/symbols/AWS EC2/source/slug
		else if (versionURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes)) {
			// Everything before the configuration segment is the shape path, which becomes the
			// type concept URL once the versioned shapes path is swapped for the types path;
			// everything after the segment is the configuration fragment.
			int idx = versionURL.indexOf(TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration);
			if (idx < 1) {
				_tracer.endCall(_source);
				return null;
			}
			
			String objTypeConceptURL = versionURL.substring(0, idx);
			objTypeConceptURL = objTypeConceptURL.replace(TrsCommonHelper.SERVICE_PATH_VersionedShapes, TrsCommonHelper.SERVICE_PATH_Types);
			String configurationFragment = versionURL.substring(idx + TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration.length());
			if (CharUtil.isNullOrBlank(configurationFragment)) {
				_tracer.endCall(_source);
				return null;
			}
			
			//construct the configuration url using the rm fronting url
			String configurationURL = Config.getInstance().getRDMFrontSideURL();
			// A slash is added only when the fronting URL lacks a trailing one; the fragment is
			// then appended as it is.
			if (!configurationURL.endsWith("/"))
				configurationURL = new StringBuilder(configurationURL).append("/").toString();
			configurationURL = new StringBuilder(configurationURL).append(configurationFragment).toString();
			
			List<String> typeConcepts = new ArrayList<String>(1);
			typeConcepts.add(objTypeConceptURL);
	    	// A lookup of one concept; if the concept has no mapped version in that configuration,
	    	// the get below returns null and so does this method.
	    	Map<String,IVersionInfo> typeVersions = mapConceptsToVersions(_tracer, configurationURL, typeConcepts);

			IVersionInfo typeVersion = typeVersions.get(objTypeConceptURL);
			if (typeVersion == null) {
				_tracer.endCall(_source);
				return null;
			}
			
			String slug = Trs2UtilsHelper.getSlug(typeVersion.getVersion());
			_tracer.endCall(_source);
			return slug;
		}
		
		else if (versionURL.startsWith(frontingURL + TrsCommonHelper.SERVICE_PATH_Types))
			return Trs2UtilsHelper.getSlug(versionURL);
		
		//do nothing for now
		else {
			_tracer.endCall(_source);
			return null;
		}
	}
	
	/**
	 * Traced wrapper around the configuration service's bulk lookup of concept versions in one
	 * configuration; callers treat a concept missing from the returned map as having no mapped
	 * version.
	 */
	private static Map<String,IVersionInfo> mapConceptsToVersions(Tracer _tracer, String configurationURL,
			Collection<String> conceptURLs) {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class, "mapConceptsToVersions");
		_tracer.call(_source, configurationURL, conceptURLs);
    	Map<String,IVersionInfo> map = Trs2UtilsHelper.getConfigService().getVersionsForConcepts(configurationURL, conceptURLs);
		_tracer.endCall(_source);
    	return map;
	}

	/**
	 * Maps a URL to the storage name of the Links, Resources or Types service, testing link paths
	 * before resource paths before shape and type paths. A blank or unmatched URL gives null,
	 * which reindexVersions counts as a problem.
	 */
	private static String getStorageName(String versionedURL) {
		if (CharUtil.isNullOrBlank(versionedURL)) 
			return null;
		
		String frontingURL = Config.getInstance().getRDMFrontSideURL();
		if (versionedURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedLinks) ||
				versionedURL.startsWith(frontingURL + TrsCommonHelper.SERVICE_PATH_Links))
			return RRCConstants.Service.Links.getStorageName();

		else if (versionedURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedResources) ||
				versionedURL.startsWith(frontingURL + TrsCommonHelper.SERVICE_PATH_Resources))
			return RRCConstants.Service.Resources.getStorageName();

		else if (versionedURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes) ||
				versionedURL.startsWith(frontingURL + TrsCommonHelper.SERVICE_PATH_Types))
			return RRCConstants.Service.Types.getStorageName();

		//do nothing for now
		else
			return null;
	}

	/**
	 * Holds one concept URL and one version URL of that concept;
	 * correctAndPublishVDI10sInConfiguration reads the two fields directly.
	 */
	private static class MappedPair {
		private String conceptURL;
		private String versionURL;
		
		public MappedPair(String conceptURL, String versionURL) {
			this.conceptURL = conceptURL;
			this.versionURL = versionURL;
		}
	}
	
	/**
	 * Input is a JSON array of objects with "versionURL", "conceptURL" and optional "projectURL".
	 * First, each binding version's model is read from storage to find the core concept it points
	 * to through boundArtifact. Then, for each project and each non-archived configuration, the
	 * binding's and the core's mapped versions are looked up and the combined "<versioned
	 * binding>/core/<core slug>" URL is published. The configuration selection is patched from the
	 * input URL to that URL, and TRS deletes are published last for the input URLs. Returns true
	 * when problems occurred, answering 206 then and 200 otherwise.
	 */
	private boolean repairVDI020s(Tracer _tracer, String postUUID, String content, RMRestResponse response)
			throws UnsupportedEncodingException {
		final String _source = Tracer.getSource(this, "repairVDI020s");
		_tracer.call(_source, postUUID, content, response);

		String bindingInfoArray = content;
		if (content.startsWith(POST_REPAIR_VDI020s))
			bindingInfoArray = content.substring(POST_REPAIR_VDI020s.length());
		 
		if (bindingInfoArray.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No data was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Parsing the repair input"));
		
		JSONArray versionedMappings = null;
		try {
			versionedMappings = JSONArray.parse(new StringReader(bindingInfoArray));
		} catch (IOException e) {
			String msg = Trs2UtilsHelper.msg(postUUID, "Unable to parse the request URLs array");
			_tracer.error(msg, bindingInfoArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}

		Object[] versionedTriples = versionedMappings.toArray();
		
		_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Gathering the versioned concept project triples"));
		Map<String,String> versionedToConceptMap = new HashMap<String, String>();
		Map<String,String> conceptToVersionedMap = new HashMap<String, String>();
		Map<String,String> versionedToProjectMap = new HashMap<String, String>();
		
		// Malformed entries are logged and skipped rather than failing the request. A conceptURL
		// that repeats keeps only its last versionURL in conceptToVersionedMap, while every
		// versionURL stays a key of versionedToConceptMap.
		for (Object versionedTriple : versionedTriples) {
			if (versionedTriple instanceof JSONObject) {
				JSONObject tripleObject = (JSONObject)versionedTriple;
				
				Object versionedObject = tripleObject.get("versionURL");
				if (versionedObject instanceof String) {
					String versionedUrl = (String)versionedObject;
					
					Object conceptObject = tripleObject.get("conceptURL");
					if (conceptObject instanceof String) {
						String conceptUrl = (String)conceptObject;
						versionedToConceptMap.put(versionedUrl, conceptUrl);
						conceptToVersionedMap.put(conceptUrl, versionedUrl);
						
						Object projectObject = tripleObject.get("projectURL");
						if (projectObject instanceof String) {
							String projectUrl = (String)projectObject;
							versionedToProjectMap.put(versionedUrl, projectUrl);
						}
						else
							_logger.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Unable to get project info for ").append(versionedUrl).toString()));
					}
					else {
						_logger.error(Trs2UtilsHelper.msg(postUUID,
								new StringBuilder("Bad input format! Cannot get the concept URL for ")
								.append(versionedUrl).toString()));
					}
				}
				else {
					_logger.error(Trs2UtilsHelper.msg(postUUID, "Bad input format! Cannot get the versioned URL"));
				}
			}
			else {
				_logger.error(Trs2UtilsHelper.msg(postUUID, "Bad input format! Array does not contain JSON objects"));
			}
		}
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Retrieving information about the affected versions"));
		
		HashMap<String,String> bindingConceptToCoreConceptMap = new HashMap<String, String>(); 
		Map<String,Set<String>> projectToConcepts = new HashMap<String, Set<String>>();
		for (String versionedURL : versionedToConceptMap.keySet()) {
			//retrieve the version
			StorageParams sParams = new StorageParams();
			// A versioned URL that already carries "/core/<slug>" is cut back to what comes before
			// it, so ".../X/core/Y" becomes ".../X", and that is mapped to its resources URL for
			// retrieval from storage.
			int coreIdx = versionedURL.indexOf("/core/");
			String versionStorageURI = versionedURL;
			if (coreIdx > 0)
				versionStorageURI = versionedURL.substring(0,  coreIdx);

			versionStorageURI = VersionedResourcesOSLCHandler.versionedToResources(versionStorageURI);
			
			sParams.setURI(versionStorageURI);
			sParams.setPreauthorizedUser();
			
			_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Version storage retrieve"), sParams);
			IServiceResponse reply = IStorageService.RETRIEVE.create(sParams).execute();
			// Project lookup order: storage context first, then the input projectURL, then a
			// TrsEnvironment lookup by concept; when all three are blank the entry is skipped.
			String projectUrl = reply.getProjectContext();
			
			String conceptURL = versionedToConceptMap.get(versionedURL);
			if (CharUtil.isNullOrBlank(projectUrl)) {
				projectUrl = versionedToProjectMap.get(versionedURL);
				if (CharUtil.isNullOrBlank(projectUrl)) {
					_logger.warn(Trs2UtilsHelper.msg(postUUID, "No project information in the input or obtained from storage. Trying to fing it..."));
					projectUrl = TrsEnvironment.instance().getProjectForResource(conceptURL);
					if (CharUtil.isNullOrBlank(projectUrl)) {
						_tracer.error(Trs2UtilsHelper.msg(postUUID,
								new StringBuilder("No project information could be obtained for ")
								.append(versionedURL).toString()));
						continue;
					}
				}
			}
			if (!TrsEnvironment.instance().isValidProject(projectUrl)) {
				_logger.warn(Trs2UtilsHelper.msg(postUUID,
						new StringBuilder("Project is archived, no point in trying to repair the versioned resource. Skipping ")
						.append(projectUrl).toString()));
			}

			//map project to concept
			Set<String> concepts = projectToConcepts.get(projectUrl);
			if (concepts == null) {
				concepts = new HashSet<String>();
				projectToConcepts.put(projectUrl, concepts);
			}
			concepts.add(conceptURL);
			
			//get the version and map concept to its core concepts
			Model storageModel = null;
			try {
				_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Get version model"), versionedURL);
				storageModel = (Model)reply.getAdapter(Model.class);
			}
			catch (Exception e) {
				_tracer.error(Trs2UtilsHelper.msg(postUUID,
						new StringBuilder("Could not obtain the binding version storage model for ")
						.append(versionStorageURI)
						.toString()));
				continue;
			}
			
			Resource binding = storageModel.getResource(conceptURL);
			if (binding == null) {
				_tracer.error(Trs2UtilsHelper.msg(postUUID,
						new StringBuilder(versionedURL)
						.append(": Concept resource not found for ")
						.append(conceptURL).toString()));
				continue;
			}
			// A concept with no boundArtifact statement, including one absent from the retrieved
			// model, is not treated as a binding and is left out of the core map.
			Statement s = binding.getProperty(RRMModules.boundArtifact);
			if (s == null) {
				_tracer.error(Trs2UtilsHelper.msg(postUUID,
						new StringBuilder(String.valueOf(versionStorageURI))
						.append(" is not a binding according to its model")
						.toString()));
				continue;
			}
			String coreConceptURL = s.getResource().getURI();
			// This binding-to-core map lets the second phase find each binding's core and look up
			// the core's version in every configuration.
			bindingConceptToCoreConceptMap.put(conceptURL, coreConceptURL);
		}
		
		//next, get the bindings' mapped versions
		boolean problems = false;
		
		Set<String> projects = projectToConcepts.keySet();
		Set<String> toBeDeletedFromTRS = new HashSet<String>();
		
		// Second phase: the configurations come from the component-aware project query, and
		// archived ones are skipped before any lookup.
		for (String projectURL : projects) {
			_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Repairing project ").append(projectURL).toString()));
			Collection<String> configurations = Trs2UtilsHelper.getConfigService()
					.findConfigurationsForProject_ComponentAware(projectURL, true, true, false);
			
			for (String configurationURL : configurations) {
				if (TrsEnvironment.instance().isConfigurationArchived(configurationURL)) {
					_tracer.warn(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("Skipping archived configuration ")
							.append(configurationURL).toString()));
					continue;
				}
				
				Collection<String> conceptUris = projectToConcepts.get(projectURL);
				_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Getting mapped binding versions for ").append(configurationURL).toString()));
		    	Map<String,IVersionInfo> versionsInfo = mapConceptsToVersions(_tracer, configurationURL, conceptUris);
		    	
		    	Set<String> coreConceptsForProject = new HashSet<String>();
		    	// Only the cores of this project's binding concepts are looked up, so one bulk
		    	// call per configuration covers them all.
		    	for (String conceptUri : conceptUris) {
		    		coreConceptsForProject.add(bindingConceptToCoreConceptMap.get(conceptUri));
		    	}
		    	
				_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Getting mapped core versions for ").append(configurationURL).toString()));
		    	Map<String,IVersionInfo> coreVersionsInfo = mapConceptsToVersions(_tracer, configurationURL, coreConceptsForProject);
		    	
		    	_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Publishing the new versioned URLs"));
		    	// For example, a binding concept mapped to version V whose core is mapped to
		    	// version C in this configuration yields resourceVersionToVersionedUri(V) +
		    	// "/core/" + the slug of C.
		    	for (String conceptURL : versionsInfo.keySet()) {
		    		String versionURL = versionsInfo.get(conceptURL).getVersion();
		    		StringBuilder newVersionedURL = new StringBuilder(TrsCommonHelper.resourceVersionToVersionedUri(versionURL));
		    		newVersionedURL.append("/core/");
		    		
		    		String coreConcept = bindingConceptToCoreConceptMap.get(conceptURL);
		    		if (CharUtil.isNullOrBlank(coreConcept)) {
		    			_tracer.error(Trs2UtilsHelper.msg(postUUID, 
		    					new StringBuilder("Skipping... No core found for ")
		    					.append(conceptURL).toString()));
		    			continue;
		    		}
		    		
		    		IVersionInfo mappedVersion = coreVersionsInfo.get(coreConcept);
		    		
		    		if (mappedVersion == null) {
		    			_tracer.error(Trs2UtilsHelper.msg(postUUID, 
		    					new StringBuilder("Skipping... No core version mapped for ")
		    					.append(conceptURL).toString()));
		    			continue;
		    		}
		    		String coreVersionURL = mappedVersion.getVersion();
		    		newVersionedURL.append(Trs2UtilsHelper.getSlug(coreVersionURL));
		    		
		    		// msg is set before each step, so the catch logs whether the publish or the
		    		// selection patch failed, and processing continues with the next concept.
		    		String msg = "";
		    		try {
			    		//publish the resource
		    			msg = Trs2UtilsHelper.msg(postUUID, new StringBuilder("Could not publish ").append(newVersionedURL.toString()).toString());
			    		publishResource(_tracer, postUUID, newVersionedURL.toString(), response, false);
			    		//repair the selection Delta
		    			msg = Trs2UtilsHelper.msg(postUUID, new StringBuilder("Could not repair selection for ").append(configurationURL).toString());
			    		// The URL replaced in the selection is the one from the input, and it is
			    		// queued for deletion only once however many configurations are patched.
			    		String versionedURL = conceptToVersionedMap.get(conceptURL);
			    		patchSelection(_tracer, configurationURL, versionedURL, newVersionedURL.toString());
			    		if (!toBeDeletedFromTRS.contains(versionedURL))
			    			toBeDeletedFromTRS.add(versionedURL); //publish TRS delete for the published flat URL
		    		} catch (Exception e) {
		    			problems = true;
		    			_tracer.error(msg);
		    		}
		    	}
			}
		}
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Publishing the delete events for the repaired URLs"));
		// The deletes go out only after all publishes and patches; a false return from
		// publishTRSDeleteEvents also counts as a problem.
		problems |= !Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(toBeDeletedFromTRS.toArray(new String[0]));
						
		if (problems)
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_PARTIAL, Trs2UtilsHelper.msg(postUUID, "Problems encountered while repairing VDI020s; check the server logs"));
		else
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_OK, Trs2UtilsHelper.msg(postUUID, "VDI020s corrections posted"));
		
    	_tracer.endCall(_source);
    	return problems;
	}

	/**
	 * Input is a JSON object with a string "configurationURL" and a "mappedPairs" array of objects
	 * with "conceptURL" and "versionURL". Pairs that are not objects are skipped silently, but a
	 * pair with a non-string member rejects the request with 400 before any repair. The repair
	 * itself is delegated, and when the delegate returns false, meaning it wrote no 206, this
	 * method answers 200 and returns that flag.
	 */
	private boolean newRepairVDI010s(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
		final String _source = Tracer.getSource(this, "newRepairVDI010s");
		_tracer.call(_source, postUUID, content, response);

		String configurationAndMappingsJSON = content;
		if (content.startsWith(POST_REPAIR_VDI010s))
			configurationAndMappingsJSON = content.substring(POST_REPAIR_VDI010s.length());
		 
		if (configurationAndMappingsJSON.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No data was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		//retrieve the configuration URL
		String targetConfigurationURL = null;
		JSONArray configurationPairs = null;
		
		try {
			// Parse failures and wrong member types both answer 400 before any storage access.
			JSONObject configurationJSON = JSONObject.parse(new StringReader(configurationAndMappingsJSON));
			Object targetConfiguration = configurationJSON.get("configurationURL");
			if (targetConfiguration instanceof String)
				targetConfigurationURL = (String)targetConfiguration;
			else {
				String msg = Trs2UtilsHelper.msg(postUUID, "Unexpected format for configuration member; URL expected");
				_tracer.error(msg, configurationAndMappingsJSON);
		    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
		    	_tracer.endCall(_source);
		    	return false;
			}
			Object pairsJSON  = configurationJSON.get("mappedPairs");
			if (pairsJSON instanceof JSONArray)
				configurationPairs = (JSONArray)pairsJSON;
			else {
				String msg = Trs2UtilsHelper.msg(postUUID, "Unexpected format for mappedPairs member; array expected");
				_tracer.error(msg, configurationAndMappingsJSON);
		    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
		    	_tracer.endCall(_source);
		    	return false;
			}			
		} catch (IOException e) {
			String msg = Trs2UtilsHelper.msg(postUUID, "Unable to parse the request URLs array");
			_tracer.error(msg, configurationAndMappingsJSON);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		//process the pairs JSONArray
		Object[] pairs = configurationPairs.toArray();

		List<MappedPair> mappings = new ArrayList<MappedPair>(pairs.length);
		_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Gathering the mappings from bindings"));
		
		for (Object pair : pairs) {
			if (pair instanceof JSONObject) {
				JSONObject pairJSON = (JSONObject)pair;
				Object concept = pairJSON.get("conceptURL");
				Object version = pairJSON.get("versionURL");
				if (!(concept instanceof String)) {
					String msg = Trs2UtilsHelper.msg(postUUID, "Unexpected format for concept");
					_tracer.error(msg, configurationAndMappingsJSON);
			    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
			    	_tracer.endCall(_source);
			    	return false;
				}
				if (!(version instanceof String)) {
					String msg = Trs2UtilsHelper.msg(postUUID, "Unexpected format for version");
					_tracer.error(msg, configurationAndMappingsJSON);
			    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
			    	_tracer.endCall(_source);
			    	return false;
				}
				mappings.add(new MappedPair((String)concept, (String)version));
			}
		}
		
		boolean status = correctAndPublishVDI10sInConfiguration(_tracer, postUUID, targetConfigurationURL, mappings, response);
		if (!status)
			setResponse(response, postUUID, HttpURLConnection.HTTP_OK, Trs2UtilsHelper.msg(postUUID, "VDI010s corrections posted"));
		
		_tracer.endCall(_source);
		return status;
	}

	/**
	 * Makes two passes over the pairs. The first reads each binding version from storage and
	 * records the core concept named by its boundArtifact. After one bulk lookup of the cores'
	 * versions in the configuration, the second builds "<versioned binding>/core/<core slug>" for
	 * each pair, publishes it once and patches the selection from the flat versioned URL to it.
	 * Deletes for the flat URLs go out at the end. Returns true only when it wrote a 206; an
	 * archived configuration returns false at once without touching the response.
	 */
	private boolean correctAndPublishVDI10sInConfiguration(Tracer _tracer, String postUUID, String configurationUrl,
			List<MappedPair> bindingMappings, RMRestResponse response) {
		final String _source = Tracer.getSource(this, "correctAndPublishVDI10sInConfiguration");
		_tracer.call(_source, postUUID, configurationUrl, bindingMappings, response);
		boolean responseSet = false;
		boolean problems = false;
		if (Trs2UtilsHelper.getConfigService().isConfigurationArchived(configurationUrl)) {
			_tracer.warn(Trs2UtilsHelper.msg(postUUID,
					new StringBuilder("Skipping archived configuration ")
					.append(configurationUrl).toString()));
			return responseSet;
		}
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Repairing configuration ").append(configurationUrl).toString()));
		
		//get the concept to core version mapping
		Map<String,String> bindingVersionToCoreConcept = new HashMap<String, String>(bindingMappings.size());
		for (MappedPair mappedPair : bindingMappings) {
			try {
				StorageParams sParams = new StorageParams();
				sParams.setURI(mappedPair.versionURL).setPreauthorizedUser();
				IServiceResponse r = IStorageService.RETRIEVE.create(sParams).execute();
				Model storageModel = (Model)r.getAdapter(Model.class);
				Resource resource = storageModel.getResource(mappedPair.conceptURL);
				Statement s = resource.getProperty(RRMModules.boundArtifact);
				if (s == null) {
					_tracer.warn(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder(mappedPair.versionURL)
							.append(" not a binding. Skipping...").toString()));
					problems = true;
					continue;
				}
				// asResource throws when the bound artifact is a literal; the catch below then
				// counts a problem and skips the pair.
				String coreConceptUrl = s.getObject().asResource().getURI();
				bindingVersionToCoreConcept.put(mappedPair.versionURL, coreConceptUrl);
			}
			catch (Exception e) {
				_tracer.warn(Trs2UtilsHelper.msg(postUUID,
						new StringBuilder("Skipping due to exception: ").append(e.getMessage()).toString()));
				problems = true;
			}
		}
		
		Map<String,IVersionInfo> coreMappedVersions = null;
		// The bulk lookup is skipped when no pair produced a core concept; the empty map then
		// sends every pair to the problem branches below.
		if (bindingVersionToCoreConcept.isEmpty()) {
			coreMappedVersions = new HashMap<String, IVersionInfo>(0);
		}
		else {
			coreMappedVersions = mapConceptsToVersions(_tracer, configurationUrl, bindingVersionToCoreConcept.values());
		}
    	
    	Set<String> incompleteBindingUrls = new HashSet<String>();
    	Set<String> bindingVersionedUrls = new HashSet<String>();
    	for (MappedPair mappedPair : bindingMappings) {
    		String incompleteBindingUrl = TrsCommonHelper.resourceVersionToVersionedUri(mappedPair.versionURL);
    		incompleteBindingUrls.add(incompleteBindingUrl);
    		
			String coreConceptUrl = bindingVersionToCoreConcept.get(mappedPair.versionURL);
			if (coreConceptUrl == null) {
				problems = true;
				_logger.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("No core concept for version ").append(mappedPair.versionURL).toString()));
				continue;
			}

			IVersionInfo coreVersionUrl = coreMappedVersions.get(coreConceptUrl);
			if (coreVersionUrl == null) {
				problems = true;
				_logger.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("No mapped version for core concept ").append(coreConceptUrl).toString()));
				continue;
			}

			String mappedCoreVersionUrl = coreVersionUrl.getVersion();
			
			//publish the incomplete binding; assume the corresponding resource has been published 
    		
			String versionedBindingUrl = new StringBuilder(String.valueOf(incompleteBindingUrl))
							.append("/core/")
							.append(ProjectModificationsEventHandler.getSlug(mappedCoreVersionUrl))
							.toString();
    		// Several pairs can produce the same versioned binding URL, for example duplicate
    		// input pairs; the set lets it be published and patched only once.
    		if (!bindingVersionedUrls.contains(versionedBindingUrl)) {
    			bindingVersionedUrls.add(versionedBindingUrl);
    			
    			try {
					publishResource(_tracer, postUUID, versionedBindingUrl, response, false);
				} catch (UnsupportedEncodingException e) {
					problems = true;
					_tracer.error(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("Could not publish ").append(versionedBindingUrl).toString()));
				}

	    		//repair the selection; TODO: perform a set-based patch operation instead of point patching each versioned binding using TRS deltas
	    		try {
					patchSelection(_tracer, configurationUrl, incompleteBindingUrl, versionedBindingUrl);
				} catch (Exception e) {
					_tracer.error(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("Could not repair selection for ").append(configurationUrl).toString()));
					problems = true;
				}
    		}
    	}

		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Publishing the delete events for the repaired URLs"));
		problems |= !Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(incompleteBindingUrls.toArray(new String[0]));
		
		if (problems) {
			responseSet = true;
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_PARTIAL, Trs2UtilsHelper.msg(postUUID, "Problems encountered while repairing VDI010s; check the server logs"));
		}

		_tracer.endCall(_source);
		
		return responseSet;
	}

	/**
	 * Works from a map of binding concept URL to the configurations to repair, reading each
	 * binding's and core's current version from TrsEnvironment instead of from input. Archived
	 * configurations and bindings with no version are skipped. The combined URL is published once
	 * per distinct URL for each concept, and deletes for the flat versioned URLs go out at the
	 * end. Returns true only when it wrote a 206 response.
	 */
	private boolean correctAndPublishVDI10s(Tracer _tracer, String postUUID, Map<String,Set<String>> mappings,
			RMRestResponse response) {
		final String _source = Tracer.getSource(this, "correctAndPublishVDI10s");
		_tracer.call(_source, postUUID, mappings, response);
		
		boolean responseSet = false;
		boolean problems = false;
		
		Set<String> bindingConceptUrls = mappings.keySet();
		Set<String> incompleteBindingUrls = new HashSet<String>();
		
		for (String bindingConceptUrl : bindingConceptUrls) {
			_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Repairing ").append(bindingConceptUrl).toString()));
			Set<String> bindingVersionedUrls = new HashSet<String>();

			Set<String> configurations = mappings.get(bindingConceptUrl);
			for (String configurationUrl : configurations) {
				if (Trs2UtilsHelper.getConfigService().isConfigurationArchived(configurationUrl)) 
					continue;
				
				// Reads the binding's current version in this configuration; a blank result only
				// logs a warning and does not count as a problem.
				String bindingVersionUrl = TrsEnvironment.instance().getCurrentVersionInConfiguration(configurationUrl, bindingConceptUrl);
				if (CharUtil.isNullOrBlank(bindingVersionUrl)) {
					_tracer.warn(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("No version for ")
							.append(bindingConceptUrl).append(" in ").append(configurationUrl).toString()));
					continue;
				}
				
				//get the mapped core version
				String coreConceptUrl = null;
				try {
					StorageParams sParams = new StorageParams();
					sParams.setURI(bindingVersionUrl).setPreauthorizedUser();
					IServiceResponse r = IStorageService.RETRIEVE.create(sParams).execute();
					Model storageModel = (Model)r.getAdapter(Model.class);
					Resource resource = storageModel.getResource(bindingConceptUrl);
					Statement s = resource.getProperty(RRMModules.boundArtifact);
					if (s == null) {
						_tracer.warn(Trs2UtilsHelper.msg(postUUID,
								new StringBuilder(bindingVersionUrl)
								.append(" not a binding. Skipping...").toString()));
						problems = true;
						continue;
					}
					coreConceptUrl = s.getObject().asResource().getURI();
				}
				catch (Exception e) {
					_tracer.warn(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("Skipping: ").append(e.getMessage()).toString()));
					problems = true;
					continue;
				}
				
				// Tested against null only, whereas the binding version above is tested for blank
				// too.
				String mappedCoreVersionUrl = TrsEnvironment.instance().getCurrentVersionInConfiguration(configurationUrl, coreConceptUrl);
				
				if (mappedCoreVersionUrl == null) {
					_tracer.warn(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("No core version for configuration ")
							.append(configurationUrl).toString()));
					problems = true;
					continue;
				}
				
				//publish the incomplete binding; assume the corresponding resource has been published 
	    		String incompleteBindingUrl = TrsCommonHelper.resourceVersionToVersionedUri(bindingVersionUrl);
	    		incompleteBindingUrls.add(incompleteBindingUrl);
	    		
				String versionedBindingUrl = new StringBuilder(String.valueOf(incompleteBindingUrl))
								.append("/core/")
								.append(ProjectModificationsEventHandler.getSlug(mappedCoreVersionUrl))
								.toString();
	    		// The deduplication set is per binding concept, so each distinct URL is published
	    		// once for it, while patchSelection below runs for every configuration and
	    		// replaces the binding's version URL.
	    		if (!bindingVersionedUrls.contains(versionedBindingUrl)) {
	    			bindingVersionedUrls.add(versionedBindingUrl);
	    			
	    			try {
						publishResource(_tracer, postUUID, versionedBindingUrl, response, false);
					} catch (UnsupportedEncodingException e) {
						problems = true;
						_tracer.error(Trs2UtilsHelper.msg(postUUID,
								new StringBuilder("Could not publish ").append(versionedBindingUrl).toString()));
					}
	    		}

	    		//repair the selection; TODO: perform a set-based patch operation instead of point patching each versioned binding using TRS deltas
	    		try {
					patchSelection(_tracer, configurationUrl, bindingVersionUrl, versionedBindingUrl);
				} catch (Exception e) {
					_tracer.error(Trs2UtilsHelper.msg(postUUID,
							new StringBuilder("Could not repair selection for ").append(configurationUrl).toString()));
					problems = true;
				}
			}			
		}

		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Publishing the delete events for the repaired URLs"));
		problems |= !Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(incompleteBindingUrls.toArray(new String[0]));
		
		if (problems) {
			responseSet = true;
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_PARTIAL, Trs2UtilsHelper.msg(postUUID, "Problems encountered while repairing VDI010s; check the server logs"));
		}
		
		_tracer.endCall(_source);
		
		return responseSet;
	}

	/**
	 * One instance per service object; patchSelection uses it to build each selection change, so
	 * all patch calls on this service share it.
	 */
	private final TrsChangeLogUpdates trsChangeLogUpdates = new TrsChangeLogUpdates();
	
	/**
	 * Records a selection change from oldVersionedUrl to versionedBindingUrl for the configuration
	 * and applies it through the selections service for the configuration's project. The single
	 * event that results is added to the TRS 2.0 change log. The project is looked up first
	 * because modifySelections takes it as an argument. Exceptions reach the caller, which counts
	 * them as problems.
	 */
	private void patchSelection(Tracer _tracer, String configurationUrl, String oldVersionedUrl, String versionedBindingUrl) {
		final String _source = Tracer.getSource(this, "patchSelection");
		_tracer.call(_source, configurationUrl, oldVersionedUrl, versionedBindingUrl);
		
	    SelectionsModification selectionsModification = trsChangeLogUpdates.addConfigSelectionsChange(configurationUrl, oldVersionedUrl, versionedBindingUrl, false);
	    
	    String projectUrl = Trs2UtilsHelper.getConfigService().findProjectForConfiguration(configurationUrl);

	    ArrayList<ChangeLogEvent> changeLogEvents = new ArrayList<ChangeLogEvent>(1);
	    ChangeLogEvent trsEvent = TrsService.instance().cmSelectionsService()
	            .modifySelections(projectUrl, configurationUrl, selectionsModification);

	    changeLogEvents.add(trsEvent);
	    TrsService.instance().trs20ChangeLogService().addChangeLogEvents(changeLogEvents);

		_tracer.endCall(_source);
	}

	/**
	 * Publishes one MODIFICATION event per URL in the JSON array, all in a single
	 * publishModifications call. A null event list returns false without setting a response, and
	 * an empty one returns true. A failed publish gives 206; success leaves the response as it
	 * was, so doPost returns it unchanged.
	 */
	private static boolean refreshVersionsInArray(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshVersionsInArray");
		_tracer.call(_source, postUUID, content, response);

		String urlArray = content;
		if (content.startsWith(POST_BULK_PREFIX))
			urlArray = content.substring(POST_BULK_PREFIX.length());
		 
		if (urlArray.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No url was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		JSONArray urls = null;
		try {
			urls = JSONArray.parse(new StringReader(urlArray));
		} catch (IOException e) {
			String msg = Trs2UtilsHelper.msg(postUUID, "Unable to parse the request URLs array");
			_tracer.error(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}

		if (urls == null || urls.isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No URLs to delete");
			_tracer.warn(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_FOUND, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		_tracer.info(Trs2UtilsHelper.msg(postUUID, "Publishing the refresh events"));
		List<ChangeLogEvent> toPublish = Trs2UtilsHelper
				.versionedURLsToChangeLogEvents(Trs2UtilsHelper.toStringArray(_tracer, urls.toArray()), ChangeLogEvent.EventType.MODIFICATION);
		if (toPublish == null) { //an error will have been traced
			_tracer.endCall(_source);
			return false;
		}
		if (toPublish.isEmpty()) {
			_tracer.endCall(_source);
			return true;
		}
			
		boolean status = Trs2UtilsHelper.INSTANCE.publishModifications(toPublish);
		
		if (status)
			_tracer.endCall(_source);
		else {
			String msg = Trs2UtilsHelper.msg(postUUID, "Errors encountered while publishing DELETE TRS events; check the server logs"); 
			_tracer.warn(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_PARTIAL, msg);
	    	_tracer.endCall(_source);
		}
		return status;
	}

	/**
	 * Takes the same array input as refreshVersionsInArray and publishes TRS delete events for all
	 * the URLs in one call. It answers 206 when that call reports failure and leaves the response
	 * unchanged on success.
	 */
	private static boolean deleteVersionsInArray(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class, "deleteVersionsInArray");
		_tracer.call(_source, postUUID, content, response);

		String urlArray = content;
		if (content.startsWith(POST_DELETE_PREFIX))
			urlArray = content.substring(POST_DELETE_PREFIX.length());
		 
		if (urlArray.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No url was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		JSONArray urls = null;
		try {
			urls = JSONArray.parse(new StringReader(urlArray));
		} catch (IOException e) {
			String msg = Trs2UtilsHelper.msg(postUUID, "Unable to parse the request URLs array");
			_tracer.error(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}

		if (urls == null || urls.isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No URLs to delete");
			_tracer.warn(msg, urlArray);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_FOUND, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		_tracer.info(Trs2UtilsHelper.msg(postUUID, "Publishing the delete events"));
		boolean status = Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(Trs2UtilsHelper.toStringArray(_tracer, urls.toArray()));
		
		if (status)
			_tracer.endCall(_source);
		else {
			String msg = Trs2UtilsHelper.msg(postUUID, "Errors encountered while publishing DELETE TRS events; check the server logs"); 
			_tracer.warn(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_PARTIAL, msg);
	    	_tracer.endCall(_source);
		}
		return status;
	}
	
	/**
	 * Validates a configuration URL and republishes what it maps: the versions
	 * VersionedResourceCollector finds, the selections resource content after a compaction, and
	 * then the configuration and its selections URI. With skipOptoutBaselines set, a baseline of a
	 * project without configuration management returns true silently, so the project and component
	 * loops keep going; without it, such a baseline gets 400. Rejected input returns false with a
	 * 4xx response.
	 */
	private static boolean refreshAllVersionsForConfiguration(Tracer _tracer, String postUUID, String content,
			RMRestResponse response, boolean skipOptoutBaselines) throws IOException {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class,
				"refreshAllVersionsForConfiguration");
		_tracer.call(_source, postUUID, content, response,
				skipOptoutBaselines);

    	String configurationUrl = content;
		if (content.startsWith(POST_REFRESH_CONFIG_PREFIX))
			configurationUrl = content.substring(POST_REFRESH_CONFIG_PREFIX.length());
		
		// Decoding happens before the blank test and before all validation below.
		configurationUrl = Trs2UtilsHelper.decodeIfNeeded(configurationUrl);
		if (configurationUrl.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No configuration url was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		
		boolean valid = false;
		try {
			//test the configuration URL
			try {
				// The URL constructor serves only as a syntax check. MalformedURLException gives
				// 406, while any other exception from these checks is logged by the outer catch
				// and leaves valid as it stood.
				new URL(configurationUrl);
				valid = trsEnv.isRmStreamOrBaseline(configurationUrl) && trsEnv.configurationExists(configurationUrl);
				// Checked after valid is computed, so an archived configuration gets 410 whether
				// or not it passed the stream, baseline and existence checks.
				if (trsEnv.isConfigurationArchived(configurationUrl)) {
					String msg = Trs2UtilsHelper.msg(postUUID, "The specified configuration is archived");
					_tracer.error(msg);
			    	setResponse(response, postUUID, HttpURLConnection.HTTP_GONE, msg);
			    	_tracer.endCall(_source);
			    	return false;
				}
				if (trsEnv.isBaseline(configurationUrl)) {
					String projectUrl = trsEnv.getProjectForConfiguration(configurationUrl);
			    		if (!TrsEnvironment.isProjectOptedIn(projectUrl)) {
				    		String msg = Trs2UtilsHelper.msg(postUUID, 
				    				new StringBuilder("Baseline ").append(configurationUrl)
				    					.append(" belongs to a project with no Configuration Management capabilities")
				    					.toString());
				    		if (skipOptoutBaselines) {
				    			_tracer.warn(msg);
				    	    	_tracer.endCall(_source);
				    	    	return true;
				    		}
				    		_tracer.error(msg);
					    	setResponse(response, postUUID, HttpURLConnection.HTTP_BAD_REQUEST, msg);
					    	_tracer.endCall(_source);
					    	return false;
			    		}
					}
			} catch (MalformedURLException e) {
				String msg = Trs2UtilsHelper.msg(postUUID, "The specified configuration url has a bad format");
				_tracer.error(msg);
		    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
		    	_tracer.endCall(_source);
		    	return false;
			}
			
		} catch (Exception ex) {
			_tracer.error(ex.getMessage());
		}
		// Reached for a configuration that is neither stream nor baseline, that does not exist, or
		// whose checks threw before valid was set.
		if (!valid) {
			String msg = Trs2UtilsHelper.msg(postUUID, 
					new StringBuilder(configurationUrl).append(" is not a valid configuration").toString());
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_FOUND, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, 
				new StringBuilder("Refreshing all the versions mapped to configuration ").append(configurationUrl).toString()));
		
		ArrayList<String> listConfigMembers = new ArrayList<String>();
		ArrayList<String> listExtraCreations = new ArrayList<String>();
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Getting project for configuration"), configurationUrl);
		String projectUrl = trsEnv.getProjectForConfiguration(configurationUrl);
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Collecting versioned resources for configuration"), projectUrl, configurationUrl, listConfigMembers, listExtraCreations);
		long start = System.currentTimeMillis();
		// Fills listConfigMembers and listExtraCreations in place; the time taken is logged next.
		VersionedResourceCollector.collectVersionedResourcesInConfiguration(projectUrl, configurationUrl, listConfigMembers, listExtraCreations, null);
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Done (ms): ").append(System.currentTimeMillis() - start).toString()));
				
		// A batch goes out each time the pending list reaches batchSize. With 500 and 1,200 URLs,
		// posts happen at 500 and 1,000 and the last 200 wait for the final post. A value of zero
		// or less never matches the size after an add, so then everything goes in the final post.
		int batchSize = Config.getInstance().getRDMTRSBaseMembersPerPageMaxSize();
		List<ChangeLogEvent> toPublish = new ArrayList<>();
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Starting to post collected versions"));
		
		// Extra creations go out first, and members that also appear among them are skipped in the
		// second loop, so no URL is sent twice from the two lists.
		for (String versionedUrl : listExtraCreations) {
			toPublish.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, versionedUrl));
			if (batchSize == toPublish.size())
				toPublish = postBatchAndClear(_tracer, toPublish);
		}
		
		for (String versionedUrl : listConfigMembers) {
			if (listExtraCreations.contains(versionedUrl))
				continue;
			
			toPublish.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, versionedUrl));
			if (batchSize == toPublish.size())
				toPublish = postBatchAndClear(_tracer, toPublish);
		}
		
		//perform compaction prior to processing the selections reset
		ConfigSelectionsService selectionService = TrsService.instance().cmSelectionsService();
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Performing compaction for selections"));
		start = System.currentTimeMillis();
		// Compaction runs after the full batches are posted. The selections reset happens only
		// when compaction succeeds; a failed compaction gives 206, but the method still makes the
		// final post and returns true.
		boolean compactionResult = selectionService.performCompaction();
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Selections compaction result ")
				.append(compactionResult)
				.append(" (ms): ")
				.append(System.currentTimeMillis() - start).toString()));
		
		if (compactionResult) { 
			//proactively repair the selection resource; no point in trying in case of no compaction
			String selectionUrl = trsEnv.configurationToSelectionsUri(configurationUrl);
			_tracer.warn(Trs2UtilsHelper.msg(postUUID, new StringBuilder("Proactively repairing selection resource ").append(selectionUrl).toString()));
			selectionService.resetSelectionsContent(projectUrl, selectionUrl, listConfigMembers);
		}
		else {
			String msg = Trs2UtilsHelper.msg(postUUID, "Could not reset selection resource due to compaction status"); 
			_tracer.warn(msg);
			setResponse(response, postUUID, HttpURLConnection.HTTP_PARTIAL, msg);
		}

		// The configuration and its selections resource join the pending list, so the final post
		// holds up to batchSize - 1 versions plus these two.
		toPublish.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, configurationUrl));
		toPublish.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, TrsCommonHelper.configurationToSelectionsUri(configurationUrl)));
		postBatchAndClear(_tracer, toPublish);

		_tracer.endCall(_source);
		return true;
	}

	/**
	 * Publishes the batch and returns a new empty list, which the caller assigns in place of the
	 * posted one; endCall runs in finally after the list is created.
	 */
	private static ArrayList<ChangeLogEvent> postBatchAndClear(Tracer _tracer, List<ChangeLogEvent> toPublish) {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class, "postBatchAndClear");
		_tracer.call(_source, toPublish);

		Trs2UtilsHelper.INSTANCE.publishModifications(toPublish);
		try {
			return new ArrayList<>();
		}
		finally {
			_tracer.endCall(_source);
		}
	}

	/**
	 * Resolves the input to a component resource URL, refreshes every configuration of the
	 * component with opted-out baselines skipped, then publishes the component resource itself
	 * without the verifying GET. The first configuration that fails ends the method with false,
	 * and the later configurations and the component are then not published.
	 */
	private static boolean refreshAllVersionsForFGC(Tracer _tracer, String postUUID, String content,
			RMRestResponse response) throws IOException {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class,
				"refreshAllVersionsForFGC");
		_tracer.call(_source, postUUID, content, response);

    	String componentUrl = content;
		if (content.startsWith(POST_REFRESH_FGC_PREFIX))
			componentUrl = content.substring(POST_REFRESH_FGC_PREFIX.length());
    	 
		componentUrl = Trs2UtilsHelper.decodeIfNeeded(componentUrl);
		if (componentUrl.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No component was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		
		boolean valid = false;
		try {
			//test the component URL
			try {
				// A parsable URL is taken as a component project URI and converted to the
				// component resource URI; anything else is taken as a slug and combined with the
				// fronting URL.
				new URL(componentUrl); //check whether component has a URL
				
				componentUrl = ComponentProjectUris.componentResourceUriFromComponentProjectUri(componentUrl);
			} catch (MalformedURLException e1) {
				_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Not a valid component URL: " + componentUrl));
				componentUrl = ComponentProjectUris.componentResourceUriFromSlug(Config.getInstance().getRDMFrontSideURL(), componentUrl);
			}
			valid = trsEnv.isValidComponent(componentUrl);
		} catch (Exception ex) {
			_tracer.error(ex.getMessage());
		}
		if (!valid) {
			String msg = Trs2UtilsHelper.msg(postUUID, 
					new StringBuilder(String.valueOf(componentUrl)).append(" is not a valid component").toString());
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_FOUND, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		//process the configurations of the input component
		 _tracer.warn(Trs2UtilsHelper.msg(postUUID, 
				new StringBuilder("Refreshing all the versioned resources for component ").append(componentUrl).toString()));
		Collection<String> configurations = trsEnv.getAllConfigurationsForComponent(componentUrl);
		for (String configurationUrl : configurations) {
			// The callee strips this prefix again, and a bare URL would be used as it is too.
			if (!refreshAllVersionsForConfiguration(_tracer, postUUID, POST_REFRESH_CONFIG_PREFIX + configurationUrl, response, true)) {
				_tracer.endCall(_source);
				return false;
			}
		}
		
		//publish the component resource itself
		if (!publishResource(_tracer, postUUID, componentUrl, response, false)) {
			_tracer.endCall(_source);
			return false;
		}
		
		_tracer.endCall(_source);
		return true;
	}

	/**
	 * Resolves the input to a project URL and refreshes every configuration the project refers to,
	 * stopping with false at the first configuration that fails. Opted-out baselines count as
	 * success, so they do not stop the loop.
	 */
	private static boolean refreshAllVersionsForProject(Tracer _tracer, String postUUID, String content, RMRestResponse response)
			throws IOException {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class,
				"refreshAllVersionsForProject");
		_tracer.call(_source, postUUID, content, response);

    	String projectUrl = content;
		if (content.startsWith(POST_REFRESH_PROJECT_PREFIX))
			projectUrl = content.substring(POST_REFRESH_PROJECT_PREFIX.length());
    	 
		projectUrl = Trs2UtilsHelper.decodeIfNeeded(projectUrl);
		if (projectUrl.trim().isEmpty()) {
			String msg = Trs2UtilsHelper.msg(postUUID, "No project was provided in the request");
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		
		boolean valid = false;
		try {
			//test the project URL
			try {
				// A well-formed URL must pass isValidProject. Anything else is tried first as a
				// project area ID and then through getValidProjectUrl, and the first lookup that
				// succeeds replaces projectUrl. A well-formed URL that isValidProject rejects is
				// not tried with the other two lookups.
				new URL(projectUrl); //check whether project has a URL
				valid = trsEnv.isValidProject(projectUrl);
			} catch (MalformedURLException e) {
				_tracer.warn(Trs2UtilsHelper.msg(postUUID, " Not a project URL: " + projectUrl));
				Optional<String> url = trsEnv.getURIForProjectAreaFromId(projectUrl);
				valid = url.isPresent();
				if (valid)
					projectUrl = url.get();
				else {
					_tracer.warn(Trs2UtilsHelper.msg(postUUID, " Not a project UUID: " + projectUrl));
					String purl = trsEnv.getValidProjectUrl(projectUrl);
					valid = purl != null;
					if (valid)
						projectUrl = purl;
				}
			}
		} catch (Exception ex) {
			_tracer.error(ex.getMessage());
		}
		if (!valid) {
			String msg = Trs2UtilsHelper.msg(postUUID, 
					new StringBuilder(String.valueOf(projectUrl)).append(" is not a valid project").toString());
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_FOUND, msg);
	    	_tracer.endCall(_source);
	    	return false;
		}
		
		//process the configurations that refer to the input project
		 _tracer.warn(Trs2UtilsHelper.msg(postUUID, 
				new StringBuilder("Refreshing all the versioned resources for project ").append(projectUrl).toString()));
		Collection<String> configurations = trsEnv.getAllConfigurationsForProject(projectUrl);
		for (String configurationUrl : configurations) {
			if (!refreshAllVersionsForConfiguration(_tracer, postUUID, POST_REFRESH_CONFIG_PREFIX + configurationUrl, response, true)) {
				_tracer.endCall(_source);
				return false;
			}
		}

		_tracer.endCall(_source);
		return true;
	}

	private static void refreshAllVersionsInRepository(Tracer _tracer, String postUUID, RMRestResponse response)
			throws IOException {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class,
				"refreshAllVersionsInRepository");
		_tracer.call(_source, postUUID, response);
		_tracer.warn(Trs2UtilsHelper.msg(postUUID, "Refreshing the versioned resources for the whole repository"));
		
		// Walks every project area and refreshes each through refreshAllVersionsForProject,
		// stopping at the first project that fails and leaving that project's error in the
		// response.
		List<IJAFProjectArea> projectAreas = TrsEnvironment.instance().getProjectAreas();
		if (projectAreas.size() == 0) {
			_tracer.warn(Trs2UtilsHelper.msg(postUUID, "No project areas identified"));
	    	
	    	// With no project areas the reply is 200 with this reason, and the loop below does
	    	// nothing.
	    	response.setStatusCode(HttpURLConnection.HTTP_OK);
			response.setReason(Trs2UtilsHelper.msg(postUUID, "No projects available"));
	    }

		try {
			for (IJAFProjectArea ijafProjectArea : projectAreas) {
				String projectUrl = ijafProjectArea.getUrl();
				// The bare project URL is passed without "project:", and
				// refreshAllVersionsForProject uses content without the prefix as it is.
				if (!refreshAllVersionsForProject(_tracer, postUUID, projectUrl, response)) {
					return;
				}
			}
		}
		finally {
			_tracer.endCall(_source);
		}
	}

	/**
	 * Publishes one TRS modification event for a versioned URL after two checks: it must start
	 * with "http", which also admits https, and it must contain one of the five recognized service
	 * paths. A failed check gives 406 and false. With verification on, the URL is first fetched as
	 * RDF/XML with OSLC 2.0, and within this method only a null reply stops publishing, with 500.
	 * On success it sets 200 and "<url> published" without setResponse, so no post ID or body is
	 * written, and a later publish on the same response replaces this status and reason.
	 */
	private static boolean publishResource(Tracer _tracer, String postUUID, String content, RMRestResponse response, boolean verifyVersionedURLBeforePublishing) throws UnsupportedEncodingException {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class, "publishResource");
		_tracer.call(_source, content, response, verifyVersionedURLBeforePublishing);
		
		String versionedResourceUrl = content;
		// Decoding happens before the http and path checks, so an encoded URL is judged in decoded
		// form.
		versionedResourceUrl = Trs2UtilsHelper.decodeIfNeeded(versionedResourceUrl);
		if (!versionedResourceUrl.startsWith("http")) {
			String msg = Trs2UtilsHelper.msg(postUUID, 
					new StringBuilder("Not a URL: ").append(versionedResourceUrl).toString());
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;			
		}
		
		if (!versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_VersionedResources) &&
				!versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_VersionedLinks) &&
				!versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes) &&
				!versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_ConfigSelections) &&
				!versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_Cm)) {
			String msg = Trs2UtilsHelper.msg(postUUID, 
					new StringBuilder("Not a recognized versioned URL: ").append(versionedResourceUrl).toString());
			_tracer.error(msg);
	    	setResponse(response, postUUID, HttpURLConnection.HTTP_NOT_ACCEPTABLE, msg);
	    	_tracer.endCall(_source);
	    	return false;						
		}
		
		if (verifyVersionedURLBeforePublishing) {
			RestParams params = new RestParams();
			params.setAccept("application/rdf+xml");
			params.setOSLCVersion("2.0");
			params.setURI(versionedResourceUrl);
			_tracer.debug(Trs2UtilsHelper.msg(postUUID, "Validating the versioned url"), params);
			IServiceResponse isrResponse = IRestClient.GET.create(params).execute();
			if (isrResponse == null) {
				String msg = Trs2UtilsHelper.msg(postUUID, "Could not convert configuration url to selection url");
				_tracer.error(msg, versionedResourceUrl);
		    	setResponse(response, postUUID, HttpURLConnection.HTTP_INTERNAL_ERROR, msg);
		    	_tracer.endCall(_source);
		    	return false;
			}
		}
		
		_tracer.warn(Trs2UtilsHelper.msg(postUUID,
				new StringBuilder("Publishing changelog modification event for ")
				.append(versionedResourceUrl)
				.toString()));
		
		Trs2UtilsHelper.INSTANCE.publishModification(versionedResourceUrl);
		
    	response.setStatusCode(HttpURLConnection.HTTP_OK);
		response.setReason(Trs2UtilsHelper.msg(postUUID, 
				new StringBuilder(versionedResourceUrl).append(" published").toString()));
		
		_tracer.endCall(_source);
		return true;
	}

	/**
	 * Writes the post ID property when one is given, the status, the reason when it is non-null, a
	 * text/plain content type and msg as the UTF body. These replace earlier values on the shared
	 * response, and the same object is returned so callers can return it directly.
	 */
	private static IServiceResponse setResponse(RMRestResponse response, String uuid, int scCode, String msg) {
    	if (!CharUtil.isNullOrBlank(uuid)) {
    		response.setProperty(POST_UUID, uuid);
    	}
		response.setStatusCode(scCode);
		if (msg != null)
			response.setReason(msg);
    	response.setContentType(HttpContentTypes.TextPlain.getMimeType());
		response.setStream(StreamUtil.stringToUTFByteStream(msg));
		
		return response;
	}
	
}
