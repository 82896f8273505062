package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionElementResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.HistoricalArtifactDTO;
import com.ibm.rqm.execution.common.web.rest.dto.MinimalResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.ProcessPackage;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContent;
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
import java.util.Set;
import java.util.TreeSet;

public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
    
    public ExecutionResultDTO executionResultToDTO(IExecutionResult executionResult, ParamsToExecResultDTO params) throws TeamRepositoryException
    {
        ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IExecutionResultService erSvc = getExecutionResultService();  
        
        dto.setName(executionResult.getName());
        dto.setStartTime(executionResult.getStartTime());
        dto.setEndTime(executionResult.getEndTime());
        dto.setPausedDuration(executionResult.getPausedDuration());
        dto.setItemId(executionResult.getItemId().getUuidValue());
		String[] teamAreaData = getTeamAreaData(executionResult.getProcessArea());
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
        dto.setExternalId(executionResult.getExternalId());
        dto.setStepResultUpdateStatus(executionResult.getStepResultsUpdateStatus().getValue());
        dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemSvc));
        dto.setWorkflowState(executionResult.getWorkflowState());
        dto.setId(executionResult.getId());
        dto.setArchived(executionResult.isArchived());
        dto.setPurged(executionResult.isPurged());
        dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
        dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
 
        IContent logContent = executionResult.getLog();
        if(logContent != null)
        {
            dto.setLog(fromIContent(logContent)); 
        }
        
        LabResourceHandle executedOnMachine =  executionResult.getExecutedOn();
        if(executedOnMachine != null) {
        	LabResource executedOnName = (LabResource) itemSvc.fetchItem(executedOnMachine, new String[]{LmPackage.eINSTANCE.getLabResource_Name().getName()});
        	dto.setMachine(executedOnName.getName());
        	dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
        }else if(executionResult.getMachine() != null){
        	dto.setMachine(executionResult.getMachine());
        }
        
        dto.setWeight(executionResult.getWeight());
        UUID projectAreaId = executionResult.getProcessArea().getItemId();
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
				.createItemHandle(projectAreaId, null);
		dto.setLocked(getExecutionResultService().isLocked(executionResult, projectArea));
		
		dto.setRollupResult(executionResult.isRollupResult());
        
        IVersionedTestPlanHandle vPlanH = executionResult.getVTestPlan();
        if (vPlanH != null){
            IVersionedTestPlan vTestPlan = (IVersionedTestPlan) itemSvc.fetchItem(executionResult.getVTestPlan(), null);
            
            ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
            if (testPhaseHandle != null && itemSvc.itemExists(testPhaseHandle)){ 
                ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult, itemSvc);
                ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
                dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemSvc, snapshotMapSvc, vTestPlan, testPhase));
                dto.setPhaseItemId(testPhaseHandle.getItemId().getUuidValue());
            }
            
            ITestPlan testPlan = (ITestPlan) itemSvc.fetchItem(vTestPlan.getTestPlan(), new String[]{ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY });
            if (vTestPlan.isSnapshot()){
            	IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
                testPlan = (ITestPlan) itemSvc.fetchState(testPlanHandle, null);
                dto.setTestPlanName(new StringBuilder(String.valueOf(testPlan.getName())).append(" (").append(vTestPlan.getName()).append(")").toString());
            } else{
                dto.setTestPlanName(testPlan.getName());
            }
            dto.setTestPlanId(String.valueOf(testPlan.getId()));
            
            if(executionResult.isSetHistoricalTestPlan())
            {
                HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
                historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
                dto.setHistoricalTestPlan(historicalDto);
            }
            
        
        }
        
        IContent content = executionResult.getContent();
        if (content != null) {
        	dto.setContent(fromIContent(content));
        }
        
        if(executionResult.modified() != null){
            dto.setModified(Long.valueOf(executionResult.modified().getTime()).toString());
        } else {
            dto.setModified(Long.valueOf(System.currentTimeMillis()).toString());
        }
        
        IContributorHandle ownerhandle = executionResult.getOwner();
        if (ownerhandle != null)
        {
        	IContributor owner = (IContributor)getItemService().fetchItem(ownerhandle, null);
            dto.setOwner( ContributorDTOManager.getInstance().getContributorDTO(owner) );
        }
        
        IContributorHandle originatorhandle = executionResult.getOriginator();
        if (originatorhandle != null)
        {
        	IContributor originator = (IContributor)getItemService().fetchItem(originatorhandle, null);
        	dto.setOriginator( ContributorDTOManager.getInstance().getContributorDTO(originator));
        }
        
        for(IContributorHandle testedByHandle : executionResult.getTestedBy())
        {
            if (testedByHandle != null)
            {
            	IContributor testedBy = (IContributor)getItemService().fetchItem(testedByHandle, null);
            	dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
            }
        }
        
        IVersionedTestCase vtestCase = null;
        if(executionResult.getTestCase() != null){
            try{
                vtestCase = (IVersionedTestCase) (getItemService().fetchItem(executionResult.getTestCase(), null));
            }catch(ItemNotFoundException e){               
            }
            if (vtestCase != null){
            	ITestCaseRestService.ParamsToTestCaseDTO dtoParam  = new ITestCaseRestService.ParamsToTestCaseDTO();
            	dtoParam.processArea = params.processArea;
            	dtoParam.resolveMinimalTestCase = params.resolveMinimalTestCase;
            	
            	ITestCaseRestService testcaseSvc = getService(ITestCaseRestService.class);
            	TestCaseDTO[] testcaseDTO = testcaseSvc.toTestCasesDTO(new IVersionedTestCase[]{vtestCase},  dtoParam);
                dto.setTestCase(testcaseDTO[0]);
                
                ITestCase testcase = (ITestCase) (getItemService().fetchItem(vtestCase.getTestCase(), null));
                ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testcase.getCollections().toArray(new ICategoryHandle[testcase.getCollections().size()]);
                CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class), (ITestArtifactCommon) getService(ITestCaseService.class), testcase, executionResult.getProcessArea());
                for(CategoryDTO parentCategoryDTO : parentCategoryDTOs){
                	parentCategoryDTO.setParentArtifactCategory(true);
                }
                dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
            }
            
            if(executionResult.isSetHistoricalTestCase())
            {
                HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
                historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
                dto.setHistoricalTestCase(historicalDto);
            }
        }
        
        if (executionResult.getStepResults() != null && executionResult.getStepResults().size() > 0){
        	Set<java.lang.Integer> datapoolRowNumberSet = new TreeSet<java.lang.Integer>();
        	Boolean isComparableWithScript = Boolean.FALSE;
        	ExecutionElementResultDTO[] elementsDTO = executionElementResultDTOs(params, executionResult, 
        			datapoolRowNumberSet, isComparableWithScript, itemSvc, erSvc);
        	dto.getElementResults().addAll(Arrays.asList(elementsDTO));
        	dto.getDatapoolRows().addAll(datapoolRowNumberSet);
        	dto.setComparableWithScript(isComparableWithScript);
        }
        
        
        IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
        if (vScriptH != null){
            IVersionedExecutionScript vScript = null;
            try{
                vScript = (IVersionedExecutionScript) itemSvc.fetchItem(vScriptH, null);
            }catch(ItemNotFoundException e){
            }
            if(vScript != null){
            	updateExecutionResultDTOWithScript(vScript, dto, false, executionResult.getScriptState());
            
	            if(executionResult.isSetHistoricalTestScript())
	            {
	                HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
	                historicalDto.setWorkflowState(executionResult.getHistoricalTestScriptWorkflowStateId());
	                dto.setHistoricalTestScript(historicalDto);
	            }
            }
        }
        
        dto.setPointsPassed(executionResult.getPointsPassed());
        dto.setPointsFailed(executionResult.getPointsFailed());
        dto.setPointsAttempted(executionResult.getPointsAttempted());
        dto.setPointsBlocked(executionResult.getPointsBlocked());
        dto.setPointsInconclusive(executionResult.getPointsInconclusive());
        dto.setPointsPermFailed(executionResult.getPointsPermFailed());
        dto.setPointsDeferred(executionResult.getPointsDeferred());
        dto.setPointsSkipped(executionResult.getPointsSkipped());
        
        if(executionResult.getState() != null)
        {
        	IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(executionResult.getState(),IRepositoryItemService.COMPLETE);
        	if(state != null) {
	            ExecutionResultStateDTO stateDTO = ((IExecutionResultStateRestService)getService(IExecutionResultStateRestService.class)).stateToDTO(state);
	            dto.setState(stateDTO);
	        }
        }
     
		if (params.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResult));
		}
		if (params.resolveESignatureRecords) {
			dto.getESignatureRecords().addAll(getESignatureRecordsDTOs(executionResult.getESignatureRecords()));
		}

        ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionResult.getCollections().toArray(new ICategoryHandle[executionResult.getCollections().size()]);
        CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, (ICategoryRestService)getService(ICategoryRestService.class), getExecutionResultService(),executionResult, executionResult.getProcessArea());
        dto.getCategories().addAll(Arrays.asList(categoryDTOs));
        
        dto.getSections().addAll(sectionsToDTOs(executionResult.getSections()));

        // Custom section content is returned with its XML escaping undone.
        for (Object sectionDtoObj : dto.getSections()) {
            SectionDTO sctionDto = (SectionDTO) sectionDtoObj;
            if ("com.ibm.rqm.execution.editor.section.testresult.custom".equals(sctionDto.getId())) {
                sctionDto.setContent(Util.unescapeXML(sctionDto.getContent()));
            }
        }
        
        
        if(params.resolveDefects && !executionResult.isArchived() && (!params.isPLEEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {
            Collection<ILink> groupLinks = getExecutionResultService().findLinks(executionResult, LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
            for(ILink link: groupLinks) {
                TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
                if(wiDTO != null) {
                    dto.getDefects().add(wiDTO);
                } else {
                    log.debug("Result to defect link could not be resolved.  link: " + link);
                }
            }
        }
        if(params.resolveTestItems && !executionResult.isArchived() && (!params.isPLEEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"))) {
            Collection<ILink> groupLinks = getExecutionResultService().findLinks(executionResult, LinkEndpoints.RELATED_TEST_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
            for(ILink link: groupLinks) {
                TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
                if(wiDTO != null) {
                    dto.getTestItems().add(wiDTO);
                } else {
                    log.debug("Result to test item link could not be resolved.  link: " + link);
                }
            }
        }
        
    	IIntegrationService integSvc = (IIntegrationService) this.getService(IIntegrationService.class);
        ILinkService         linkService         = (ILinkService)       getService(ILinkService.class);
        IInternalOslcService internalOslcSvc     = (IInternalOslcService)getService(IInternalOslcService.class);


        IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec
                           (
                              getPublicRepositoryURL(), 
                              executionResult, 
                              executionResult, 
                              linkService, 
                              integSvc,
                              internalOslcSvc,
                              itemSvc
                           );
        if(brH != null){
        	setExeResultDTOBuildInfo(executionResult, brH, dto);
        }
        
        if(executionResult.getDatapool() != null){
        	dto.setDatapoolItemId(executionResult.getDatapool().getItemId().getUuidValue());

        	IDatapool dp = null;
            try{
            	dp = (IDatapool) (itemSvc.fetchItem(executionResult.getDatapool(),IDatapool.NAME_PROFILE));
            } catch (ItemNotFoundException e){

            }
            if(dp != null){
                dto.setDatapoolName(dp.getName());
                UUID datapoolStateId = executionResult.getDatapoolStateId();
                if( datapoolStateId != null ){
					if (dp.getStateId().getUuidValue().equals(datapoolStateId.getUuidValue())) {
						dto.setDatapoolModified(false);
					} else {
						dto.setDatapoolModified(true);
					}
				}
            }
		}

        dto.setIterations(executionResult.getIterations());
        dto.setIterationSize(executionResult.getStepResults().size()/executionResult.getIterations());
        
        AssetConfigurationHandle confH = executionResult.getConfiguration();
        ITestcaseExecutionRecord ewi = null;

        try{
            ewi = (ITestcaseExecutionRecord) (itemSvc.fetchItem(executionResult.getExecutionRecord(), null));
        }catch(ItemNotFoundException e){
        }
        
        if(ewi != null){
            dto.setEwiName(ewi.getName());
            dto.setEwiItemId(ewi.getItemId().getUuidValue());
            dto.setEwiId(ewi.getId());
            
            ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) ewi.getCollections().toArray(new ICategoryHandle[ewi.getCollections().size()]);
            CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class), (ITestArtifactCommon) getService(ITestcaseExecutionRecordService.class), ewi, executionResult.getProcessArea());
            for(CategoryDTO parentCategoryDTO : parentCategoryDTOs){
            	parentCategoryDTO.setParentArtifactCategory(true);
            }
            dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
            
            if(confH == null){
            	confH = ewi.getConfiguration();
           }
        }
        if(confH != null){
            dto.setConfigurationItemId(confH.getItemId().getUuidValue());
            dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemSvc, confH));
        }

        dto.getAttachments().addAll(toAttachmentDTO(executionResult.getAttachments(), params.includeArchivedAttachments));
        
        if(params.resolveProperties){
        	dto.getProperties().addAll(toPropertyDTO(executionResult.getProperties()));
        }
        
        IProcessArea processArea = (IProcessArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem( executionResult.getProcessArea(), new String[] {
                ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
        IExecutionRequest request = ((IAdapterRequestService)getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
        if (request != null){
        	dto.setRequestId(java.lang.Integer.toString(request.getId()));
            dto.setRequestItemId(request.getItemId().getUuidValue());
            dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, itemSvc));
            dto.setRequestProgress(request.getProgress());
        }
        
        if(params.resolveVariables){
        	Map<String, IVariableValue> varMap = executionResult.getVariableMap();
        	Set<String> variables = varMap.keySet();
        	for(String variableName : variables){
        		IVariableValue value = varMap.get(variableName);
        		VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
        		varDto.setName(variableName);
        		varDto.setValue(value.getValue());
        		dto.getVariableMap().add(varDto);
        	}
        	List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();
        	if(execVarNames != null){
        		for(IVariableNameHandle varNameH : execVarNames){
        			IVariableName varName = ((IExecutionResultService)getService(IExecutionResultService.class)).fetchVariableName(varNameH);
        			String value = ((IExecutionResult)executionResult).getMediumStringExtension(varNameH.getItemId().getUuidValue());
        			VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
            		varDto.setName(varName.getName());
            		varDto.setValue(value);
            		dto.getVariableMap().add(varDto);
        		}
        	}
        }
        
        if(params.resolveChannel){
        	List<ChannelDTO> channels = getChannelDtos(executionResult);
        	if(channels != null){
        		dto.getChannels().addAll(channels);
        	}
        }
        
        if(params.resolveRollupResult) {
        	List<IExecutionTaskResultHandle> taskResultList = executionResult.getRollupFromPreviousResults();
 			int totalDuration = 0;
			int totalPauseDuration = 0;
 			if(taskResultList != null && taskResultList.size() > 0){
 				for(IExecutionTaskResultHandle taskResult : taskResultList){
 					IExecutionResult er = (IExecutionResult) itemSvc.fetchItem(taskResult, null);
 					MinimalResultDTO rollupResultDTO = RestFactory.eINSTANCE.createMinimalResultDTO();
 					rollupResultDTO.setId(String.valueOf(er.getId()));
 					rollupResultDTO.setItemId(er.getItemId().getUuidValue());
 					rollupResultDTO.setName(er.getName());
 					
 					if(er.getState() != null)
 			        {
 			        	IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(er.getState(),IRepositoryItemService.COMPLETE);
 			        	if(state != null) {
 				            rollupResultDTO.setVerdict(state.getId());
 				        }
 			        }
 					
 					dto.getRolledUpFromPreviousExecution().add(rollupResultDTO);
					totalDuration = (int) (totalDuration + (er.getEndTime() - er.getStartTime()));
					if (er.getPausedDuration() > 0) {
						totalDuration = (int) (totalDuration - er.getPausedDuration());
					}
					totalPauseDuration = (int) (totalPauseDuration + er.getPausedDuration());
 				}
 				dto.setTotalExecutionDurationForRollupResults(totalDuration);
				dto.setPausedDuration(totalPauseDuration);
 			}
        }
        
        Collection<ILink> linkContributions = erSvc.findLinks(executionResult, LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET );
        if(linkContributions != null){
        	for(ILink link : linkContributions)
		    {
        		dto.getLinkContributions().add(linkToLinkDTO(link, true));
		    }
        }
        
        dto.setFgc(getService(IQualityManagerConfigurationExecutionService.class).getFGCInfoDTO(executionResult));
        
        return dto;
    }

    
    
}
