package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.buildintegration.common.service.rest.IBuildIntegrationRestService;
import com.ibm.rqm.buildintegration.common.web.rest.dto.BuildRecordDTO;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.HistoricalArtifactDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IExecutionElement2Handle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.MergeResultStepWithScriptData;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.service.rest.ScriptStepStepResult;
import com.ibm.rqm.planning.common.web.editor.dto.ArtifactAttribute;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.template.common.ITemplate;
import com.ibm.rqm.template.common.service.ITemplateSectionRestService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Arrays;
import java.util.List;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService{

	private List<ChannelDTO> getChannelDtos(IExecutionResult executionResult) throws TeamRepositoryException {
		List<ChannelHandle> channelHandleList = executionResult.getChannels();
		if (channelHandleList != null && channelHandleList.size() != 0) {
			// The service is looked up only when there is at least one channel, so results without
			// channels cost no service call.
			ISavedChannelRestService cSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
			UUID[] channelIds = new UUID[channelHandleList.size()];
			int i = 0;
			for(ChannelHandle channelH : channelHandleList) {
				channelIds[i++] = channelH.getItemId();
			}
			// The channel DTOs come back in the order of the result's channel handles, since the
			// id array is filled in list order.
			ChannelDTO[] channelDtos = cSvc.getChannels(channelIds, false);
			return Arrays.asList(channelDtos);
		}
		// Callers get null, not an empty list, when the result has no channels or an empty channel
		// list.
		return null;
	}
	
	
	/**
	 * Copies build details from the first build record returned for this handle in the result's
	 * project area; the build item id is set even when no record comes back.
	 */
	private void setExeResultDTOBuildInfo(IExecutionResult executionResult, IItemHandle brH, ExecutionResultDTO dto) throws TeamRepositoryException{
		IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
		getBuildRecordParams.itemId = brH.getItemId().getUuidValue();
		getBuildRecordParams.projectArea = executionResult.getProcessArea().getItemId().getUuidValue();
		BuildRecordDTO[] br =  ((IBuildIntegrationRestService)getService(IBuildIntegrationRestService.class)).getBuildRecordsDTO(getBuildRecordParams);
		dto.setBuildItemId(brH.getItemId().getUuidValue());
		// With a null or empty lookup the name, id, parent definition and record stay unset on the
		// DTO.
		if(br != null && br.length > 0){
			dto.setBuildName(br[0].getName());
			dto.setBuildId(br[0].getId());
			dto.setParentBuildDefName(br[0].getParentBuildDefName());
			dto.setBuildRecord(br[0]);
		}
	}
	
	/**
	 * Builds a light DTO for lists: scalar fields, owner and originator, points, test case,
	 * script, state, build, machine, configuration, request and historical workflow states. Script
	 * details are filled in minimal mode, so manual step attributes and template are left out.
	 */
	public ExecutionResultDTO  executionResultToMinimalDTO(IExecutionResult executionResult) throws TeamRepositoryException {
		ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		dto.setItemId(executionResult.getItemId().getUuidValue());
		dto.setId(executionResult.getId());
		dto.setMachine(executionResult.getMachine());
		dto.setWeight(executionResult.getWeight());
		dto.setName(executionResult.getName());
		dto.setStartTime(executionResult.getStartTime());
		dto.setEndTime(executionResult.getEndTime());
		dto.setPausedDuration(executionResult.getPausedDuration());
		IContributorHandle ownerH = executionResult.getOwner();
		if(ownerH != null) {
			IContributor owner = (IContributor)rSvc.fetchItem(ownerH, null);
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}
		IContributorHandle originatorH = executionResult.getOriginator();
		if(originatorH != null) {
			IContributor originator = (IContributor)rSvc.fetchItem(originatorH, null);
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}
		dto.setPointsPassed(executionResult.getPointsPassed());
		dto.setPointsFailed(executionResult.getPointsFailed());
		dto.setPointsAttempted(executionResult.getPointsAttempted());
		dto.setPointsBlocked(executionResult.getPointsBlocked());
		dto.setPointsInconclusive(executionResult.getPointsInconclusive());
		dto.setPointsPermFailed(executionResult.getPointsPermFailed());
		dto.setPointsDeferred(executionResult.getPointsDeferred());
		dto.setPointsSkipped(executionResult.getPointsSkipped());
		dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
		dto.setArchived(executionResult.isArchived());
		dto.setPurged(executionResult.isPurged());
		if(executionResult.getTestCase() != null) {
			IVersionedTestCase vTestCase = null;
			// A result may point at a test case version that no longer exists; the lookup failure
			// is swallowed and the DTO simply has no test case.
			try {
				vTestCase = (IVersionedTestCase)rSvc.fetchItem(executionResult.getTestCase(), null);
			} catch(ItemNotFoundException e){
				/* Indicates that the versioned test case doesn't exist */
			}
			if(vTestCase != null) {
				TestCaseDTO testcaseDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseDTO();
				// Only the name and id properties are fetched, which is all the nested test case
				// DTO needs.
				ITestCase testCase = (ITestCase)rSvc.fetchItem(vTestCase.getTestCase(), new String[]{ITestCase.NAME_PROPERTY, ITestCase.ID_PROPERTY});
				testcaseDTO.setName(testCase.getName());
				testcaseDTO.setId(testCase.getId());
				testcaseDTO.setVersionableItemId(vTestCase.getItemId().getUuidValue());
				dto.setTestCase(testcaseDTO);
			}
		}
		
		if(executionResult.getVScript() != null) {
			// Any failure while reading the script is logged and swallowed so one bad script does
			// not stop the rest of the DTO from being built.
			try {
				IVersionedExecutionScript vScript = (IVersionedExecutionScript)rSvc.fetchItem(executionResult.getVScript(), null);
				// Passing true keeps this call in minimal mode; the result's script state id is
				// handed on for the non-minimal path.
				updateExecutionResultDTOWithScript(vScript, dto, true, executionResult.getScriptState());
			}catch(Exception e){
				LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR3", new Object[]{e.getMessage()});
			}
		}
		if(executionResult.getState() != null) {
			IExecutionResultState state = (IExecutionResultState)rSvc.fetchItem(executionResult.getState(), IRepositoryItemService.COMPLETE);
			if(state != null) {
				ExecutionResultStateDTO stateDTO = RestFactory.eINSTANCE.createExecutionResultStateDTO();
				stateDTO.setName(ExecutionResultUtil.getResultStateDisplayName(state));
				stateDTO.setId(state.getId());
				dto.setState(stateDTO);
			}
		}
		IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
		ILinkService linkService = (ILinkService)getService(ILinkService.class);
		IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);

		// The result is passed twice, once as the item whose links are resolved and once as the
		// execution result itself; a null handle means no local build record and the build fields
		// stay unset.
		IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), 
				executionResult, executionResult, linkService, integSvc, internalOslcSvc, rSvc);
		if(brH != null) {
			setExeResultMinimalDTOBuildInfo(brH, dto, rSvc);
		}
				
		/*
		 * check if executed on machine is set?
		 */
		LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
		// A linked lab resource overrides the machine text set earlier with its own name and also
		// supplies the machine item id; otherwise the plain machine string is kept.
		if (executedOnMachine != null) {
			LabResource executedOnName = (LabResource)rSvc.fetchItem(executedOnMachine, new String[] { LmPackage.eINSTANCE.getLabResource_Name().getName() });
			dto.setMachine(executedOnName.getName()); 
			dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
		}else if(executionResult.getMachine() != null) {
			dto.setMachine(executionResult.getMachine());
		}
		
		AssetConfigurationHandle confH = executionResult.getConfiguration();
		// When the result has no configuration of its own, the configuration of its execution
		// record is used instead.
		if(confH == null) {
			ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
			confH = ter.getConfiguration();
		}
		if(confH != null) {
			dto.setConfigurationItemId(confH.getItemId().getUuidValue());
			dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
		}

		// Only the project area property is fetched, as it is the single value needed to find the
		// execution request.
		IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(executionResult.getProcessArea(), new String[]{ ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
		IExecutionRequest request = ((IAdapterRequestService)getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult );
		// The request fields stay unset when no request was found for this result; the numeric
		// request id is sent as a string.
		if(request != null) {
			dto.setRequestId(Integer.toString(request.getId()));
			dto.setRequestItemId(request.getItemId().getUuidValue());
			dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, rSvc));
			dto.setRequestProgress(request.getProgress());
		}
		// Each historical DTO is created only when its matching attribute is set on the result, so
		// unset ones stay absent rather than empty.
		if (executionResult.isSetHistoricalTestCase()) {
			HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
			historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
			dto.setHistoricalTestCase(historicalDto);	
		}
		if (executionResult.isSetHistoricalTestPlan()) {
			HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
			historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
			dto.setHistoricalTestPlan(historicalDto);					
		}
		if (executionResult.isSetHistoricalTestScript()) {
			HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
			historicalDto.setWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
			dto.setHistoricalTestScript(historicalDto);						
		}
		return dto;						
	}
		
		
		
	/**
	 * Fetches just the id and name of the build record, enough for the minimal DTO, unlike the
	 * fuller lookup in setExeResultDTOBuildInfo.
	 */
	private void setExeResultMinimalDTOBuildInfo(IItemHandle buildRecHandle, ExecutionResultDTO dto, IRepositoryItemService rSvc) throws TeamRepositoryException {
		IBuildRecord buildRecord = (IBuildRecord)rSvc.fetchItem(buildRecHandle, new String[]{BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(), BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
		dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
		dto.setBuildName(buildRecord.getName());
		dto.setBuildId(buildRecord.getId());
	}
		
	/**
	 * Marks each listed result as merged with its script without touching step results. An unset
	 * id list is rejected before any save.
	 */
	public void postNullMergeWithScriptSteps(IExecutionResultRestService.ParamsPostNullMergeWithScript params) throws TeamRepositoryException {
		if(! RestUtils.isParameterSet(params.executionResultItemIds)){
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new String[]{"executionResultItemIds"}));
		}
		for(String executionResultItemId : params.executionResultItemIds){
			IExecutionResultHandle resultH = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(UUID.valueOf(executionResultItemId), null);
			IExecutionResult result = (IExecutionResult)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(resultH, null).getWorkingCopy();
			// Results whose status value is 2 are left alone and not saved; all others are set to
			// merged and saved.
			if (result.getStepResultsUpdateStatus().getValue() != 2) {
				result.setStepResultsUpdateStatus(StepResultUpdateStatus.MERGED_LITERAL);
				((IExecutionResultService)getService(IExecutionResultService.class)).save(result, false);
			}
		}
	}
	
	/**
	 * Re-points each step result at the manual script step given in the merge data, then marks the
	 * whole result as merged. Null merge data or a null step list does nothing.
	 */
	public void updateResultFromScriptMerge(MergeResultStepWithScriptData mergeResultData) throws TeamRepositoryException {
		if(mergeResultData == null){
			return;
		}
		List<ScriptStepStepResult> scriptStepStepResultList = mergeResultData.getScriptStepStepResultList();
		if(scriptStepStepResultList == null){
			return;
		}
		IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
		ITrsEventService trsEventService = (ITrsEventService)getService(ITrsEventService.class);
		UUID executionResultItemId = mergeResultData.getExecutionResultItemId();
		IExecutionResultHandle resultH = (IExecutionResultHandle)IExecutionResult.ITEM_TYPE.createItemHandle(executionResultItemId, null);
		// The working copy of the parent result is fetched once, before the loop, and saved once,
		// after it.
		IExecutionResult result = (IExecutionResult)rSvc.fetchItem(resultH, null).getWorkingCopy();
		for(ScriptStepStepResult scriptStepStepResult : scriptStepStepResultList){
			IExecutionElementResultHandle stepResultHandle = (IExecutionElementResultHandle)IExecutionElementResult.ITEM_TYPE.createItemHandle(scriptStepStepResult.resultStepItemId, null);
			IExecutionElement2Handle scriptStepHandle = (IExecutionElement2Handle)IExecutionElement2.ITEM_TYPE.createItemHandle(scriptStepStepResult.manualStepItemId, null);
			IExecutionElementResult stepResult = (IExecutionElementResult)rSvc.fetchItem(stepResultHandle, null).getWorkingCopy();
			stepResult.setScriptStep(scriptStepHandle);
			// Each step result is saved on its own, so a failure partway through leaves earlier
			// steps already re-pointed.
			TransactionUtils.saveItem(rSvc, stepResult);
			// An archived result reports its step results as deleted to the tracked resource event
			// stream; live ones report them as modified. Every step also gets an audit event.
			if(result.isArchived()){
				trsEventService.createItemDeletedEvent(stepResult, result.getProcessArea());
			}else{
				trsEventService.createItemModifiedEvent(stepResult, result.getProcessArea());
			}
			((IAuditEventService)getService(IAuditEventService.class)).createEvent(stepResult, Messages.getClientString("ExecutionElementResultRestService_MergeScriptEvent"));
		}
		// Same status rule as postNullMergeWithScriptSteps: a status value of 2 is kept and the
		// result is not saved again.
		if (result.getStepResultsUpdateStatus().getValue() != 2) {
			result.setStepResultsUpdateStatus(StepResultUpdateStatus.MERGED_LITERAL);
			((IExecutionResultService)getService(IExecutionResultService.class)).save(result, false);
		}
	}
		
	/**
	 * Fills the script id, name, type and snapshot details. Manual script attributes and template
	 * are added only when not minimal. Null script does nothing.
	 */
	private void updateExecutionResultDTOWithScript(IVersionedExecutionScript vScript, ExecutionResultDTO resultDto, boolean isMinimalDTO,
			String scriptStateId) throws TeamRepositoryException {
		if(vScript != null) {
			IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);
			resultDto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
			resultDto.setScriptId(script.getId());
			resultDto.setScriptName(script.getName());
			
			ExecutionScriptType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
			if (type != null) {
				resultDto.setScriptTypeId(type.getId());
				resultDto.setScriptTypeName(type.getName());
				resultDto.setScriptCustomType(type.isCustomType());
			}
			// A snapshot keeps its name and revision on the DTO and gets a postfix after the
			// script name, replacing the plain name set above.
			if (vScript.isSnapshot()) {
				SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
				snapshotInfo.setName(vScript.getName());
				snapshotInfo.setRevision(vScript.getRevision());
				resultDto.setScriptSnapshotName(vScript.getName());
				resultDto.setScriptSnapshotRevision(vScript.getRevision());
				resultDto.setScriptName(new StringBuilder(String.valueOf(script.getName())).append(getSnapshotPostfixName(snapshotInfo)).toString());
			}else {
				resultDto.setScriptName(script.getName());
			}

			/*
			 * If this is manual execution script add additional information like templateId 
			 * and attributes
			 */
			if(script instanceof IManualExecutionScript && ! isMinimalDTO) {
				IProcessAreaHandle processAreaHandle = script.getProcessArea(); 
				IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(processAreaHandle, null);
				List<ArtifactAttribute> artifactAttributes = ((ITemplateSectionRestService)getService(ITemplateSectionRestService.class)).getManualStepAttribute(processArea.getProjectArea().getItemId());
				resultDto.getManualScriptStepAllAttributes().addAll(artifactAttributes);
				// With a script state id the manual script is read at that state, so its
				// attributes and template match the version used by the result rather than the
				// current one.
				if(RestUtils.isParameterSet(scriptStateId)){
					IManualExecutionScriptHandle scriptHandle = (IManualExecutionScriptHandle)IManualExecutionScript.ITEM_TYPE.createItemHandle(script.getItemId(), UUID.valueOf(scriptStateId));
					script = (IExecutionScript)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(scriptHandle, null);
				}
				IManualExecutionScript manualScript = (IManualExecutionScript)script;
				List<ArtifactAttribute> existingStepAttributes = resultDto.getManualScriptStepExistingAttributes();
				IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService)getService(IManualExecutionScriptService.class);
				ITemplate template = manualScriptSvc.getTemplateFromScript(manualScript);
				// The template of the manual script is assumed present here; a null template would
				// throw.
				resultDto.setManualScriptTemplateId(template.getId());
				ArtifactAttribute[] attributes = ((IManualExecutionScriptRestService)getService(IManualExecutionScriptRestService.class)).getManualStepAttributeForScript(manualScript);
				for(ArtifactAttribute attribute : attributes) {
					existingStepAttributes.add(attribute); 
				}
			}
		}
	}	
}
