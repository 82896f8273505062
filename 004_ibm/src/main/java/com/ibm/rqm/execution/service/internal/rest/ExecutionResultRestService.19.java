package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.rest.IOptionRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.common.service.util.TestArtifact;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionRequestHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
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
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CopiedArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CopiesDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactRestCommon;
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
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IManagedItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

	@Override
	public int postCancelExecution(ITestcaseExecutionRecordRestService.ParametersCancelExecution params) throws TeamRepositoryException {

		IProcessAreaHandle processAreaHandle = ProcessUtil.getProcessContextHandle(params);
		IProcessArea processArea =
				(IProcessArea) getItemService().fetchItem(processAreaHandle,
						new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
		IProjectAreaHandle projectArea = processArea.getProjectArea();
		IExecutionRequest request = null;
		if (params.requestItemIds != null && params.requestItemIds.length > 0) {
			int totalCancelled = 0;
			for (UUID requestItemId : params.requestItemIds) {
				IExecutionRequestHandle requestH =
						(IExecutionRequestHandle) IExecutionRequest.ITEM_TYPE.createItemHandle(requestItemId, null);
				IRepositoryItemService rSvc =
						(IRepositoryItemService) getService(IRepositoryItemService.class);
				request = (IExecutionRequest) rSvc.fetchItem(requestH, null);
				totalCancelled +=
						internalCancelRequest(processArea, request, params.updateResultState);
			}
			return totalCancelled;
		} else if (params.requestId != null) {
			IAdapterRequestService adapterSvc =
					(IAdapterRequestService) getService(IAdapterRequestService.class);
			request = adapterSvc.findRequestById(params.requestId, projectArea);
			return internalCancelRequest(processArea, request, params.updateResultState);
		} else if (params.resultItemId != null) {
			IExecutionResultHandle erH =
					(IExecutionResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(params.resultItemId, null);
			IAdapterRequestService requestSvc =
					(IAdapterRequestService) getService(IAdapterRequestService.class);
			request = requestSvc.findExecutionRequestByTerResult(projectArea, erH);
			// Only the result-based lookup is checked for null here; it has no request to cancel,
			// so the call fails instead of counting zero.
			if (request == null) {
				throw new TeamRepositoryException("There is no request to cancel execution");
			}
			return internalCancelRequest(processArea, request, params.updateResultState);
		}

		// Reached when none of the three ways to find a request was supplied, including an empty
		// list of request item ids.
		throw new TeamRepositoryException(
				"Not enought parameters provided to find out the execution request to cancel");

	}

	/**
	 * Marks one request cancelled, tells its selected adapter to cancel and, when asked, moves its
	 * result to a terminal state. Returns 1 when the request was cancelled here and 0 when it was
	 * already cancelled or complete.
	 */
	private int internalCancelRequest(IProcessArea processArea, IExecutionRequest request, boolean updateResultState)
			throws TeamRepositoryException {

		// A request already cancelled or complete is left untouched and counts as zero
		// cancellations; the state names are compared without regard to case, and a null state
		// counts as still active.
		boolean isCancelledOrCompletedRequest =
				request.getState() == null ? false : request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.cancelled") || request.getState().equalsIgnoreCase("com.ibm.rqm.executionframework.common.requeststate.complete");
		if (isCancelledOrCompletedRequest) {
			return 0;
		}
		// The owner of the request may cancel without further checks; anyone else must hold the
		// execute permission on the project area, or the assertion throws.
		if (!getAuthenticatedContributor().sameItemId(request.getOwner())) {
			((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(
					processArea.getProjectArea(), "com.ibm.rqm.planning.testcase.execute",
					"cancel");
		}
		// mark request as canceled
		IAdapterRequestRestService.ParamsPostRequest requestParam = new IAdapterRequestRestService.ParamsPostRequest();
		requestParam.isNew = false;
		requestParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
		requestParam.itemId = request.getItemId();
		requestParam.state = "com.ibm.rqm.executionframework.common.requeststate.cancelled";
		IAdapterRequestRestService execRequestRestSvc =
				(IAdapterRequestRestService) getService(IAdapterRequestRestService.class);
		// From here on, request is the item returned by the update call, not the one passed in,
		// and its configuration and result are read from it.
		request = execRequestRestSvc.postCreateRequest(requestParam);

		final IRepositoryItemService rSvc =
				(IRepositoryItemService) getService(IRepositoryItemService.class);
		IConfigurationHandle configH = request.getConfiguration();

		IConfiguration configuration = null;
		// The anonymous Callable must capture an effectively final variable, so the reassigned
		// request is copied here.
		final IExecutionRequest finalRequest = request;
		if (configH != null) {
			configuration = (IConfiguration) rSvc.fetchItem(configH, null);
			// When the request carries a configuration, the adapter and result updates run with
			// that configuration active so both are written against it; with no configuration they
			// run in the current context.
			runWithActiveConfiguration(new Callable<IItem>() {
				@Override
				public IItem call() throws Exception {
					updateAdapterRegistryForCancel(processArea, finalRequest, rSvc);
					if (updateResultState) {
						updateResultForCancel(processArea, finalRequest.getTerResult());
					}
					return null;
				}

			}, configuration);
		} else {
			updateAdapterRegistryForCancel(processArea, request, rSvc);
			if (updateResultState) {
				updateResultForCancel(processArea, finalRequest.getTerResult());
			}
		}

		return 1;
	}

	/**
	 * Sends a cancel instruction to the adapter selected for the request. Nothing is sent when no
	 * adapter was selected or the adapter item no longer exists.
	 */
	private void updateAdapterRegistryForCancel(IProcessArea processArea, IExecutionRequest request,
			IRepositoryItemService rSvc) throws TeamRepositoryException {

		// send cancel instuction to associated adapter
		IToolAdapterHandle adapterH = request.getSelectedAdapter();
		if (adapterH != null && rSvc.itemExists(adapterH)) {
			IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry toolParam =
					new IToolAdapterRegistrationRestService.ParamsPostAdapterRegistry();
			toolParam.projectAreaItemId = processArea.getProjectArea().getItemId().getUuidValue();
			toolParam.isNew = false;
			toolParam.uuid = adapterH.getItemId();
			IInstruction cancelInstruction =
					(IInstruction) IInstruction.HELPER_TYPE.createHelper();
			cancelInstruction.setInstructionType(InstructionType.CANCEL_LITERAL.getName());
			// The adapter matches the instruction by the numeric request id written as text.
			cancelInstruction.setRequestId(String.valueOf(request.getId()));
			toolParam.instructions = new IInstruction[] { cancelInstruction };
			IToolAdapterRegistrationRestService adapterRegistryRestSvc =
					(IToolAdapterRegistrationRestService) getService(IToolAdapterRegistrationRestService.class);
			adapterRegistryRestSvc.postRegister(toolParam);
		}

	}

	/**
	 * Moves the result to deferred or inconclusive, following the project option, by posting an
	 * update; a null result handle means there is nothing to update.
	 */
	private void updateResultForCancel(IProcessArea processArea,
			IExecutionTaskResultHandle erHandle) throws TeamRepositoryException {

		// update the state of the result
		if (erHandle != null) {

			IExecutionResultRestService.ParamsPostExecResult resultParams =
					new IExecutionResultRestService.ParamsPostExecResult();
			resultParams.newExecutionResult = false;
			resultParams.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
			// The team area is set only when the process area is a team area, so a project-area
			// context leaves it unset.
			if (ProcessUtil.isTeamArea(getItemService(), processArea.getItemId())) {
				resultParams.teamArea = processArea.getItemId().getUuidValue();
			}
			resultParams.isCancelExecution = true;
			resultParams.resultItemId = erHandle.getItemId();
			if (PlanningRestUtil.isSetDeferredVerdictOnExecCancel(
					(IOptionRestService) getService(IOptionRestService.class),
					processArea.getProjectArea().getItemId())) {
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId();
			} else {
				resultParams.state = IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId();
			}

			postExecutionResult(resultParams);
		}

	}

	/**
	 * Returns null when no approval JSON is given, so callers can skip the approval update
	 * altogether.
	 */
	private IApprovalRestService.ParamsPostBatchUpdate getApprovalParams(String itemId, String approvalJson,
			String generalComment, String artifactPackageUri, String artifactItemTypeName,
			String esignPassword, String esignComment) {

		if (!RestUtils.isParameterSet(approvalJson)) {
			return null;
		}

		IApprovalRestService.ParamsPostBatchUpdate approveParams =
				new IApprovalRestService.ParamsPostBatchUpdate();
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
	 * Only task results carry a workflow state; other items are ignored here and read back as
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

	public String getWorkflowType() {

		return IWorkflowService.WorkflowType.TESTCASERESULT.name();
	}

	@Override
	protected String getFieldName(String countField, String id, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {

		// State ids are shown by their display name instead of the raw id; other count fields fall
		// back to the parent class.
		if (countField.equals("stateIds")) {
			return ExecutionResultUtil
					.getResultStateDisplayName(((IExecutionResultStateService) getService(IExecutionResultStateService.class))
							.findStateById(id, projectArea));
		}

		return super.getFieldName(countField, id, projectArea);
	}

	/**
	 * Test phases are ordered as the iterations appear in each development line of the project
	 * area, parents before their children. Keys not matching any iteration label keep their order
	 * and go last; every other field is sorted naturally in place.
	 */
	protected List<String> sortField(String field, IProjectAreaHandle pah, List<String> keys)
			throws TeamRepositoryException {

		if (field.equals("testPhases")) {
			// Works on a copy so the caller's list is not emptied; removing each match also keeps
			// a label that occurs in several lines from being added twice.
			List<String> dupKeys = new ArrayList<String>();
			dupKeys.addAll(keys);
			List<String> sortedList = new ArrayList<String>();
			IProcessWebUIService processSvc =
					(IProcessWebUIService) getService(IProcessWebUIService.class);
			for (IDevelopmentLineHandle handle : ProjectAreaRepository.make(getItemService())
					.readDevelopmentLinesProperty(pah)) {
				IProcessRestService.ParmsGetIterations parmsGetIterations = new IProcessRestService.ParmsGetIterations();
				parmsGetIterations.includeArchived = false;
				parmsGetIterations.uuid = handle.getItemId().getUuidValue();
				IterationDTO[] ds = processSvc.getIterations(parmsGetIterations);
				for (IterationDTO itrDto : ds) {
					String name = itrDto.getLabel();
					if (dupKeys.contains(name)) {
						sortedList.add(name);
						dupKeys.remove(name);
					}

					// Only one level of child iterations is visited; deeper iterations are not
					// matched by label.
					List<IterationDTO> childIterations = itrDto.getIterations();
					processChildIteration(childIterations, dupKeys, sortedList);

				}

			}
			sortedList.addAll(dupKeys);
			return sortedList;
		}

		Collections.sort(keys);
		return keys;
	}

	private void processChildIteration(List<IterationDTO> childIterations, List<String> dupKeys,
			List<String> sortedList) {

		for (IterationDTO itrDto : childIterations) {
			String name = itrDto.getLabel();
			if (dupKeys.contains(name)) {
				sortedList.add(name);
				dupKeys.remove(name);
			}
		}
	}

	public String getNameForResult(IExecutionResultRestService.ParamsGetResultName params) throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.projectArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ProjectAreaNotProvided"));
		}
		IProjectAreaHandle projectArea =
				(IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.projectArea), null);
		return ((IExecutionResultService) getService(IExecutionResultService.class))
				.nameUniquenessConstraintForNewResult(projectArea, params.suggestedName);
	}

	public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {

		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
		IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
		query.filter(filterPredicate);

		// The trailing numbers give the column position of each selected value in the result rows,
		// so readers of the rows depend on this order; insert new columns after these or renumber
		// their readers.
		query.select(query.sum(model.scriptStepCountPassed())); // 0
		query.select(query.sum(model.scriptStepCountFailed())); // 1
		query.select(query.sum(model.scriptStepCountBlocked())); // 2
		query.select(query.sum(model.scriptStepCountInconclusive())); // 3
		query.select(query.sum(model.scriptStepCountAttempted())); // 4
		query.select(query.sum(model.scriptStepCount())); // 5
		query.select(query.sum(model.scriptStepCountPermFailed())); // 6
		query.select(query.sum(model.scriptStepCountDeferred())); // 7
		query.select(query.sum(model.scriptStepCountSkipped())); // 8

		// Column 9 counts distinct results, so a result is counted once however many rows the
		// filter joins in.
		query.select(query.countDistinct(model.itemId())); // 9
		IProjectAreaHandle pa = null;
		// The project area is resolved only when a non-empty process area id is given; otherwise
		// the count field is looked up with a null project area.
		if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
			pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(pagingParams.processArea), null);
		}

		ICountSearchService svc =getCountSearchService();

		IField countField = svc.getCountField(pagingParams.countField, pa);

		// With a count field the sums are split into one row per value of that field; without one
		// the query returns a single total row.
		if (countField != null) {
			query.select(countField);
			query.groupBy(countField);
		}

		return query;
	}

	public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
			ArrayList<Object> queryParamList) throws TeamRepositoryException {

		return null;
	}

	private void addCopiedArtifactsToDTO(IExecutionResult executionResult,
			final ExecutionResultSummaryDTO dto) throws TeamRepositoryException {

		// Only copied-from and copied-root links are filled in; copied-to links are neither
		// resolved nor added.
		addCopiedArtifactsToDTO(executionResult, new TestArtifactRestCommon.SetCopyInfoOnDTO(this) {
			public boolean resolveCopiedToReferences() {

				return false;
			}

			public void addCopiedToArtifacts(List<CopiedArtifactLinkDTO> linkDTOs) {
			}

			public void addCopiedFromArtifact(CopiedArtifactLinkDTO linkDTO) {

				dto.setCopiedFromArtifact(linkDTO);
			}

			public void addCopiedRootArtifact(CopiedArtifactLinkDTO linkDTO) {

				dto.setCopiedRootArtifact(linkDTO);
			}
		});
	}

	public CopiesDTO[] getCopies(IExecutionResultRestService.ParamsGetExecResult params) throws TeamRepositoryException {

		List<CopiesDTO> copiesDTOs = new ArrayList<CopiesDTO>();
		// Returns an empty array unless copy info is requested and a result item id is given; at
		// most one entry is ever returned.
		if (params.resolveCopiedArtifactInfo && params.resultItemId != null) {
			IExecutionResultHandle resultHandle =
					(IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE, params.resultItemId, params.resultStateId);
			if (resultHandle != null) {
				IExecutionResult executionResultItem =
						(IExecutionResult) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(resultHandle, null);
				CopiesDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createCopiesDTO();
				dto.setItemId(executionResultItem.getItemId().getUuidValue());
				dto.setName(executionResultItem.getName());
				addCopiedArtifactsToDTO(executionResultItem, dto);
				copiesDTOs.add(dto);
			}
		}
		return copiesDTOs.toArray(new CopiesDTO[copiesDTOs.size()]);
	}

	protected IItemHandle getCopiedFrom(IItem currentItem) {

		if (currentItem instanceof IExecutionResult) {
			return ((IExecutionResult) currentItem).getCopiedFrom();
		}
		return null;
	}

	protected IItemHandle getCopiedRoot(IItem currentItem) {

		if (currentItem instanceof IExecutionResult) {
			return ((IExecutionResult) currentItem).getCopiedRoot();
		}
		return null;
	}

	protected IProcessAreaHandle getProcessArea(IItem currentItem) {

		if (currentItem instanceof IExecutionResult) {
			return ((IExecutionResult) currentItem).getProcessArea();
		}
		return null;
	}

	protected String getItemName(IItemHandle handle) throws TeamRepositoryException {

		IItem fullState = getFullState(handle);
		if (fullState instanceof IExecutionResult) {
			return ((IExecutionResult) fullState).getName();
		}
		return null;
	}

	/**
	 * Returns -1 when the handle does not resolve to an execution result.
	 */
	protected int getId(IItemHandle handle) throws TeamRepositoryException {

		IItem fullState = getFullState(handle);
		if (fullState instanceof IExecutionResult) {
			return ((IExecutionResult) fullState).getId();
		}
		return -1;
	}

	/**
	 * A copied root counts only when it exists and is not archived.
	 */
	protected boolean isValidCopiedRootArtifact(TestArtifact testArtifact) {

		if (testArtifact != null && !testArtifact.isArchived()) {
			return true;
		}
		return false;
	}

	protected IItemQuery getCopiedFromQuery() {

		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Finds unarchived results in one project area that were copied from one item; the first
		// handle argument is the project area and the second the source item.
		query.filter(model.processArea().projectArea()._eq(query.newItemHandleArg())._and(model
				.copiedFrom()._eq(query.newItemHandleArg())._and(model.archived()._isFalse())));
		return query;
	}

}
