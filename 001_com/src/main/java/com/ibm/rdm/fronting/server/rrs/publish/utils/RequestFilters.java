/*
 * Turns the query parameters of a publish request into the list of resource ids to publish. The
 * constructor reads each filter parameter once through a URLDisector.
 * applyFiltersToGetResourcesFromScope then tries the sources in a fixed order: collection members,
 * module-related resources, a cached id list, then views, and finally the raw resourceURI values.
 * View and type names are resolved to slugs with SPARQL queries scoped to the request's project,
 * and view concept ids are replaced by version ids before a ViewExecutor works out the member
 * resources. requestParamsAreValid and checkForParamsCompatibility separately check parameter
 * names and the pairing of views with a project.
 */
package com.ibm.rdm.fronting.server.rrs.publish.utils;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.FakeContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PubResourceContext;
import com.ibm.rdm.fronting.server.rrs.publish.internal.PublishServiceUtil;
import com.ibm.rdm.fronting.server.rrs.publish.internal.URLDisector;
import com.ibm.rdm.fronting.server.rrs.publish.internal.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.publish.internal.ViewResultsCache;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.vvc.VersionRequestUtils;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Tracer;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Used to collect information about the request and figure out what to do
 * with that.
 */
public class RequestFilters {
	/**
	 * Used for error-level reports when requested views cannot be resolved; tracing goes through
	 * the helper's Tracer instead.
	 */
	private static final Log _logger = LogFactory.getLog(RequestFilters.class);
	/**
	 * Parameter values captured once in the constructor; methods below treat a null array as the
	 * parameter not being given. resourceURIs is the final fallback result of
	 * applyFiltersToGetResourcesFromScope.
	 */
	private String[] resourceURIs = null;		
	private String[] viewURIs = null;
	private String[] viewNames = null;
	private String[] moduleURIs = null;
	private String[] collectionURIs = null;
	private String[] typeURIs = null;
	private String[] typeNames = null;
	private String[] attributeURIs = null;
	/**
	 * Copy of the attributeURI values, left null when none were supplied.
	 */
	private List<String> attributeIDs = null;
	private String className = null;
	/**
	 * Lower-case whitelist of accepted parameter names, filled once by the static block; incoming
	 * keys are lower-cased before lookup, so matching ignores case.
	 */
	private static HashSet<String> validArtifactFormatParams = null;

	private final IInternalDomainService viewServiceHelper;
	private final PubResourceContext helper;
	private final RequestScope scope;
	private final URLDisector requestURL;
	
	static {
		/* the list of valid query parameters RRS defines  */
		String asStrings = "resourceuri|viewuri|viewname|projecturi|collectionuri|typeuri|typename|projectname|snapshoturi|modifiedsince|metadata|fields|attributeuri|moduleuri|showembedtitles|linksonly|size|pos|ownlinks|history|nolinks|scoped|token|page|page|maptoken|ptext|addresourceuri|removeresourceuri|vvc.configuration|resourcecacheid|oslc_config.context|maximiseembeds|deletes|delprjlinkpage|showattributes|pageprj|snapshotid|baselineuri|contributor|enddate|startdate|reqproprjguid|coverpage|async|includecomments|viewcacheid|noctx|artifactreviewuri";
		// split takes a regular expression, so the pipe must be escaped; an unescaped pipe would
		// match the empty string and split between every character.
		String[] asArray = asStrings.split("\\|");					
		validArtifactFormatParams = new HashSet<String>(Arrays.asList(asArray));		
	}
	
	/**
	 * Snapshots all filter parameters up front. addResourceURI, removeResourceURI and
	 * resourceCacheId are still read later from requestURL when they are needed.
	 */
	public RequestFilters(IInternalDomainService viewServiceHelper, PubResourceContext helper) throws MalformedURLException {
		this.viewServiceHelper = viewServiceHelper;
		this.helper = helper;
		// The scope must be fetched first, because the URLDisector is built from the scope's
		// request.
		this.scope = this.helper.getRequestScope();
		this.requestURL = new URLDisector(this.scope.getRequest());
		this.className = this.requestURL.getClassName();
		this.resourceURIs = this.requestURL.getValues("resourceURI");
		this.viewURIs = this.requestURL.getValues("viewURI");
		this.viewNames = this.requestURL.getValues("viewName");
		this.moduleURIs = this.requestURL.getValues("moduleURI");
		this.collectionURIs = this.requestURL.getValues("collectionURI");
		this.typeURIs = this.requestURL.getValues("typeURI");
		this.typeNames = this.requestURL.getValues("typeName");
		this.attributeURIs = this.requestURL.getValues("attributeURI");

		// An empty attributeURI array leaves attributeIDs null, the same as an absent parameter.
		if (this.attributeURIs != null &&  this.attributeURIs.length > 0) {
			this.attributeIDs  = new ArrayList<String>();
			this.attributeIDs.addAll(Arrays.asList(this.attributeURIs));
		}
	}

	/**
	 * This filter checks if the request contains any incompatible
	 * query parameters that RRS (rdm) does not support. 
	 * 
	 * @return boolean true if both URL amd query parameters are compatible 
	 *         with built in rules. false otherwise 
	 */
	public boolean requestParamsAreValid() {
		// Name filtering applies only when the configuration enables it; otherwise every parameter
		// set is accepted.
		if (Config.getInstance().rdmFilterPublishRequests()) {
			Set<String> queryParams = this.requestURL.getKeys();
			boolean queryParamsValid = true;			

			// Stops at the first unknown key and logs it; an empty key set yields true. For
			// example, "ViewURI" lower-cases to "viewuri" and passes, while "foo" fails the whole
			// request.
			for (String queryParam : queryParams ) {
				queryParamsValid = validArtifactFormatParams.contains(queryParam.toLowerCase());
				if (!queryParamsValid) {				
					PublishService.logger.error("Request found invalid parameter: " + queryParam +", for URL: " + this.requestURL);
					break;
				}
			}

			return queryParamsValid;			
		}else {
			return true;
		}
	}

	public String getClassName() {
		return this.className;
	}
	
	/**
	 * This method determines if there are any filters that apply to this request. It then
	 * builds an uri list of resources that match the filter and returns that list.
	 * If there are no resource filters in the request, the method returns what ever
	 * resources were passed as resourceURIs.  In any other case the return list of uris
	 * are filtered based on information in the request.
	 * @return
	 * @throws Exception
	 */
	public String[] applyFiltersToGetResourcesFromScope() throws Exception {
		// Sources are tried in priority order and the first non-null answer wins. A request
		// carrying both collectionURI and viewURI therefore publishes the collection members and
		// ignores the views. When no source applies, the raw resourceURI values (possibly null)
		// are returned.
		String _source = Tracer.getSource(this, "applyFiltersToGetResourcesFromScope");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);
		
		_tracer.debug("Identifying the collection members");
		//Check if we need to extract the URIS from the collection
		String[] uriValueList = identifyCollectionMembers();
		if (uriValueList != null){
			_tracer.endCall(_source);
			return uriValueList;
		}
		
		_tracer.debug("Indentifying module related resources");
		//Check if we have views and modules
		uriValueList = identifyModuleRelatedResources();
		if (uriValueList != null){
			_tracer.endCall(_source);
			return uriValueList;
		}
		
		_tracer.debug("Retrieve the resources in the cache");
		//Check if we have a resourcecacheid
		uriValueList = getURItoCacheId();
		if (uriValueList != null){
			_tracer.endCall(_source);
			return uriValueList;
		}
		
		//Check if we have viewURIs or viewNames
		if(requestIsAboutViews()) {
			// Plain view requests resolve names in the public views scope; module requests use
			// MODULES_PUBLIC instead.
			String[] versionedViewIds = getVersionedViewIds(Scope.PUBLIC.value());	
			// Null means the execution context or the view ids could not be obtained. An empty
			// array means no view resolved to a version. Both cases publish nothing rather than
			// falling back to resourceURIs.
			if (versionedViewIds == null) {  
				_tracer.warn("No views detected");
				_logger.error(String.format("The request for the view ids or names is invalid"));
				_tracer.endCall(_source);
				return new String[] {};
			} else if (versionedViewIds.length > 0){
				uriValueList = getURItoViewResources(versionedViewIds, this.requestURL.getValues("addResourceURI"), this.requestURL.getValues("removeResourceURI"));
				if (uriValueList != null) {
					_tracer.endCall(_source);
					return uriValueList;
				}
			} else {
				_tracer.endCall(_source);
				return new String[] {};
			}
		}
		
		_tracer.endCall(_source);
		return resourceURIs;
	}
	
	/**
	 * True as soon as either view parameter is present, even if its value array is empty.
	 */
	private boolean requestIsAboutViews() {
		if (this.viewURIs != null || this.viewNames != null) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * typeURI values take precedence over typeName. Names need a known project, otherwise a
	 * bad-request exception is thrown. Returns null when neither parameter is given.
	 */
	public String[] getTypeFilters() throws BadConfigurationException {
		String _source = Tracer.getSource(this, "getTypeFilters");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);
		
		if (this.typeURIs != null && this.typeURIs.length > 0) {
			_tracer.debug("No type uris or names specified in the request");
			_tracer.endCall(_source);
			return this.typeURIs;
		} else if (this.typeNames != null && this.typeNames.length > 0) {
			if(!scope.isProjectKnown()) {
				_tracer.warn("Type names specified in the request without a required project");
				throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
			}
			try {
				// The finally block ends the trace call even when the query throws.
				return getTypeURIFromNames(this.typeNames);
			} finally {
				_tracer.endCall(_source);
			}
		}
		_tracer.endCall(_source);
		return null;
	}
	
	/**
	 * Builds a SPARQL query for resources in the project's types container whose title equals any
	 * of the given names, then maps each match to its slug. For names A and B the filter reads
	 * FILTER(?title = "A" || ?title = "B").
	 */
	private String[] getTypeURIFromNames(String[] typeNames) throws BadConfigurationException{
		String _source = Tracer.getSource(this, "getTypeURIFromNames");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, (Object[])typeNames);
		
		StringBuilder sparql = new StringBuilder();
		sparql.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n");
		sparql.append("PREFIX jazz: <http://galbenia.net/xmlns/foundation/1.0/>\n");
		sparql.append("PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n");
		sparql.append("PREFIX dc: <http://purl.org/dc/terms/>\n");
		
		sparql.append("SELECT ?resource \n");
		sparql.append("WHERE {\n");
		// The types container URI is the front-side URL joined with the Types service fronting
		// name.
		sparql.append("    ?resource dc:isPartOf <" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Types.getFrontingName() + "> . \n");
		sparql.append("    ?resource jazz:resourceContext <" + scope.getProjectURL() + "> .\n");
		
		StringBuilder filter = new StringBuilder();
		
		// add the type name part
		filter.append("    FILTER(");
		// first suppresses the leading " || " so the OR chain begins directly with the first
		// comparison.
		boolean first = true;
		for (String name : typeNames) {
			if (first) {
				first = false;
			} else {
				filter.append(" || ");
			}			
			filter.append("?title = \"");
			filter.append(escapeSparqlLiteral(name));
			filter.append("\"");
		}
		filter.append(") .\n");		
		
		sparql.append("    ?resource dc:title ?title . \n");
		sparql.append(filter);
		sparql.append("}");
		_tracer.debug("Executing sparql", new Object [] {sparql.toString(), scope});
		
		// Uses the request's own REST and query parameters, so the lookup runs in the request's
		// context.
		QueryParams params = this.helper.getRequestScope().getQueryParams();
		RestParams restParams = this.helper.getRequestScope().getRestParams();
		
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), restParams, params, null, true, false);
		List<Result> results = queryResults.getResults();	
		_tracer.debug(results.size() + " results returned");
		List<String> uriList = new ArrayList<String>();
		for(Result r : results) {
			Binding b = r.getBindingByName("resource");
			uriList.add(PublishServiceUtil.getSlug(b.getUri()));
		}
		
		// With no match, the result is a one-element array holding an empty string rather than an
		// empty array, which keeps it distinct from the null getTypeFilters returns when no type
		// filter was asked for.
		if (uriList.isEmpty()) {
			_tracer.debug("No uris returned");
			uriList.add("");
		}
		
		_tracer.endCall(_source);
		return uriList.toArray(new String[0]);
	}
	
	// Escapes a value for use inside a double-quoted SPARQL string literal
	private static String escapeSparqlLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * Has three outcomes. Without moduleURI it returns null, so the caller moves on. With
	 * moduleURI and a URL path containing "/modules", it returns the module ids unchanged. With
	 * moduleURI elsewhere, it resolves the module-scoped views and expands module and view pairs
	 * through identifyModuleArtifacts.
	 */
	private String[] identifyModuleRelatedResources() throws Exception {
		String _source = Tracer.getSource(this, "identifyModuleRelatedResources");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);
		
		if (this.moduleURIs == null || !this.requestURL.getURL().toString().contains("/modules")) {
			// test case: publish service -> resources/module -> "Action request with empty filter per modules" and "Action request with empty filter per module + views" 
			if(this.moduleURIs != null) {
				String[] versionedViewIds = getVersionedViewIds(Scope.MODULES_PUBLIC.value());	
				// Fails only if views were explicitly requested and none resolved, or if
				// resolution returned null. Without view parameters the array is empty, and each
				// module is published through its default module view.
				if (versionedViewIds == null || (requestIsAboutViews() && versionedViewIds.length == 0)) {  
					String message = "The request for the view ids or names is invalid"; 
					_tracer.warn(message);
					_logger.error(message);
					_tracer.endCall(_source);
					return new String[]{};
				}
				try {
					//resources/module -> "Action request with empty filter per modules" and "Action request with empty filter per module + views"
					return identifyModuleArtifacts(versionedViewIds);
				} finally {
					_tracer.endCall(_source);
				}
			}
			_tracer.debug("No matching condition");
			_tracer.endCall(_source);
			return null;	
		}
		_tracer.debug("No module URIs or request contains /modules");
		_tracer.endCall(_source);
		// test case: apps-> publish service -> resources -> "Action request" or resources/module -> module/view/eachNamespace
		return this.moduleURIs;		
	}

	/**
	 * Requires moduleURIs to be non-null. With views, it builds every module and view pair,
	 * module-major, into an array of modules times views. For modules m1 and m2 and view v1, it
	 * yields "v1?module=<front>/<resources>/m1" and then the same for m2. Without views, each
	 * module maps to "module_" plus its id.
	 */
	private String[] identifyModuleArtifacts(String[] viewURIS) throws Exception {
		String _source = Tracer.getSource(this, "identifyModuleArtifacts");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, (Object[])viewURIS);
		//Check if we have viewURIs or viewNames
		String[] defaultViewUris = null;
		
		if (viewURIS != null && viewURIS.length > 0){
			defaultViewUris = new String[this.moduleURIs.length * viewURIS.length];
			int viewCounter = 0;
			for (int i=0; i<this.moduleURIs.length ; i++) {						
				String moduleId = this.moduleURIs[i];
				String modulePar = null;
	            // Ids that already start with the front-side URL are used as they are; bare ids
	            // are prefixed with the resources service path.
	            if (moduleId.startsWith(Config.getInstance().getRDMFrontSideURL())) {
	                modulePar = "?module=" + moduleId;
	            }else {
	                modulePar = "?module=" + Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getFrontingName() + "/" + moduleId;
	            }
				for (int j=0; j<viewURIS.length ; j++) {
					String viewId = viewURIS[j];	
					defaultViewUris[viewCounter++] = viewId + modulePar;
				}
			}
		} else {
			defaultViewUris = new String[this.moduleURIs.length];
			for (int i=0; i<this.moduleURIs.length ; i++) {
				String moduleId = this.moduleURIs[i];					
				defaultViewUris[i] = "module_" + moduleId;
			}
		}
		try {
			return getURItoViewResources(defaultViewUris, this.requestURL.getValues("addResourceURI"), this.requestURL.getValues("removeResourceURI"));
		} finally {
			_tracer.endCall(_source);
		}
	}
	
	/**
	 * Creates a new ViewExecutor for each call. The add and remove lists from the request adjust
	 * the resources the views return.
	 */
	private String[] getURItoViewResources(String[] viewIds, String[] addResourceIds, String[] removeResourceIds) throws Exception{
		String _source = Tracer.getSource(this, "getURItoViewResources");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, new Object[] {viewIds, addResourceIds, removeResourceIds});
		ViewExecutor executor = new ViewExecutor(this.viewServiceHelper, this.helper);
		_tracer.debug("Using view executor to get resource ids");
		List<String> resourceIds = executor.getResourceIds(viewIds, addResourceIds, removeResourceIds);
		_tracer.endCall(_source);
		return resourceIds.toArray(new String[0]);
	}
	
	/**
	 * viewURI values win over viewName. Names need a known project, otherwise a bad-request
	 * exception is thrown. Having neither yields an empty array, never null.
	 */
	private String[] extractViewIds(String viewsScope) throws BadConfigurationException {
		String _source = Tracer.getSource(this, "extractViewIds");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, new Object[] {viewsScope});
		if (viewURIs == null && viewNames == null) {
			_tracer.warn("No view specific param specified");
			_tracer.endCall(_source);
			return new String[]{};
		}
		if (viewURIs == null && viewNames != null) {
			if(!scope.isProjectKnown()) {
				_tracer.warn("View names param specified without a required project");
				throw RRSException.newBadRequestException(RRSNLS.getNLS(PublishMessages.class).RRDG_MissingProjectFilter);
			}
			try {
				return getViewURIFromNames(scope.getProjectURL(), this.viewNames, viewsScope);
			} finally {
				_tracer.endCall(_source);
			}
		}
		_tracer.endCall(_source);
		return viewURIs;
	}
	
	/**
	 * Turns view concept ids into version ids. An empty concept list returns empty without any
	 * version lookup. Null is returned only when extractViewIds returns null or the scope has no
	 * execution context.
	 */
	private String[] getVersionedViewIds(String viewsScope) throws MalformedURLException, BadConfigurationException {
		String _source = Tracer.getSource(this, "getVersionedViewIds");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, new Object[] {viewsScope});
		
		String[] conceptIds = extractViewIds(viewsScope);
		if (conceptIds == null) {
			_tracer.warn("Null concepts returned");
			_tracer.endCall(_source);
			return null;
		}
		if (conceptIds.length == 0) {
			_tracer.warn("No concepts returned");
			_tracer.endCall(_source);
			return new String[]{};
		}
		
		IConfig config= (IConfig) Activator.getInstance().getService(IConfig.class);   
		// Parsing the configured front-side URL with new URL rejects a malformed value before it
		// is used as the concept path prefix.
		String viewConceptUriPath = new URL(config.getRDMFrontSideURL()) + "/views/";
		
		//Find the versions for the concepts		
		InternalHttpExecutionContext context = scope.getScopeBasedExecutionContext();
		// The context is only checked here as a guard; getVersionIds fetches contexts again for
		// each concept.
		if (context == null) {
			_tracer.warn("Null scope based execution context");
			_tracer.endCall(_source);
			return null;
		}
		
		String[] viewUris = getVersionIds(viewConceptUriPath, conceptIds);
		_tracer.endCall(_source);
		return viewUris;
	}
	
	/**
	 * Asks VersionRequestUtils for each concept's version URI and keeps its slug. Concepts without
	 * a version are dropped, so the result can be shorter than the input.
	 */
	private String[] getVersionIds(String conceptUriPath, String[] conceptIds) {
		String _source = Tracer.getSource(this, "getVersionIds");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source, new Object[] {conceptUriPath, conceptIds});
		
		if (conceptIds == null) {
			_tracer.warn("null concept ids param");
			_tracer.endCall(_source);
			return new String[0];
		}
		
		Collection<String> versionIds = new ArrayList< String>();
		
		String versionUri = null;
		String versionId = null;
		VersionRequestUtils versionRequestUtils = new VersionRequestUtils();
		for (String conceptId : conceptIds) {
			InternalHttpExecutionContext context = null;
			// For view paths under a global, non-default configuration, each concept gets a fake
			// context. Its REST parameters carry the working configuration derived from the
			// request URI and the concept URI. In every other case the scope's context is used.
			if (conceptUriPath.contains(RRCConstants.Service.Views.getFrontingName()) && scope.getConfiguration().isGlobal() && !scope.getConfiguration().isGlobalDefault()) {
				RestParams params = scope.getScopeBasedExecutionContext().getRestParams(false);
				String calculatedConfiguration = PublishServiceUtil.getWorkingConfigurationForViewRequest(scope, scope.getRequest().getRequestLine().getUri(), conceptUriPath + conceptId);
				// If no working configuration is derived, the parameters keep whatever
				// configuration they already had.
				if (calculatedConfiguration != null) {
					params.setConfigurationUri(calculatedConfiguration);
				}
				context = (InternalHttpExecutionContext) FakeContext.fakeContext(params);
			} else {
				context = scope.getScopeBasedExecutionContext();
			}				
			
			versionUri = versionRequestUtils.getVersionUri(context, conceptUriPath + conceptId);					
			if (versionUri != null) {
				versionId = PublishServiceUtil.getSlug(versionUri);
				versionIds.add(versionId);
				_tracer.debug("Replacing concept id [" + conceptId + "] with version id [" + versionId +"]");
			}
		}
	
		try {
			return versionIds.toArray(new String[versionIds.size()]);
		} finally {
			_tracer.endCall(_source);
		}
	}
	
	/**
	 * Selects views in the project whose title matches any given name. For names X and Y the
	 * clause is VALUES ?title {"X" , "Y"}. It runs with a fresh RestParams rather than the
	 * request's, and unlike the type lookup it returns an empty array when nothing matches.
	 */
	private String[] getViewURIFromNames(String projectUri, String[] viewName, String viewType) throws BadConfigurationException {	
		String _source = Tracer.getSource(this, "getViewURIFromNames");
		Tracer _tracer = helper.getTracer();		
		_tracer.call(_source, new Object[]{projectUri, viewName, viewType});
		
		StringBuilder sparql = new StringBuilder();
		sparql.append(ViewNs.getPrefixBlock());		
		sparql.append("SELECT ?resource \n");
		sparql.append("WHERE {\n");
		
		StringBuilder filter = new StringBuilder();
		
		// add the view name part
		filter.append("  VALUES ?title {");
		boolean first = true;
		for (String name : viewName) {
			if (first) {
				first = false;
			} else {
				filter.append(" , ");
			}			
			filter.append("\"" + escapeSparqlLiteral(name) + "\"");
		}
		filter.append("} .\n");		
		
		sparql.append(filter);
		sparql.append("  ?resource dcterms:title ?title . \n");
		sparql.append("  ?resource " + XmlNamespaces.Rdf.getPrefix() + ":type <" + View.VIEW_TYPE + "> .\n");
		sparql.append("  ?resource jfs:resourceContext <" + projectUri + "> .\n");
		
		sparql.append("}");
		_tracer.debug("Executing sparql", new Object [] {sparql.toString(), scope});
		
		QueryParams queryParams = this.helper.getRequestScope().getQueryParams();
		QueryResults queryResults = QueryServiceUtil.querySparql(sparql.toString(), new RestParams(), queryParams, null, true, false);
		List<Result> results = queryResults.getResults();	
		
		_tracer.debug(results.size() + " results returned");		
		List<String> uriList = new ArrayList<String>();
		for(Result r : results) {
			Binding b = r.getBindingByName("resource");
			uriList.add(PublishServiceUtil.getSlug(b.getUri()));
		}
		
		try {
			return uriList.toArray(new String[0]);
		} finally {
			_tracer.endCall(_source);
		}
	}
	
	/**
	 * Null tells the caller to try the next source, whether collectionURI is absent or empty.
	 */
	private String[] identifyCollectionMembers() throws Exception {
		if (this.collectionURIs == null || this.collectionURIs.length == 0) {
			return null;
		}
		List<String> memberURIs = getCollectionMembers(this.collectionURIs);
		if (memberURIs == null) {
			return null;
		}
		return memberURIs.toArray(new String[0]);		
	}
	
	/**
	 * For each collection id, fetches the collection document and collects the slugs of its
	 * artifact members that still exist. Member references are read from a Collection element, or
	 * failing that from an Artifact element. Returns null only when resourceIds is empty. A
	 * collection that references a non-empty snapshot raises an exception.
	 */
	public List<String> getCollectionMembers(String[] resourceIds) throws Exception {
		String _source = Tracer.getSource(this, "getCollectionMembers");
		Tracer _tracer = helper.getTracer();	
		_tracer.call(_source, (Object[])resourceIds);
		
		Document resourceDocument=null;
		List<String> memberURIs = null;
		for (String collectionId : resourceIds) {
			
			if (memberURIs == null) {
				memberURIs = new ArrayList<String>();
			}
					
			String collectionURI = Config.getInstance().getRDMFrontSideURL() + "/" + RRCConstants.Service.Resources.getFrontingName() + "/" + collectionId;
			
			_tracer.debug("Getting collection resource", collectionURI);
			// A collection whose document cannot be fetched contributes no members and does not
			// stop the loop.
			resourceDocument = this.helper.getResourceDocument(collectionURI);
	
			//Collections based on a snapshot are not supported			
			if (resourceDocument != null){
				NodeList snapShotNodeList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='snapshot']/@*[local-name()='resource']");
				// Only a single snapshot reference is inspected; zero or several such attributes
				// are not treated as a snapshot.
				if (snapShotNodeList.getLength() == 1){
					String snapShotString = snapShotNodeList.item(0).getNodeValue();
					if (!snapShotString.equals("")){
						URI snapShotURI = this.requestURL.getURL().toURI().resolve(snapShotString);
						snapShotString = snapShotURI.toString();
						throw new RuntimeException("NOT SUPPORTED");
					}
				}
					
				NodeList resourceList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Collection']/*[local-name()='artifact']/@*[local-name()='resource']");
				
				// Falls back to the Artifact element layout when the Collection layout yields no
				// artifact references.
				if (resourceList.getLength() == 0){
					resourceList = PublishServiceUtil.xPathQuery(resourceDocument, "/*[local-name()='RDF']/*[local-name()='Artifact']/*[local-name()='artifact']/@*[local-name()='resource']");
				}
				
				for (int i = 0; i < resourceList.getLength(); i++){
					String resourceUri = resourceList.item(i).getNodeValue();
					// Members that no longer exist are skipped with a warning instead of failing
					// the request.
					if (!PublishServiceUtil.doesResourceExist(this.helper, resourceUri)) {
						_tracer.warn("Resource does not exist: " + resourceUri, resourceUri);
						continue;
					}
					resourceUri = PublishServiceUtil.getSlug(resourceUri);
					memberURIs.add(resourceUri);
				}
			}
		}
		_tracer.endCall(_source);
		return memberURIs;
	}
		
	/**
	 * Only the first resourceCacheId value is used. The cached entry is a comma-separated id
	 * string, so " a, b,,c" yields a, b and c, because tokens are trimmed and empty tokens are
	 * skipped. Returns null when no cache id was given.
	 */
	private String[] getURItoCacheId() throws MalformedURLException {
		String _source = Tracer.getSource(this, "getURItoCacheId");
		Tracer _tracer = helper.getTracer();
		_tracer.call(_source);
		
		String[] resourceCacheId = this.requestURL.getValues("resourceCacheId");
		if (resourceCacheId == null) {
			_tracer.debug("No resource cache id specified");
			_tracer.endCall(_source);
			return null;
		}
		_tracer.debug("Getting resource ids from cache", resourceCacheId);
		ViewResultsCache viewResultsCache = ViewResultsCache.getInstance(Activator.getInstance());
		String resourceIds = viewResultsCache.getFromCache(resourceCacheId[0]);
		_tracer.debug("Resource ids: " + resourceIds, resourceIds);
		StringTokenizer tokenizer = new StringTokenizer(resourceIds, ",");
		List<String> uris = new ArrayList<String>(tokenizer.countTokens());
		while (tokenizer.hasMoreTokens()) {
			uris.add(tokenizer.nextToken().trim());
		}		
		try {
			return uris.toArray(new String[0]);
		} finally {
			_tracer.endCall(_source);
		}
	}
	
	/**
	 * Throws a bad-request exception when views are named but the request has no project. This is
	 * independent of the parameter-name check in requestParamsAreValid.
	 */
	public void checkForParamsCompatibility() {
		//Check that if viewURI or viewName is specified, then the request is a project request
		if (!scope.isProjectKnown() && requestIsAboutViews()) {
			throw RRSException.newBadRequestException();
		}
	}	
	
	/**
	 * Returns the internal list itself, or null when no attributeURI values were given.
	 */
	public List<String> getAttributeIDs() {
		return this.attributeIDs;
	}
}
