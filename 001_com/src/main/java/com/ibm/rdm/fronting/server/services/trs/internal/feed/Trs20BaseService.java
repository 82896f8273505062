/*
 * Builds a full TRS 2.0 base set from the current project areas, stores it as a chain of pages,
 * and then retires the previous base. performFullRebase runs the whole sequence. It erases the old
 * selections and storages, reads the previous base URL and the change-log cutoff event, gathers
 * members per active project and pages them out through storeBaseSetMembers, and writes a first
 * page that points at the last stored page. It then deletes the old base and truncates the change
 * log. The member and project counters are instance state that these steps update in turn.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.feed;

import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.exception.TrsRebaseException;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourceCollector;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedShapeHelper;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.rdm.fronting.server.util.VersionedMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Trs20BaseService extends TrsBaseServiceAbs {

	protected static final PerfLog.Logger _logger = PerfLog.getLogger(Trs20BaseService.class);
	/**
	 * Created lazily in performFullRebase; collectAndStoreBaseMembers and
	 * collectBaseMembersByProject use it without a null check, so they rely on that call having
	 * run first.
	 */
	private Tracer _tracer; 
	
	/**
	 * Named loggers for the per-run and per-project collection timings, so each can be switched on
	 * separately.
	 */
	private static final Log trsBaseCollectMembersLogger = LogFactory.getLog("trs2.base.collect.members");
	private static final Log trsBaseCollectMembersProjectLogger = LogFactory.getLog("trs2.base.collect.members.project");
	
	/**
	 * Running count of members written to base pages; reset at the start of each collection and
	 * raised by addTotalMembers after every stored page.
	 */
	private long totalMembers = 0;
	/**
	 * Counters reported in the full rebase summary: active projects, components found, and
	 * configurations that produced a selections URI.
	 */
	private int projectsInBaseCount = 0;
	private int componentsInBaseCount = 0;
	private int configurationsInBaseCount = 0;
	
	public Trs20BaseService(TrsChangeLogService trsChangeLogService, TrsController trsController)
	{			
		super(trsChangeLogService, trsController);
	}
	
	@Override
	public void performFullRebase() {

		// The tracer is built on first use here; storeBaseSetMembers does not use it, so
		// performRebase does not depend on this step.
		if(_tracer == null){
			_tracer = new Tracer(_logger, _logger);
		}

		final String _source = Tracer.getSource(this, "performFullRebase");
		_tracer.call(_source);
		
		// Paired with releaseTrsRebase in the finally block, so the release runs even when
		// collection or page storage throws.
		initTrsRebase();

		try {

			_tracer.info("Starting " + getTrsController().getTrsVersion() + " full rebase");
			
			PerfLog summaryLogger = PerfLog.getInstanceForLogger(TrsLogger.logTrs20SummaryBaseLogger, this, "performFullRebase ", false);
			summaryLogger.setShowMemoryUsage(true);
			summaryLogger.setSlowTaskThreshold(-1);

			PerfLog perfTrsBase = PerfLog.getInstanceForLogger(TrsLogger.logTrs20BaseLogger, this, "performFullRebase ", false);
			perfTrsBase.setShowMemoryUsage(true);
			perfTrsBase.setSlowTaskThreshold(-1);

			perfTrsBase.startTimingf("++++++++++++++++++++++ Start TRS 2.0 Full Rebase +++++++++++++++++++++++++");
			summaryLogger.log("TRS 2 full rebase started...");

			//Erase all the previous selections. We'll rebuild them based on the current state.
			perfTrsBase.startTimingf("CM Selections storage erase");
			// Selections are wiped before any project is read, because collectBaseMembersByProject
			// writes fresh selection content for each exposed configuration it visits.
			TrsService.instance().cmSelectionsService().erase();
			
			//Erase the previous TRS 2.0 storages.
			TrsService.instance().eraseTrs20Storages();

			perfTrsBase.startTimingf("finished finding the previous base");
			_tracer.debug("Obtaining the current base URL");
			// The old base URL is read before any new page is stored, so cleanupBaseResources can
			// delete the old base once the new first page exists.
			String previousBaseUrl = getCurrentBaseURL();
			_tracer.debug("Current URL: " + previousBaseUrl);
			if (perfTrsBase.isEnabled())
				perfTrsBase.log("previous base url: <%s>", previousBaseUrl);

			perfTrsBase.startTimingf("finished finding the latest cutoff event");
			// The cutoff event is captured before members are collected, so events logged during
			// collection lie after the cutoff and survive the truncation at the end.
			String latestEventInChangeLogSet = getChangeLogService().getLatestEvent();
			if (perfTrsBase.isEnabled()) {
				perfTrsBase.log("latest cutoff event: <%s>", latestEventInChangeLogSet);
				perfTrsBase.log("about to collect and store base set members since <%s>", latestEventInChangeLogSet);
				perfTrsBase.startTimingf("finished collecting and storing base set members since <%s>", latestEventInChangeLogSet);
			}
			
			// Returns the URL of the last page stored across all projects, or null when no project
			// yielded members.
			String nextPageUrl = collectAndStoreBaseMembers();
			
			if (perfTrsBase.isEnabled()) {
				perfTrsBase.log("collected and stored <%d> base set members since <%s>", getTotalMembers(), latestEventInChangeLogSet);
				perfTrsBase.startTimingf("finished setting the first page");
			}

			// The first page joins the stored chain to the cutoff event; if this throws, the old
			// base is not cleaned up and the change log is not truncated.
			storeFirstPage(nextPageUrl, latestEventInChangeLogSet);

			if (perfTrsBase.isEnabled()) {
				perfTrsBase.log("the first page is <%s> with cutoff event <%s>", nextPageUrl, latestEventInChangeLogSet);
				perfTrsBase.startTimingf("finished deleting the previous base set identified by url <%s>", previousBaseUrl);
			}

			// Runs only after the new first page is in place, so a failure earlier in the sequence
			// leaves the previous base intact.
			cleanupBaseResources(previousBaseUrl);
			
			if (perfTrsBase.isEnabled())
				perfTrsBase.startTimingf("finished truncating change log events before <%s>", latestEventInChangeLogSet);

			// Drops change-log events up to the cutoff, since the new base already reflects them.
			getChangeLogService().truncateToEvent(latestEventInChangeLogSet);	
			
			if (summaryLogger.isEnabled()) {
				summaryLogger.log("created base set with <%d> members, cutoff event <%s>", getTotalMembers(), latestEventInChangeLogSet);
				summaryLogger.log("TRS 2 full rebase finished");
			}

			if (perfTrsBase.isEnabled()) {
				perfTrsBase.startTimingf("------------------- End TRS 2 Full Rebase, base set members <%s> -------------------", getTotalMembers());
				perfTrsBase.endTiming();
			}
			
			_tracer.info(getTrsController().getTrsVersion() + " full rebase complete");
			_tracer.info("Full rebase summary [ Projects: " + projectsInBaseCount + " Components: " + componentsInBaseCount + 
					" Configurations: " + configurationsInBaseCount + " Resources: " + getTotalMembers() + " ]");
			// Metrics gathered during the run are cleared only on the success path; an exception
			// skips this line.
			VersionedMetrics.resetMetrics();
			_tracer.endCall(_source);
		}
		finally {
			releaseTrsRebase();
		}
	}

	public long getTotalMembers() {
		return totalMembers;
	}

	@Override
	protected PerfLog.Logger logger() {
		return _logger;
	}

	@Override
	protected PerfLog.Logger getTrsBasePerfLogger() {
		return TrsLogger.logTrs20BaseLogger;
	}
	
	/**
	 * Incremental variant: pages the given members after sOriginalBaseSetUrl, writes a new first
	 * page for the new cutoff, then truncates the log, in the same order as the full rebase.
	 */
	@Override
	protected void performRebase(Collection<String> listMembers, String sOriginalBaseSetUrl, String sNewCutoffEvent)
	{
		//Store base
		String sNextBaseSetUrl = storeBaseSetMembers(listMembers, sOriginalBaseSetUrl);

		//Store new first page in base feed
		storeFirstPage(sNextBaseSetUrl, sNewCutoffEvent);

		//Truncate changelog, to latest events
		getChangeLogService().truncateToEvent(sNewCutoffEvent);
	}

	/**
	 * Called once per stored page with that page's size, so the total counts only members whose
	 * page write succeeded.
	 */
	private void addTotalMembers(long subTotal) {
		totalMembers += subTotal;
	}

	/**
	 * Builds the first-page operation with no member list and the URL of the last stored page; a
	 * false result from execute becomes a TrsRebaseException.
	 */
	private void storeFirstPage(String nextPageUrl, String cutoffEvent) {
		Trs20RebaseOperation operationRebase = new Trs20RebaseOperation(this, null, nextPageUrl, cutoffEvent, true); 
		boolean status = operationRebase.execute();
		if (!status)
			throw new TrsRebaseException("Failed to create the 'first' trs base set page");
	}
	
	/**
	 * Walks every project area, collects members for each active one, and appends them to the base
	 * chain page by page. The returned URL is the last page written, which later becomes the
	 * target of the first page.
	 */
	private String collectAndStoreBaseMembers() {
		
		final String _source = Tracer.getSource(this, "collectAndStoreBaseMembers");
		_tracer.call(_source);
		
		PerfLog summaryLogger = PerfLog.getInstanceForLogger(TrsLogger.logTrs20SummaryBaseLogger, this, "collectBaseMembers ", false);
		summaryLogger.setShowMemoryUsage(true);
		summaryLogger.setSlowTaskThreshold(-1);

		PerfLog perf = PerfLog.getInstanceForLogger(trsBaseCollectMembersLogger, this, "collectBaseMembers ", false);
		perf.setShowMemoryUsage(true);
		perf.setSlowTaskThreshold(-1);

		// Reset here so the count covers only this run's pages.
		totalMembers = 0;

		Collection<String> members = new ArrayList<String>();
		String nextPageUrl = null;
		
		_tracer.debug("Obtaining the projects list");

		List<IJAFProjectArea> listProjectAreas = TrsEnvironment.instance().getProjectAreas();
		if (summaryLogger.isEnabled())
			summaryLogger.log("about to collect base set members from <%d> projects", listProjectAreas != null ? listProjectAreas.size() : 0);
		if (listProjectAreas != null) {
			int projectIndex = 1;
			int projectTotal = 0;

			_tracer.debug("Obtaining the projects number");
			
			// Counts active projects and registers each one before any is processed, so every
			// active project is recorded even if a later one fails.
			projectTotal = getActiveProjects(listProjectAreas);
			if (perf.isEnabled())
				perf.log("about to collect base set members from <%d> active projects", projectTotal);
			
			projectsInBaseCount = projectTotal;
			
			for (IJAFProjectArea projectArea : listProjectAreas) {
				
				// Archived projects are skipped entirely; they add no members and are not marked
				// completed or failed.
				if(!projectArea.isArchived()) {
					
					_tracer.debug("Processing project " + projectArea.getName());

					if (perf.isEnabled()) {
						perf.log("about to collect project members: project <%s>, project url <%s>", projectArea.getName(), projectArea.getUrl());
						perf.startTimingf("finished collecting project members: project <%s>, project url <%s>", projectArea.getName(), projectArea.getUrl());
					}

					// A failure in one project marks it failed. When the configuration allows
					// continuing, the loop moves to the next project and that project's members
					// are never stored. Otherwise the throwable propagates and the whole rebase
					// aborts.
					try {
						members = collectBaseMembersByProject(projectArea.getUrl(), projectArea.getName());
					} catch(Throwable t) {
						perf.logError(t);
						addFailedProjectInRebase(projectArea);
						_tracer.error(t.getMessage(), t);
						_tracer.traceError();
						
						if(Config.getInstance().continueIfErrorsDuringFullRebase())
							continue;
						else
							throw t;
					}

					if (perf.isEnabled()) {
						perf.log("about to store project members: size: <%s>, project <%s>, project url <%s>", members.size(), projectArea.getName(), projectArea.getUrl());
						perf.startTimingf("finished storing project members: project <%s>, project url <%s>", projectArea.getName(), projectArea.getUrl());
					}

					//Save pages per project.
					if (!members.isEmpty())
						nextPageUrl = storeBaseSetMembers(members, nextPageUrl);
					
					// Reached only after the project's pages are stored, so a storage failure
					// leaves the project neither completed nor failed here.
					addCompletedProjectInRebase(projectArea);
					
					if (perf.isEnabled())
						perf.log("collected project members: size: <%s>, project <%s>, project url <%s>, next page url <%s>", members.size(), projectArea.getName(), projectArea.getUrl(), nextPageUrl);
					
					if (summaryLogger.isEnabled())
						summaryLogger.log("collected <%d> members from project <%s/%s> <%s>", members.size(), projectIndex++, projectTotal, projectArea.getName());

				} else {
					_tracer.debug("Skipping archived project " + projectArea.getName());
					if (perf.isEnabled())
						perf.startTimingf("skipping collecting base set members from archived project <%s>", projectArea.getName());	
				}				
			}
		}
		
		if (perf.isEnabled()) {
			// members still holds the last successfully collected project's list, so the first
			// size in this message is for that project alone.
			perf.startTimingf("finished collecting and storing project base set members: total project members size <%s>, current total base set size <%s>", members.size(), getTotalMembers());
			perf.endTiming();
		}
		
		_tracer.endCall(_source);
		return nextPageUrl;
	}
	
	/**
	 * Counts non-archived projects and registers each one as active in the rebase as a side
	 * effect.
	 */
	private int getActiveProjects(Collection<IJAFProjectArea> projectAreas) {
		int activeProjectTotal = 0;
		for(IJAFProjectArea project : projectAreas) {
			if(!project.isArchived()) {
				activeProjectTotal++;
				addActiveProjectInRebase(project);
			}
		}
		return activeProjectTotal;
	}
	
	/**
	 * Gathers the member URIs for one project: workflow shape URIs, then for each component its
	 * URI and its exposed configurations, selections and versioned resources. When the project has
	 * no components it returns only the workflow shape URIs already gathered.
	 */
	private Collection<String> collectBaseMembersByProject(final String sProjectUri, final String projectName) {
		
		// Members are added in a fixed order: workflow shape URIs, then each component URI
		// followed by its exposed configurations, their selections URIs, extra creations and
		// versioned resources.
		final String _source = Tracer.getSource(this, "collectBaseMembersByProject");
		_tracer.call(_source, sProjectUri, projectName);		
		PerfLog perfForProjectMembers = PerfLog.getInstanceForLogger(trsBaseCollectMembersProjectLogger, this, "collectBaseMembersByProject ", true);
		perfForProjectMembers.setShowMemoryUsage(true);
		perfForProjectMembers.setSlowTaskThreshold(-1);
		
		Collection<String> members = new ArrayList<String>();

		// current project's components
		TrsEnvironment trsEnv = TrsEnvironment.instance();

		if (perfForProjectMembers.isEnabled())
			perfForProjectMembers.startTimingf("finished adding workflow types, project <%s>", projectName);
		
		_tracer.debug("Getting the workflow types for " + sProjectUri, sProjectUri);
		
		// A null list simply contributes nothing.
		List<String> listWorkflowVersionedShapes = VersionedShapeHelper.getShapeUrisForWorkflowTypes(sProjectUri);
		if (listWorkflowVersionedShapes != null)
			members.addAll(listWorkflowVersionedShapes);

		_tracer.debug("Getting the components for " + sProjectUri);
		
		Collection<String> listComponents = trsEnv.getAllComponentsForProject(sProjectUri);
		if (listComponents != null && !listComponents.isEmpty()) {
			// Counted before any configuration is checked, so components whose configurations are
			// all hidden still count.
			componentsInBaseCount += listComponents.size(); 
			for(String sComponentUri : listComponents) {

				if (perfForProjectMembers.isEnabled())
					perfForProjectMembers.startTimingf("finished adding component uri: current stored base set size %d, project <%s>, component <%s>", getTotalMembers(), projectName, sComponentUri);
				members.add(sComponentUri);

				// current component's configurations
				
				_tracer.debug("Processing component " + sComponentUri);
				
				Collection<String> listConfigurations = trsEnv.getAllConfigurationsForComponent(sComponentUri);
				if (listConfigurations != null && !listConfigurations.isEmpty()) {
					for(String sConfigurationUri : listConfigurations) {
						
						// Only configurations exposed to TRS 2.0 for this project are included;
						// the rest add nothing, not even their URI.
						if (!trsEnv.isTrs20ExposedContext(sProjectUri, sConfigurationUri))
							continue;
						
						_tracer.debug("Processing configuration " + sConfigurationUri);
						
						if (perfForProjectMembers.isEnabled())
							perfForProjectMembers.startTimingf("finished adding configuration uri: current stored base set size <%d>, project \"%s\", component <%s>, configuration uri <%s>", getTotalMembers(), projectName, sComponentUri, sConfigurationUri);
						members.add(sConfigurationUri);
						
						// current configuration's change sets selections
						String sSelectionsUri = trsEnv.configurationToSelectionsUri(sConfigurationUri);
						// A configuration with no selections URI still has its own URI added, but
						// it gets no selection storage, no resources and no configuration count.
						if (sSelectionsUri != null) {
							configurationsInBaseCount++;
							members.add(sSelectionsUri);

							if (perfForProjectMembers.isEnabled())
								perfForProjectMembers.startTimingf("finished adding configuration selection uri: new project members size %d, current stored base set size %d, project <%s>, selection uri <%s>", members.size(), getTotalMembers(), projectName, sSelectionsUri);

							//Part of the configuration members, should be populated to trs-role-tag members.
							ArrayList<String> listConfigMembers = new ArrayList<String>();
							//Separated, to not be part of configuration members. trs-role-tags members.
							ArrayList<String> listExtraCreations = new ArrayList<String>();

							if (perfForProjectMembers.isEnabled())
								perfForProjectMembers.startTimingf("finished populating configuration selection: project \"%s\", component <%s>, configuration <%s>, configuration selection <%s>", projectName, sComponentUri, sConfigurationUri, sSelectionsUri);
							
							_tracer.debug("Collecting base members for " + sConfigurationUri);
														
							//Collect all the versioned resources and the trs-role-tag members.
							VersionedResourceCollector.collectVersionedResourcesInConfiguration(listConfigMembers, listExtraCreations, null, sProjectUri, sConfigurationUri);
							
							if (perfForProjectMembers.isEnabled())
								perfForProjectMembers.startTimingf("finished resetting configuration selection storage for project configuration members: configuration: <%s>, project \"%s\"", sConfigurationUri, projectName);
							
							_tracer.debug("Resetting selections for " + sConfigurationUri);
														
							//Store each Selection - List of Versioned resources, with paging.
							TrsService.instance().cmSelectionsService().resetSelectionsContent(sProjectUri, sSelectionsUri, listConfigMembers);
							
							if (perfForProjectMembers.isEnabled())
								perfForProjectMembers.startTimingf("finished adding configuration members: configuration: <%s>, project \"%s\"", sConfigurationUri, projectName);
							
							//Add listExtraCreations first, those creations are part of other feed members.
							members.addAll(listExtraCreations);
							//Then adding all versioned resources as part of the base.
							members.addAll(listConfigMembers);
						}
					}
				}
				else
					_logger.errorf("[collectBaseMembersByProject] No configurations in component <%s> of project <%s>", sComponentUri, sProjectUri);
			}
				
			if (perfForProjectMembers.isEnabled()) {
				perfForProjectMembers.log("added project members, project members size <%s>, current stored base set size <%s>, project <%s>", members.size(), getTotalMembers(), projectName);
				perfForProjectMembers.endTiming();
			}
			
			_tracer.endCall(_source);
			return members;
		} 
		else { 
			// With no components the result is whatever workflow shape URIs were already gathered,
			// possibly an empty list.
			_logger.errorf("[collectBaseMembersByProject] No components in project <%s>", sProjectUri);
			return members;
		}
	}
	
	/**
	 * Splits members into pages of at most the configured size and stores each page with a link to
	 * the URL of the page stored before it. The first page in this call links to
	 * previousLastBasePageUrl. Returns the URL of the last page stored, or null when members is
	 * empty.
	 */
	private String storeBaseSetMembers(Collection<String> members, String previousLastBasePageUrl) {
		
		PerfLog perf = PerfLog.getInstanceForLogger(TrsLogger.logTrs20BasePagePrepLogger, this, "storeBaseSetMembers ", true, true, 1000);

		int baseMembersPerPageMax = TrsHelper.getBaseMembersPerPageMax();
		// Used only for logging; for example, 2500 members with a maximum of 1000 gives ceil(2.5)
		// = 3 pages.
		int totalPages = (int)Math.ceil((double)members.size()/baseMembersPerPageMax);

		int pageCount = 0;
		int memberPageCount = 0;
		int memberTotalCount = 0;

		String lastBasePageUrl = null;
		List<String> currentPageMembers = new ArrayList<String>();

		if (perf.isEnabled()) {
			perf.startTiming();
			perf.log("about to store base set pages: page members size <%s>, current stored base set size <%s>, pages <%s>, previous base url <%s>", members.size(), getTotalMembers(), totalPages, previousLastBasePageUrl);
		}

		for (String member : members) {

			// Until a page has been stored in this call, the link goes to the caller's previous
			// URL; afterwards it goes to the page just stored.
			String lastBaseUrl = (lastBasePageUrl == null) ? previousLastBasePageUrl : lastBasePageUrl;

			// A new list is started for each page rather than cleared, so the list handed to the
			// previous operation is not altered.
			if (memberPageCount == 0) {
				currentPageMembers = new ArrayList<String>();
			}

			currentPageMembers.add(member);

			memberPageCount++;
			memberTotalCount++;

			// A page is flushed when it is full or when the last member arrives. For 2500 members
			// and a maximum of 1000, the flushes happen at 1000, 2000 and 2500, giving pages of
			// 1000, 1000 and 500.
			if (memberPageCount >= baseMembersPerPageMax || memberTotalCount == members.size())
			{
				pageCount++;

				if (perf.isEnabled())
					perf.startTimingf("finished storing a new base set page: page index <%d>, previous page url <%s>", pageCount, lastBaseUrl);

				// Pages are written as they fill, so a failure leaves the earlier pages of this
				// call stored and throws with the failing page index.
				Trs20RebaseOperation operationRebase = new Trs20RebaseOperation(this, currentPageMembers, lastBaseUrl, null); 
				boolean status = operationRebase.execute();
				if (!status)
				{
					if (perf.isEnabled())
						perf.log("Error storing the base set page <%s>, base url <%s>", pageCount, lastBaseUrl);

					throw new TrsRebaseException("Failed to store page <" + pageCount + ">");
				}

				// The stored page's URL becomes the link for the next page and the return value if
				// it is the last.
				lastBasePageUrl = operationRebase.getBasePageUrl();

				// The counter is reset only after the page is stored and counted, so the next
				// member starts a fresh page.
				addTotalMembers(memberPageCount);
				memberPageCount = 0;
			}
		}
		
		if (perf.isEnabled()) {
			perf.log("finished storing members: members size <%s>, current stored base set size <%s>, total pages <%s>, base url <%s>", members.size(), getTotalMembers(), totalPages, lastBasePageUrl);
			perf.endTiming();
		}
		
		return lastBasePageUrl;
	}
	
}
