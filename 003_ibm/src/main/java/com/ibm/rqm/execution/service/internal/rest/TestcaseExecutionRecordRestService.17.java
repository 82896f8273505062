package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.DefectsMapDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

    /**
     * Sets the archived flag on one execution record inside a single non-read-only transaction.
     * When archiving, every non-archived result of that record is archived with it, and one audit
     * event and one TRS event are recorded for each saved item.
     */
    private void archiveEWI(final ITestcaseExecutionRecord ewi, boolean archive, IRepositoryItemService rSvc) throws TeamRepositoryException {
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        final IRepositoryItemService _rSvc = rSvc;
        transactionService.runInTransaction(false, new ITransactionRunnable<ITestcaseExecutionRecord>() {
            public ITestcaseExecutionRecord run() throws TeamRepositoryException {
                IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
                IAuditEventService auditEventSvc = (IAuditEventService) getService(IAuditEventService.class);
                ITrsEventService trsEventSvc = (ITrsEventService) getService(ITrsEventService.class);
                IExecutionResultService execResultSvc = (IExecutionResultService) getService(IExecutionResultService.class);

                // The save permission is asserted before the working copy is touched. A caller
                // without the "archive" action therefore fails before any save or event is
                // created.
                pSvc.assertPermissionProcessAreaHandle(ewi.getProcessArea(), "com.ibm.rqm.execution.ewi.save",
                        "archive");

                ITestcaseExecutionRecord workingCopy = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
                workingCopy.setArchived(archive);
                // Events are raised with the handle returned by the save, not the old one, so they
                // point at the new state of the item.
                IItemHandle ewiSavedHandle = _rSvc.saveItemInTxn(workingCopy);

                if (archive) {
                    ((IAuditEventService) getService(IAuditEventService.class)).createItemArchivedEvent(ewiSavedHandle, workingCopy
                            .getName());
                    ((ITrsEventService) getService(ITrsEventService.class)).createItemArchivedEvent(ewiSavedHandle, workingCopy
                            .getProcessArea());

                    // get the project area
                    IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
                            workingCopy.getProcessArea());
                    IExecutionResultHandle[] erhs = ((IExecutionResultService) getService(IExecutionResultService.class))
                            .findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) workingCopy.getItemHandle(),
                                    false, projectArea);

                    // Batch fetching of ExecutionResults
                    List<IExecutionResultHandle> erHandles = Arrays.asList(erhs);
                    final int nER = erHandles.size();
                    // Result handles are fetched in chunks of at most 2048 so a record with many
                    // results never loads them all in one call. The step and the bound both use
                    // Math.min, so with 5000 handles the chunks are [0,2048), [2048,4096) and
                    // [4096,5000), and the loop ends once the cursor reaches 5000. With no results
                    // the loop body never runs.
                    for (int cursorER = 0; cursorER < nER; cursorER = Math.min(cursorER + 2048, nER)) {
                        final int toIndexER = Math.min(cursorER + 2048, nER);
                        IItemHandle[] handleChunkER = erHandles.subList(cursorER, toIndexER).toArray(
                                new IItemHandle[toIndexER - cursorER]);
                        IItem[] itemsER = _rSvc.fetchItems(handleChunkER, IRepositoryItemService.COMPLETE);
                        int nErChunk = itemsER.length;
                        for (int j = 0; j < nErChunk; j++) {
                            IExecutionResult er = (IExecutionResult) itemsER[j];
                            // Permission is checked on each result's own process area before it is
                            // changed. A denial in any chunk throws, and because everything here
                            // runs in one transaction, the record and the results already saved
                            // are not committed.
                            pSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), "com.ibm.rqm.execution.result.save",
                                    "archive");
                            er = (IExecutionResult) er.getWorkingCopy();
                            er.setArchived(true);
                            IItemHandle erSavedHandle = _rSvc.saveItemInTxn(er);
                            auditEventSvc.createItemArchivedEvent(erSavedHandle, er.getName());
                            trsEventSvc.createItemArchivedEvent(erSavedHandle, er.getProcessArea());
                            // Archiving only goes one way here: results are archived together with
                            // their record, but unarchiving the record (archive false) leaves its
                            // results as they are.
                            execResultSvc.createStepResultsEvent(er, true);
                        }
                    }
                }
                return null;
            }
        });
    }

    /**
     * Applies one bulk change to many execution records. When currentResult is set, each record
     * gets a new execution result; otherwise each record's attributes are updated. The parallel
     * arrays (ewiItemIds, ewiStateIds, scriptItemids and the optional componentUUIDs) are indexed
     * together and must be at least as long as ewiItemIds.
     */
    public ExecutionWorkItemSummaryDTO[] postBulkChangeTER(ITestcaseExecutionRecordRestService.ParamsPostBulkChangeWorkItem params) throws TeamRepositoryException {
        if (params.currentResult != null) {
            // Execute each record with the new result in one transaction
            ((ITransactionService) getService(ITransactionService.class)).runInTransaction(false,
                    new ITransactionRunnable<Integer>() {
                        public Integer run() throws TeamRepositoryException {
                            int count = 0;
                            for (int index = 0; index < params.ewiItemIds.length; index++) {
                                ITestcaseExecutionRecordRestService.ParametersPostExecute ParamsPost = new ITestcaseExecutionRecordRestService.ParametersPostExecute();
                                ParamsPost.ewiItemId = params.ewiItemIds[index];
                                ParamsPost.state = params.currentResult;
                                ParamsPost.ewiStateId = params.ewiStateIds[index];
                                // A script id of "-1" or an unset value leaves scriptItemid unset
                                // for that record.
                                if (RestUtils.isParameterSet(params.scriptItemids[index])
                                        && !"-1".equals(params.scriptItemids[index])) {
                                    ParamsPost.scriptItemid = UUID.valueOf(params.scriptItemids[index]);
                                }
                                // componentUUIDs is optional as a whole, and it can also be unset
                                // for a single entry.
                                if (RestUtils.isParameterSet(params.componentUUIDs)
                                        && RestUtils.isParameterSet(params.componentUUIDs[index])) {
                                    ParamsPost.componentUUID = params.componentUUIDs[index];
                                }
                                ParamsPost.projectArea = params.projectArea;
                                ParamsPost.teamArea = params.teamArea;
                                ParamsPost.notes = params.notes;
                                ParamsPost.owner = params.owner;
                                ParamsPost.workflowState = params.workflowState;
                                ParamsPost.resultName = params.resultName;
                                ParamsPost.buildRecordItemId = params.buildRecordItemId;
                                ParamsPost.categories = params.categories;
                                ParamsPost.sortableCategories = params.sortableCategories;
                                ParamsPost.customAttributesJson = params.customAttributesJson;
                                // Result resolution is turned off for each record; summaries, when
                                // they are wanted, are built once after the loop.
                                ParamsPost.resolveResult = false;
                                ParamsPost.isWebUI = params.isWebUI;
                                ParamsPost.execResultCustomAttributesJson = params.execResultCustomAttributesJson;
                                ParamsPost.pointsAttemptedPercent = params.pointsAttemptedPercent;
                                ParamsPost.pointsBlockedPercent = params.pointsBlockedPercent;
                                ParamsPost.pointsFailedPercent = params.pointsFailedPercent;
                                ParamsPost.pointsInconclusivePercent = params.pointsInconclusivePercent;
                                ParamsPost.pointsPassedPercent = params.pointsPassedPercent;
                                ParamsPost.pointsDeferredPercent = params.pointsDeferredPercent;
                                ParamsPost.pointsPermFailedPercent = params.pointsPermFailedPercent;
                                ParamsPost.channelId = params.channelId;
                                postExecuteDTO(ParamsPost);
                                count++;
                            }
                            return count;
                        }
                    });
            // Summaries are built only when they are requested and at most 10 records were
            // changed; otherwise null is returned even though the results were saved. The records
            // are re-fetched after the transaction, so the summaries show the committed state with
            // resolved rollup results.
            if (params.resolveChangedTER && params.ewiItemIds.length <= 10) {
                List<ExecutionWorkItemSummaryDTO> ewis = new ArrayList<ExecutionWorkItemSummaryDTO>(params.ewiItemIds.length);
                ItemVisitor terVisitor = new ItemVisitor() {
                    public void processItem(IItem item) throws TeamRepositoryException {
                        ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) item;
                        IExecutionResultRestService.ParamsToExecResultDTO paramResults = new IExecutionResultRestService.ParamsToExecResultDTO();
                        paramResults.resolveRollupResult = true;
                        ewis.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, paramResults));
                    }
                };
                IItemHandle[] ewiHandles = new IItemHandle[params.ewiItemIds.length];
                for (int i = 0; i < params.ewiItemIds.length; i++) {
                    ewiHandles[i] = ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemIds[i], null);
                }
                IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
                terVisitor.fetchAndProcess(ewiHandles, rSvc);
                return ewis.toArray(new ExecutionWorkItemSummaryDTO[ewis.size()]);
            }
            return null;
        }

        // Attribute-only path: each record is saved on its own through postWorkItemEx, not inside
        // a shared transaction, so records saved before a failure stay saved.
        ITestcaseExecutionRecord[] ewis = new ITestcaseExecutionRecord[params.ewiItemIds.length];
        int i = 0;
        while (i < params.ewiItemIds.length) {
            ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem ParamsPost = new ITestcaseExecutionRecordRestService.ParametersPostExecWorkItem();
            ParamsPost.itemId = params.ewiItemIds[i];
            ParamsPost.ewiStateId = params.ewiStateIds[i];
            ParamsPost.projectArea = params.projectArea;
            ParamsPost.teamArea = params.teamArea;
            ParamsPost.testPhase = params.testPhase;
            ParamsPost.testConfig = params.testConfig;
            // A null owner keeps whatever default ParametersPostExecWorkItem has, rather than
            // passing null through.
            if (params.owner != null) {
                ParamsPost.owner = params.owner;
            }
            ParamsPost.weight = params.weight;
            if (RestUtils.isParameterSet(params.testPlanItemId)) {
                ParamsPost.testPlanItemId = params.testPlanItemId;
            }
            ParamsPost.isBulkUpdate = true;
            ParamsPost.categories = params.categories;
            ParamsPost.sortableCategories = params.sortableCategories;
            ParamsPost.categoryTypeIds = params.categoryTypeIds;
            ParamsPost.customAttributesJson = params.customAttributesJson;
            ParamsPost.executionPriority = params.executionPriority;
            // values of -2 or less leave the estimate and time spent unchanged
            if (params.estimate > -2L) {
                ParamsPost.estimate = params.estimate;
            }
            if (params.timeSpent > -2L) {
                ParamsPost.timeSpent = params.timeSpent;
            }
            ParamsPost.isWebUI = params.isWebUI;
            try {
                ewis[i] = postWorkItemEx(ParamsPost);
                i++;
            } catch (DuplicateResourceException e) {
                ewis[i] = (ITestcaseExecutionRecord) e.getItem();
                throw e;
            }
        }
        // Up to 1000 records are summarised on this path, compared with 10 on the result path.
        // Above that limit, or when no summary is requested, null is returned.
        return params.resolveChangedTER && params.ewiItemIds.length <= 1000 ? toSummaryDTO(ewis) : null;
    }

    /**
     * Returns one defects map per record, in the same order as uuid_ewis; ewiStateIds must line up
     * with it index for index. If uuid_ewis is unset, an empty array is returned, not null.
     */
    public DefectsMapDTO[] getReferencedDefectsFromMultipleEWIs(ParamsFindDuplicateDefects params) throws TeamRepositoryException{
    	List<DefectsMapDTO> maps = new ArrayList<DefectsMapDTO>();
    	if (RestUtils.isParameterSet(params.uuid_ewis)){
    		for (int i =0 ; i < params.uuid_ewis.length; i++){
    			ParamsFindDuplicateDefects par = new ParamsFindDuplicateDefects();
    			par.ewiStateId = params.ewiStateIds[i];
    			par.uuid_ewi = params.uuid_ewis[i]; 
    			par.projectArea = params.projectArea;
    			par.teamArea = params.teamArea;
    			maps.add(getReferencedDefects(par));
    		}
    	}
    	return  maps.toArray(new DefectsMapDTO[maps.size()]);
    }
    
	/**
	 * Gathers the defects linked to a record's test case and to the distinct scripts of its
	 * non-archived results. The PLE flag is stored back into params so the related-defects search
	 * can use it.
	 */
	public DefectsMapDTO getReferencedDefects(ParamsFindDuplicateDefects params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		params.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(projectArea.getItemId().getUuidValue());
		
		ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) getStateHandle(ITestcaseExecutionRecord.ITEM_TYPE,
				params.uuid_ewi, params.ewiStateId);
		ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) getItemService().fetchState(ewiHandle,
				ITestcaseExecutionRecord.TESTCASE_AND_SCRIPT_PROFILE);

		// find the results of this ewi
		IExecutionResultHandle[] erhs = ((IExecutionResultService) getService(IExecutionResultService.class))
				.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) ewi.getItemHandle(), true,
						projectArea);

		// Build the references to find defects for each script of these results.
		Set<IItemHandle> references = new HashSet<IItemHandle>();
		// One fetch is made per result, so the cost grows with the number of results.
		for (IExecutionResultHandle resultHandle : erhs) {
			IExecutionResult er = (IExecutionResult) getItemService().fetchItem(resultHandle, IExecutionResult.SCRIPT_PROFILE);
			IVersionedExecutionScriptHandle scriptHandle = er.getVScript();
			if (scriptHandle != null) {

				IVersionedExecutionScriptHandle script = null;
				// findIn is asked whether an equivalent script handle has already been collected.
				// The Set alone cannot be relied on to drop duplicate handles that are equal in
				// meaning but are different objects.
				if (references.size() > 0) {
					IItemHandle[] _references = references.toArray(new IItemHandle[references.size()]);
					script = (IVersionedExecutionScriptHandle) findIn(_references, scriptHandle);
				}
				if (script == null) {
					references.add(scriptHandle);
				}
			}
		}

		// The test case is added after the scripts, so it is always searched, even when the record
		// has no results or none of them has a script.
		references.add(ewi.getTestCase());
		
		// search now the defect which references this particular EWI.
		IItemHandle[] itemHandles = references.toArray(new IItemHandle[references.size()]);
		Map<ITestcaseExecutionRecord, IItemHandle[]> searchReferences = new HashMap<ITestcaseExecutionRecord, IItemHandle[]>();
		searchReferences.put(ewi, itemHandles);
		
		ITestcaseExecutionRecordService.ParamsSearchRelatedDefects paramsSearchRelatedDefects = new ITestcaseExecutionRecordService.ParamsSearchRelatedDefects();
		paramsSearchRelatedDefects.projectArea = projectArea;
		paramsSearchRelatedDefects.includeArchived = false;
		paramsSearchRelatedDefects.searchReferences = searchReferences;
		paramsSearchRelatedDefects.gcConfigValue = params.gcConfigValue;
		paramsSearchRelatedDefects.isPLEEnabledInProject = params.isPLEEnabledInProject;
		// Map<ExecutionWorkItem, Map<referenceTypeId, List<IReference>>>
		Map<ITestcaseExecutionRecord, Map<String,List<IReference>>> searchRelatedDefects = getTestcaseExecutionRecordService().searchRelatedDefects(paramsSearchRelatedDefects);
		// The map is looked up with the same record instance that was used as the search key.
		Map<String, List<IReference>> defects = searchRelatedDefects.get(ewi);
			
		DefectsMapDTO defectMapDTO = RestFactory.eINSTANCE.createDefectsMapDTO();
		// Only the "testCase" and "testScript" reference types are reported; any other types
		// returned by the search are ignored.
		List<IReference> defectRefs = defects.get("testCase");
		updateDefectsMapDTO(defectMapDTO, defectRefs, "testCase", paramsSearchRelatedDefects);
		List<IReference> defectScriptRefs = defects.get("testScript");
		updateDefectsMapDTO(defectMapDTO, defectScriptRefs, "testScript", paramsSearchRelatedDefects);
		defectMapDTO.setEsiItemId(ewi.getItemId().getUuidValue());
		defectMapDTO.setEwiId(ewi.getId());
		return defectMapDTO;
	}
	
	private void updateDefectsMapDTO(DefectsMapDTO defectMapDTO, List<IReference> defectRefs, String type, ITestcaseExecutionRecordService.ParamsSearchRelatedDefects params) throws TeamRepositoryException {
		if (defectRefs != null){
			for(IReference ref: defectRefs){
				// Only item references that point to work items become defect entries; URI
				// references and other item types are skipped.
				if (ref.isItemReference()){
					IItemHandle itemHandle = ((IItemReference)ref).getReferencedItem();
					if (itemHandle instanceof IWorkItemHandle){
						//Get the summary of the defect.
						TestArtifactWorkItemDTO defectDTO = toWorkItemDTO((IWorkItemHandle) itemHandle);
						if(type.equals("testCase")){
							defectMapDTO.getDefectsByTestCase().add(defectDTO);
						}else if(type.equals("testScript")){
							defectMapDTO.getDefectsByTestScript().add(defectDTO);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the four execution-constraint flags. Each flag defaults to false when the option,
	 * its value or its key is missing. The "wiStatus" key carries the block-on-defects setting.
	 */
	public Map<String,Boolean> getExecutionPreferences(String projectArea) throws TeamRepositoryException{

		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.category="EXECUTION_SYSTEM_CONSTRAINTS";
		// If no project area is given, the option lookup runs without one.
		if (RestUtils.isParameterSet(projectArea)){
			optParams.projectAreaItemId = UUID.valueOf(projectArea);
		}
		
		Map<String,Boolean> preferences = new HashMap<String, Boolean>();
		Boolean buildStatus = Boolean.FALSE;
		Boolean blockOnPlanitems = Boolean.FALSE;
		Boolean blockOnDefects = Boolean.FALSE;
		Boolean assignOwner = Boolean.FALSE;
		
		// Defaults are stored first, so the map always holds all four keys even when no option is
		// stored.
		preferences.put("buildStatus", buildStatus);
		preferences.put("blockOnPlanitems", blockOnPlanitems);
		preferences.put("wiStatus", blockOnDefects);
		preferences.put("assignOwner", assignOwner);
		
		IOption opt = optSvc.getProjectOption(optParams);
		if(opt != null){
			String jsonPrefValue =  opt.getValue();
			if (jsonPrefValue != null && jsonPrefValue.length()>0){
				JSONObject prefJSONArray =	JSONUtil.toJSONObject(jsonPrefValue);
				// The value is read through toString and Boolean.valueOf, so either a JSON boolean
				// or the string "true" works, ignoring case; any other value is read as false.
				buildStatus = (prefJSONArray.get("buildStatus") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("buildStatus").toString());
				blockOnPlanitems = (prefJSONArray.get("blockOnPlanitems") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("blockOnPlanitems").toString());
				blockOnDefects = (prefJSONArray.get("wiStatus") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("wiStatus").toString());
				assignOwner = (prefJSONArray.get("assignOwner") == null) ? Boolean.FALSE : Boolean.valueOf(prefJSONArray.get("assignOwner").toString());
				preferences.put("buildStatus", buildStatus);
				preferences.put("blockOnPlanitems", blockOnPlanitems);
				preferences.put("wiStatus", blockOnDefects);
				preferences.put("assignOwner", assignOwner);
			}
		}
		return preferences;
	}

}
