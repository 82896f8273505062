package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.buildintegration.common.IBuildRecordHandle;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionRecordHandle;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.editor.EditorExtensionRegistry;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.web.editor.dto.Section;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.model.DefaultModel;
import com.ibm.team.workitem.common.model.IWorkItem;
import java.util.HashMap;
import java.util.List;

/**
 * REST service for test suite execution records: runs suite results without executables and
 * creates section work items linked to a suite record.
 */
public class TestSuiteExecutionRecordRestService  extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService, ExecutionConstants
{
	/**
	 * Executes the elements of a suite result without actually invoking their executables,
	 * then rolls up the state and points of the suite result.
	 * 
	 * @param ser
	 * @param ergh
	 * @param resultStateId
	 * @param startTime
	 * @param endTime
	 * @param machineItemId
	 * @param suiteVariableJson
	 * @param channelId
	 * @return the saved execution result group
	 * @throws com.ibm.team.repository.common.TeamRepositoryException
	 */
	private IExecutionResultGroup executeSuiteWithoutExecution(ITestSuiteExecutionRecord ser, IExecutionResultGroup ergh,
			String resultStateId, long startTime, long endTime, UUID machineItemId, String suiteVariableJson,
			UUID channelId)
			throws TeamRepositoryException
	{
		ITestcaseExecutionRecordRestService ewiRestSvc = (ITestcaseExecutionRecordRestService)getService(ITestcaseExecutionRecordRestService.class);
		IRepositoryItemService repoSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);

		IExecutionResultGroupService ergSvc = (IExecutionResultGroupService)getService(IExecutionResultGroupService.class);
		
		// Now save the result group and continue with its working copy
		ergh = (IExecutionResultGroup)ergSvc.save(ergh).getWorkingCopy();
		
		List<ITestExecutionSuiteElement> elements = ergh.getElements();
		
		ITestcaseExecutionRecordRestService.ParametersPostExecute executeParam = new ITestcaseExecutionRecordRestService.ParametersPostExecute();

		IRepositoryItemService rSvc = this.getItemService();
		
		IProcessAreaHandle processAreaHandle = ser.getProcessArea();

		// The project area is always filled in; the team area is set only when the suite record's
		// process area is itself a team area.
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(processAreaHandle);
		executeParam.projectArea = projectArea.getItemId().getUuidValue();

		if (ProcessUtil.isTeamArea(rSvc, processAreaHandle.getItemId())) {
			executeParam.teamArea = processAreaHandle.getItemId().getUuidValue();
		}   	
		
		executeParam.machineItemId = machineItemId; 
		executeParam.state = resultStateId;
		executeParam.startTime = startTime;
		executeParam.endTime = endTime;
	
		// Resolve the build record and pass it on to each test case execution
		IIntegrationService integSvc = (IIntegrationService) this.getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService) this.getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService) this.getService(IInternalOslcService.class);

		// The group is passed as both the context and the source for resolving the build record;
		// when none resolves, buildRecordItemId keeps whatever it held before, which for the fresh
		// parameter object here is its default.
		IBuildRecordHandle buildRecord = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), ergh,
				ergh, linkService, integSvc, internalOslcSvc, rSvc);
		if (buildRecord != null) {
			executeParam.buildRecordItemId = buildRecord.getItemId();
		}

		// One ParametersPostExecute instance is reused for every element, so every field that
		// varies per element must be set inside the loop; owner and scriptItemid are set on every
		// branch for this reason, otherwise one element's value would carry over to the next.
		for (ITestExecutionSuiteElement element : elements) {
			IExecutionRecordHandle eRecordmHandle = element.getExecutionRecord();
			
			ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)repoSvc.fetchItem(eRecordmHandle, null);

			executeParam.ewiItemId = ter.getItemId();
			executeParam.ewiStateId = CommonUtils.resolveStateId(ter, rSvc);

			// Results are posted with resolveResult false for each test case record, and no
			// executable is run.
			executeParam.resolveResult = false;
			executeParam.ergItemId = ergh.getItemId();
			executeParam.suiteVariableJson = suiteVariableJson;
			executeParam.channelId = channelId;

			// use the owner from the element
			IContributorHandle ownerH = element.getOwner();
			
			// An owner handle equal to the null contributor counts as no owner, so such elements,
			// like a missing owner, fall back to the authenticated user.
			if (ownerH != null && ! ownerH.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID)) {
				executeParam.owner = ownerH.getItemId().getUuidValue();
			}
			else {
				executeParam.owner = getAuthenticatedContributor().getItemId().getUuidValue();
			}
			executeParam.scriptItemid = (element.getVScript() != null) ? element.getVScript().getItemId() : null;
			ExecutionDTO executionDto = ewiRestSvc.postExecuteDTO(executeParam);
			// Each element is pointed at the result just created for its test case record, which
			// the rollup below reads to derive the suite state and points.
			element.setTaskResult((IExecutionTaskResultHandle) IExecutionResult.ITEM_TYPE.createItemHandle(executionDto.getResultItemId(), null));
		}
	
		// roll up the state and points
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService)getService(IExecutionResultStateService.class);
		// The rollup must run after every element has its task result, and the group is saved once
		// more afterwards so the rolled-up values are persisted.
		ExecutionRestServiceUtil.rollupStatePointsAndEndTimeForSuiteResult(repoSvc, resultStateSvc, ergh, true);
		
		return ergSvc.save(ergh);
	}
	
	/**
	 * Creates a work item for each test suite editor section that has data in the map.
	 */
	public void createDefaultWorkItems(ITestSuiteExecutionRecord ser, HashMap<String, ITestArtifactCommon.WorkItemData> dataMap) throws TeamRepositoryException {

		List<Section> sections = EditorExtensionRegistry.getInstance().getEditorDTO(
				"com.ibm.rqm.planning.editor.testsuite").getSections();

		for (Section section : sections) {
			// Sections are matched to the map by section id; sections without an entry, and map
			// entries naming no section of the test suite editor, are skipped.
			ITestArtifactCommon.WorkItemData wiData = dataMap.get(section.getId());
			if (wiData != null) {
				// creates the work item - will also create the link
				this.createSectionWorkItem(section, wiData, ser);
			}
		}
	}
	
	/**
	 * Creates a work item for the section with a "related suite" link to the suite execution record.
	 */
	public IWorkItem createSectionWorkItem(Section section, ITestArtifactCommon.WorkItemData wiData, ITestSuiteExecutionRecord tser)
		throws TeamRepositoryException
	{
		// The owner and name are read below, so a partial record is fetched in full first.
		if (!tser.hasFullState()) {
			tser = (ITestSuiteExecutionRecord)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(tser, IRepositoryItemService.COMPLETE);
		}
			
		IWorkItem sectionWI = null;
		
	
			
		// Set owner
		if (wiData.owner == null) {
			// The record owner is preferred, then the authenticated user; this makes owner
			// non-null for the check further down.
			wiData.owner = (tser.getOwner() != null) ? tser.getOwner() : getAuthenticatedContributor();
		}

		// A blank or whitespace-only summary is replaced by a localized one built from the section
		// name, the test plan type name and the suite record name.
		if (wiData.summary == null || wiData.summary.trim().length() == 0) {
			// Construct a summary.  Use the test plan type name with the name of the suite record
			String type = ITestPlan.ITEM_TYPE.getName();
			wiData.summary = com.ibm.rqm.planning.service.internal.rest.Messages.getClientString(
					"Planning_AuthoringWorkItemSectionSummary",
					new Object[] {
							com.ibm.rqm.planning.service.internal.rest.Messages.getClientString(section.getName()),
							type,
							tser.getName() });
		}
		
		// Create WI only if there is an owner assigned.
		if (!wiData.owner.getItemId().equals(DefaultModel.NULL_CONTRIBUTOR_ITEM_ID))
		{
			//Create the workitem		
			sectionWI = this.createWorkItem(wiData.summary, wiData.summary, section.getId(), wiData);
			// The link is created only together with the work item, so no link exists when the
			// owner is the null contributor.
			String comment = createLinkComment(tser.getId(), tser.getName());
			
			// Now create the link and associate the workItem
			this.createLink("com.ibm.rqm.execution.linktype.relatedsuite", tser, sectionWI, comment);

		}
		
		// Returns null when the owner is the null contributor and so no work item was created.
		return sectionWI;
	}	
}
