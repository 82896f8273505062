package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * REST service that turns execution results into summary DTOs. Each resolution that costs a fetch
 * or a lookup is switched by a flag in ParamsToExecResultDTO, so callers pay only for the parts
 * they ask for.
 */
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements
      IExecutionResultRestService {

	/*
	 * Converts an execution result into its summary DTO, resolving only the parts requested in params.
	 */
	private ExecutionResultSummaryDTO executionResultToSummaryDTO(IExecutionResult executionResult,
			Map<UUID, ITestCase> mapTestCase, Map<UUID, IExecutionScript> mapTestScript,
			Map<UUID, IExecutionResultState> mapExecutionResultState, ParamsToExecResultDTO params) throws TeamRepositoryException {

		ExecutionResultSummaryDTO dto = RestFactory.eINSTANCE.createExecutionResultSummaryDTO();
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		UUID erUUID = executionResult.getItemId();
		dto.setItemId(erUUID.getUuidValue());

		// With isPrintCmd only the item UUID is returned. Every other field is left unset,
		// including the id, name and archive flags.
		if (params.isPrintCmd) {
			return dto;
		}

		dto.setId(executionResult.getId());
		dto.setName(executionResult.getName());
		dto.setLocked(executionResult.isLocked());
		dto.setRollupResult(executionResult.isRollupResult());

		if (executionResult.modified() != null) {
			dto.setModified(Long.toString(executionResult.modified().getTime()));
		}
		IContributorHandle modifiedBy = executionResult.getModifiedBy();
		// The modifier is fetched only for archived or purged results, so a live result never
		// carries modifiedBy.
		if (modifiedBy != null &&
				(executionResult.isArchived() || executionResult.isPurged())) {
			IContributor contributor = (IContributor) itemService.fetchItem(modifiedBy, null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		}
		
		dto.setArchived(executionResult.isArchived());
		dto.setPurged(executionResult.isPurged());

		// purged results don't hold any state besides the ID (which is set above)
		if (executionResult.isPurged()) {
			return dto;
		}

		dto.setEndTime(executionResult.getEndTime());
		dto.setStartTime(executionResult.getStartTime());
		// A paused duration of zero or less is left unset rather than written as 0.
		if (executionResult.getPausedDuration() > 0) {
			dto.setPausedDuration(executionResult.getPausedDuration());
		}

		for (IContributorHandle testedByHandle : executionResult.getTestedBy()) {
			if (testedByHandle != null) {
				IContributor testedBy = (IContributor) itemService.fetchItem(testedByHandle, null);
				dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
			}
		}
		
		// The team area id and name come from getTeamAreaData as a two-element array, index 0 and
		// index 1. A null array leaves both unset.
		String[] teamAreaData = getTeamAreaData(executionResult.getProcessArea());
		if (teamAreaData != null)
		{
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		
		dto.setWorkflowState(executionResult.getWorkflowState());
		dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
		
		dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemService));
				
		if (executionResult.getTestCase() != null
				&& params.resolveTestCase) {
			IVersionedTestCaseHandle vTestCase = executionResult.getTestCase();
			// The test case is taken from the caller's prefetched map, keyed by the versioned
			// handle's item id. A result whose test case is not in the map gets no test case
			// fields.
			ITestCase testcase = mapTestCase.get(vTestCase.getItemId());
			if (testcase != null) {
				dto.setTestCaseName(testcase.getName());
				dto.setTestCaseId(testcase.getId());
				dto.setTestCaseVersionableItemId(vTestCase.getItemId().getUuidValue());
			}
		}

		// This runs after the team area data above and overwrites the team area set there with
		// toTeamAreaUUID's value.
		dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));

		// workflow states of the artifacts at execution time
		if (executionResult.isSetHistoricalTestCase()) {
			dto.setTestCaseAtExecutionWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
		}
		if (executionResult.isSetHistoricalTestPlan()) {
			dto.setTestPlanAtExecutionWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
		}

		if (executionResult.isSetHistoricalTestScript()) {
			dto.setTestScriptAtExecutionWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
		}

		if (params.resolveCategories) {
			// Categories come from getCollections, which is assumed to hold only category handles.
			// Any other element type fails the array store.
			ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionResult.getCollections().toArray(new ICategoryHandle[ executionResult.getCollections().size()] );
			CategoryDTO[] categoryDTOs = categoriesToDTO( categoryHandles, (ICategoryRestService) getService( ICategoryRestService.class ), getExecutionResultService(), executionResult, executionResult.getProcessArea() );
			dto.getCategories().addAll( Arrays.asList( categoryDTOs ) );
		}	

		if (params.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResult));
		}
		IVersionedTestCaseHandle caseHandle = executionResult.getTestCase();
		if (caseHandle != null && params.resolveParentCustomAttributes) {
			// The map lookup may return null here, because, unlike the resolveTestCase branch
			// above, nothing checks it before it is passed on.
			ITestCase testcase =  mapTestCase.get(caseHandle.getItemId());
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(testcase));
		}

		if (params.resolveTestPlan) {
			// vTestPlan stays null when the result has no test plan. The phase name lookup below
			// still runs and receives that null plan.
			IVersionedTestPlan vTestPlan = null;
			if (executionResult.getVTestPlan() != null) {
				vTestPlan = (IVersionedTestPlan) itemService.fetchItem(executionResult.getVTestPlan(), null);
				ITestPlan testPlan = (ITestPlan) itemService.fetchItem(vTestPlan.getTestPlan(), new String[] {ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY});
				dto.setTestPlanName(testPlan.getName());
				dto.setTestPlanId(String.valueOf(testPlan.getId()));
				dto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
			}
			
			if (params.resolveTestPhase) {
				ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
				// itemExists is checked first, so a phase that was deleted is skipped instead of
				// failing the fetch.
				if( testPhaseHandle != null && itemService.itemExists(testPhaseHandle) ) {
					ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult,
						itemService);
					ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
					dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemService, snapshotMapSvc, vTestPlan, testPhase));
				}
			}
		}
		
		if (executionResult.getVScript() != null) {
			IVersionedExecutionScript vScript = null;
			try {
				// A script that cannot be found leaves all script fields unset and does not fail
				// the whole DTO.
				vScript = (IVersionedExecutionScript) itemService.fetchItem(executionResult.getVScript(), null);
			} catch (ItemNotFoundException ex) {
				// a missing script is skipped
				vScript = null;
			}
			if (vScript != null) {
				IExecutionScript script = mapTestScript.get( executionResult.getVScript().getItemId() );
				if (script != null){
					dto.setScriptId(script.getId());
					// For snapshot scripts the version name is appended to the script name. For
					// example, "Login" with snapshot "v2" becomes "Login (v2)".
					if (vScript.isSnapshot()) {
						dto.setScriptName(script.getName() + " (" + vScript.getName() + ")");
					} else {
						dto.setScriptName(script.getName());
					}
					IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
					// The script type is looked up by id or name within the script's own process
					// area, not within the result's process area.
					SimpleExtensionType resolvedType = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
					dto.setScriptTypeId(resolvedType.getId());
					dto.setScriptTypeName(resolvedType.getName());
					dto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
				}
			}
		}

		if(params.resolveOwner) {
			IContributorHandle ownerhandle = executionResult.getOwner();
			if(ownerhandle != null){
				IContributor owner = (IContributor) itemService.fetchItem(ownerhandle, new String[]{IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY});
				if(owner != null) {
					dto.setOwnerUserId(owner.getUserId());
					dto.setOwnerName(owner.getName());
				}
			}
		}

		if(params.resolveOriginator) {
			IContributorHandle originatorhandle = executionResult.getOriginator();
			if(originatorhandle != null){
				IContributor originator = (IContributor) itemService.fetchItem(originatorhandle, new String[]{IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY});
				if(originator != null) {
					dto.setOriginatorUserId(originator.getUserId());
					dto.setOriginatorName(originator.getName());
				}
			}
		}

		// createdBy is always filled from the originator, whatever resolveOriginator says. Only
		// the originator name and user id fields depend on that flag.
		if (executionResult.getOriginator() != null){
			IContributor createdBy = (IContributor) getItemService().fetchItem(executionResult.getOriginator(), null);
			dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
		}

		ITestcaseExecutionRecord ter = null;
		// Not every result has an execution record, so a missing one leaves ter null. Everything
		// below that uses ter checks for null.
		try {
			 ter = (ITestcaseExecutionRecord) itemService.fetchItem(executionResult.getExecutionRecord(), null);
		} catch (ItemNotFoundException ex) {
			// Do not assume ter exists for an execution result.
		}

		// resolve/set current status
		boolean isCurrent = false;
		if( ter != null ) {
			IExecutionResultHandle currentResultHandle = ter.getCurrentResult(itemService);
			// The result is marked "Current" only when the record's current result has the same
			// item id as this result. Without a record, the result is "NotCurrent".
			if( currentResultHandle != null && currentResultHandle.getItemId().equals(executionResult.getItemId()) ) {
				isCurrent = true;
			}
		}
		dto.setIsCurrent(isCurrent ? "Current" : "NotCurrent");

		// resolve and set configuration value
		// If config not on ER, will use ITER's. Either may be null.
		AssetConfigurationHandle confH = executionResult.getConfiguration();
		// The result's own configuration wins. The record's configuration is used only when the
		// result has none.
		if( ter != null && confH == null )
			confH = ter.getConfiguration();
		if( confH != null ) {
			dto.setConfigurationItemId(confH.getItemId().getUuidValue());
			dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemService, confH));
		}

		if( params.resolveTER ) {
			if( ter != null ) {
				dto.setEwiName(ter.getName());
				dto.setEwiItemId( ter.getItemId().getUuidValue() );
				dto.setEwiId( ter.getId() );
			}
		}

		if( params.resolveBuild ) {
			IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
			ILinkService linkService = (ILinkService) getService(ILinkService.class);
			IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
			// The same execution result is passed as both of the first two artifact arguments. A
			// null handle means no local build record was found, and the build fields stay unset.
			IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, integSvc, internalOslcSvc, itemService );
			if( brH != null ) {
				setExeResultSummaryDTOBuildInfo(brH, dto, itemService);
			}
		}
		
		if (params.resolveDefects) {
			// In a PLE-enabled project that has a global configuration value, defects are read
			// only when the "affects test result" link type is indexed locally. Otherwise defects
			// and the defect count are left unset.
			if ((!params.isPLEEnabledInProject) || (params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {
				Collection<ILink> groupLinks = ((ITestcaseExecutionRecordService) getService(ITestcaseExecutionRecordService.class))
						.findLinks(executionResult, LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(),
								ITestArtifactCommon.EndpointType.TARGET);
				for(ILink link: groupLinks){
					TestArtifactWorkItemDTO wiDTO = this.createTestArtifactWorkItemDTO(link);
					if (wiDTO != null) {
						dto.getDefects().add(wiDTO);
					} else {
						// Links that cannot be turned into a DTO are logged and dropped, so the
						// defect count can be lower than the number of links.
						log.debug("Result to defect link could not be resolved.  link: " + link);
					}
				}

				// The defect count is the number of defects that were resolved, not the raw number
				// of links.
				dto.setDefectCount(dto.getDefects().size());
			}
		}
		
		if (params.resolveChannel) {
			List<ChannelDTO> channels = getChannelDtos(executionResult);
			if (channels != null) {
				dto.getChannels().addAll(channels);
			}
		}
		
		if(params.resolveRequirements) {
			// The test case handle passed here is not null-checked the way it is in the branches
			// above.
			IVersionedTestCase versionedCase = (IVersionedTestCase) itemService.fetchItem(executionResult.getTestCase(), null);
			TestArtifactLinkTypeDTO linkTypeDTO = getLinkTypeDTOByType(versionedCase, "com.ibm.rqm.planning.linktype.testcase.validatesRequirement");
			if(linkTypeDTO != null){
				dto.getLinkTypeDTOs().add(linkTypeDTO);
			}
		}

		// resolves state field
		if( executionResult.getState() != null ) {
			// States come from the caller's prefetched map. The result from get is used without a
			// null check, so the map must contain every state it is asked for.
			IExecutionResultState state = mapExecutionResultState.get(executionResult.getState().getItemId());
			dto.setState(state.getId());
			dto.setStateName(ExecutionResultUtil.getResultStateDisplayName(state));

			// Only in-progress or paused results look up their execution request. That lookup
			// needs the project area, so the process area fetch asks for just that property.
			if(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId()) ||
					IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(state.getId())){
				// running or paused results carry the id of their execution request
				IProcessArea processArea = (IProcessArea) ( (IRepositoryItemService)getService(IRepositoryItemService.class) )
						.fetchItem(executionResult.getProcessArea(), new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()} );

				IAdapterRequestService ars = (IAdapterRequestService) getService(IAdapterRequestService.class);
				IExecutionRequest request = ars.findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
				if (request != null) {
					dto.setRequestId(Integer.toString(request.getId()));
				}
			}
		}

		// resolve points attempted, passed and failed
		dto.setPointsAttempted(executionResult.getPointsAttempted());
		dto.setPointsBlocked(executionResult.getPointsBlocked());
		dto.setPointsFailed(executionResult.getPointsFailed());
		dto.setPointsInconclusive(executionResult.getPointsInconclusive());
		dto.setPointsPassed(executionResult.getPointsPassed());
		dto.setPointsPermFailed(executionResult.getPointsPermFailed());
		dto.setPointsDeferred(executionResult.getPointsDeferred());
		dto.setWeight(executionResult.getWeight());
		// resolves script step count
		dto.setScriptStepCount(executionResult.getScriptStepCount());
		dto.setScriptStepCountAttempted(executionResult.getScriptStepCountAttempted());
		dto.setScriptStepCountBlocked(executionResult.getScriptStepCountBlocked());
		dto.setScriptStepCountDeferred(executionResult.getScriptStepCountDeferred());
		dto.setScriptStepCountFailed(executionResult.getScriptStepCountFailed());
		dto.setScriptStepCountInconclusive(executionResult.getScriptStepCountInconclusive());
		dto.setScriptStepCountPassed(executionResult.getScriptStepCountPassed());
		dto.setScriptStepCountPermFailed(executionResult.getScriptStepCountPermFailed());

		LabResourceHandle executedOnMachine = executionResult.getExecutedOn();

		// A lab resource that is linked as the execution target takes priority. The plain machine
		// string is used only when there is no lab resource.
		if (executedOnMachine != null) {
			LabResource executedOnName = (LabResource) itemService.fetchItem(executedOnMachine, null);
			dto.setMachine(executedOnName.getName());
			dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
		} else if(executionResult.getMachine() != null){
			dto.setMachine(executionResult.getMachine());
		}

		// Feature-group configuration info is set for every result that reaches this point, purged
		// results excepted.
		dto.setFgc(((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class))
				.getFGCInfoDTO(executionResult));
		
		
		return dto;
	}

	/**
	 * Only the build record's id and name properties are fetched. The item id is read from the
	 * handle that was fetched.
	 */
	private void setExeResultSummaryDTOBuildInfo( IItemHandle buildRecHandle,  ExecutionResultSummaryDTO dto, IRepositoryItemService itemService ) throws TeamRepositoryException {
		IBuildRecord buildRecord = (IBuildRecord) itemService.fetchItem(buildRecHandle, new String [] {BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
		dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
		dto.setBuildName(buildRecord.getName());
		dto.setBuildId(buildRecord.getId());
	}

	/**
	 * Returns the zero-based position of the step result with the given item id, in getStepResults
	 * order. For example, a match in the third entry returns 2. If no entry matches, or the list
	 * is empty, it returns null, so callers must not unbox the result without checking.
	 */
	private Integer getElementResultIndexFromResult(IExecutionResult result, UUID stepResultItemId) {
		int index = 0;
		for (IExecutionElementResultHandle elementH : result.getStepResults()) {
			if (elementH.getItemId().equals(stepResultItemId)) {
				return index;
			}
			index++;
		}
		return null;
	}

	private IExecutionResultService getExecutionResultService() {
		return (IExecutionResultService) getService(IExecutionResultService.class);
	}
}
