package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.repo.TeamAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * REST service for execution result groups: builds search predicates from paging parameters,
 * converts search hits to summary DTOs, and applies bulk changes to a set of result groups inside
 * one transaction.
 */
public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon
        implements IExecutionResultGroupRestService {

    /**
     * Turns the request's paging and filter parameters into a query predicate; every filter left
     * unset is passed on as null, an empty array or -1 so the result group service can skip it.
     */
    public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

        // A process area is required because the project area handle and the team area handles
        // below are both derived from it.
        if (!RestUtils.isParameterSet(pagingParams.processArea)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3")); //$NON-NLS-1$
        }

        IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);

        IProcessAreaHandle teamAreas[] = getTeamAreasProcessHandles(pagingParams.teamAreas, pagingParams.processArea);

        String name = null;
        if (RestUtils.isParameterSet(pagingParams.name)) {
            name = pagingParams.name;
        }

        String locked = null;
        if (RestUtils.isParameterSet(pagingParams.locked)) {
            locked = pagingParams.locked;
        }

        UUID ownerUUIDs[] = parseContributorsUUID(pagingParams.ownerUUIDs);

        UUID originatorUUIDs[] = parseContributorsUUID(pagingParams.originatorUUIDs);

        String[] categories = RestUtils.removeEmptyElements(pagingParams.categories);

        String[] stateIds = RestUtils.removeEmptyElements(pagingParams.stateIds);

        String[] documentStateIds = RestUtils.removeEmptyElements(pagingParams.documentStateIds);

        String rollupResult = null;
        if (RestUtils.isParameterSet(pagingParams.rollupResult)) {
            rollupResult = pagingParams.rollupResult;
        }

        String[] types = RestUtils.removeEmptyElements(pagingParams.types);
        int typeEnumSize = ExecutionType.values().length;
        List<ExecutionType> exeTypes = new ArrayList<ExecutionType>(typeEnumSize);
        // When every type is requested, or no type is given, the full enum list is used. Each type
        // name is upper-cased with Locale.ROOT so enum lookup does not depend on the server
        // locale; a name that matches no constant makes valueOf throw IllegalArgumentException.
        if (types != null && types.length != typeEnumSize) {
            for (int i = 0; i < types.length; i++) {
                ExecutionType consoleType = ExecutionType.valueOf(types[i].toUpperCase(Locale.ROOT));
                exeTypes.add(consoleType);
            }
        } else {
            // Arrays.asList returns a fixed-size list, so exeTypes must not be added to after this
            // branch.
            exeTypes = Arrays.asList(ExecutionType.values());
        }

        Long startFrom = pagingParams.startFrom;
        Long startTo = pagingParams.startTo;
        // The start range is only checked when both ends are given; an open-ended range is
        // accepted as is.
        if (startFrom != null && startTo != null) {
            if (startTo.compareTo(startFrom) < 0) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
            }
        }

        String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);

        Boolean isCompleted = pagingParams.isCompleted;
        Long completedFrom = pagingParams.completedFrom;
        Long completedTo = pagingParams.completedTo;

        Long modifiedFrom = pagingParams.modifiedFrom;
        Long modifiedTo = pagingParams.modifiedTo;
        String modifiedBy = pagingParams.modifiedBy;

        // The completed range is validated only when the completed filter is explicitly TRUE; with
        // null or FALSE an inverted completedFrom/completedTo pair passes through unchecked.
        if (Boolean.TRUE.equals(isCompleted)) {
            if (completedFrom != null && completedTo != null) {
                if (completedTo.compareTo(completedFrom) < 0) {
                    throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
                }
            }
        }

        String testSuiteName = null;
        if (RestUtils.isParameterSet(pagingParams.testSuiteName)) {
            testSuiteName = pagingParams.testSuiteName;
        }

        UUID[] vTestSuiteUUIDs = null;
        // Blank or null suite ids are skipped and the rest are trimmed; a non-null but all-blank
        // input yields an empty array rather than null.
        if (pagingParams.vTestSuiteUUIDs != null) {
            ArrayList<UUID> testSuiteIdList = new ArrayList<UUID>(pagingParams.vTestSuiteUUIDs.length);
            for (String vSuiteItemId : pagingParams.vTestSuiteUUIDs) {
                if (vSuiteItemId != null && vSuiteItemId.trim().length() > 0) {
                    UUID vTestSuiteUUID = UUID.valueOf(vSuiteItemId.trim());
                    testSuiteIdList.add(vTestSuiteUUID);
                }
            }
            vTestSuiteUUIDs = (UUID[]) testSuiteIdList.toArray(new UUID[testSuiteIdList.size()]);
        }

        String testPlanName = null;
        if (RestUtils.isParameterSet(pagingParams.testPlanName)) {
            testPlanName = pagingParams.testPlanName;
        }
        String buildRecordNameText = null;
        if (RestUtils.isParameterSet(pagingParams.buildRecordNameText)) {
            buildRecordNameText = pagingParams.buildRecordNameText;
        }
        String buildRecordNameComparator = null;
        if (RestUtils.isParameterSet(pagingParams.buildRecordNameComparator)) {
            buildRecordNameComparator = pagingParams.buildRecordNameComparator;
        }

        // Derived from the test plan name filter, so it is computed only after testPlanName is
        // resolved.
        boolean includeUnassignedTestPlan = RestUtils.isUnassignedValue(testPlanName, false);
        String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);

        String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator
                : null;
        // -1 marks "no weight filter". The value is trimmed before parsing, and a non-numeric
        // value makes Integer.parseInt throw NumberFormatException.
        int weightValue = RestUtils.isParameterSet(pagingParams.weightValue)
                ? Integer.parseInt(pagingParams.weightValue.trim())
                : -1;

        String[] testSuiteAtExecutionDocumentStateIds = RestUtils
                .removeEmptyElements(pagingParams.testSuiteAtExecutionDocumentStateIds);
        String[] testPlanAtExecutionDocumentStateIds = RestUtils
                .removeEmptyElements(pagingParams.testPlanAtExecutionDocumentStateIds);

        String defects = null;
        if (RestUtils.isParameterSet(pagingParams.defects)) {
            defects = pagingParams.defects;
        }

        // The script step count filters follow the same convention as weight: -1 means unset, and
        // each value is paired with its own comparator from pagingParams when passed on below.
        int scriptStepCountValue = RestUtils.isParameterSet(pagingParams.scriptStepCountValue)
                ? Integer.parseInt(pagingParams.scriptStepCountValue.trim())
                : -1;

        int scriptStepCountPassedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPassedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountPassedValue.trim())
                : -1;

        int scriptStepCountFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountFailedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountFailedValue.trim())
                : -1;

        int scriptStepCountBlockedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountBlockedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountBlockedValue.trim())
                : -1;

        int scriptStepCountInconclusiveValue = RestUtils.isParameterSet(pagingParams.scriptStepCountInconclusiveValue)
                ? Integer.parseInt(pagingParams.scriptStepCountInconclusiveValue.trim())
                : -1;

        int scriptStepCountDeferredValue = RestUtils.isParameterSet(pagingParams.scriptStepCountDeferredValue)
                ? Integer.parseInt(pagingParams.scriptStepCountDeferredValue.trim())
                : -1;

        int scriptStepCountPermFailedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountPermFailedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountPermFailedValue.trim())
                : -1;

        int scriptStepCountAttemptedValue = RestUtils.isParameterSet(pagingParams.scriptStepCountAttemptedValue)
                ? Integer.parseInt(pagingParams.scriptStepCountAttemptedValue.trim())
                : -1;

        IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(
                IExecutionResultGroupService.class);
        // Arguments are positional, so their order must match the service signature exactly;
        // swapping two of the same type, for example startFrom and startTo, would compile and
        // silently change the filter.
        return ergSvc.getExecutionResultGroupFilterPredicate(searchQuery, queryParamList, paHandle, teamAreas,
                pagingParams.includeArchived, pagingParams.isArchived, pagingParams.isPurged, pagingParams.id, name,
                ownerUUIDs, originatorUUIDs, categories, stateIds, testSuiteName, vTestSuiteUUIDs, testPlanName,
                vTestPlanUUIDs, includeUnassignedTestPlan, pagingParams.testPhases, buildRecordNameText,
                buildRecordNameComparator, startFrom, startTo, pagingParams.isCurrent, isCompleted, completedFrom,
                completedTo, modifiedFrom, modifiedTo, modifiedBy, documentStateIds, weightComparator, weightValue,
                new ParamsCustomAttributes(pagingParams), channelIds, testSuiteAtExecutionDocumentStateIds,
                testPlanAtExecutionDocumentStateIds, pagingParams.tserItemId, pagingParams.approval, locked, defects,
                rollupResult,
                scriptStepCountValue, pagingParams.scriptStepCountComparator, scriptStepCountPassedValue,
                pagingParams.scriptStepCountPassedComparator, scriptStepCountFailedValue,
                pagingParams.scriptStepCountFailedComparator, scriptStepCountBlockedValue,
                pagingParams.scriptStepCountBlockedComparator, scriptStepCountInconclusiveValue,
                pagingParams.scriptStepCountInconclusiveComparator, scriptStepCountDeferredValue,
                pagingParams.scriptStepCountDeferredComparator, scriptStepCountPermFailedValue,
                pagingParams.scriptStepCountPermFailedComparator, scriptStepCountAttemptedValue,
                pagingParams.scriptStepCountAttemptedComparator

        );
    }

    /**
     * Converts search hits to summary DTOs; test case counts are always included, and the other
     * options come from pagingParams when it is present.
     */
    public List<?> toSearchResultsDTO(List<IItemHandle> results,
            IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

        ToDTOParams params = new ToDTOParams();
        params.includeTestCaseCounts = true;

        if (pagingParams != null) {
            params.gcConfigValue = pagingParams.gcConfigValue;
            params.isPLEMultiStreamEnabledInProject = isPLEMultiStreamEnabledInProject(pagingParams.processArea);
            params.processArea = pagingParams.processArea;
            params.resolveDefects = pagingParams.resolveDefects;
            params.resolveLinkedFiles = pagingParams.resolveLinkedFiles;
            params.resolveCategories = pagingParams.resolveCategories;
            params.includeCustomAttributes = pagingParams.resolveCustomAttributes;
            params.isWebUI = pagingParams.isWebUI;
        }

        // for traceability view we need to resolve the defects!
        if (pagingParams != null && pagingParams.traceabilityViewType) {
            params.resolveDefects = true;
            if (pagingParams.isWebUI) {
                // limit how many defects are resolved for web clients
                params.resolveDefectsLimit = 20;
            }
        }
        // The print command flag is copied last; it does not depend on the traceability settings
        // above.
        if (pagingParams != null) {
            params.isPrintCmd = pagingParams.isPrintCmd;
        }

        // The handles are cast to result groups through toArray, so every element in results must
        // be an IExecutionResultGroup or an ArrayStoreException is thrown.
        return Arrays.asList(toSummaryDTO(results.toArray(new IExecutionResultGroup[results.size()]), params));
    }

    /**
     * Applies the same field changes to every result group in params.resultIds within a single
     * transaction. Each save goes through the process advisor, so a rejected operation aborts the
     * whole bulk change.
     */
    @Override
    public ExecutionResultGroupSummaryDTO[] postBulkChangeExecutionResultGroupSummaryDTO(
            final ParamsPostBulkChangeExecResultGroup params) throws TeamRepositoryException {

        if (!RestUtils.isParameterSet(params.projectArea)) {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided")); //$NON-NLS-1$
        }

        final IColumnMappingService columnMapper = (IColumnMappingService) getService(IColumnMappingService.class);

        ITransactionService txnSvc = (ITransactionService) getService(ITransactionService.class);
        final IExecutionResultGroupService ExecutionResultGroupSvc = getExecutionResultGroupService();
        // The loop runs inside one transaction, so an exception for any one item propagates out of
        // run and none of the results are returned.
        IExecutionResultGroup[] results = txnSvc.runInTransaction(false,
                new ITransactionRunnable<IExecutionResultGroup[]>() {
                    @Override
                    public IExecutionResultGroup[] run() throws TeamRepositoryException {

                        List<IExecutionResultGroup> lstExecResult = new ArrayList<IExecutionResultGroup>();
                        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(
                                IRepositoryItemService.class);
                        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(
                                IInternalOslcService.class);
                        ILinkService linkService = (ILinkService) getService(ILinkService.class);
                        IBuildDefinitionService buildDefSvc = (IBuildDefinitionService) getService(
                                IBuildDefinitionService.class);
                        IAuditEventService auditService = (IAuditEventService) getService(IAuditEventService.class);
                        IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(
                                IExecutionResultStateService.class);

                        IProcessAreaHandle teamAreaHandle = getTeamAreaProcessHandleOrUnassigned(params.teamArea,
                                params.projectArea);

                        // When a target team area is given, it is used as the process area for
                        // every item; otherwise each item's own process area is read below.
                        IProcessArea processArea = teamAreaHandle != null
                                ? TeamAreaRepository.make(getItemService()).read(teamAreaHandle, new String[0])
                                : null;

                        for (UUID resultId : params.resultIds) {
                            IExecutionResultGroupHandle handle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE
                                    .createItemHandle(resultId, null);
                            if (handle == null) {
                                throw new ItemNotFoundException(
                                        Messages.getClientString("Execution_Internal_Error")); //$NON-NLS-1$
                            }

                            IExecutionResultGroup executionResultGroup = (IExecutionResultGroup) ((IRepositoryItemService) getService(
                                    IRepositoryItemService.class)).fetchItem(handle, null);
                            // Changes are made on a working copy; the fetched item itself is left
                            // untouched.
                            executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();

                            final List<String> actions = new ArrayList<String>();
                            final List<String> secondaryActions = new ArrayList<String>();
                            final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();

                            // With no target team area, processArea is set from the first item's
                            // own area and then kept for the remaining items, since it is not
                            // reset inside the loop.
                            if (processArea == null) {
                                processArea = ProcessAreaRepository.make(getItemService()).read(
                                        executionResultGroup.getProcessArea(),
                                        new String[] { ProcessAreas.Properties.projectArea() });
                            }

                            IProjectAreaHandle projectArea = processArea.getProjectArea();

                            // The lock check runs before any change is staged, so a locked item
                            // fails before its advisor runs.
                            assertArtifactLock(projectArea, executionResultGroup, params.state,
                                    params.isWorkflowStateOnlyModified);

                            IServerProcess serverProcess = ((IProcessServerService) getService(
                                    IProcessServerService.class)).getServerProcess(processArea);
                            final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>(
                                    executionResultGroup);

                            actions.add("edit"); //$NON-NLS-1$

                            // When the operation's process area differs from the item's current
                            // one, the current area is also asked to approve the edit as a
                            // secondary area.
                            if (!RestUtils.sameUUID(processArea.getItemId(),
                                    executionResultGroup.getProcessArea().getItemId())) {
                                secondaryActions.add("edit"); //$NON-NLS-1$
                                secondaryAreas.add(ProcessAreaRepository.make(getItemService())
                                        .read(executionResultGroup.getProcessArea(), new String[0]));
                            }

                            // fix up the working copy with the correct initial state if the
                            // state currently being saved is invalid

                            fixupInvalidState(executionResultGroup, projectArea,
                                    IWorkflowService.WorkflowType.TESTSUITERESULT.name());

                            // Computed after fixupInvalidState so the transition is searched from
                            // a valid starting state.
                            String workflowAction = findWorkflowAction(projectArea, executionResultGroup,
                                    params.workflowState, IWorkflowService.WorkflowType.TESTSUITERESULT);
                            if (workflowAction != null) {
                                actions.add(IWorkflowService.WorkflowType.TESTSUITERESULT.actionPath(workflowAction));
                                saveParams.addAttribute("workflowAction", workflowAction); //$NON-NLS-1$
                            }

                            // The state recorded here is the state before the change, since
                            // setState runs later inside the operation.
                            saveParams.addAttribute("state", //$NON-NLS-1$
                                    executionResultGroup.getWorkflowState());
                            saveParams.addAttribute("workflowType", //$NON-NLS-1$
                                    IWorkflowService.WorkflowType.TESTSUITERESULT.name());
                            // Marks the save as part of a bulk change for the advisors that read
                            // these parameters.
                            saveParams.setBulkChange(true);

                            try {
                                serverProcess.adviseAndExecute(new AdvisableOperation(
                                        "com.ibm.rqm.execution.testsuitelog.save", saveParams, //$NON-NLS-1$
                                        processArea) {
                                    @Override
                                    public IOperationReport run(IBehaviorConfiguration configuration,
                                            IProgressMonitor monitor) throws TeamRepositoryException {

                                        IExecutionResultGroup erg = saveParams.getItem();
                                        // Moving the item to the target team area happens inside
                                        // the advised operation, after the advisors have checked
                                        // the edit.
                                        if (teamAreaHandle != null) {
                                            erg.setProcessArea(teamAreaHandle);
                                        }

                                        if (params.categories != null && params.categoryTypeIds != null) {
                                            columnMapper.updateCategoriesCollection(erg,
                                                    IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP, projectArea,
                                                    params.categoryTypeIds, params.categories,
                                                    params.sortableCategories);
                                        }

                                        if (params.customAttributesJson != null) {
                                            updateCustomAttributes(erg, params.customAttributesJson);
                                        }

                                        // Process BuildRecord update/removal

                                        if (RestUtils.isParameterSet(params.buildRecordItemId)) {
                                            IBuildRecordHandle buildRecordH = (IBuildRecordHandle) IBuildRecord.ITEM_TYPE
                                                    .createItemHandle(params.buildRecordItemId, null);
                                            ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, itemSvc,
                                                    buildRecordH, erg, auditService, internalOslcSvc, linkService,
                                                    buildDefSvc, true);
                                            if (params.updateBuildInfoInER) {
                                                updateBuildRecordInER(erg, buildRecordH);
                                            }
                                        } else if (params.removeBuildLink) {
                                            ExecutionBuildInfoUtil.setExecutionResultGroupBuildRecordURILink(projectArea, itemSvc, null, erg,
                                                    auditService, internalOslcSvc, linkService, buildDefSvc, true);
                                            if (params.updateBuildInfoInER) {
                                                updateBuildRecordInER(erg, null);
                                            }
                                        }

                                        // The auto-lock decision reads the current workflow state
                                        // before setState changes it below, so this call must stay
                                        // ahead of setState.
                                        autoLockIfNecessary(this.getProcessArea(), erg, erg.getWorkflowState(),
                                                params.workflowState,
                                                ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());

                                        if (RestUtils.isParameterSet(params.workflowState)) {
                                            setState(projectArea, erg, params.workflowState,
                                                    IWorkflowService.WorkflowType.TESTSUITERESULT, params.isWebUI);
                                        }

                                        if (RestUtils.isParameterSet(params.weight)) {

                                            // Weight changes affect the rolled-up points and end
                                            // time, so the rollup is recomputed right after the
                                            // new weight is set.
                                            erg.setWeight(params.weight);

                                            // no separate save here; the erg is saved below.
                                            ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(itemSvc,
                                                    resultStateSvc, erg, true, false);
                                        }

                                        if (RestUtils.isParameterSet(params.ownerId)) {
                                            erg.setOwner((IContributorHandle) getItemHandle(IContributor.ITEM_TYPE,
                                                    params.ownerId));
                                        }

                                        if (RestUtils.isParameterSet(params.state)) {
                                            erg.setState(params.state);
                                        }

                                        // A stale-data conflict is handed to
                                        // processStaleDataException and the item is not added to
                                        // the returned list; whether the bulk change stops then
                                        // depends on that method.
                                        try {
                                            erg = ExecutionResultGroupSvc.save(erg);
                                            lstExecResult.add(erg);
                                        } catch (StaleDataException e) {
                                            processStaleDataException(erg, e);
                                        }

                                        // The operation report is not used; results are collected
                                        // in lstExecResult instead.
                                        return null;
                                    }

                                    @Override
                                    public String[] getActions() throws TeamRepositoryException {
                                        return actions.toArray(new String[actions.size()]);
                                    }

                                    @Override
                                    public String[] getSecondaryActions(IProcessArea secondaryArea)
                                            throws TeamRepositoryException {
                                        return secondaryActions.toArray(new String[secondaryActions.size()]);
                                    }

                                    @Override
                                    public IProcessArea[] getSecondaryProcessAreas() {
                                        return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
                                    }

                                });
                            } catch (TeamOperationCanceledException e) {
                                IOperationReport report = e.getReport();
                                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                                throw new TeamRepositoryException(message, e);
                            }
                        }
                        return lstExecResult.toArray(new IExecutionResultGroup[lstExecResult.size()]);
                    }
                });
        // Only successfully saved groups are converted, in the order of params.resultIds.
        return toSummaryDTO(results, params);
    }
}
