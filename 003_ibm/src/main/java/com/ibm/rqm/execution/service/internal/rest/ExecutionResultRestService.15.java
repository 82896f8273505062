package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionTaskResult;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.IInstruction;
import com.ibm.rqm.execution.common.IToolAdapterHandle;
import com.ibm.rqm.execution.common.model.InstructionType;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IAdapterRequestRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.IToolAdapterRegistrationRestService;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.service.rest.IApprovalRestService;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.process.repo.ProjectAreaRepository;
import com.ibm.team.process.common.IDevelopmentLineHandle;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.process.internal.common.rest.IterationDTO;
import com.ibm.team.process.internal.common.service.IProcessRestService;
import com.ibm.team.process.internal.service.web.IProcessWebUIService;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements
		IExecutionResultRestService
{
	
	/**
	 * Public and mutable, so one change affects every caller in the process.
	 */
	public static boolean IS_ACTUALSTEPRESULT_MUST = false;
	
	/**
	 * Make sure that all the steps have been accounted for; steps still marked as not run
	 * get the state of the whole script result.
	 * @param result result to check the steps on
	 * @param resultState this is the state that the whole test script result field was set to 
	 * @param steps the step results to check
	 * @param isPointsProvided
	 *            when true we assume that the points of steps are properly being set
	 * @throws TeamRepositoryException
	 */
	private void makeSureNoNotRunStepsLeft(IExecutionResult result,
			IExecutionResultState resultState,
			List<IExecutionElementResultHandle> steps, boolean isPointsProvided) throws TeamRepositoryException
	{
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		
		// Every not-run step gets the step state mapped from the whole script's state, so step and
		// script verdicts agree.
		IExecutionResultStateService.DefaultExecutionState stepResultType = ExecutionRestServiceUtil.mapResultStateToStepResult(resultState);
		
		int index = 0;
		
		boolean stepUpdated = false;
		
		for (IExecutionElementResultHandle stepH : steps)
		{
			// The handle may carry no full state, in which case the step is fetched from the
			// repository.
			IExecutionElementResult step = (IExecutionElementResult) stepH.getFullState();
			
			if (step == null)
			{
				step = (IExecutionElementResult) rSvc.fetchItem(stepH, null);
			}
			
			if ("com.ibm.rqm.execution.common.state.notrun".equals(step.getResult()))
			{
				// Information steps carry no verdict and are never forced to a result.
				if (!IManualExecutionScript.INFORMATION_ELEMENT_TYPE.equals(step.getStepType())) 
				{
					// With the flag on, a plain step left not run and without an actual result
					// stops the save; the message takes a 1-based step number, so index 0 reports
					// as step 1.
					if (IS_ACTUALSTEPRESULT_MUST && step.getActualResult() == null && !IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType())) 
					{
						throw new TeamRepositoryException(
							Messages.getClientString("ExecutionResultRestService.30", new Object[] {index + 1}));
					}
					step = (IExecutionElementResult) step.getWorkingCopy();
					// set the same result to the steps as we do for the whole script
					if(!IManualExecutionScript.KEYWORD_ELEMENT_TYPE.equals(step.getStepType()))
					{
						step.setResult(stepResultType.getId());
						try
						{
							step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
							((ITrsEventService) this.getService(ITrsEventService.class)).createItemModifiedEvent(step, result.getProcessArea());
						}
						catch (StaleDataException e)
						{
							step = (IExecutionElementResult) rSvc.fetchItem(stepH, null).getWorkingCopy();
							step.setResult(stepResultType.getId());
							step = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, step);
							((ITrsEventService) this.getService(ITrsEventService.class)).createItemModifiedEvent(step, result.getProcessArea());
						}
						
						stepUpdated = true;
					}
				}
			}
			
			index++;
		}
		
		if (stepUpdated)
		{
			// Points are only refilled when a step was changed; the third argument passes whether
			// the caller did not supply the points.
			if (!isPointsProvided)
			{
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result, result.getWeight(), true, true, rSvc);
			}
			else
			{
				ExecutionRestServiceUtil.fillPointsAndCountsByStep(result, result.getWeight(), false, true, rSvc);
			}
		}
	}
	
	/**
	 * Cancels the execution requests identified by the given parameters.
	 * 
	 * @param params
	 * @return number of canceled executions
	 * @throws TeamRepositoryException
	 *             if something went wrong 
	 */
	@Override
	public int postCancelExecution(ITestcaseExecutionRecordRestService.ParametersCancelExecution params) throws TeamRepositoryException
	{
		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea = (IProcessArea) this.getItemService().fetchItem(processAreaHandle, new String[] {
		    ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()
		});
		IProjectAreaHandle projectArea = processArea.getProjectArea();

		IExecutionRequest request = null;

		// Item ids win over requestId, which wins over resultItemId; only the first given selector
		// is used.
		if (params.requestItemIds != null && params.requestItemIds.length > 0)
		{
			int totalCancelled = 0;
			
			for (UUID requestItemId : params.requestItemIds)
			{
				IExecutionRequestHandle requestH = (IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE.createItemHandle(requestItemId, null);
				
				IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
				request = (IExecutionRequest) rSvc.fetchItem(requestH, null);
				// Each id is fetched and cancelled in turn, so a failure part way leaves the
				// earlier requests cancelled and stops the count there.
				totalCancelled += this.internalCancelRequest(processArea, request, params.updateResultState);
			}
			
			return totalCancelled;
		}
		else if (params.requestId != null) 
		{
			IAdapterRequestService adapterSvc = getService(IAdapterRequestService.class);
			request = adapterSvc.findRequestById(params.requestId, projectArea);
			return this.internalCancelRequest(processArea, request, params.updateResultState);
		}
		else if (params.resultItemId != null) 
		{
			IExecutionResultHandle erH = (IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.resultItemId, null);
			IAdapterRequestService requestSvc = getService(IAdapterRequestService.class);
			
			request = requestSvc.findExecutionRequestByTerResult(projectArea, erH);
			if (request == null)
			{
				// Only this branch checks for a missing request; the others pass whatever the
				// lookup returns to internalCancelRequest.
				throw new TeamRepositoryException("There is no request to cancel execution");
			}
			return this.internalCancelRequest(processArea, request, params.updateResultState);
		}
		
		// Reached only when none of the three selectors was given.
		throw new TeamRepositoryException("Not enought parameters provided to find out the execution request to cancel");
	}

	private int internalCancelRequest(final IProcessArea processArea,
			IExecutionRequest request, final boolean updateResultState) throws TeamRepositoryException {
		// no need to cancel a request that's already cancelled or complete
		boolean isCancelledOrCompletedRequest = request.getState() == null ? false : request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.cancelled")
				|| request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.complete");
		
		if (isCancelledOrCompletedRequest) {
			return 0;
		}
		else 
		{
		    // The owner may always cancel their own request; anyone else needs the execute/cancel
		    // permission on the project area, and a failed check throws before any state changes.
		    if (!getAuthenticatedContributor().sameItemId(request.getOwner()))
		    {
		        // someone other than the owner is cancelling the execution, so check the permission
		        IPermissionService permissionService = getService(IPermissionService.class);
		        permissionService.assertPermissionProcessAreaHandle(processArea.getProjectArea(), "com.ibm.rqm.planning.testcase.execute", "cancel");
		    }
		}

		IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
		requestParam.isNew = false;
		requestParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
		requestParam.itemId = request.getItemId();
		requestParam.state = "com.ibm.rqm.executionframework.common.requeststate.cancelled";
		
		IAdapterRequestRestService execRequestRestSvc = getService(IAdapterRequestRestService.class);
		// The request is re-read from the save so the adapter instruction and result update use
		// the stored, cancelled copy; it is final so the callable below can use it.
		final IExecutionRequest finalRequest = request = execRequestRestSvc.postCreateRequest(requestParam);
		
		final IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IConfigurationHandle configH = (IConfigurationHandle) request.getConfiguration();
		IConfiguration configuration = null;
		if (configH != null)
		{
			configuration = (IConfiguration) rSvc.fetchItem(configH, null);
			// With a configuration on the request, the adapter instruction and result update run
			// inside that configuration so they resolve the request's versions of the items.
			this.runWithActiveConfiguration(new Callable<IItem>()
			{
				@Override
				public IItem call() throws Exception {
					updateAdapterRegistryForCancel(processArea, finalRequest, rSvc);
					
					if (updateResultState)
					{
						updateResultForCancel(processArea, finalRequest.getTerResult());
					}
					return null;
				}
			}, configuration);
		}
		else
		{
			updateAdapterRegistryForCancel(processArea, request, rSvc);
			
			if (updateResultState)
			{
				updateResultForCancel(processArea, finalRequest.getTerResult());
			}
		}
		
		// Every request that got past the cancelled/complete check counts as one, whether or not
		// an adapter or result was found.
		return 1;
	}

	private void updateAdapterRegistryForCancel(final IProcessArea processArea, IExecutionRequest request, IRepositoryItemService rSvc) throws TeamRepositoryException {
		// send the instruction for cancellation for this request
		IToolAdapterHandle adapterH = request.getSelectedAdapter();
		// A request with no selected adapter, or whose adapter item no longer exists, sends no
		// cancel instruction, and the cancel still counts as done.
		if (adapterH != null && rSvc.itemExists(adapterH))
		{
			IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry toolParam = new IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry();
			toolParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
			toolParam.isNew = false;
			toolParam.uuid = adapterH.getItemId();
			IInstruction cancelInstruction = (IInstruction) IInstruction.HELPER_TYPE.createHelper();
			cancelInstruction.setInstructionType(InstructionType.CANCEL_LITERAL.getName());
			// The adapter matches the instruction by the request's numeric id as text, not by its
			// item id.
			cancelInstruction.setRequestId(String.valueOf(request.getId()));
			toolParam.instructions = new IInstruction[] {
				cancelInstruction
			};

			IToolAdapterRegistrationRestService adapterRegistryRestSvc = getService(IToolAdapterRegistrationRestService.class);
			adapterRegistryRestSvc.postRegister(toolParam);
		}
	}

	private void updateResultForCancel(final IProcessArea processArea, IExecutionTaskResultHandle erHandle)
			throws TeamRepositoryException {
		// A request with no linked result leaves nothing to update.
		if (erHandle != null)
		{
			ParamsPostExecResult resultParams = new ParamsPostExecResult();
			resultParams.newExecutionResult = false;
			resultParams.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
			
			// the process area may be the project area itself, so the team area is only set for team areas
			if (ProcessUtil.isTeamArea(this.getItemService(), processArea.getItemId())) {
				resultParams.teamArea = processArea.getItemId().getUuidValue();
			}
			
			// mark the result update as a cancellation
			resultParams.isCancelExecution = true;
			resultParams.resultItemId = erHandle.getItemId();
			if (PlanningRestUtil.isSetDeferredVerdictOnExecCancel(getService(IOptionRestService.class),
					processArea.getProjectArea().getItemId())) {
				// The project option decides whether a cancelled run's result becomes deferred or
				// inconclusive.
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId();
			} else {
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			}
			this.postExecutionResult(resultParams);
		}
	}

	/**
	 * Returns null when no approval JSON is given, so callers must treat null as no approval work.
	 */
	private IApprovalRestService.ParamsPostBatchUpdate getApprovalParams(String itemId, String approvalJson, String generalComment,
			String artifactPackageUri, String artifactItemTypeName, String esignPassword, String esignComment)
	{
		// making sure the approvals are handled if they need to be
		if (!RestUtils.isParameterSet(approvalJson))
		{
			// if there are no approvals, there is nothing to do here
			return null;
		}
		
		IApprovalRestService.ParamsPostBatchUpdate approveParams = new IApprovalRestService.ParamsPostBatchUpdate();
		approveParams.artifactItemId = itemId;
		approveParams.operationJson = approvalJson;
		approveParams.artifactItemTypeName = artifactItemTypeName;
		approveParams.artifactPackageUri = artifactPackageUri;
		approveParams.comment = generalComment;
		approveParams.esignPassword = esignPassword;
		approveParams.esignComment = esignComment;
		
		return approveParams;
	}

	/**
	 * Only task results carry a workflow state; other items are left unchanged and read back as
	 * null.
	 */
	protected void setState(IManagedItem item, String state) {
		if (item instanceof IExecutionTaskResult) {
			((IExecutionTaskResult) item).setWorkflowState(state);
		}
	}

	protected String getState(IManagedItem item) {
		String result = null;
		if (item instanceof IExecutionTaskResult) {
			result = ((IExecutionTaskResult) item).getWorkflowState();
		}
		return result;
	}

	public String getWorkflowType() 
	{
		return IWorkflowService.WorkflowType.TESTCASERESULT.name();
	}

	@Override
    protected String getFieldName(String countField, String id,
            IProjectAreaHandle processArea) throws TeamRepositoryException
    {
		// State ids are shown by the display name of their result state; other count fields use
		// the inherited naming.
		if (countField.equals("stateIds")) {
			return ExecutionResultUtil.getResultStateDisplayName(this.getService(IExecutionResultStateService.class).findStateById(id, processArea));
		} else {
	        return super.getFieldName(countField, id, processArea);
		}
	}
	
	protected List<String> sortField(String field, IProjectAreaHandle pah, List<String> keys) throws TeamRepositoryException {
		// Test phases are ordered as the project's iterations appear, walking each development
		// line and then one level of child iterations; deeper iterations are not visited.
		if (field.equals("testPhases")) {
			// A copy is consumed so the caller's list is untouched and each label is placed once,
			// even if several iterations share it.
			List<String> dupKeys = new ArrayList<String>();
			dupKeys.addAll(keys);
			List<String> sortedList = new ArrayList<String>();
			IProcessWebUIService processSvc = this.getService(IProcessWebUIService.class);
			for(IDevelopmentLineHandle handle : ProjectAreaRepository.make(getItemService()).readDevelopmentLinesProperty(pah) ) {
				IProcessRestService.ParmsGetIterations parmsGetIterations = new IProcessRestService.ParmsGetIterations();
				parmsGetIterations.includeArchived = false;
				parmsGetIterations.uuid = handle.getItemId().getUuidValue();
				IterationDTO[] iterationDTOArrayresult = processSvc.getIterations(parmsGetIterations);
				for (IterationDTO itrDto : iterationDTOArrayresult) {
					String name = itrDto.getLabel();
					if(dupKeys.contains(name)) {
						sortedList.add(name);
						dupKeys.remove(name);
					}
					List<IterationDTO> childIterations = itrDto.getIterations();
					processChildIteration(childIterations, dupKeys, sortedList);
				}
			}
			// Keys that match no iteration label are dropped from the result.
			return sortedList;
		} else {
			// Other fields are sorted in place, which changes the caller's list.
			Collections.sort(keys);
			return keys;
		}		
	}

	private void processChildIteration(List<IterationDTO> childIterations,
			List<String> dupKeys, List<String> sortedList) {
		for (IterationDTO itrDto : childIterations) {
			String name = itrDto.getLabel();
			if(dupKeys.contains(name)) {
				sortedList.add(name);
				dupKeys.remove(name);
			}
		}
	}

	public String getNameForResult(ParamsGetResultName params) throws TeamRepositoryException
	{
		if (!RestUtils.isParameterSet(params.projectArea))
		{
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
		}
		
		// An ill-formed project area id makes UUID.valueOf fail here.
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
		
		return this.getService(IExecutionResultService.class).nameUniquenessConstraintForNewResult(projectArea, params.suggestedName);
	}

	public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams, ArrayList<Object> queryParamList)
			throws TeamRepositoryException {
		IDataQuery query = null;
		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = this.createSearchPredicate(pagingParams, query, queryParamList);
		IProjectAreaHandle pa = null;
		// Without a process area the count field is looked up with a null project area.
		if(pagingParams.processArea != null && pagingParams.processArea.length() > 0)
			pa = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(com.ibm.team.repository.common.UUID.valueOf(pagingParams.processArea), null);
		ICountSearchService svc = this.getCountSearchService();
		IField countField = svc.getCountField(pagingParams.countField, pa);
		// With no count field the query is returned without selects, filter or grouping.
		if(countField != null) {
			query.select(countField);
			query.select(query.sum(model.scriptStepCountPassed()));
			query.select(query.sum(model.scriptStepCountFailed()));
			query.select(query.sum(model.scriptStepCountBlocked()));
			query.select(query.sum(model.scriptStepCountInconclusive()));
			query.select(query.sum(model.scriptStepCountAttempted()));
			query.select(query.sum(model.scriptStepCount()));
			query.select(query.sum(model.scriptStepCountPermFailed()));
			query.select(query.sum(model.scriptStepCountDeferred()));
			// Each group row holds the count field, the eight step-count sums in this order, and
			// the number of distinct results.
			query.select(query.countDistinct(model.itemId()));
			query.filter(filterPredicate);
			query.groupBy(countField);
		}
		return query;
	}

	public IDataQuery getStepCountSearchQueryWithoutResult(
			ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {
		return null;
	}


}
