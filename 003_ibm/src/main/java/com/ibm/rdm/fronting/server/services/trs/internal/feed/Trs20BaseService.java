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
import com.ibm.rdm.fronting.server.util.VersionedMetrics;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the TRS 2.0 base set. Members are collected per project: workflow shapes, components,
 * exposed configurations, their selections and versioned resources. They are stored as a
 * backward-linked chain of pages, then a first page is written that records the cutoff event.
 */
public class Trs20BaseService extends TrsBaseServiceAbs {

	static final protected PerfLog.Logger logger = PerfLog.getLogger(Trs20BaseService.class);
	
	static final private Log trsBaseCollectMembersLogger = LogFactory.getLog("trs2.base.collect.members");
	static final private Log trsBaseCollectMembersProjectLogger = LogFactory.getLog("trs2.base.collect.members.project");
	
	// count of stored base set members
	private long totalMembers = 0L;	// # of total members
	
	// logging counters
	private int projectsInBaseCount = 0;
	/**
	 * These counters are set during collection. componentsInBaseCount and
	 * configurationsInBaseCount accumulate and are not reset in this class between rebases.
	 */
	private int componentsInBaseCount = 0;
	private int configurationsInBaseCount = 0;
	
	public Trs20BaseService(TrsChangeLogService trsChangeLogService,
			TrsController trsController) {
		super(trsChangeLogService, trsController);
	}

	@Override
	public void performFullRebase() {
		
		initTrsRebase();
		
		try {
			
			logger.info("Starting " + getTrsController().getTrsVersion() + " full rebase");
			
			PerfLog summaryLogger = PerfLog.getInstanceForLogger(TrsLogger.logTrs20SummaryBaseLogger, this, "performFullRebase ", false);
			summaryLogger.setShowMemoryUsage(true);
			summaryLogger.setSlowTaskThreshold(-1);
			
			PerfLog perfTrsBase = PerfLog.getInstanceForLogger(TrsLogger.logTrs20BaseLogger, this, "performFullRebase ", false);
			perfTrsBase.setShowMemoryUsage(true);
			perfTrsBase.setSlowTaskThreshold(-1);

			perfTrsBase.startTimingf("++++++++++++++++++++++ Start TRS 2.0 Full Rebase +++++++++++++++++++++++++");
			
			summaryLogger.log("TRS 2 full rebase started...");
			
			perfTrsBase.startTimingf("CM Selections storage erase");
			// Selections storage is erased before collection. collectBaseMembersByProject then
			// refills it per configuration through resetSelectionsContent.
			TrsService.instance().cmSelectionsService().erase();	// erase all CM selections
			
			// erase storages used in trs20
			TrsService.instance().eraseTrs20Storages(); 
			
			perfTrsBase.startTimingf("finished finding the previous base");
			String previousBaseUrl = getCurrentBaseURL();
			if(perfTrsBase.isEnabled()) {
				perfTrsBase.log("previous base url: <%s>", previousBaseUrl);
			}

			// Set cutoff event. Collecting members may take a while and the operations after that
			// may miss some updates. In this case one needs to run the change log operations from the cutoff event
			perfTrsBase.startTimingf("finished finding the latest cutoff event");
			// The cutoff event is read before collection starts. Updates made while members are
			// collected stay in the change log after this event and can be replayed from it.
			// Reading it after collection would lose them.
			String latestEventInChangeLogSet = getChangeLogService().getLatestEvent();
			if(perfTrsBase.isEnabled()) {
				perfTrsBase.log("latest cutoff event: <%s>", latestEventInChangeLogSet);
			}
			
			// Compile list of members
			if(perfTrsBase.isEnabled()) {
				perfTrsBase.log("about to collect and store base set members since <%s>", latestEventInChangeLogSet);
				perfTrsBase.startTimingf("finished collecting and storing base set members since <%s>", latestEventInChangeLogSet);
			}
			
			String nextPageUrl = collectAndStoreBaseMembers();
			if(perfTrsBase.isEnabled()) {
				perfTrsBase.log("collected and stored <%d> base set members since <%s>", getTotalMembers(), latestEventInChangeLogSet);
				perfTrsBase.startTimingf("finished setting the first page");
			}
			
			// Store first page with change events
			storeFirstPage(nextPageUrl, latestEventInChangeLogSet);
			if(perfTrsBase.isEnabled()) {
				perfTrsBase.log("the first page is <%s> with cutoff event <%s>", nextPageUrl, latestEventInChangeLogSet);
				perfTrsBase.startTimingf("finished deleting the previous base set identified by url <%s>", previousBaseUrl);
			}
			
			// The previous base is deleted only after the new members and the first page are
			// stored. Until then the old base stays readable.
			cleanupBaseResources(previousBaseUrl);
			if(perfTrsBase.isEnabled()) {
				perfTrsBase.startTimingf("finished truncating change log events before <%s>", latestEventInChangeLogSet);
			}
			
			// the truncate to event removes all change log events before the cutoff event and
			// the cutoff event itself, deleting the oldest elements in the chain;
			// however, since we have stored all the base set members and stored the addChange of the 
			// first page sequentially, we are confident that the members that will be older then the
			// cutoff event, will be removed from change log; Next time we reset the trs provider, we will
			// collect some members that should be filtered out during the change log update run
			getChangeLogService().truncateToEvent(latestEventInChangeLogSet);
			
			if(summaryLogger.isEnabled()) {
				summaryLogger.log("created base set with <%d> members, cutoff event <%s>", getTotalMembers(), latestEventInChangeLogSet);
				summaryLogger.log("TRS 2 full rebase finished");
			}
			
			if(perfTrsBase.isEnabled()) {
				perfTrsBase.startTimingf("------------------- End TRS 2 Full Rebase, base set members <%s> -------------------", getTotalMembers());
				perfTrsBase.endTiming();
			}
			
			// log counters
			logger.info(getTrsController().getTrsVersion() + " full rebase complete");
			
			logger.info("Full rebase summary [ Projects: " + projectsInBaseCount + 
					                     " Components: " + componentsInBaseCount +
					                     " Configurations: " + configurationsInBaseCount + 
					                     " Resources: " + getTotalMembers() + " ]"); 
			
			VersionedMetrics.resetMetrics();
		} 
		finally {
			// This runs on success and on failure, including a TrsRebaseException from page
			// storage.
			releaseTrsRebase();   // resets as needed
		}
	}
	
	public long getTotalMembers() {
		return totalMembers;
	}

	
	@Override
	protected PerfLog.Logger logger() {
		return logger;
	}

	@Override
	protected PerfLog.Logger getTrsBasePerfLogger() {
		return TrsLogger.logTrs20BaseLogger;
	}

	@Override
	protected void performRebase(Collection<String> listMembers, String sOriginalBaseSetUrl, String sNewCutoffEvent) {
		// Unlike the full rebase, this appends to the chain ending at sOriginalBaseSetUrl without
		// erasing storages or deleting the previous base.
		String sNextBaseSetUrl = storeBaseSetMembers(listMembers, sOriginalBaseSetUrl);
		// Store first page with change events
		storeFirstPage(sNextBaseSetUrl, sNewCutoffEvent);
		
		// the truncate to event removes all change log events before the cutoff event and 
		// the cutoff event itself, deleting the oldest elements in the chain;
		// however, since we have stored all the base set members and stored the addChange of the 
		// first page sequentially, we are confident that the members that will be older then the 
		// cutoff event, will be removed from change log; Next time we reset the trs provider, we will
		// collect some members that should be filtered out during the change log update run
		getChangeLogService().truncateToEvent(sNewCutoffEvent);
	}

	private void addTotalMembers(long subTotal) {
		totalMembers += subTotal;
	}

	private void storeFirstPage(String nextPageUrl, String cutoffEvent) {
		// The null member list and the true flag make this operation write the 'first' page. That
		// page points to the last stored base page and to the cutoff event.
		Trs20RebaseOperation operationRebase = new Trs20RebaseOperation(this, null, nextPageUrl, cutoffEvent, true);
		// make the call synchronous, run in the same thread; this though may take a while
		boolean status = operationRebase.execute();
		// A failed first page aborts the rebase with an exception rather than leaving a base
		// without an entry page.
		if(!status)
			throw new TrsRebaseException("Failed to create the 'first' trs base set page");
	}
	
	private String collectAndStoreBaseMembers() {
		
		PerfLog summaryLogger = PerfLog.getInstanceForLogger(TrsLogger.logTrs20SummaryBaseLogger, this, "collectBaseMembers ", false);
		summaryLogger.setShowMemoryUsage(true);
		summaryLogger.setSlowTaskThreshold(-1);
		
		PerfLog perf = PerfLog.getInstanceForLogger(trsBaseCollectMembersLogger, this, "collectBaseMembers ", false);
		perf.setShowMemoryUsage(true);
		perf.setSlowTaskThreshold(-1);
		
		// count of stored base set members
		totalMembers = 0L;	// # of total members

		// url of the last stored base page
		String nextPageUrl = null;

		// project members, use a list to append versioned resource uris to the end (needed for store)
		Collection<String> members = new ArrayList<String>();
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		List<IJAFProjectArea> listProjectAreas = trsEnv.getProjectAreas();
		
		if(summaryLogger.isEnabled()) {
			summaryLogger.log("about to collect base set members from <%d> projects", listProjectAreas != null ? listProjectAreas.size() : 0);
		}
		
		if (listProjectAreas != null) {
			int projectIndex = 1;
			
			// Only non-archived projects are counted, and this registers each of them as active
			// for the rebase before collection begins.
			int projectTotal = getActiveProjects(listProjectAreas);
			
			if(perf.isEnabled()) {
				perf.log("about to collect base set members from <%d> active projects", projectTotal);
			}
			
			projectsInBaseCount = projectTotal;
			
			for (IJAFProjectArea projectArea : listProjectAreas) {
				if(!projectArea.isArchived()) {	
					if(perf.isEnabled()) {
						perf.log("about to collect project members: project <%s>, project url <%s>", projectArea.getName(), projectArea.getUrl());
						perf.startTimingf("finished collecting project members: project <%s>, project url <%s>", projectArea.getName(), projectArea.getUrl());
					}
					// Failure handling is per project. The failure is logged and recorded. Then,
					// depending on configuration, the project is skipped or the Throwable is
					// rethrown, which ends the whole rebase.
					try {
						members = collectBaseMembersByProject(projectArea.getUrl(), projectArea.getName());
					}
					catch(Throwable t) {
						perf.logError(t);
						addFailedProjectInRebase(projectArea);
						if(Config.getInstance().continueIfErrorsDuringFullRebase()) { 
							continue;	// skip
						}
						else { // rethrow exception if the error policy is to stop
							throw t;	// rethrow
						}
					}
					if(perf.isEnabled()) {
						perf.log("about to store project members: size: <%s>, project <%s>, project url <%s>", members.size(), projectArea.getName(), projectArea.getUrl());
						perf.startTimingf("finished storing project members: project <%s>, project url <%s>", projectArea.getName(), projectArea.getUrl());
					}
					// Set next page on the members that belong to the current project
					nextPageUrl = members.isEmpty() ? nextPageUrl : storeBaseSetMembers(members, nextPageUrl);
					addCompletedProjectInRebase(projectArea);
					if(perf.isEnabled()) {
						perf.log("collected project members: size: <%s>, project <%s>, project url <%s>, next page url <%s>", members.size(), projectArea.getName(), projectArea.getUrl(), nextPageUrl);
					}
					if(summaryLogger.isEnabled()) {
						summaryLogger.log("collected <%d> members from project <%s/%s> <%s>", members.size(), projectIndex++, projectTotal, projectArea.getName());
					}
				}
				else {
					if(perf.isEnabled()) {
						perf.startTimingf("skipping collecting base set members from archived project <%s>", projectArea.getName());
					}
				}
			}
		}
		if(perf.isEnabled()) {
			// members here is the list of the last project processed, not of all projects.
			perf.startTimingf("finished collecting and storing project base set members: total project members size <%s>, current total base set size <%s>", members.size(), getTotalMembers());
			perf.endTiming();
		}
		
		return nextPageUrl;
	}

	private int getActiveProjects(Collection<IJAFProjectArea> projectAreas) {
		
		int activeProjectTotal = 0;
		
		for (IJAFProjectArea project : projectAreas) {
			if(!project.isArchived()) {
				activeProjectTotal++;
				addActiveProjectInRebase(project);
			}
		}
		return activeProjectTotal;
	}
	
	private Collection<String> collectBaseMembersByProject(String sProjectUri, String projectName) {

		// Unlike the other loggers, this one is created with the flag set to true.
		PerfLog perfForProjectMembers = PerfLog.getInstanceForLogger(trsBaseCollectMembersProjectLogger, this, "collectBaseMembersByProject ", true);
		perfForProjectMembers.setShowMemoryUsage(true);
		perfForProjectMembers.setSlowTaskThreshold(-1);
		
		Collection<String> members = new ArrayList<String>();
		
		TrsEnvironment trsEnv = TrsEnvironment.instance();

		if(perfForProjectMembers.isEnabled()) {
			perfForProjectMembers.startTimingf("finished adding workflow types, project <%s>", projectName);
		}
		
		// Add all workflow types (shapes) for the project
		List<String> listWorkflowVersionedShapes = VersionedShapeHelper.getShapeUrisForWorkflowTypes(sProjectUri);
		if (listWorkflowVersionedShapes != null)
			members.addAll(listWorkflowVersionedShapes);
		
		Collection<String> listComponents = trsEnv.getAllComponentsForProject(sProjectUri);
		
		if (listComponents != null && !listComponents.isEmpty()) {
			
			// Components are counted even when their configurations are not exposed.
			componentsInBaseCount += listComponents.size();
			
			// for each component
			for (String sComponentUri : listComponents) {
				if(perfForProjectMembers.isEnabled()) {
					perfForProjectMembers.startTimingf("finished adding component uri: current stored base set size %d, project <%s>, component <%s>", getTotalMembers(), projectName, sComponentUri);
				}
				// component uri as member
				members.add(sComponentUri);
				
				// Configurations for the component 
				
				// make sure there is at least one configuration, else log an error
				Collection<String> listConfigurations = trsEnv.getAllConfigurationsForComponent(sComponentUri);
				if (listConfigurations != null && !listConfigurations.isEmpty()) {
					
					// for each configuration
					for (String sConfigurationUri : listConfigurations) {	
						
						// Configurations not exposed for TRS 2.0 in this project contribute no
						// members, not even their own uri.
						if(!trsEnv.isTrs20ExposedContext(sProjectUri, sConfigurationUri))
							continue;

						if(perfForProjectMembers.isEnabled()) {
							perfForProjectMembers.startTimingf("finished adding configuration uri: current stored base set size <%d>, project \"%s\", component <%s>, configuration uri <%s>", getTotalMembers(), projectName, sComponentUri, sConfigurationUri);
						}
						// configuration uri as member
						members.add(sConfigurationUri);
						
						// configuration selections
						String sSelectionsUri = trsEnv.configurationToSelectionsUri(sConfigurationUri);
						
						// A configuration without a selections uri contributes only its own uri
						// and is not counted in configurationsInBaseCount.
						if (sSelectionsUri != null) {
							
							configurationsInBaseCount++;
							
							members.add(sSelectionsUri);
							if(perfForProjectMembers.isEnabled()) {
								perfForProjectMembers.startTimingf("finished adding configuration selection uri: new project members size %d, current stored base set size %d, project <%s>, selection uri <%s>", members.size(), getTotalMembers(), projectName, sSelectionsUri);
							}
							
							ArrayList<String> listConfigMembers = new ArrayList<String>();
							ArrayList<String> listExtraCreations = new ArrayList<String>();
							
							if(perfForProjectMembers.isEnabled()) {
								perfForProjectMembers.startTimingf("finished populating configuration selection: project \"%s\", component <%s>, configuration <%s>, configuration selection <%s>", projectName, sComponentUri, sConfigurationUri, sSelectionsUri);
							}
							// collect all the versioned resource uris of the configuration
							VersionedResourceCollector.collectVersionedResourcesInConfiguration(
									sProjectUri, 
									sConfigurationUri, 
									listConfigMembers, 
									listExtraCreations, 
									null		// workflowTypeTransitions does not apply; this is a full rebase
									);
							
							if(perfForProjectMembers.isEnabled()) {
								perfForProjectMembers.startTimingf("finished resetting configuration selection storage for project configuration members: configuration: <%s>, project \"%s\"", sConfigurationUri, projectName);
							}
							// Replace the configuration selection storage content with the list of calculated stable members of the configuration
							// Use the request project here as it is the correct storage key
							TrsService.instance().cmSelectionsService().resetSelectionsContent(sProjectUri, sSelectionsUri, listConfigMembers);
							
							if(perfForProjectMembers.isEnabled()) {
								perfForProjectMembers.startTimingf("finished adding configuration members: configuration: <%s>, project \"%s\"", sConfigurationUri, projectName);
							}
							
							// new creations need to be added as separate members so that their version is not changed until resource is modified
							members.addAll(listExtraCreations);
							
							members.addAll(listConfigMembers);	// keep content order
						}
					}
				}
				else {
					logger.errorf("[collectBaseMembersByProject] No configurations in component <%s> of project <%s>", sComponentUri, sProjectUri);
				}
			}
			if(perfForProjectMembers.isEnabled()) {
				perfForProjectMembers.log("added project members, project members size <%s>, current stored base set size <%s>, project <%s>", members.size(), getTotalMembers(), projectName);
				perfForProjectMembers.endTiming();
			}			
		}
		else { // No components - log an error
			logger.errorf("[collectBaseMembersByProject] No components in project <%s>", sProjectUri);
			// A project with no components yields only its workflow shapes, which may be an empty
			// collection. That is what the caller receives as the project's members.
			return members;
		}	
		
		// members are stored by page once the project is complete
		return members;
	}
	
	private String storeBaseSetMembers(Collection<String> members, String previousLastBasePageUrl) {

		PerfLog perf = PerfLog.getInstanceForLogger(TrsLogger.logTrs20BasePagePrepLogger, this, "storeBaseSetMembers ", true, true, 1000);

		int baseMembersPerPageMax = TrsHelper.getBaseMembersPerPageMax();
		// Page count rounds up, so a final partial page counts as a page. With a page maximum of
		// 500 and 1200 members the pages hold 500, 500 and 200 members, and totalPages is 3.
		int totalPages = (int) Math.ceil((double)members.size()/(double)baseMembersPerPageMax);
		int pageCount = 0;
		
		// the page members
		List<String> currentPageMembers;
		int memberPageCount = 0;
		int memberTotalCount = 0;
		
		// url of the last page stored by this call
		String lastBasePageUrl = null;

		currentPageMembers = new ArrayList<String>();	// current page members
		
		if(perf.isEnabled()) {
			perf.startTiming();
			perf.log("about to store base set pages: page members size <%s>, current stored base set size <%s>, pages <%s>, previous base url <%s>", members.size(), getTotalMembers(), totalPages, previousLastBasePageUrl);
		}
		
		// Pages are chained backwards. Each stored page links to the page stored before it. The
		// first page of this call links to previousLastBasePageUrl, so consecutive calls for
		// different projects extend one chain.
		for(String member : members) {
			// the previous page of the page being filled
			String lastBaseUrl = lastBasePageUrl == null ? previousLastBasePageUrl : lastBasePageUrl;
			
			// A fresh list is created for every page rather than cleared. The list handed to the
			// previous Trs20RebaseOperation is therefore never changed afterwards.
			if((memberPageCount == 0)) {
				currentPageMembers = new ArrayList<String>(); // start a new page
			}
			currentPageMembers.add(member);
			
			memberPageCount++;
			memberTotalCount++;
			
			// A page is flushed when it reaches the maximum or when the last member has been
			// added. This is how the residual partial page gets stored. An empty collection stores
			// nothing and returns null.
			if((memberPageCount < baseMembersPerPageMax) && (memberTotalCount != members.size()))	// check residual members
				continue;		// continue to next member

			pageCount++;
			
			if(perf.isEnabled()) {
				perf.startTimingf("finished storing a new base set page: page index <%d>, previous page url <%s>", pageCount, lastBaseUrl);
			}
			
			
			Trs20RebaseOperation operationRebase = new Trs20RebaseOperation(this, currentPageMembers, lastBaseUrl, null);
			// make the call synchronous, run in the same thread; this though may take a while
			boolean status = operationRebase.execute();

			if(!status) {
				if(perf.isEnabled()) {
					perf.log("Error storing the base set page <%s>, base url <%s>", pageCount, lastBasePageUrl);
				}
				throw new TrsRebaseException("Failed to store page <" + pageCount + ">");
			}
			
			// This becomes the previous-page link for the next page, and it is the value returned
			// to chain the next call.
			lastBasePageUrl = operationRebase.getBasePageUrl();
			
			// count the stored page members
	    	addTotalMembers(memberPageCount);
			
	    	// current page members start over
	    	memberPageCount = 0;
        }
		
		if(perf.isEnabled()) {
			perf.log("finished storing members: members size <%s>, current stored base set size <%s>, total pages <%s>, base url <%s>", members.size(), getTotalMembers(), totalPages, lastBasePageUrl);
			perf.endTiming();
		}
		
		// return the last added page uri (this is used by other processes to restart from)
		return lastBasePageUrl;
	}
	
		
}
