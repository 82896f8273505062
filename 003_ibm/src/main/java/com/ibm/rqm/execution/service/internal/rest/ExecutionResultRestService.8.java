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
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.HistoricalArtifactDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScriptHandle;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.IManualExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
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

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {

	/**
	 * Returns null, not an empty list, when the result has no channels, so callers must check for
	 * null.
	 */
	private List<ChannelDTO> getChannelDtos(IExecutionResult executionResult) throws TeamRepositoryException {
		List<ChannelHandle> channelHandleList = executionResult.getChannels();
		if (channelHandleList != null && channelHandleList.size() != 0) {
			ISavedChannelRestService cSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
			// Channel item ids are gathered in list order so one service call resolves them all;
			// the returned DTOs come back as a fixed-size list.
			UUID[] channelIds = new UUID[channelHandleList.size()];
			int i = 0;
			for (ChannelHandle channelH : channelHandleList) {
				channelIds[i++] = channelH.getItemId();
			}
			ChannelDTO[] channelDtos = cSvc.getChannels(channelIds, false);
			return Arrays.asList(channelDtos);
		}
		return null;
	}
	
	/**
	 * Fills the full build info from the build integration service, looked up by record item id
	 * and by the project area of the result's process area.
	 */
	private void setExeResultDTOBuildInfo(IExecutionResult executionResult,
			IItemHandle buildRecordHandle, ExecutionResultDTO dto)
			throws TeamRepositoryException {
		IBuildIntegrationRestService.ParametersGetBuildRecord getBuildRecordParams = new IBuildIntegrationRestService.ParametersGetBuildRecord();
		getBuildRecordParams.itemId = buildRecordHandle.getItemId().getUuidValue();
		getBuildRecordParams.projectArea = executionResult.getProcessArea().getItemId().getUuidValue();				
		BuildRecordDTO[] br = ((IBuildIntegrationRestService) getService(IBuildIntegrationRestService.class)).getBuildRecordsDTO(getBuildRecordParams);
		// The build item id is always set, even when the lookup returns no record; name, id,
		// parent definition and record come only from the first match.
		dto.setBuildItemId(buildRecordHandle.getItemId().getUuidValue());
		if(br != null && br.length > 0){
			dto.setBuildName(br[0].getName());
			dto.setBuildId(br[0].getId());
			dto.setParentBuildDefName(br[0].getParentBuildDefName());
			dto.setBuildRecord(br[0]);
		}
	}

	/**
	 * Builds a light DTO for lists: points, owner, originator, test case, script, state, build,
	 * machine, configuration, request and historical workflow states.
	 */
	public ExecutionResultDTO executionResultToMinimalDTO(
			IExecutionResult executionResult) throws TeamRepositoryException {
		final ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
	
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        dto.setItemId(executionResult.getItemId().getUuidValue());
        dto.setId(executionResult.getId());
        dto.setMachine(executionResult.getMachine());
        dto.setWeight(executionResult.getWeight());
        dto.setName(executionResult.getName());
        dto.setStartTime(executionResult.getStartTime());
        dto.setEndTime(executionResult.getEndTime());

        //same as paused time
        long pausedTime = executionResult.getPausedDuration();
        
        dto.setPausedDuration(pausedTime);

		IContributorHandle ownerH = executionResult.getOwner();
		if(ownerH != null) {
			
			// Owner and originator are fetched in full only when set; an unset one leaves that DTO
			// field empty.
			final IContributor owner = (IContributor) rSvc.fetchItem(ownerH, null);
			
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}
		
		IContributorHandle originatorH = executionResult.getOriginator();
		if(originatorH != null) {
			
			final IContributor originator = (IContributor) rSvc.fetchItem(originatorH, null);
			
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}

        dto.setPointsPassed(executionResult.getPointsPassed());
        dto.setPointsFailed(executionResult.getPointsFailed());
        dto.setPointsAttempted(executionResult.getPointsAttempted());
        dto.setPointsBlocked(executionResult.getPointsBlocked());
        dto.setPointsInconclusive(executionResult.getPointsInconclusive());
        dto.setPointsPermFailed(executionResult.getPointsPermFailed());
        dto.setPointsDeferred(executionResult.getPointsDeferred());
        dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
        dto.setArchived(executionResult.isArchived());
        
        // The test case link points at a versioned test case, and its name and id come from the
        // test case that version belongs to.
        if (executionResult.getTestCase() != null) {
            IVersionedTestCase vTestCase = null;
            
            try {
                vTestCase = (IVersionedTestCase) rSvc.fetchItem(executionResult.getTestCase(), null);
            } catch (ItemNotFoundException e) {
                //a missing test case leaves the test case info unset
            }
            
            if (vTestCase != null) {
                final TestCaseDTO testcaseDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseDTO();
                // Only name and id are fetched, which are the only test case fields the minimal
                // DTO carries.
                final ITestCase testCase = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), new String[]{ITestCase.NAME_PROPERTY, ITestCase.ID_PROPERTY});

                testcaseDTO.setName(testCase.getName());
                testcaseDTO.setId(testCase.getId());
                testcaseDTO.setVersionableItemId(vTestCase.getItemId().getUuidValue());
                
                dto.setTestCase(testcaseDTO);
            }
        }
        
        // A script that fails to load for any reason is logged and skipped, so the rest of the
        // minimal DTO is still built.
        if (executionResult.getVScript() != null) {
            try {
                IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(executionResult.getVScript(), null);
                
                // Passing true keeps the manual step attributes and template out of the minimal
                // DTO; the script state id is handed on but is used only on the full path.
                updateExecutionResultDTOWithScript(vScript, dto, true, executionResult.getScriptState());
            } catch (Exception e) {
                LogUtils.error("com.ibm.rqm.execution.service", e, "EXEC_RESULT_REST_SVC_ERROR3", new Object[]{e.getMessage()});//$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        if (executionResult.getState() != null) {
            // The state is fetched complete because the display name helper may read more than the
            // id.
            IExecutionResultState state = (IExecutionResultState) rSvc.fetchItem(executionResult.getState(), IRepositoryItemService.COMPLETE);
            if (state != null) {
                final ExecutionResultStateDTO stateDTO = RestFactory.eINSTANCE.createExecutionResultStateDTO();
                stateDTO.setName(ExecutionResultUtil.getResultStateDisplayName(state));
                stateDTO.setId(state.getId());
                dto.setState(stateDTO);
            }
        }
        
        IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class);
        // Build info comes from the local build record linked to the result, not from the result's
        // own fields; with no record found the build fields stay unset.
        final IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, integSvc, internalOslcSvc, rSvc);
        if(brH != null){
        	// The minimal form fetches only the id and name of the build record, so the DTO never
        	// gets the parent build definition name or the full record that
        	// setExeResultDTOBuildInfo fills in.
        	setExeResultMinimalDTOBuildInfo(brH,dto,rSvc);
        }
        
        // A lab resource the result ran on wins over the free-text machine name set above; its
        // name replaces the copied value and its item id is added.
        LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
        if (executedOnMachine != null) {
          LabResource executedOnName = (LabResource) rSvc.fetchItem(executedOnMachine ,new String[] {LmPackage.eINSTANCE.getLabResource_Name().getName() })  ;         
          dto.setMachine(executedOnName.getName());
          dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
        }else if( executionResult.getMachine() != null ){
        	dto.setMachine(executionResult.getMachine());
        }
      // A result with no configuration of its own falls back to the configuration of its execution
      // record.
      AssetConfigurationHandle confH = executionResult.getConfiguration();
      if(confH == null) {
    	  // This assumes the result always has an execution record when it has no configuration.
    	  ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord)rSvc.fetchItem(executionResult.getExecutionRecord(), null);
    	  confH = ter.getConfiguration();
      }
      if(confH != null) {	  
    	  dto.setConfigurationItemId(confH.getItemId().getUuidValue());
    	  dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
      }
      // Only the project area property is fetched, since the request lookup below needs nothing
      // else from the process area.
      IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionResult.getProcessArea(), new String[]{ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
      IAdapterRequestService requestService = (IAdapterRequestService)  getService(IAdapterRequestService.class);
      // The request is looked up in the project area of the result's process area, so a result
      // filed under a team area still finds requests at project level.
      IExecutionRequest request = requestService.findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
      
      // With no matching request, every request field in the DTO stays unset.
      if(request != null) {
    	  // The request id is a number and is sent to the client as a string.
    	  dto.setRequestId(Integer.toString(request.getId()));    	  
    	  dto.setRequestItemId(request.getItemId().getUuidValue());
    	  dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, rSvc));
    	  dto.setRequestProgress(request.getProgress());
      }
      
      // Each historical block is added only when that property is set on the result; only the
      // workflow state id is copied, never the historical artifact.
      if(executionResult.isSetHistoricalTestCase()){
    	  HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    	  historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
    	  dto.setHistoricalTestCase(historicalDto);
      }
      
      if(executionResult.isSetHistoricalTestPlan()){
    	  HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    	  historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
    	  dto.setHistoricalTestPlan(historicalDto);
      }
      
      if(executionResult.isSetHistoricalTestScript()){
    	  HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    	  historicalDto.setWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
    	  dto.setHistoricalTestScript(historicalDto);
      }
      
      return dto;
	}
	
	/**
	 * Fetches only the id and name properties of the build record, which are all this method
	 * reads.
	 */
	private void setExeResultMinimalDTOBuildInfo(IItemHandle buildRecHandle, ExecutionResultDTO dto,IRepositoryItemService rSvc) throws TeamRepositoryException{
	
	    IBuildRecord buildRecord = (IBuildRecord) rSvc.fetchItem(buildRecHandle, new String[]{BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),  BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName()});
	    dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
	    dto.setBuildName(buildRecord.getName());
	    dto.setBuildId(buildRecord.getId());
	}
	
	/**
	 * Copies script identity, type and snapshot details into the DTO; the manual step attributes
	 * and template are added only for a manual script outside the minimal form.
	 */
	private void updateExecutionResultDTOWithScript(IVersionedExecutionScript vScript, final ExecutionResultDTO resultDto, boolean isMinimalDTO, String scriptStateId) throws TeamRepositoryException {
		if(vScript != null) {
			final IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
			IExecutionScript script = scriptSvc.getExecutionScript(vScript);
			
			resultDto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
			
            // The name set here is always replaced below, with or without the snapshot suffix.
            resultDto.setScriptId(script.getId());
            resultDto.setScriptName(script.getName());
            
            ExecutionScriptType type = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
            
            // An unknown script type leaves the type fields unset instead of failing.
            if (type != null) {
            	
            	resultDto.setScriptTypeId(type.getId());
            	resultDto.setScriptTypeName(type.getName());
            	resultDto.setScriptCustomType(type.isCustomType());
            }
            
            // A snapshot adds its name and revision as a suffix on the script name, and both are
            // also stored on their own fields.
            if (vScript.isSnapshot()) {
            	final SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
            	snapshotInfo.setName(vScript.getName());
            	snapshotInfo.setRevision(vScript.getRevision());
            	
            	resultDto.setScriptSnapshotName(vScript.getName());
            	resultDto.setScriptSnapshotRevision(vScript.getRevision());
            	
                resultDto.setScriptName(script.getName() + getSnapshotPostfixName(snapshotInfo));

            }
            else {
            	resultDto.setScriptName(script.getName());
            }
            
            if(script instanceof IManualExecutionScript && !isMinimalDTO) {
            	
            	final IProcessAreaHandle processAreaHandle = script.getProcessArea();
            	
            	final IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(processAreaHandle, null);
            	
            	// All manual step attributes defined for the project area are listed, apart from
            	// the ones the script actually uses.
            	List<ArtifactAttribute> artifactAttributes = ((ITemplateSectionRestService) getService(ITemplateSectionRestService.class)).getManualStepAttribute(
            		processArea.getProjectArea().getItemId());
            	
            	resultDto.getManualScriptStepAllAttributes().addAll(artifactAttributes);
            	
            	// use the script state the result was run against, when one is given
            	if (RestUtils.isParameterSet(scriptStateId)) {
            		// The handle pairs the current script item id with the given state id, so the
            		// template and step attributes read below belong to the version the result ran
            		// against.
            		IManualExecutionScriptHandle scriptHandle = (IManualExecutionScriptHandle) IManualExecutionScript.ITEM_TYPE.createItemHandle(script.getItemId(), UUID.valueOf(scriptStateId));
            		script = (IExecutionScript) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchState(scriptHandle, null);
            	}
            	
            	// The cast holds because the block is entered only for a manual script, and a
            	// fetched earlier state has the same item type.
            	final IManualExecutionScript manualScript = (IManualExecutionScript) script;
            	
            	List<ArtifactAttribute> existingStepAttributes = resultDto.getManualScriptStepExistingAttributes();
            	
                IManualExecutionScriptService manualScriptSvc = (IManualExecutionScriptService) getService(IManualExecutionScriptService.class);
                ITemplate template = manualScriptSvc.getTemplateFromScript(manualScript);
                
            	resultDto.setManualScriptTemplateId(template.getId());
            	
            	
            	final ArtifactAttribute[] attributes = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class)).getManualStepAttributeForScript(manualScript);
            	
            	// The script's step attributes are appended to the DTO's own list, so a DTO reused
            	// across calls would gather duplicates.
            	for (ArtifactAttribute attribute : attributes) {
            		existingStepAttributes.add(attribute);
				}
            }
        }
	}
}
