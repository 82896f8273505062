package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;

/**
 * REST service for test case execution records.
 * It covers converting search results to summary DTOs, fetching execution work items
 * by the various criteria, and building grouped execution status counts.
 */
public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon
		implements ITestcaseExecutionRecordRestService, ExecutionConstants {

	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results,
			IPagedSearchRestService.PagedSearchParamWrapper paramWrapper) throws TeamRepositoryException {

		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<ExecutionWorkItemSummaryDTO>();

		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		// Defect resolution is driven by the traceability view flag. The configuration, PLE and
		// process area values below are copied only in that case, so later code must check
		// resolveDefects before using them.
		params.resolveDefects = paramWrapper.traceabilityViewType; // defects will be resolved only if they are being requested

		if(params.resolveDefects){
			params.gcConfigValue = paramWrapper.gcConfigValue;
			params.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(paramWrapper.processArea);
			params.processArea = paramWrapper.processArea;
		}
		// Build, owner, TER, test case, phase and plan are never resolved for search summaries,
		// which keeps each row light. Categories, attributes, TSERs and requirements follow the
		// request.
		params.resolveBuild = false;
		params.resolveCategories = paramWrapper.resolveCategories;
		params.resolveCustomAttributes = paramWrapper.resolveCustomAttributes;
		params.resolveParentCustomAttributes = paramWrapper.resolveParentAttributes;
		params.resolveOwner = false;
		params.resolveTER = false;
		params.resolveTestCase = false;

		params.resolveTestPhase = false;
		params.resolveTestPlan = false;
		params.resolveTSERs = paramWrapper.resolveTSERs;
		params.resolveRequirements = paramWrapper.resolveRequirements;
		params.isPrintCmd = paramWrapper.isPrintCmd;
		// always resolve the rollup result
		params.resolveRollupResult = true;

		List<ExecutionResultSummaryDTO> currentExecutionResults = new ArrayList<ExecutionResultSummaryDTO>();
		// Null handles in the results are skipped. The cast assumes every non-null handle is a
		// fully fetched ITestcaseExecutionRecord.
		for (IItemHandle executionWorkItem : results) {
			if (executionWorkItem != null) {
				ExecutionWorkItemSummaryDTO dto = executionWorkItemToSummaryDTO((ITestcaseExecutionRecord) executionWorkItem, false, paramWrapper.traceabilityViewType, params);
				workItemDTOs.add(dto);
				// Only non-null current results are collected, so records without a result produce
				// a DTO but take no part in the defect augmentation below.
				ExecutionResultSummaryDTO currentResult = dto.getCurrentResult();
				if (currentResult != null) {
					currentExecutionResults.add(currentResult);
				}
			}
		}

		// resolve link index related fields only if current results are available
		if (currentExecutionResults.size() > 0) {
			// If the resolve defects is false, that means defects does not have to be resolved.
			// No need to update the executionResult dto with defect information.
			if (params.resolveDefects && params.isPLEEnabledInProject && params.gcConfigValue != null
					&& ! LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {
				try {
					IProjectAreaHandle	projectAreaHandle;
				    projectAreaHandle = createProjectAreaHandle(params.processArea);
				    ExecutionResultRestService.augmentDTOsWithLinkIndexDefects(this, currentExecutionResults, projectAreaHandle,
				    			params.gcConfigValue);
				} catch (TeamRepositoryException teamExp) {
					// A failure here is logged and the DTOs are still returned without link-index
					// defects, so a link-index problem does not fail the whole search.
					log.error(teamExp.getMessage());
				}
			}
		}
		return workItemDTOs;
	}


	@Override
	public ITestcaseExecutionRecord[] getWorkItem(ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem params) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
		IRepositoryItemService rSvc=(IRepositoryItemService) getService(IRepositoryItemService.class);
		IContributorHandle owner = null;

		ITestcaseExecutionRecord[] execWi = new ITestcaseExecutionRecord[0];
		if(params.owner != null){
			// The owner is resolved once up front because both the test case branch and the id
			// branches filter by it.
			owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
		}

		if (params.testCaseItemId != null) {
			IVersionedTestCaseHandle testCaseHandle = (IVersionedTestCaseHandle) getItemHandle(IVersionedTestCase.ITEM_TYPE, params.testCaseItemId, null);
			// A non-zero revision takes precedence over the owner, so an owner filter is ignored
			// when a revision is given.
			if (params.testCaseRevision != 0) {
				return getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCaseRevision(testCaseHandle, params.testCaseRevision, params.includeArchived, projectArea);
			}
			if (owner != null) {
				return getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCaseAndOwner(testCaseHandle, owner, params.includeArchived, projectArea);
			}
			return getTestcaseExecutionRecordService().findAllExecutionWorkitemsByTestCase(testCaseHandle, params.includeArchived, projectArea);
		}
		if (params.resultItemId != null) {
			IExecutionResultHandle resultHandle = (IExecutionResultHandle) getItemHandle(IExecutionResult.ITEM_TYPE,
					params.resultItemId, params.resultStateId);
			IExecutionResult result = (IExecutionResult) rSvc.fetchItem(resultHandle, null);
			ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) result.getExecutionRecord();
			ITestcaseExecutionRecord ewi = null;
			// A result whose execution record no longer exists returns an empty array rather than
			// failing.
			try {
				ewi = (ITestcaseExecutionRecord) rSvc.fetchItem(ewiHandle, null);
			} catch (ItemNotFoundException e) {

			}
			if (ewi != null) {
				// With a state id, the specific historical state of the record is returned instead
				// of the current one.
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					ITestcaseExecutionRecordHandle handle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(ewi.getItemId(), params.ewiStateId);
					ewi=(ITestcaseExecutionRecord) (getItemService().fetchState(handle, null));
				}
				return new ITestcaseExecutionRecord[]{ewi};
			}
			return new ITestcaseExecutionRecord[0];
		}
		if (owner != null && params.id == null) {
			// Handles the case where the user passes an owner and no id parameter.
			return getTestcaseExecutionRecordService().findAllExecutionWorkItemsByOwner(owner, params.includeArchived, projectArea);
		}

		if (params.id != null) {
			ITestcaseExecutionRecord executionWorkItem;
			// The id must be a numeric string. A non-numeric value throws NumberFormatException
			// from parseInt.
			executionWorkItem = getTestcaseExecutionRecordService().findExecutionWorkitemWithId(Integer.parseInt(params.id),
				params.includeArchived, projectArea);
			if (executionWorkItem == null){
				return execWi;
			}
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				String testcaseExecRecItemID = CommonUtils.resolveStateId(executionWorkItem, rSvc);
				// If the client's state id differs from the current state, a stale-data exception
				// is raised instead of returning data the client does not expect.
				if (!params.ewiStateId.equals(testcaseExecRecItemID)) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
				}
			}
			if(owner != null){
				IContributor ownerContributor = (IContributor) rSvc.fetchItem(executionWorkItem.getOwner(), null);
				// The user sent an owner and an id and its assoc with it
				if (ownerContributor != null && ownerContributor.getUserId().equals(params.owner)) {
					execWi = new ITestcaseExecutionRecord[]{executionWorkItem};
				}

			}else{
				execWi = new ITestcaseExecutionRecord[]{executionWorkItem};
			}
			return execWi;
		}

		if (RestUtils.isParameterSet(params.itemId)) {
			ITestcaseExecutionRecordHandle executionWorkItem = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE
					.createItemHandle(params.itemId, params.ewiStateId);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			ITestcaseExecutionRecord ewi = null;
			// Without a state id, the current item is fetched. With one, that exact state is
			// fetched.
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchState(executionWorkItem, null);
			} else {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchItem(executionWorkItem, null);
			}
			execWi = new ITestcaseExecutionRecord[]{ewi};
			return execWi;
		}
		if (params.externalId != null){
			ITestcaseExecutionRecord executionWorkItem = getTestcaseExecutionRecordService().findExecutionWorkitemWithExternalId(
					params.externalId, params.includeArchived, params.includeCloneForSnapshot, projectArea);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				String testcaseExecRecItemID = CommonUtils.resolveStateId(executionWorkItem, rSvc);
				if (!params.ewiStateId.equals(testcaseExecRecItemID)) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
				}
			}
			execWi = new ITestcaseExecutionRecord[]{executionWorkItem};
			return execWi;
		}

		// An empty itemIds array is treated like an absent one and falls through to the error
		// below.
		if (params.itemIds !=null && params.itemIds.length >0){
			return getTestcaseExecutionRecordService().findExecutionWorkitemWithItemIds(params.itemIds, params.includeArchived, projectArea);
		}

		// The project area name is fetched only to build the error message for a request with no
		// usable parameter.
		String projectAreaName = ((IProjectArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectArea, null)).getName();

		// Cannot handle invalid parameters: not enough information to complete the request
		String userid = getAuthenticatedUserId();
		LogUtils.error("com.ibm.rqm.execution.service", "EXEC_TCER_FETCH_ALL_ERROR", new Object[] { projectAreaName, userid });
		throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.execution.service", "EXEC_TCER_FETCH_ALL_ERROR", new Object[] { projectAreaName, userid }));
	}


	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByOwner(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		// Grouping needs at least one owner value, so an empty or missing list is rejected.
		if(pagingParams.ownerUUIDs == null || pagingParams.ownerUUIDs.length == 0){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"ownerUUIDs"})); //$NON-NLS-1$
		}

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

        List<String> ownerList = new ArrayList<String>();
		// Duplicates are dropped while first-seen order is kept, so each group appears once in
		// request order. Example: [a, b, a] gives [a, b].
		for (String owner : pagingParams.ownerUUIDs) {
			if (!ownerList.contains(owner)) {
				ownerList.add(owner);
			}
		}

		return getExecutionStatusGroupByField(pagingParams, model.owner().itemId(), ownerList, true);
	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByPriority(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		if(pagingParams.priority == null || pagingParams.priority.length == 0){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"priority"})); //$NON-NLS-1$
		}

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

        List<String> priorityList = new ArrayList<String>();
		for (String priority : pagingParams.priority) {
			if (!priorityList.contains(priority)) {
				priorityList.add(priority);
			}
		}

		// Priority values are passed with the last flag set to false, unlike the item-id based
		// groupings, which pass true.
		return getExecutionStatusGroupByField(pagingParams, model.executionPriority(), priorityList, false);
	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPlan(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		// An empty plan list is accepted only when unassigned plans are requested, since the
		// grouping then still has one value to report.
		if((pagingParams.vTestPlanItemIds == null || pagingParams.vTestPlanItemIds.length == 0)
				&& pagingParams.includeUnassignedTestPlan == false){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"vTestPlanItemIds"})); //$NON-NLS-1$
		}

		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

		List<String> planList = new ArrayList<String>();
		// plan ids may be absent when only unassigned test plans are requested
		if (pagingParams.vTestPlanItemIds != null) {
			for(String plan : pagingParams.vTestPlanItemIds){
				if (!planList.contains(plan)) {
					planList.add(plan);
				}
			}
		}
		if(pagingParams.includeUnassignedTestPlan){
			// The literal "Unassigned" stands in the value list for records without a test plan.
			// It is appended after the de-duplicated ids, so it always comes last.
			planList.add("Unassigned");
		}

        return getExecutionStatusGroupByField(pagingParams, model.testPlan().itemId(), planList, true);

	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPhase(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {

		if(pagingParams.testPhases == null || pagingParams.testPhases.length == 0){
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"testPhases"})); //$NON-NLS-1$
		}

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

		List<String> phaseList = new ArrayList<String>();
		for(String phase : pagingParams.testPhases){
			if (!phaseList.contains(phase)) {
				phaseList.add(phase);
			}
		}

		// Phases are matched by the item id of the phase's iteration, so callers pass iteration
		// item ids.
		return getExecutionStatusGroupByField(pagingParams, model.phase().iteration().itemId(), phaseList, true);
	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByCategory(
			ITestcaseExecutionRecordRestService.ParamsTERGroupByExecutionStatus pagingParams) throws TeamRepositoryException {

		if (pagingParams.categories == null || pagingParams.categories.length == 0 || pagingParams.categoryTypeItemId == null) {
			throw new TeamRepositoryException (Messages.getClientString("Execution_RestService_Common_7", new Object[] {"categories or categoryTypeItemId"})); //$NON-NLS-1$
		}

		IColumnMappingService mapSvc = (IColumnMappingService) getService(IColumnMappingService.class);

		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();

		IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);

		// Map the item id of the category type to the corresponding field in the model
		ICategoryTypeHandle catTypeHandle = (ICategoryTypeHandle) ICategoryType.ITEM_TYPE.createItemHandle(pagingParams.categoryTypeItemId, null);
		// The category type is mapped to the model field that holds its item ids. This field is
		// used for grouping in place of a fixed model property.
		IField catTypeNameField = mapSvc.getCategoryItemIdFieldByType(paHandle, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, model, catTypeHandle);

		List<String> categoryList = new ArrayList<String>();
		for (String category : pagingParams.categories) {
			// Each entry is expected as "<categoryTypeUuid>:<v1,v2,...>". The limit of 2 keeps any
			// further colons inside the value part. An entry with no colon yields a one-element
			// array, so typeAndValues[1] would throw if its type matched.
			String[] typeAndValues = category.split(":", 2);
			// Entries for other category types are skipped, so a request may mix types and only
			// the requested one contributes values. Example: "T1:a,b" and "T2:c" with
			// categoryTypeItemId T1 give [a, b].
			if (pagingParams.categoryTypeItemId.getUuidValue().equals(typeAndValues[0])) {
				String categoryDelimitedSet = typeAndValues[1];
				// Values are split on commas only and are not trimmed, so "a, b" yields "a" and "
				// b" as distinct values.
				String[] categoryValues = categoryDelimitedSet.split(",");
				for (String categoryValue : categoryValues) {
					if (!categoryList.contains(categoryValue)) {
						categoryList.add(categoryValue);
					}
				}
			}

		}

		return getExecutionStatusGroupByField(pagingParams, catTypeNameField, categoryList, true);
	}

}
