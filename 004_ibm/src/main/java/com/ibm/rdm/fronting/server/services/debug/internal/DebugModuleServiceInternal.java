/*
 * Serves a debug page for modules. A request either lists modules through an RQL view query, or
 * names a module concept URL in one action parameter; that action runs analyseModule and then
 * renders the findings or applies one repair. analyseModule compares the bindings the index holds
 * for a module with those in its stored structure tree, and checks context, duplicates, bound
 * identifiers and bound artifacts. Repairs act on the sets that analysis filled and persist
 * through writeNewStructure. An analyse-all POST starts a background task whose results live in
 * static fields that later GETs poll, render and reset.
 */
package com.ibm.rdm.fronting.server.services.debug.internal;

import com.google.common.base.Functions;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSortedMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ListenableFuture;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.history.VvcRevision;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModules;
import com.ibm.rdm.fronting.server.common.modules.Binding;
import com.ibm.rdm.fronting.server.common.modules.Module;
import com.ibm.rdm.fronting.server.common.modules.parsing.ModuleParser;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.IViewExecutionService;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.common.views.ViewQueryResults;
import com.ibm.rdm.fronting.server.common.views.ViewQuerySolution;
import com.ibm.rdm.fronting.server.common.views.ViewState;
import com.ibm.rdm.fronting.server.concurrent.RMContext;
import com.ibm.rdm.fronting.server.concurrent.RMContextData;
import com.ibm.rdm.fronting.server.core.CoreParams;
import com.ibm.rdm.fronting.server.core.CoreServices;
import com.ibm.rdm.fronting.server.core.IServiceExchange;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.artifacts.ArtifactParams;
import com.ibm.rdm.fronting.server.core.artifacts.IArtifactService;
import com.ibm.rdm.fronting.server.core.artifacts.isrs.storage06.Read06ModuleStructure;
import com.ibm.rdm.fronting.server.core.changeevents.RRSEventDispatcher;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.IDoNothingInterface;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.core.tasks.Task;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.modules.internal.binding.impl.BindingDeletedEvent;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.IModuleStorageBase;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleResourceUris;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.ModuleStorage;
import com.ibm.rdm.fronting.server.rrs.modules.internal.storage.impl.structure.ModuleStructureSerialiser;
import com.ibm.rdm.fronting.server.rrs.modules.structure.IModuleStructureService;
import com.ibm.rdm.fronting.server.rrs.modules.structure.ModuleStructureParams;
import com.ibm.rdm.fronting.server.rrs.modules.structure.internal.StructureChangeEventRaiser;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.debug.DebugService;
import com.ibm.rdm.fronting.server.services.delivery.internal.ConceptChange;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.RDMStatus;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.publicapi.artifact.internal.ApplyBoundIdentfier;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationEventsService;
import com.ibm.rdm.fronting.server.services.vvc.IVvcRevisionsService;
import com.ibm.rdm.fronting.server.services.vvc.QueryScopeParameters;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsParams;
import com.ibm.rdm.fronting.server.services.vvc.VvcRevisionsResponse;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.PubUtils;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.team.repository.common.utils.DateUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Provides a visual way to debug modules.
 */
public class DebugModuleServiceInternal extends DebugExplorerServiceInternalBase {
	
	/**
	 * The analysis page renders one DebugModuleAnalysisViewInfo. The index page renders the module
	 * list held in DebugModuleQueryViewInfo. The analyse-all page renders the shared result list
	 * together with a polling flag.
	 */
	private static final String ANALYSIS_JSP = "/WEB-INF/rm-server/debug/debugModuleAnalysisPage.jsp"; //$NON-NLS-1$
	private static final String MODULE_JSP = "/WEB-INF/rm-server/debug/debugModuleIndexPage.jsp"; //$NON-NLS-1$
	private static final String ANALYZE_ALL_JSP = "/WEB-INF/rm-server/debug/analyzeAllPage.jsp"; //$NON-NLS-1$
	
	//This class is the data model for the ANALYZE_ALL_JSP
	public class DebugModuleInfo{
		
		/**
		 * One row per module and configuration on the analyse-all page: the concept URL, the two
		 * navigation links built in doAnalyseAllModules, the title and identifier from the module
		 * query, the analysis, and the project and configuration the module was found in.
		 */
		private String moduleConceptUrl;
		private String debugAnalysisUrl;
		private String webUIUrl;
		private String title;
		private String id;
		private DebugModuleAnalysisViewInfo analysis;
		private String projectAreaName;
		private String projectUrl;
		private String configurationTitle;
		private String configurationUrl;
		
		/**
		 * No-argument form used by clone, which fills every field through the setters.
		 */
		DebugModuleInfo(){
			
		}
		
		/**
		 * Used by queryForAllModulesInConfiguration with the module URL, its dcterms title and its
		 * dcterms identifier; the project and configuration fields are set afterwards.
		 */
		DebugModuleInfo(String thisUrl, String thisTitle, String thisId){
			moduleConceptUrl = thisUrl;
			title = thisTitle;
			id = thisId;
		}
		
		public String getModuleConceptUrl() {
			return moduleConceptUrl;
		}
		public void setModuleConceptUrl(String moduleConceptUrl) {
			this.moduleConceptUrl = moduleConceptUrl;
		}
		public String getDebugAnalysisUrl() {
			return debugAnalysisUrl;
		}
		public void setDebugAnalysisUrl(String debugAnalysisUrl) {
			this.debugAnalysisUrl = debugAnalysisUrl;
		}
		public String getWebUIUrl() {
			return webUIUrl;
		}
		public void setWebUIUrl(String webUIUrl) {
			this.webUIUrl = webUIUrl;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public DebugModuleAnalysisViewInfo getAnalysis() {
			return analysis;
		}
		public void setAnalysis(DebugModuleAnalysisViewInfo analysis) {
			this.analysis = analysis;
		}
		public String getProjectAreaName() {
			return projectAreaName;
		}
		public void setProjectAreaName(String projectAreaName) {
			this.projectAreaName = projectAreaName;
		}

		public String getProjectUrl() {
			return projectUrl;
		}

		public void setProjectUrl(String projectUrl) {
			this.projectUrl = projectUrl;
		}

		public String getConfigurationTitle() {
			return configurationTitle;
		}

		public void setConfigurationTitle(String configurationTitle) {
			this.configurationTitle = configurationTitle;
		}

		public String getConfigurationUrl() {
			return configurationUrl;
		}

		public void setConfigurationUrl(String configurationUrl) {
			this.configurationUrl = configurationUrl;
		}
		
		/**
		 * Shallow copy built field by field through the no-argument constructor rather than
		 * super.clone, so the class need not implement Cloneable. The copy shares the same
		 * analysis object until setAnalysis replaces it. doAnalyseAllModules clones the
		 * per-project entry so that each configuration with failures gets its own row.
		 */
		@Override
		public DebugModuleInfo clone() {
			
			DebugModuleInfo clone = new DebugModuleInfo();
			
			clone.setAnalysis(this.getAnalysis());
			clone.setConfigurationTitle(this.getConfigurationTitle());
			clone.setConfigurationUrl(this.getConfigurationUrl());
			clone.setDebugAnalysisUrl(this.getDebugAnalysisUrl());
			clone.setId(this.getId());
			clone.setModuleConceptUrl(this.getModuleConceptUrl());
			clone.setProjectAreaName(this.getProjectAreaName());
			clone.setProjectUrl(this.getProjectUrl());
			clone.setTitle(this.getTitle());
			clone.setWebUIUrl(this.getWebUIUrl());
			return clone;
		}

	}
	
	/**
	 * Pairs one repeated occurrence of a binding with the parent it was visited under, so
	 * doFixRemoveDuplicates can detach it from that parent after the tree walk has finished rather
	 * than during it.
	 */
	private class BindingParentInstance {
		private Binding binding;
		private Binding parentBinding;
		
		BindingParentInstance(Binding binding, Binding parentBinding){
			this.binding = binding;
			this.parentBinding = parentBinding;
		}

		Binding getBinding() {
			return binding;
		}

		Binding getParentBinding() {
			return parentBinding;
		}
		
	}

	/**
	 * Shared by every instance and request. The analyse-all task fills this list of modules with
	 * failures; a GET renders it once the task is done and then replaces it with an empty list.
	 */
	private static List<DebugModuleInfo> modulesWithProblemsByConfiguration = Lists.newArrayList();
	/**
	 * Lock held by doPostInternal around the check and scheduling of the analyse-all task, so
	 * concurrent POSTs see one another's result.
	 */
	private static Object syncObject = new Object();
	/**
	 * Future of the analyse-all task; null when none has been scheduled or after its results have
	 * been shown.
	 */
	private static ListenableFuture<RDMStatus> currentTask = null;
	/**
	 * GET URL carrying analyseAll=true that POSTs redirect to while a task exists; cleared
	 * together with currentTask.
	 */
	private static String pollUri = null;
	
	/**
	 * Logs under the DebugService category rather than this class, and getLogger hands the same
	 * logger to the base class.
	 */
	public static final Log logger = LogFactory.getLog(DebugService.class);
	
	/**
	 * Failure messages added by analyseModule. The first two are added together with the matching
	 * flags on the analysis info.
	 */
	public static final String ERROR_STRUCTURE_CONTEXT = "Structure does not have a project context set";
	public static final String DUPLICATE_BINDINGS = "Structure contains duplicates";
	public static final String MISSING_BOUND_IDS = "Bindings are missing rm:boundIdentifier data";
	
	@Override
	protected Log getLogger(){
		return logger;
	}
	
	/**
	 * The parameter is ignored; the module index page is returned in every case.
	 */
	@Override
	protected String getJspName(IDoNothingInterface p) {
		return MODULE_JSP;
	}

	/**
	 * A branch is chosen by the first matching parameter in the order below, so a request carrying
	 * two action parameters runs only the earlier one. Every action except analyseAll takes the
	 * module concept URL as its value and runs analyseModule first, so each repair acts on a fresh
	 * analysis made in the request's configuration.
	 */
	public void doGetInternal(InternalHttpExecutionContext context) throws Exception {

		// Authorization is checked before any parameter is read, for every branch.
		verifyAuthorized(context);		
		
		// Only key presence is tested here, so an empty value still selects the branch and is
		// passed on as the module URL.
		if(RequestUtils.getRequestParameters(context, false).containsKey("analyse")){ //$NON-NLS-1$
			String targetModule = RequestUtils.getRequestParameters(context, false).get("analyse");

			// Renders the findings as HTML, or as an RDF model when the Accept header asks for
			// RDF/XML.
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			
			buildResponseFromModuleAnalysisInfo(context, viewInfo);
			
		} else if(RequestUtils.getRequestParameters(context, false).containsKey("cleanOrphanBindings")){ //$NON-NLS-1$
			String targetModule = RequestUtils.getRequestParameters(context, false).get("cleanOrphanBindings");
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			// Deletes the bindings the index holds but the structure lacks.
			doDeleteBindings(viewInfo, context);
		} else if(RequestUtils.getRequestParameters(context, false).containsKey("reparentOrphanBindings")){ //$NON-NLS-1$
			String targetModule = RequestUtils.getRequestParameters(context, false).get("reparentOrphanBindings");
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			// Puts those same index-only bindings back into the structure tree instead of deleting
			// them.
			doReparentBindings(viewInfo, context);
		} else if(RequestUtils.getRequestParameters(context, false).containsKey("removeMissingBindings")){ //$NON-NLS-1$
			String targetModule = RequestUtils.getRequestParameters(context, false).get("removeMissingBindings");
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			// Removes from the tree the structure nodes whose bindings the index lacks.
			doRemoveMissingBindings(viewInfo, context);
		} else if(RequestUtils.getRequestParameters(context, false).containsKey("recoverMissingArtifacts")){ //$NON-NLS-1$
			String targetModule = RequestUtils.getRequestParameters(context, false).get("recoverMissingArtifacts");
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			// Points the configuration at an earlier passing revision of each structure-only
			// binding and each failing bound artifact.
			doRecoverMissingArtifacts(viewInfo, context);
		} else if(RequestUtils.getRequestParameters(context, false).containsKey("repairBoundIds")){ //$NON-NLS-1$
			String targetModule = RequestUtils.getRequestParameters(context, false).get("repairBoundIds");
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			// Copies bound identifiers into the bindings that lack them.
			doRepairBoundIdentifiers(viewInfo, context);
		} else if(!Strings.isNullOrEmpty(RequestUtils.getFirstParameterValue(context.getRequest(), "analyseAll"))){
			// When no task was ever scheduled, currentTask is null and the else branch renders the
			// polling page with the current, possibly empty, list.
			if(currentTask != null && currentTask.isDone()){
				//Task is done, print results to screen
				addJspAttribute("info", modulesWithProblemsByConfiguration);
				addJspAttribute("polling", false);
				InputStream responseStream = getJspResponse(context, ANALYZE_ALL_JSP);
				setResponseEntity(context.getResponse(), responseStream);
				context.getResponse().setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());	
				context.getResponse().setStatusCode(200);
				// Results are shown once. After rendering, the list, the task and the poll URL are
				// reset, so the next POST starts a new analysis.
				modulesWithProblemsByConfiguration = Lists.newArrayList();
				currentTask = null;
				pollUri = null;
			} else {
				//Task is not done, print loading message with a hard poll fallback.
				addJspAttribute("info", modulesWithProblemsByConfiguration);
				addJspAttribute("polling", true);
				InputStream responseStream = getJspResponse(context, ANALYZE_ALL_JSP);
				setResponseEntity(context.getResponse(), responseStream);
				context.getResponse().setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());	
				context.getResponse().setStatusCode(200);
			}
		} else if(RequestUtils.getRequestParameters(context, false).containsKey("fixStructureContext")){
			String targetModule = RequestUtils.getRequestParameters(context, false).get("fixStructureContext");
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			// Rewrites the structure resource with the module's project context and component.
			doFixStructureContext(viewInfo, context);
		} else if(RequestUtils.getRequestParameters(context, false).containsKey("removeDuplicates")){
			String targetModule = RequestUtils.getRequestParameters(context, false).get("removeDuplicates");
			DebugModuleAnalysisViewInfo viewInfo = analyseModule(targetModule,context);
			// Removes the second and later occurrences of each binding from the tree and
			// overwrites the structure version in place.
			doFixRemoveDuplicates(viewInfo, context);
		} else {
			// No action parameter: the module list page is rendered without running a query.
			DebugModuleQueryViewInfo info = buildModuleDebugViewInfo(context);
			buildResponseForModuleQuery(context, info);
		}
	}

	public void doPostInternal(InternalHttpExecutionContext context) throws Exception {

		verifyAuthorized(context);
		String analyzeAll = RequestUtils.getFirstParameterValue(context.getRequest(), "analyseAll");
		// For analyse-all, the check and the scheduling happen under syncObject, so two
		// simultaneous POSTs cannot both see a null task. Either way the client gets a 302 to the
		// GET poll URL.
		if(!Strings.isNullOrEmpty(analyzeAll)){
			synchronized(syncObject){
				if(currentTask == null) {
					Task task = new AnalyzeAllTask(context);
					currentTask = task.schedule();
					// The poll URL is this request's URI without its query, plus analyseAll=true,
					// so following the redirect lands in the GET polling branch.
					pollUri = URIUtil.parse(context.getRequest().getRequestLine().getUri()).getBaseUri().addParam("analyseAll", "true").toString();
					setPollInfo(context, pollUri);
				} else {
					// A task already exists, whether running or finished, so the client is sent to
					// the stored poll URL instead of starting another.
					setPollInfo(context, pollUri);
				}
			}
		} else {
			//Not analyze all, so execute query from parameters.

			DebugModuleQueryViewInfo info = buildModuleDebugViewInfo(context);
			
			Map<String, String[]> params = new Hashtable<String, String[]>();
			
			// Empty project area or configuration values are left out of the map rather than
			// stored as empty strings.
			if (info.getProjectAreaUrl()!= null && info.getProjectAreaUrl().length() > 0) {
				params.put("context", new String [] { info.getProjectAreaUrl() });
			}
			if (info.getConfiguration() != null && info.getConfiguration().length() > 0) {
				params.put("vvc.configuration", new String [] { info.getConfiguration() });
			}
			
			//Get all modules
			params.put("size", new String[] { "-1" });

			// Runs the module list query in the selected project area and renders the index page
			// with the results and the timing.
			runQueryAndBuildQueryViewResponse(context, info, params);	
		}
	}
	
	/**
	 * Answers with a 302 whose Location is the given URL; no body is set here.
	 */
	private void setPollInfo(InternalHttpExecutionContext context, String taskUrl){
		context.getResponse().setStatusCode(302);
		context.getResponse().setHeader("Location", taskUrl);
	}
	
	/**
	 * Performs analysis of the configuration, module, and structure.
	 * @param targetModule
	 * @param context
	 * @return DebugModuleAnalysisViewInfo
	 * @throws Exception
	 */
	private DebugModuleAnalysisViewInfo analyseModule(String targetModule, InternalHttpExecutionContext context) throws Exception {
		
		// Failures are collected on analysisInfo rather than thrown. A missing module or structure
		// (404 or 410), or a module that cannot be parsed, ends the analysis early with what was
		// gathered so far, while other RRSExceptions propagate. Bindings are gathered twice, once
		// from the index query and once by walking the stored structure, and the later checks
		// compare or extend those two sets.
		DebugModuleQueryViewInfo info = buildModuleDebugViewInfo(context);
		
		if (logger.isDebugEnabled()) {
			logger.debug("Debugging target module: " + targetModule + "\n" + " Configuration: " + info.getConfiguration()); //$NON-NLS-1$
		}
		
		DebugModuleAnalysisViewInfo analysisInfo = new DebugModuleAnalysisViewInfo(targetModule, info.getConfiguration());
		
		// Bound artifacts from both the query and the structure walk go into one set, so an
		// artifact bound in either place is checked only once.
		Set<String> boundArtifactsToCheck = new HashSet<String>();
		Set<String> bindingsFromQuery = new HashSet<String>();	// all bindings
		
		ViewQueryResults viewQueryResults = null;
		// first, we read all the bindings for that given module
		viewQueryResults = executeViewQuery(context, "select R1,\nR1.<" + RRMModules.boundArtifact + ">,\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"R1.<" + RRMModules.boundIdentifier + ">\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"where\n" + //$NON-NLS-1$
				"R1.<" + RRMModules.module + "> in <" + targetModule + ">\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"order by R1.<" + DCTerms.identifier + "> asc\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// Each row gives the binding, its bound artifact and, if indexed, its bound identifier;
		// rows come ordered by dcterms identifier.
		Iterator<ViewQuerySolution> viewQueryIterator = viewQueryResults.iterator();

		while (viewQueryIterator.hasNext()) {
			ViewQuerySolution solution = viewQueryIterator.next();
			
			String binding = ((com.ibm.rdm.fronting.server.common.query.Binding) solution.get("R1")).getUri();
			String boundArtifact = ((com.ibm.rdm.fronting.server.common.query.Binding) solution.get("R1.<"+RRMModules.boundArtifact+">")).getUri();
			// The bound identifier is only tested for null. A binding indexed without one is
			// recorded here even if its structure node carries one.
			com.ibm.rdm.fronting.server.common.query.Binding boundId = (com.ibm.rdm.fronting.server.common.query.Binding) solution.get("R1.<"+RRMModules.boundIdentifier+">");

			bindingsFromQuery.add(binding);
			// The same binding is kept both in the local set used for comparison and on the
			// analysis info for display and for the repairs.
			analysisInfo.addBindingFromQuery(binding);
			analysisInfo.addBoundArtifactFromQuery(binding, boundArtifact);
			boundArtifactsToCheck.add(boundArtifact);
			if(boundId == null){
				analysisInfo.addBindingsMissingBoundIdentifier(binding);
			}
		}
		
		// Used only on the pre-06 path, to turn the retrieved structure bytes into a Module.
		final ModuleStructureSerialiser mss = new ModuleStructureSerialiser(RRCConstants.Service.Resources.getFrontingUrl());

		IStorageService storage = (IStorageService) Activator.getInstance().getService(IStorageService.class);
		
		QueryScopeParameters qsp = buildQueryScopeParameters(targetModule, context, info);
		// The module version falls back to the concept URL when the configuration has no entry for
		// it, so the read below always has a URL to try.
		String moduleVersionUrl = getVersion(qsp);
		analysisInfo.setModuleVersiontUrl(moduleVersionUrl); 
		Module module = null;
		
		try {
			// Pre-06 storage returns the raw module resource, whose project context and component
			// are recorded for later writes. 06-aware repositories read the module as an RDF model
			// through the artifact service and do not record those two values.
			if (!RepositoryVersion.is06Aware()) {
				IServiceResponse resource = storage.retrieveResource(context.getStorageParams().setURI(moduleVersionUrl));	
				
				analysisInfo.setModuleResourceProjectContext(resource.getProjectContext());
				analysisInfo.setModuleResourceComponentUri(resource.getComponentUrl());
				
				InputStream is = ((InputStream) resource.getAdapter(InputStream.class));
				
				try {
					module = new ModuleParser().parse(targetModule, StreamUtil.toBytes(is));
				}catch(Exception e) {
					// A parse failure is reported and ends the analysis, because every later step
					// needs the module root.
					analysisInfo.addFailure("Could not parse module: " + e);
					return analysisInfo;
				}
			} else {
				ArtifactParams aparams = context.getRestParams().init(new ArtifactParams());

				aparams.setURI(moduleVersionUrl);
				
				IServiceResponse response = IArtifactService.READ.create(aparams).execute();
				Model model = (Model) response.getAdapter(Model.class);
				
				// The model is read at the version URL and turned into a Module using that same
				// URL.
				module = Module.fromModel(model, moduleVersionUrl);
			}
		}
		catch (RRSException e) {
			// Only 404 and 410 become a reported failure; any other status is rethrown to the
			// caller.
			int sc = e.getResponse().getStatusLine().getStatusCode();
			if (sc == 404 || sc == 410) {
				analysisInfo.addFailure("Could not find module with storage URL " + moduleVersionUrl + ", status=" + e.getResponse().getStatusLine() + ".");
				return analysisInfo;
			}
			throw e;
		}

		String moduleRootUrl = module.getRoot().getUrl();
		
		// The structure concept URL is derived from the module concept URL. The same query scope
		// is reused with only the concept changed, so the module and the structure are resolved in
		// the same configuration.
		String structureBlobConceptUrl = ModuleResourceUris.getStructureConceptFromModuleUrl(targetModule);
		
		qsp.setConceptUri(structureBlobConceptUrl);
		
		String structureBlobVersion = getVersion(qsp);
		
		analysisInfo.setModuleRootConceptUrl(moduleRootUrl);
		analysisInfo.setStructureConceptUrl(structureBlobConceptUrl);
		analysisInfo.setStructureVersionUrl(structureBlobVersion);
		
		try {			
			Module moduleObject = null;
			
			// 06-aware repositories load the parsed structure and, through a separate read, its
			// raw bytes for the analysis page. Pre-06 storage reads the resource once, checks its
			// context and deserialises those same bytes.
			if (RepositoryVersion.is06Aware()) {
				IModuleStorage moduleStorage = ModuleStorage.create(context);
				moduleObject = moduleStorage.getModuleStructureStorage().getModuleStructure(moduleVersionUrl, false);
				
				ArtifactParams ap = context.getRestParams().init(new ArtifactParams());
				ap.setURI(moduleVersionUrl);
			
				IServiceResponse fetchSR = (new Read06ModuleStructure(ap)).execute();
				InputStream is = (InputStream) fetchSR.getAdapter(InputStream.class);
				
				byte[] bytes = StreamUtil.toBytes(is);
				analysisInfo.setStructureBytes(bytes);
			} else {
				IServiceResponse resource = ((IStorageService) Activator.getInstance().getService(IStorageService.class)).retrieveResource(context.getStorageParams().setURI(structureBlobVersion));

				String projectContext = resource.getProjectContext();
				String componentUri = resource.getComponentUrl();
				
				analysisInfo.setStructureResourceProjectContext(projectContext);
				analysisInfo.setStructureResourceComponentUri(componentUri);
				
				// A null or empty project context, or one containing _PUBLIC_CONTEXT, is reported
				// as a failure. This check runs only on the pre-06 path.
				if (Strings.isNullOrEmpty(projectContext) || Strings.nullToEmpty(projectContext).contains("_PUBLIC_CONTEXT")) {
					analysisInfo.setHasFailureInStructureContext(true);
					analysisInfo.addFailure(ERROR_STRUCTURE_CONTEXT);
				}
				
				InputStream is = (InputStream) resource.getAdapter(InputStream.class);
				
				// The stream is read into bytes once, so the same content can be both deserialised
				// and kept for display.
				byte[] bytes = StreamUtil.toBytes(is);
				
				moduleObject = mss.deserialise(resource, new ByteArrayInputStream(bytes));
				
				analysisInfo.setStructureBytes(bytes);
			}			
			
			// One flag covers both cycles and duplicate bindings in the tree.
			if(moduleObject.getRoot().hasCyclesOrDuplicates()) {
				analysisInfo.setHasFailureInDuplicateBindings(true);
				analysisInfo.addFailure(DUPLICATE_BINDINGS);
			}

			//Store in debug info
			analysisInfo.setModuleStructure(moduleObject);
			
			final Set<String> bindingsFromStructure = new HashSet<String>(); // all bindings
			
			// The visitor skips the root, which has no parent in the visitor state, and any node
			// lacking a URL or a bound artifact, so those nodes never count as structure bindings.
			moduleObject.getRoot().accept(new Binding.IBindingTreeVisitor() {
					
				public void visit(Binding binding, Binding.IBindingTreeVisitor.VisitorState state) {

					if(state.getParent() != null //Ignore root
							&& binding.getUrl() != null 
							&& binding.getBoundArtifact()!= null) {
							
						bindingsFromStructure.add(binding.getUrl());
						analysisInfo.addBoundArtifactFromStructure(binding.getUrl(), binding.getBoundArtifact());
						boundArtifactsToCheck.add(binding.getBoundArtifact());	
						
						if(binding.getBoundIdentifier() == null){
							analysisInfo.addBindingsMissingBoundIdentifier(binding.getUrl());
						}
					}
				}
				
			});	
			
			// The message is added once, however many bindings lack an identifier, whether they
			// were found by the query or by the walk.
			if(analysisInfo.getBindingsMissingBoundIdentifier().size() > 0){
				analysisInfo.addFailure(MISSING_BOUND_IDS);
			}

			analysisInfo.setBindingsFromStructure(bindingsFromStructure);
			
			// Set equality already covers a size difference; the size test only settles the
			// unequal case sooner. For example, query {a,b} and structure {a,c} have equal sizes,
			// equality fails, and the recorded differences become {b} and {c}.
			if((bindingsFromQuery.size() != bindingsFromStructure.size()) || !bindingsFromQuery.equals(bindingsFromStructure)) {
				captureBindingsForFailureAnalysis(analysisInfo, bindingsFromQuery, bindingsFromStructure);
				analysisInfo.addFailure("Inconsistent Structure detected between storage and index.");
			}
			
			IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
			// now we check on the artifact for that module
			int numberPerBulkRequest=200;
			
			// Bound artifacts are checked in bulk batches of at most 200; for example, 450
			// artifacts give batches of 200, 200 and 50.
			List<List<String>> partitions = Lists.partition(new ArrayList<String>(boundArtifactsToCheck), numberPerBulkRequest);
			int boundArtifactProblemCount = 0;
			for(List<String>list:partitions){
				List<IServiceRequest> boundArtifactChecks = new ArrayList<IServiceRequest>();
				for(String boundArtifactUrl : list) {
	
					String boundArtifactVersion = configurationCacheService.getVersion(buildQueryScopeParameters(boundArtifactUrl, context, info)); // no fallback to the concept URL, so a missing version is reported
	
					// There is no fallback here. A concept with no version in the configuration
					// counts as a problem, and no request is sent for it.
					if(boundArtifactVersion == null){
						analysisInfo.addBoundArtifactFailure(boundArtifactUrl, "No version for concept in current configuration"); 
						boundArtifactProblemCount++;
					}else {
						StorageParams storageParams = null;
						// 06-aware storage needs explicit configuration, changeset, precondition
						// and item settings for the CHECK; pre-06 storage takes the version and
						// concept URLs directly. The concept URL is set in both cases so a failed
						// exchange can be reported against its concept.
						if (RepositoryVersion.is06Aware()) {
							storageParams = Storage06Params.builder()
								.configurationUri(Storage06Params.makeConfigSpecForUri(context.getConfiguration()))
								.changesetId(Storage06Params.CHECK_RETRIEVE_CHANGESET)
								.changesetDescription(Storage06Params.CHECK_RETRIEVE_CHANGESET)
								.precondition(context.getRestParams().getPrecondition())
								.uri(boundArtifactVersion)
								.item(Storage06Params.CHECK_RETRIEVE_ITEM)
								.build();	
								
							storageParams.setConceptUri(boundArtifactUrl);
						} else {
							storageParams = context.getStorageParams().setConceptUri(boundArtifactUrl).setURI(boundArtifactVersion);
						}	
						IServiceRequest sreq = IStorageService.CHECK.create(storageParams);
						boundArtifactChecks.add(sreq);
					}
					
				}
				
				// The batch runs as one bulk call. Each exchange carries its own error, and only
				// exchanges with an error are counted.
				List<IServiceExchange> headExchanges = Lists.newArrayList(CoreServices.bulk(context.getParams().as(CoreParams.class), boundArtifactChecks));
				for(IServiceExchange iServiceExchange : headExchanges) {
					if(iServiceExchange.getError()!=null){
						if(iServiceExchange.getError() instanceof RRSException){
							RRSException ex = (RRSException)iServiceExchange.getError();
	
							// The failure is keyed by the concept URL read back from the request
							// parameters. RRSExceptions report their error code; any other error
							// reports its message.
							analysisInfo.addBoundArtifactFailure(iServiceExchange.getRequest().getParameters().as(StorageParams.class).getConceptUri(), "HEAD Status Code: " + ex.getErrorCode());
						}else
							analysisInfo.addBoundArtifactFailure(iServiceExchange.getRequest().getParameters().as(StorageParams.class).getConceptUri(), iServiceExchange.getError().getMessage());
						boundArtifactProblemCount++;
					}
				}
			}
			
			if(boundArtifactProblemCount > 0) {
				// Pluralised by count: 1 gives "Problems with 1 bound Artifact." and 3 gives
				// "Problems with 3 bound Artifacts."
				analysisInfo.addFailure("Problems with " + boundArtifactProblemCount + " bound Artifact" + (boundArtifactProblemCount > 1 ? "s" : "") + ".");
			}
		}
		catch (RRSException e) {
			// A 404 or 410 thrown anywhere in this block is reported as a missing module
			// structure, together with the bindings the index found; other statuses propagate.
			int sc = e.getResponse().getStatusLine().getStatusCode();
			if (sc == 404 || sc == 410) {
				analysisInfo.addFailure("could not find module structure "+structureBlobVersion + ", status=" + e.getResponse().getStatusLine() + ", referrers=" + bindingsFromQuery);
				return analysisInfo;
			}
			throw e;
		}
		
		return analysisInfo;
	}
	
	/*
	 * Returns the version URL for the concept, falling back to the concept URL when no version is found
	 */
	private String getVersion(QueryScopeParameters mp){
		// Looks up the concept's version in the configuration cache, for the scope's
		// configuration. A concept with no entry gets back its own concept URL, so callers receive
		// a usable URL whenever the concept URI is set.
		IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		String version = configurationCacheService.getVersion(mp);
		String moduleUrl = version != null ? 
				version : mp.getConceptUri();
				
		return moduleUrl;
		
	}
	
	private QueryScopeParameters buildQueryScopeParameters(String conceptResourceUrl, InternalHttpExecutionContext context, DebugModuleQueryViewInfo info) {
		
		// Starts from the request's storage parameters and sets the configuration to the one on
		// the debug view info, which buildModuleDebugViewInfo reads from the request context.
		QueryScopeParameters qp = context.getStorageParams().init(new QueryScopeParameters());

		qp.setConceptUri(conceptResourceUrl);
		qp.setConfigurationUri(info.getConfiguration());
		
		return qp;
	}
	
	/**
	 * Records both one-way differences. For example, query {a,b,c} and structure {b,c,d} store {a}
	 * as index-only and {d} as structure-only; the repair actions read these two sets.
	 */
	private void captureBindingsForFailureAnalysis(DebugModuleAnalysisViewInfo analysisInfo, Set<String> bindingsFromQuery, Set<String> bindingsFromStructure){
		
		HashSet<String> diff1 = new HashSet<String>(bindingsFromQuery);
		diff1.removeAll(bindingsFromStructure);
		analysisInfo.setBindingsFromQueryNotInStructure(diff1);
		
		HashSet<String> diff2 = new HashSet<String>(bindingsFromStructure);
		diff2.removeAll(bindingsFromQuery);
		analysisInfo.setBindingsFromStructureNotInQuery(diff2);
	}
	
	private List<DebugModuleInfo> doAnalyseAllModules(InternalHttpExecutionContext context){
		// Walks every project area, each of its configurations and each module found there,
		// analysing the modules one at a time on the shared request context. Only modules with
		// failures are returned, one entry per module and configuration.
		IConfig configSvc = ServiceManager.getService(this, IConfig.class);
		
		List<DebugModuleInfo> modulesWithFailures = Lists.newArrayList();
		
		//Lists for building the webpage.
		List<IJAFProjectArea> projects = getAllProjects();
		
		//For each project
		for(IJAFProjectArea thisProject : projects){
			
			Collection<String> configurations = getConfigurationsForProject(thisProject.getUrl());
			
			for(String thisConfiguration : configurations){

				// A configuration without modules is skipped straight away.
				Map<String, DebugModuleInfo> modulesInThisConfig = queryForAllModulesInConfiguration(context, thisProject, thisConfiguration);
			
				//No modules in this config - continue loop and test the next config
				if(modulesInThisConfig.size() == 0)
					continue;
				
				//For each module
				for(String thisModuleConcept : modulesInThisConfig.keySet()) {
					
					// The project context and the vvc.configuration header are set before every
					// analysis, because analyseModule reads its configuration from the context.
					// Any exception for one module is logged, and the loop moves on to the next.
					context.setProjectContext(thisProject.getUrl());
					context.getRequest().setHeader("vvc.configuration", thisConfiguration);
					
					try{
						//Analyse the module
						DebugModuleAnalysisViewInfo thisModuleAnalysis = analyseModule(thisModuleConcept, context);
						
						//If there are failures, create a module info object and store the analysis information in it.
						if(thisModuleAnalysis.hasFailures()) {
	
							//Get the base info object
							DebugModuleInfo projectLevelInfo = modulesInThisConfig.get(thisModuleConcept);
							
							//Clone a version that we can use to work configuration scoped data in.
							DebugModuleInfo configScopedInfo = projectLevelInfo.clone();
							configScopedInfo.setAnalysis(thisModuleAnalysis);
							
							//Build the UI URL for web browser navigation for the module
							String encodedModuleUrl = URLEncoder.encode(configScopedInfo.getModuleConceptUrl(), CharSet.Utf8.getJavaNioCanonicalForm());
							String encodedConfigurationUrl = URLEncoder.encode(thisConfiguration, CharSet.Utf8.getJavaNioCanonicalForm());
							// The web link is the configured redirect URL with the encoded module
							// URL appended, then &vvc.configuration= and the encoded
							// configuration. Encoding keeps any ? or & inside those URLs from
							// splitting the query.
							String webUIUrl = configSvc.getRDMWebAppDataRedirectURL() + encodedModuleUrl + "&" + "vvc.configuration" + "=" + encodedConfigurationUrl;
							configScopedInfo.setWebUIUrl(webUIUrl);
							
							//UI URl
							String baseUri = URIUtil.parse(context.getRequest().getRequestLine().getUri()).getBaseUri().toString();
							// The debug link reuses this endpoint's base URI with analyse and
							// vvc.configuration parameters, so following it runs the single-module
							// branch of doGetInternal.
							String analyseUrl = String.format("%s?%s=%s&%s=%s",baseUri, "analyse", encodedModuleUrl, "vvc.configuration", encodedConfigurationUrl);
							configScopedInfo.setDebugAnalysisUrl(analyseUrl);
							
							//Store the modules in a list
							modulesWithFailures.add(configScopedInfo);
						}

					} catch(Exception e){
						logger.error(e);
					}
				}

			}
		}

		return modulesWithFailures;
	}
	
	/**
	 * For each structure-only binding and each bound artifact that failed its check, finds the
	 * first listed revision that is not marked deleted and passes a storage CHECK. It then maps
	 * the concept to that revision in the analysed configuration and raises a
	 * configuration-updated event. Concepts with no such revision are skipped without a log entry.
	 */
	@SuppressWarnings("unchecked")
	private void doRecoverMissingArtifacts(DebugModuleAnalysisViewInfo viewInfo, InternalHttpExecutionContext context){
		
		if(logger.isDebugEnabled()){
			logger.debug("Performing recovery of bindings and bound artifacts on... \n" +
					" Module concept: " + viewInfo.getModuleConceptUrl() + "\n" + 
					" Module version: " + viewInfo.getModuleVersiontUrl() + "\n" + 
					" Structure concept: " + viewInfo.getStructureConceptUrl() + "\n" + 
					" Structure version: " + viewInfo.getStructureVersionUrl());
		}
		
		// Both kinds of URL are handled alike, each as a concept whose revisions can be listed.
		Set<String> missingArtifacts = viewInfo.getBindingsFromStructureNotInQuery();
		
		//add both failing bound artifacts and missing bindings
		missingArtifacts.addAll(viewInfo.getBoundArtifactsWithFailure());
		
		if(logger.isDebugEnabled()){
			StringBuilder orphanedBindingBuilder = new StringBuilder();
			for(String orphan : missingArtifacts){
				orphanedBindingBuilder.append(orphan).append("\n");
			}
			logger.debug("Found the following missing bindings and bound artifacts, and will attempt to recover them: \n" +
					orphanedBindingBuilder.toString());
		}
		
        //get cache service
        IConfigurationCacheService configurationCacheService = (IConfigurationCacheService) Activator.getInstance().getService(IConfigurationCacheService.class);
		IConfigurationEventsService events = (IConfigurationEventsService) Activator.getInstance().getService(IConfigurationEventsService.class);	
		//get the revisions service
		IVvcRevisionsService revisionsService = (IVvcRevisionsService) Activator.getInstance().getService(IVvcRevisionsService.class);	
		
		for(String missingUrl : missingArtifacts){
    		
			VvcRevisionsParams revisionsParams = context.getRestParams().init(new VvcRevisionsParams());
			revisionsParams.setConceptUri(missingUrl);
    		VvcRevisionsResponse resp = revisionsService.getRevisions(revisionsParams);
    		List<VvcRevision> revisions = resp.getVvcRevisions().getRevisions();	

    		String replaceUrl = null;
			
    		// Revisions are tried in the order the service returns them; the loop condition stops
    		// at the first one that sets replaceUrl.
    		for(int i=0; i< revisions.size() && replaceUrl == null; i++){
    			
    			VvcRevision revision = revisions.get(i);
    			String url = revision.getRevisionUrl();
				
				// Revision URLs containing "deleted" are passed over without any storage request.
				if(!url.contains("deleted")){
					IServiceExchange exchange = IStorageService.CHECK.create(context.getStorageParams().setURI(url)).executeWithExchange();
					
					if(exchange.getError() == null){
						// The kept version URL is the revision URL up to its first '?'; for
						// example, .../v1?a=b yields .../v1.
						replaceUrl = url.substring(0, url.indexOf('?'));
					}
				}
    		}
			
			if(replaceUrl == null){
				continue;
			}
			
			//Use the recovered version to update the cache for the given configuration
			QueryScopeParameters qp = new QueryScopeParameters();
			qp.setTitle("rollback version");
			qp.setConfigurationUri(viewInfo.getVvcConfigurationUrl());
			
			Map<String, String> conceptToVersionMap = Maps.newHashMap();
			
			conceptToVersionMap.put(missingUrl, replaceUrl);
			
			qp.setAddRefConceptToVersionMap(conceptToVersionMap);
			
			// One cache update and one event per recovered concept; the event carries the same
			// concept and version pair as the cache update.
			configurationCacheService.update(qp);
			
			//notify that the configuration has been updated
			List<ConceptChange> conceptToVersionList = Lists.newArrayList();
			conceptToVersionList.add(new ConceptChange(missingUrl, replaceUrl));
			events.handleConfigurationUpdated(viewInfo.getVvcConfigurationUrl(), null, conceptToVersionList);
		}
	}
	
	/**
	 * Fills in missing bound identifiers in two places. ApplyBoundIdentfier first runs over the
	 * in-memory structure tree. Then each affected binding's stored resource is re-read, given the
	 * identifier from its tree node, and queued for update. The structure is written before the
	 * bulk binding updates are sent; any exception in either step is logged and stops the
	 * remaining work.
	 */
	private void doRepairBoundIdentifiers(DebugModuleAnalysisViewInfo viewInfo, InternalHttpExecutionContext context) {
		
		if(logger.isDebugEnabled()){
			logger.debug("Performing repair of bindings missing rm:boundIdentifier data... \n" +
					" Module concept: " + viewInfo.getModuleConceptUrl() + "\n" + 
					" Module version: " + viewInfo.getModuleVersiontUrl() + "\n" + 
					" Structure concept: " + viewInfo.getStructureConceptUrl() + "\n" + 
					" Structure version: " + viewInfo.getStructureVersionUrl());
		}
		
		Set<String> affectedBindings = viewInfo.getBindingsMissingBoundIdentifier();
		Binding structureRoot = viewInfo.getModuleStructure().getRoot();
		
		ApplyBoundIdentfier applyBindingIds = new ApplyBoundIdentfier(viewInfo.getVvcConfigurationUrl());
		applyBindingIds.execute(structureRoot);

		try{
			//Build the binding updates.
			
			List<IServiceRequest> bulkRequests = new ArrayList<IServiceRequest>();
			
			for(String binding : affectedBindings){
				
				QueryScopeParameters qp = context.getStorageParams().init(new QueryScopeParameters());
				qp.setConceptUri(binding);
				qp.setConfigurationUri(viewInfo.getVvcConfigurationUrl());
					
				// The version lookup falls back to the binding's concept URL.
				String versionUrl = getVersion(qp);
					
				Model thisBindingModel;
					
				if (RepositoryVersion.is06Aware()) {
					ArtifactParams aparams = context.getRestParams().init(new ArtifactParams());
					IServiceResponse response = IArtifactService.READ.create(aparams.setURI(versionUrl)).execute();
					thisBindingModel = (Model)response.getAdapter(Model.class);
				} else {
					StorageParams sp = context.getStorageParams();
					sp.setURI(versionUrl);

					IServiceResponse thisResponse = IStorageService.RETRIEVE.create(sp).execute();					
					thisBindingModel = (Model) thisResponse.getAdapter(Model.class);
				}
					
				Binding thisBinding = Binding.fromModel(thisBindingModel, binding);
					
				// The identifier comes from the matching node of the structure tree that
				// ApplyBoundIdentfier has just processed.
				thisBinding.setBoundIdentifier(structureRoot.find(binding).getBoundIdentifier());
					
				// The union keeps every statement already stored for the binding and adds those of
				// the updated Binding.
				thisBindingModel = thisBindingModel.union(thisBinding.getModel());
				ModuleStructureParams moduleStructureParams = context.getStorageParams().init(new ModuleStructureParams());
				moduleStructureParams.setStream(RDFWriterUtil.serializeModelToUTF8Stream(thisBindingModel, ""));
				moduleStructureParams.setConceptUri(binding);
				// Updates are only collected here and sent together after the structure write.
				bulkRequests.add(IModuleStructureService.UPDATE_BINDING.create(moduleStructureParams));
			}	
			
			//set the new structure
			writeNewStructure(context, viewInfo, false);
			
			//now update all bindings in a bulk request
			CoreServices.bulk(context.getParams().as(CoreParams.class), bulkRequests);
			
		}catch(Exception e){
			logger.error("Error encountered during structure update of reparent",e);
		}
	}
	
	/**
	 * Removes from the structure tree each binding the index lacks. A binding whose children are
	 * all missing too is removed together with them. Otherwise its surviving children are first
	 * moved to the nearest ancestor outside the missing set, or to the root. The tree is written
	 * once at the end, and a write error is logged.
	 */
	private void doRemoveMissingBindings(DebugModuleAnalysisViewInfo viewInfo, InternalHttpExecutionContext context) {
		
		if(logger.isDebugEnabled()){
			logger.debug("Performing removal of bindings from structure on... \n" +
					" Module concept: " + viewInfo.getModuleConceptUrl() + "\n" + 
					" Module version: " + viewInfo.getModuleVersiontUrl() + "\n" + 
					" Structure concept: " + viewInfo.getStructureConceptUrl() + "\n" + 
					" Structure version: " + viewInfo.getStructureVersionUrl());
		}
		
		Set<String> missingBindings = viewInfo.getBindingsFromStructureNotInQuery();
		
		if(logger.isDebugEnabled()){
			StringBuilder orphanedBindingBuilder = new StringBuilder();
			for(String orphan : missingBindings){
				orphanedBindingBuilder.append(orphan).append("\n");
			}
			logger.debug("Bindings removal found the following missing bindings and will attempt to remove them: \n" +
					orphanedBindingBuilder.toString());
		}
		
		Binding structureRoot = viewInfo.getModuleStructure().getRoot();
		
		//Find the binding in the module structure
		for(String missingBindingUrl : missingBindings){
			
			Binding thisMissingBinding = structureRoot.find(missingBindingUrl);
			
			// A binding qualifies when it has no children or when every child URL is in the
			// missing set. For example, with missing {b,c} and c the only child of b, b and c go
			// in one step.
			if(thisMissingBinding != null && (thisMissingBinding.getNumChildren() == 0 || missingBindings.containsAll(thisMissingBinding.getChildUrlList()))){
				
				//It has no children, or contains only children which are also in the missing bindings - so its safe to delete it.
				
				if(logger.isDebugEnabled()){
					logger.debug("Binding and all chilren are being removed: " + missingBindingUrl);
				}
				
				removeFromModule(structureRoot, thisMissingBinding);
				
			} else if(thisMissingBinding == null) { 
				
				//The binding could not be found in the structure, nothing to remove.
				if(logger.isDebugEnabled()){
					logger.debug("Binding not found from structure lookup: " + missingBindingUrl);
				}
				
			} else {
				
				//Binding has children, but not all of it's children in the missingBindings set. New parents to be found for all of those children!
				if(logger.isDebugEnabled()){
					logger.debug("Some children of " + missingBindingUrl + " should NOT be removed...");
				}
				
				// validParent is declared outside the child loop, so the parent found for the
				// first surviving child is reused for the later ones.
				Binding validParent = null;
				// The parent map is built for each such binding from the tree as it stands before
				// its children move.
				Map<String, String> parentMap = Binding.getBindingParentUrlMap(structureRoot);
				
				for(Binding thisChild : thisMissingBinding.getChildren()){

					if(missingBindings.contains(thisChild.getUrl())){
						if(logger.isDebugEnabled()){
							logger.debug("Child is in missingBindings, skipping: " + thisChild.getUrl());
						}
						continue;
					}
					
					Binding currentProspect = thisMissingBinding;
					
					// Climbs from the missing binding itself, replacing each prospect in the
					// missing set by its parent from the map. For example, with missing {c,e} and
					// c under b holding children d and e: c is missing so the climb moves to b, d
					// is added to b, and e is skipped and goes with c.
					while(validParent == null){
						if(logger.isDebugEnabled()){
							logger.debug("Looking for a valid parent to move children to");
						}
						if(missingBindings.contains(currentProspect.getUrl())){
							
							//This is bad, we don't have a valid parent - so keep traversing upward.
							
							//Look up this prospects parent.
							String parentBindingUrl = parentMap.get(currentProspect.getUrl());
							
							if(!Strings.isNullOrEmpty(parentBindingUrl)){
								//Select the parent as a new prospect
								currentProspect = structureRoot.find(parentBindingUrl);
							} else {
								if(logger.isDebugEnabled()){
									logger.debug("Cannot determine new parent, falling back to root");
								}
								//No parent, so we're not in the structure any more - this means we could not find the item in the structure tree.
								//We'll have to settle for setting the children to the fall back root.
								validParent = structureRoot;
							}
							
						} else {
							//We found a valid parent. Good to go!
							if(logger.isDebugEnabled()){
								logger.debug("New parent found: " + currentProspect.getUrl());
							}
							validParent = currentProspect;
						}
					}
						
					if(logger.isDebugEnabled()){
						logger.debug("Adding child " + thisChild.getUrl() + " to parent " + validParent.getUrl());
					}
					
					//Add the child
					validParent.addChild(thisChild);
					
				}
				
				//All children have been moved to new parents, now remove the item.
				removeFromModule(structureRoot, thisMissingBinding);
				
			}
		}
		
		try{		
			//Write out the updated structure.
			
			writeNewStructure(context, viewInfo, false);
		}catch(Exception e){
			logger.error("Error encountered during structure update of reparent",e);
		}
	}
	
	/**
	 * Detaches toRemove from its parent's child list, where the parent comes from the parent-URL
	 * map, or from the root's list when the map has no parent. Returns whether a child with that
	 * URL was removed. Only the first matching sibling is taken out, and its subtree goes with it.
	 */
	private boolean removeFromModule(Binding root, Binding toRemove){
		
		if(logger.isDebugEnabled()){
			logger.debug("Removing item " + toRemove.getUrl());
		}
		boolean removed = false;

		Map<String, String> parentMap = Binding.getBindingParentUrlMap(root);
		
		Binding thisParent;
		
		//Get the parent of the item that will be removed
		String parentBindingUrl = parentMap.get(toRemove.getUrl());
		if(Strings.isNullOrEmpty(parentBindingUrl)){
			//If no parent, the item is a root item. i.e. not in the Binding.getBindingParentUrlMap keyset
			//Just set the parent to be the root setting to traverse.
			thisParent = root;
		} else {
			thisParent = root.find(parentBindingUrl);
			if(thisParent == null){
				if(logger.isDebugEnabled()){
					logger.debug("Could not find this items parent in the module structure. It's effectively gone.");
				}
				// A parent URL that the tree no longer contains means nothing is removed, and
				// false is returned.
				return removed;
			}
		}
		
		List<Binding> siblingsList = thisParent.getChildren();
		
		// The index advances only in the no-match branch, because a match ends the loop.
		for(int childPos = 0 ; childPos < siblingsList.size() ; ){
			
			if(siblingsList.get(childPos).getUrl().equals(toRemove.getUrl())){
				//Found the item we want to get rid of. Remove it.
				siblingsList.remove(childPos);
				if(logger.isDebugEnabled()){
					logger.debug("Found this item and removed from it's parent of " + thisParent.getUrl());
				}
				removed = true;
				break;
			} else {
			
				childPos++;
			}
		}
		
		return removed;
	}
	
	/**
	 * Rewrites the structure version in place with its own current content, but with the module
	 * resource's project context and component. The stored bytes are read back and sent in an
	 * UPDATE to the same URL. The module's context values are recorded only on the pre-06 analysis
	 * path.
	 */
	private void doFixStructureContext(DebugModuleAnalysisViewInfo viewInfo, InternalHttpExecutionContext context) {
		
		if(logger.isDebugEnabled()){
			logger.debug("Performing bindings reparent on... \n" +
					" Module concept: " + viewInfo.getModuleConceptUrl() + "\n" + 
					" Module version: " + viewInfo.getModuleVersiontUrl() + "\n" +
					" Module Project Context: " + viewInfo.getModuleResourceProjectContext() + "\n" +
					" Module Component Context: " + viewInfo.getModuleResourceComponentUri() + "\n" +
					" Structure concept: " + viewInfo.getStructureConceptUrl() + "\n" + 
					" Structure version: " + viewInfo.getStructureVersionUrl() + "\n" +
					" Structure Project Context: " + viewInfo.getStructureResourceProjectContext() + "\n" +
					" Structure Component Context: " + viewInfo.getStructureResourceComponentUri());
		}
		
		StorageParams sp = context.getStorageParams();
		sp.setURI(viewInfo.getStructureVersionUrl());

		IServiceResponse readResp = IStorageService.RETRIEVE.create(sp).execute();
		
		InputStream structureStream = (InputStream) readResp.getAdapter(InputStream.class);
		
		sp = context.getStorageParams();
		sp.setURI(viewInfo.getStructureVersionUrl());
		// The retrieved stream is passed straight into the update, so the content itself is
		// unchanged.
		sp.setStream(structureStream);
		sp.setProjectContext(viewInfo.getModuleResourceProjectContext());
		sp.setComponent(viewInfo.getModuleResourceComponentUri());
		IStorageService.UPDATE.create(sp).execute();
	}
	
	/**
	 * Walks the structure once, keeping the first occurrence of each binding URL and recording
	 * every later occurrence with the parent it was met under. Those recorded occurrences are then
	 * removed from their parents. The result is written over the existing structure version,
	 * because forcePUT is true.
	 */
	private void doFixRemoveDuplicates(DebugModuleAnalysisViewInfo viewInfo, InternalHttpExecutionContext context) throws IOException {
		
		Module structureObject = viewInfo.getModuleStructure();
		final List<BindingParentInstance> bindingsToRemove = Lists.newArrayList();
		
		structureObject.getRoot().accept(new Binding.IBindingTreeVisitor() {
		
			// Per-walk state of the visitor; the root's URL is added on its first visit like any
			// other node.
			Set<String> bindingsSeen = Sets.newHashSet();
			public void visit(Binding binding, Binding.IBindingTreeVisitor.VisitorState state) {
				
				if(bindingsSeen.contains(binding.getUrl())){
					
					//We have seen this already and it's a duplicate
					Binding parentBinding = state.getParent();
					bindingsToRemove.add(new BindingParentInstance(binding, parentBinding));
					
				} else {
					//We have not seen this yet it's first instance in the tree.
					bindingsSeen.add(binding.getUrl());
				}
			}
		});
		
		//We have a list of all the duplicate binding instances in the tree, now remove them
		for(BindingParentInstance thisForRemoval : bindingsToRemove){
			
			// Each recorded occurrence is removed from the child list of the parent it was seen
			// under, so the first occurrence elsewhere in the tree stays.
			thisForRemoval.getParentBinding().getChildren().remove(thisForRemoval.getBinding());
		}
		
		writeNewStructure(context, viewInfo, true);
	}

	/**
	 * Puts each binding the index holds but the structure lacks back into the tree. Its stored
	 * version is read; if its recorded parent is in the tree and was also returned by the index,
	 * the binding is added there. Otherwise its parent is reset to the root and it is added to the
	 * root. Per-binding errors are logged and skipped, and the tree is written once at the end.
	 */
	private void doReparentBindings(DebugModuleAnalysisViewInfo viewInfo, InternalHttpExecutionContext context) {
		
		if(logger.isDebugEnabled()){
			logger.debug("Performing bindings reparent on... \n" +
					" Module concept: " + viewInfo.getModuleConceptUrl() + "\n" + 
					" Module version: " + viewInfo.getModuleVersiontUrl() + "\n" + 
					" Structure concept: " + viewInfo.getStructureConceptUrl() + "\n" + 
					" Structure version: " + viewInfo.getStructureVersionUrl());
		}
		
		IConfigurationCacheService configCacheSvc = ServiceManager.getService(this, IConfigurationCacheService.class);
		
		Set<String> orphanedBindings = viewInfo.getBindingsFromQueryNotInStructure();
		
		if(logger.isDebugEnabled()){
			StringBuilder orphanedBindingBuilder = new StringBuilder();
			for(String orphan : orphanedBindings){
				orphanedBindingBuilder.append(orphan).append("\n");
			}
			logger.debug("Bindings Reparent found the following orphans and will attempt to re-parent them: \n" +
					orphanedBindingBuilder.toString());
		}
		
		//Get the versions of the orphaned bindings
		QueryScopeParameters qp = context.getStorageParams().init(new QueryScopeParameters());
		qp.setConceptUris(Lists.newArrayList(orphanedBindings));
		// Versions for all orphans are looked up in one call; an orphan with a null or empty
		// version is logged and skipped.
		Map<String, String> bindingVersions = configCacheSvc.getVersions(qp, true);
		
		Binding structureRoot = viewInfo.getModuleStructure().getRoot();
		
		//Find the binding in the module structure
		for(String thisBindingConcept : bindingVersions.keySet()){
			
			String thisBindingVersion = bindingVersions.get(thisBindingConcept);
			
			if(Strings.isNullOrEmpty(thisBindingVersion)){
				logger.debug("!!! Could not find version for binding: " + thisBindingConcept);
				continue;
			}
			
			logger.debug("Found version for binding: " + thisBindingConcept + "\n" + "version: " + thisBindingVersion);
			
			StorageParams sp = context.getStorageParams();
			sp.setURI(thisBindingVersion);
			
			try {
				IServiceResponse thisResponse = IStorageService.RETRIEVE.create(sp).execute();			
				
				Model thisBindingModel = (Model) thisResponse.getAdapter(Model.class);
				
				if(logger.isDebugEnabled()){
					logger.debug("Read binding version from storage, raw model is: \n" + RDFWriterUtil.serializeModelToString(thisBindingModel));
				}
				Binding thisBinding = Binding.fromModel(thisBindingModel, thisBindingConcept);
				
				// A Binding that cannot be built from the model is skipped, like a missing
				// version.
				if(thisBinding == null){
					if(logger.isDebugEnabled()){
						logger.debug("!!! Failed to get binding from Model");
					}
					continue;
				}
				
				Binding parent = structureRoot.find(thisBinding.getParentBinding());
				// The parent must be found in the tree and must also appear in the index results;
				// a parent present only in the structure does not qualify.
				if(parent != null && viewInfo.getBindingsFromQuery().contains(parent.getUrl())){
					
					//We have found a parent binding that should be there.
					if(logger.isDebugEnabled()){
						logger.debug("Found parent binding: " + parent.getUrl() + "\n Appending this binding to it's children list");
					}
					parent.addChild(thisBinding);
					
				} else {
					
					if(logger.isDebugEnabled()){
						logger.debug("Could not find expected parent binding. Adding to the root which has a URL of: " + structureRoot.getUrl());
					}
					//Set the parent binding to the root
					thisBinding.setParentBinding(structureRoot.getUrl());
					
					//Could not find the parent. Set this binding to be a child of the root.
					structureRoot.addChild(thisBinding);
				}
				
			}catch(Exception e){
				logger.error("Error encountered during reparenting",e);
			}	
			
		}	
		
		try{
			
			//Write out the updated structure.
			writeNewStructure(context, viewInfo, false);
			
		}catch(Exception e){
			logger.error("Error encountered during structure update of reparent",e);
		}
	}
	
	/**
	 * Serialises the analysed structure tree and stores it under the module's project context and
	 * component, with the module-structure content type. For a non-baseline configuration without
	 * forcePUT, it creates a new resource, points the configuration's structure concept at the new
	 * location and raises an updated event. Otherwise it overwrites the analysed structure
	 * version. Returns the server path of what was written.
	 */
	private String writeNewStructure(InternalHttpExecutionContext context, DebugModuleAnalysisViewInfo viewInfo, boolean forcePUT) throws IOException{
		
		StructureChangeEventRaiser structureChangeEventRaiser = new StructureChangeEventRaiser(context);
		
		IConfigurationCacheService configCacheSvc = ServiceManager.getService(this, IConfigurationCacheService.class);
		
		//Default component and content type
		String storageLocation = null;
		StorageParams sp = context.getStorageParams();
		sp.setProjectContext(viewInfo.getModuleResourceProjectContext());
		sp.setComponent(viewInfo.getModuleResourceComponentUri());
		sp.setStream(StreamUtil.toStream(ModuleStructureSerialiser.serialise(viewInfo.getModuleStructure())));
		sp.setContentType(HttpContentTypes.ModuleStructureCache.getMimeType());
		
		// Baselines are never given a new version here; they take the in-place update branch, as
		// forced writes do.
		if(!forcePUT && !configCacheSvc.getIsBaseline(viewInfo.getVvcConfigurationUrl())){
			
			//Just creating a new resource
			String newVersionUrl = ModuleResourceUris.makeSlug(IModuleStorageBase.ModuleStorageType.ModuleStructureResource, false);
			
			// The new resource is named by a slug for a structure resource and placed in the
			// resources storage area.
			sp.setStorageArea(RRCConstants.Service.Resources.getStorageName());
			sp.setName(newVersionUrl);
			IServiceResponse createResponse = IStorageService.CREATE.create(sp).execute();
			storageLocation = createResponse.getServerPathURI();
			
			//Update the cache (not baseline) with the new version
			QueryScopeParameters qp = new QueryScopeParameters();
			Map<String, String> conceptToVersion = Maps.newHashMap();
			conceptToVersion.put(viewInfo.getStructureConceptUrl(), storageLocation);
			qp.setAddRefConceptToVersionMap(conceptToVersion);
			
			qp.setConfigurationUri(viewInfo.getVvcConfigurationUrl());
			// Maps the structure concept to the newly created location in the analysed
			// configuration.
			configCacheSvc.updateVersionMappings(qp, true);
			
			//Kick off change event
			try{
				// The event carries the new and the previous structure versions. If the modified
				// time cannot be parsed, no event is raised, and the write still stands.
				Timestamp timestamp = DateUtils.parseTimeRFC3339(createResponse.getLastModifiedTime());
				structureChangeEventRaiser.raiseUpdatedEvent(storageLocation, viewInfo.getStructureVersionUrl(), viewInfo.getModuleConceptUrl(), viewInfo.getModuleResourceProjectContext(), timestamp);
			}catch(ParseException e){}
		} else {
			
			//We're modifying the baseline, since that's what we've been asked to do (or it is in fact a base-line)
			sp.setURI(viewInfo.getStructureVersionUrl());
			
			IServiceResponse updateResponse = IStorageService.UPDATE.create(sp).execute();
			
			storageLocation = updateResponse.getServerPathURI();
		}
		
		return storageLocation;
	}
	
	/**
	 * Runs the module query in the given project and configuration and returns one DebugModuleInfo
	 * per module URL, carrying its title, identifier, project and configuration. The map is keyed
	 * by module URL, so a module returned in two rows keeps only the last one.
	 */
	private Map<String, DebugModuleInfo> queryForAllModulesInConfiguration(InternalHttpExecutionContext context, IJAFProjectArea thisProject, String thisConfiguration){
		IConfigurationCacheService configCacheSvc = ServiceManager.getService(this, IConfigurationCacheService.class);
		
		// The configuration title is looked up once and shared by every module row.
		String thisConfigurationTitle = configCacheSvc.getConfigurationTitle(thisConfiguration);
		Map<String, DebugModuleInfo> modulesInConfig = Maps.newHashMap();
		
		// The project context and the vvc.configuration header are set on the shared context
		// before the query runs.
		context.setProjectContext(thisProject.getUrl()); 
		
		RestParams rp = new RestParams();
		rp.setProjectContext(thisProject.getUrl());
		context.getRequest().addHeader("vvc.configuration", thisConfiguration);
		
		ViewQueryResults viewQueryResults = executeViewQuery(context, "select R1,\nR1.<" + DCTerms.identifier + ">,\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"R1.<" + DCTerms.title + ">\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"where\n" + //$NON-NLS-1$
				"R1 format \"Module\"\n" + //$NON-NLS-1$
				"order by R1.<" + DCTerms.identifier + "> asc\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		Iterator<ViewQuerySolution> viewQueryIterator = viewQueryResults.iterator();
		
		while (viewQueryIterator.hasNext()) {
			ViewQuerySolution solution = viewQueryIterator.next();
			
			String moduleUrl = ((com.ibm.rdm.fronting.server.common.query.Binding) solution.get("R1")).getUri();
			// Identifier and title are read as literal contents, while the module itself is read
			// as a URI.
			String moduleId = ((com.ibm.rdm.fronting.server.common.query.Binding) solution.get("R1.<" + DCTerms.identifier + ">")).getLiteral().getContent();
			String moduleName = ((com.ibm.rdm.fronting.server.common.query.Binding) solution.get("R1.<" + DCTerms.title + ">")).getLiteral().getContent();

			DebugModuleInfo thisDebugInfo = new DebugModuleInfo(moduleUrl, moduleName, moduleId);
			thisDebugInfo.setProjectAreaName(thisProject.getName());
			thisDebugInfo.setProjectUrl(thisProject.getUrl());
			thisDebugInfo.setConfigurationUrl(thisConfiguration);
			thisDebugInfo.setConfigurationTitle(thisConfigurationTitle);
			
			modulesInConfig.put(moduleUrl, thisDebugInfo);
		}

		return modulesInConfig;
	}
	
	/**
	 * Asks the configuration cache for the project's configurations; the result drives the
	 * per-configuration loop in doAnalyseAllModules.
	 */
	private Collection<String> getConfigurationsForProject(String projectUrl){
		IConfigurationCacheService configCache = ServiceManager.getService(this, IConfigurationCacheService.class);
		return configCache.findConfigurationsForProject_ComponentAware(projectUrl, true, true, false);
	}
	
	/**
	 * Wraps an RQL row query in a grid view with counting on and large fetches and full objects
	 * off, then runs it through the view execution service on the given context. Callers read rows
	 * by keys such as R1 and R1.<property>, which match the select clause they passed in.
	 */
	private ViewQueryResults executeViewQuery(InternalHttpExecutionContext context, String rowQuery){
		GridView gridView = new GridView();
		Model viewModel = gridView.getModel();
		ViewNs.setPrefixes(viewModel);
		ViewState viewState = new GridViewState(viewModel);
		viewState.setFetchLargeEnabled(false);
		viewState.setFullObjectEnabled(false);
		viewState.setCountEnabled(true);
		gridView.setViewState(viewState);
		RqlQuery rowQueryExpr = RqlQuery.parse(viewModel, rowQuery.toString());
		gridView.setRowQuery(rowQueryExpr);
		
		ViewQueryResults results = Activator.getInstance()
				.<IViewExecutionService> getService(IViewExecutionService.class)
				.createGridViewExecutor(context, gridView)
				.executeGridViewRequest();
		
		return results;
	}
	
	protected void runQueryAndBuildQueryViewResponse(InternalHttpExecutionContext context, DebugModuleQueryViewInfo info, Map<String, String[]> params) throws IOException, Exception {
		// The timing covers only the view query. For example, 1250 ms is formatted by %f as
		// "1.250000 s".
		long queryStart = System.currentTimeMillis();
		
		context.setProjectContext(info.getProjectAreaUrl());
		ViewQueryResults viewQueryResults = executeViewQuery(context, "select R1,\nR1.<" + DCTerms.identifier + ">,\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"R1.<" + DCTerms.title + ">\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				"where\n" + //$NON-NLS-1$
				"R1 format \"Module\"\n" + //$NON-NLS-1$
				"order by R1.<" + DCTerms.identifier + "> asc\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		 
  	    long queryEnd = System.currentTimeMillis();

        long queryTiming = queryEnd - queryStart;
        info.setQueryExecutionTime(String.format("%f s", queryTiming / 1000f));
		info.setQueryResults(viewQueryResults);
		// The total comes from the count that the view state enabled.
		info.setTotalResults(viewQueryResults.getCount());

		buildResponseForModuleQuery(context, info);
	}

	/**
	 * Adds the info attribute when present, renders the module index JSP and returns it as HTML
	 * with status 200.
	 */
	private void buildResponseForModuleQuery(InternalHttpExecutionContext context, DebugModuleQueryViewInfo info) throws Exception {
		if(info != null)
			addJspAttribute("info", info);
		
		InputStream responseStream = getJspResponse(context, MODULE_JSP);
		setResponseEntity(context.getResponse(), responseStream);
		context.getResponse().setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());
		context.getResponse().setStatusCode(200);
	}
	
	private void buildResponseFromModuleAnalysisInfo(InternalHttpExecutionContext context, DebugModuleAnalysisViewInfo info) throws Exception {
		
		// Only the first Accept header is compared, and only for exact equality with the RDF/XML
		// MIME type. Any other value, including a list of several types, gets the HTML page.
		if(context.getRequest().containsHeader("Accept") && context.getRequest().getFirstHeader("Accept").getValue().equals(HttpContentTypes.RdfXml.getMimeType())) {
			// The model is built against the request URI; Jena's write with no language argument
			// produces RDF/XML.
			Model m = info.toModel(context.getRequest().getRequestLine().getUri());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			m.write(bos);
			InputStream is = new ByteArrayInputStream(bos.toByteArray());
			
			setResponseEntity(context.getResponse(), is);
			context.getResponse().setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());	
			context.getResponse().setStatusCode(200);
		}
		else{
			if(info != null)
				addJspAttribute("info", info);
			
			InputStream responseStream = getJspResponse(context, ANALYSIS_JSP);
			setResponseEntity(context.getResponse(), responseStream);
			context.getResponse().setHeader("Content-Type", HttpContentTypes.HTML.getMimeType());	
			context.getResponse().setStatusCode(200);
		}
	}
	
	/**
	 * Returns the project areas, or an empty list if the service call fails; the failure is not
	 * logged.
	 */
	private List<IJAFProjectArea> getAllProjects(){
		List<IJAFProjectArea> projects = Lists.newArrayList();
		try {
			projects = Activator.getInstance().<IProjectAreaService> getService(IProjectAreaService.class).getProjectAreas();
		} catch (Exception e) {
		}
		return projects;
	}

	//Build view info object
	private DebugModuleQueryViewInfo buildModuleDebugViewInfo(InternalHttpExecutionContext context){
		
		// Gathers what the module pages need: all project areas, the configurations sorted for
		// display, the configuration-to-project map, the selected project area from
		// project-area-url, the request's configuration, and the request URL without its query.
		List<IJAFProjectArea> projects = getAllProjects();
		
		Map<String, String> configurations = DebugUtil.getConfigurations();
		// Sorts configuration keys by their mapped value and breaks ties by key, because
		// ImmutableSortedMap rejects keys the comparator ranks equal. For example, {c1→B, c2→A,
		// c3→A} is ordered c2, c3, c1.
		Comparator<String> valueComparator = Ordering.natural().onResultOf(Functions.forMap(configurations)).compound(Ordering.natural());

		Map<String, String> sortedConfigurations = ImmutableSortedMap.copyOf(configurations, valueComparator);

		Map<String, String> configToProjectMap = DebugUtil.getConfigToProjectMap();

		DebugModuleQueryViewInfo info = new DebugModuleQueryViewInfo(context, projects, sortedConfigurations, configToProjectMap);

		String projectAreaUrl = RequestUtils.getFirstParameterValue(context.getRequest(), "project-area-url");

		// get the name of selected Project Area if exist
		if (projects != null) {
			// Any exception from the lookup or from reading the name leaves the project area name
			// unset.
			try {
				IJAFProjectArea project = Activator.getInstance().<IProjectAreaService> getService(IProjectAreaService.class).getProjectArea(projectAreaUrl);
				info.setProjectAreaName(project.getName());
			} catch (Exception e) {
			}
		}
		
		String configuration = context.getConfiguration();
		info.setConfiguration(configuration);
		String requestUrl = context.getRequest().getRequestLine().getUri();
		// Keeps the part before the first '?'; for example, /debug/modules?x=1 gives
		// /debug/modules.
		String baseUri = Iterables.get(Splitter.on('?').split(requestUrl), 0);
		info.setRequestUrl(baseUri);
		info.setProjectAreaUrl(projectAreaUrl);
		return info;
	}
	
	//Delete Bindings Orphaned from Module Structure
	private void doDeleteBindings(DebugModuleAnalysisViewInfo viewInfo, InternalHttpExecutionContext context) {
		// Deletes from storage each binding the index holds but the structure lacks. For each
		// successful delete it posts a BindingDeletedEvent with the project, the configuration,
		// the bound artifact from the query and the captured context data. An RRSException for one
		// binding is logged with its status and the loop continues; other exceptions leave the
		// method.
		int orphans = 0;
		Set<String> bindings = viewInfo.getBindingsFromQueryNotInStructure();
		Map<String, String> bindingToBoundArtifactMap = viewInfo.getBoundArtifactFromQuery();
		
		if (getLogger().isDebugEnabled()) {
			getLogger().debug("Executing doDeleteBindings for " + bindings.size() + " bindings from Module at " + viewInfo.getModuleVersiontUrl());
		}
		for (String binding : bindings) {
			try {
				if (getLogger().isDebugEnabled()) {
					getLogger().debug("   processing binding "+binding);
				}
				IStorageService storage = (IStorageService) Activator.getInstance().getService(IStorageService.class);
				storage.deleteResource(context.getStorageParams().setURI(binding));
				if (getLogger().isDebugEnabled()) {
					getLogger().debug("      binding "+binding+" successfully deleted");
				}
				// Counted once the delete call returns, so the final log reports deletes that did
				// not throw.
				orphans++;
				RMContextData ctxData = RMContext.capture().getContextData();
				String timeStamp = PubUtils.getInstance().getCurrentTimestamp();
				BindingDeletedEvent reqDeletedEvent = new BindingDeletedEvent(binding, context.getProjectContext(), timeStamp, context.getConfiguration(), bindingToBoundArtifactMap.get(binding), Optional.of(ctxData));
				((RRSEventDispatcher)Activator.getInstance()
						.<RRSEventDispatcher> getService(RRSEventDispatcher.class))
						.postEvent(reqDeletedEvent);
					
			}
			catch (RRSException e) {
				try {
					int sc = e.getResponse().getStatusLine().getStatusCode();
					if (getLogger().isWarnEnabled()) {
						getLogger().warn("Response code: " + " " + sc + "   while deleting binding at: " + " " + binding);
					}
				}
				catch(NullPointerException e1) {
					if (getLogger().isWarnEnabled()) {
						getLogger().info("Exception occurred for binding " + binding + ": " + e);
					}
				}
			}
		}
		if (getLogger().isInfoEnabled()) {
			getLogger().info("Cleaned up " + orphans + " bindings" + " from Module at " + viewInfo.getModuleVersiontUrl());
		}
	}
	
	//Analyse all Task
	private class AnalyzeAllTask extends Task {
		
		/**
		 * Runs doAnalyseAllModules in the background on the request context captured when the POST
		 * scheduled it, and stores the result in the static list that the GET polling branch
		 * reads. The list is replaced in a single assignment once the analysis returns. Until
		 * then, polling pages show the list as it was.
		 */
		InternalHttpExecutionContext thisContext = null;

		public AnalyzeAllTask(InternalHttpExecutionContext context) {
			super(null);
			thisContext = context;
		}

		public String getName() {
			return "AnalyzeAllModulesTask";
		}

		@Override
		protected RDMStatus execute(IProgressMonitor monitor) throws Exception {
			// The returned status always reports 200; an exception is propagated through
			// RMThrowables instead of being turned into a status.
			final RDMStatus rootStatus = new RDMStatus(200, "Status message", "Status Name");
			try {
				SubMonitor sub = SubMonitor.convert(monitor, "", 100);
				sub.beginTask("Analyzing Modules", 50);

				//Do the analysis of modules
				modulesWithProblemsByConfiguration = doAnalyseAllModules(thisContext);
				
				return rootStatus;
			}
			catch (Exception e) {
				throw RMThrowables.propagate(e);
			}
		}
	}
}
