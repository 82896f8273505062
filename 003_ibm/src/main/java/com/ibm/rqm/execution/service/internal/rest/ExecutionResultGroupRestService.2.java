package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Moves a test suite result group to a new workflow state through the process server, so that
 * configured preconditions and follow-up actions run around the save.
 */
public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements IExecutionResultGroupRestService {

    @Override
    public IItem invokeTriggers(IItem executionItem, final String transitionId, final String targetState, final String gcConfigurations ) throws TeamRepositoryException {
        //refresh result before checking wkflow state
        IExecutionResultGroup executionResultGroup = (IExecutionResultGroup) getItem(executionItem.getItemId()).getWorkingCopy();
        final List<String> actions = new ArrayList<String>();
        String currentState = executionResultGroup.getWorkflowState();
        // Returning before any process operation starts means no advice runs and nothing is saved
        // when the state would not change.
        if (currentState.equals(targetState)) {
            return null; //nothing to do for the same state
        }

        final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>();
        saveParams.setItem(executionResultGroup);
        // The state recorded here is the state before the transition, so advisors see where the
        // transition starts, not where it ends.
        saveParams.addAttribute("state", currentState);
        saveParams.addAttribute("workflowAction", transitionId);
        saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITERESULT.name());
        saveParams.setOperationTrigger(true);
        IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);
        // The process area comes from the result group itself, so advice follows that group's own
        // project or team configuration.
        IProcessArea processArea = ProcessAreaRepository.make(this.getItemService()).read(executionResultGroup.getProcessArea(), new String[0]);
        IServerProcess serverProcess = processServerService.getServerProcess(processArea);
        try {
            serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.execution.testsuitelog.save",saveParams,processArea) {

                @Override
                public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
                    // automatically lock execution result if necessary
                    autoLockIfNecessary(processArea, executionResultGroup, executionResultGroup.getWorkflowState(), targetState, ExecutionPackage.eINSTANCE.getExecutionTaskResult_Locked());
                    executionResultGroup.setWorkflowState(targetState);

                        // Required categories are checked after the new state is set and before
                        // saving, so a missing category stops the transition from being stored.
                        IColumnMappingService columnMappingService = (IColumnMappingService) getService(IColumnMappingService.class);
                        columnMappingService.assertRequiredCategoriesAreSet(executionResultGroup,
                                IColumnMappingService.ArtifactType.EXECUTIONRESULTGROUP,
                                processArea.getProjectArea());
                    IExecutionResultGroup newResult = getExecutionResultGroupService().save(executionResultGroup);
                    // The saved item replaces the working copy in the parameters, which is what
                    // the method returns once the operation finishes.
                    saveParams.setItem(newResult);
                    // The action is added only after a successful save, so the action list stays
                    // empty until run has saved the item.
                    actions.add("edit");
                    return null;
                }

                @Override
                public String[] getActions() throws TeamRepositoryException {
                    return actions.toArray(new String[actions.size()]);
                }

            });
        } catch (TeamOperationCanceledException e) {
            //a cancellation without a report is treated as a no-op
            IOperationReport report = e.getReport();
            if (report != null) {
                throw e;
            }
            // A cancellation with no report returns null, the same as when the result is already
            // in the target state.
            return null;
        }
        return (IItem) saveParams.getItem();
    }
}
