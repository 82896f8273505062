package com.ibm.rdm.fronting.server.services.trs.internal.feed;

import com.ibm.rdm.fronting.server.common.discovery.IJAFProjectArea;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.query.IQueryService;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsEnvironment;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsHelper;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.trs.internal.VersionedResourceCollector;
import com.ibm.rdm.fronting.server.services.trs.internal.models.ITrsBaseModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This component manages the Base features and ongoing maintenance of the TRS v1.0 feed.
 */
public class Trs10BaseService extends TrsBaseServiceAbs {

	protected static final PerfLog.Logger logger = PerfLog.getLogger(Trs10BaseService.class);

	/**
	 * Creates a new trs base service
	 * @param changeLogService
	 * @param trsController
	 */
	public Trs10BaseService(TrsChangeLogService changeLogService, TrsController trsController) {
		super(changeLogService, trsController);
	}

	/**
	 * This performs a full rebase of the trs base list
	 */
	@Override
	public void performFullRebase() {
		// Every path through the try releases what this call acquires, including failures in the
		// rebase.
		initTrsRebase();

		try {
			logger.warn("Starting " + getTrsController().getTrsVersion() + " full rebase");		

			// The cutoff event is taken before the members are collected, so the new base is
			// stamped with the latest event known when the rebase began.
			String sCutoffEvent = getChangeLogService().getLatestEvent(); // gets the latest event from the trs back end

			List<String> listMembers = new ArrayList<String>();

			PerfLog perf = PerfLog.getInstanceForLogger(TrsLogger.logTrs10BaseLogger, this, "performFullRebase: ", false);
			perf.setShowMemoryUsage(true);
			perf.setMsNonCommsThreshold(2000);
			TrsService.eraseTrs10Storages();
			perf.startTiming("about to perform a full rebase");
			perf.log("++++++++++++++++++++++ Start Full Rebase +++++++++++++++++++++++++"); 
			collectBaseMembers(listMembers);
			performRebase(listMembers, getCurrentBaseURL(), sCutoffEvent);	

			perf.endTiming("------------------- End Full Rebase, base set member size: <%s> -------------------", listMembers.size()); 
			logger.warn(getTrsController().getTrsVersion() + " full rebase complete");		

		} finally {
			// This runs even when collecting members or the rebase throws.
			releaseTrsRebase();
		}
	}

	/**
	 * The logger for this Base service.
	 */
	@Override
	protected PerfLog.Logger logger() {
		return Trs10BaseService.logger;
	}

	/**
	 * The logger for the logging the Performance Data 
	 * usage metrics
	 */
	@Override
	protected PerfLog.Logger getTrsBasePerfLogger() {
		return TrsLogger.logTrs10BaseLogger;
	}
	/**
	 * create a base set from the given members and, if the rebase succeeds,
	 * truncate the log up to the cutoff of the original base set
	 * the listMembers is  the listMembers in the base set
	 * the sOriginalBaseSetUrl should be the base set that needs to be deleted
	 */
	@Override
	protected void performRebase(Collection<String> listMembers, String sOriginalBaseSetUrl, String sNewCutoffEvent ) {
		/* The members are split into pages of at most the configured
		 * page size before the rebase operation runs.
		 */
		PerfLog perf = PerfLog.getInstanceForLogger(TrsLogger.logTrs10BasePagePrepLogger, this, "performRebase: ", true);
		perf.setShowMemoryUsage(true);

		int nBaseMembersTotalPerPage = TrsHelper.getBaseMembersPerPageMax();
		// precompute base pages
		int totalPages = (int) Math.ceil(listMembers.size() / (double) nBaseMembersTotalPerPage);
		List<List<String>> pagesOfMembers = new ArrayList<List<String>>(totalPages);
		List<String> currentPage;
		int count = 0;
		perf.startTimingf("about to add <%s> base set members to <%s> pages", listMembers.size(), totalPages);
		for (String sMember : listMembers) {
			if (count == 0){
				(pagesOfMembers).add(new ArrayList<String>());
			}
			// The page just created on a zero count is always the last one, so members fill pages
			// in order; with a page size of 500, 1200 members give pages of 500, 500 and 200.
			currentPage = pagesOfMembers.get(pagesOfMembers.size()-1);
			currentPage.add(sMember);
			// Resetting the count when a page fills makes the next member open a new page. If the
			// page size were zero or less, the count would reset after every member and each
			// member would get its own page.
			if (++count >= nBaseMembersTotalPerPage) {
				count = 0;
			}
		}

		perf.log("done adding %d base set members to %d pages", listMembers.size(), totalPages);
		perf.endTiming();

		//keep track of the current cutoffEvent
		ITrsBaseModel modelBase = getTrsController().retrieveTrsBaseModel(sOriginalBaseSetUrl);
		// The cutoff of the old base is read before the rebase runs, because the truncation below
		// uses that cutoff and not the new one.
		String originalBaseCutoffEvent = modelBase.getCutoffEvent();
		
		Trs10RebaseOperation operationRebase = new Trs10RebaseOperation(this, sNewCutoffEvent, pagesOfMembers);

		// The old base is deleted and the log truncated only when the rebase succeeds; if it
		// fails, both stay as they were.
		if (operationRebase.execute()){
			perf.log("about to delete the previous base set identified by url <%s>", sOriginalBaseSetUrl);
			cleanupBaseResources(sOriginalBaseSetUrl);
		
			// after purging an old base truncate the events to the cutoffevent because we no longer care to get
			// results prior to that event  
			perf.log("about to truncate change log events before <%s>", originalBaseCutoffEvent);
			// Events before the old base's cutoff are dropped after the old base is purged, since
			// nothing needs results from before that event any more.
			getChangeLogService().truncateToEvent(originalBaseCutoffEvent);
		}
	}


	/**
	 * This collects every resource in every non-archived project area and 
	 * stuffs it into the list out parameter
	 * @param listMembers the out parameter into which all members of the TRS base will be collected
	 */
	private static void collectBaseMembers(List<String> listMembers) {
		TrsEnvironment trsEnv = TrsEnvironment.instance();
		List<IJAFProjectArea> listProjectAreas = trsEnv.getProjectAreas();

		// trivial case
		if (listProjectAreas == null) return;

		// One set of query params is reused for every project area, and the project context and
		// configuration are overwritten on each pass.
		QueryParams queryParams = VersionedResourceCollector.buildQueryForAllResourcesAndTypes("resource");

		for (IJAFProjectArea projectArea : listProjectAreas) {
			// Archived project areas add nothing to the base.
			if (projectArea.isArchived()) continue;

			queryParams.setProjectContext(projectArea.getUrl());
			queryParams.setConfigurationUri(trsEnv.getProjectDefaultConfiguration(projectArea.getUrl()));
			IServiceResponse response = IQueryService.QUERY.execute(queryParams);
			QueryResults results = (QueryResults) response.getAdapter(QueryResults.class);
			for (Result result : results.getResults()) {

				// yes of course we don't know what the type is. we are collecting ALL config types.
				Result.Binding resourceBinding = result.getBindingByName("resource");
				String id = resourceBinding.getUri();				
				listMembers.add(id);
			}
		}
	}

}
