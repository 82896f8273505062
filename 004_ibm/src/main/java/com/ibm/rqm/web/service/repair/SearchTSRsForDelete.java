/*
 * Offline command that reports, and can optionally archive, test suite results and their case
 * results while the server is stopped. execute starts the service registry, refuses to run if the
 * server is up or the database is missing, logs in, runs searchItems and then logs out and stops
 * the registry. searchItems reads the switches, looks up services into static fields and picks one
 * or all project areas. For each stream configuration it queries suites and passes each one to
 * searchForTCRs, which counts archived case results and may archive the rest and then the suite.
 * Nothing is changed unless an archive switch is given.
 */
package com.ibm.rqm.web.service.repair;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.process.factory.ProjectAreas;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repotools.commands.local.LocalRepositoryCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class SearchTSRsForDelete extends LocalRepositoryCommand {

	/**
	 * Exit codes returned by execute; it returns 0 once the search has run to completion.
	 */
	public static final int RC_SERVER_IS_RUNNING = 1;
	public static final int RC_DATABASE_DOES_NOT_EXIST = 2;

	private static final String PROJECT_AREA_PARAM = "projectArea";
	/**
	 * Unary switch; when present, a suite whose elements all count as archived is itself archived.
	 */
	private static final String PARAM_DO_ARCHIVE_SUITE_RESULT = "archiveSuiteResult";
	/**
	 * Unary switch; when present, each unarchived case result of a visited suite is archived
	 * through the REST service before the suite's count is checked.
	 */
	private static final String PARAM_DO_ARCHIVE_REMAINING_RESULTS = "archiveRemainingResultsInSuite";
	/**
	 * Unary switch that drops the query's requirement of an archived case result, so every
	 * unarchived suite in the project area is visited.
	 */
	private static final String PARAM_DO_SEARCH_ALL = "searchAll";

	private Logger log = Logger.getLogger(SearchTSRsForDelete.class);

	/**
	 * Looked up once per run in searchItems and held statically so the anonymous visitor and the
	 * archive helpers can reach them; they stay null until then.
	 */
	private static IQualityManagerConfigurationService qmcSvc = null;
	private static IRepositoryItemService rSvc = null;
	private static IQueryService qSvc = null;
	private static IExecutionResultGroupService exeResultGService = null;
	private static IExecutionResultRestService exeResultService = null;

	/**
	 * Project area now being processed; set in the loop of searchItems and read for the query
	 * argument and by archiveExecutionResult.
	 */
	private IProjectArea projectArea = null;

	/**
	 * Running total of suites visited across all project areas and configurations, logged at the
	 * end.
	 */
	private int count = 0;
	private boolean doArchiveSuiteResult = false;
	private boolean doArchiveRemainingResults = false;
	private boolean doSearchAll = false;

	@Override
	protected int execute() throws Exception {
		try {
			// Forces INFO level unless debug is on, so the info lines that make up the report are
			// printed without losing debug output.
			if (!log.isDebugEnabled()) {
				log.setLevel(Level.INFO);
			}

			// The registry must be started before the server check and the login; the outer
			// finally stops it on every path, including both early returns.
			TeamServiceRegistry.INSTANCE.start(new String[0]);

			// The command works on the repository directly, so it will not run while the server is
			// up.
			if (isServerRunning()) {
				return RC_SERVER_IS_RUNNING;
			}

			boolean databaseExists = databaseExists();
			if (!databaseExists) {
				logDatabaseDoesNotExistMessage();
				return RC_DATABASE_DOES_NOT_EXIST;
			}

			boolean loginSuccessful = false;
			// loginSuccessful is set before the search, so logout runs only after a successful
			// login, even if searchItems throws.
			try {
				loginSuccessful = login();
				searchItems();
			} finally {
				if (loginSuccessful) {
					logout();
				}
			}
		} finally {
			TeamServiceRegistry.INSTANCE.stop();
		}

		return 0;
	}
	
	public Logger getLogger() {
		return this.log;
	}

	@SuppressWarnings("unchecked")
	private void searchItems() throws TeamRepositoryException {
		// A value of ALL, in any letter case, selects every project area; any other value is
		// treated as a project area UUID.
		String projectAreaParam = getParameter(PROJECT_AREA_PARAM).toUpperCase().equals("ALL") ? null : getParameter(PROJECT_AREA_PARAM);

		if (isUnaryParameterSpecified(PARAM_DO_ARCHIVE_SUITE_RESULT)) {
			doArchiveSuiteResult = true;
		}
		if (isUnaryParameterSpecified(PARAM_DO_ARCHIVE_REMAINING_RESULTS)) {
			doArchiveRemainingResults = true;
		}
		if (isUnaryParameterSpecified(PARAM_DO_SEARCH_ALL)) {
			doSearchAll = true;
		}
		
		qmcSvc = getService(IQualityManagerConfigurationService.class);
		rSvc = getService(IRepositoryItemService.class);
		qSvc = getService(IQueryService.class);
		exeResultGService = getService(IExecutionResultGroupService.class);
		exeResultService = getService(IExecutionResultRestService.class);
		
		List<IItem> projectList = null;

		// Either archive switch puts the run in update mode; searchAll alone leaves it read only.
		if (doArchiveSuiteResult || doArchiveRemainingResults) {
			log.info("NOTE: UPDATE MODE, ARTIFACTS WILL BE MODIFIED");
		} else {
			log.info("NOTE: READ ONLY MODE, NO ARTIFACTS WILL BE MODIFIED");
		}

		if (projectAreaParam != null) {
			try {
				log.info("Searching for Project Area: " + projectAreaParam);
				IProjectAreaHandle pa = ProjectAreas
						.makeHandle(projectAreaParam);
				projectList = new ArrayList<IItem>();
				projectList.add(rSvc.fetchItem(pa, IRepositoryItemService.COMPLETE));
			} catch (Exception e) {
				log.error("Invalid Project Area UUID, please provide a valid UUID");
				System.exit(0);
			}

		} else {
			log.info("Resolving Project Areas");
			projectList = getAllProjectAreas();
		}

		for (IItem projectAreaItem : projectList) {
			// Stored in the field so the query argument and the archive parameters use the current
			// project area.
			this.projectArea = (IProjectArea) projectAreaItem; 
			IProjectAreaHandle projectAreaHandle = this.projectArea.getProjectArea();
			UUID projectAreaUuid = projectAreaHandle.getItemId();
			log.info("Project Area UUID: " + projectAreaUuid.getUuidValue());
			log.info("Project Area Name: " + this.projectArea.getName());

			IConfiguration[] configs = qmcSvc.getConfigurationsForProjectArea(projectAreaHandle);
			for(final IConfiguration config: configs) {
				// Baselines and aggregate baselines are skipped before the callable runs; only
				// streams are searched.
				if(!config.isBaselineOrAggregateBaseline()) {
					// The query and every fetch inside the callable run with this configuration
					// active, so they see that stream's items.
					qmcSvc.executeWithActiveConfiguration(new Callable<Void>() {
	
						@Override
						public Void call() throws Exception {
							boolean isBaseline = config.isBaselineOrAggregateBaseline();
							String streamType = isBaseline? "Baseline" : "Stream";
							log.info("Configuration UUID: " + config.getItemId().getUuidValue());
							log.info("Configuration Name: " + config.getName());
							log.info("Configuration Type: " + streamType);
							IItemQuery itemQuery = getQuery();
							// The query's single handle argument is bound to the current project
							// area; results come in pages of 512.
							IItemQueryPage page = qSvc.queryItems(itemQuery, new Object[] { projectArea },
									512);
		
							// The visitor returns true to keep walking all pages; each suite adds
							// to count before its case results are checked.
							CommonUtils.visitAllItemsForPages(page, qSvc, rSvc, new CommonUtils.ItemVisitor() {
								public boolean visit(IItem item) throws TeamRepositoryException {
									count++;
									searchForTCRs(item, config);
									return true;
								}
							});
							
							return null;
						}
						
					}, config);
					
					// Blank log line separates one configuration's report from the next.
					log.info("");
				}
			}
			
		}
		
		log.info("Total items found: " + count);

	}

	private List<IItem> getAllProjectAreas() throws TeamRepositoryException {

		// Non-archived project areas sorted by name, fetched in pages of 2048 and gathered into
		// one list.
		BaseProjectAreaQueryModel.ProjectAreaQueryModel queryModel = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = IItemQuery.FACTORY.newInstance(queryModel);
		query.filter(queryModel.archived()._isFalse());
		query.orderByAsc(queryModel.name());
		
		IItemQueryPage page = getService(IQueryService.class).queryItems(query, new Object[0],
				2048);
		
		@SuppressWarnings("unchecked")
		List<IItem> projectAreas =  CommonUtils.getAllItemsForPages(page, getService(IRepositoryItemService.class),
				getService(IQueryService.class));
	
		return projectAreas;
	}

	private IItemQuery getQuery() {
		IItemQuery query = getTSRQuery();		

		return query;
	}

	private void searchForTCRs(IItem item, com.ibm.team.repository.service.vvc.model.IConfiguration config) {

		// Items come from the suite query, so each one is an execution result group.
		IExecutionResultGroup tsr = (IExecutionResultGroup) item;		
		log.info("TSR UUID: " + tsr.getItemId().getUuidValue());
		log.info("TSR Name: " + tsr.getName());
		log.info("TSR ID: " + tsr.getId());
		log.info("TSR Archived: " + tsr.isArchived());
		
		log.info("Resolving TCR(s): ");
		// Counts elements whose result was already archived or was archived just now; an element
		// whose fetch or archive throws stays uncounted.
		int archivedNum = 0;
		for (ITestExecutionSuiteElement handle : tsr.getElements()) {
			try {
				IExecutionResult er = (IExecutionResult) rSvc.fetchItem(handle.getTaskResult(),
						IRepositoryItemService.COMPLETE);
				log.info("TCR UUID: " + er.getItemId().getUuidValue());
				log.info("TCR Name: " + er.getName());
				log.info("TCR ID: " + er.getId());
				log.info("TCR Archived: " + er.isArchived());
				if (er.isArchived()) {
					archivedNum++;
				} else {
					// In read-only mode this returns false, so any unarchived case result keeps
					// the suite from qualifying.
					if (archiveExecutionResult(er, config)) {
						archivedNum++;
					}
				}
				
			} catch (Throwable e) {
				log.error("A problem appeared while trying to resolve the TCR", e);
			}
		}
		
		// Example: with three elements, two already archived and one archived now, 3 == 3 and the
		// suite goes to archiveSuiteResult; with only two archived it is reported as not
		// deletable. A suite with no elements gives 0 == 0 and is treated as all archived.
		if(tsr.getElements().size() == archivedNum) {
			log.info("All TCR(s) are archived");
			archiveSuiteResult(tsr);
		}else {
			log.info("Not all TCR(s) are archived, the TSR cannot be deleted");
		}
	}
	

	private IItemQuery getTSRQuery() {
		BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel tsrModel =  BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel.ROOT;
		IItemQuery tsrquery = IItemQuery.FACTORY.newInstance(tsrModel);
		
		IPredicate predicate;
		
		// Without searchAll, only suites that contain at least one archived case result are returned
		if(doSearchAll) {
			predicate = tsrModel.processArea()._eq(tsrquery.newItemHandleArg())._and(tsrModel.archived()._eq(false));
		}else {
			predicate = tsrModel.processArea()._eq(tsrquery.newItemHandleArg())._and(tsrModel.elements().taskResult().archived()._eq(true))._and(tsrModel.archived()._eq(false));
		}		
		
		tsrquery.filter(predicate);
		// distinct keeps a suite with several archived case results from being returned once per
		// matching element.
		tsrquery.distinct();
		
		return tsrquery;
	}
	
	/**
	 * Returns true only when the switch is set and the archive call succeeds without throwing.
	 */
	private boolean archiveSuiteResult(IExecutionResultGroup tsr) {
		boolean result = false;
		
		if(doArchiveSuiteResult) {
			log.info("Archiving TSR...");
			
			// Archiving is done on a working copy of the fetched suite.
			IExecutionResultGroup wtsr = (IExecutionResultGroup) tsr.getWorkingCopy();
			
			try {
				exeResultGService.archive(wtsr);
				log.info("TSR archived");
				result = true;
			} catch (Throwable e) {
				log.error("A problem appeared while trying to archive the TCR", e);
			}
		}
		
		return result;
	}
	
	/**
	 * Archives one case result through the REST service, scoped to the current project area and
	 * configuration; returns false when the switch is off or the call throws.
	 */
	private boolean archiveExecutionResult(IExecutionResult tcr, com.ibm.team.repository.service.vvc.model.IConfiguration config) {
		boolean result = false;
		
		if(doArchiveRemainingResults) {
			
			log.info("Archiving TCR...");
			
			try {
				
				IExecutionResultRestService.ParamsArchive params = new IExecutionResultRestService.ParamsArchive();
				String[] uuids = {tcr.getItemId().getUuidValue()};
				params.archive = true; 
			    // Both IDs come from the current project area field, the second through its
			    // project area handle.
			    params.projectArea = this.projectArea.getItemId().getUuidValue(); 
				params.processArea = this.projectArea.getProjectArea().getItemId().getUuidValue(); 			    
			    params.uuids = uuids;
			    // The configuration's UUID ties the archive to the stream being searched.
			    params.gcConfigValue = config.getItemId().getUuidValue();
			    
				exeResultService.postArchiveER(params);
				
				log.info("TCR archived");
				result = true;
			} catch (Throwable e) {
				log.error("A problem appeared while trying to archive the TCR", e);
			}
		}
		
		return result;
	}


}
