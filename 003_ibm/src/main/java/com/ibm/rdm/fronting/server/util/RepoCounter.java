/*
 * Gathers repository-wide counts into one shared static CountMetrics record that other callers can
 * read while a count runs. The counts cover projects, components, configurations, and type, link
 * and artifact versions. resetCounts claims the single in-progress slot through
 * markCountInProgress. getNewMetrics then runs three global SPARQL COUNT queries and walks every
 * project area, its components and each component's configurations, updating progress text and
 * tallies as it goes. cancelCountInProgress sets a flag that is polled between steps, so a
 * cancelled run stops with partial totals. Per-component sets merge duplicate version ids across
 * that component's configurations before their sizes are added.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IRMComponentService;
import com.ibm.team.repository.service.vvc.IVersionInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("nls")
public class RepoCounter {

	private static final Log _logger = LogFactory.getLog(RepoCounter.class);
	private static final Log _perfLogger = PerfLog.getPerfLogger(RepoCounter.class);
	/**
	 * Single metrics record shared by every run and by prepareCountsResponse. Each run clears it
	 * with resetMetrics rather than replacing it.
	 */
	private static CountMetrics countInfo;
	/**
	 * Set by cancelCountInProgress, possibly from another thread, and polled throughout
	 * getNewMetrics. All reads and writes go through the static synchronized accessors, which lock
	 * on the class.
	 */
	private static boolean cancel;

	static {
		countInfo = new CountMetrics();
	}

	public synchronized static CountMetrics getCountInfo() {
		return countInfo;
	}

	public synchronized static boolean isCancelled() {
		return cancel;
	}

	public synchronized static void setCancel(boolean cancel) {
		RepoCounter.cancel = cancel;
	}

	/**
	 * Checks and claims the in-progress flag under the class lock, so two callers of resetCounts
	 * can't both start a count. A successful claim also clears any cancel left over from an
	 * earlier run. Returns false when a count already holds the flag.
	 */
	public synchronized static boolean markCountInProgress() {
		if (getCountInfo().isCountInProgress()) {
			return false;
		} else {
			getCountInfo().setCountInProgress(true);
			setCancel(false);
			return true;
		}
	}
	
	/**
	 * Returns at once with a warning if a count is running. The in-progress flag is cleared by
	 * getNewMetrics on normal completion and here on cancel or when an exception escapes, so
	 * a failed count does not block later counts.
	 */
	public static void resetCounts() {
		if (!markCountInProgress()) {
			_logger.warn("Count already in progress. Cannot initiate new count.");
			return;
		}
		
		String _source = Tracer.getSource(RepoCounter.class, "resetCounts");
		Tracer _tracer = new Tracer(_logger, _perfLogger);
		_tracer.call(_source);

		try {
			getNewMetrics(_tracer);

			// On cancel, getNewMetrics returns early without clearing the in-progress flag, so it
			// is cleared here. Without this, no later count could start.
			if (isCancelled()) {
				getCountInfo().setCountInProgress(false);
				getCountInfo().setCurrentStep("Cancelled");
			}

		} catch (Exception e) {
			_logger.error(e.getMessage(), e);
			_tracer.traceError();
			// Clearing the flag lets a later resetCounts run after a failure. Counts gathered
			// before the exception stay in countInfo.
			getCountInfo().setCountInProgress(false);
		}
	} //resetCounts

	/**
	 * Runs the whole count in order: clear metrics, take three global version totals, then loop
	 * over project areas, components and configurations. Every early return on cancel leaves
	 * partial totals and the in-progress flag set for the caller to clear. Only the normal end
	 * clears the flag and stamps the last count time.
	 */
	private static void getNewMetrics(Tracer _tracer) {
		String _source = Tracer.getSource(RepoCounter.class, "getNewMetrics");
		_tracer.call(_source);

		getCountInfo().resetMetrics();
		/*
		 * at this level, all processing is done across all components (and projects) therefore,
		 * all configs must be obtained for each component
		 */

		if (isCancelled()) return;
		
		// These two services are looked up on each run, while configuration calls go through the
		// cached getConfigurationService.
		IProjectAreaService projectAreaService = Activator.getInstance().getService(IProjectAreaService.class);
		IRMComponentService componentService = Activator.getInstance().getService(IRMComponentService.class);

		// count all versions of object types, attribute definitions, attribute types and link types
		getCountInfo().incTotalTypeVersions(countTypeVersions(_tracer));
		if (isCancelled()) return;
		
		// count all versions of links
		getCountInfo().incTotalLinkVersions(countLinkVersions(_tracer));
		if (isCancelled()) return;
		
		// count all versions of artifacts
		getCountInfo().incTotalArtifactVersions(countArtifactVersions(_tracer));
		if (isCancelled()) return;
		
		getCountInfo().setCurrentStep("Processing project areas...");
		List<IJAFProjectArea> prjs = projectAreaService.getAllProjectAreas();
		getCountInfo().incTotalProjects(prjs.size());
		int p = 0;
		for (IJAFProjectArea ijafProjectArea : prjs) {
			// Progress is 1-based, e.g. the second of five projects shows "2 of 5".
			getCountInfo().setProjectProgress(++p + " of " + prjs.size());
			if (ijafProjectArea.isArchived())
				getCountInfo().incArchivedProjects(1);
			else	
				getCountInfo().incActiveProjects(1);
			// Opt-in is tallied separately from archived state, so an archived project with CM
			// enabled counts both as archived and as opt-in.
			if (ijafProjectArea.isCmEnabled()) 
				getCountInfo().incActiveOptInProjects(1);

			if (isCancelled()) return;
			getCountInfo().setCurrentStep("Processing components for project " + ijafProjectArea.getName());
			Collection<String> fgcs =  getConfigurationService().getComponentsForProject(ijafProjectArea.getUrl());
			getCountInfo().incTotalComponents(fgcs.size());
			for (String fgc: fgcs) {
				// Each component counts as either active or archived, never both. The total
				// component count was already added from the collection size.
				if (componentService.isValidComponent(fgc))
					getCountInfo().incActiveComponents(1);
				else
					getCountInfo().incArchivedComponents(1);
				
				if (isCancelled()) return;
				getCountInfo().setCurrentStep("Processing configurations for component " + fgc);
				// Configurations are fetched once per component and walked twice: first for
				// configuration kinds and type ids, then for artifact and link versions.
				Collection<String> configurations  = getConfigurationService().findConfigurationsForComponent(fgc, true, true, false);
				// Shared across all of this component's configurations, so a type id found in
				// several of them is counted once per component. The same id in a different
				// component is counted again.
				Set<String> typeVersions = new HashSet<String>();
				for(String configuration : configurations) {
					if (isCancelled()) return;
					getCountInfo().setCurrentStep("Processing configuration " + configuration);
					// A configuration that is neither baseline nor stream still adds to the
					// archived or active configuration total, so those totals can exceed baselines
					// plus streams.
					if (getConfigurationService().isConfigurationArchived(configuration)) {
						if (getConfigurationService().getIsBaseline(configuration))
							getCountInfo().incArchivedBaselines(1);
						else if (getConfigurationService().getIsStream(configuration))
							getCountInfo().incArchivedStreams(1);
						getCountInfo().incTotalArchivedConfigurations(1);
					} else {
						if (getConfigurationService().getIsBaseline(configuration)) {
							getCountInfo().incActiveBaselines(1);
							// Opt-out baselines are active baselines in projects without CM
							// enabled. Archived baselines are never counted as opt-out.
							if (!ijafProjectArea.isCmEnabled()) {
								getCountInfo().incActiveOptOutBaselines(1);
							}
						} else if (getConfigurationService().getIsStream(configuration)) 
							getCountInfo().incActiveStreams(1);
						getCountInfo().incTotalActiveConfigurations(1);
					}
					
					if (isCancelled()) return;
					getCountInfo().setCurrentStep("Collecting type metrics for configuration " + configuration);
					collectTypesMetrics(_tracer, ijafProjectArea.getUrl(), configuration, typeVersions);
				}
				getCountInfo().incMappedTypeVersions(typeVersions.size());
				
				// Same per-component merging as typeVersions, keyed by the version strings that
				// countVersions returns.
				Set<String> artifactVersions = new HashSet<String>();
				Set<String> linkVersions = new HashSet<String>();
				for(String configuration : configurations) {
					if (isCancelled()) return;
					getCountInfo().setCurrentStep("Collecting artifact metrics for configuration " + configuration);
					artifactVersions.addAll(countVersions(_tracer, ijafProjectArea.getUrl(), configuration, "rm:Artifact"));
					
					if (isCancelled()) return;
					getCountInfo().setCurrentStep("Collecting link metrics for configuration " + configuration);
					linkVersions.addAll(countVersions(_tracer, ijafProjectArea.getUrl(), configuration, "rm:Link"));
				}
				getCountInfo().incMappedArtifactVersions(artifactVersions.size());
				
				getCountInfo().incMappedLinkVersions(linkVersions.size());
			}
		}
		// finalize metrics and cleanup
		getCountInfo().incActiveProjects(0);
		getCountInfo().incArchivedProjects(0);
		getCountInfo().incActiveOptInProjects(0);
		getCountInfo().incActiveComponents(0);
		getCountInfo().incArchivedComponents(0);
		getCountInfo().incActiveBaselines(0);
		getCountInfo().incArchivedBaselines(0);
		getCountInfo().incActiveStreams(0);
		getCountInfo().incArchivedStreams(0);
		getCountInfo().incTotalActiveConfigurations(0);
		getCountInfo().incTotalArchivedConfigurations(0);
		getCountInfo().incActiveOptOutBaselines(0);
		getCountInfo().incMappedArtifactVersions(0);
		getCountInfo().incTotalArtifactVersions(0);
		getCountInfo().incTotalLinkVersions(0);
		getCountInfo().incMappedLinkVersions(0);
		getCountInfo().incTotalTypeVersions(0);
		getCountInfo().incMappedTypeVersions(0);
		// Cleared here only on normal completion. resetCounts clears it on the cancel and
		// exception paths.
		getCountInfo().setCountInProgress(false);
		getCountInfo().resetLastCountTS();

		_tracer.endCall(_source);
	} //getNewMetrics

	/**
	 * Finds every concept of the given RDF type in the project through getConcepts. It then asks
	 * the configuration service for each concept's version in the given configuration and returns
	 * the distinct version strings. Concepts with no version in that configuration are skipped. An
	 * empty query result or a cancel returns an empty set.
	 */
	private static Set<String> countVersions(Tracer _tracer, String projectUrl, String configuration, String type) {
		String _source = Tracer.getSource(RepoCounter.class, "countVersions");
		_tracer.call(_source, projectUrl, configuration, type);

		Set<String> versions = new HashSet<String>();
		if (isCancelled()) return versions;
		QueryResults results = getConcepts(_tracer, projectUrl, type);
		if (isCancelled()) return versions;
		List<String> conceptURIs = new ArrayList<String>();
		for (Result r: results.getResults()) {
			// Each row is read through the ?resource variable, the only one selected by
			// getConcepts.
			conceptURIs.add(r.getBindingByName("resource").getUri());
		}
		if (conceptURIs.isEmpty()) return versions;
		if (isCancelled()) return versions;
		Map<String, IVersionInfo> vMap = getConfigurationService().getVersionsForConcepts(configuration,conceptURIs);
		for (String concept : vMap.keySet()) {
			IVersionInfo version = vMap.get(concept);
			if (version == null) continue;

			versions.add(version.getVersion());
		}

		_tracer.endCall(_source);
		return versions;
	} //countVersions

	/**
	 * Resolved on first use and reused from then on for every call.
	 */
	private static IConfigurationCacheService configService=null;
	private static IConfigurationCacheService getConfigurationService(){
		if (configService==null)
			configService=Activator.getInstance().getService(IConfigurationCacheService.class);
		return configService;
	}	
	
	/**
	 * Adds the keys of the configuration's type map to the caller's set. The set grows across
	 * calls for one component, and only its final size is recorded.
	 */
	private static void collectTypesMetrics(Tracer _tracer, String projectUrl, String configuration, Set<String> typeVersions) {
		String _source = Tracer.getSource(RepoCounter.class, "collectTypesMetrics");
		_tracer.call(_source, projectUrl, configuration, typeVersions);
		
		IProjectTypeSystemProvider tsProvider = Activator.getInstance().getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem ts = tsProvider.getProjectTypesystem(projectUrl, configuration);
 
		if (isCancelled()) return;
		Map<String, String> types = ts.findAllTypes(); 	
		typeVersions.addAll(types.keySet());
		
		_tracer.endCall(_source);
	} //collectTypesMetrics

	/**
	 * Builds a SPARQL SELECT for resources of the given type whose resource context is the project
	 * URL. It runs the query as a preauthorized user with the query timeout turned off (-1). The
	 * type is placed into the VALUES clause as written, e.g. "rm:Artifact".
	 */
	private static QueryResults getConcepts(Tracer _tracer, String projectUrl, String type) {
		String _source = Tracer.getSource(RepoCounter.class, "getConcepts");
		_tracer.call(_source, projectUrl, type);

		QueryParams queryParams = new QueryParams();
		queryParams.setPreauthorizedUser();
		queryParams.setEnableQueryTimeout("false");
		queryParams.setQueryTimeout(-1);
		
		String conceptsSparql = 
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
				"PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n" +
				"PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n" +
				"SELECT ?resource\n" +
				"WHERE {\n" +
				"  VALUES ?type { " + type + " }\n" +
				"    ?resource rdf:type ?type .\n" +
				"    ?resource jfs:resourceContext <" + projectUrl + "> .\n" +
				"}";
		
		queryParams.setQuery(conceptsSparql);
		
		// Execute the sparql query
		IServiceResponse response = IQueryService.QUERY.execute(queryParams);
		// The finally block ends the trace call whether the adapter returns or throws.
		try {
			return response.getAdapter(QueryResults.class);
		} finally {
			_tracer.endCall(_source);
		}
	}
	
	/**
	 * Runs a SPARQL COUNT of ?version bindings in named graphs that hold a resource of any of the
	 * given space-separated types, e.g. "rm:Link" or four type names at once. It parses the single
	 * ?total row as an int. Unlike getConcepts, it is not limited to a project or configuration
	 * and does not change the timeout settings.
	 */
	private static int count(String types) {
		String typesSparql = 
				"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n" +
				"PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n" +
				"PREFIX jfs: <http://galbenia.net/xmlns/foundation/1.0/>\n" +
				"SELECT ( COUNT( ?version ) AS ?total )\n" +
				"WHERE {\n" +
				"  VALUES ?type { " + types + " }\n" +
				"  GRAPH ?v {\n" +
				"    ?resource rdf:type ?type .\n" +
				"    ?version jfs:resourceLocation ?v .\n" +
				"  }\n" +
				"}";
			
		QueryParams queryParams = new QueryParams().setPreauthorizedUser();

		IQueryService queryService = 
				Activator.getInstance().getService(IQueryService.class);
		IServiceResponse queryResponse = 
				queryService.query(queryParams.setQuery(typesSparql));
		QueryResults queryResult = queryResponse.getAdapter(QueryResults.class);
			
		List<Result> singletonResult = queryResult.getResults();
		Result row = singletonResult.get(0);
		Binding field = row.getBindingByName("total");
		String countStr = field.getLiteral().getContent();
		return Integer.parseInt(countStr);
		}
	
	private static int countArtifactVersions(Tracer _tracer) {
		String _source = Tracer.getSource(RepoCounter.class, "countArtifactVersions");
		_tracer.call(_source);
			
		try {
			getCountInfo().setCurrentStep("Counting total artifact versions...");
			return count("rm:Artifact");
		} finally {
			_tracer.endCall(_source);
		}
	} //countArtifactVersions
	
	/**
	 * The four type kinds go into one query, so the result is a single combined total.
	 */
	private static int countTypeVersions(Tracer _tracer) {
		String _source = Tracer.getSource(RepoCounter.class, "countTypeVersions");
		_tracer.call(_source);

		try {
			getCountInfo().setCurrentStep("Counting total type versions...");
			return count("rm:ObjectType rm:AttributeDefinition rm:AttributeType rm:LinkType");
		} finally {
			_tracer.endCall(_source);
		}
	} //countTypeVersions

	private static int countLinkVersions(Tracer _tracer) {
		String _source = Tracer.getSource(RepoCounter.class, "countLinkVersions");
		_tracer.call(_source);

		try {
			getCountInfo().setCurrentStep("Counting total link versions...");
			return count("rm:Link");
		} finally {
			_tracer.endCall(_source);
		}
	} //countLinkVersions	

	/**
	 * Hands the current cancel flag, together with the request parameters, to the shared metrics
	 * record.
	 */
	public static IServiceResponse prepareCountsResponse(RestParams p) throws UnsupportedEncodingException {
		return getCountInfo().prepareCountsResponse(p, isCancelled());
	} //prepareCountsResponse

	/**
	 * Only sets the flag. The running count stops at its next cancel check, and the next
	 * markCountInProgress clears the flag.
	 */
	public static void cancelCountInProgress() {
		setCancel(true);
	} //cancelCountInProgress
}
