package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.internal.utils.ApprovalTrackingsInfo;
import com.ibm.team.process.common.IBehaviorConfiguration;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.advice.AdvisableOperation;
import com.ibm.team.process.common.advice.IOperationReport;
import com.ibm.team.process.common.advice.TeamOperationCanceledException;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {

	private static final String PLAN_FETCH_ALL_ERROR = "PLAN_FETCH_ALL_ERROR";

	private ITestPlanService getTestPlanService() {
		return (ITestPlanService) getService(ITestPlanService.class);
	}

	@Override
	public ICountSearchService getCountSearchService() {
		// The test plan service is used as the count search service as well as the paged search
		// service.
		return (ICountSearchService) getService(ITestPlanService.class);
	}

	@Override
	public TestPlanDTO[] getTestPlansDTO(ParamsGetTestPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getTestPlansAsVersionable(params);

		// Test cases and test suites are included only when a revision was requested; this
		// overrides whatever the caller set.
		params.includeTestCases = params.includeTestSuites = RestUtils.isParameterSet(params.revision);

		return toDTO(testPlans, params);
	}

	@Override
	public TestPlanSummaryDTO[] getTestPlansSummaryDTO(ParamsGetTestPlan params) throws TeamRepositoryException {
		// Summaries always exclude archived plans, regardless of the request.
		params.includeArchived = false;
		IVersionedTestPlan[] testPlans = getTestPlansAsVersionable(params);

		return toSummaryDTO(testPlans, params);
	}

	@Override
	public IPagedSearchService getPagedSearchService() {
		return getTestPlanService();
	}

	@Override
	public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
			final IPagedSearchRestService.PagedSearchParamWrapper searchParams) throws TeamRepositoryException {

		// project area is mandatory
		if (!RestUtils.isParameterSet(searchParams.processArea)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "processArea" })); //$NON-NLS-1$
		}

		IProjectAreaHandle paHandle = createProjectAreaHandle(searchParams.processArea);
		IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(searchParams.teamAreas, searchParams.processArea);
		String name = RestUtils.isParameterSet(searchParams.name) ? searchParams.name : null;
		String locked = RestUtils.isParameterSet(searchParams.locked) ? searchParams.locked : null;
		String reqCollLink = RestUtils.isParameterSet(searchParams.reqCollLink) ? searchParams.reqCollLink : null;
		String devPlanLink = RestUtils.isParameterSet(searchParams.devPlanLink) ? searchParams.devPlanLink
				: null;

		// Categories, states, id, priorities, owner ...
		String[] categories = RestUtils.removeEmptyElements(searchParams.categories);
		String[] stateIds = RestUtils.removeEmptyElements(searchParams.stateIds);
		UUID[] originators = parseContributorsUUID(searchParams.originatorUUIDs);
		String[] priorities = RestUtils.removeEmptyElements(searchParams.priority);
		String[] iterations = RestUtils.removeEmptyElements(searchParams.testPhases);
		UUID[] owners = parseContributorsUUID(searchParams.ownerUUIDs);

		// modified times
		Long modifiedFrom = searchParams.modifiedFrom;
		Long modifiedTo = searchParams.modifiedTo;

		// risks default to -1 when not given
		int calculatedRisk = getIntValue(searchParams.calculatedRisk, -1);
		int communityRisk = getIntValue(searchParams.communityRisk, -1);

		// verify that modifiedFrom is not more than modifiedTo
		if ((modifiedFrom != null) && (modifiedTo != null) && (modifiedTo.compareTo(modifiedFrom) < 0)) {
			throw new TeamRepositoryException(
					Messages.getClientString("Planning_TimeCompareError"));
		}

		IPredicate result = getTestPlanService().getTestPlanFilterPredicate(searchQuery, queryParamList, paHandle,
				teamAreas, searchParams.includeArchived, searchParams.isArchived, searchParams.isPurged, searchParams.id,
				name, originators, owners, categories, stateIds, searchParams.potentialChildren,
				searchParams.childrenPlansOnly, searchParams.parentVTestPlan, communityRisk, calculatedRisk,
				modifiedFrom, modifiedTo, searchParams.modifiedBy, searchParams.associatedReq,
				new ParamsCustomAttributes(searchParams), priorities, iterations, searchParams.approval,
				searchParams.relatedTestPlanForTestCaseItemId, searchParams.relatedTestPlanForTestSuiteItemId,
				searchParams.copiedRoot,searchParams.copiedFrom,locked,reqCollLink,devPlanLink);

		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper searchParams)
			throws TeamRepositoryException {
		ParamsTestPlanToDTO paramDto = new ParamsTestPlanToDTO();
		paramDto.includeTestSuites = false;
		paramDto.includeTestCases = false;
		// Categories, custom attributes and other attributes are resolved only when the search
		// asks for resolved attributes; suites and cases are never included in search results.
		paramDto.includeCategories = paramDto.includeCustomAttributes = searchParams.resolveAttributes;
		paramDto.traceabilityViewType = searchParams.traceabilityViewType;
		paramDto.includeAttributes = searchParams.resolveAttributes;
		paramDto.gcConfigValue = searchParams.gcConfigValue;
		paramDto.isPLEEnabledInProject = isPLEEnabledInProject(searchParams.processArea);
		paramDto.processArea = searchParams.processArea;
		TestPlanSummaryDTO[] summaryDTOs = toSummaryDTO(
				results.toArray(new IVersionedTestPlan[results.size()]), paramDto);
		// Marks which summaries have children, after the DTOs are built.
		flagChildren(searchParams.processArea, summaryDTOs);
		return (List<TestPlanSummaryDTO>) Arrays.asList(summaryDTOs);
	}

	@Override
	public TestPlanDTO postTestPlanDTO(ParamsPostTestPlan params) throws TeamRepositoryException {
		IVersionedTestPlan snapshot = null;
		IVersionedTestPlan versionable = null;
		// A snapshot request saves nothing on the plan itself; the DTO is built from the plan's
		// current versionable and carries the new snapshot's UUID.
		if (params.createSnapshot) {// create snapshot
			IItemHandle itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, params.itemId);
			ITestPlan testPlan = (ITestPlan) getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			versionable = getTestPlanService().findVersionedTestPlanCurrentState(testPlan, true);

			snapshot = createSnapshot(params, versionable);
		} else {
			versionable = postTestPlan(params);
		}

		// The response lists work items but leaves out test suites and test cases.
		params.includeTestSuites = false;
		params.includeTestCases = false;
		params.includeWorkItems = true;
		TestPlanDTO dto = testPlanToDTO(versionable, params);
		if (snapshot != null) {
			dto.setCreatedSnapshotUUID(snapshot.getItemId().getUuidValue());
		}
		if (params.isDraft) {
			// report the draft item id and the test plan's current state id
			dto.setDraftItemId(params.draftItemId);
			// The plan is fetched again after saving so the DTO reports its current state id.
			IItemHandle itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, params.itemId);
			ITestPlan testPlan = (ITestPlan) getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
			dto.setCurrentStateId(testPlan.getStateId());
		}
		return dto;
	}

	public IVersionedTestPlan postTestPlan(ParamsPostTestPlan params) throws TeamRepositoryException {
		final List<String> actions = new ArrayList<String>();
		final List<String> secondaryActions = new ArrayList<String>();
		final List<IProcessArea> secondaryAreas = new ArrayList<IProcessArea>();
		final SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IProcessAreaHandle processContextHandle = ProcessUtil.getProcessContextHandle(params);
		final IProjectAreaHandle projectAreaHandle = ProcessUtil.getProjectAreaHandle(repositoryItemService,
				processContextHandle);
		final String processContextUUID = processContextHandle.getItemId().getUuidValue();

		// This will be set to the top level versionable when finished
		IVersionedTestPlan versionable = null;
		// The test plan of the versionable
		ITestPlan testPlan = null;

		if (params.newTestPlan) {
			actions.add("create");
			// A new plan gets the "create" action, and the remaining edit-only steps are skipped.
			versionable = getTestPlanService().createTestPlan(null);
			testPlan = (ITestPlan) versionable.getTestPlan().getFullState();
		} else {
			actions.add("edit");

			IItemHandle itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, params.itemId, params.stateId);

			// The handle may be for the test plan or for its versionable.
			IItem item = getUnknownItemTypeItem(itemHandle);
			if (item.getItemType().equals(ITestPlan.ITEM_TYPE)) {
				// we only have the item for the test plan
				testPlan = (ITestPlan) item.getWorkingCopy();

				// Now we can get the versionable
				versionable = (IVersionedTestPlan) getTestPlanService()
						.findVersionedTestPlanCurrentState(testPlan, true).getWorkingCopy();

				// if the state id is set and it is not what we have then we
				// need to re-retrieve the testplan
				if ((params.versionableStateId != null)
						&& !RestUtils.sameUUID(params.versionableStateId, versionable.getStateId())) {
					IVersionedTestPlanHandle vHandle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE
							.createItemHandle(versionable.getItemId(), params.versionableStateId);
					versionable = (IVersionedTestPlan) getItemService()
							.fetchState(vHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
				}
			} else {
				// itemHandle was for a versionable
				versionable = (IVersionedTestPlan) item.getWorkingCopy();

				// retrieve the testPlan to find the processArea
				itemHandle = versionable.getTestPlan();
				itemHandle = getItemHandle(ITestPlan.ITEM_TYPE, itemHandle.getItemId().getUuidValue(), params.stateId);
				item = getItemService().fetchItem(itemHandle, IRepositoryItemService.COMPLETE);
				testPlan = (ITestPlan) item.getWorkingCopy();
			}

			// Check if the test plan is in the project area of the context.
			if (!RestUtils.sameUUID(testPlan.getProcessArea().getItemId(), processContextUUID)) {
				// Editing a plan owned by another process area also requires the "edit" permission
				// there, so that area is passed as a secondary area to the operation.
				secondaryActions.add("edit");

				secondaryAreas.add((IProcessArea) getItemService().fetchItem(testPlan.getProcessArea(),
						IRepositoryItemService.COMPLETE));
			}

			// Only a change in archive status adds the "archive" action; sending the current value
			// needs no extra permission.
			if (versionable.isArchived() != (params.archive)) {
				actions.add("archive");
			}

			versionable.setTestPlan(testPlan);
			// increment state only no new items added
			if (params.incrementStateOnly) {
				// return the versionable
				return getTestPlanService().save(versionable);
			}
		}

		// Check that name is unique to another test plan in the same project
		// area.
		if (RestUtils.isParameterSet(params.name)) {
			String trimmed = params.name.trim();
			// The name is trimmed before checking uniqueness within the project area.
			getTestPlanService().nameUniquenessConstraint(projectAreaHandle, testPlan, trimmed, false);
		}

		// set the item to be saved. Since we might make adjustment to this
		// item, we use it to
		// reflect the saved value.
		saveParams.setItem(versionable);

		// The state
		String state = testPlan.getState();
		// An empty stored state, as on a new plan, falls back to the state sent in the request.
		if (state == null || state.equals("")) {
			state = params.state;
		}
		// ensure valid initial state when calculated state is not part of the
		// workflow
		if (!((IWorkflowService) getService(IWorkflowService.class))
				.isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name(), state)) {
			StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class))
					.getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name());
			state = stateInfo.getId();
		}

		saveParams.addAttribute("state", state); //$NON-NLS-1$

		if (!params.newTestPlan && RestUtils.isParameterSet(params.childrenAdded)) {
			JSONArray childrenJSONArray = null;
			try {
				// A parse failure is wrapped so callers only ever see TeamRepositoryException.
				childrenJSONArray = (JSONArray) JSONArray.parse(new StringReader(params.childrenAdded));
			} catch (IOException e) {
				throw new TeamRepositoryException(e);
			}
			JSONObject[] childrenJSON = (JSONObject[]) childrenJSONArray
					.toArray(new JSONObject[childrenJSONArray.size()]);
			// One new first-level child is enough to require the "create" action, so the loop
			// stops at the first one; entries without "isNewItem" count as not new.
			for (JSONObject childJson : childrenJSON) {
				// only determine state modification at first level children
				Object isNewObj = childJson.get("isNewItem"); //$NON-NLS-1$
				boolean isChildNew = (isNewObj != null) ? (Boolean) isNewObj : false;

				if (isChildNew) {
					actions.add("create"); //$NON-NLS-1$
					break;
				}
			}
		}

		// check for modified headers
		UUID templateItemId = (testPlan.getTemplate() == null) ? UUID.valueOf(params.templateItemId)
				: testPlan.getTemplate().getItemId();
		if (isSectionAdded(templateItemId, params.sectionJsonString, testPlan)) {
			actions.add("create section"); //$NON-NLS-1$
		}

		if (isSectionRemoved(templateItemId, params.sectionsRemoved, testPlan)) {
			actions.add("removesection"); //$NON-NLS-1$
		}

		if (isModifyingAnySectionHeader(projectAreaHandle, params.sectionJsonString, testPlan)) {
			actions.add("edit section header"); //$NON-NLS-1$
		}
		// Determine the workflow action of a state change
		String workflowAction = null;
		if (RestUtils.isParameterSet(params.workflowAction)) {
			workflowAction = params.workflowAction;
		} else if ((!params.isNewItem && !params.newTestPlan) && RestUtils.isParameterSet(params.state)) {
		    workflowAction = findWorkflowAction(projectAreaHandle, testPlan,params.state,IWorkflowService.WorkflowType.TESTPLAN);
		}

		// Otherwise fall back to the workflow action and target state recorded
		// by the approval tracking of this thread
		if (workflowAction == null) {
			ApprovalTrackingsInfo info = ApprovalTrackingsInfo.getInfo();
			if (info != null) {
				workflowAction = info.getWorkflowAction();
				// The target state from the approval tracking overrides any state sent in the
				// request, keeping the state consistent with the workflow action taken from the
				// same record.
				params.state = info.getTargetState();
			}
			// Cleared whether or not info was found, so approval tracking data recorded on this
			// thread is consumed once and cannot leak into a later save on the same thread.
			ApprovalTrackingsInfo.unSet();
		}

		if (workflowAction != null) {
			// The workflow action is added both as a permission action path and as a save
			// attribute for the operation.
			actions.add(IWorkflowService.WorkflowType.TESTPLAN.actionPath(workflowAction));
			saveParams.addAttribute("workflowAction", workflowAction);
		}

		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
		// The pre-commit lists combine the current test cases and suites with the added and
		// removed ones sent in the request.
		saveParams.addAttribute("preCommitTestcases", buildPreCommitItemList(versionable.getTestCases(),
				params.testCasesAdded, params.testCasesRemoved, IVersionedTestCase.ITEM_TYPE)); //$NON-NLS-1$
		saveParams.addAttribute("preCommitTestsuites", buildPreCommitItemList(versionable.getTestSuites(),
				params.testSuitesAdded, params.testSuitesRemoved, IVersionedTestSuite.ITEM_TYPE)); //$NON-NLS-1$

		IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(
				IRepositoryItemService.class)).fetchItem(processContextHandle, IRepositoryItemService.COMPLETE);
		IProcessServerService processServerService = (IProcessServerService) getService(IProcessServerService.class);

		IServerProcess serverProcess = processServerService.getServerProcess(processArea);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", //$NON-NLS-1$
					saveParams, processArea) {
				@Override
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor)
						throws TeamRepositoryException {
					IVersionedTestPlan workingCopy = (IVersionedTestPlan) saveParams.getItem();
					// The operation may return a different versionable than it was given; storing
					// it back in saveParams is how the caller after adviseAndExecute picks up the
					// saved result, since run() itself returns no report.
					IVersionedTestPlan newVersionable = doPostTestPlan(workingCopy, params);
					saveParams.setItem(newVersionable);
					return null;
				}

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
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}

		versionable = (IVersionedTestPlan) saveParams.getItem();
		// The predecessor configuration is only set after a successful save, using the saved
		// versionable.
		if (RestUtils.isParameterSet(params.mergedFromConfigItemId)) {
			// set the predecessor to current Plan
			setPredecessorConfiguration(versionable, params.mergedFromConfigItemId, repositoryItemService,
					(IConfigurationAwareRepositoryItemService<?>) getService(
							IConfigurationAwareRepositoryItemService.class));
		}
		return versionable;
	}

}
