package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.factory.ProcessAreas;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.ITransactionService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements
		IExecutionResultGroupRestService
{

	private enum ItemIdType
	{
		itemId, stateId
	}

	public static final String PROP_ELEMENT_ADAPTERID = "adapterId"; //$NON-NLS-1$

	private static final String EXEC_RESULTGROUP_FETCH_ALL_ERROR = "EXEC_RESULTGROUP_FETCH_ALL_ERROR";

	public static final String PROP_ELEMENT_TESTSCRIPTID = "testScriptId";

	private static final String CURRENT = "Current";

	private static final String NOTCURRENT = "NotCurrent";

	public static final String PROP_ELEMENT_WORKITEM_ID = "workItemid"; //$NON-NLS-1$

	public static final String PROP_ELEMENT_WORKITEM_XTRNL_ID = "workItemExternalId"; //$NON-NLS-1$

	public static final String PROP_ELEMENT_TESTSCRIPT_XTRNL_ID = "testScriptExternalId"; //$NON-NLS-1$

	public ExecutionResultGroupDTO[] getExecutionResultGroupDTOs(ParamsGetExecResultGroup params) throws TeamRepositoryException
	{

		IExecutionResultGroup[] executionResultGroup = getExecutionResultGroup(params);
		// A null lookup result becomes an empty array, so callers of the DTO form never get null.
		if (executionResultGroup == null)
			return new ExecutionResultGroupDTO[0];
		return toDTO(executionResultGroup, params);	
	}
	
	@Override
	public IExecutionResultGroup[] getExecutionResultGroup(ParamsGetExecResultGroup params) throws TeamRepositoryException
	{
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		// Criteria are tried in a fixed order and only the first one that is set is used. Later
		// parameters are ignored.
		if (RestUtils.isParameterSet(params.itemId))
		{
			IExecutionResultGroupHandle testSuiteHandle = (IExecutionResultGroupHandle) IExecutionResultGroup.ITEM_TYPE.createItemHandle(params.itemId, params.stateId);
			if (testSuiteHandle != null)
			{
				IExecutionResultGroup erg = null;
				// With a stateId, that exact historical state is fetched instead of the current
				// item.
				if (RestUtils.isParameterSet(params.stateId))
					erg = (IExecutionResultGroup) rSvc.fetchState(testSuiteHandle, null);
				else
					erg = (IExecutionResultGroup) rSvc.fetchItem(testSuiteHandle, null);
				return new IExecutionResultGroup[] { erg };
			}
		}
		else if (params.id != null)
		{
			IExecutionResultGroup suite = getExecutionResultGroupService().findExecutionResultGroupById(params.id,
					params.includeArchived, projectArea);

			if (suite == null)
				return null;

			// An id or externalId match is returned only when no stateId was given or it equals
			// the item's current state. Otherwise processStaleDataException handles the mismatch.
			if (!RestUtils.isParameterSet(params.stateId) || (params.stateId.equals(CommonUtils.resolveStateId(suite, rSvc))))
				return new IExecutionResultGroup[] { suite };

			processStaleDataException(suite, null);
		}
		else if (RestUtils.isParameterSet(params.externalId))
		{
			IExecutionResultGroup suite = getExecutionResultGroupService().findExecutionResultGroupByExternalId(
					params.externalId, params.includeArchived, params.includeCloneForSnapshot, projectArea);

			if (suite == null)
				return null;

			if (!RestUtils.isParameterSet(params.stateId) || (params.stateId.equals(CommonUtils.resolveStateId(suite, rSvc))))
				return new IExecutionResultGroup[] { suite };

			processStaleDataException(suite, null);
		}
		else if (params.endTime != null && params.startTime != null)
		{
			if (params.outOfTimePeriod)
				return getExecutionResultGroupService().findAllExecutionResultGroupByInTimePeriod(params.startTime,
						params.endTime, params.includeArchived, projectArea);
			else
				return getExecutionResultGroupService().findAllExecutionResultGroupByOutOfTimePeriod(params.startTime,
						params.endTime, params.includeArchived, projectArea);
		}
		else if (RestUtils.isParameterSet(params.name))
		{
			return getExecutionResultGroupService().findAllExecutionResultGroupByName(params.name,
					params.includeArchived, projectArea);

		}
		else if (params.resultId != null)
		{
			IExecutionResult result = ((IExecutionResultService)getService(IExecutionResultService.class)).findExecutionResultWithId(params.resultId, false, projectArea);
			IExecutionResultGroupService ergSvc = ((IExecutionResultGroupService)getService(IExecutionResultGroupService.class));
			// An unknown result id yields null, not an empty array.
			return result == null ? null : ergSvc.findExecutionResultGroupByTestcaseResult(projectArea, params.includeArchived, result);
		}
		else if (RestUtils.isParameterSet(params.originator))
		{
            UUID uuid = UUID.valueOf(params.originator);
            IContributorHandle contributor = (IContributorHandle) IContributor.ITEM_TYPE.createItemHandle(uuid, null);
			return getExecutionResultGroupService().findAllExecutionResultGroupByOwner(contributor, 
					params.includeArchived, projectArea);
		}
		else if (RestUtils.isParameterSet(params.ewiItemId))
		{
			ITestcaseExecutionRecordHandle ewi = 
				(ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(params.ewiItemId, null);
					return getExecutionResultGroupService().findAllExecutionResultGroupByEwi(
							ewi, params.includeArchived, projectArea);
		}

		// No lookup criterion was set. The request is logged with the project area name and user,
		// then rejected.
		String projectAreaName = ((IProjectArea) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(projectArea, null)).getName();
		String userid = getAuthenticatedUserId();
		LogUtils.error("com.ibm.rqm.execution.service", EXEC_RESULTGROUP_FETCH_ALL_ERROR, new Object[] {
				    projectAreaName,
				    userid });
		throw new IllegalArgumentException(LogUtils.getMessage(
		    "com.ibm.rqm.execution.service",
		    EXEC_RESULTGROUP_FETCH_ALL_ERROR, new Object[] {
		    projectAreaName,
		    userid }));
	}
	
	public ExecutionResultGroupDTO postExecutionResultGroupDTO(ParamsPostExecResultGroup params) throws TeamRepositoryException
	{
		return executionResultGroupToDTO(postExecutionResultGroup(params), params);
	}

	public ExecutionResultGroupSummaryDTO postExecutionResultGroupSummaryDTO(
			ParamsPostExecResultGroup params) throws TeamRepositoryException {
		return executionResultGroupToSummaryDTO(postExecutionResultGroup(params), params);
	}

	@Override
	public ITransactionStatus save(TransactionItem item, ParamsPostExecResultGroup wrapper)
			throws TeamRepositoryException
	{
		// Transaction saves always go through the non-execution path.
		wrapper.isExecution = false;

		ExecutionResultGroupDTO result = postExecutionResultGroupDTO(wrapper);
		// The saved item's id is parsed back into a UUID for the transaction status.
		return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), (EObject) result);
	}

	
	@Override
	public IExecutionResultGroup postExecutionResultGroup(ParamsPostExecResultGroup params)
			throws TeamRepositoryException
	{
		List<String> actions = new ArrayList<String>();
		List<String> secondaryActions = new ArrayList<String>();
		List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		final SaveOperationParameters<IExecutionResultGroup> saveParams = new SaveOperationParameters<IExecutionResultGroup>();
		IExecutionResultGroupService executionResultGroupService = (IExecutionResultGroupService) getService(IExecutionResultGroupService.class);
		ITransactionService txSvc = (ITransactionService) getService(ITransactionService.class);
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessArea processArea = ProcessAreaRepository.make(this.getItemService()).read(processAreaHandle, 
				ProcessAreas.Properties.projectArea());        
        IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();
		
		// This primary action is what the process checks for the main process area.
		actions.add(params.newExecutionResult ? "create" : "edit");
		IExecutionResultGroup executionResultGroup = null;
		ParamsGetExecResultGroup paramsGet = new ParamsGetExecResultGroup();
		if (params.newExecutionResult)
		{
			// A new group gets its creation date, its process area and the caller as originator
			// before any other field is set.
			executionResultGroup = (IExecutionResultGroup) IExecutionResultGroup.ITEM_TYPE.createItem();
			TestArtifactCommon.setCreationDate(executionResultGroup);
			executionResultGroup.setProcessArea(processAreaHandle);
			executionResultGroup.setOriginator(getAuthenticatedContributor());
		}
		else
		{
			paramsGet.id = params.id;
			paramsGet.externalId = params.externalId;
			paramsGet.itemId = params.itemId;
			paramsGet.stateId = params.stateId;
			paramsGet.projectArea = params.projectArea;
			paramsGet.teamArea = params.teamArea;
			// The lookup reuses the identifying fields only, so the same precedence applies:
			// itemId, then id, then externalId.
			IExecutionResultGroup[] ergs = getExecutionResultGroup(paramsGet);
			if (ergs.length == 0)
			{
				throw new ItemNotFoundException(Messages.getClientString("Execution_ExecutionResultGroupRestService_1"));
			}
			executionResultGroup = ergs[0];
			
			// Optimistic check: a given stateId must match the item's current state, or the save
			// is refused before anything is changed.
			if (params.stateId != null)
			{
				if (!(params.stateId.equals(CommonUtils.resolveStateId(executionResultGroup, rSvc))))
				{
					throw new StaleDataException();
				}
			}
			// This only bumps the state. It saves an unchanged working copy and returns before the
			// name, workflow, approval and team-area steps run.
			if (params.incrementStateOnly)
			{
				executionResultGroup = (IExecutionResultGroup) executionResultGroup.getWorkingCopy();
				return executionResultGroupService.save(executionResultGroup);
			}
		}
		if (RestUtils.isParameterSet(params.name))
		{
			// Uniqueness is checked against the trimmed, shortened name.
			String trimmed = com.ibm.rqm.integration.service.Util.trimToSmallString(params.name.trim());
			executionResultGroupService.nameUniquenessConstraint(projectAreaHandle, executionResultGroup, trimmed, false);
		}
		
		IProcessArea erProcessArea = ProcessAreaRepository.make(this.getItemService()).read(executionResultGroup.getProcessArea(), 
				ProcessAreas.Properties.projectArea());	
		// If the team area changes, the item's former process area must also allow "edit". It is
		// passed to the advisable operation as a secondary area.
		if (params.updateTeamArea && 
				((RestUtils.isParameterSet(params.teamArea) && !RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(), processArea.getItemId().getUuidValue())) ||
						(!RestUtils.sameUUID(executionResultGroup.getProcessArea().getItemId(), processArea.getItemId().getUuidValue()) &&
								erProcessArea.getProjectArea().getItemId().getUuidValue().equals(params.projectArea))))
		{

			secondaryActions.add("edit");
			secondaryAreas.add(erProcessArea);
		}
		saveParams.setItem(executionResultGroup);
		String state = executionResultGroup.getWorkflowState();
		// An item with no workflow state yet takes the requested one.
		if (state == null || state.equals(""))
		{
			state = params.workflowState;
		}
		// An unknown or missing state is replaced by the workflow's initial state, so the saved
		// item always carries a state that is valid for the project.
		if (!((IWorkflowService)getService(IWorkflowService.class)).isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT.name(), state))
		{
			StateInfo stateInfo = ((IWorkflowService)getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTSUITERESULT.name());
			state = stateInfo.getId();
		}
		saveParams.addAttribute("state", state);
		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTSUITERESULT.name());
		String workflowAction = null;
		if(RestUtils.isParameterSet(params.workflowAction))
		{
			workflowAction = params.workflowAction;
		}
		else if (!params.isNewItem && !params.newExecutionResult && RestUtils.isParameterSet(params.workflowState))
		{
			workflowAction = findWorkflowAction(projectAreaHandle, executionResultGroup, params.workflowState,
				IWorkflowService.WorkflowType.TESTSUITERESULT);
		}
		// Pending approval-tracking info supplies the action and target state when none was
		// derived. It is cleared here whether or not it held data, so a later save does not reuse
		// it.
		if (workflowAction == null)
		{
			ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
			if (info != null)
			{
				workflowAction = info.getWorkflowAction();
				params.workflowState = info.getTargetState();
			}
			ApprovalTrackingsInfo.unSet();
		}
		if (workflowAction != null)
		{
			// The workflow action is added to the operation's actions, so process advice can check
			// the transition as well as create/edit.
			actions.add(IWorkflowService.WorkflowType.TESTSUITERESULT.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);
		}

		final String artifactItemTypeName = executionResultGroup.getItemType().getName();
		final String artifactPackageUri = executionResultGroup.getItemType().getNamespaceURI();
		final IApprovalRestService.ParamsPostBatchUpdate approvalParams = getApprovalParams(executionResultGroup.getItemId()
				.getUuidValue(), params.approvalJson, params.approvalGeneralComment, artifactPackageUri,
				artifactItemTypeName);
		
		// The admin contributor skips the advisable operation, so no process advice or
		// secondary-area actions are checked. doPostExecutionResultGroup still asserts the save
		// permission.
		if (getAuthenticatedContributor().getItemId().equals(Contributor.ADMIN_UUID))
		{
			if (approvalParams != null)
			{
			    // The anonymous runnable can only capture a final local, so the current item is
			    // copied here.
			    final IExecutionResultGroup _executionResultGroup = executionResultGroup;
				try
				{
					// With approval data, the item save and the approval batch update share one
					// transaction.
					executionResultGroup = (IExecutionResultGroup)txSvc.runInTransaction(false, new ITransactionRunnable<Object>()
					{
						public Object run() throws TeamRepositoryException
				        {
							IExecutionResultGroup retResult = doPostExecutionResultGroup(_executionResultGroup, params);
							((IApprovalRestService)getService(IApprovalRestService.class)).postBatchUpdate(approvalParams);
							return retResult;
				        }					
					});	
				}
				catch (TeamOperationCanceledException e)
				{
					// A canceled operation is rethrown with the report's detailed message, so
					// callers see why the process advice refused the save.
					IOperationReport report = e.getReport();
					String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
					throw new TeamRepositoryException(message, e);
				}
			}
			else
			{
				executionResultGroup = doPostExecutionResultGroup(executionResultGroup, params);
			}
		}
		else
		{
			try
			{
				final IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
				final AdvisableOperation advisableOperation = new AdvisableOperation("com.ibm.rqm.execution.testsuitelog.save", saveParams, processArea)
				{
					public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
							throws TeamRepositoryException
					{
						// The item is read from saveParams instead of the outer local, and the
						// saved result is written back. The caller reads it from saveParams again
						// after adviseAndExecute returns.
						IExecutionResultGroup item = saveParams.getItem();
						IExecutionResultGroup newItem = doPostExecutionResultGroup(item, params);
						saveParams.setItem(newItem);
						
						return null;
					}

					public String[] getActions() throws TeamRepositoryException
					{
						return actions.toArray(new String[actions.size()]);
					}

					public String[] getSecondaryActions(IProcessArea secondaryArea) throws TeamRepositoryException
					{
						return secondaryActions.toArray(new String[secondaryActions.size()]);
					}

					public IProcessArea[] getSecondaryProcessAreas()
					{
						return secondaryAreas.toArray(new IProcessArea[secondaryAreas.size()]);
					}
				};
				
				if (approvalParams != null)
				{
					txSvc.runInTransaction(false, new ITransactionRunnable<Object>()
					{
						public Object run() throws TeamRepositoryException
				        {
							// Both steps run in one transaction, but their order depends on
							// whether the item is new. A new item is saved through the advisable
							// operation before the approval update. For an existing item, the
							// approval update goes first.
							if (params.newExecutionResult)
							{
								serverProcess.adviseAndExecute(advisableOperation);
								((IApprovalRestService)getService(IApprovalRestService.class)).postBatchUpdate(approvalParams);
							}
							else
							{
								((IApprovalRestService)getService(IApprovalRestService.class)).postBatchUpdate(approvalParams);
								serverProcess.adviseAndExecute(advisableOperation);
							}
							
						
							return null;
				        }					
					});				
				}
				else
				{
					serverProcess.adviseAndExecute(advisableOperation);
				}
			}
			catch (TeamOperationCanceledException e)
			{
				IOperationReport report = e.getReport();
				String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
				throw new TeamRepositoryException(message, e);
			}
			executionResultGroup = saveParams.getItem();
		}

		// The predecessor configuration is set after the save, on the stored item.
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			setPredecessorConfiguration(executionResultGroup, params.mergedFromConfigItemId, rSvc, 
					(IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class));
		}
		
		return executionResultGroup;
	}

	private IExecutionResultGroup doPostExecutionResultGroup(IExecutionResultGroup executionResultGroup, ParamsPostExecResultGroup params) throws TeamRepositoryException
	{
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processAreaHandle, "com.ibm.rqm.execution.testsuitelog.save",
				params.newExecutionResult ? "create" : "edit");
		// Existing items must pass the artifact lock check. New items have nothing to lock yet.
		if (!params.newExecutionResult) {
			assertArtifactLock(projectArea, executionResultGroup, params.state, params.isWorkflowStateOnlyModified);
		}
		// On stale data, refetch the item and retry unless the caller asked for a specific state
		boolean done = false;
		// modifyERG gets the refetched item on each retry. The loop ends only when a save succeeds
		// or a StaleDataException is rethrown; any other exception leaves it at once.
		do {
			try {
				executionResultGroup = modifyERG(executionResultGroup, params);
				done = true;
			} catch (StaleDataException sde) {
				// A caller that pinned a stateId expects that exact state, so a conflict is
				// reported rather than merged.
				if (params.stateId != null)
				{
					throw sde;
				}
				// Refetching takes the latest state, so a later writer's changes are kept, and the
				// request's values are applied to that state again.
				executionResultGroup = (IExecutionResultGroup) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionResultGroup, null);
			}
		} while (!done);
		
		if (RestUtils.isParameterSet(params.testSuiteItemId))
		{
			ITestSuiteExecutionRecordHandle tserH = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE
					.createItemHandle(params.testSuiteItemId, null);
			ITestSuiteExecutionRecord tserWorkingCopy = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserH, IRepositoryItemService.COMPLETE).getWorkingCopy();
							
			// The suite record is saved only when its current result is unset or points at another
			// group. This avoids a needless save.
			if ((tserWorkingCopy.getCurrentResult(rSvc) == null)
					|| !tserWorkingCopy.getCurrentResult(rSvc).getItemId().equals(executionResultGroup.getItemId()))
			{
				tserWorkingCopy.setCurrentResult(executionResultGroup);
				((ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class)).save(tserWorkingCopy);
			}
		}
		
		return executionResultGroup;
	}

}
