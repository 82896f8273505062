package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ManualExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.web.process.dto.ProcessFactory;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon
		implements ITestcaseExecutionRecordRestService, ExecutionConstants
{
   
    private ExecutionWorkItemDTO executionWorkItemToMinimalDTO (ITestcaseExecutionRecord executionWorkItem)
                throws TeamRepositoryException
    {
        ExecutionWorkItemDTO dto =RestFactory.eINSTANCE.createExecutionWorkItemDTO();
        IRepositoryItemService rSvc  = getItemService();
       
        // Element 0 holds the team area id and element 1 its name. A null result means no team
        // area data, and both fields stay unset.
        String [] teamAreaData = getTeamAreaData (executionWorkItem.getProcessArea());
        if (teamAreaData != null){
            dto.setTeamArea(teamAreaData [0]);
            dto.setTeamAreaName(teamAreaData [ 1]);
        }
        IVersionedExecutionScriptHandle scripthandle = executionWorkItem.getVDefaultScript();
        if (scripthandle != null){
            IVersionedExecutionScript test = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
            // Both the versioned wrapper and the underlying script must be unarchived before the
            // default script is exposed. An archived version or an archived script leaves the
            // default script unset.
            if(!test.isArchived()){
            IExecutionScript script= ((IExecutionScriptService)getService(IExecutionScriptService.class)).getExecutionScript(test);
                if (!script.isArchived()) {
                    // The record's own test case handle is passed so that any datapool record
                    // selection is resolved against that test case.
                    ExecutionScriptDTO scriptDTO=	toMinimalScriptDto(test, script,executionWorkItem.getTestCase());
                    if(scriptDTO!=null){
                        dto.setDefaultScript(scriptDTO);
                    }
                }
         
            }
          
        }
        
        
        IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
        if (planHandle != null) {
            IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
            TestPlanDTO planDto = testPlanToMinimalDTO(plan);
            dto.setTestPlan(planDto);
        }

        if (executionWorkItem.getPhase() != null) {
            TestPhaseDTO phaseDTO = ProcessFactory.eINSTANCE.createTestPhaseDTO();
            phaseDTO.setItemId(executionWorkItem.getPhase().getItemId().getUuidValue());
            dto.setPhase(phaseDTO );
        }
        
        // The numeric id is sent as a string, for example 42 becomes "42".
        dto.setId(new Integer(executionWorkItem.getId()).toString());
        dto.setItemId(executionWorkItem.getItemId().getUuidValue());
        dto.setName(executionWorkItem.getName());
        IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
        IArtifactPriorityConfigRestService.ParamsGetConfig param =new IArtifactPriorityConfigRestService.ParamsGetConfig();
        // The process area is fetched with its projectArea property so getProjectArea() can be
        // used here. The same project area is reused for the priority lookup, the current request
        // id and the channel lookup below.
        IProcessArea processArea = (IProcessArea)getItemService().fetchItem(executionWorkItem.getProcessArea(), new String[]{"projectArea"});
        param.projectArea=processArea.getProjectArea().getItemId().getUuidValue();
        // The record stores only a priority id. The priority service resolves it within the
        // project area to the value placed on the DTO.
        param.id=executionWorkItem.getExecutionPriority();
        dto.setExecutionPriority(pSvc.getArtifactPriority(param));
        dto.setEstimate(executionWorkItem.getEstimate());
        dto.setTimeSpent(executionWorkItem.getTimeSpent());
        
        IAdapterRequestService reqSvc = (IAdapterRequestService)getService(IAdapterRequestService.class);
       int requestId = reqSvc.findTERCurrentRequestId(processArea.getProjectArea(), executionWorkItem);
       // Only a positive id is treated as a current adapter request. Zero or a negative value
       // leaves the field unset.
       if(requestId >0){
           dto.setCurrentRequestId(Integer.toString(requestId));
       }
        
        IExecutionResultHandle resultH = executionWorkItem.getCurrentResult(rSvc);
        if (resultH != null) {
            IExecutionResult result = (IExecutionResult) getItemService().fetchItem(resultH, null);
            // The result service works on arrays, so the single result is wrapped and element 0 of
            // the returned array is taken.
            final ExecutionResultDTO[] rdtos = ((IExecutionResultRestService)getService(IExecutionResultRestService.class)).toMinimalDTO(new IExecutionResult[]{result});
            dto.setCurrentResult(rdtos[0]);
            
        }
        // The test case is reached in two steps: versioned test case, then its underlying test
        // case, which supplies the name and id.
        IVersionedTestCase vTestCase = (IVersionedTestCase) getItemService().fetchItem(executionWorkItem.getTestCase(),null);
        ITestCase testcase = (ITestCase) getItemService().fetchItem(vTestCase.getTestCase(),null);
        TestCaseDTO testcaseDTO=com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestCaseDTO();
        testcaseDTO.setName(testcase.getName());
        testcaseDTO.setId(testcase.getId());
        
        
        // The script handles are copied into an array sized from the collection before iterating.
        // For example, 3 handles give an array of length 3.
        IVersionedExecutionScriptHandle[] handles = (IVersionedExecutionScriptHandle[]) vTestCase.getVScripts().toArray(new IVersionedExecutionScriptHandle[vTestCase.getVScripts().size()]);
        for(IVersionedExecutionScriptHandle handle:handles){
			// Each script is fetched on its own, so one that fails with TeamRepositoryException is
			// left out and the rest are still listed. The default script above has no such guard,
			// and a failure there aborts the whole conversion.
			try {
				IVersionedExecutionScript vScript = (IVersionedExecutionScript) getItemService().fetchItem(handle, null);
	        	  if(!vScript.isArchived()){
			        	IExecutionScript script= ((IExecutionScriptService)getService(IExecutionScriptService.class)).getExecutionScript(vScript);
			            if (!script.isArchived()) {
			                ExecutionScriptDTO scriptDTO=	toMinimalScriptDto(vScript, script,vTestCase);
			                if(scriptDTO!=null){
			                	testcaseDTO.getScripts().add(scriptDTO);
			                }
			            }
			        }
			} catch (TeamRepositoryException e) {
				// scripts that cannot be fetched are skipped
				continue;
			}
        }
        	// The test case DTO is attached even when none of its scripts qualified, so an empty
        	// script list is possible.
        	dto.setTestCase(testcaseDTO);
        AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
        if (confH!= null){
            dto.setConfiguration(confH.getItemId().getUuidValue());
            
        }
        
        ISavedChannelRestService scrSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
        
        // A null configuration handle is still passed on; the utility derives the channel ids for
        // the project area.
        final UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc,scrSvc,processArea.getProjectArea());
        // Channels are fetched only when at least one id came back, so null or empty input skips
        // the lookup.
        if (channels != null && channels.length > 0){
 
            final ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
            for (ChannelDTO channelDto : channelDtos) {
                dto.getChannels().add(channelDto);
            }
        }
        
     
        return dto;
    }
    
    /**
     * Builds a manual or remote script DTO with ids, type, state and name. It returns null when
     * either script argument is null, and callers skip a null result.
     */
    private ExecutionScriptDTO toMinimalScriptDto(IVersionedExecutionScript vScript, IExecutionScript script, IVersionedTestCaseHandle vtch)	
    throws TeamRepositoryException {
	IRepositoryItemService rSvc  = (IRepositoryItemService )getService(IRepositoryItemService.class);
	ExecutionScriptDTO scriptDto = null;
    if (vScript != null && script != null)
    {
        if (script instanceof IManualExecutionScript)
        {
            scriptDto =
                com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createManualExecutionScriptDTO();
            final ILinkServiceLibrary linkSvc =
                (ILinkServiceLibrary) ((ILinkService) this.getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
            String datapoolItemId =
                PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
            // A data selection is looked up only when the script links a datapool.
            if (datapoolItemId != null)
            {
                scriptDto.setDatapoolItemId(datapoolItemId);
                final DatapoolRecordSelectionDTO selectionDTO =
                    PlanningRestUtil.getDataSelectionDTO(script, vtch, rSvc, linkSvc);

                if (selectionDTO != null)
                {
                    ((ManualExecutionScriptDTO) scriptDto).setDatapoolRecordSelection(selectionDTO);
                }
            }

        }
        else if (script instanceof IRemoteExecutionScript)
        {
            scriptDto =
                com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
        }

        scriptDto.setVersionableItemId(vScript.getItemId().getUuidValue());
        IExecutionScriptService scriptSvc = (IExecutionScriptService)getService(IExecutionScriptService.class);
       
        // The script type is resolved within the script's own process area.
        scriptDto.setScriptType(scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType()));
        scriptDto.setItemId(script.getItemId().getUuidValue());
        scriptDto.setStateId(script.getStateId().getUuidValue());
    	// Snapshot script names get a postfix appended to the script name, so they can be told
    	// apart from the live script.
    	if (vScript.isSnapshot()) {
			SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
			scriptDto.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
		} else {
			scriptDto.setName(script.getName());
		}
    	scriptDto.setArchived(script.isArchived());
    }

    return scriptDto;
}

   /**
    * Builds a minimal plan DTO from a versioned plan. Snapshot and purged status decide which
    * state is read and how much is filled in.
    */
   private TestPlanDTO testPlanToMinimalDTO(IVersionedTestPlan versionable)
            throws TeamRepositoryException {
        TestPlanDTO dto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createTestPlanDTO();
        dto.setVersionableItemId(versionable.getItemId().getUuidValue());

        ITestPlan testPlan = null;

        if (versionable.isSnapshot() && !versionable.isPurged())
		{
          // For a snapshot that is not purged, the plan is read at the version's state id, so the
          // DTO shows the plan as it was when the snapshot was taken. Live and purged versionables
          // fall through to the current item instead.
          IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(versionable.getTestPlan().getItemId(),versionable.getVersionStateId());
          testPlan =
            (ITestPlan) ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchState(testPlanHandle,null);
		}
		else
		{
		    testPlan =
		    (ITestPlan) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(versionable.getTestPlan(), null);

		}
       
        dto.setId(testPlan.getId());
        dto.setName(testPlan.getName());
        dto.setItemId(testPlan.getItemId().getUuidValue());
        dto.setArchived(versionable.isArchived());
        dto.setPurged(versionable.isPurged());
        // Purged plans stop here. The DTO carries only id, name, item ids and the archived and
        // purged flags, with no snapshot info, state, iteration or team area.
        if(versionable.isPurged()){
            return dto;
        }
		if (versionable.isSnapshot()) {
			SnapshotInfo snapshotInfo = createSnapshotInfo(versionable);
			dto.setSnapshotInfo(snapshotInfo); 
		}
        dto.setState(testPlan.getState());

        // The root iteration is optional; a plan with no iteration leaves it unset.
        if (testPlan.getIteration() != null)
            dto.setRootIteration(testPlan.getIteration().getItemId().getUuidValue());
        
        String[] teamAreaData = getTeamAreaData(testPlan
                .getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }
        return dto;
    }	
    /**
     * This lighter form carries only name, id, item id, state id and team area, without any
     * fetches of scripts, plans or results.
     */
    private ExecutionWorkItemSummaryDTO executionWorkItemToMinimalSummaryDTO
    (ITestcaseExecutionRecord executionWorkItem) throws TeamRepositoryException
    {
        ExecutionWorkItemSummaryDTO dto =
            RestFactory.eINSTANCE.createExecutionWorkItemSummaryDTO();
        IRepositoryItemService rSvc =
            (IRepositoryItemService) getService(IRepositoryItemService.class);
        dto.setName(executionWorkItem.getName());
        dto.setId(new Integer(executionWorkItem.getId()).toString());
        dto.setItemId(executionWorkItem.getItemId().getUuidValue());
        // The state id is resolved through the repository service rather than read straight from
        // the record.
        dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
        
        String[] teamAreaData = getTeamAreaData(executionWorkItem
                .getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }
        return dto;
    }
    }
