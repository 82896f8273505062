package com.ibm.rqm.planning.service.internal.rest;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestPlanHandle;
import com.ibm.rqm.planning.common.IVersionableItem;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.ITestPlanService;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.SaveOperationParameters;
import com.ibm.rqm.planning.common.service.rest.IAttachmentItemRestService;
import com.ibm.rqm.planning.common.service.rest.ITestPlanRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsLock;
import com.ibm.rqm.planning.common.service.rest.ParamsPostArtifactRisk;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanSummaryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.UIItemDTO;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.process.deployment.IPermissionService;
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
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TestPlanRestService extends TestArtifactCountRestCommon implements ITestPlanRestService {

	@Override
	protected boolean isArtifactsContainedWithinPlan(UUID[] uuids, List testArtifacts) {

		boolean isContained = true;

		for (UUID uuid : uuids) {
			isContained = CommonUtils.containsHandle(testArtifacts, uuid.getUuidValue());
			if (isContained == false) {
				break;
			}
		}

		return isContained;
	}

	// Returns the plans that contain every listed test case. For cases A and B in plans {P1,P2}
	// and {P2,P3}, the result is {P2}. Any case with no plans, or an empty intersection, ends the
	// loop early with an empty array.
	private IVersionedTestPlan[] getCommonTestPlanByCase(ParamsGetRelatedPlan params) throws TeamRepositoryException {

		IVersionedTestCaseHandle handle = null;
		IVersionedTestPlan[] commonTestPlans = null;
		IVersionedTestPlan[] tempTestPlans = null;
		IVersionedTestPlan[] testPlans = null;

		UUID[] uuid = null;
		uuid = params.uuidList;

		// Throws NullPointerException when uuidList is null; an empty list gives an empty result.
		for (int i = 0; i < uuid.length; i++) {

			if (uuid[i] != null) {
				UUID itemId = uuid[i];
				handle = (IVersionedTestCaseHandle) IVersionedTestCase.ITEM_TYPE.createItemHandle(itemId, null);
			}
			if (handle == null) {
				getLog().warn("When find TestCase related TestPlan, TestCase is null");
				return new IVersionedTestPlan[0];
			}

			tempTestPlans = getTestPlanService().findContainingTestPlans(handle, params.includeRetiredPlan, params.includeSnapshots);
			if (tempTestPlans.length == 0) {
				return new IVersionedTestPlan[0];
			}

			// The first case's plans seed the running intersection; later cases can only shrink
			// it.
			if (i == 0) {
				testPlans = tempTestPlans;
				commonTestPlans = tempTestPlans;
			} else {
				commonTestPlans = getCommonTestPlanList(tempTestPlans, testPlans);
				if (commonTestPlans.length == 0) {
					return new IVersionedTestPlan[0];
				} else {
					testPlans = commonTestPlans;
				}

			}

		}

		return commonTestPlans == null ? new IVersionedTestPlan[0] : commonTestPlans;
	}

	// Keeps the plans of testPlans that also appear in tempTestPlans, matched by handle, in the
	// order of testPlans.
	private IVersionedTestPlan[] getCommonTestPlanList(IVersionedTestPlan[] tempTestPlans, IVersionedTestPlan[] testPlans) throws TeamRepositoryException {

		ArrayList<IVersionedTestPlan> commonTestPlans = new ArrayList<IVersionedTestPlan>();

		boolean matchFound = false;

		for (IVersionedTestPlan vPlan : testPlans) {
			matchFound = CommonUtils.containsHandle(tempTestPlans, vPlan);
			if (matchFound) {
				commonTestPlans.add(vPlan);
			}
		}

		return commonTestPlans.toArray(new IVersionedTestPlan[commonTestPlans.size()]);
	}

	@Override
	public TestPlanSummaryDTO[] getRelatedTestPlanBySuiteSummaryDTO(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getRelatedTestPlanBySuite(params);
		return toSummaryDTO(testPlans, params);
	}

	@Override
	public TestPlanSummaryDTO[] getRelatedTestPlanBySuiteMinimalSummaryDTO(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getRelatedTestPlanBySuite(params);
		return toMinialSummaryDTO(testPlans);
	}

	@Override
	public TestPlanDTO[] getRelatedTestPlanBySuiteDTO(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		IVersionedTestPlan[] testPlans = getRelatedTestPlanBySuite(params);
		return toDTO(testPlans, params);
	}

	// Resolves the suite from its uuid, or from a numeric id within a project area, and returns
	// the plans that include it. Missing input gives an empty array, never null.
	@Override
	public IVersionedTestPlan[] getRelatedTestPlanBySuite(ParamsGetRelatedPlan params) throws TeamRepositoryException {
		Object testSuite = null;

		if (RestUtils.isParameterSet(params.uuid)) {
			UUID itemId = UUID.valueOf(params.uuid);
			testSuite = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(itemId, null);
		}

		// an id together with a project area takes precedence over the uuid
		if (RestUtils.isParameterSet(params.id) && RestUtils.isParameterSet(params.processArea)) {
			// Throws NumberFormatException when the id is not a decimal integer.
			int id = Integer.parseInt(params.id);
			IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);

			testSuite = ((ITestSuiteQueryService) getService(ITestSuiteQueryService.class)).findTestSuiteById(id, false, projectArea);

		}

		if (testSuite == null) {
			getLog().info("When find TestSuite related TestPlan, TestSuite is null");
			return new IVersionedTestPlan[0];
		}

		return getTestPlanService().findAllTestPlansByTestSuite((IVersionedTestSuiteHandle) testSuite, false, params.includeRetiredPlan, params.includeSnapshots);
	}

	@Override
	public void postArchiveTestPlan(ParamsArchive params) throws TeamRepositoryException {

		if (RestUtils.isParameterSet(params.uuid_versionable)) {
			// get the value object
			IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			IVersionedTestPlan vTestPlan = (IVersionedTestPlan) rSvc.fetchItem(getItemHandle(IVersionedTestPlan.ITEM_TYPE, params.uuid_versionable), IRepositoryItemService.COMPLETE);

			// Nothing happens when the plan is already in the requested archive state.
			if (params.archive != vTestPlan.isArchived()) {
				if (params.archive) {
					SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();

					// get the value object
					ITestPlan testPlan = (ITestPlan) rSvc.fetchItem(vTestPlan.getTestPlan(), null);
					String state = testPlan.getState();
					IProcessAreaHandle processAreaH = vTestPlan.getProcessArea();
					IProcessArea processArea = (IProcessArea) rSvc.fetchItem(processAreaH, null);
					IProjectAreaHandle projectAreaHandle = processArea.getProjectArea();

					// Archiving runs as a save of the plan, so the current state must be one the
					// project's test plan workflow knows about.
					boolean stateValid = ((IWorkflowService) getService(IWorkflowService.class)).isValidState(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name(), state);

					// An unknown state falls back to the workflow's initial state so the save
					// advice receives a valid state.
					if (!stateValid) {
						StateInfo stateInfo = ((IWorkflowService) getService(IWorkflowService.class)).getInitialStateInfo(projectAreaHandle, IWorkflowService.WorkflowType.TESTPLAN.name());
						state = stateInfo.getId();
					}

					saveParams.addAttribute("state", state);
					saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());

					IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
					List<String> actions = new ArrayList<String>();
					actions.add("archive");

					try {
						serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", saveParams, processArea) {

							public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
								IVersionedTestPlan vPlan = (IVersionedTestPlan) vTestPlan.getWorkingCopy();
								getTestPlanService().archive(vPlan);
								return null;
							}

							public String[] getActions() throws TeamRepositoryException {
								return actions.toArray(new String[actions.size()]);
							}
						});
					} catch (TeamOperationCanceledException e) {
						IOperationReport report = e.getReport();
						String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
						throw new TeamRepositoryException(message, e);
					}

				} else {
					((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(vTestPlan.getProcessArea(),
							"com.ibm.rqm.planning.testplan.save", "archive");
					IVersionedTestPlan vPlan = (IVersionedTestPlan) vTestPlan.getWorkingCopy();
					getTestPlanService().unarchive(vPlan);
				}
			}
		}
	}

	@Override
	public TestPlanDTO postLockTestPlan(final ParamsLock params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.versionableItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "versionableItemId" }));
		}

		List<String> actions = new ArrayList<String>();
		// The action reported to process advice matches the direction of the change, so lock and
		// unlock can be governed separately.
		actions.add(params.lock ? "lock" : "unlock");

		SaveOperationParameters<IVersionableItem> saveParams = new SaveOperationParameters<IVersionableItem>();
		saveParams.addAttribute("esignPassword", params.esignPassword);
		saveParams.addAttribute("esignComment", params.esignComment);
		saveParams.addAttribute("esignReason", params.esignReason);

		IRepositoryItemService repoService = getItemService();
		final IVersionedTestPlan vPlan = (IVersionedTestPlan) repoService.fetchItem(getItemHandle(IVersionedTestPlan.ITEM_TYPE, params.versionableItemId), IRepositoryItemService.COMPLETE);
		ITestPlan plan = (ITestPlan) getItemService().fetchItem(vPlan.getTestPlan(), IRepositoryItemService.COMPLETE);
		IProcessAreaHandle processAreaHnadle = vPlan.getProcessArea();
		IProcessArea processArea = (IProcessArea) repoService.fetchItem(processAreaHnadle, IRepositoryItemService.COMPLETE);
		IServerProcess serverProcess = ((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);

		saveParams.addAttribute("workflowType", IWorkflowService.WorkflowType.TESTPLAN.name());
		saveParams.addAttribute("state", plan.getState());
		saveParams.setItem(vPlan);
		try {
			serverProcess.adviseAndExecute(new AdvisableOperation("com.ibm.rqm.planning.testplan.save", saveParams, processArea) {

				// The plan is fetched again inside the operation so the lock flag and signature go
				// onto a working copy of the plan as it is when the operation runs.
				public IOperationReport run(IBehaviorConfiguration configuration, IProgressMonitor monitor) throws TeamRepositoryException {
					IVersionedTestPlan vWorkingCopy = (IVersionedTestPlan) vPlan.getWorkingCopy();
					ITestPlan plan = ((ITestPlan) getItemService().fetchItem(vPlan.getTestPlan(), IRepositoryItemService.COMPLETE));
					ITestPlan workingCopy = (ITestPlan) plan.getWorkingCopy();

					// A signature record and its audit event are added only when a password is
					// supplied; the lock change itself does not depend on it.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						workingCopy.addESignatureRecord(createESignatureRecord(params.esignAction, params.esignComment, params.esignReason));
					}

					workingCopy.setLocked(params.lock);
					vWorkingCopy.setTestPlan(workingCopy);

					IVersionedTestPlan current = getTestPlanService().save(vWorkingCopy);

					// Audit events are created from the saved version so they refer to the version
					// that holds the new lock flag.
					if (RestUtils.isParameterSet(params.esignPassword)) {
						((IAuditEventService) getService(IAuditEventService.class)).createSignatureEvent(current, params.esignComment);
					}
					if (RestUtils.isParameterSet(params.comment)) {
						((IAuditEventService) getService(IAuditEventService.class)).createEvent(current, params.comment);
					}
					// Hands the saved plan back to the caller through saveParams, since the
					// advised operation itself returns no report.
					saveParams.setItem(current);

					return null;
				}

				@Override
				public String[] getActions() throws TeamRepositoryException {
					return actions.toArray(new String[actions.size()]);
				}
			});
		} catch (TeamOperationCanceledException e) {
			IOperationReport report = e.getReport();
			String message = ProcessUtil.getDetailedErrorMessageFromOperationReport(report);
			throw new TeamRepositoryException(message, e);
		}
		// The advised operation stores the saved plan in saveParams, so this reads the version
		// written by the save, not the one fetched before locking.
		IVersionedTestPlan current = (IVersionedTestPlan) saveParams.getItem();
		// The returned plan includes its work items.
		ParamsTestPlanToDTO dtoParms = new ParamsTestPlanToDTO();
		dtoParms.includeWorkItems = true;
		return testPlanToDTO(current, dtoParms);

	}

	// Risk is applied to a working copy of the plan under the plan save operation, and the result
	// is saved here.
	@Override
	public IVersionedTestPlan postTestPlanRisk(ParamsPostArtifactRisk params) throws TeamRepositoryException {

		IVersionedTestPlan riskItemWC = (IVersionedTestPlan) postRiskForRiskItem(params, IVersionedTestPlan.ITEM_TYPE, "com.ibm.rqm.planning.testplan.save");

		IVersionedTestPlan vPlan = ((ITestPlanService) getService(ITestPlanService.class)).save(riskItemWC);

		return vPlan;
	}

	@Override
	protected void assertNewSectionPermission(IProcessAreaHandle processArea) throws TeamRepositoryException {
		((IPermissionService) getService(IPermissionService.class)).assertPermissionProcessAreaHandle(processArea, "com.ibm.rqm.planning.testplan.save", "create section");
	}

	@Override
	public SectionDTO getTestPlanSection(ParamsGetTestPlanSection params) throws TeamRepositoryException {

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.testPlanVersionableUUID), null);

		IVersionedTestPlan versionable = (IVersionedTestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle,
				IRepositoryItemService.COMPLETE);
		ITestPlan testPlan = null;
		// A snapshot that is not purged is read at its recorded state, so the section reflects the
		// plan as it was when the snapshot was taken.
		if (versionable.isSnapshot() && !versionable.isPurged()) {
			ITestPlanHandle tpHandle = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(versionable.getTestPlan().getItemId(), versionable.getVersionStateId());
			testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(tpHandle, IRepositoryItemService.COMPLETE);
		} else {
			testPlan = (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(versionable.getTestPlan(), IRepositoryItemService.COMPLETE);
		}
		SectionDTO sectionDto = null;
		List<SectionDTO> sectionsDto = sectionsToDTOs(testPlan.getSections());
		// Returns the first section whose id equals sectionId, or null when none matches.
		for (int i = 0; i < sectionsDto.size(); ++i) {
			sectionDto = sectionsDto.get(i);
			if (sectionDto.getId().equals(params.sectionId))
				break;
			else
				sectionDto = null;
		}

		if (sectionDto != null)
			return sectionDto;

		return null;
	}

	// Lists child plans without archived ones. The summary leaves out suites and test cases but
	// includes custom attributes and categories.
	@Override
	public TestPlanSummaryDTO[] getTestPlanChildren(ParamsGetTestPlan params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.uid))
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "uid" }));

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid), null);

		IVersionedTestPlan[] children = getTestPlanService().findChildrenNoArchive(handle);
		ParamsTestPlanToDTO dtoParam = new ParamsTestPlanToDTO();
		dtoParam.includeTestSuites = false;
		dtoParam.includeTestCases = false;
		dtoParam.includeCustomAttributes = true;
		dtoParam.includeCategories = true;
		dtoParam.traceabilityViewType = params.traceabilityViewType;
		// A null result from the service is passed on as null rather than an empty array.
		if (children != null)
			return params.minimal ? toMinialSummaryDTO(children) : toSummaryDTO(children, dtoParam);

		// none found
		return null;
	}

	// Returns the parent plan as a summary without attributes, categories, suites or test cases,
	// or null when the plan has none.
	@Override
	public TestPlanSummaryDTO getTestPlanParent(ParamsGetTestPlan params) throws TeamRepositoryException {
		if (!RestUtils.isParameterSet(params.uid))
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "uid" }));

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(UUID.valueOf(params.uid), null);

		IVersionedTestPlan parent = getTestPlanService().findParent(handle);
		ParamsTestPlanToDTO dtoParam = new ParamsTestPlanToDTO();
		dtoParam.includeCustomAttributes = false;
		dtoParam.includeCategories = false;
		dtoParam.includeTestSuites = false;
		dtoParam.includeTestCases = false;
		// The one-element array is built only to reuse the array conversion and take its single
		// entry.
		return (parent != null) ? toSummaryDTO(new IVersionedTestPlan[] { parent }, dtoParam)[0] : null;
	}

	@Override
	public UIItemDTO[] getAttachmentsDTO(IAttachmentItemRestService.ParamsGetAttachments params) throws TeamRepositoryException {

		if (!RestUtils.isParameterSet(params.versionableItemId)) {
			throw new TeamRepositoryException(Messages.getClientString("Planning_MissingParameter", new Object[] { "versionableItemId" }));
		}

		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

		IVersionedTestPlanHandle handle = (IVersionedTestPlanHandle) IVersionedTestPlan.ITEM_TYPE.createItemHandle(params.versionableItemId, null);
		IVersionedTestPlan vPlan = (IVersionedTestPlan) rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);

		ITestPlan testPlan = null;

		// Same choice as for sections: an unpurged snapshot shows the attachments of its recorded
		// state, otherwise the current plan's.
		if (vPlan.isSnapshot() && !vPlan.isPurged()) {
			ITestPlanHandle stateH = (ITestPlanHandle) ITestPlan.ITEM_TYPE.createItemHandle(vPlan.getTestPlan().getItemId(), vPlan.getVersionStateId());
			testPlan = (ITestPlan) rSvc.fetchState(stateH, IRepositoryItemService.COMPLETE);
		} else {
			testPlan = (ITestPlan) rSvc.fetchItem(vPlan.getTestPlan(), IRepositoryItemService.COMPLETE);
		}

		return resolveAttachments(testPlan);
	}

	// Fails when any work item linked as a related plan is still open. The message lists their ids
	// separated by commas, for example "12, 40".
	@Override
	protected void assertWorkItemsCompleted(IItemHandle item) throws TeamRepositoryException {
		Integer[] result = getTestPlanService().getAllNotClosedWorkItems(item, "com.ibm.rqm.planning.linktype.relatedplan");
		if (result.length > 0) {
			StringBuffer workItemList = new StringBuffer();
			for (Integer workItemId : result) {
				if (workItemList.length() > 0) {
					workItemList.append(", ");
				}
				workItemList.append(workItemId);
			}
			String message = Messages.getClientString("Planning_TestPlanRestService_7", new Object[] { workItemList.toString() });
			throw new TeamRepositoryException(message);
		}

	}
}
