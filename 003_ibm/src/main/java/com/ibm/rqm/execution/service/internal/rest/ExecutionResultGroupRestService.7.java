package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ISuiteLogsArchivedEventHandler;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.AdapterRequestDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.common.web.rest.dto.TestExecutionSuiteElementSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.TestSuiteLogsArchivedRegistry;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.internal.registry.AdapterRequestStateTypeRegistry;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExecutionResultGroupRestService
        extends
            ExecutionArtifactRestCommon
        implements
            IExecutionResultGroupRestService {

    /**
     * Builds the summary DTO for one suite element. Each params.include* flag adds one group of
     * data and the fetches it needs, so clearing flags keeps repository reads to a minimum.
     * Adapter id and index are always set.
     */
    private TestExecutionSuiteElementSummaryDTO testExecutionSuiteElementToDTO(
                                                                               ITestExecutionSuiteElement testSuiteElement,
                                                                               ToDTOParams params)
            throws TeamRepositoryException {
        TestExecutionSuiteElementSummaryDTO elementDTO = RestFactory.eINSTANCE
                .createTestExecutionSuiteElementSummaryDTO();

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        elementDTO.setAdapterId(testSuiteElement.getAdapterId());
        elementDTO.setIndex(testSuiteElement.getIndex());

        /*
         * A suite element is not guaranteed to have an associated execution
         * record. Therefore if no record, no attempt to retrieve additional data.
         */
        IExecutionRecordHandle eRecordH = testSuiteElement.getExecutionRecord();
        if (eRecordH != null) {
            String[] terProfile = null;
            // Any flag that reads beyond the basic record fields needs the full record. Otherwise
            // only id, name, archived and weight are fetched; the other setters below are skipped
            // when their flags are off.
            if (params.includeConfiguration || params.includeTestcase
                    || params.includeTestPhase || params.includeTestPlan
                    || params.includeTestScript) {
                terProfile = IRepositoryItemService.COMPLETE;
            } else {
                /*
                 * Only the few properties needed for the summary are fetched.
                 */
                terProfile = new String[]{
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Id()
                                .getName(),
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Name()
                                .getName(),
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Archived()
                                .getName(),
                        ExecutionPackage.eINSTANCE.getExecutionRecord_Weight()
                                .getName() };
            }
            ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) ((IRepositoryItemService) getService(
                    IRepositoryItemService.class)).fetchItem(eRecordH,
                            terProfile);

            elementDTO.setEwiId(ewi.getId());
            elementDTO.setEwiitemId(ewi.getItemId().getUuidValue());
            elementDTO.setEwiName(ewi.getName());
            elementDTO.setEwiIsArchived(ewi.isArchived());
            elementDTO.setEwiStateId(CommonUtils.resolveStateIdValue(ewi, rSvc));
            elementDTO.setEwiWeight(ewi.getWeight());

            IVersionedTestPlanHandle versionableTestPlanHandle = ewi
                    .getTestPlan();
            IVersionedTestPlan versionableTestPlan = null;
            // The versioned plan is kept in versionableTestPlan for the phase name lookup below.
            // When includeTestPlan is off, that lookup receives null.
            if (params.includeTestPlan && versionableTestPlanHandle != null) {
                versionableTestPlan = (IVersionedTestPlan) rSvc.fetchItem(
                        versionableTestPlanHandle,
                        IRepositoryItemService.COMPLETE);
                ITestPlanHandle testPlanHandle = versionableTestPlan
                        .getTestPlan();
                ITestPlan testPlan = (ITestPlan) rSvc.fetchItem(testPlanHandle,
                        IRepositoryItemService.COMPLETE);
                elementDTO.setEwiPlanId(testPlan.getId());
                elementDTO.setEwiPlanName(testPlan.getName());
                elementDTO.setEwiPlanVersionableItemId(
                        versionableTestPlanHandle.getItemId().getUuidValue());
            }

            ITestPhaseHandle testPhaseHandle = ewi.getPhase();
            // A phase handle can point at an item that no longer exists, so existence is checked
            // before resolving it, to avoid a fetch failure.
            if (params.includeTestPhase && testPhaseHandle != null
                    && rSvc.itemExists(testPhaseHandle)) {
                ITestPhase testPhase = ExecutionRestServiceUtil
                        .getTestPhaseStateIfNecessary(ewi, rSvc);
                ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(
                        ISnapshotMapService.class);
                elementDTO.setEwiPhaseName(TestPhaseUtil.getTestPhaseName(rSvc,
                        snapshotMapSvc, versionableTestPlan, testPhase));
                elementDTO.setEwiPhaseItemId(
                        testPhase.getItemId().getUuidValue());
            }

            IVersionedExecutionScriptHandle defaultScriptHandle = ewi
                    .getVDefaultScript();
            // This is the record's default script. The element's own resolved script is handled
            // separately after this block and fills different DTO fields.
            if (params.includeTestScript && defaultScriptHandle != null) {
                IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
                        IExecutionScriptService.class);
                IVersionedExecutionScript defaultScript = (IVersionedExecutionScript) rSvc
                        .fetchItem(defaultScriptHandle, null);
                IExecutionScript script = scriptSvc
                        .getExecutionScript(defaultScript);
                elementDTO.setEwiDefaultScriptId(script.getId());
                elementDTO.setEwiDefaultScriptName(script.getName());
                elementDTO.setEwiDefaultScriptItemId(
                        defaultScript.getItemId().getUuidValue());
                elementDTO.setEwiDefaultScriptStateId(
                        CommonUtils.resolveStateIdValue(script, rSvc));

                SimpleExtensionType type = scriptSvc
                        .getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
                elementDTO.setEwiDefaultScriptTypeId(type.getId());
            }

            if (params.includeTestcase) {
                IVersionedTestCaseHandle versioneableTestCaseHandle = ewi
                        .getTestCase();
                IVersionedTestCase versionedTestCase = (IVersionedTestCase) rSvc
                        .fetchItem(versioneableTestCaseHandle, null);
                ITestCaseRestService.ParamsToTestCaseDTO dtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
                dtoParam.processArea = params.processArea;
                // A full test case is resolved only when includeFullTestcase is set; otherwise the
                // minimal form is used. Flattening turns on minimal script resolution.
                dtoParam.resolveMinimalTestCase = !params.includeFullTestcase;
                dtoParam.resolveMinimalTestScript = params.includeFlattenedTestCase;

                TestCaseDTO[] tcDTOs = ((ITestCaseRestService) getService(
                        ITestCaseRestService.class)).toTestCasesDTO(
                                new IVersionedTestCase[]{versionedTestCase},
                                dtoParam);
                // The rest service may return no DTO for the case, and then the test case is left
                // unset.
                if (tcDTOs.length > 0) {
                    TestCaseDTO tc = tcDTOs[0];
                    elementDTO.setTestCase(tc);
                }
            }

            AssetConfigurationHandle configH = ewi.getConfiguration();
            if (params.includeConfiguration && configH != null) {
                elementDTO.setEwiConfigurationItemId(
                        configH.getItemId().getUuidValue());
                elementDTO.setEwiConfigurationName(
                        ExecutionRestServiceUtil.getConfigurationName(rSvc,
                                configH));
            }

        }

        /* fetch resolved versioneable script, if it has one */
        IVersionedExecutionScriptHandle scriptHandle = testSuiteElement
                .getVScript();
        // The element's own resolved versioned script, which is independent of whether an
        // execution record exists.
        if (params.includeTestScript && scriptHandle != null) {
            IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(
                    IExecutionScriptService.class);
            IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc
                    .fetchItem(scriptHandle, null);
            IExecutionScript script = scriptSvc
                    .getExecutionScript(vScript);
            elementDTO.setScriptId(script.getId());
            elementDTO.setScriptItemId(vScript.getItemId().getUuidValue());
            elementDTO.setScriptName(script.getName());
            SimpleExtensionType type = scriptSvc
                    .getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
            elementDTO.setScriptTypeId(type.getId());
            elementDTO.setScriptStateId(
                    CommonUtils.resolveStateIdValue(script, rSvc));
        }

        if (params.includeRequest
                && testSuiteElement.getRequest() != null) {
            try {
                // A request that has been removed from the repository is shown as a synthesized
                // request in the complete state with 100% progress, instead of being left out.
                boolean exist = rSvc.itemExists(testSuiteElement.getRequest());
                if (exist) {
                    IExecutionRequest request = (IExecutionRequest) rSvc
                            .fetchItem(testSuiteElement.getRequest(), null);
                    AdapterRequestDTO[] requestDTO = ((IAdapterRequestRestService) getService(
                            IAdapterRequestRestService.class))
                                    .toDTO(new IExecutionRequest[]{request},
                                            null);
                    elementDTO.setRequest(requestDTO[0]);
                } else {
                    AdapterRequestDTO requestDTO = RestFactory.eINSTANCE
                            .createAdapterRequestDTO();
                    requestDTO.setProgress(100);
                    SimpleExtensionType requestState = AdapterRequestStateTypeRegistry
                            .getInstance()
                            .getTypeById("com.ibm.rqm.executionframework.common.requeststate.complete"); //$NON-NLS-1$
                    requestDTO.setState(requestState);
                    elementDTO.setRequest(requestDTO);
                }
            } catch (ItemNotFoundException e) {
                LogUtils.error("com.ibm.rqm.execution.service", e, //$NON-NLS-1$
                        "EXEC_RESULT_GROUP_ITEM_NOT_FOUND_ERROR", //$NON-NLS-1$
                        new Object[]{e.getMessage()});
            }
        }

        if (params.includeResult && testSuiteElement
                .getTaskResult() != null) {
            IExecutionTaskResultHandle taskResultHandle = testSuiteElement
                    .getTaskResult();
            // Only test case results (IExecutionResultHandle) are converted; other task result
            // kinds leave the result unset.
            if (taskResultHandle instanceof IExecutionResultHandle) {
                IExecutionResult caseResult = (IExecutionResult) rSvc
                        .fetchItem(taskResultHandle, null);
                ExecutionResultDTO[] resultsDTO = null;
                // The full DTO is used only on request; the minimal conversion is the default.
                if (params.includeFullResult) {
                    resultsDTO = ((IExecutionResultRestService) getService(
                            IExecutionResultRestService.class)).toDTO(
                                    new IExecutionResult[]{caseResult},
                                    new IExecutionResultRestService.ParamsToExecResultDTO());
                } else {
                    resultsDTO = ((IExecutionResultRestService) getService(
                            IExecutionResultRestService.class))
                                    .toMinimalDTO(
                                            new IExecutionResult[]{caseResult});
                }
                elementDTO.setResult(resultsDTO[0]);
            }
        }
        return elementDTO;
    }

    /**
     * Archives or unarchives one or many result groups and returns how many groups actually
     * changed state. Groups already in the requested archive state are skipped and not counted. A
     * group that hits a StaleDataException is handed to processStaleDataException and is also not
     * counted. The project area parameter is required and only acts as a guard here; each group's
     * own process area drives permissions and workflow.
     */
    @Override
    public int postArchiveERG(final ParamsArchiveERG params)
            throws TeamRepositoryException {
        if (!RestUtils.isParameterSet(params.projectArea)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Execution_ProjectAreaNotProvided")); //$NON-NLS-1$
        }

        // When uuids is set, it wins over uuid_erg. If neither is set, the first branch below is
        // still taken with a single slot.
        boolean multiple = RestUtils.isParameterSet(params.uuids);
        int nUuids = multiple ? params.uuids.length : 1;
        // A one-element array rather than a plain int, because the counter is incremented inside
        // the anonymous transaction runnable, which can only capture effectively final locals.
        final int[] modifiedArray = new int[1];

        IItemHandle[] handles = new IItemHandle[nUuids];
        if (!RestUtils.isParameterSet(params.uuid_erg) || multiple) {
            // Per-item state ids are used only when there is exactly one per uuid. On any length
            // mismatch, every handle is built without a state id rather than pairing ids by
            // position.
            boolean hasStateIds = params.stateIds != null
                    && params.stateIds.length == params.uuids.length;
            for (int i = 0; i < nUuids; i++) {
                handles[i] = getItemHandle(IExecutionResultGroup.ITEM_TYPE,
                        params.uuids[i],
                        hasStateIds ? params.stateIds[i] : null);
            }
        } else {
            // Single-group form: uuid_erg with its optional stateId.
            handles[0] = getItemHandle(IExecutionResultGroup.ITEM_TYPE,
                    params.uuid_erg, params.stateId);
        }

        final IExecutionResultGroupService ergSvc = (IExecutionResultGroupService) getService(
                IExecutionResultGroupService.class);

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(
                IRepositoryItemService.class);
        ITransactionService transactionService = (ITransactionService) getService(
                ITransactionService.class);

        // Items come back in the order of the handles, so the permission check below depends on
        // that order.
        IItem[] items = fetchItemsBulk(handles);

        IProjectAreaHandle previousProjectArea = null;

        final IPermissionService permSvc = (IPermissionService) getService(
                IPermissionService.class);

        for (IItem item : items) {

            final IExecutionResultGroup erg = (IExecutionResultGroup) item;

            final IProjectAreaHandle projectAreaHandle = ProcessAreaRepository
                    .make(getItemService())
                    .readProjectAreaProperty(erg.getProcessArea());

            // Permission is checked once per run of groups in the same project area
            if ((previousProjectArea == null)
                    || !(previousProjectArea.sameItemId(projectAreaHandle))) {
                permSvc.assertPermissionProcessAreaHandle(erg.getProcessArea(),
                        "com.ibm.rqm.execution.testsuitelog.save", "archive"); //$NON-NLS-1$ //$NON-NLS-2$
            }

            // Only groups whose archived flag differs from the request open a transaction, so
            // repeating a call has no effect on groups that already match.
            if (params.archive != erg.isArchived()) {

                transactionService.runInTransaction(false,
                        new ITransactionRunnable<IExecutionResultGroup>() {

                            @Override
                            public IExecutionResultGroup run()
                                    throws TeamRepositoryException {
                                IExecutionResultGroup executionResultGroup = erg;
                                // An in-progress group has its pending requests cancelled first.
                                // Cancelling can change the stored group, so it is fetched again
                                // in full; otherwise the working copy below would be based on an
                                // outdated item and would likely fail as stale.
                                if (checkAndCancelExecution(projectAreaHandle,
                                        executionResultGroup)) {
                                    executionResultGroup = (IExecutionResultGroup) rSvc
                                            .fetchItem(executionResultGroup,
                                                    IRepositoryItemService.COMPLETE);
                                }

                                // A final copy so the advisable operation's anonymous class can
                                // capture the possibly refetched group.
                                final IExecutionResultGroup nonEditableERG = executionResultGroup;
                                try {
                                    if (params.archive) {
                                        final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<>();
                                        // The saved state must be valid in the project's test case
                                        // result workflow. If it is not, the workflow's initial
                                        // state is substituted so the process advisors see a valid
                                        // state.
                                        String state = executionResultGroup
                                                .getWorkflowState();
                                        IProcessArea processArea = ProcessAreaRepository
                                                .make(getItemService()).read(
                                                        executionResultGroup
                                                                .getProcessArea(),
                                                        new String[0]);
                                        IProjectAreaHandle projectAreaHandle = processArea
                                                .getProjectArea();
                                        if (!((IWorkflowService) getService(
                                                IWorkflowService.class))
                                                        .isValidState(
                                                                projectAreaHandle,
                                                                IWorkflowService.WorkflowType.TESTCASERESULT
                                                                        .name(),
                                                                state)) {
                                            StateInfo stateInfo = ((IWorkflowService) getService(
                                                    IWorkflowService.class))
                                                            .getInitialStateInfo(
                                                                    projectAreaHandle,
                                                                    IWorkflowService.WorkflowType.TESTCASERESULT
                                                                            .name());
                                            state = stateInfo.getId();
                                        }
                                        saveParams.addAttribute(
                                                "state", //$NON-NLS-1$
                                                state);
                                        // The workflow type passed to the advisors is the test
                                        // suite result workflow, while the state was checked
                                        // against the test case result workflow above.
                                        saveParams.addAttribute(
                                                "workflowType", //$NON-NLS-1$
                                                IWorkflowService.WorkflowType.TESTSUITERESULT
                                                        .name());
                                        // Archiving goes through the process server, so configured
                                        // preconditions for the "save" operation with action
                                        // "archive" can veto it. Unarchiving below calls the
                                        // service directly, without this advice step.
                                        IServerProcess serverProcess = ((IProcessServerService) getService(
                                                IProcessServerService.class))
                                                        .getServerProcess(
                                                                processArea);
                                        final List<String> actions = new ArrayList<String>();
                                        actions.add("archive"); //$NON-NLS-1$
                                        try {
                                            serverProcess
                                                    .adviseAndExecute(
                                                            new AdvisableOperation(
                                                                    "com.ibm.rqm.execution.testsuitelog.save", //$NON-NLS-1$
                                                                    saveParams,
                                                                    processArea) {

                                                                @Override
                                                                public IOperationReport run(
                                                                        IBehaviorConfiguration configuration,
                                                                        IProgressMonitor monitor)
                                                                        throws TeamRepositoryException {
                                                                    // Archiving works on a working copy of the group.
                                                                    // The archived group that is returned, not
                                                                    // nonEditableERG, is what the registered handlers
                                                                    // are told about.
                                                                    IExecutionResultGroup executionResultGroup = ergSvc
                                                                            .archive(
                                                                                    (IExecutionResultGroup) nonEditableERG
                                                                                            .getWorkingCopy());

                                                                    ISuiteLogsArchivedEventHandler.ParamsSingleTestSuiteLogArchived notifyParam = new ISuiteLogsArchivedEventHandler.ParamsSingleTestSuiteLogArchived();
                                                                    notifyParam.executionResultGroup = executionResultGroup;
                                                                    // This is the project area from the group's own
                                                                    // process area, shadowing the outer variable of the
                                                                    // same name; both come from the same group.
                                                                    notifyParam.projectAreaHandle = projectAreaHandle;
                                                                    TestSuiteLogsArchivedRegistry
                                                                            .getInstance()
                                                                            .notifyHandlers(
                                                                                    notifyParam);
                                                                    // No operation report is produced; when no advisor
                                                                    // objects, success is signalled by returning
                                                                    // normally.
                                                                    return null;
                                                                }

                                                                @Override
                                                                public String[] getActions()
                                                                        throws TeamRepositoryException {
                                                                    return actions.toArray(
                                                                            new String[actions
                                                                                    .size()]);
                                                                }
                                                            });
                                        } catch (
                                                TeamOperationCanceledException e) {
                                            // When an advisor vetoes the operation, its report is
                                            // turned into a readable message and rethrown as a
                                            // TeamRepositoryException. The transaction fails and
                                            // the counter is not incremented for this group.
                                            IOperationReport report = e
                                                    .getReport();
                                            String message = ProcessUtil
                                                    .getDetailedErrorMessageFromOperationReport(
                                                            report);
                                            throw new TeamRepositoryException(
                                                    message, e);
                                        }
                                    } else {
                                        executionResultGroup = ergSvc
                                                .unarchive((IExecutionResultGroup) executionResultGroup
                                                        .getWorkingCopy());
                                    }
                                    // Reached only after archive or unarchive has completed
                                    // without exceptions.
                                    modifiedArray[0]++;
                                } catch (StaleDataException e) {
                                    // A stale group is not counted. What happens next, whether an
                                    // error or a skip, is up to processStaleDataException.
                                    processStaleDataException(
                                            executionResultGroup, e);
                                }
                                return executionResultGroup;
                            }
                        });

            }
            previousProjectArea = projectAreaHandle;
        }
        return modifiedArray[0];
    }

    /*
     * Cancels the pending requests of an in-progress result group; returns
     * true if a cancellation was posted.
     */
    private boolean checkAndCancelExecution(IProjectAreaHandle projectArea,
                                            IExecutionResultGroup erg)
            throws TeamRepositoryException {
        if (!IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()
                .equals(erg.getState())) {
            return false;
        }
        // Sized to the element count, because each element holds at most one request.
        List<UUID> requests = new ArrayList<UUID>(erg.getElements().size());
        for (ITestExecutionSuiteElement elements : erg
                .getElements()) {
            IExecutionRequestHandle stepRequest = elements.getRequest();
            if (stepRequest != null) {
                requests.add(stepRequest.getItemId());
            }
        }
        if (requests.size() == 0) {
            return false;
        }
        IExecutionResultRestService resultRestSvc = (IExecutionResultRestService) getService(
                IExecutionResultRestService.class);
        ITestcaseExecutionRecordRestService.ParametersCancelExecution params = new ITestcaseExecutionRecordRestService.ParametersCancelExecution();
        // The cancel call takes the project area as a UUID string and the request item ids, not
        // handles.
        params.projectArea = projectArea.getItemId().getUuidValue();
        params.requestItemIds = requests
                .toArray(new UUID[requests.size()]);
        resultRestSvc.postCancelExecution(params);
        return true;
    }

}
