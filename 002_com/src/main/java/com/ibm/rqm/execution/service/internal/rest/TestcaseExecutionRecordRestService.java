package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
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
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements
		ITestcaseExecutionRecordRestService, ExecutionConstants {
	private static final int TER_BUCKET_SIZE = 50;
	private static final String EXEC_TCER_FETCH_ALL_ERROR = "EXEC_TCER_FETCH_ALL_ERROR";
	private static final String EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR = "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR";

	public IPagedSearchService getPagedSearchService() {
		return getTestcaseExecutionRecordService();
	}

	@Override
	public PagedSearchResultDTO getPagedSearchResult(
			final IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		// The project area is optional here; when absent, null goes to the configuration service.
		final IProjectAreaHandle projectArea;

		if (RestUtils.isParameterSet(pagingParams.projectArea)) {
			projectArea = (IProjectAreaHandle) getItemHandle(
					IProjectArea.ITEM_TYPE, pagingParams.projectArea, null);
		} else {
			projectArea = null;
		}

		// The search runs inside the configuration service's callable so that, when needed, it
		// sees a default configuration for the project area.
		IQualityManagerConfigurationService
				configService = getService(IQualityManagerConfigurationService.class);
		return (PagedSearchResultDTO) configService
				.executeWithDefaultConfigurationConfigurationIfNecessary(
						new Callable<PagedSearchResultDTO>() {
							@Override
							public PagedSearchResultDTO call() throws Exception {
								return doGetPagedSearchResult(pagingParams);
							}
						}, projectArea);

	}

	/**
	 * Calls the inherited search directly; calling getPagedSearchResult from here would re-enter
	 * the configuration wrapper.
	 */
	private PagedSearchResultDTO doGetPagedSearchResult(
			final IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		return super.getPagedSearchResult(pagingParams);
	}

	public ICountSearchService getCountSearchService() {
		return getTestcaseExecutionRecordService();
	}

	/**
	 * Builds the filter predicate for a paged search from the request parameters, appending query
	 * values to queryParamList; processArea is required and its absence throws.
	 */
	public IPredicate buildQueryPredicate(IQuery searchQuery,
			ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException
	{
	    // Validate mandatory params.
		if (!RestUtils.isParameterSet(params.processArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3")); //$NON-NLS-1$
		}

		// Must run before the checks below, because it can fill in tserItemId and vTestCaseUUIDs
		// on params.
		deriveFilterParamsForTSERFilter(params);

		// A TSER filter that resolves to no test cases yields no predicate at all, so nothing is
		// matched rather than every record; the null return must stay ahead of predicate building.
		if ((params.tserItemId != null)
				&& ((params.vTestCaseUUIDs == null) || (params.vTestCaseUUIDs.length == 0))) {
			return null;
		}

		// Get predicate from params.
		IProjectAreaHandle paHandle = createProjectAreaHandle(params.processArea);
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(
				params.teamAreas, params.processArea);

		// Strings.
		String name = RestUtils.isParameterSet(params.name) ? params.name
				: null;
		String testCaseName = RestUtils.isParameterSet(params.testCaseName) ? params.testCaseName
				: null;
		UUID[] vTestCaseUUIDs = RestUtils.parseUUID(params.vTestCaseUUIDs);
		String testPlanName = RestUtils.isParameterSet(params.testPlanName) ? params.testPlanName
				: null;

		// Only ever switches the flag on here; a caller that already asked for unassigned plans
		// keeps that setting whatever the name holds.
		if (!params.includeUnassignedTestPlan) {
			params.includeUnassignedTestPlan = RestUtils.isUnassignedValue(
					testPlanName, false);
		}

		// Runs after the name check so either an unassigned plan name or an unassigned marker
		// among the plan item ids turns on unassigned plans; the markers are cleared before the
		// ids are parsed as UUIDs below.
		if (RestUtils.checkAndClearUnassignedItemIds(params.vTestPlanItemIds, true)) {
			params.includeUnassignedTestPlan = true;
		}

		String[] vTestPlanItemIds = RestUtils
				.removeEmptyElements(params.vTestPlanItemIds);
		UUID[] vTestPlanUUIDs = RestUtils.parseUUID(vTestPlanItemIds);

		String configuration = RestUtils
				.isParameterSet(params.configuration) ? params.configuration
				: null;
		UUID[] originators = parseContributorsUUID(params.originatorUUIDs);
		UUID[] owners = parseContributorsUUID(params.ownerUUIDs);
		String[] categories = RestUtils
				.removeEmptyElements(params.categories);
		String[] parentArtifactCategories =
				RestUtils.removeEmptyElements(params.parentArtifactCategories);
		String defaultScriptName = RestUtils.isParameterSet(params.defaultScriptName) ? params.defaultScriptName : null;

		String[] vScriptItemIds = RestUtils
				.removeEmptyElements(params.vScriptUUIDs);
		UUID[] vScriptUUIDs = RestUtils.parseUUID(vScriptItemIds);

		String[] stateIds = RestUtils
				.removeEmptyElements(params.stateIds);
		String[] executionPriorities = RestUtils.removeEmptyElements(params.priority);

		// Weight.
		String weightComparator = RestUtils
				.isParameterSet(params.weightComparator) ? params.weightComparator
				: null;
		// Unset numeric filters become -1, which the predicate builder is given in place of a
		// value; a set but non-numeric value throws NumberFormatException instead of being
		// ignored.
		int weightValue = RestUtils.isParameterSet(params.weightValue) ? Integer
				.parseInt(params.weightValue.trim()) : -1;

		// Verdict fields.
		String passedPointComparator = RestUtils
				.isParameterSet(params.passedPointComparator) ? params.passedPointComparator
				: null;
		int passedPointValue = RestUtils
				.isParameterSet(params.passedPointValue) ? Integer.parseInt(params.passedPointValue
				.trim()) : -1;

		String failedPointComparator = RestUtils
				.isParameterSet(params.failedPointComparator) ? params.failedPointComparator
				: null;
		int failedPointValue = RestUtils
				.isParameterSet(params.failedPointValue) ? Integer.parseInt(params.failedPointValue
				.trim()) : -1;

		String blockedPointComparator = RestUtils
				.isParameterSet(params.blockedPointComparator) ? params.blockedPointComparator
				: null;
		int blockedPointValue = RestUtils
				.isParameterSet(params.blockedPointValue) ? Integer.parseInt(params.blockedPointValue
				.trim()) : -1;

		String inconclusivePointComparator = RestUtils
				.isParameterSet(params.inconclusivePointComparator) ? params.inconclusivePointComparator
				: null;
		int inconclusivePointValue = RestUtils
				.isParameterSet(params.inconclusivePointValue) ? Integer
				.parseInt(params.inconclusivePointValue.trim())
				: -1;

		String deferredPointComparator = RestUtils
				.isParameterSet(params.deferredPointComparator) ? params.deferredPointComparator
				: null;
		int deferredPointValue = RestUtils
				.isParameterSet(params.deferredPointValue) ? Integer
				.parseInt(params.deferredPointValue.trim())
				: -1;

		String permFailedPointComparator = RestUtils
				.isParameterSet(params.permFailedPointComparator) ? params.permFailedPointComparator
				: null;
		int permFailedPointValue = RestUtils
				.isParameterSet(params.permFailedPointValue) ? Integer
				.parseInt(params.permFailedPointValue.trim())
				: -1;

		String attemptedPointComparator = RestUtils
				.isParameterSet(params.attemptedPointComparator) ? params.attemptedPointComparator
				: null;
		int attemptedPointValue = RestUtils
				.isParameterSet(params.attemptedPointValue) ? Integer
				.parseInt(params.attemptedPointValue.trim())
				: -1;

		String totalPointComparator = RestUtils
				.isParameterSet(params.totalPointComparator) ? params.totalPointComparator
				: null;
		int totalPointValue = RestUtils
				.isParameterSet(params.totalPointValue) ? Integer
				.parseInt(params.totalPointValue.trim())
				: -1;

		Boolean isBlocking = RestUtils
				.isParameterSet(params.isBlocking) ? Boolean
				.valueOf(params.isBlocking)
				: null;

		String[] channelIds = RestUtils.removeEmptyElements(params.channelIds);

		String estimateComparator = RestUtils
				.isParameterSet(params.estimateComparator) ? params.estimateComparator
				: null;
		long estimateValue = RestUtils.isParameterSet(params.estimateValue) ? Long
				.parseLong(params.estimateValue.trim())
				: -1;

		String timeSpentComparator = RestUtils
				.isParameterSet(params.timeSpentComparator) ? params.timeSpentComparator
				: null;
		long timeSpentValue = RestUtils
				.isParameterSet(params.timeSpentValue) ? Long
				.parseLong(params.timeSpentValue.trim())
				: -1;

		// Modification range and modifier.
		Long modifiedFrom = params.modifiedFrom;
		Long modifiedTo = params.modifiedTo;
		String modifiedBy = params.modifiedBy;

		// Longs.
		Long resultModifiedFrom = params.resultModifiedFrom;
		Long resultModifiedTo = params.resultModifiedTo;

		Long resultCompletedFrom = params.resultCompletedFrom;
		Long resultCompletedTo = params.resultCompletedTo;

		int calculatedRisk = getIntValue(params.calculatedRisk, -1);

		int communityRisk = getIntValue(params.communityRisk, -1);

		String defects = RestUtils.isParameterSet(params.defects) ? params.defects : null;
		String virtualService = RestUtils.isParameterSet(params.virtualService) ? params.virtualService : null;

		// Validation
		if (modifiedFrom != null && modifiedTo != null
				&& modifiedTo.compareTo(modifiedFrom) < 0) {
			throw new TeamRepositoryException(
					Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
		}

		String buildRecordName =
				RestUtils.isParameterSet(params.buildRecordName) ? params.buildRecordName : null;

		return getTestcaseExecutionRecordService()
				.getTestcaseExecutionRecordFilterPredicate(searchQuery,
						queryParamList, paHandle, teamAreas,
						params.includeArchived, params.isArchived, params.isPurged,
						params.id, name, testCaseName, vTestCaseUUIDs, configuration,
						originators, owners, stateIds, categories,
						weightComparator, weightValue,
						passedPointComparator, passedPointValue,
						failedPointComparator, failedPointValue,
						blockedPointComparator, blockedPointValue,
						inconclusivePointComparator, inconclusivePointValue,
						deferredPointComparator, deferredPointValue,
						permFailedPointComparator, permFailedPointValue,
						attemptedPointComparator, attemptedPointValue,
						totalPointComparator, totalPointValue,
						estimateComparator, estimateValue,
						timeSpentComparator, timeSpentValue,
						testPlanName, vTestPlanUUIDs,
						params.includeUnassignedTestPlan,
						params.testPhases, 
						defaultScriptName, params.isForNoneScript, vScriptUUIDs,
						isBlocking,
						communityRisk, calculatedRisk, modifiedFrom, modifiedTo, modifiedBy,
						resultModifiedFrom, resultModifiedTo,
						resultCompletedFrom, resultCompletedTo, executionPriorities,
						new ParamsCustomAttributes(params), 
						parentArtifactCategories, channelIds, defects, virtualService, buildRecordName);
	}

	/**
	 * Turns fetched records into summary DTOs; each handle is cast to a full record, so results
	 * must already hold fetched items, and null entries are skipped.
	 */
	public List<?> toSearchResultsDTO(List<IItemHandle> results, final IPagedSearchRestService.PagedSearchParamWrapper paramWrapper)
			throws TeamRepositoryException
	{
		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<ExecutionWorkItemSummaryDTO>();

		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		params.resolveDefects = paramWrapper.traceabilityViewType;

		if (params.resolveDefects) {
			params.gcConfigValue = paramWrapper.gcConfigValue;
			params.isPLEEnabledInProject = isPLEEnabledInProject(paramWrapper.processArea);
			params.processArea = paramWrapper.processArea;
		}

		// Only defects may be resolved for each current result; build, categories, attributes,
		// owner, record, test case, phase and plan are always left unresolved to keep the listing
		// light.
		params.resolveBuild = false;
		params.resolveCategories = false;
		params.resolveCustomAttributes = false;
		params.resolveOwner = false;
		params.resolveTER = false;
		params.resolveTestCase = false;
		params.resolveTestPhase = false;
		params.resolveTestPlan = false;

		List<ExecutionResultSummaryDTO> currentExecutionResults = new ArrayList<ExecutionResultSummaryDTO>();
		for (IItemHandle executionWorkItem : results) {
			if (executionWorkItem != null) {
				ExecutionWorkItemSummaryDTO dto = executionWorkItemToSummaryDTO(
						(ITestcaseExecutionRecord) executionWorkItem,
						false,
						paramWrapper.traceabilityViewType,
						params);
				workItemDTOs.add(dto);
				ExecutionResultSummaryDTO currentResult = dto.getCurrentResult();
				if (currentResult != null) {
					currentExecutionResults.add(currentResult);
				}
			}
		}

		// Link index defects are added in one pass over all current results, and only when defects
		// are asked for, PLE is on, a global configuration is given and at least one record has a
		// current result.
		if (currentExecutionResults.size() > 0
				&& params.resolveDefects
				&& params.isPLEEnabledInProject
				&& params.gcConfigValue != null) {
			// Defects come from the link index when the link type is not stored locally.
			if (!LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) { //$NON-NLS-1$
				try {
					IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);
					ExecutionResultRestService.augmentDTOsWithLinkIndexDefects(
							this,
							currentExecutionResults,
							projectAreaHandle,
							params.gcConfigValue);
				} catch (TeamRepositoryException teamExp) {
					// A link index failure is only logged, so the listing still comes back, just
					// without those defects.
					getLog().error(teamExp.getMessage());
				}
			}
		}

		return workItemDTOs;
	}

	/**
	 * Finds records by one criterion, tried in a fixed order: test case, result, owner alone, id,
	 * item id, external id, then item ids. The first one set wins and the rest are ignored; with
	 * none set the call logs and throws rather than return every record.
	 */
	public ITestcaseExecutionRecord[] getWorkItem(
			ITestcaseExecutionRecordRestService.ParametersGetExecWorkItem params) throws TeamRepositoryException
	{
		// Project Area
		IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(
				getItemService(), params);
		IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
		IContributorHandle owner = null;

		ITestcaseExecutionRecord[] execWi = new ITestcaseExecutionRecord[0];

		if (params.owner != null) {
			owner = getService(IContributorService.class)
					.fetchContributorByUserId(params.owner);
		}

		// Test Case
		if (params.testCaseItemId != null) {
			IVersionedTestCaseHandle testCaseHandle = (IVersionedTestCaseHandle) getItemHandle(
					IVersionedTestCase.ITEM_TYPE, params.testCaseItemId, null);
			// A non-zero revision wins over the owner filter; owner is not applied on this path.
			if (params.testCaseRevision != 0) {
				return getTestcaseExecutionRecordService()
						.findAllExecutionWorkitemsByTestCaseRevision(
								testCaseHandle, params.testCaseRevision,
								params.includeArchived, projectArea);
			}
			if (owner != null) {
				return getTestcaseExecutionRecordService()
						.findAllExecutionWorkitemsByTestCaseAndOwner(
								testCaseHandle, owner, params.includeArchived,
								projectArea);
			}
			return getTestcaseExecutionRecordService()
							.findAllExecutionWorkitemsByTestCase(testCaseHandle,
									params.includeArchived, projectArea);
		}

		// Result
		if (params.resultItemId != null) {
			IExecutionResultHandle resultHandle = (IExecutionResultHandle) getItemHandle(
					IExecutionResult.ITEM_TYPE, params.resultItemId,
					params.resultStateId);
			IExecutionResult result = (IExecutionResult) rSvc.fetchItem(
					resultHandle, null);
			// Goes from the result to its record; a missing result makes result null and the call
			// throws NullPointerException here.
			ITestcaseExecutionRecordHandle ewiHandle = (ITestcaseExecutionRecordHandle) result
					.getExecutionRecord();
			ITestcaseExecutionRecord ewi = (ITestcaseExecutionRecord) rSvc
					.fetchItem(ewiHandle, null);

			if (ewi != null) {
				// If a specific state of the ewi has been specified, then use it.
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					ITestcaseExecutionRecordHandle handle = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(
							ewi.getItemId(), params.ewiStateId);
					ewi = (ITestcaseExecutionRecord) getItemService().fetchState(handle, null);

				}
				return new ITestcaseExecutionRecord[] { ewi };
			} else {
				return new ITestcaseExecutionRecord[0];
			}
		}

		// Owner
		if (owner != null && params.id == null) {
			return getTestcaseExecutionRecordService()
					.findAllExecutionWorkItemsByOwner(owner,
							params.includeArchived, projectArea);
		}

		// ID
		if (params.id != null) {
			ITestcaseExecutionRecord executionWorkItem;
			// The record is returned only if its owner's user id equals params.owner; otherwise
			// the empty array comes back, not an error.
			if (owner != null) {
				executionWorkItem = getTestcaseExecutionRecordService()
						.findExecutionWorkitemWithId(
								Integer.parseInt(params.id),
								params.includeArchived, projectArea);

				if (null == executionWorkItem) {
					return execWi;
				}
				// A stated state id must match the record's current state, or a stale data error
				// is thrown so the caller does not act on an outdated copy.
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					String resolvedStateId = CommonUtils.resolveStateId(executionWorkItem, rSvc);
					if (!params.ewiStateId.equals(resolvedStateId)) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
					}
				}
				IContributor owner_ = (IContributor) rSvc
						.fetchItem(executionWorkItem.getOwner(), null);
				if (owner_ != null && owner_.getUserId().equals(params.owner)) {
					execWi = new ITestcaseExecutionRecord[] { executionWorkItem };
				}
			} else {
				executionWorkItem = getTestcaseExecutionRecordService()
						.findExecutionWorkitemWithId(
								Integer.parseInt(params.id),
								params.includeArchived, projectArea);
				if (null == executionWorkItem) {
					return execWi;
				}
				if (RestUtils.isParameterSet(params.ewiStateId)) {
					String resolvedStateId = CommonUtils.resolveStateId(executionWorkItem, rSvc);
					if (!params.ewiStateId.equals(resolvedStateId)) {
						throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
					}
				}
				execWi = new ITestcaseExecutionRecord[] { executionWorkItem };
			}
			return execWi;
		}

		if (RestUtils.isParameterSet(params.itemId)) {
			ITestcaseExecutionRecordHandle executionWorkItem = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.
				createItemHandle(params.itemId, params.ewiStateId);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			// If a specific state has been specified, return just that state.
			ITestcaseExecutionRecord ewi = null;
			// With a state id the exact state is fetched and no staleness check is made, unlike
			// the id and external id paths.
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchState(executionWorkItem, null);
			} else {
				ewi = (ITestcaseExecutionRecord) getItemService().fetchItem(executionWorkItem, null);
			}
			execWi = new ITestcaseExecutionRecord[] { ewi };
			return execWi;
		}

		// External ID
		if (params.externalId != null) {
			ITestcaseExecutionRecord executionWorkItem = getTestcaseExecutionRecordService()
					.findExecutionWorkitemWithExternalId(params.externalId,
							params.includeArchived,
							params.includeCloneForSnapshot,
							projectArea);
			if (executionWorkItem == null) {
				return new ITestcaseExecutionRecord[0];
			}
			if (RestUtils.isParameterSet(params.ewiStateId)) {
				String resolvedStateId = CommonUtils.resolveStateId(executionWorkItem, rSvc);
				if (!params.ewiStateId.equals(resolvedStateId)) {
					throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), executionWorkItem, null);
				}
			}
			execWi = new ITestcaseExecutionRecord[] { executionWorkItem };
			return execWi;
		}

		// IDs
		if ((params.itemIds != null) && (params.itemIds.length > 0)) {
			return getTestcaseExecutionRecordService()
					.findExecutionWorkitemWithItemIds(params.itemIds,
							params.includeArchived, projectArea);
		}

		// Reached only when no criterion was set; the project area name and user are fetched just
		// for the logged and thrown message.
		IProjectArea projectAreaDto = (IProjectArea) rSvc.fetchItem(projectArea, null);
		String projectAreaName = projectAreaDto.getName();
		String userid = getAuthenticatedUserId();
		LogUtils.error("com.ibm.rqm.execution.service", EXEC_TCER_FETCH_ALL_ERROR, new Object[] {projectAreaName, userid}); //$NON-NLS-1$
		throw new IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.execution.service", EXEC_TCER_FETCH_ALL_ERROR, new Object[] {projectAreaName, userid})); //$NON-NLS-1$
	}

	/**
	 * Groups execution status by owner over the owners named in ownerUUIDs, which must hold at
	 * least one entry or the call throws.
	 */
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByOwner(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
	{
		if ((pagingParams.ownerUUIDs == null)
				|| (pagingParams.ownerUUIDs.length == 0)) {
			throw new TeamRepositoryException(
					Messages.getClientString("Execution_RestService_Common_7", new Object[] { "ownerUUIDs" })); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// Get the query model
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService()
				.getQueryModel();

		// Duplicate owner ids are dropped, first occurrence order kept, so each owner forms one
		// group; for example a, b, a gives a, b.
		List<String> ownerList = new ArrayList<String>();
		for (String owner : pagingParams.ownerUUIDs) {
			if (!ownerList.contains(owner)) {
				ownerList.add(owner);
			}
		}
		return getExecutionStatusGroupByField(pagingParams, model.owner()
				.itemId(), ownerList, true);
	}
}
