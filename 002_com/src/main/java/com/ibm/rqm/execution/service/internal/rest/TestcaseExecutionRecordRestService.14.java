package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.rest.IOption;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.common.service.util.JSONUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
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
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseSummaryDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISelectionElement;
import com.ibm.team.repository.common.service.IQueryService;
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

/**
 * REST entry points for test case execution records: archiving, bulk changes, defect lookup,
 * execution preferences and coverage counts per test case.
 */
public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants {

    /**
     * Archives or unarchives one record inside a single write transaction, so the record, its
     * results and their audit and TRS events commit or roll back together. Only archiving cascades
     * to the execution results; unarchiving touches the record alone.
     */
    private void archiveEWI(ITestcaseExecutionRecord ewi, final boolean archive, IRepositoryItemService rSvc) throws TeamRepositoryException {
        ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
        transactionService.runInTransaction(false, new ITransactionRunnable<ITestcaseExecutionRecord>() {

            public ITestcaseExecutionRecord run() throws TeamRepositoryException {
                IPermissionService pSvc = (IPermissionService) getService(IPermissionService.class);
                // The permission check runs inside the transaction and before any save, so a
                // denied request throws before anything is written.
                pSvc.assertPermissionProcessAreaHandle(ewi.getProcessArea(), "com.ibm.rqm.execution.ewi.save", "archive");
                ITestcaseExecutionRecord workingCopy = (ITestcaseExecutionRecord) ewi.getWorkingCopy();
                workingCopy.setArchived(archive);

                IItemHandle ewiSavedHandle = rSvc.saveItemInTxn(workingCopy);
                if (archive) {
                    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
                    IProcessArea processArea = (IProcessArea) itemService.fetchItem(workingCopy.getProcessArea(), new String[] { "projectArea" });
                    // create audit event
                    IAuditEventService auditEventService = (IAuditEventService) getService(IAuditEventService.class);
                    auditEventService.createItemArchivedEvent(ewiSavedHandle, workingCopy.getName());

                    // create trs event
                    ITrsEventService trsEventService = (ITrsEventService) getService(ITrsEventService.class);
                    trsEventService.createItemArchivedEvent(workingCopy, processArea);

                    // archive execution results for this ewi
                    IExecutionResultService erService = (IExecutionResultService) getService(IExecutionResultService.class);
                    // Results are fetched in chunks of at most 2048 handles to bound each
                    // fetchItems call; 5000 results give chunks of 2048, 2048 and 904.
                    IExecutionResultHandle[] erhs = erService.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) workingCopy.getItemHandle(), false,
                            processArea.getProjectArea());
                    List<IExecutionResultHandle> erHandles = Arrays.asList(erhs);
                    int nER = erHandles.size();
                    for (int cursorER = 0; cursorER < nER;) {
                        int toIndexER = Math.min(cursorER + 2048, nER);
                        IItemHandle[] handleChunkER = erHandles.subList(cursorER, toIndexER).toArray(new IItemHandle[toIndexER - cursorER]);
                        IItem[] itemsER = rSvc.fetchItems(handleChunkER, IRepositoryItemService.COMPLETE);
                        int nErChunk = itemsER.length;

                        // archive the execution results of this chunk
                        for (int j = 0; j < nErChunk; j++) {
                            IExecutionResult er = (IExecutionResult) itemsER[j];
                            // Each result is checked against its own process area, which may
                            // differ from the record's; one denial aborts the whole transaction,
                            // including the record already saved.
                            pSvc.assertPermissionProcessAreaHandle(er.getProcessArea(), "com.ibm.rqm.execution.result.save", "archive");
                            er = (IExecutionResult) er.getWorkingCopy();
                            er.setArchived(true);
                            IItemHandle erSavedHandle = rSvc.saveItemInTxn(er);

                            // create audit event
                            auditEventService = (IAuditEventService) getService(IAuditEventService.class);
                            auditEventService.createItemArchivedEvent(erSavedHandle, er.getName());

                            // create trs event
                            trsEventService = (ITrsEventService) getService(ITrsEventService.class);
                            trsEventService.createItemArchivedEvent(er, er.getProcessArea());

                        }
                        cursorER = toIndexER;
                    }

                }
                return null;
            }

        });

    }

    /**
     * Two modes share one request: with a current result set, each record gets an execution result
     * posted; without one, the records' own attributes are bulk-updated. Every per-record array
     * (ewiStateIds, scriptItemids) is indexed in step with ewiItemIds and must be at least as
     * long.
     */
    public ExecutionWorkItemSummaryDTO[] postBulkChangeTER(ParamsPostBulkChangeWorkItem params) throws TeamRepositoryException {

		if (params.currentResult != null) {

			// All posts run in one transaction; the anonymous runnable gets the request through
			// init because the outer parameter is not final.
			runInTransaction(false, new ITransactionRunnable<Integer>() {
				public Integer run() throws TeamRepositoryException {

					int i = 0;
					for (i = 0; i < args.ewiItemIds.length; i++) {

						ParametersPostExecute ParamsPost = new ParametersPostExecute();

						ParamsPost.ewiItemId = args.ewiItemIds[i];
						ParamsPost.state = args.currentResult;
						ParamsPost.ewiStateId = args.ewiStateIds[i];
						// "-1" and unset script ids both mean no script, so scriptItemid stays at
						// its default.
						if (RestUtils.isParameterSet(args.scriptItemids[i]) && !"-1".equals(args.scriptItemids[i]))
							ParamsPost.scriptItemid = UUID.valueOf(args.scriptItemids[i]);
						ParamsPost.projectArea = args.projectArea;
						ParamsPost.teamArea = args.teamArea;
						ParamsPost.notes = args.notes;
						ParamsPost.owner = args.owner;
						ParamsPost.workflowState = args.workflowState;
						ParamsPost.resultName = args.resultName;
						ParamsPost.buildRecordItemId = args.buildRecordItemId;
						ParamsPost.categories = args.categories;
						ParamsPost.sortableCategories= args.sortableCategories;
						// Result resolution is turned off per record here; summaries are built
						// once below, if at all.
						ParamsPost.resolveResult = false;
						ParamsPost.isWebUI = args.isWebUI;
						ParamsPost.execResultCustomAttributesJson = args.execResultCustomAttributesJson;
						ParamsPost.pointsAttemptedPercent = args.pointsAttemptedPercent;
						ParamsPost.pointsBlockedPercent = args.pointsBlockedPercent;
						ParamsPost.pointsFailedPercent = args.pointsFailedPercent;
						ParamsPost.pointsInconclusivePercent = args.pointsInconclusivePercent;
						ParamsPost.pointsPassedPercent = args.pointsPassedPercent;
						ParamsPost.pointsDeferredPercent = args.pointsDeferredPercent;
						ParamsPost.pointsPermFailedPercent = args.pointsPermFailedPercent;
						ParamsPost.channelId = args.channelId;
						postExecuteDTO(ParamsPost);

					}
					// After the loop i equals the number of records posted.
					return i;
				}

				private ParamsPostBulkChangeWorkItem args;


				@SuppressWarnings("unused")
				public ITransactionRunnable<Integer> init(ParamsPostBulkChangeWorkItem ParamsPost) {
					this.args = ParamsPost;
					return this;
				}

			}.init(params));


			// Summaries are built only when asked for and for at most 10 records; larger batches
			// return null to keep the response small.
			if (!params.resolveChangedTER || params.ewiItemIds.length > 10) {
				return null;
			} else {

				final List<ExecutionWorkItemSummaryDTO> ewis = new ArrayList<ExecutionWorkItemSummaryDTO>(params.ewiItemIds.length);

				ItemVisitor terVisitor = new ItemVisitor() {

					public void processItem(IItem item) throws TeamRepositoryException {
						ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) item;
						IExecutionResultRestService.ParamsToExecResultDTO paramResults = new IExecutionResultRestService.ParamsToExecResultDTO();
						ewis.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, paramResults));
					}
				};
				IItemHandle[] ewiHandles = new IItemHandle[params.ewiItemIds.length];
				for (int i = 0; i < params.ewiItemIds.length; i++) {
					ewiHandles[i] = ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemIds[i], null);
				}
				IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
				terVisitor.fetchAndProcess(ewiHandles, rSvc);

				return (ExecutionWorkItemSummaryDTO[]) ewis.toArray(new ExecutionWorkItemSummaryDTO[ewis.size()]);
			}

		} else {
			ITestcaseExecutionRecord[] ewis = new ITestcaseExecutionRecord[params.ewiItemIds.length];

			// The index advances only after a successful save.
			for (int i = 0; i < params.ewiItemIds.length;) {
				ParametersPostExecWorkItem ParamsPost = new ParametersPostExecWorkItem();
				ParamsPost.itemId = params.ewiItemIds[i];
				ParamsPost.ewiStateId = params.ewiStateIds[i];
				ParamsPost.projectArea = params.projectArea;
				ParamsPost.teamArea = params.teamArea;
				ParamsPost.testPhase = params.testPhase;
				ParamsPost.testConfig = params.testConfig;
				if (params.owner != null)
					ParamsPost.owner = params.owner;
				ParamsPost.weight = params.weight;
				if (RestUtils.isParameterSet(params.testPlanItemId))
					ParamsPost.testPlanItemId = params.testPlanItemId;
				ParamsPost.isBulkUpdate = true;
				ParamsPost.categories = params.categories;
				ParamsPost.sortableCategories = params.sortableCategories;
				ParamsPost.categoryTypeIds = params.categoryTypeIds;
				ParamsPost.executionPriority = params.executionPriority;
				// Estimates of -2 or lower leave the field at its default rather than copying the
				// request value.
				if (params.estimate > -2) {
					ParamsPost.estimate = params.estimate;
				}
				// Same -2 threshold as the estimate.
				if (params.timeSpent > -2) {
					ParamsPost.timeSpent = params.timeSpent;
				}
				ParamsPost.isWebUI = params.isWebUI;
				try {
					ewis[i] = postWorkItemEx(ParamsPost);
					i++;
				} catch (DuplicateResourceException e) {
					// The conflicting item is stored before the exception is rethrown; the rethrow
					// still aborts the remaining records.
					ewis[i] = (ITestcaseExecutionRecord) e.getItem();
					throw e;
				}
			}

			// This path allows summaries for up to 1000 records, unlike the 10-record limit on the
			// result path.
			if (!params.resolveChangedTER || params.ewiItemIds.length > 1000) {
				return null;
			} else {
				return toSummaryDTO(ewis);
			}
		}

	}

	/**
	 * Builds one defect map per record id; the result keeps the order of uuid_ewis and is empty
	 * when none are given.
	 */
	public DefectsMapDTO[] getReferencedDefectsFromMultipleEWIs(ParamsFindDuplicateDefects params) throws TeamRepositoryException {

		List<DefectsMapDTO> maps = new ArrayList<DefectsMapDTO>();
		if (RestUtils.isParameterSet(params.uuid_ewis)) {

			for (int i = 0; i < params.uuid_ewis.length; i++) {
				ParamsFindDuplicateDefects par = new ParamsFindDuplicateDefects();
				par.ewiStateId = params.ewiStateIds[i];
				par.uuid_ewi = params.uuid_ewis[i];
				par.projectArea = params.projectArea;
				par.teamArea = params.teamArea;
				maps.add(getReferencedDefects(par));
			}

		}
		return maps.toArray(new DefectsMapDTO[maps.size()]);
	}

	/**
	 * Collects the test case and the distinct scripts used by the record's results, then searches
	 * defects linked to them, split by test case and by script.
	 */
	public DefectsMapDTO getReferencedDefects(ParamsFindDuplicateDefects params) throws TeamRepositoryException {

		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);

		params.isPLEEnabledInProject = isPLEEnabledInProject(projectArea.getItemId().getUuidValue());

		ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) getStateHandle(ITestcaseExecutionRecord.ITEM_TYPE, params.uuid_ewi, params.ewiStateId);
		final ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) getItemService().fetchState(ewiHandle, ITestcaseExecutionRecord.TESTCASE_AND_SCRIPT_PROFILE);

		IExecutionResultService erService = (IExecutionResultService) getService(IExecutionResultService.class);
		IExecutionResultHandle [] erhs = erService.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) ewi.getItemHandle(),
				true, projectArea);

		Set<IItemHandle> references = new HashSet<IItemHandle>();
		for (IExecutionResultHandle resultHandle : erhs) {
			IExecutionResult er = (IExecutionResult) getItemService().fetchItem(resultHandle, IExecutionResult.SCRIPT_PROFILE);
			IVersionedExecutionScriptHandle scriptHandle = er.getVScript();
			if (scriptHandle != null) {
				IVersionedExecutionScriptHandle script = null;
				// A script handle already collected by findIn is skipped, so each script is
				// searched once even when many results share it.
				if (references.size() > 0) {
					IItemHandle[] _references = references.toArray(new IItemHandle[references.size()]);
					script = (IVersionedExecutionScriptHandle) findIn(_references, scriptHandle);
				}
				if (script == null) {
					references.add(scriptHandle);
				}
			}
		}
		// The test case is added after the scripts so it is always among the searched references.
		references.add(ewi.getTestCase());

		IItemHandle[] itemHandles = references.toArray(new IItemHandle[references.size()]);
		Map<ITestcaseExecutionRecord, IItemHandle[]> searchReferences = new HashMap<ITestcaseExecutionRecord, IItemHandle[]>();
		searchReferences.put(ewi, itemHandles);

		ITestcaseExecutionRecordService.ParamsSearchRelatedDefects paramsSearchRelatedDefects = new ITestcaseExecutionRecordService.ParamsSearchRelatedDefects();
		paramsSearchRelatedDefects.projectArea = projectArea;
		paramsSearchRelatedDefects.includeArchived = false;
		paramsSearchRelatedDefects.searchReferences = searchReferences;
		paramsSearchRelatedDefects.gcConfigValue = params.gcConfigValue;
		paramsSearchRelatedDefects.isPLEEnabledInProject = params.isPLEEnabledInProject;

		Map<ITestcaseExecutionRecord, Map<String, List<IReference>>> searchRelatedDefects = getTestcaseExecutionRecordService().searchRelatedDefects(paramsSearchRelatedDefects);
		Map<String, List<IReference>> defects = searchRelatedDefects.get(ewi);

		DefectsMapDTO defectMapDTO = RestFactory.eINSTANCE.createDefectsMapDTO();

		// The search result is read by the keys "testCase" and "testScript"; a missing key yields
		// null, which updateDefectsMapDTO ignores.
		List<IReference> defectRefs = defects.get("testCase"); //$NON-NLS-1$
		updateDefectsMapDTO(defectMapDTO, defectRefs, "testCase", paramsSearchRelatedDefects); //$NON-NLS-1$

		List<IReference> defectScriptRefs = defects.get("testScript"); //$NON-NLS-1$
		updateDefectsMapDTO(defectMapDTO, defectScriptRefs, "testScript", paramsSearchRelatedDefects); //$NON-NLS-1$

		defectMapDTO.setEsiItemId(ewi.getItemId().getUuidValue());
		defectMapDTO.setEwiId(ewi.getId());

		return defectMapDTO;
	}

	/**
     * Adds the work item defects among the given references to the list of the given type.
     */
    private void updateDefectsMapDTO(DefectsMapDTO defectMapDTO, List<IReference> defectRefs, String type,
            ITestcaseExecutionRecordService.ParamsSearchRelatedDefects params) throws TeamRepositoryException {
        // Null means no defects of this type were found; only references to work items are kept,
        // other link targets are dropped.
        if (defectRefs != null) {
			for (IReference ref : defectRefs) {
				if (ref.isItemReference()) {
					IItemHandle itemHandle = ((IItemReference) ref).getReferencedItem();
					if (itemHandle instanceof IWorkItemHandle) {
						TestArtifactWorkItemDTO defectDTO = toWorkItemDTO((IWorkItemHandle) itemHandle);
						if (type.equals("testCase")) { //$NON-NLS-1$
							defectMapDTO.getDefectsByTestCase().add(defectDTO);
						} else if (type.equals("testScript")) { //$NON-NLS-1$
							defectMapDTO.getDefectsByTestScript().add(defectDTO);
						}
					}
				}
			}
		}
    }

	/**
	 * Returns the four execution constraint flags for a project; each key is always present and
	 * defaults to false when no option or no value is stored.
	 */
	public Map<String, Boolean> getExecutionPreferences(final String projectArea) throws TeamRepositoryException {
		IOptionRestService optSvc = (IOptionRestService) getService(IOptionRestService.class);
		IOptionRestService.GetOptionParameters optParams = new IOptionRestService.GetOptionParameters();
		optParams.category = "EXECUTION_SYSTEM_CONSTRAINTS"; //$NON-NLS-1$
		// Without a project area id the option lookup uses no project id.
		if (RestUtils.isParameterSet(projectArea))
			optParams.projectAreaItemId = UUID.valueOf(projectArea);
		Map<String, Boolean> preferences = new HashMap<String, Boolean>();
		Boolean buildStatus = false;
		Boolean blockOnPlanitems = false;
		Boolean blockOnDefects = false;
		Boolean assignOwner = false;
		preferences.put("buildStatus", buildStatus); //$NON-NLS-1$
		preferences.put("blockOnPlanitems", blockOnPlanitems); //$NON-NLS-1$
		// The defect blocking flag is stored and returned under the key "wiStatus".
		preferences.put("wiStatus", blockOnDefects); //$NON-NLS-1$
		preferences.put("assignOwner", assignOwner); //$NON-NLS-1$

		IOption opt = optSvc.getProjectOption(optParams);
		String jsonPrefValue = null;
		if (opt != null) {
			jsonPrefValue = opt.getValue();
			if (jsonPrefValue != null && jsonPrefValue.length() > 0) {
				JSONObject prefJSONArray = JSONUtil.toJSONObject(jsonPrefValue);
				// Boolean.valueOf on the string is true only for "true" ignoring case; any other
				// value, like an absent key, gives false.
				buildStatus = prefJSONArray.get("buildStatus") == null ? false : Boolean.valueOf(prefJSONArray.get("buildStatus").toString());
				blockOnPlanitems = prefJSONArray.get("blockOnPlanitems") == null ? false : Boolean.valueOf(prefJSONArray.get("blockOnPlanitems").toString());
				blockOnDefects = prefJSONArray.get("wiStatus") == null ? false : Boolean.valueOf(prefJSONArray.get("wiStatus").toString());
				assignOwner = prefJSONArray.get("assignOwner") == null ? false : Boolean.valueOf(prefJSONArray.get("assignOwner").toString());
				preferences.put("buildStatus", buildStatus); //$NON-NLS-1$
				preferences.put("blockOnPlanitems", blockOnPlanitems); //$NON-NLS-1$
				preferences.put("wiStatus", blockOnDefects); //$NON-NLS-1$
				preferences.put("assignOwner", assignOwner); //$NON-NLS-1$
			}
		}

		return preferences;
	}

	/**
	 * Counts the execution records of each given test case within one test plan; the count is
	 * returned in the DTO weight field.
	 */
	public TestCaseSummaryDTO[] getTERCoverage(ParamsTERCoverage params) throws TeamRepositoryException {

        IQueryService qrySvc = (IQueryService)getService(IQueryService.class);
        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
        IDataQuery dQry = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();

        // Grouping by test case id yields one row per test case: column 0 is its id, column 1 the
        // count.
        dQry.distinct();
        dQry.select(new ISelectionElement[] {model.testCase().itemId(), dQry.count(model.itemId())});
        dQry.groupBy(model.testCase().itemId());

        IPredicate p = CommonUtils.getBoundInListUUIDPredicate(model.testCase().itemId(), params.testCaseItemIds,
        		queryParams, dQry);
        p = p._and(model.testPlan().itemId()._eq(dQry.newUUIDArg()));
        queryParams.add(params.testPlanItemId);
        // Archived records and snapshot clones are excluded unless the caller is reading a
        // snapshot.
        if(!params.isSnapshot)
            p = p._and(model.archived()._isFalse())._and(model.clonedForSnapshot()._isFalse());
        dQry.filter(p);

        // Rows come in pages of 512; the loop follows page tokens until no page remains, so test
        // cases with no records produce no DTO.
        IDataQueryPage dPage = qrySvc.queryData(dQry, queryParams.toArray(), 512);
        List<TestCaseSummaryDTO> dtos = new ArrayList<TestCaseSummaryDTO>();
        while (true){
        	for (int i=0; i<dPage.getSize(); i++){
	            IDataRow row = dPage.getRow(i);
	            UUID uuid = row.getUUID(0);
	            int terCount = row.getInt(1);
	            // create dto
	            TestCaseSummaryDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseSummaryDTO();
	            dto.setVersionableItemId(uuid.getUuidValue());
	            dto.setWeight(terCount);
	            dtos.add(dto);
        	}
        	if (dPage.hasNext()) {
        		dPage = (IDataQueryPage)qrySvc.fetchPage(dPage.getToken(), (dPage.getNextStartPosition()), 512);
        	} else {
        		break;
        	}
        }
        return dtos.toArray(new TestCaseSummaryDTO[dtos.size()]);
    }
}
