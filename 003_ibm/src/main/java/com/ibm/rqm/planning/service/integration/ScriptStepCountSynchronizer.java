/*
 * Propagates a changed manual script's step count to the scripts that use it through keywords and
 * to the test cases that run those scripts. Starting from one script, it finds keywords built on
 * it, recounts and saves each manual script that uses those keywords, and copies counts onto test
 * cases that have exactly one manual script. It then repeats this for each script it found, so
 * changes climb through nested keyword use. Handles of saved scripts and test cases build up in
 * two lists that callers read after the run. A static helper queues a change event that asks for
 * this sync to run later.
 */
package com.ibm.rqm.planning.service.integration;

import com.google.common.collect.Lists;
import com.ibm.rqm.common.service.util.QueryDataHelper;
import com.ibm.rqm.common.service.util.QueryItemHelper;
import com.ibm.rqm.keyword.common.IKeyword;
import com.ibm.rqm.keyword.common.service.IKeywordService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.IContext;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.service.IChangeEventService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Since we keep count on scripts and test cases, if we update a 
 * script step count, we should update the scripts and test cases which 
 * are using the updated script.
 */
public class ScriptStepCountSynchronizer {
	private static final Logger log = Logger.getLogger(ScriptStepCountSynchronizer.class);
	
	private final ITestCaseService testCaseService;
	private final IExecutionScriptService executionScriptService;
	private final IManualExecutionScriptService manualExecutionScriptService; 
	private final IRepositoryItemService repositoryItemService;
	private final IKeywordService keywordService;
	private final IQueryService queryService;
	private final ScriptStepCounter stepCounter;
	
	/**
	 * Accumulate across every call, including recursive ones, and are never cleared, so one
	 * instance covers one sync run.
	 */
	private final List<IVersionedExecutionScriptHandle> updatedScripts = new ArrayList<IVersionedExecutionScriptHandle>();
	private final List<IVersionedTestCaseHandle> updatedTestCases = new ArrayList<IVersionedTestCaseHandle>();
	
	public ScriptStepCountSynchronizer(ScriptStepCounter stepCounter, IRepositoryItemService repositoryItemService,
			ITestCaseService testCaseService, IExecutionScriptService executionScriptService,
			IManualExecutionScriptService manualExecutionScriptService, IKeywordService keywordService,
			IQueryService queryService) {
		this.stepCounter = stepCounter;
		this.repositoryItemService = repositoryItemService;
		this.testCaseService = testCaseService;
		this.executionScriptService = executionScriptService;
		this.manualExecutionScriptService = manualExecutionScriptService;
		this.keywordService = keywordService;
		this.queryService = queryService;
	}

	/**
	 * The given script is not recounted here; only scripts using it through a keyword are. Their
	 * counts are saved before any test case reads them, because the test case update fetches each
	 * single manual script fresh from the repository. Finally it recurses on each keyword-using
	 * script, so a change in script A reaches B, which uses A as a keyword, and then C, which uses
	 * B.
	 */
	public void synchronizeStepCountOnRelatedArtifacts(IVersionedExecutionScriptHandle vScriptHandle, IProcessAreaHandle processAreaHandle) throws TeamRepositoryException {
		// Keyword lookups are scoped to the owning project area, while test case queries stay
		// within the given process area.
		final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository.make(repositoryItemService).readProjectAreaProperty(processAreaHandle);
		final List<IVersionedExecutionScriptHandle> vScripts = findAllScriptsUsingThisScriptAsKeyword(vScriptHandle, projectAreaHandle);
		if (log.isDebugEnabled()) {
			log.debug(vScripts.size() + " scripts using script[" + vScriptHandle.getItemId().getUuidValue() + "] will be updated");
		}
		recalculateScriptStepCountAndSave(vScripts);
		final List<IVersionedTestCase> vTestCases = findAllTestCasesUsingScripts(vScripts, processAreaHandle);
		final List<IVersionedTestCase> vTestCasesWithOneScript = includeOnlyTestCasesWithOneManualScript(vTestCases);
		if (log.isDebugEnabled()) {
			log.debug(vScripts.size() + " test cases related through keywords will be updated");
		}
		syncStepCountOnTestCasesFromScriptAndSave(vTestCasesWithOneScript);
		if (log.isDebugEnabled()) {
			log.debug(vScripts.size() + " test cases using script[" + vScriptHandle.getItemId().getUuidValue() + "] will be updated");
		}
		syncStepCountOnTestCasesFromScriptAndSave(findAllTestCasesUsingScript(vScriptHandle, processAreaHandle));
		
		for (IVersionedExecutionScriptHandle scriptFoundByKeyword : vScripts) {
			updatedScripts.add(scriptFoundByKeyword);
			synchronizeStepCountOnRelatedArtifacts(scriptFoundByKeyword, processAreaHandle);
		}
		if (log.isDebugEnabled()) {
			log.debug("completed synchronizing for script[" + vScriptHandle.getItemId().getUuidValue() + "]");
		}
	}
	
	public List<IVersionedExecutionScriptHandle> getUpdatedScripts() {
		return updatedScripts;
	}
	
	public List<IVersionedTestCaseHandle> getUpdatedTestCases() {
		return updatedTestCases;
	}
	
	private void recalculateScriptStepCountAndSave(List<IVersionedExecutionScriptHandle> vScriptHandles) throws TeamRepositoryException {
		for (IVersionedExecutionScriptHandle vScriptHandle : vScriptHandles) {
			try {
				// A working copy is required before the count can be set and saved.
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) fetchItem(vScriptHandle).getWorkingCopy();
				IManualExecutionScript manualScript = (IManualExecutionScript) fetchItem(vScript.getExecutionScript());
				// The count is recomputed from the underlying manual script content rather than
				// copied from the changed script.
				vScript.setScriptStepCount(stepCounter.calculateStepCount(manualScript));
				executionScriptService.saveExecutionScript(vScript);
			} catch (Throwable e) {
				log.error("Failed to update test script itemId[" + vScriptHandle.getItemId().getUuidValue() + "]", e);
			}
		}
	}
	
	/**
	 * Only a test case whose manual scripts, found by query, number exactly one gets a count; one
	 * with zero or two manual scripts is left unchanged. Failures are logged per test case and the
	 * loop continues.
	 */
	private void syncStepCountOnTestCasesFromScriptAndSave(List<IVersionedTestCase> vTestCases) throws TeamRepositoryException {
		for (IVersionedTestCase vTestCase : vTestCases) {
			try {
				IVersionedExecutionScript manualExecutionScript = selectManualScriptIfOnlyOneExists(vTestCase);
				if (manualExecutionScript != null) {
					vTestCase = (IVersionedTestCase) vTestCase.getWorkingCopy();
					vTestCase.setScriptStepCount(manualExecutionScript.getScriptStepCount());
					// The saved test case returned by the service is what gets recorded.
					updatedTestCases.add(testCaseService.saveInGlobalConfiguration(vTestCase, null));
				}
			} catch (Exception e) {
				log.error("Failed to update test case itemId[" +  vTestCase.getItemId().getUuidValue() + "]", e);
			}
		}
	}
	
	private List<IVersionedExecutionScriptHandle> findAllScriptsUsingThisScriptAsKeyword(IVersionedExecutionScriptHandle vScriptHandle, IProjectAreaHandle projectHandle) throws TeamRepositoryException {
		final List<IVersionedExecutionScriptHandle> executionScripts = new ArrayList<IVersionedExecutionScriptHandle>();
		// Keywords whose implementation is this script are found first; the manual scripts that
		// reference any of those keywords are then collected into a mutable list.
		IKeyword[] keywords = keywordService.findAllKeywordsWithScript(vScriptHandle, projectHandle);
		executionScripts.addAll(Lists.newArrayList(manualExecutionScriptService.findAllManualScriptsUsingKeywords(false, projectHandle, keywords)));
		return executionScripts;
	}
	
	/**
	 * Wraps the single handle in a list so the same multi-script query can be reused.
	 */
	private List<IVersionedTestCase> findAllTestCasesUsingScript(IVersionedExecutionScriptHandle vScript, IProcessAreaHandle processHandle) throws TeamRepositoryException { 
		List<IVersionedExecutionScriptHandle> executionScripts = new ArrayList<IVersionedExecutionScriptHandle>();
		executionScripts.add(vScript);
		return findAllTestCasesUsingScripts(executionScripts, processHandle);
	}
	
	/**
	 * Returns unarchived test cases in the process area that reference any listed script, where
	 * that script's execution script is manual and unarchived. The list of script ids is bound as
	 * an IN-list predicate.
	 */
	private List<IVersionedTestCase> findAllTestCasesUsingScripts(List<IVersionedExecutionScriptHandle> vScripts, IProcessAreaHandle processHandle) throws TeamRepositoryException {
		QueryItemHelper<VersionedTestCaseQueryModel> queryHelper = new QueryItemHelper<VersionedTestCaseQueryModel>(queryService, VersionedTestCaseQueryModel.ROOT);
		queryHelper._and(queryHelper.model().processArea()._eq(queryHelper.query().newItemHandleArg()));
		queryHelper.addParameter(processHandle);
		queryHelper._and(queryHelper.getBoundInListUUIDPredicate(
				queryHelper.model().vScripts().itemId(),
				vScripts));
		queryHelper._and(queryHelper.model().vScripts().executionScript().scriptType()._eq("com.ibm.rqm.planning.common.scripttype.manual"));
		queryHelper._and(queryHelper.model().archived()._isFalse());
		queryHelper._and(queryHelper.model().vScripts().executionScript().archived()._isFalse());
		return queryHelper.executeItemQuery().getItems(repositoryItemService);
	}
	
	/**
	 * @return All test cases from the list which have only one manual script. The one script is fetched. 
	 * @throws TeamRepositoryException
	 */
	private List<IVersionedTestCase> includeOnlyTestCasesWithOneManualScript(List<IVersionedTestCase> vTestCases) throws TeamRepositoryException {
		List<IVersionedTestCase> vTestCasesWithOneScript = new ArrayList<IVersionedTestCase>();
		for (IVersionedTestCase vTestCase : vTestCases) {
			// Each test case is queried here and again when it is synced, since the sync step
			// repeats the same check.
			if (selectManualScriptIfOnlyOneExists(vTestCase) != null) {
				vTestCasesWithOneScript.add(vTestCase);
			}
		}
		return vTestCasesWithOneScript;
	}
	
	/**
	 * Uses a data query rather than walking the test case's script list, and fetches the matching
	 * script completely only when exactly one handle comes back.
	 */
	private IVersionedExecutionScript selectManualScriptIfOnlyOneExists(IVersionedTestCase vTestCase) throws TeamRepositoryException {
		List<IVersionedExecutionScriptHandle> vScriptsOfTypeManual = findAllManualScripts(queryService, vTestCase, vTestCase.getProcessArea());
		if (vScriptsOfTypeManual.size() != 1) {
			return null;
		}
		return (IVersionedExecutionScript) repositoryItemService.fetchItem(vScriptsOfTypeManual.get(0), IRepositoryItemService.COMPLETE);
	}
	
	/*
	 * Optimization: We could fetch this info using data query.
	 */
	public static IVersionedExecutionScript selectManualScriptIfOnlyOneExists(IRepositoryItemService itemService, IVersionedTestCase vTestCase) throws TeamRepositoryException {
		IVersionedExecutionScript selectedScript = null; 
		for (IVersionedExecutionScriptHandle vScriptHandle : vTestCase.getVScripts()) {
			IVersionedExecutionScript vScript = (IVersionedExecutionScript) itemService.fetchItem(vScriptHandle, IRepositoryItemService.COMPLETE);
			IExecutionScript executionScript = (IExecutionScript) itemService.fetchItem(vScript.getExecutionScript(), IRepositoryItemService.COMPLETE);
			if ("com.ibm.rqm.planning.common.scripttype.manual".equals(executionScript.getScriptType())) {
				if (selectedScript != null) {
					return null;
				}
				else {
					selectedScript = vScript;
				}
			}
		}
		return selectedScript;
	}
	
	/**
	 * Selects only the vScripts item id column, restricted to this test case within the process
	 * area, with a manual, unarchived execution script on an unarchived test case.
	 */
	private static List<IVersionedExecutionScriptHandle> findAllManualScripts(IQueryService queryService, 
			IVersionedTestCase vTestCase, 
			IProcessAreaHandle processHandle) throws TeamRepositoryException {
		
		QueryDataHelper<VersionedTestCaseQueryModel> queryHelper = new QueryDataHelper<VersionedTestCaseQueryModel>(
				queryService, 
				VersionedTestCaseQueryModel.ROOT);
		queryHelper._and(queryHelper.model().processArea()._eq(queryHelper.query().newItemHandleArg()));
		queryHelper.addParameter(processHandle);
		queryHelper._and(queryHelper.model()._eq(queryHelper.query().newItemHandleArg()));
		queryHelper.addParameter(vTestCase.getItemHandle());
		queryHelper._and(queryHelper.model().vScripts().executionScript().scriptType()._eq("com.ibm.rqm.planning.common.scripttype.manual"));
		queryHelper._and(queryHelper.model().archived()._isFalse());
		queryHelper._and(queryHelper.model().vScripts().executionScript().archived()._isFalse());
		final List<IVersionedExecutionScriptHandle> vExecutionScripts = new ArrayList<IVersionedExecutionScriptHandle>();
		queryHelper.executeDataQuery(queryHelper.model().vScripts().itemId(),
				new QueryDataHelper.DataQueryCollector(){
					public void handleRow(IDataRow row) {
						// Each row's first UUID becomes a versioned script handle, with no state
						// id given.
						vExecutionScripts.add((IVersionedExecutionScriptHandle) IVersionedExecutionScript.ITEM_TYPE.createItemHandle(row.getUUID(0), null));
					}});
		return vExecutionScripts;
	}
	
	private IItem fetchItem(IItemHandle itemHandle) throws TeamRepositoryException {
		return repositoryItemService.fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
	}
	
	/**
	 * Queues a sync request instead of syncing inline: it builds a change event on the script with
	 * a fixed category, the process area and the public context. An item that is null raises
	 * IllegalArgumentException before anything is saved.
	 */
	public static void createStepSyncEvent(IChangeEventService changeEventService, IProcessAreaHandle processArea, IVersionedExecutionScriptHandle item) throws TeamRepositoryException {
		final IChangeEvent event = IChangeEvent.FACTORY.newInstance(null); 
		
		if(item == null) {
			throw new IllegalArgumentException("item can not be null");
		}
		event.setItem(item);
		event.setCategory("com.ibm.rqm.execution.service.internal.eventhandlers.syncStepCount");
		event.setProcessArea(processArea);
		event.setContextId(IContext.PUBLIC);
		
		// Records the UUID of the current request's configuration on the event, so it requires an
		// active service context with a configuration.
		event.setStringExtension("configuration.UUID", TeamServiceContext.getCurrent().getConfiguration().getItemId().getUuidValue());
		changeEventService.save(event);
	}
}
