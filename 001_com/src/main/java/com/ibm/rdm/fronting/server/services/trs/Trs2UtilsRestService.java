/*
 * Serves administrator maintenance requests for the TRS change log of versioned resources. A GET
 * returns method metrics, repository counts or the status of an earlier post, depending on its
 * query parameters. A POST reads a text body, picks a handler from the body's leading prefix and
 * passes it the rest of the body, which is a URL, a scope or a JSON document. The handlers resolve
 * projects, components and configurations through TrsEnvironment and the configuration service,
 * then publish modification or deletion events, patch configuration selections or request index
 * updates. Each POST is registered in PostTracker under a post ID and ends with finishPost or
 * failPost, while one RMRestResponse is passed through the handlers and filled by setResponse and
 * publishResource.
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
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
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
import com.ibm.rdm.fronting.server.services.trs.internal.PostCancelledException;
import com.ibm.rdm.fronting.server.services.trs.internal.RMTrsRestService;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.trs.internal.ValidationInProgressException;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourceCollector;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourcesOSLCHandler;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.configSelections.ConfigSelectionsService;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.SelectionsModification;
import com.ibm.rdm.fronting.server.services.trs.internal.eventProc.TrsChangeLogUpdates;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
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
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handlers are instance methods only where they reach patchSelection, bulkPatchSelection or
 * getVersionId, or where they call one of those that are; every other handler is static and
 * touches no per-instance state.
 */
public class Trs2UtilsRestService extends RMTrsRestService {
	
	/**
	 * Immutable pair of selection entries used by bulkPatchSelection: the first URL is removed
	 * from a configuration's selections and the second is added. selectVersions fills only one
	 * side of each pair and leaves the other null. The old/new getters return the same fields as
	 * the first/second getters.
	 */
	public final static class Pair { 
		private final String firstURL;
		private final String secondURL;
		
		/**
		 * Stores the arguments as given; either may be null, and bulkPatchSelection checks each
		 * one for null or blank before using it.
		 */
		public Pair(String old, String nu) {
			firstURL = old;
			secondURL = nu;
		}
		
		public String getOldURL() {
			return firstURL;
		}
		
		public String getNewURL() {
			return secondURL;
		}
		
		public String getFirstURL() {
			return firstURL;
		}
		
		public String getSecondURL() {
			return secondURL;
		}
	}
	
	/**
	 * General logger, passed together with the performance logger to each per-post Tracer created
	 * in doPost; several repair handlers also log to it directly.
	 */
	private static final Log _logger = LogFactory.getLog(Trs2UtilsRestService.class);
	/**
	 * Performance logger from PerfLog, paired with _logger in every Tracer this class creates.
	 */
	private static final Log _perfLogger = PerfLog.getPerfLogger(Trs2UtilsRestService.class);
	
	/** If the {@code GET} request contains this as URL parameter, then the status of a maintenance post is returned. */
	public static final String GET_CHECK_STATUS_PARAM = "check";
	/** If the {@code GET} request contains this as URL parameter, then MethodMetric data is returned.
	 *  Admin permission is required to reset it. */
	private static final String GET_SHOW_METRICS_PARAM = "show";
	/**
	 * Query parameter that requests repository counts; any non-blank value counts, and the exact
	 * value cancel also stops the count in progress.
	 */
	private static final String GET_COUNT_PARAM = "count";
	private static final String GET_COUNT_CANCEL_VALUE = "cancel";
	
	/**
	 * Read with Boolean.parseBoolean, so only a case-insensitive true resets anything; together
	 * with show it resets the metrics, together with count it resets the repository counts.
	 */
	private static final String GET_RESET_METRICS_PARAM = "reset";
	
	/** Denotes a publish RM TRS modification call for all resources in the repository.
	 *  This is an expensive call and must be used with some discretion */
	private static final String POST_REFRESH_REPOSITORY_PREFIX = "repository:";
	/** Denotes a publish RM TRS modification call for all resources in an RM project area */
	private static final String POST_REFRESH_PROJECT_PREFIX = "project:";
	/** Denotes a publish RM TRS modification call for all resources in an RM FGC */
	private static final String POST_REFRESH_FGC_PREFIX = "component:";
	/** Denotes a publish RM TRS modification call for all resources existing in an RM configuration */
	private static final String POST_REFRESH_CONFIG_PREFIX = "allInConfig:";
	/** Denotes a publish RM TRS modification call for the versioned shapes 
	 * affected by an array of type versions */
	private static final String POST_REFRESH_SHAPES_PREFIX = "shapeVersions:";
	/** Denotes a publish RM TRS modification call for all resource versions 
	 * of existing shapes in an RM configuration or component */
	private static final String POST_REFRESH_ALL_SHAPES_PREFIX = "allShapes:";
	
	/**
	 * Body prefix for a JSON array of versioned URLs whose TRS deletion events are published by
	 * deleteVersionsInArray.
	 */
	private static final String POST_DELETE_PREFIX = "delete:";
	/** Denotes a publish RM TRS modification call for an array of versioned resources */
	private static final String POST_BULK_PREFIX = "bulkRefresh:";
	
	/**
	 * Body prefixes for the three repair handlers; each is followed by a JSON document whose shape
	 * differs per handler, as described on newRepairVDI010s, repairVDI020s and repairVDI028s.
	 */
	private static final String POST_REPAIR_VDI010s = "NEWVDI010s:";
	private static final String POST_REPAIR_VDI020s = "VDI020s:";
	private static final String POST_REPAIR_VDI028s = "VDI028s:";

	/**
	 * Body prefix for a JSON array of version URLs that reindexVersions turns into triple and text
	 * index update tasks.
	 */
	private static final String POST_REINDEX_PREFIX = "reindex:";
	
	/**
	 * Body prefix for a JSON object naming the LQE URL and, optionally, a report name and
	 * components; validateLQEData handles it.
	 */
	private static final String POST_VALIDATE_LQE_DATA = "validateLQE:";
	
	/**
	 * Both patch prefixes carry the same JSON array format; selectVersions adds the listed
	 * versioned URLs for patchPlus and removes them for patchMinus.
	 */
	private static final String POST_PATCH_PLUS_PREFIX = "patchPlus:";
	private static final String POST_PATCH_MINUS_PREFIX = "patchMinus:";
	/**
	 * Body prefix followed by the ID of another post, which cancelPost hands to
	 * PostTracker.cancelPost.
	 */
	private static final String POST_CANCEL_POST = "cancel:";

	
	/**
	 * Reports RRCConstants.Service.TRS20Utils as the service this handler belongs to.
	 */
	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.TRS20Utils;
	}

	/** 
	 * Returns maintenance information depending on the URL parameters; at least one of
	 * {@value Trs2UtilsRestService#GET_SHOW_METRICS_PARAM}, {@value Trs2UtilsRestService#GET_COUNT_PARAM}
	 * or {@value Trs2UtilsRestService#GET_CHECK_STATUS_PARAM} must be passed.
	 *
	 * If parameter <b>{@value Trs2UtilsRestService#GET_SHOW_METRICS_PARAM}</b> is passed, then the
	 * MethodMetric call metrics for the TRS 2.0 service are returned. The reset param is expected in the form:
	 * <li>
	 *      <ul> {@value Trs2UtilsRestService#GET_RESET_METRICS_PARAM}=false : The metrics should be returned without resetting - default</ul>
	 *      <ul> {@value Trs2UtilsRestService#GET_RESET_METRICS_PARAM}=true  : The metrics must be reset before returning (admin access is required)</ul>
	 * </li>
	 * 
	 * If parameter {@value Trs2UtilsRestService#GET_COUNT_PARAM} is passed, then the repository counts are returned
	 * (admin access is required); the value {@value Trs2UtilsRestService#GET_COUNT_CANCEL_VALUE} cancels the count in progress.
	 * 
	 * If parameter {@value Trs2UtilsRestService#GET_CHECK_STATUS_PARAM} is passed then it returns the status of a post.
	 */
	@Override
	public IServiceResponse doGet(RestParams p) {
		// check URL parameters
		URIUtil.ParsedURI requestUrl = p.getURI();
		// A parameter counts as set when its first value is non-blank; only the first value of a
		// repeated parameter is read.
		String show = requestUrl.getFirstParamValue(GET_SHOW_METRICS_PARAM);
		boolean doShowMetrics = ! CharUtil.isNullOrBlank(show);
		String count = requestUrl.getFirstParamValue(GET_COUNT_PARAM);
		boolean doCountSizes = ! CharUtil.isNullOrBlank(count);
		// cancel is compared exactly, so count=cancel also makes doCountSizes true and therefore
		// also requires admin access below.
		boolean cancelCount = GET_COUNT_CANCEL_VALUE.equals(count);
		String check = requestUrl.getFirstParamValue(GET_CHECK_STATUS_PARAM);
		// Answers 400 when none of show, count or check has a value; reset on its own is not
		// enough.
		if (CharUtil.isNullOrBlank(show) && CharUtil.isNullOrBlank(count) && CharUtil.isNullOrBlank(check))
			throw RRSException.newBadRequestException("Empty parameter value");
		// reset is only looked at together with show or count; without them it has no effect.
		String reset = requestUrl.getFirstParamValue(GET_RESET_METRICS_PARAM);
		// & binds tighter than ||, so admin is required for show with reset=true, or for any count
		// request. Example: show=1&reset=true and count=1 both need admin, while show=1 and
		// show=1&reset=false do not.
		boolean verifyAdminAccess = doShowMetrics & Boolean.parseBoolean(reset) || doCountSizes;
		if  (verifyAdminAccess) {
			// The flag is set to false only for the admin check and restored in finally, so a
			// permission failure thrown by verifyIsJazzAdmin still leaves the previous value in
			// place.
			Boolean prevValue = SecurityHelper.setCouldBeSCRFAttack(Boolean.FALSE);
			try {
				TrsHelper.verifyIsJazzAdmin("Jazz Admin permission is required in order to use this service");
			} finally {
				SecurityHelper.setCouldBeSCRFAttack(prevValue);
			}
			// Metrics reset takes priority: with show, count and reset=true all present, only the
			// metrics are reset and the counts are kept.
			if (doShowMetrics & Boolean.parseBoolean(reset)) {
				VersionedMetrics.resetMetrics();
			} else if (doCountSizes & Boolean.parseBoolean(reset)) {
				RepoCounter.resetCounts();
			}
		}
		// Response priority is show, then count=cancel, then count, then check; for example
		// show=1&check=x returns metrics and ignores check.
		try {
			if (doShowMetrics)
				return MethodMetric.prepareMetricsResponse(p);
			else if (cancelCount) {
				RepoCounter.cancelCountInProgress();
				return RepoCounter.prepareCountsResponse(p);
			} else if (doCountSizes)
				return RepoCounter.prepareCountsResponse(p);
			else
				return PostTracker.prepareCheckResponse(p);
		} catch (UnsupportedEncodingException e) {
			// An encoding failure while building any of the responses becomes a 500 carrying the
			// exception message.
			throw RRSException.newInternalServerErrorException(e.getMessage());
		}
	}

	/**
	 * Runs one maintenance operation synchronously and returns the response filled by the chosen
	 * handler, or an error response built by setResponse.
	 */
	@Override
	public IServiceResponse doPost(RestParams p) {
		// Unlike doGet, the admin check here leaves the SCRF flag as it is, and it runs before the
		// post is registered with PostTracker.
		TrsHelper.verifyIsJazzAdmin("Jazz Admin permission is required in order to use this service");
		// When getReferer yields a non-blank value it becomes the post ID, so the caller chooses
		// the ID it later passes to check or to cancel:; otherwise a generated UUID is used and
		// written to the log below.
		String requestUUID = p.getReferer();
		String postUUID = ! CharUtil.isNullOrBlank(requestUUID) ?
				requestUUID : UUID.generate().getUuidValue();
		Tracer _tracer = new Tracer(_logger, _perfLogger, postUUID);	

		RMRestResponse response = new RMRestResponse();
		// startPost can refuse by returning false or by throwing IllegalStateException; both lead
		// to the same 406, and failPost is still called for the ID.
		boolean canStart = true;
		try {
			canStart = PostTracker.startPost(postUUID);
		} catch (IllegalStateException e) {
			canStart = false;
		}
		if (! canStart) {
			String msg = "Too many maintenance requests running";
			_tracer.traceError();
			PostTracker.failPost(postUUID);
			return setResponse(response, postUUID, 406, msg);			
		}
		_tracer.warn(new StringBuilder("Maintenance TRS POST detected")
				.append(CharUtil.isNullOrBlank(requestUUID) ? ". Generated ID: " : ": ")
				.append(postUUID).toString());

		// A failure to obtain the stream is only logged; the null check below then answers 406.
		InputStream s = null;
		try
		{
			s = p.getStream();
		}
		catch (Exception e)
		{
			_tracer.error(e.getMessage(), e);
		}
		if (s == null)
		{
			String msg = "No stream available in the request";
			_tracer.traceError();
			PostTracker.failPost(postUUID);
			return setResponse(response, postUUID, 406, msg);
		}
		try {
			// The whole body is read into memory as one string before any prefix is tested.
			String content = StreamUtil.readStream(s);
			
			// Whitespace-only bodies are rejected before dispatch; handlers still check their own
			// remainder after the prefix, since a body such as project: with nothing after it
			// passes this test.
			if (content == null || content.trim().isEmpty()) {
				String msg = "Empty stream provided in the request";
				_tracer.error(msg); 		// no point in trying to get someone's trace
				PostTracker.failPost(postUUID);
				return setResponse(response, postUUID, 406, msg);
			}
			// Prefixes are tested in this order and the first match wins; none of the current
			// prefixes starts with another, and a new prefix that starts with an earlier-tested
			// one would never be reached.
			if (content.startsWith(POST_REFRESH_REPOSITORY_PREFIX)) {
				// refresh the entire repository to include all the versioned resources
				refreshAllVersionsInRepository(_tracer, postUUID, response);
			} else if (content.startsWith(POST_REFRESH_PROJECT_PREFIX)) {
				refreshAllVersionsForProject(_tracer, postUUID, content, response);
			} else if (content.startsWith(POST_REFRESH_FGC_PREFIX)) {
				refreshAllVersionsForFGC(_tracer, postUUID, content, response);
			} else if (content.startsWith(POST_REFRESH_CONFIG_PREFIX)) {
				refreshAllVersionsForConfiguration(_tracer, postUUID, content, response, true);
			} else if (content.startsWith(POST_DELETE_PREFIX))
				deleteVersionsInArray(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_REFRESH_SHAPES_PREFIX))
				refreshTypeVersions(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_REFRESH_ALL_SHAPES_PREFIX))
				refreshAllShapes(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_REPAIR_VDI020s))
				repairVDI020s(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_REPAIR_VDI010s))
				newRepairVDI010s(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_REPAIR_VDI028s))
				repairVDI028s(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_REINDEX_PREFIX))
				reindexVersions(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_VALIDATE_LQE_DATA))
				validateLQEData(_tracer, postUUID, content, response);
			  else if (content.startsWith(POST_PATCH_PLUS_PREFIX))
				selectVersions(_tracer, postUUID, content, true, response);
			  else if (content.startsWith(POST_PATCH_MINUS_PREFIX))
				selectVersions(_tracer, postUUID, content, false, response);
		      else if (content.startsWith(POST_BULK_PREFIX)) {
				refreshVersionsInArray(_tracer, postUUID, content, response);
			} else
			  if (content.startsWith(POST_CANCEL_POST)) {
			    cancelPost(_tracer, postUUID, content, response);
			  } else {
				// Fallback for a body with no known prefix: the whole body is taken as one
				// versioned URL and published, with the health check switched by
				// Config.verifyVersionedURLs.
				publishResource(_tracer, postUUID, content, response, Config.getInstance().verifyVersionedURLs());
			}
			// Reached whenever the handler returns without throwing, whatever status it wrote;
			// handler-level rejections such as 400, 404 or 406 travel in the response, not as
			// exceptions.
			PostTracker.finishPost(postUUID);
			_tracer.warn(new StringBuilder("Maintenance TRS POST finished: ").append(postUUID).toString());
		} catch (PostCancelledException pce) {
			String msg = new StringBuilder("Maintenance POST cancelled upon request: ")
					.append(postUUID).toString();
			_tracer.warn(msg);
			PostTracker.failPost(postUUID);
			return setResponse(response, postUUID, 500, 
							pce.getMessage() == null ? pce.getClass().getName() : pce.getMessage()); // no trace requested here
		}
		catch (Exception e)
		{
			// Any other exception is logged with its stack, the tracer's collected trace is
			// dumped, and the post is failed with a 500.
			_tracer.error(e.getMessage(), e);
			_tracer.traceError();
			_tracer.error(new StringBuilder("Maintenance TRS POST FAILED: ")
					.append(postUUID).toString());
			PostTracker.failPost(postUUID);
			return setResponse(response, postUUID, 500, 
					e.getMessage() == null ? e.getClass().getName() : e.getMessage()); // no trace requested here
		}
		finally
		{
			// Runs on every exit once the stream was obtained, including the early 406 return for
			// an empty body.
			Trs2UtilsHelper.close(s);
		}
		return response;
	}

	/**
	 * Handles cancel: followed by a post ID; everything after the prefix, untrimmed, is the ID
	 * handed to PostTracker.cancelPost, and this post itself completes without setting a response
	 * status.
	 */
	private static void cancelPost(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
        final String _source = Tracer.getSource(Trs2UtilsRestService.class, "cancelPost");
        _tracer.call(_source, postUUID, content, response);
         
        String postToCancel = content.substring(POST_CANCEL_POST.length());
        PostTracker.cancelPost(postToCancel);
        
        _tracer.endCall(_source);
    }

    /**
     * Publishes a modification event for the configuration-based versioned shape of every object
     * type in every configuration of the requested scope. The scope is resolved in this order:
     * blank means all project areas; then a valid project URL; then a local configuration; then a
     * project area ID; then a value getValidProjectUrl accepts; and finally a component, given as
     * a component project URL or as a slug.
     */
    private static void refreshAllShapes(Tracer _tracer, String postUUID,
			String content, RMRestResponse response) throws Exception {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshAllShapes");
	    _tracer.call(_source, postUUID, content, response );

	    // The prefix is stripped only when present, so a bare scope value is accepted as well; the
	    // rest is URL-decoded when needed.
	    String scopeUrl = content;
	    if (content.startsWith(POST_REFRESH_ALL_SHAPES_PREFIX)) {
	    	scopeUrl = content.substring(POST_REFRESH_ALL_SHAPES_PREFIX.length());
	    }
	    scopeUrl = Trs2UtilsHelper.decodeIfNeeded(scopeUrl);
		// scopeProjects holds the projects whose configurations are expanded later, while
		// scopeConfigurations maps each configuration to the project whose type system is read for
		// it; a configuration or component scope fills the map directly.
		List<String> scopeProjects = new ArrayList<String>(1);
		// map of configuration URL : Project URL
		Map<String, String> scopeConfigurations = new HashMap<String, String>();
		TrsEnvironment trsEnv = TrsEnvironment.instance();
	    // trim makes a whitespace-only remainder a repository-wide request rather than an invalid
	    // scope.
	    if (scopeUrl.trim().isEmpty()) {
	    	// repository-wide refresh
	    	_tracer.warn("Repository wide shapes refresh requested");
			scopeProjects = Trs2UtilsHelper.getProjectService().getAllProjectAreaURIs();
			if (scopeProjects.isEmpty()) {
				String message = "No active projects identified in the repository";
				_tracer.warn(message);
				_tracer.endCall(_source);
				return;
			}
	    } else if (Trs2UtilsHelper.getProjectService().isValidProject(scopeUrl)) {
	    	// project-wide refresh
	    	_tracer.warn(new StringBuilder("Project scoped shapes refresh requested: ").append(scopeUrl).toString());
	    	// A project scope adds only the project; its configurations are filled in by the
	    	// expansion step after the scope checks.
	    	scopeProjects.add(scopeUrl);
	    } else if (Trs2UtilsHelper.getConfigService().isLocalConfiguration(scopeUrl)) {
	    	// configuration-wide refresh
  			if (Trs2UtilsHelper.getConfigService().getIsChangeSet(scopeUrl)) {
  				// Change-set configurations are refused with 400 before any event is published.
  				String msg = "Changesets are not supported by the current TRS implementation";
  				_tracer.error(msg);
  				setResponse(response, postUUID, 400, msg);
  				PostTracker.failPost(postUUID);
  				_tracer.endCall(_source);
  				return;
  			}
  			// Archived configurations are refused with 400 in the same way.
  			if (trsEnv.isConfigurationArchived(scopeUrl)) {
  				String msg = "The scope configuration is archived";
  				_tracer.error(msg);
  				setResponse(response, postUUID, 400, msg);
  				PostTracker.failPost(postUUID);
  				_tracer.endCall(_source);
  				return;
  			}
  			String projectUrl = trsEnv.getProjectForConfiguration(scopeUrl);
  			// A baseline is refreshed only when its project is opted in; here the whole request is
  			// rejected, whereas the loop below merely skips such baselines found through project
  			// or component expansion.
  			if (trsEnv.isBaseline(scopeUrl) && ! TrsEnvironment.isProjectOptedIn(projectUrl)) {
  				String msg = new StringBuilder("Baseline ")
  						.append(scopeUrl)
  						.append(" belongs to a project with no Configuration Management capabilities")
  						.toString();
  				_tracer.warn(msg);
  				setResponse(response, postUUID, 400, msg);
  				PostTracker.failPost(postUUID);
  				_tracer.endCall(_source);
  				return;
  			}
  			_tracer.warn( new StringBuilder("Configuration scoped shapes refresh requested: ")
  						.append(scopeUrl).toString());
	    	// A configuration scope puts exactly one entry in the map, so the project expansion
	    	// step is not taken.
	    	scopeProjects.add(projectUrl);
  			scopeConfigurations.put(scopeUrl, projectUrl);
	    } else {
	    	// we are not sure what this is -- it could be a project UUID
	    	// or it could be a component - either a URL, a ProjectArea URI or a slug
	    	Optional<String> url = trsEnv.getURIForProjectAreaFromId(scopeUrl);
	    	// The value is neither a valid project URL nor a local configuration, so it is first
	    	// tried as a project area ID.
	    	boolean valid = url.isPresent();
	    	if (valid) {
				// ok, let's go for a project-wide refresh
				_tracer.warn(new StringBuilder("Project scoped shapes refresh requested: ").append(scopeUrl).toString());
				scopeProjects.add(url.get());
	    	} else {
	    		_tracer.warn( new StringBuilder("Not a project UUID: ").append(scopeUrl).toString());		    			
		    	// Next getValidProjectUrl is asked to turn the value into a project URL; null
		    	// means it could not.
		    	String purl = trsEnv.getValidProjectUrl(scopeUrl);
		    	valid = (purl != null);
		    	if (valid) {
					_tracer.warn(new StringBuilder("Project scoped shapes refresh requested: ").append(scopeUrl).toString());
		    		scopeProjects.add(purl);
		    	}
	    	}

			// Only when neither project lookup succeeded is the value tried as a component.
			if (scopeProjects.isEmpty()) {
				String componentUrl = null;
				try {
					try {
						// Constructing a URL only tests the syntax: a well-formed value is read as
						// a component project URI, a malformed one as a component slug under the
						// RM front-side URL.
						new URL(scopeUrl);
						componentUrl = ComponentProjectUris.componentResourceUriFromComponentProjectUri(scopeUrl);
					} catch (MalformedURLException e) {
						_tracer.warn(new StringBuilder("Not a valid component URL: ").append(scopeUrl).toString());
						componentUrl = ComponentProjectUris.componentResourceUriFromSlug(
									Config.getInstance().getRDMFrontSideURL(), scopeUrl);
					}
				} catch (Exception ex) {
					// Any other failure during component resolution is logged and leaves
					// componentUrl null, which the check below turns into a 400.
					_tracer.error(ex.getMessage());
				}
				if (CharUtil.isNullOrBlank(componentUrl)) {
	  				String msg = new StringBuilder("The input scope is not supported: ").append(scopeUrl).toString();
	  				_tracer.error(msg);
	  				setResponse(response, postUUID, 400, msg);
	  				PostTracker.failPost(postUUID);
	  				_tracer.endCall(_source);
	  				return;
				}
	  			_tracer.warn( new StringBuilder("Component scoped shapes refresh requested: ")
	  						.append(scopeUrl).toString());
				// As long as the component has configurations, scopeConfigurations is non-empty
				// and the project added here is not expanded; a component with no configurations
				// ends up refreshing all configurations of its project instead.
				String projectUrl = trsEnv.getProjectForComponent(componentUrl);
		    	scopeProjects.add(projectUrl);
				Collection<String> fgcConfigurations = trsEnv.getAllConfigurationsForComponent(componentUrl);
				for( String configurationUrl : fgcConfigurations) {
		    		scopeConfigurations.put(configurationUrl, projectUrl);
				}
			}
	    }

	    // Expansion to all configurations happens only when no configuration was named. Example:
	    // two projects with three and two configurations give five map entries, each pointing at
	    // its own project.
	    if (scopeConfigurations.isEmpty()) {
	    	// the scope is project-wide or greater
	    	if (scopeProjects.isEmpty()) {
				String msg = new StringBuilder("Could not identify the refresh scope based on ")
						.append(scopeUrl)
						.toString();
				_tracer.error(msg);
				setResponse(response, postUUID, 500, msg);
				PostTracker.failPost(postUUID);
				_tracer.endCall(_source);
				return;	    		
	    	}
	    	for( String scopeProjectUrl : scopeProjects) {
		    	Collection<String> projectConfigurations = trsEnv.getAllConfigurationsForProject( scopeProjectUrl );
				for(String configurationUrl : projectConfigurations) {
					scopeConfigurations.put(configurationUrl, scopeProjectUrl);
				}
	    	}
	    }
	    
	    // HashMap iteration order is unspecified, so configurations are processed in no particular
	    // order.
	    for(Map.Entry<String, String> configProjectEntry : scopeConfigurations.entrySet()) {
    		String configurationUrlToRefresh = configProjectEntry.getKey();
    		String configurationProject = configProjectEntry.getValue();
	    	// check here if this is a baseline, and if so, if the project was opted-in
		    if (trsEnv.isBaseline(configurationUrlToRefresh) && ! TrsEnvironment.isProjectOptedIn(configurationProject)) {
				String msg = new StringBuilder("Baseline ")
						.append(configurationUrlToRefresh)
						.append(" belongs to a project with no Configuration Management capabilities; skipping...")
						.toString();
				_tracer.warn(msg);
				continue;
		    }				
			// The type system is loaded per project and configuration, so the object types are
			// those visible in that configuration.
			IProjectTypeSystem ts = Trs2UtilsHelper.getTSProvider().getProjectTypesystem( configurationProject, configurationUrlToRefresh );
		    List<String> configurationObjectTypes = ts.findAllObjectTypeUris();
		    if (configurationObjectTypes != null) {
				// Shape URIs are built from the configuration URL with the RM front-side prefix
				// removed.
				String configurationFragment = trsEnv.removeRmFrontingUrl(configurationUrlToRefresh);
				for (String objectTypeUri : configurationObjectTypes) {
					String versionedURL = VersionedShapeHelper.getShapeUri(objectTypeUri, configurationFragment, true);
					// Published without a health check; each successful call overwrites the
					// response status and reason, so on success the reason names the last shape
					// published.
					publishResource(_tracer, postUUID, versionedURL, response, false);
				}
		    }
	    }
	    _tracer.endCall(_source);
	}
    
    /**
     * Starts an LQE data validation for this post. The body after the prefix must be a JSON object
     * with a string lqe URL, optionally a string validationReportName, and a components list given
     * either as a JSON array or as a string holding one; each component must be a string and is
     * URL-decoded when needed. A request made while another validation is in progress gets 406
     * naming the running one.
     */
    private static void validateLQEData(Tracer _tracer, String postUUID,
			String content, RMRestResponse response) throws Exception {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "validateLQEData");
	    _tracer.call(_source, postUUID, content, response );

	    String jsonInput = content;
	    if (content.startsWith(POST_VALIDATE_LQE_DATA)) {
	    	jsonInput = content.substring(POST_VALIDATE_LQE_DATA.length());
	    }
	    
	    if (jsonInput.trim().isEmpty()) {
			String msg = "No data was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			PostTracker.failPost(postUUID);
			_tracer.endCall(_source);
			return;
	    }

	    JSONObject inputJSON;
	    try {
	    	// A parse failure here answers 406, not the 400 used by the array-based handlers.
	    	inputJSON = JSONObject.parse(new StringReader(jsonInput));
	    }
	  	catch (IOException e)
	  	{
	  		String msg = new StringBuilder("Invalid request format: ")
	  				.append(e.getMessage())
	  				.toString();
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			PostTracker.failPost(postUUID);
			_tracer.endCall(_source);
			return;
	  	}

	    // A missing lqe member yields null, which also fails the instanceof test and is reported
	    // as an invalid format.
	    Object lqeURL = inputJSON.get("lqe");
	    if (! (lqeURL instanceof String)) {
	  		String msg = new StringBuilder("Invalid LQE URL format: ")
	  				.append(lqeURL)
	  				.toString();
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			PostTracker.failPost(postUUID);
			_tracer.endCall(_source);
			return;	    	
	    }
	    String lqeFrontingURL = (String)lqeURL;
	    
	    String validationReportName = null;
	    Object reportName = inputJSON.get("validationReportName");
	    if (reportName instanceof String) {
	    	validationReportName = (String) reportName;
	    }
	    // Without a components member, or with one that is neither a string nor an array,
	    // componentURLs is still null when it is passed to epValidateData.
	    Object components = inputJSON.get("components");
	    Object[] targets = null;
	    Set<String> componentURLs = null;
	    if (components instanceof String) {
	    	components = JSONArray.parse(new StringReader((String)components));
	    }
	    // A string value was parsed into a JSONArray just above; a parse error there propagates
	    // out of this method, and doPost answers 500.
	    if (components instanceof JSONArray) {
	    	targets = ((JSONArray)components).toArray();
	    	componentURLs = new HashSet<String>(targets.length);
	    	for (Object target : targets ) {
	    		if (target instanceof String) {
	    			String targetURL = (String) target;
	    			// The HashSet keeps each decoded component once, so listing the same component
	    			// twice passes it on once.
	    			targetURL = Trs2UtilsHelper.decodeIfNeeded(targetURL);
	    			componentURLs.add(targetURL);
	    		} else {
		    		String msg = new StringBuilder("Cannot read the provided components: ")
		    				.append(components)
		    				.toString();
					_tracer.error(msg);
					setResponse(response, postUUID, 406, msg);
					PostTracker.failPost(postUUID);
					_tracer.endCall(_source);
					return;
	    		}
	    	}
	    } 
	    LQEDataValidator validator = null;
		try {
			// The ID of the running validation is read before a new validator is created; a
			// non-null ID or a null validator are both treated as a validation already in
			// progress.
			String inProgress = LQEDataValidator.validationInProgress();
			validator = LQEDataValidator.newInstance(postUUID, lqeFrontingURL);
			if (inProgress != null || validator == null) {
				throw new ValidationInProgressException(inProgress);
			}
			// The validator writes its own results into the response; this method adds nothing on
			// success.
			validator.epValidateData(componentURLs, validationReportName, response);
		} catch (PostCancelledException pce) {
			// Cancellation is reported as 500 with the exception message, matching doPost's own
			// handling of cancelled posts.
			String msg = new StringBuilder("Validation cancelled upon request: ")
					.append(pce.getMessage()).toString();
			_tracer.warn(msg);
			PostTracker.failPost(postUUID);
			setResponse(response, postUUID, 500, 
								pce.getMessage() == null ? pce.getClass().getName() : pce.getMessage()); // no trace requested here
			_tracer.endCall(_source);
			return;
		} catch (ValidationInProgressException pex) {
			// This branch sets the response fields directly rather than through setResponse, so no
			// postUUID property is added.
			String msg = new StringBuilder("Another validation is already in progress: ")
					.append(pex.getUUID())
					.toString();
			response.setStatusCode(406);
			response.setReason(msg);
			response.setContentType(HttpContentTypes.TextPlain.getMimeType());
			response.setStream(StreamUtil.stringToUTFByteStream(msg));
			PostTracker.failPost(postUUID);
			_tracer.endCall(_source);
			return;
		} catch (Exception ex) {
			// The validator may have been created before the failure, so its own tracer is dumped
			// when available before the exception is rethrown to doPost.
			if (null != validator) { 
				Tracer vTracer = validator.getTracer();
				if (null != vTracer) {
					vTracer.traceError();
				}
			}
			PostTracker.failPost(postUUID);
			throw ex;
	    } finally {
	    	// Runs on every exit, including the in-progress rejection, and passes this post's ID.
	    	LQEDataValidator.stopValidationInProgress(postUUID);
	    }
	    
	    _tracer.endCall(_source);
	}

	/**
	 * Republishes the shapes affected by changed type versions. The body after the prefix is a
	 * JSON array of objects with a required versionURL and optional conceptURL and projectURL. For
	 * each object the stored type version is read; a type that is not an object type has its own
	 * versioned shape published, and then each affected configuration of the project has its
	 * shapes published and its type system invalidated. A malformed entry stops the request with
	 * 400, while a failure inside one entry is logged and the next entry is processed.
	 */
	private static void refreshTypeVersions(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshTypeVersions");
	    _tracer.call(_source, postUUID, content, response );

	    String urlArray = content;
	    if (content.startsWith(POST_REFRESH_SHAPES_PREFIX)) {
	    	urlArray = content.substring(POST_REFRESH_SHAPES_PREFIX.length());
	    }
	    
	    if (urlArray.trim().isEmpty()) {
			String msg = "No url was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			PostTracker.failPost(postUUID);
			_tracer.endCall(_source);
			return;
	    }

		JSONArray urls;
		try
		{
			urls = JSONArray.parse(new StringReader(urlArray));
		}
		catch (IOException e)
		{
			String msg = "Unable to parse the request URLs array";
			_tracer.error(msg, urlArray);
			setResponse(response, postUUID, 400, msg);
			PostTracker.failPost(postUUID);
			_tracer.endCall(_source);
			return;
		}
		// An empty array answers 404 and fails the post.
		if (urls == null || urls.isEmpty()) {
			String msg = "No URLs to refresh in TRS";
			_tracer.warn(msg, urlArray);
			setResponse(response, postUUID, 404, msg);
			PostTracker.failPost(postUUID);
			_tracer.endCall(_source);
			return;			
		}
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		
		_tracer.warn("Processing the type versions");
		// Entries before a malformed one have already been published when the 400 is returned.
		for(Object typeVersionInfo : urls.toArray()) {
			if (! (typeVersionInfo instanceof JSONObject)) {
				String msg = new StringBuilder("Unexpected input format; expected JSONObjects in the array but got ")
						.append(typeVersionInfo.toString())
						.toString();
				_tracer.error(msg);
				setResponse(response, postUUID, 400, msg);
				PostTracker.failPost(postUUID);
				_tracer.endCall(_source);
				return;			
			}
			JSONObject infoJSON = (JSONObject)typeVersionInfo;
			Object typeVersionObject = infoJSON.get("versionURL");
			if (! (typeVersionObject instanceof String)) {
				String msg = new StringBuilder("Unexpected input format; String expected but got something else for ")
						.append(typeVersionObject)
						.toString();
				_tracer.error(msg);
				setResponse(response, postUUID, 400, msg);
				PostTracker.failPost(postUUID);
				_tracer.endCall(_source);
				return;			
			}
			String typeVersionURL = (String) typeVersionObject;
			// A non-string or missing conceptURL or projectURL is treated as absent, not as an
			// error.
			Object conceptObject = infoJSON.get("conceptURL");
			String conceptURL = null;
			if (conceptObject instanceof String) {
				conceptURL = (String) conceptObject;
			}
			Object projectObject = infoJSON.get("projectURL");
			String projectUrl = null;
			if (projectObject instanceof String) {
				projectUrl = (String) projectObject;
			}
			try {
				StorageParams sParams = new StorageParams();
				_tracer.debug("Version storage retrieve", sParams);
				sParams.setURI( typeVersionURL );
				// Each storage read in this class marks its request as preauthorized before
				// execute.
				sParams.setPreauthorizedUser();
	    		IServiceResponse reply = IStorageService.RETRIEVE.create(sParams).execute();
				// Project resolution order is the input projectURL, then the project context of
				// the stored version, then a lookup by concept URL further down.
				if (CharUtil.isNullOrBlank(projectUrl)) {
					projectUrl = reply.getProjectContext();
				}
	    		_tracer.debug("Obtaining type RDF model");
				// The reply is adapted to a Jena model; the concept is the given conceptURL
				// resource or, when none was given, the first type-like resource found by
				// findTypeResource.
				Model typeModel = (Model) reply.getAdapter(Model.class);
				_tracer.debug("Obtaining the type concept");
				Resource concept = CharUtil.isNullOrBlank(conceptURL) ?
										findTypeResource(typeModel) :
										typeModel.getResource(conceptURL);
				// Jena's getResource returns a resource even when the model holds no statements
				// about it, so this null check only catches findTypeResource finding nothing.
				if (concept == null) {
					_tracer.error(new StringBuilder( "Not a type? Could not identify the type resource for ")
												.append(typeVersionURL).toString());
					continue;
				}
				// A concept without an rdf:type statement makes getProperty return null and the
				// chained call throw; the catch at the end of the entry reports it.
				String typeRDFuri = concept.getProperty(RDF.type).getResource().getURI();
		    	
				// publish the versioned URL as a modification
				if (!(RRMType.ObjectType.getURI().equals(typeRDFuri))) {
					// A type that is not an object type gets the versioned shape derived straight
					// from its type version URL published here, without any configuration; object
					// types are handled per configuration below.
					String versionedURL = TrsCommonHelper.typeVersionToVersionedShape(typeVersionURL);
					publishResource(_tracer, postUUID, versionedURL, response, false);
				}
				conceptURL = concept.getURI();
				// Only reached when neither the input nor storage named a project; the concept URL
				// taken from the model is used for the lookup.
				if (CharUtil.isNullOrBlank(projectUrl)) {
					_logger.warn("No project information in the input or obtained from storage. Trying to fing it...");
					projectUrl = TrsEnvironment.instance().getProjectForResource(conceptURL);
					if (CharUtil.isNullOrBlank(projectUrl)) {
						_tracer.error(new StringBuilder("No project information could be obtained for ")
								.append(typeVersionURL)
								.toString());
						continue;
					}
				}
				// Projects that TrsEnvironment does not report as valid are skipped with a warning
				// naming them archived.
				if (! TrsEnvironment.instance().isValidProject(projectUrl)) {
					_logger.warn( new StringBuilder("Project is archived, no point in trying to repair the versioned resource. Skipping ")
							.append(projectUrl).toString());
					continue;
				}
				// find all affected configurations
				Collection<String> configurations = Trs2UtilsHelper.getConfigService().findConfigurationsForProject_ComponentAware(projectUrl, true, true, false);
				// Collects the configurations where something was published, so that their type
				// systems are invalidated after the configuration loop.
				Set<String> affectedConfigurations = new HashSet<String>();
				for (String configurationURL : configurations) {
					// Archived configurations and baselines of projects that are not opted in are
					// skipped.
					if (trsEnv.isConfigurationArchived(configurationURL)) {
						_tracer.debug( new StringBuilder("Skipping archived configuration ")
								.append(configurationURL).toString() );
						continue;
					}
			    	// check here if this is a baseline, and if so, if the project was opted-in
				    if (trsEnv.isBaseline(configurationURL) && ! TrsEnvironment.isProjectOptedIn(projectUrl)) {
						String msg = new StringBuilder("Baseline ")
								.append(configurationURL)
								.append(" belongs to a project with no Configuration Management capabilities")
								.toString();
						_tracer.warn(msg);
						continue;
				    }				
				    // For an object type, the configuration-based shape is published only in
				    // configurations whose current version of the concept is exactly this type
				    // version; a configuration selecting another version is left alone.
				    if (RRMType.ObjectType.getURI().equals(typeRDFuri)) {
					    CoreParams coreParams = new CoreParams();
					    coreParams.setConceptUri(conceptURL)
							  .setConfigurationUri(configurationURL)
							  .setPreauthorizedUser();
		    	
					    String version = Trs2UtilsHelper.getConfigService().getVersion(coreParams);
					    if (typeVersionURL.equals(version)) {
						    String configurationFragment = trsEnv.removeRmFrontingUrl(configurationURL);
						    String versionedURL = TrsCommonHelper.typeToVersionedConfigurationBasedShape(conceptURL, configurationFragment);
						    // The configuration counts as affected only if publishResource reports
						    // success.
						    if ( publishResource(_tracer, postUUID, versionedURL, response, false)) {
							    affectedConfigurations.add(configurationURL);
						    }	    		
					    }
				    } else {
				    	// publish the versioned URLs of all the affected object types
				    	IProjectTypeSystem ts = Trs2UtilsHelper.getTSProvider().getProjectTypesystem( projectUrl, configurationURL );
				    	List<String> affectedObjectTypes = null;
				    	// Attribute definitions and attribute types affect the object types that
				    	// use them, and a link type affects every object type; any other type
				    	// leaves the list null and publishes nothing.
				    	if (RRMType.AttributeDefinition.getURI().equals(typeRDFuri)) {
					    	affectedObjectTypes = ts.findObjectTypesUsingAttributeDefinition(conceptURL);
				    	} else if (RRMType.AttributeType.getURI().equals(typeRDFuri)) {
				    		affectedObjectTypes = ts.findObjectTypesUsingAttributeType(conceptURL);
			    		} else if (RRMType.LinkType.getURI().equals(typeRDFuri)) {
			    			// all object types are published as updated for a link type
			    			affectedObjectTypes = ts.findAllObjectTypeUris();
				    	}
				    	if (affectedObjectTypes != null) {
		    				// A non-empty list marks the configuration affected before publishing,
		    				// whether or not each publish succeeds.
		    				if (affectedObjectTypes.size() > 0) {
		    					affectedConfigurations.add(configurationURL);
		    				}
		    				String configurationFragment = trsEnv.removeRmFrontingUrl(configurationURL);
				    		for (String objectTypeUri : affectedObjectTypes) {
								String versionedURL = VersionedShapeHelper.getShapeUri(objectTypeUri, configurationFragment, true);
								publishResource(_tracer, postUUID, versionedURL, response, false);
				    		}
				    	}
				    }
				}
				// invalidate the TS for all matching configurations
				for (String affectedConfiguration : affectedConfigurations) {
					// Invalidation runs after the configuration loop, so it covers every
					// configuration found affected for this entry.
					Trs2UtilsHelper.getTSProvider().invalidateTypeSystems(affectedConfiguration);
				}
			} catch (Exception ex) {
				// String.valueOf keeps a null exception message printable as null.
				_tracer.error(new StringBuilder(String.valueOf(ex.getMessage()))
							.append(" exception while processing ")
							.append(typeVersionURL).toString());
			}
		}
	    _tracer.endCall(_source);
	}

	/**
	 * Finds the type concept in a type version model by testing rdf:type values in a fixed
	 * priority: object type, attribute definition, attribute type, link type. The first resource
	 * of the first matching type is returned; if several resources share that type, which one
	 * comes first depends on the model's iterator. Returns null when none of the four types
	 * occurs.
	 */
	private static Resource findTypeResource(Model model) {
		ResIterator it =  model.listResourcesWithProperty(RDF.type, RRMType.ObjectType);
		if (it.hasNext())
			return it.next();
		
		it =  model.listResourcesWithProperty(RDF.type, RRMType.AttributeDefinition);
		if (it.hasNext())
			return it.next();
		
		it =  model.listResourcesWithProperty(RDF.type, RRMType.AttributeType);
		if (it.hasNext())
			return it.next();
		
		it =  model.listResourcesWithProperty(RDF.type, RRMType.LinkType);
		if (it.hasNext())
			return it.next();
		
		return null;
	}

	/**
	 * Requests triple and text index updates for listed versions. The body after the prefix is a
	 * JSON array of version URLs; each must start with the RM front-side URL and map to a storage
	 * name and a version ID, from which a storage URI of the form storage/name/id is built. A
	 * failure on one URL is logged and the rest continue; the result is 206 if any URL had a
	 * problem, otherwise 200. Unlike refreshTypeVersions, the early rejections here leave failPost
	 * to no one and only set the response.
	 */
	private void reindexVersions(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
	    final String _source = Tracer.getSource(this, "reindexVersions");
	    _tracer.call(_source, postUUID, content, response );

	    String urlArray = content;
	    if (content.startsWith(POST_REINDEX_PREFIX)) {
	    	urlArray = content.substring(POST_REINDEX_PREFIX.length());
	    }
	    
	    if (urlArray.trim().isEmpty()) {
			String msg = "No url was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return;
	    }

		JSONArray urls;
		try
		{
			urls = JSONArray.parse(new StringReader(urlArray));
		}
		catch (IOException e)
		{
			String msg = "Unable to parse the request URLs array";
			_tracer.error(msg, urlArray);
			setResponse(response, postUUID, 400, msg);
			_tracer.endCall(_source);
			return;
		}
		if (urls == null || urls.isEmpty()) {
			String msg = "No URLs to delete";
			_tracer.warn(msg, urlArray);
			setResponse(response, postUUID, 404, msg);
			_tracer.endCall(_source);
			return;			
		}
		
		_tracer.warn("Preparing the list of specified versions");
		// convert to a list of versions to reindex
		String[] versionsToReindex = Trs2UtilsHelper.toList(_tracer, urls.toArray()).toArray(new String[]{});
		boolean problems = false;
		for (String versionToReindex : versionsToReindex) {
			_tracer.debug(new StringBuilder("Preparing version ").append(versionToReindex).toString());
			String prepMsg = "";
			try {
				// URLs outside the front-side URL are skipped and flagged, since both the storage
				// name and the version ID are derived by tests against that prefix.
				if (! versionToReindex.startsWith(Config.getInstance().getRDMFrontSideURL())) {
					_tracer.error( new StringBuilder(String.valueOf(versionToReindex))
							.append(" does not start with the expected ")
							.append(Config.getInstance().getRDMFrontSideURL())
							.toString() );
					problems = true;
					continue;
				}
				// prepMsg names the step in progress, so the warning in the catch says which step
				// threw.
				prepMsg = new StringBuilder("parsing ").append(versionToReindex).toString();
				URIUtil.parse(versionToReindex);
				prepMsg = new StringBuilder("getting storage mapping info for ").append(versionToReindex).toString();
				// A null storage name means the URL matched none of the links, resources or types
				// forms.
				String storageName = getStorageName(versionToReindex);
				if (CharUtil.isNullOrBlank(storageName)) {
					_tracer.error( new StringBuilder("Could not identify the storage name for ")
									.append(versionToReindex).toString() );					
					problems = true;
					continue;
				}
				prepMsg = new StringBuilder("getting version id for ").append(versionToReindex).toString();
				String resourceId = getVersionId(_tracer, versionToReindex);
				// Example: with storage name N and version ID S the storage URI is storage/N/S.
				String storageURI = new StringBuilder("storage/")
					.append(storageName).append("/").append(resourceId).toString();
				// The same task object, stamped with the current time, is requested from both the
				// triple index and the text index.
				long now = System.currentTimeMillis();
				prepMsg = "creating indexing task";
				Task thisTask = Task.newIndexUpdate(storageURI, now);
				prepMsg = "requesting index updates";
				Trs2UtilsHelper.INSTANCE.getTripleIndex().request(thisTask);
				Trs2UtilsHelper.INSTANCE.getTextIndex().request(thisTask);
			} catch (Exception ex) {
				problems = true;
				_tracer.warn(new StringBuilder("Exception ")
						.append(ex.getMessage())
						.append(" while ")
						.append(prepMsg)
						.toString());
			}
		}
		// One failed URL is enough for 206; the 200 message means the index updates were
		// requested, not that they have run.
		if (problems) {
			setResponse(response, postUUID, 206, "Some problems were encountered; check the server logs");
		} else {
			setResponse(response, postUUID, 200, "Reindex post OK");
		}

	    _tracer.endCall(_source);
	}

	/**
	 * Derives the version ID used in the storage URI from a version URL; returns null when the URL
	 * matches none of the handled forms or a lookup finds nothing.
	 */
	private String getVersionId(Tracer _tracer, String versionURL) {
	    final String _source = Tracer.getSource(this, "getVersionId");
	    _tracer.call(_source, versionURL );
	    String frontingURL = Config.getInstance().getRDMFrontSideURL();
	    // Resource and link URLs give their slug directly, type versions give the slug before the
	    // "/typeversion" suffix, and configuration-based shapes are resolved to the slug of the type version
	    // selected in that configuration.
	    if (versionURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedLinks) ||
	    	versionURL.startsWith(new StringBuilder(String.valueOf(frontingURL)).append(TrsCommonHelper.SERVICE_PATH_Links).toString()) ||
	    	versionURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedResources) ||
	    	versionURL.startsWith(new StringBuilder(String.valueOf(frontingURL)).append(TrsCommonHelper.SERVICE_PATH_Resources).toString())) {
	    	return Trs2UtilsHelper.getSlug(versionURL);
	    } else if (versionURL.endsWith("/typeversion")) {
	    	// lastIndexOf with idx below 1 rejects a URL that is only the suffix. Example:
	    	// .../T1/typeversion is cut to .../T1 before its slug is taken.
	    	int idx = versionURL.lastIndexOf("/typeversion");
	    	if (idx < 1) {
	    		_tracer.endCall(_source);
	    		return null;
	    	}
	    	String strippedFragment = versionURL.substring(0, idx);
	    	return Trs2UtilsHelper.getSlug(strippedFragment);
	    } else if (versionURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes)) {
	    	// Configuration-based shape URLs have the form shape part, configuration segment,
	    	// configuration fragment; the segment must occur after position 0.
	    	int idx = versionURL.indexOf(TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration);
	    	if (idx < 1) {
	    		_tracer.endCall(_source);
	    		return null;	    		
	    	}
	    	String objTypeConceptURL = versionURL.substring(0, idx);
	    	// Swapping the versioned-shapes path for the types path turns the shape part into the
	    	// object type concept URL.
	    	objTypeConceptURL = objTypeConceptURL.replace(TrsCommonHelper.SERVICE_PATH_VersionedShapes, TrsCommonHelper.SERVICE_PATH_Types);
	    	String configurationFragment = versionURL.substring(idx + TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration.length());
	    	if (CharUtil.isNullOrBlank(configurationFragment)) {
	    		_tracer.endCall(_source);
	    		return null;
	    	}
	    	// The configuration fragment is relative to the front-side URL, so it is re-prefixed,
	    	// with a slash inserted only when the front-side URL lacks a trailing one.
	    	String configurationURL = Config.getInstance().getRDMFrontSideURL();
	    	if (! configurationURL.endsWith("/")) {
	    		configurationURL = new StringBuilder(String.valueOf(configurationURL)).append("/").toString();
	    	}
	    	configurationURL = new StringBuilder(String.valueOf(configurationURL)).append(configurationFragment).toString();
	    	List<String> typeConcepts = new ArrayList<String>(1);
	    	typeConcepts.add(objTypeConceptURL);
	    	// The concept is looked up in that configuration; the slug of the selected type
	    	// version is the ID, or null when the configuration selects no version.
	    	Map<String, IVersionInfo> typeVersions =  mapConceptsToVersions(_tracer, configurationURL, typeConcepts);
	    	IVersionInfo typeVersion = typeVersions.get(objTypeConceptURL);
	    	if (typeVersion == null) {
	    		_tracer.endCall(_source);
	    		return null;
	    	}
	    	String slug = Trs2UtilsHelper.getSlug(typeVersion.getVersion());
	    	_tracer.endCall(_source);
	    	return slug;
	    } else if (versionURL.startsWith(new StringBuilder(String.valueOf(frontingURL)).append(TrsCommonHelper.SERVICE_PATH_Types).toString())) {
	    	// Plain type URLs under the front-side types path give their slug directly; this form
	    	// is tested last, after the typeversion suffix and the configuration-shape forms.
	    	return Trs2UtilsHelper.getSlug(versionURL);
	    }
	    _tracer.endCall(_source);
	    return null;
	}

	/**
	 * Looks up the version each concept has in a configuration, through TrsEnvironment when the
	 * Config workaround flag is on and through the configuration service otherwise. Callers read
	 * the result with get and treat a missing concept as having no version in that configuration.
	 */
	private static Map<String, IVersionInfo> mapConceptsToVersions(Tracer _tracer,
			String configurationURL, Collection<String> conceptURLs) {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class, "mapConceptsToVersions");
	    _tracer.call(_source, configurationURL, conceptURLs );
	    Map<String, IVersionInfo> map;
	    if (Config.getInstance().useWorkaroundFor103428()) {
		    map = TrsEnvironment.instance().getVersionsForConcepts_Workaround(configurationURL, conceptURLs);
	    } else {	    
		    map = Trs2UtilsHelper.getConfigService().getVersionsForConcepts(configurationURL, conceptURLs );
	    }
	    _tracer.endCall(_source);
	    return map;
	}

	/**
	 * Maps a URL to the storage name of the links, resources or types service by the same path
	 * tests as getVersionId; the first matching group wins, and null means the URL belongs to none
	 * of them or is blank.
	 */
	private static String getStorageName(String versionedURL) {
		if (CharUtil.isNullOrBlank(versionedURL)) {
			return null;
		}
	    String frontingURL = Config.getInstance().getRDMFrontSideURL();
	    if (versionedURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedLinks) ||
	    	versionedURL.startsWith(new StringBuilder(String.valueOf(frontingURL)).append(TrsCommonHelper.SERVICE_PATH_Links).toString())) {
	    	return RRCConstants.Service.Links.getStorageName();
	    } else if (versionedURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedResources) ||
	    	versionedURL.startsWith(new StringBuilder(String.valueOf(frontingURL)).append(TrsCommonHelper.SERVICE_PATH_Resources).toString())) {
	    	return RRCConstants.Service.Resources.getStorageName();
	    } else if (versionedURL.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes) ||
	    	versionedURL.startsWith(new StringBuilder(String.valueOf(frontingURL)).append(TrsCommonHelper.SERVICE_PATH_Types).toString())) {
	    	return RRCConstants.Service.Types.getStorageName();
	    }
	    return null;
	}
	
	/**
	 * Concept URL and version URL from one mappedPairs entry of a NEWVDI010s: request;
	 * correctAndPublishVDI10sInConfiguration reads the fields directly.
	 */
	private static class MappedPair {
		private String conceptURL;
		private String versionURL;
		
		public MappedPair(String cUrl, String vUrl) {
			conceptURL = cUrl;
			versionURL = vUrl;
		}
	}

	/**
	 * Parses the VDI028s: body, a JSON array of type URLs, and hands the usable ones to
	 * repair028s. Strings outside the types service fronting URL are skipped with only a warning,
	 * while non-string elements mark a problem. Returns true when problems were found; doPost does
	 * not read the value, so only the response reaches the caller.
	 */
	private boolean repairVDI028s(Tracer _tracer, String postUUID, String content,
			RMRestResponse response) throws IOException {
	    final String _source = Tracer.getSource(this, "repairVDI028s");
	    _tracer.call(_source, postUUID, content, response );

	    String typeURLArrayString = content;
	    if (content.startsWith(POST_REPAIR_VDI028s)) {
	    	typeURLArrayString = content.substring(POST_REPAIR_VDI028s.length());
	    }
	    if (typeURLArrayString.trim().isEmpty()) {
			String msg = "No data was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return false;
	    }
	    
	    _tracer.warn("Parsing the repair input");
	    JSONArray typeURLarray;
	    try
	    {
	    	typeURLarray = JSONArray.parse(new StringReader(typeURLArrayString));
	    }
	    catch (IOException e)
	    {
	    	String msg = "Unable to parse the request URLs array";
	    	_tracer.error(msg, typeURLArrayString);
	    	setResponse(response, postUUID, 400, msg);
	    	_tracer.endCall(_source);
	    	return false;
	    }
	    
	    boolean problems = false;
	    Object[] urls = typeURLarray.toArray();
	    List<String> typeURLs = new ArrayList<String>(urls.length);
	    for (Object url : urls) {
	    	if (url instanceof String) {
	    		if (! ((String)url).startsWith(RRCConstants.Service.Types.getFrontingUrl())) {
					_logger.warn(new StringBuilder("Skippping... Don't know how to process URL ").append(url).toString());					
	    		} else {
	    			typeURLs.add((String)url);
	    		}
	    	} else {
	    		_logger.error("Bad input format! Array does not contain JSON objects" );
	    		problems = true;
	    	}
	    }

	    // |= keeps a problem from the input check even when the repair itself succeeds.
	    problems |= repair028s(_tracer, postUUID, typeURLs, response);
	    _tracer.endCall(_source);
	    return problems;
	}
	
	/**
	 * Performs the repair of Type versions mapped for versioned resources.
	 * 
	 * @param _tracer a Tracer
	 * @param postUUID the ID of this post
	 * @param typeURLs the URLs of the types that should be repaired
	 * @param response an RMRestResponse to set the post response information
	 * @return {@code true} if problems were encountered, {@code false} otherwise
	 */
	private boolean repair028s(Tracer _tracer, String postUUID,
			List<String> typeURLs, RMRestResponse response) {
		final String _source = Tracer.getSource(this, "repair028s");
		_tracer.call(_source, postUUID, typeURLs, response);
		// An empty list counts as a problem but sets no response status, so only the return value
		// shows it.
		if (typeURLs.isEmpty()) {
			_logger.warn("No type URLs identified for repairing.");
			_tracer.endCall(_source);
			return true;
		}
	    boolean problems = false;
	    TrsEnvironment env = TrsEnvironment.instance();
	    // Collects type URLs repaired in at least one configuration; they receive deletion events
	    // at the end.
	    Set<String> okToDelete = new HashSet<String>();
	    for (String typeURL : typeURLs) {
	    	if (CharUtil.isNullOrBlank(typeURL)) {
	    		_logger.warn("Skipping empty type URL");
	    		continue;
	    	}
	    	_logger.warn(new StringBuilder("Processing ").append(typeURL).toString());
	    	String projectURL = null;
	    	Boolean isShape = null;
	    	String conceptURL = null;
	    	try {
				StorageParams sParams = new StorageParams();
				sParams.setURI(typeURL);
				sParams.setPreauthorizedUser();
				_tracer.debug("Version storage retrieve", sParams);
				IServiceResponse reply = IStorageService.RETRIEVE.create(sParams).execute();
				projectURL = reply.getProjectContext();
				Model model = (Model) reply.getAdapter(Model.class);
				// The first resource with any rdf:type in the model is taken as the type concept,
				// and it must lie under the types service fronting URL.
				ResIterator it = model.listResourcesWithProperty(RDF.type);
				if (! it.hasNext()) {
					_logger.error("Could not identify type resource in model. Skipping...");
					_logger.error(RDFWriterUtil.serializeModelToString(model));
					problems = true;
					continue;
				}
				Resource typeResource = it.next();
				if (! typeResource.getURI().startsWith(RRCConstants.Service.Types.getFrontingUrl())) {
					_logger.error(new StringBuilder("Unexpected resource found: ").append(typeResource.getURI()).toString());
					problems = true;
					continue;
				}
				conceptURL = typeResource.getURI();
				Statement typeStmt = typeResource.getProperty(RDF.type);
				Resource typeType = typeStmt.getResource();
				// isShape is assigned only after the concept passed its checks, so it is non-null
				// wherever it is unboxed below.
				isShape = RRMType.ObjectType.getURI().equals(typeType.getURI());
			} catch (Exception e) {
				_logger.error(new StringBuilder("Could not retrieve the type model for ")
								.append(typeURL)
								.toString(), e);
				problems = true;
				continue;
			}
	    	// The storage project context wins; a lookup by the type URL is the fallback.
	    	if (CharUtil.isNullOrBlank(projectURL)) {
	    		projectURL = env.getProjectForResource(typeURL);
	    		if (CharUtil.isNullOrBlank(projectURL)) {
	    			_logger.error(new StringBuilder("Could not identify the project of ")
	    							.append(typeURL)
	    							.toString());
    				problems = true;
	    			continue;
	    		}
	    	}
	    	if (CharUtil.isNullOrBlank(conceptURL)) {
	    		_logger.error(new StringBuilder("Could not identify the concept URL for ")
	    						.append(typeURL)
	    						.toString());
	    		problems = true;
	    		continue;
	    	}
	    	// Configurations come from TrsEnvironment.getAllConfigurationsForProject; only
	    	// opted-out baselines and configurations without a current version of the concept are
	    	// skipped below.
	    	Collection<String> activeConfigurations = env.getAllConfigurationsForProject(projectURL);
	    	// Reset for each type URL, so the shape URI built without a configuration is published
	    	// once per type, while its selection is still patched in every configuration.
	    	Set<String> alreadyPublished = new HashSet<String>();
	    	for (String configurationURL : activeConfigurations) {
	    		if (env.isBaseline(configurationURL) && ! TrsEnvironment.isProjectOptedIn(projectURL)) {
	    			_logger.warn(new StringBuilder("Skipping opt-out baseline ")
	    						.append(configurationURL)
	    						.toString());
	    			continue;
	    		}
	    		// Configurations with no current version of the concept are skipped without
	    		// counting as a problem.
	    		String versionURL = env.getCurrentVersionInConfiguration(configurationURL, conceptURL);
	    		if (CharUtil.isNullOrBlank(versionURL)) {
	    			_logger.warn( String.format("No mapping for %s in %s", typeURL, configurationURL));
	    			continue;
	    		}
	    		try {
	    			if (isShape) {
	    				// this generates a new event
	    		    	String configurationFragment = env.removeRmFrontingUrl(configurationURL);
	    				// Object types get a configuration-based shape URI, published after a
	    				// health check and then added to that configuration's selections with no
	    				// URL removed.
	    				String versionedURL = VersionedShapeHelper.getShapeUri(conceptURL, configurationFragment, true);
	    		    	if (! publishResource(_tracer, postUUID, versionedURL, response, true)) {
	    		    		_logger.error(new StringBuilder("Could not publish ").append(versionedURL).toString());
	    					problems = true;
	    					continue;
	    		    	}
	    		    	patchSelection(_tracer, configurationURL, null, versionedURL);
	    			} else {
	    		    	// Other types use a shape URI built with no configuration fragment, shared
	    		    	// by all configurations of the project.
	    		    	String versionedURL = VersionedShapeHelper.getShapeUri(conceptURL, null, false);
	    		    	if (alreadyPublished.contains(versionedURL)) {
	    		    		_logger.warn(new StringBuilder("Skipping the already published ")
	    		    					.append(versionedURL)
	    		    					.toString());
	    		    	} else if (! publishResource(_tracer, postUUID, versionedURL, response, true)) {
	    		    		_logger.error(new StringBuilder("Could not publish ").append(versionedURL).toString());
	    					problems = true;
	    					continue;
	    		    	}
		    			alreadyPublished.add(versionedURL);
	    		    	patchSelection(_tracer, configurationURL, null, versionedURL);
	    			}
	    			// Added once the first configuration completed; a later failure in another
	    			// configuration does not remove it.
	    			okToDelete.add(typeURL);
				} catch (Exception e) {
					_logger.error(new StringBuilder("Could not process ")
								.append(typeURL)
								.toString(), e);
					problems = true;
				}	    		
	    	}
	    }
	    // The deletion events target the original type URLs from the request, not the shapes just
	    // published.
	    if (! okToDelete.isEmpty()) {
	    	_tracer.warn("Publishing the delete events for the repaired URLs");
	    	// A failed delete publish is counted as a problem; earlier problems are kept.
	    	problems |= ! Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(okToDelete.toArray(new String[] {}));
	    }
	    if (problems) {
			setResponse(response, postUUID, 206, "Problems encountered while repairing VDI028s; check the server logs");
	    }
	    _tracer.endCall(_source);
	    return problems;
	}	
	
	/**
	 * Repairs bindings whose versioned URLs need a new core part. The body is a JSON array of
	 * objects with versionURL, conceptURL and optional projectURL; malformed entries are only
	 * logged. Each binding's stored model supplies its core concept through boundArtifact; then,
	 * per project and per non-archived configuration, the binding and core versions selected there
	 * are combined into a new versioned URL, which is published and swapped into the selections,
	 * and the old versioned URL is queued for deletion.
	 */
	private boolean repairVDI020s(	Tracer _tracer, String postUUID, String content,
			RMRestResponse response) throws UnsupportedEncodingException {
	    final String _source = Tracer.getSource(this, "repairVDI020s");
	    _tracer.call(_source, postUUID, content, response );

	    String bindingInfoArray = content;
	    if (content.startsWith(POST_REPAIR_VDI020s)) {
	    	bindingInfoArray = content.substring(POST_REPAIR_VDI020s.length());
	    }
	    if (bindingInfoArray.trim().isEmpty()) {
			String msg = "No data was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return false;
	    }
	    
	    _tracer.warn("Parsing the repair input");
	    JSONArray versionedMappings;
	    try
	    {
	    	versionedMappings = JSONArray.parse(new StringReader(bindingInfoArray));
	    }
	    catch (IOException e)
	    {
	    	String msg = "Unable to parse the request URLs array";
	    	_tracer.error(msg, bindingInfoArray);
	    	setResponse(response, postUUID, 400, msg);
	    	_tracer.endCall(_source);
	    	return false;
	    }
	    
	    
	    Object[] versionedTriples = versionedMappings.toArray();
	    _tracer.debug("Gathering the versioned concept project triples");
	    // Three maps keyed by input: versioned URL to concept, concept back to versioned URL, and
	    // versioned URL to project. If two entries share a concept, the later versioned URL wins
	    // in conceptToVersionedMap, and that is the one later replaced in the selections.
	    Map<String, String> versionedToConceptMap = new HashMap<String, String>();
	    Map<String, String> conceptToVersionedMap = new HashMap<String, String>();
	    Map<String, String> versionedToProjectMap = new HashMap<String, String>();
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
	    				} else {
	    					_logger.warn(new StringBuilder("Unable to get project info for ")
	    								.append(versionedUrl).toString());
	    				}
	    			} else {
	    				_logger.error(new StringBuilder("Bad input format! Cannot get the concept URL for ")
	    							.append(versionedUrl).toString());
	    			}
	    		} else {
	    			_logger.error("Bad input format! Cannot get the versioned URL" );
	    		}
	    	} else {
	    		_logger.error("Bad input format! Array does not contain JSON objects" );
	    	}
	    }
	    
	    
	    _tracer.warn( "Retrieving information about the affected versions");
	    // map the initial binding versions to their parent core concepts 
	    // so we will be able to map the respective core versions for each configuration
	    HashMap<String, String> bindingConceptToCoreConceptMap = new HashMap<String, String>();
	    Map<String, Set<String>> projectToConcepts = new HashMap<String, Set<String>>();
	    // Iterates only versioned URLs that came with a concept; entries lacking one were never
	    // added to versionedToConceptMap.
	    for (String versionedURL : versionedToConceptMap.keySet()) {
	    	StorageParams sParams = new StorageParams();
	    	// Example: .../X/core/Y is cut to .../X before conversion to a resources URL; a URL
	    	// without /core/, or with it at index 0, is used whole.
	    	int coreIdx = versionedURL.indexOf("/core/");
	    	String versionStorageURI = versionedURL;
	    	if (coreIdx > 0) {
				versionStorageURI = versionedURL.substring(0, coreIdx);
	    	}
			versionStorageURI = VersionedResourcesOSLCHandler.versionedToResources(versionStorageURI);
			sParams.setURI(versionStorageURI);
			sParams.setPreauthorizedUser();
	    	
			_tracer.debug("Version storage retrieve", sParams);
			// A failing retrieve is not caught here and ends the whole post with doPost's 500.
			IServiceResponse reply = IStorageService.RETRIEVE.create(sParams).execute();
			String projectUrl = reply.getProjectContext();
			String conceptURL = versionedToConceptMap.get(versionedURL);

			// The order here differs from refreshTypeVersions: storage project context first, then
			// the input projectURL, then a lookup by concept.
			if (CharUtil.isNullOrBlank(projectUrl)) {
				projectUrl = versionedToProjectMap.get(versionedURL);
				if (CharUtil.isNullOrBlank(projectUrl)) {
					_logger.warn("No project information in the input or obtained from storage. Trying to fing it...");
					projectUrl = TrsEnvironment.instance().getProjectForResource(conceptURL);
					if (CharUtil.isNullOrBlank(projectUrl)) {
						_tracer.error(new StringBuilder("No project information could be obtained for ")
								.append(versionedURL).toString());
						continue;
					}
				}
			}
			if (! TrsEnvironment.instance().isValidProject(projectUrl)) {
				_logger.warn( new StringBuilder("Project is archived, no point in trying to repair the versioned resource. Skipping ")
						.append(projectUrl).toString());
			}
			// Concepts are grouped per project so each configuration is queried once for all
			// concepts of that project.
			Set<String> concepts = projectToConcepts.get(projectUrl);
			if (concepts == null) {
				concepts = new HashSet<String>();
				projectToConcepts.put(projectUrl, concepts);
			}
			concepts.add(conceptURL);
			Model storageModel = null;
			try {
				_tracer.debug("Get version model", versionedURL);
				storageModel = (Model) reply.getAdapter(Model.class);
			} catch (Exception e) {
				_tracer.error(new StringBuilder("Could not obtain the binding version storage model for ")
								.append(versionStorageURI).toString() );
				continue;
			}
			Resource binding = storageModel.getResource(conceptURL);
			if (binding == null) {
				_tracer.error( new StringBuilder(String.valueOf(versionedURL)).append(": Concept resource not found for ").append(conceptURL).toString() );
				continue;
			}
			// The concept resource must carry boundArtifact; its object is the core concept whose
			// version is later looked up per configuration.
			Statement s = binding.getProperty(RRMModules.boundArtifact);
			if (s == null) {
				_tracer.error( new StringBuilder(String.valueOf(versionStorageURI)).append(" is not a binding according to its model").toString() );
				continue;
			}
			String coreConceptURL = s.getResource().getURI();
			bindingConceptToCoreConceptMap.put(conceptURL, coreConceptURL);
	    }
	    
	    // problems collects failures from publishing, selection patching and the final deletion
	    // publishing, and decides between 206 and 200.
	    boolean problems = false;
	    Set<String> projects = projectToConcepts.keySet();
	    Set<String> toBeDeletedFromTRS = new HashSet<String>();
	    for (String projectURL : projects) {
	    	_tracer.warn(new StringBuilder("Repairing project ")
	    				.append(projectURL).toString());
	    	// Configurations come from the configuration service with the same flag values as in
	    	// refreshTypeVersions; archived ones are then filtered through TrsEnvironment.
	    	Collection<String> configurations = Trs2UtilsHelper.getConfigService()
	    					.findConfigurationsForProject_ComponentAware(projectURL, true, true, false);
	    	for (String configurationURL : configurations) {
	    		if (TrsEnvironment.instance().isConfigurationArchived(configurationURL)) {
					_tracer.warn(new StringBuilder("Skipping archived configuration ").append(configurationURL).toString());
					continue;
	    		}
	    		Collection<String> conceptUris = projectToConcepts.get(projectURL);
	    		_tracer.warn(new StringBuilder("Getting mapped binding versions for ").append(configurationURL).toString());
	    		// Two lookups per configuration: the selected versions of the binding concepts,
	    		// then the selected versions of their core concepts.
	    		Map<String, IVersionInfo> versionsInfo = mapConceptsToVersions(_tracer, configurationURL, conceptUris);
	    		// now get all the respective versioned resource core concepts and then map the corresponding core versions
	    		Set<String> coreConceptsForProject = new HashSet<String>();
	    		for( String conceptUri : conceptUris ) {
	    			coreConceptsForProject.add(bindingConceptToCoreConceptMap.get(conceptUri));
	    		}
	    		_tracer.warn(new StringBuilder("Getting mapped core versions for ").append(configurationURL).toString());
	    		Map<String, IVersionInfo> coreVersionsInfo = mapConceptsToVersions(_tracer, configurationURL, coreConceptsForProject);
	    		_tracer.warn("Publishing the new versioned URLs");
	    		// Only concepts that have a version in this configuration are repaired here.
	    		for (String conceptURL : versionsInfo.keySet()) {
	    			String versionURL = versionsInfo.get(conceptURL).getVersion();
	    			// Example: binding version B and core version C in a configuration give
	    			// resourceVersionToVersionedUri(B) followed by /core/ and the slug of C.
	    			StringBuilder newVersionedURL = new StringBuilder(TrsCommonHelper.resourceVersionToVersionedUri(versionURL));
	    			newVersionedURL.append("/core/");
	    			String coreConcept = bindingConceptToCoreConceptMap.get(conceptURL);
	    			if (CharUtil.isNullOrBlank(coreConcept)) {
	    				_tracer.error(new StringBuilder("Skipping... No core found for ").append(conceptURL).toString());
	    				continue;
	    			}
	    			IVersionInfo mappedVersion = coreVersionsInfo.get(coreConcept);
	    			if (mappedVersion == null) {
	    				_tracer.error(new StringBuilder("Skipping... No core version mapped for ")
	    							.append(conceptURL).toString());
	    				continue;
	    			}
	    			String coreVersionURL = mappedVersion.getVersion();
	    			newVersionedURL.append(Trs2UtilsHelper.getSlug(coreVersionURL));
	    			// msg is updated before each step so that the catch logs the step that failed.
	    			String msg = "";
	    			try {
		    			msg = new StringBuilder("Could not publish ").append(newVersionedURL.toString()).toString();
		    			publishResource(_tracer, postUUID, newVersionedURL.toString(), response, false);

		    			msg = new StringBuilder("Could not repair selection for ").append(configurationURL).toString();
		    			String versionedURL = conceptToVersionedMap.get(conceptURL);
		    			// The input's old versioned URL is replaced by the new one in this
		    			// configuration's selections, and queued for deletion once however many
		    			// configurations used it.
		    			patchSelection(_tracer, configurationURL, versionedURL, newVersionedURL.toString());
		    			if (! toBeDeletedFromTRS.contains(versionedURL)) {
			    			// add the URL to be deleted
		    				toBeDeletedFromTRS.add(versionedURL);
		    			}
	    			} catch (Exception e) {
	    				problems = true;
		    			_tracer.error(msg);
	    			}
	    		}
	    	}
	    }
    	_tracer.warn("Publishing the delete events for the repaired URLs");
    	// A failed delete publish is counted as a problem; earlier problems are kept.
    	problems |= ! Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(toBeDeletedFromTRS.toArray(new String[] {}));
	    // 206 when any publish, selection patch or the deletion publishing failed; otherwise 200.
	    if (problems) {
			setResponse(response, postUUID, 206, "Problems encountered while repairing VDI020s; check the server logs");
	    } else {
			setResponse(response, postUUID, 200, "VDI020s corrections posted");	    	
	    }
	    
	    _tracer.endCall(_source);
	    return problems;
	}
	
	/**
	 * Parses the NEWVDI010s: body, a JSON object with a string configurationURL and a mappedPairs
	 * array of objects holding conceptURL and versionURL, and repairs that one configuration.
	 * Array elements that are not objects are ignored, while an object with a non-string concept
	 * or version rejects the whole request with 400. Returns true when problems were found and a
	 * 206 response was set.
	 */
	private boolean newRepairVDI010s(Tracer _tracer, String postUUID, String content,
			RMRestResponse response) {
	    final String _source = Tracer.getSource(this, "newRepairVDI010s");
	    _tracer.call(_source, postUUID, content, response );

	    String configurationAndMappingsJSON = content;
	    if (content.startsWith(POST_REPAIR_VDI010s)) {
	    	configurationAndMappingsJSON = content.substring(POST_REPAIR_VDI010s.length());
	    }
	    if (configurationAndMappingsJSON.trim().isEmpty()) {
			String msg = "No data was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return false;
	    }
	    
	    String targetConfigurationURL;
	    JSONArray configurationPairs;
	    try
	    {
	    	JSONObject configurationJSON = JSONObject.parse(new StringReader(configurationAndMappingsJSON));
	    	Object targetConfiguration = configurationJSON.get("configurationURL");
	    	if (! (targetConfiguration instanceof String)) {
		    	String msg = "Unexpected format for configuration member; URL expected";
		    	_tracer.error(msg, configurationAndMappingsJSON);
		    	setResponse(response, postUUID, 400, msg);
		    	_tracer.endCall(_source);
		    	return false;
	    	}
	    	targetConfigurationURL = (String)targetConfiguration;
	    	Object pairsJSON = configurationJSON.get("mappedPairs");
	    	if (! (pairsJSON instanceof JSONArray)) {
		    	String msg = "Unexpected format for mappedPairs member; array expected";
		    	_tracer.error(msg, configurationAndMappingsJSON);
		    	setResponse(response, postUUID, 400, msg);
		    	_tracer.endCall(_source);
		    	return false;	    		
	    	}
	    	configurationPairs = (JSONArray)pairsJSON;
	    }
	    catch (IOException e)
	    {
	    	String msg = "Unable to parse the request URLs array";
	    	_tracer.error(msg, configurationAndMappingsJSON);
	    	setResponse(response, postUUID, 400, msg);
	    	_tracer.endCall(_source);
	    	return false;
	    }
	    
	    Object[] pairs = configurationPairs.toArray();
	    List<MappedPair> mappings = new ArrayList<MappedPair>(pairs.length);
	    _tracer.debug("Gathering the mappings from bindings");
	    for (Object pair : pairs) {
	    	if (pair instanceof JSONObject) {
	    		JSONObject pairJSON = (JSONObject)pair;
	    		Object concept = pairJSON.get("conceptURL");
	    		Object version = pairJSON.get("versionURL");
		    	if (! (concept instanceof String)) {
			    	String msg = "Unexpected format for concept";
			    	_tracer.error(msg, configurationAndMappingsJSON);
			    	setResponse(response, postUUID, 400, msg);
			    	_tracer.endCall(_source);
			    	return false;
		    	}
		    	if (! (version instanceof String)) {
			    	String msg = "Unexpected format for version";
			    	_tracer.error(msg, configurationAndMappingsJSON);
			    	setResponse(response, postUUID, 400, msg);
			    	_tracer.endCall(_source);
			    	return false;
		    	}
		    	mappings.add(new MappedPair((String)concept, (String)version));
	    	}
	    }
	    boolean status = correctAndPublishVDI10sInConfiguration(_tracer, postUUID, targetConfigurationURL, mappings, response);
	    // A false status means no response was set yet, so 200 is written; an archived target
	    // configuration also returns false and gets the same 200.
	    if (! status) {
			setResponse(response, postUUID, 200, "VDI010s corrections posted");	    	
	    }
	    _tracer.endCall(_source);
	    return status;
	}
	
	/**
	 * Performs the repair of versioned resources associated to a configuration.  
	 * 
	 * @param _tracer A Tracer
	 * @param postUUID the ID of this post
	 * @param configurationUrl the URL of the configuration where the repair should happen
	 * @param bindingMappings a list of concept (= Versioned Resource URL) - version (= Version URL) pairs matching for the selections in the specified configuration
	 * @param response an RMRestResponse to set the post response information
	 * @return {@code true} if problems were encountered and the response was set, {@code false} otherwise
	 */
	private boolean correctAndPublishVDI10sInConfiguration(Tracer _tracer, String postUUID,
			String configurationUrl, List<MappedPair> bindingMappings,  RMRestResponse response) {
	    // Each pair's stored binding version supplies its core concept, whose selected version in
	    // this configuration forms the core part of the repaired URL. The result is published,
	    // swapped into the configuration's selections in place of the incomplete URL, and the
	    // incomplete URL receives a deletion event when both steps succeeded.
	    final String _source = Tracer.getSource(this, "correctAndPublishVDI10sInConfiguration");
	    _tracer.call(_source, postUUID, configurationUrl, bindingMappings, response );
	    boolean responseSet = false;
	    boolean problems = false;
	    // Archived configurations return false at once and leave the response untouched.
	    if (Trs2UtilsHelper.getConfigService().isConfigurationArchived(configurationUrl)) {
			_tracer.warn(new StringBuilder("Skipping archived configuration ").append(configurationUrl).toString());
			return responseSet;	    
	    }
	    _tracer.warn(new StringBuilder("Repairing configuration ").append(configurationUrl).toString());

	    // first get mapped versions to core concepts so we can map later with the respective core versions
	    Map<String, String> bindingVersionToCoreConcept = new HashMap<String, String>(bindingMappings.size());
	    for( MappedPair mappedPair : bindingMappings) {
	    	try {
				StorageParams sParams = new StorageParams();
				sParams.setURI(mappedPair.versionURL)
						.setPreauthorizedUser();
		    	IServiceResponse r = IStorageService.RETRIEVE.create(sParams).execute();
		    	Model storageModel = (Model) r.getAdapter(Model.class);
		    	Resource resource = storageModel.getResource(mappedPair.conceptURL);
		    	// A binding is recognised by boundArtifact on the concept resource; versions
		    	// without it are skipped and counted as problems.
		    	Statement s = resource.getProperty(RRMModules.boundArtifact);		    	
		    	if (s == null) {
		    		_tracer.warn(new StringBuilder(String.valueOf(mappedPair.versionURL))
		    							.append(" not a binding. Skipping...")
		    							.toString());
		    		problems = true;
		    		continue;
		    	}
		    	String coreConceptUrl = s.getObject().asResource().getURI();
		    	bindingVersionToCoreConcept.put(mappedPair.versionURL, coreConceptUrl);
			} catch (Exception e) {
	    		_tracer.warn(new StringBuilder("Skipping due to exception: ").append(e.getMessage())
	    						.toString());
	    		problems = true;
			}
	    }

	    Map<String, IVersionInfo> coreMappedVersions = null;
	    // With no core concepts the configuration lookup is skipped and an empty map is used, so
	    // every pair in the next loop is skipped as a problem.
	    if (bindingVersionToCoreConcept.isEmpty()) {
	    	coreMappedVersions = new HashMap<String, IVersionInfo>(0);
	    } else {
		    coreMappedVersions = mapConceptsToVersions(_tracer, configurationUrl, bindingVersionToCoreConcept.values());
	    }
	    
	    Set<String> incompleteBindingUrls = new HashSet<String>();
	    Set<String> bindingVersionedUrls = new HashSet<String>();
	    for( MappedPair mappedPair : bindingMappings) {
			String incompleteBindingUrl = TrsCommonHelper.resourceVersionToVersionedUri(mappedPair.versionURL);
			String coreConceptUrl = bindingVersionToCoreConcept.get(mappedPair.versionURL);
			if (coreConceptUrl == null) {
				problems = true;
				_logger.warn(new StringBuilder("No core concept for version ")
							.append(mappedPair.versionURL).toString());
				continue;
			}
			IVersionInfo coreVersionUrl = coreMappedVersions.get(coreConceptUrl);
			if (coreVersionUrl == null) {
				problems = true;
				_logger.warn(new StringBuilder("No mapped version for core concept ")
							.append(coreConceptUrl).toString());
				continue;
			}
			String mappedCoreVersionUrl = coreVersionUrl.getVersion();
	    	// Example: version V with core version C gives resourceVersionToVersionedUri(V)
	    	// followed by /core/ and the slug of C; the slug comes from
	    	// ProjectModificationsEventHandler.getSlug here, not Trs2UtilsHelper.getSlug.
	    	String versionedBindingUrl = incompleteBindingUrl + "/core/" + ProjectModificationsEventHandler.getSlug(mappedCoreVersionUrl);
	    	// Pairs that produce the same full URL are handled only once.
	    	if (bindingVersionedUrls.contains(versionedBindingUrl)) {
	    		continue;
	    	}
	    	bindingVersionedUrls.add(versionedBindingUrl);
	    	// Only an UnsupportedEncodingException from publishResource or an exception from
	    	// patchSelection keeps the incomplete URL from being deleted; a false return from
	    	// publishResource does not.
	    	boolean okToDelete = true;
	    	try {
		    	publishResource(_tracer, postUUID, versionedBindingUrl, response, false);
			} catch (UnsupportedEncodingException e) {
				problems = true;
				okToDelete = false;
	    		_tracer.error(new StringBuilder("Could not publish ")
	    					.append(versionedBindingUrl).toString());
			}
	    	try {
				patchSelection(_tracer, configurationUrl, incompleteBindingUrl, versionedBindingUrl);
			} catch (Exception e) {
				_tracer.error(new StringBuilder("Could not repair selection for ")
								.append(configurationUrl).toString());					
				problems = true;
	    		okToDelete = false;
			}
	    	if (okToDelete) {
	    		incompleteBindingUrls.add(incompleteBindingUrl);
	    	}
	    }

	    _tracer.warn("Publishing the delete events for the repaired URLs");
	    // A failed delete publish is counted as a problem; earlier problems are kept.
	    problems |= ! Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(incompleteBindingUrls.toArray(new String[] {}));
	    
	    if (problems) {
		    responseSet = true;
			setResponse(response, postUUID, 206, "Problems encountered while repairing VDI010s; check the server logs");
	    }
	    _tracer.endCall(_source);
		return responseSet;
	}
	
	/**
	 * Repairs bindings given as a map from binding concept URL to the configurations to repair.
	 * For each non-archived configuration the concept's current binding version is read, its core
	 * concept found through boundArtifact, and the core version selected in that configuration
	 * appended as /core/ plus its slug. The full URL is published once per concept and patched
	 * into that configuration's selections in place of the binding version URL.
	 */
	private boolean correctAndPublishVDI10s(Tracer _tracer, String postUUID,
			Map<String, Set<String>> mappings, RMRestResponse response) {
	    final String _source = Tracer.getSource(this, "correctAndPublishVDI10s");
	    _tracer.call(_source, postUUID, mappings, response );
	    boolean responseSet = false;
	    boolean problems = false;
		Set<String> bindingConceptUrls = mappings.keySet();
		Set<String> incompleteBindingUrls = new HashSet<String>();
	    for (String bindingConceptUrl : bindingConceptUrls) {
	    	_tracer.warn(new StringBuilder("Repairing ").append(bindingConceptUrl).toString());
	    	// Reset for each binding concept, so a full URL is published once per concept even
	    	// when several configurations select it, while each configuration still gets its own
	    	// selection patch.
	    	Set<String> bindingVersionedUrls = new HashSet<String>();
	    	Set<String> configurations = mappings.get(bindingConceptUrl);
	    	for (String configurationUrl : configurations) {
	    		if (Trs2UtilsHelper.getConfigService().isConfigurationArchived(configurationUrl)) {
	    			continue;
	    		}
	    		String bindingVersionUrl = TrsEnvironment.instance()
	    					.getCurrentVersionInConfiguration(configurationUrl, bindingConceptUrl);
	    		if (CharUtil.isNullOrBlank( bindingVersionUrl )) {
	    			_tracer.warn(new StringBuilder("No version for ").append(bindingConceptUrl)
	    					.append(" in ").append(configurationUrl).toString());
	    			continue;
	    		}
	    		String coreConceptUrl;
				try {
					StorageParams sParams = new StorageParams();
					sParams.setURI(bindingVersionUrl)
							.setPreauthorizedUser();
			    	IServiceResponse r = IStorageService.RETRIEVE.create(sParams).execute();
			    	Model storageModel = (Model) r.getAdapter(Model.class);
			    	Resource resource = storageModel.getResource(bindingConceptUrl);
			    	Statement s = resource.getProperty(RRMModules.boundArtifact);		    	
			    	if (s == null) {
			    		_tracer.warn(new StringBuilder(String.valueOf(bindingVersionUrl))
			    							.append(" not a binding. Skipping...")
			    							.toString());
			    		problems = true;
			    		continue;
			    	}
			    	coreConceptUrl = s.getObject().asResource().getURI();
				} catch (Exception e) {
		    		_tracer.warn(new StringBuilder("Skipping: ").append(e.getMessage())
		    				.toString());
		    		problems = true;
		    		continue;
				}
		    	// The core concept's version is read from the same configuration, so binding and
		    	// core versions come from one selection.
		    	String mappedCoreVersionUrl = TrsEnvironment.instance()
		    						.getCurrentVersionInConfiguration(configurationUrl, coreConceptUrl);
		    	if (mappedCoreVersionUrl == null) {
		    		_tracer.warn(new StringBuilder("No core version for configuration ")
		    					.append(configurationUrl).toString());
		    		problems = true;
		    		continue;
		    	}
		    	String incompleteBindingUrl = TrsCommonHelper.resourceVersionToVersionedUri(bindingVersionUrl);
		    	// The incomplete URL is queued before publishing, so it receives a deletion event
		    	// even if publishing or patching fails below.
		    	incompleteBindingUrls.add(incompleteBindingUrl);
		    	String versionedBindingUrl = incompleteBindingUrl + "/core/" + ProjectModificationsEventHandler.getSlug(mappedCoreVersionUrl);
		    	if (! bindingVersionedUrls.contains(versionedBindingUrl)) {
			    	bindingVersionedUrls.add(versionedBindingUrl);
			    	try {
				    	publishResource(_tracer, postUUID, versionedBindingUrl, response, false);
					} catch (UnsupportedEncodingException e) {
						problems = true;
			    		_tracer.error(new StringBuilder("Could not publish ")
			    					.append(versionedBindingUrl).toString());
					}
		    	}
		    	try {
					patchSelection(_tracer, configurationUrl, bindingVersionUrl, versionedBindingUrl);
				} catch (Exception e) {
					_tracer.error(new StringBuilder("Could not repair selection for ")
									.append(configurationUrl).toString());					
					problems = true;
				}
	    	}
	    }

	    _tracer.warn("Publishing the delete events for the repaired URLs");
	    // The deletion result is folded into problems, as in the other repair handlers.
	    problems |= ! Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(incompleteBindingUrls.toArray(new String[] {}));
	    
	    if (problems) {
		    responseSet = true;
			setResponse(response, postUUID, 206, "Problems encountered while repairing VDI010s; check the server logs");
	    }
	    _tracer.endCall(_source);
		return responseSet;
	}

	/** A TrsChangeLogUpdates instance to be used by the patchSelection method. */
	private final TrsChangeLogUpdates trsChangeLogUpdates = new TrsChangeLogUpdates();

	/**
	 * Replaces oldVersionedUrl with versionedBindingUrl in one configuration's selections and
	 * appends the resulting event to the TRS 2.0 change log. The old URL may be null, as
	 * repair028s passes to only add. If no event with a URL is produced, only an error is logged;
	 * callers see failures only as exceptions.
	 */
	private void patchSelection(Tracer _tracer, String configurationUrl,
			String oldVersionedUrl, String versionedBindingUrl) {
	    final String _source = Tracer.getSource(this, "patchSelection");
	    _tracer.call(_source, configurationUrl, oldVersionedUrl, versionedBindingUrl );

	    SelectionsModification selectionsModification =
	    		trsChangeLogUpdates.addConfigSelectionsChange(configurationUrl, oldVersionedUrl, versionedBindingUrl, false);
		// The selections service is called with the configuration's project as well as the
		// configuration itself.
		String projectUrl = Trs2UtilsHelper.getConfigService().findProjectForConfiguration( configurationUrl );
		ArrayList<ChangeLogEvent> changeLogEvents = new ArrayList<ChangeLogEvent>(1);
		ChangeLogEvent trsEvent =
				TrsService.instance().cmSelectionsService().modifySelections(projectUrl, configurationUrl, selectionsModification);
		if (trsEvent == null || trsEvent.getURL() == null) {
			_tracer.error(String.format("Could not create TRS event for %s, %s, %s", projectUrl, configurationUrl, selectionsModification));
		} else {
			changeLogEvents.add( trsEvent );
			TrsService.instance().trs20ChangeLogService().addChangeLogEvents(changeLogEvents);
		}
	    _tracer.endCall(_source);
	}
	
	/**
	 * Applies all pairs to one configuration's selections as one modification and one change log
	 * event. With verifyVersionedURL, a pair whose URL to add fails the health check is skipped.
	 * Returns true when any pair was skipped or no event with a URL was produced.
	 */
	private boolean bulkPatchSelection(Tracer _tracer, String configurationUrl,
			List<Pair> versionedURLs, boolean verifyVersionedURL) {
	    final String _source = Tracer.getSource(this, "bulkPatchSelection");
	    _tracer.call(_source, configurationUrl, versionedURLs );

	    // A fresh TrsChangeLogUpdates per call, unlike patchSelection, which reuses the instance
	    // field.
	    TrsChangeLogUpdates changeLogUpdates = new TrsChangeLogUpdates();

		String projectUrl = Trs2UtilsHelper.getConfigService().findProjectForConfiguration( configurationUrl );
		_tracer.debug(new StringBuilder("Bulk patch working with project ")
						.append(projectUrl)
						.toString());
		ArrayList<ChangeLogEvent> changeLogEvents = new ArrayList<ChangeLogEvent>(versionedURLs.size());
		SelectionsModification selectionsModification = null;
		boolean problems = false;
		for (Pair pair : versionedURLs) {
			String urlToRemove = pair.getOldURL();
			String urlToAdd = pair.getNewURL();
			_tracer.debug(new StringBuilder("Selecting ")
						.append(urlToRemove).append(" , ").append(urlToAdd)
						.toString());
			if (verifyVersionedURL && ! CharUtil.isNullOrBlank(urlToAdd)) {
				_tracer.debug("Validating the versioned url", urlToAdd);
				boolean valid = false;
				try {
					valid = versionedURLisHealthy(_tracer, urlToAdd);
				} catch (Exception e) {
					_tracer.warn(e.getMessage());
				}
				if (! valid) {
					String msg = new StringBuilder("Skipping invalid versioned URL ")
											.append(urlToAdd).toString();
					_tracer.error(msg, urlToAdd);
					problems = true;
					continue;
				}
			}
			// isObjectType comes from the URL to add when present, else from the URL to remove:
			// true when it contains both the versioned-shapes path and the configuration segment,
			// as configuration-based shape URLs do.
			boolean isObjectType = false;
			if (! CharUtil.isNullOrBlank(urlToAdd)) {
				if ( urlToAdd.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes) &&
					 urlToAdd.contains(TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration) ) {
					isObjectType = true;
				}
			} else if (! CharUtil.isNullOrBlank(urlToRemove)) { 
				if ( urlToRemove.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes) &&
					 urlToRemove.contains(TrsCommonHelper.URISEGMENT_VERSIONEDSHAPES_Configuration) ) {
					isObjectType = true;
				}
			}
			// The first pair creates the modification through addConfigSelectionsChange and later
			// pairs are added to it, so the whole list ends up in one event.
			if (selectionsModification == null) {
				_tracer.debug("Creating the selection modification object", configurationUrl);
			    selectionsModification =
			    		changeLogUpdates.addConfigSelectionsChange(configurationUrl, urlToRemove, urlToAdd, isObjectType);
			} else {
				_tracer.debug("Using existing selection modification", selectionsModification);
				selectionsModification.add(urlToRemove, urlToAdd, isObjectType);
			}
		}
		ChangeLogEvent trsEvent =
				TrsService.instance().cmSelectionsService().modifySelections(projectUrl, configurationUrl, selectionsModification);
		if (trsEvent == null || trsEvent.getURL() == null) {
			_tracer.error(String.format("Could not create TRS event for %s, %s, %s", projectUrl, configurationUrl, selectionsModification));
			problems = true;
		} else {
			changeLogEvents.add( trsEvent );
			TrsService.instance().trs20ChangeLogService().addChangeLogEvents(changeLogEvents);
		}
	    _tracer.endCall(_source);
		return problems;
	}
	
	/**
	 * Publishes modification events for a JSON array of versioned URLs. When
	 * Config.verifyVersionedURLs is on, URLs failing the health check are removed from the list
	 * first and counted as problems. Returns true only if publishing succeeded and nothing was
	 * removed; otherwise the response gets 206.
	 */
	private static boolean refreshVersionsInArray(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshVersionsInArray");
	    _tracer.call(_source, postUUID, content, response );

	    String urlArray = content;
	    if (content.startsWith(POST_BULK_PREFIX)) {
	    	urlArray = content.substring(POST_BULK_PREFIX.length());
	    }
	    
	    if (urlArray.trim().isEmpty()) {
			String msg = "No url was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return false;
	    }

		JSONArray urls;
		try
		{
			urls = JSONArray.parse(new StringReader(urlArray));
		}
		catch (IOException e)
		{
			String msg = "Unable to parse the request URLs array";
			_tracer.error(msg, urlArray);
			setResponse(response, postUUID, 400, msg);
			_tracer.endCall(_source);
			return false;
		}
		if (urls == null || urls.isEmpty()) {
			String msg = "No URLs to delete";
			_tracer.warn(msg, urlArray);
			setResponse(response, postUUID, 404, msg);
			_tracer.endCall(_source);
			return false;			
		}
	    
		List<String> versionedURLs = Trs2UtilsHelper.toList(_tracer, urls.toArray());
		boolean success;
	    boolean problems = false;

		if (Config.getInstance().verifyVersionedURLs()) {
			Iterator<String> it = versionedURLs.iterator();
			while (it.hasNext()) {
				String versionedURL = it.next();
				boolean valid = false;
				try {
					valid = versionedURLisHealthy(_tracer, versionedURL);
				} catch (Exception e) {
					_tracer.warn(e.getMessage());
				}
				if (! valid) {
					String msg = new StringBuilder("Skipping invalid versioned URL ")
											.append(versionedURL).toString();
					_tracer.error(msg, versionedURL);
					problems = true;
					// Removal goes through the iterator so the list can shrink while it is being
					// walked.
					it.remove();
				}
			}
		}
	    
	    _tracer.info("Publishing the refresh events");
		List<ChangeLogEvent> toPublish = Trs2UtilsHelper.versionedURLsToChangeLogEvents(versionedURLs.toArray(new String[] {}), ChangeLogEvent.EventType.MODIFICATION);
		// If every URL was removed, or the conversion produced no events, nothing is published and
		// success depends only on whether URLs were removed.
		if (toPublish == null || toPublish.isEmpty()) {
			success = !problems;
		} else {
			success = Trs2UtilsHelper.INSTANCE.publishModifications(toPublish) && !problems;
		}
		if (! success) {
			String msg = "Errors encountered while publishing DELETE TRS events; check the server logs";
			_tracer.warn(msg);
			setResponse(response, postUUID, 206, msg);
		}
	    _tracer.endCall(_source);
		return success;
	}
	
	/**
	 * Publishes deletion events for every URL in a JSON array, with no health check; on success
	 * the response is left as it was, on failure it gets 206.
	 */
	private static boolean deleteVersionsInArray(Tracer _tracer, String postUUID, String content, RMRestResponse response) {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "deleteVersionsInArray");
	    _tracer.call(_source, postUUID, content, response );

	    String urlArray = content;
	    if (content.startsWith(POST_DELETE_PREFIX)) {
	    	urlArray = content.substring(POST_DELETE_PREFIX.length());
	    }
	    
	    if (urlArray.trim().isEmpty()) {
			String msg = "No url was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return false;
	    }

		JSONArray urls;
		try
		{
			urls = JSONArray.parse(new StringReader(urlArray));
		}
		catch (IOException e)
		{
			String msg = "Unable to parse the request URLs array";
			_tracer.error(msg, urlArray);
			setResponse(response, postUUID, 400, msg);
			_tracer.endCall(_source);
			return false;
		}
		if (urls == null || urls.isEmpty()) {
			String msg = "No URLs to delete";
			_tracer.warn(msg, urlArray);
			setResponse(response, postUUID, 404, msg);
			_tracer.endCall(_source);
			return false;			
		}
	    
	    _tracer.info("Publishing the delete events");
		boolean status = Trs2UtilsHelper.INSTANCE.publishTRSDeleteEvents(Trs2UtilsHelper.toList(_tracer, urls.toArray()).toArray(new String[0]));
		if (status) {
			_tracer.endCall(_source);
			return true;
		}
		String msg = "Errors encountered while publishing DELETE TRS events; check the server logs";
		_tracer.warn(msg);
		setResponse(response, postUUID, 206, msg);
		_tracer.endCall(_source);
		return false;
	}

	/**
	 * The method refreshes all versioned resources mapped to a configuration
	 * 
	 * @param _tracer the tracer of this post
	 * @param postId the ID of this post
	 * @param content the configuration URL, optionally prefixed
	 * @param response an RMRestResponse to set the post response information
	 * @param skipOptoutBaselines whether baselines of opted-out projects are skipped instead of rejected
	 * @throws IOException 
	 */
	private static boolean refreshAllVersionsForConfiguration(Tracer _tracer, String postId, String content, RMRestResponse response,
				boolean skipOptoutBaselines) throws IOException {
        // Refreshes one stream or baseline: after validation it collects the configuration's
        // versioned resources, publishes them as modification events in batches, compacts the
        // selections and, if that worked, resets this configuration's selections to the collected
        // members, then publishes the configuration and its selections URL. Returns false after
        // setting an error response, or true when the refresh ran or an opted-out baseline was
        // skipped; project and component refreshes stop at the first false.
        final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshAllVersionsForConfiguration");
        _tracer.call(_source, postId, content, response, skipOptoutBaselines );

		String configurationUrl = content;
		if (content.startsWith(POST_REFRESH_CONFIG_PREFIX)) {
			configurationUrl = content.substring(POST_REFRESH_CONFIG_PREFIX.length());
		}
		// The value is URL-decoded when needed, so encoded configuration URLs are accepted.
		configurationUrl = Trs2UtilsHelper.decodeIfNeeded(configurationUrl);
		if (configurationUrl.trim().isEmpty()) {
			String msg = "No configuration url was provided in the request";
			_tracer.error(msg);
			setResponse(response, postId, 406, msg);
			_tracer.endCall(_source);
			return false;
		}
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		boolean valid = false;
		try {
			// Nested try: the inner one maps a malformed URL to 406, the outer one logs any other
			// failure and leaves valid as last set, which is false if the failure came before the
			// assignment.
			try {
				new URL(configurationUrl);
				// valid is computed first, but the archive and opt-in checks below can return
				// before it is tested.
				valid = trsEnv.isRmStreamOrBaseline(configurationUrl) &&
						trsEnv.configurationExists(configurationUrl);
				// An archived configuration answers 410.
				if (trsEnv.isConfigurationArchived(configurationUrl)) {
					String msg = "The specified configuration is archived"; 
					_tracer.error(msg);
					setResponse(response, postId, 410, msg);
					_tracer.endCall(_source);
					return false;
				}
		    	// check here if this is a baseline, and if so, if the project was opted-in
				if (trsEnv.isBaseline(configurationUrl)) {
		    		String projectUrl = trsEnv.getProjectForConfiguration(configurationUrl);
				    if (! TrsEnvironment.isProjectOptedIn(projectUrl)) {
						String msg = new StringBuilder("Baseline ")
								.append(configurationUrl)
								.append(" belongs to a project with no Configuration Management capabilities")
								.toString();
						// With skipOptoutBaselines true such a baseline is skipped with a warning
						// and true is returned, so callers move on; with false the request is
						// rejected with 400.
						if (skipOptoutBaselines) {
							_tracer.warn(msg);
							_tracer.endCall(_source);
							return true;
						}
						_tracer.error(msg);
						setResponse(response, postId, 400, msg);
						_tracer.endCall(_source);
						return false;
		    		}
		    	}
			} catch (MalformedURLException e) {
				String msg = "The specified configuration url has a bad format";
				_tracer.error(msg);
				setResponse(response, postId, 406, msg);
				_tracer.endCall(_source);
				return false;
			}
		} catch (Exception ex) {
			_tracer.error(ex.getMessage());
		}
		if (! valid) {
				String msg = new StringBuilder(String.valueOf(configurationUrl))
						.append(" is not a valid configuration").toString();
				_tracer.error(msg);
				setResponse(response, postId, 404, msg);
				_tracer.endCall(_source);
				return false;
		}
		
		_tracer.warn(new StringBuilder("Refreshing all the versions mapped to configuration ").append(configurationUrl).toString());
		// Both lists are filled by the collector below; listExtraCreations is published first and
		// listConfigMembers later, without the entries already sent.
		ArrayList<String> listConfigMembers = new ArrayList<String>();
		ArrayList<String> listExtraCreations = new ArrayList<String>();
		_tracer.warn("Getting project for configuration", configurationUrl);
		String projectUrl = trsEnv.getProjectForConfiguration(configurationUrl);
		_tracer.warn("Collecting versioned resources for configuration", projectUrl, configurationUrl, listConfigMembers, listExtraCreations);
		long start = System.currentTimeMillis();
		// The elapsed collection time is logged in milliseconds.
		VersionedResourceCollector.collectVersionedResourcesInConfiguration(listConfigMembers, listExtraCreations, null, projectUrl, configurationUrl);
		_tracer.warn(new StringBuilder("Done (ms): ").append((System.currentTimeMillis() - start)).toString());
		
		ChangeLogEvent trsEvent;
		// The batch size is the TRS base page size from Config. A batch is flushed when the
		// pending list reaches exactly that size; with a size of 0 or less that never happens and
		// everything is published in the final call.
		int batchSize = Config.getInstance().getRDMTRSBaseMembersPerPageMaxSize();
		List<ChangeLogEvent> toPublish = new ArrayList<ChangeLogEvent>();

		_tracer.warn("Starting to post collected versions");
		// let's send the added versions in a first event
		for( String versionedUrl : listExtraCreations) {
			// Blank entries are dropped rather than published.
			if (CharUtil.isNullOrBlank(versionedUrl)) {
				continue;
			}
			// the operation is an addition of the versioned resource, or a modification of 
			// the projects/ configurations managed using this resource; it is posted as a modification.
			trsEvent = new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, versionedUrl);
			toPublish.add(trsEvent);
			// Example: with a batch size of 100 and 250 URLs across both loops, two batches of 100
			// are flushed inside the loops, and the last 50 go out with the configuration and
			// selections events at the end.
			if (batchSize == toPublish.size()) {
				toPublish = postBatchAndClear(_tracer, toPublish);
			}
		}
		// then send all the other ones
		for( String versionedUrl : listConfigMembers) {
			// URLs already sent from listExtraCreations are not sent twice.
			if (CharUtil.isNullOrBlank(versionedUrl) || listExtraCreations.contains(versionedUrl)) {
				continue;
			}
			// these are not modified, they have been referenced; they are posted as modifications too.
			trsEvent = new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, versionedUrl);
			toPublish.add(trsEvent);
			if (batchSize == toPublish.size()) {
				toPublish = postBatchAndClear(_tracer, toPublish);
			}
		}

		// repairing the selections resource too
		ConfigSelectionsService selectionService = TrsService.instance().cmSelectionsService();
		_tracer.warn("Performing compaction for selections");
		start = System.currentTimeMillis();
		// The selections content is reset only after a successful compaction; otherwise the
		// response gets 206, but the refresh continues and still returns true.
		boolean compactionResult = selectionService.performCompaction();
		_tracer.warn(new StringBuilder("Selections compaction result ").append(compactionResult)
					.append(" (ms): ")
					.append(System.currentTimeMillis() - start)
					.toString()
					);
		if (compactionResult) {
			String selectionUrl = trsEnv.configurationToSelectionsUri(configurationUrl);
			_tracer.warn(new StringBuilder("Proactively repairing selection resource ")
							.append(selectionUrl).toString());
			// The selections resource of this configuration is rewritten with listConfigMembers as
			// collected.
			selectionService.resetSelectionsContent(projectUrl, selectionUrl, listConfigMembers);
		} else {
			String msg = "Could not reset selection resource due to compaction status";
			_tracer.warn(msg);
	    	setResponse(response, postId, 206, msg);
		}

		// The configuration itself and its selections URL are published last, after all members.
		toPublish.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, configurationUrl));
		toPublish.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, TrsCommonHelper.configurationToSelectionsUri(configurationUrl)));
		// post the last batch into the TRS log
		postBatchAndClear(_tracer, toPublish);
		_tracer.endCall(_source);
		return true;
	}

	/**
	 * Publishes the pending events without checking the result and returns a new empty list for
	 * the caller to keep filling; endCall runs in finally after that list is created.
	 */
	private static ArrayList<ChangeLogEvent> postBatchAndClear(Tracer _tracer, List<ChangeLogEvent> toPublish) {
		final String _source = Tracer.getSource(Trs2UtilsRestService.class, "postBatchAndClear");
        _tracer.call(_source, toPublish);
		Trs2UtilsHelper.INSTANCE.publishModifications(toPublish);
		try {
			return new ArrayList<ChangeLogEvent>();
		} finally {
	        _tracer.endCall(_source);
		}
	}

	/**
	 * Refreshes every configuration of a component and then publishes the component URL itself.
	 * The input may be a component project URL, converted to the component resource URI, or a slug
	 * resolved under the front-side URL; it must then be a valid component, or the answer is 404.
	 */
	private static boolean refreshAllVersionsForFGC(Tracer _tracer, String postUUID, String content,
								RMRestResponse response) throws IOException {
        final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshAllVersionsForFGC");
        _tracer.call(_source, postUUID, content, response );
        String componentUrl = content;
		if (content.startsWith(POST_REFRESH_FGC_PREFIX)) {
			componentUrl = content.substring(POST_REFRESH_FGC_PREFIX.length());
		}
		componentUrl = Trs2UtilsHelper.decodeIfNeeded(componentUrl);
		if (componentUrl.trim().isEmpty()) {
			String msg = "No component was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return false;
		}
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		boolean valid = false;
		try {
			try {
				// A well-formed URL is converted as a component project URI; a malformed value is
				// read as a slug.
				new URL(componentUrl);
				componentUrl = ComponentProjectUris.componentResourceUriFromComponentProjectUri(componentUrl);
			} catch (MalformedURLException e) {
				_tracer.warn(new StringBuilder("Not a valid component URL: ").append(componentUrl).toString());
				componentUrl = ComponentProjectUris.componentResourceUriFromSlug(
							Config.getInstance().getRDMFrontSideURL(), componentUrl);
			}
			valid = trsEnv.isValidComponent(componentUrl);
		} catch (Exception ex) {
			_tracer.error(ex.getMessage());
		}
		if (! valid) {
				String msg = new StringBuilder(String.valueOf(componentUrl)).append(" is not a valid component").toString();
				_tracer.error(msg);
				setResponse(response, postUUID, 404, msg);
				_tracer.endCall(_source);
				return false;
		}
		
		_tracer.warn(new StringBuilder("Refreshing all the versioned resources for component ").append(componentUrl).toString());
		Collection<String> configurations = trsEnv.getAllConfigurationsForComponent(componentUrl);
		for(String configurationUrl : configurations) {
			// Each configuration is refreshed through the allInConfig: path with opted-out
			// baselines skipped; the first false ends the component refresh, leaving earlier
			// configurations published.
			if (! refreshAllVersionsForConfiguration(_tracer, postUUID, POST_REFRESH_CONFIG_PREFIX + configurationUrl, response, true)) {
				_tracer.endCall(_source);
				return false;
			}
		}
		// publish the FGC URL as modification too
		boolean status = publishResource(_tracer, postUUID, componentUrl, response, false);
		_tracer.endCall(_source);
		return status;
	}

	/**
	 * Refreshes every configuration of one project. The value may be a project URL, which must be
	 * valid, a project area ID, or any value getValidProjectUrl can map to a project URL; anything
	 * else answers 404.
	 */
	private static boolean refreshAllVersionsForProject(Tracer _tracer, String postId, String content, RMRestResponse response)
								throws IOException {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshAllVersionsForProject");
	    _tracer.call(_source, postId, content, response );
	    String projectUrl = content;

		if (content.startsWith(POST_REFRESH_PROJECT_PREFIX)) {
			projectUrl = content.substring(POST_REFRESH_PROJECT_PREFIX.length());
		}
		projectUrl = Trs2UtilsHelper.decodeIfNeeded(projectUrl);
		if (projectUrl.trim().isEmpty()) {
			String msg = "No project was provided in the request";
			_tracer.error(msg);
			setResponse(response, postId, 406, msg);
			_tracer.endCall(_source);
			return false;
		}
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		boolean valid = false;
		try {
			try {
				// Constructing a URL only tests syntax; a well-formed value must itself be a valid
				// project and is not tried as an ID.
				new URL(projectUrl);
				valid = trsEnv.isValidProject(projectUrl);
			} catch (MalformedURLException e) {
				_tracer.warn(new StringBuilder(" Not a project URL: ").append(projectUrl).toString());
				Optional<String> url = trsEnv.getURIForProjectAreaFromId(projectUrl);
		    	valid = url.isPresent();
		    	if (valid) {
		    		projectUrl = url.get();
		    	} else {
		    		_tracer.warn( new StringBuilder(" Not a project UUID: ").append(projectUrl).toString());		    			
			    	String purl = trsEnv.getValidProjectUrl(projectUrl);
			    	valid = (purl != null);
			    	if (valid) {
			    		projectUrl = purl;
			    	}
		    	}
			}
		} catch (Exception ex) {
			_tracer.error(ex.getMessage());
		}
		if (! valid) {
				String msg = new StringBuilder(String.valueOf(projectUrl)).append(" is not a valid project").toString();
				_tracer.error(msg);
				setResponse(response, postId, 404, msg);
				_tracer.endCall(_source);
				return false;
		}
		_tracer.warn(new StringBuilder("Refreshing all the versioned resources for project ").append(projectUrl).toString());
		Collection<String> configurations = trsEnv.getAllConfigurationsForProject(projectUrl);
		for(String configurationUrl : configurations) {
			// The first configuration returning false stops the project refresh; its error
			// response is already set.
			if (! refreshAllVersionsForConfiguration(_tracer, postId, POST_REFRESH_CONFIG_PREFIX + configurationUrl, response, true)) {
				_tracer.endCall(_source);
				return false;
			}
		}
		_tracer.endCall(_source);
		return true;
	}

	/**
	 * Refreshes every project area in turn; returns nothing, so doPost treats reaching the end as
	 * success.
	 */
	private static void refreshAllVersionsInRepository(Tracer _tracer, String postUUID, RMRestResponse response) throws IOException  {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "refreshAllVersionsInRepository");
	    _tracer.call(_source, postUUID, response );

	    _tracer.warn( "Refreshing the versioned resources for the whole repository" );
		List<IJAFProjectArea> projectAreas = TrsEnvironment.instance().getProjectAreas();
		// With no project areas the response gets 200 and a reason, and the loop below does
		// nothing.
		if (projectAreas.size() == 0) {
			_tracer.warn( "No project areas identified" );
			response.setStatusCode(200);
			response.setReason("No projects available");
		}
		try {
			for ( IJAFProjectArea ijafProjectArea : projectAreas ) {
				String projectUrl = ijafProjectArea.getUrl();
				// Project URLs are passed without the project: prefix, which
				// refreshAllVersionsForProject strips only when present. The first failing project
				// stops the repository refresh.
				if (! refreshAllVersionsForProject(_tracer, postUUID, projectUrl, response)) {
					return;
				}
			}
		} finally {
	        _tracer.endCall(_source);
		}
	}
	
	/**
	 * Adds (patchPlus:) or removes (patchMinus:) versioned URLs in configuration selections. The
	 * body is a JSON array of objects, each with a url member naming the configuration and a
	 * mappings array of versioned URL strings; each configuration becomes one bulkPatchSelection
	 * call. Returns true once parsing succeeded, with 206 set if any configuration reported
	 * problems.
	 */
	private boolean selectVersions(Tracer _tracer, String postUUID, String content, boolean addedToSelection,
				RMRestResponse response) {
	    final String _source = Tracer.getSource(Trs2UtilsRestService.class, "selectVersions");
	    _tracer.call(_source, postUUID, content, addedToSelection, response );
	    
	    String targetConfigurationArray = content;
	    _tracer.debug("Received patch request");
	    _tracer.debug(content);
	    // Either prefix is stripped here; the addedToSelection argument alone decides between
	    // adding and removing.
	    if (targetConfigurationArray.startsWith(POST_PATCH_MINUS_PREFIX)) {
	    	targetConfigurationArray = content.substring(POST_PATCH_MINUS_PREFIX.length());
	    } else if (targetConfigurationArray.startsWith(POST_PATCH_PLUS_PREFIX)) {
	    	targetConfigurationArray = content.substring(POST_PATCH_PLUS_PREFIX.length());
	    }
	    if (targetConfigurationArray.trim().isEmpty()) {
			String msg = "No data was provided in the request";
			_tracer.error(msg);
			setResponse(response, postUUID, 406, msg);
			_tracer.endCall(_source);
			return false;	    	
	    }

		JSONArray configObjects;
		try
		{
			configObjects = JSONArray.parse(new StringReader(targetConfigurationArray));
		}
		catch (IOException e)
		{
			String msg = "Unable to parse the request URLs array";
			_tracer.error(msg, targetConfigurationArray);
			setResponse(response, postUUID, 400, msg);
			_tracer.endCall(_source);
			return false;
		}
		boolean verifyVersioned =  Config.getInstance().verifyVersionedURLs();
		boolean problemsFound = false;
		Object[] configs = configObjects.toArray();
		// Non-object elements and non-string mappings are ignored; a url or mappings member of the
		// wrong type throws ClassCastException and a missing mappings member throws
		// NullPointerException, both ending in doPost's 500.
		for (Object configObject : configs) {
			if (configObject instanceof JSONObject) {
				JSONObject configurationJSON = (JSONObject) configObject;
				String configurationURL = (String) configurationJSON.get(URL);
				JSONArray versionedURLsArray = (JSONArray) configurationJSON.get(MAPPINGS);
				Object[] versionedURLs = versionedURLsArray.toArray();
				List<Pair> mappings = new ArrayList<Pair>();
				for (Object versionedURL : versionedURLs) {
					if (versionedURL instanceof String) {
						// For patchPlus each URL becomes the pair (null, url), an addition; for
						// patchMinus it becomes (url, null), a removal.
						String oldUrl = addedToSelection ? null : (String) versionedURL;
						String newUrl = addedToSelection ? (String) versionedURL : null; 
						mappings.add(new Pair(oldUrl, newUrl));
					}
				}
				problemsFound |= bulkPatchSelection(_tracer, configurationURL, mappings, verifyVersioned);
			}
		}
		if (problemsFound) {
			setResponse(response, postUUID, 206, "Problems encountered while publishing the patch events. Check the TRS log.");
		}
	    _tracer.endCall(_source);
		return true;
	}

	/**
	 * Publishes one modification event for a versioned URL after URL-decoding it. The URL must
	 * start with http, which also admits https, and contain one of the versioned resources, links,
	 * shapes, config selections or CM paths; otherwise 406. With verification on, a failed health
	 * check answers 500. On success the response is set to 200 with the URL in the reason,
	 * overwriting what an earlier call set.
	 */
	private static boolean publishResource(Tracer _tracer, String postId, String content, RMRestResponse response,
				boolean verifyVersionedURLBeforePublishing) throws UnsupportedEncodingException {
        final String _source = Tracer.getSource(Trs2UtilsRestService.class, "publishResource");
        _tracer.call(_source, content, response, verifyVersionedURLBeforePublishing );

		String versionedResourceUrl = content;
		versionedResourceUrl = Trs2UtilsHelper.decodeIfNeeded(versionedResourceUrl);
		// This rejection also fails the post in PostTracker; the later rejections only set the
		// response.
		if (! versionedResourceUrl.startsWith("http")) {
			String msg = new StringBuilder("Not a URL: ").append(versionedResourceUrl).toString();
			_tracer.error(msg);
			setResponse(response, postId, 406, msg);
			PostTracker.failPost(postId);
			_tracer.endCall(_source);
			return false;
		}
		if (! (versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_VersionedResources) ||
				   versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_VersionedLinks) ||
				   versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_VersionedShapes) ||
				   versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_ConfigSelections) ||
				   versionedResourceUrl.contains(TrsCommonHelper.SERVICE_PATH_Cm) ) ) {
			String msg = new StringBuilder("Not a recognized versioned URL: ").append(versionedResourceUrl).toString();
			_tracer.error(msg);
			setResponse(response, postId, 406, msg);
			_tracer.endCall(_source);
			return false;			
		}
		
		if (verifyVersionedURLBeforePublishing) {
			_tracer.debug("Validating the versioned url", versionedResourceUrl);
			if (! versionedURLisHealthy(_tracer, versionedResourceUrl)) {
				String msg = new StringBuilder("Could not retrieve the versioned URL ")
						.append(versionedResourceUrl).toString();
				_tracer.error(msg, versionedResourceUrl);
				setResponse(response, postId, 500, msg);
				_tracer.endCall(_source);
				return false;
			}
		}
		_tracer.warn(new StringBuilder("Publishing changelog modification event for ").append(versionedResourceUrl).toString());
		Trs2UtilsHelper.INSTANCE.publishModification(versionedResourceUrl);
		response.setStatusCode(200);
		response.setReason(new StringBuilder(String.valueOf(versionedResourceUrl)).append(" published").toString());
		_tracer.endCall(_source);
		return true;
	}

	/**
	 * Checks a versioned URL by issuing a GET for RDF/XML with OSLC version 2.0 through
	 * IRestClient; the result depends only on whether execute returns a response object, and its
	 * status code is not read here. Exceptions from the call propagate; bulkPatchSelection and
	 * refreshVersionsInArray catch them and treat the URL as invalid.
	 */
	private static boolean versionedURLisHealthy(Tracer _tracer, String versionedResourceUrl) {
		RestParams params = new RestParams();
		params.setAccept("application/rdf+xml");
		params.setOSLCVersion("2.0");
		params.setURI(versionedResourceUrl);
		
		IServiceResponse isrResponse = IRestClient.GET.create(params).execute();
		if (isrResponse != null) {
			return true;
		}
		return false;
	}

	/**
	 * Fills the shared response with status, reason and a text/plain body holding msg, and returns
	 * the same object. The post ID goes into the postUUID property only when non-blank, and a null
	 * msg leaves the reason unchanged.
	 */
	private static IServiceResponse setResponse(RMRestResponse response, String uuid, int scCode, String msg)  {
		if (! CharUtil.isNullOrBlank(uuid)) {
			response.setProperty(POST_UUID, uuid);
		}
		response.setStatusCode(scCode);
		if (msg != null) {
			response.setReason(msg);
		}
		response.setContentType(HttpContentTypes.TextPlain.getMimeType());
		response.setStream(StreamUtil.stringToUTFByteStream(msg));
		return response;
	}

	/**
	 * Name of the response property carrying the post ID, so the caller learns which ID to query
	 * with check.
	 */
	private static final String POST_UUID = "postUUID";
	/**
	 * JSON member names read by selectVersions from each configuration entry.
	 */
	private static final String MAPPINGS = "mappings";
	/**
	 * As an expression name inside this class, URL refers to this constant, while new URL(...)
	 * still names java.net.URL because instance creation expects a type.
	 */
	private static final String URL = "url";

}
