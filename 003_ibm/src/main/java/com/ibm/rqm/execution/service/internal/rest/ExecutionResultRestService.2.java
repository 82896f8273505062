package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

    @Override
    public IExecutionResult postExecutionResult(final ParamsPostExecResult params)  throws TeamRepositoryException {
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        List<String> actions = new ArrayList<String>();
        List<String> secondaryActions = new ArrayList<String>();
        List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
        SaveOperationParameters<IExecutionResult> saveParams = new SaveOperationParameters<IExecutionResult>();
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(rSvc, params);
        IProcessArea processArea = null;
        IExecutionResult executionResult = null;
        actions.add(params.newExecutionResult ? "create" : "edit"); //$NON-NLS-1$ //$NON-NLS-2$
        String terName = null;
        if (params.newExecutionResult) {
            IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
            processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
                    new String[] { ProcessAreas.Properties.projectArea() });

            ITestcaseExecutionRecord ter = ExecutionRestServiceUtil.fetchEWI(rSvc, params.ewiItemId, null);
            executionResult = (IExecutionResult) IExecutionResult.ITEM_TYPE.createItem();

            // When the given process area is not a team area, use the execution record's team area if it has one.
            if (!ProcessUtil.isTeamArea(rSvc, processAreaHandle.getItemId())) {
                terName = ter.getName();
                IProcessAreaHandle terProcessArea = ter.getProcessArea();
                if (ProcessUtil.isTeamArea(rSvc, terProcessArea.getItemId())) {
                    processAreaHandle = terProcessArea;
                    processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
                            new String[] { ProcessAreas.Properties.projectArea() });
                }
            }

            executionResult.setConfiguration(ter.getConfiguration());
            executionResult.setProcessArea(processAreaHandle);

        } else {
            if (params.resultItemId != null) {
                IExecutionResultHandle resultHande = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE
                        .createItemHandle(params.resultItemId, params.resultStateId);
                executionResult = (IExecutionResult) rSvc.fetchItem(resultHande, null);
            } else if (params.id != null) {
                executionResult = getExecutionResultService().findExecutionResultWithId(params.id, params.includeArchived, projectArea);
            } else if (params.externalId != null) {
                executionResult = getExecutionResultService().findExecutionResultWithExternalId(params.externalId, params.includeArchived,
                        false, projectArea);
            } else {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionResultRestService.4")); //$NON-NLS-1$
            }
            if (params.incrementStateOnly) {
                return getExecutionResultService().save((IExecutionResult) executionResult.getWorkingCopy(), false);
            }

            IProcessAreaHandle processAreaHandle = executionResult.getProcessArea();
            processArea = ProcessAreaRepository.make(getItemService()).read(processAreaHandle,
                    new String[] { ProcessAreas.Properties.projectArea() });
        }

        boolean buildUniqueName = false;
        String newName = null;

        // A new result without a given name takes the execution record's name, made unique.
        if (RestUtils.isParameterSet(params.name)) {
            newName = Util.trimToSmallString(params.name.trim());
        } else if (executionResult.isNewItem()) {
            newName = terName;
            buildUniqueName = true;
        }

        if (newName != null) {
            newName = getExecutionResultService().nameUniquenessConstraint(projectArea, executionResult, newName, buildUniqueName);
            executionResult = (IExecutionResult) executionResult.getWorkingCopy();
            executionResult.setName(newName);
        }

        IProcessArea erProcessArea = (IProcessArea) rSvc.fetchItem(executionResult.getProcessArea(),
                new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });

        // When the team area changes, the edit action is also checked in the result's current area.
        if (params.updateTeamArea) {
            if ((RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(executionResult.getProcessArea().getItemId(),
                    processArea.getItemId().getUuidValue()))
                    || (!RestUtils.sameUUID(executionResult.getProcessArea().getItemId(), processArea.getItemId().getUuidValue())
                            && erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea))) {
                secondaryActions.add("edit");
                secondaryAreas.add(erProcessArea);
            }
        }

        saveParams.setItem(executionResult);

        // Fall back to the requested workflow state when the result has none.
        String state = executionResult.getWorkflowState();
        if (state == null || state.equals("")) {
            state = params.workflowState;
        }

        // An invalid workflow state falls back to the initial state.
        if (!getService(IWorkflowService.class).isValidState(projectArea, IWorkflowService.WorkflowType.TESTCASERESULT.name(), state)) {
            StateInfo stateInfo = getService(IWorkflowService.class).getInitialStateInfo(projectArea,
                    IWorkflowService.WorkflowType.TESTCASERESULT.name());
            state = stateInfo.getId();
        }

        saveParams.addAttribute("state", state);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTCASERESULT.name());

        String workflowAction = null;
        // if workflow action is set by user
        if (RestUtils.isParameterSet(params.workflowAction)) {
            workflowAction = params.workflowAction;
        }

        // if ER exists and workflow state is changed, find appropriate workflow action
        else if (!params.isNewItem && !params.newExecutionResult && RestUtils.isParameterSet(params.workflowState)) {
            workflowAction = findWorkflowAction(projectArea, executionResult, params.workflowState, IWorkflowService.WorkflowType.TESTCASERESULT);
        }

        if (workflowAction == null) {
            ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
            if (info != null) {
                workflowAction = info.getWorkflowAction();
                params.workflowState = info.getTargetState();
            }
            ApprovalTrackingsInfo.unSet();
        }

        if (workflowAction != null) {
            actions.add(IWorkflowService.WorkflowType.TESTCASERESULT.actionPath(workflowAction));
            saveParams.addAttribute("workflowAction", workflowAction);
        }

        final ParamsAdvisor advParam = new ParamsAdvisor();
        advParam.defectIds = params.defectIds;
        advParam.removeDefectIds = params.removeDefectIds;
        advParam.elementResultJsonString = params.elementResultJsonString;
        advParam.updatedElementResultJsonString = params.updatedElementResultJsonString;
        advParam.elementResultParams = params.elementResultParams;
        advParam.state = params.state;
        advParam.projectArea = projectArea.getItemId().getUuidValue();
        advParam.hasDefect = params.hasDefect;
        advParam.isNewResult = params.newExecutionResult;
        advParam.isWebUi = params.isWebUI;
        advParam.workflowState = params.workflowState;
        advParam.script = params.script;
        advParam.scriptStateId = params.scriptStateId;

        final ParamsPostReturn returnParams = new ParamsPostReturn();
        saveParams.addAttribute("ParamsAdvisor", advParam);

        String artifactItemTypeName = executionResult.getItemType().getName();
        String artifactPackageUri = executionResult.getItemType().getNamespaceURI();
        final IApprovalRestService.ParamsPostBatchUpdate approvalParams = getApprovalParams(executionResult.getItemId().getUuidValue(), params.approvalJson,
                params.approvalGeneralComment, artifactPackageUri, artifactItemTypeName, params.esignPassword, params.esignComment);
        if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID) || params.isCancelExecution) {
            // The administrator and cancelled executions save without process advice.
            if (approvalParams != null) {
                final IExecutionResult _executionResult = executionResult;

                try {
                    runInTransaction(false, new ITransactionRunnable<Object>() {

                        @Override
                        public Object run() throws TeamRepositoryException {
                            IExecutionResult retResult = doPostExecutionResult(_executionResult, params, returnParams);
                            getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
                            returnParams.er = retResult;
                            return null;
                        }
                    });
                } catch (TeamOperationCanceledException e1) {
                    IOperationReport report = e1.getReport();
                    String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                    throw new TeamRepositoryException(message, e1);
                }
            } else {
                IExecutionResult retResult = doPostExecutionResult(executionResult, params, returnParams);
                returnParams.er = retResult;
            }

            if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
                setPredecessorConfiguration(returnParams.er, params.mergedFromConfigItemId, rSvc,
                        getService(IConfigurationAwareRepositoryItemService.class));
            }
            postUpdate(returnParams);
            return returnParams.er;

        } else {
            try {
                IServerProcess serverProcess = getService(IProcessServerService.class).getServerProcess(processArea);
                AdvisableOperation advisableOperation = new AdvisableOperation("com.ibm.rqm.execution.result.save", saveParams, processArea) {

                    @Override
                    public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
                            throws TeamRepositoryException {
                        IExecutionResult item = (IExecutionResult) saveParams.getItem();
                        IExecutionResult newItem = doPostExecutionResult(item, params, returnParams);
                        returnParams.er = newItem;
                        saveParams.setItem(newItem);
                        return null;
                    }

                    @Override
                    public String[] getActions() throws TeamRepositoryException {
                        return actions.toArray(new String[actions.size()]);
                    }

                    @Override
                    public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException {
                        return secondaryActions.toArray(new String[secondaryActions.size()]);
                    }

                    @Override
                    public IProcessArea[] getSecondaryProcessAreas() {
                        return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
                    }

                };

                if (approvalParams != null) {
                    runInTransaction(false, new ITransactionRunnable<Object>() {

                        @Override
                        public Object run() throws TeamRepositoryException {
                            if (params.newExecutionResult) {
                                serverProcess.adviseAndExecute(advisableOperation);
                                getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
                            } else {
                                getService(IApprovalRestService.class).postBatchUpdate(approvalParams);
                                serverProcess.adviseAndExecute(advisableOperation);
                            }
                            return null;
                        }
                    });
                } else {
                    serverProcess.adviseAndExecute(advisableOperation);
                }

            } catch (TeamOperationCanceledException e) {
                IOperationReport report = e.getReport();
                String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
                throw new TeamRepositoryException(message, e);
            }

            executionResult = (IExecutionResult) saveParams.getItem();

            if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
                setPredecessorConfiguration(executionResult, params.mergedFromConfigItemId, rSvc,
                        getService(IConfigurationAwareRepositoryItemService.class));
            }

            postUpdate(returnParams);

            return executionResult;
        }
    }

    private IExecutionResult doPostExecutionResult(IExecutionResult executionResult, ParamsPostExecResult params,
            ParamsPostReturn returnParam) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
        if (params.newExecutionResult) {
            TestArtifactCommon.setCreationDate(executionResult);
            if (!RestUtils.isParameterSet(params.ewiItemId)) {
                throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));
            }
        } else {
            // Check state id of the result

            if (params.resultStateId != null && !params.resultStateId.equals(CommonUtils.resolveStateId(executionResult, rSvc))) {
                processAndThrowStaleDataException(executionResult, null);
            }

            // Check for artifact lock.
            assertArtifactLock(projectArea, executionResult, params.state, params.isWorkflowStateOnlyModified);
        }

        boolean done = false;
        do {
            try {
                executionResult = modifyER(executionResult, params, returnParam);
                done = true;
            } catch (StaleDataException sde) {
                // Stale data is an error when the caller gave a state id; otherwise refetch and retry
                if (params.resultStateId != null) {
                    processAndThrowStaleDataException(executionResult, sde);
                }
                executionResult = (IExecutionResult) rSvc.fetchItem(executionResult, null);
            }
        } while (!done);

        if (params.removeDefectIds != null && params.removeDefectIds.length > 0) {
            for (int i = 0; i < params.removeDefectIds.length; i++) {
                getExecutionResultService().removeDefect(executionResult, params.removeDefectIds[i]);
            }
        }

        if (params.defectIds != null && params.defectIds.length > 0) {
            for (int i = 0; i < params.defectIds.length; i++) {
                getExecutionResultService().linkDefect(executionResult, params.defectIds[i]);
            }
        }

        if (!params.isWebUI) {
            ((IAuditEventService)getService(IAuditEventService.class)).createEvent(executionResult, com.ibm.rqm.integration.service.Messages.getClientString("Integration_RestEvent"));
        }

        return executionResult;
    }



    private boolean isResultContainRemoteScript(IExecutionResult er) throws TeamRepositoryException {
        IVersionedExecutionScriptHandle vScriptHandle = er.getVScript();

        if (vScriptHandle == null) {
            return false;
        }

        IExecutionScript script = getService(IExecutionScriptService.class).getExecutionScriptByHandle(vScriptHandle);
        if (script instanceof IRemoteExecutionScript) {
            return true;
        }
        return false;

    }

}
