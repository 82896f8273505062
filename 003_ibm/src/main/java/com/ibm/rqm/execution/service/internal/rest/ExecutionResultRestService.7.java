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
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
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
	
	@Override
	public ExecutionResultDTO executionResultToDTO(IExecutionResult executionResult, IExecutionResultRestService.ParamsToExecResultDTO params) throws TeamRepositoryException {
		ExecutionResultDTO dto = RestFactory.eINSTANCE.createExecutionResultDTO();
		IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        final IExecutionResultService erSvc = getExecutionResultService();
        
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
		dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemSvc));
		dto.setWorkflowState(executionResult.getWorkflowState());
		
		dto.setId(executionResult.getId());
		dto.setArchived(executionResult.isArchived());
		dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));
		
		dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
        
		IContent logContent = executionResult.getLog();
		if (logContent != null) {
			dto.setLog(fromIContent(logContent));
		}
		LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
		if (executedOnMachine != null) {
			// Only the lab resource name property is fetched, because the name is the only field
			// read from it.
			LabResource executedOnName = (LabResource)itemSvc.fetchItem(executedOnMachine, new String[]{LmPackage.eINSTANCE.getLabResource_Name().getName()});
			dto.setMachine(executedOnName.getName());
			dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
		} else if (executionResult.getMachine() != null) {
			dto.setMachine(executionResult.getMachine());
		}
		dto.setWeight(executionResult.getWeight());

		UUID projectAreaId = executionResult.getProcessArea().getItemId();
		IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(projectAreaId, null);
		dto.setLocked(getExecutionResultService().isLocked(executionResult, projectArea));   
		dto.setRollupResult(executionResult.isRollupResult());
		IVersionedTestPlanHandle vPlanH = executionResult.getVTestPlan();
		if (vPlanH != null) {
			IVersionedTestPlan vTestPlan = (IVersionedTestPlan) itemSvc.fetchItem(executionResult.getVTestPlan(), null);
			ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
			// The phase is resolved only when its handle still refers to an existing item, so a
			// deleted phase leaves the phase name and id empty instead of failing.
			if (testPhaseHandle != null && itemSvc.itemExists(testPhaseHandle)) {
				ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult, itemSvc);
				ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
				dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemSvc, snapshotMapSvc, vTestPlan, testPhase));
				dto.setPhaseItemId(testPhaseHandle.getItemId().getUuidValue());
			}
			// Only the name and id properties are fetched, because these are the only plan fields
			// read afterwards when the plan is not a snapshot.
			ITestPlan testPlan = (ITestPlan) itemSvc.fetchItem(vTestPlan.getTestPlan(), new String [] {ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY});
			if (vTestPlan.isSnapshot()) {
				// The handle is built with the snapshot's version state id, so fetchState returns
				// the plan as it was when the snapshot was taken rather than its current state.
				// That replaces the plan fetched just above.
				IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
				testPlan = (ITestPlan)itemSvc.fetchState(testPlanHandle, null);
				// A snapshot plan is reported by the name held in the plan state the snapshot
				// pins, followed by the snapshot name in parentheses. The result reads like "Plan
				// A (Snapshot 1)".
				dto.setTestPlanName(new StringBuilder(String.valueOf(testPlan.getName())).append(" (").append(vTestPlan.getName()).append(")").toString()); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				dto.setTestPlanName(testPlan.getName());
			}
			dto.setTestPlanId(String.valueOf(testPlan.getId()));
			if (executionResult.isSetHistoricalTestPlan()) {
				HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
				historicalDto.setWorkflowState(executionResult.getHistoricalTestPlanWorkflowStateId());
				dto.setHistoricalTestPlan(historicalDto);
			}
		}
		IContent content = executionResult.getContent();
		if (content != null) {
			dto.setContent(fromIContent(content));
		}
		// When the result carries no modification time, the current server time is used, so the
		// modified field is always populated as a millisecond count in string form.
		if (executionResult.modified() != null) {
			dto.setModified(Long.valueOf(executionResult.modified().getTime()).toString());
		}else {
			dto.setModified(Long.valueOf(System.currentTimeMillis()).toString());
		}

		IContributorHandle ownerhandle = executionResult.getOwner();
		if (ownerhandle != null) {
			IContributor owner = (IContributor) getItemService().fetchItem(ownerhandle, null);
			dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		}

		IContributorHandle originatorhandle = executionResult.getOriginator();
		if (originatorhandle != null) {
			IContributor originator = (IContributor) getItemService().fetchItem(originatorhandle, null);
			dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
		}


		for (IContributorHandle testedByHandle : executionResult.getTestedBy()) {
			// Null entries in the tested-by list are skipped instead of being fetched.
			if(testedByHandle != null) {
				IContributor testedBy = (IContributor) getItemService().fetchItem(testedByHandle, null);
				dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
			}
		}


		IVersionedTestCase vtestCase = null;
		if(executionResult.getTestCase() != null){
			// A test case that has been deleted raises ItemNotFoundException. That is swallowed so
			// the rest of the result can still be converted, and in that case the test case DTO is
			// simply left unset.
			try {
				vtestCase = (IVersionedTestCase)getItemService().fetchItem(executionResult.getTestCase(), null);
			} catch (ItemNotFoundException e) {
			}
			if (vtestCase != null) {
				ITestCaseRestService.ParamsToTestCaseDTO dtoParam =  new ITestCaseRestService.ParamsToTestCaseDTO();
				dtoParam.processArea= params.processArea;
				dtoParam.resolveMinimalTestCase = params.resolveMinimalTestCase;
				// The converter takes an array, and exactly one test case is passed in, so element
				// 0 is the only entry.
				TestCaseDTO[] testcaseDTO = ((ITestCaseRestService) getService(ITestCaseRestService.class)).toTestCasesDTO(new IVersionedTestCase[] {vtestCase}, dtoParam);
				dto.setTestCase(testcaseDTO[0]);
			}
			// The historical workflow state is recorded whenever it is set, even if the test case
			// itself could not be fetched.
			if (executionResult.isSetHistoricalTestCase()) {
				HistoricalArtifactDTO historicalDto = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
				historicalDto.setWorkflowState(executionResult.getHistoricalTestCaseWorkflowStateId());
				dto.setHistoricalTestCase(historicalDto);
			}
		}
		// Element results and datapool rows are filled only when there is at least one step
		// result.
		if (executionResult.getStepResults() != null && executionResult.getStepResults().size() > 0) {
			// A TreeSet removes duplicate row numbers gathered from the step results and keeps
			// them in ascending order before they are copied to the DTO.
			final Set<Integer> datapoolRowNumberSet = new TreeSet<Integer>();
			ExecutionElementResultDTO[] elementsDTO = executionElementResultDTOs(params, executionResult, datapoolRowNumberSet, itemSvc, erSvc);
			dto.getElementResults().addAll(Arrays.asList(elementsDTO));
			dto.getDatapoolRows().addAll(datapoolRowNumberSet);
		}
		IVersionedExecutionScriptHandle vScriptH = executionResult.getVScript();
		if (vScriptH != null) {
			IVersionedExecutionScript vScript = null;
			// A missing script is skipped in the same way as a missing test case, and its
			// historical state is then not reported.
			try {
				vScript = (IVersionedExecutionScript)itemSvc.fetchItem(vScriptH, null);
			} catch (ItemNotFoundException e) {
			}
			if (vScript != null) {
				updateExecutionResultDTOWithScript(vScript, dto, false, executionResult.getScriptState());
				// Unlike the test case, the historical script state is attached only when the
				// script itself was resolved.
				if (executionResult.isSetHistoricalTestScript()) {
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

		if(executionResult.getState() != null) {
			IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(executionResult.getState(), IRepositoryItemService.COMPLETE);
			// The stored state is converted into a full state DTO here, whereas the rollup entries
			// below keep only the state id as the verdict.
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
	
		// The collections are converted to an array of category handles before being turned into
		// category DTOs.
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionResult.getCollections().toArray(new ICategoryHandle[executionResult.getCollections().size()]);
	
		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, (ICategoryRestService) getService(ICategoryRestService.class), getExecutionResultService(), executionResult, executionResult.getProcessArea());
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		dto.getSections().addAll(this.sectionsToDTOs(executionResult.getSections()));
		// Section content is XML-unescaped after the section DTOs are built, so clients receive
		// plain text.
		for(Object sectionDtoObj : dto.getSections()){
			SectionDTO sctiondto = (SectionDTO) sectionDtoObj;
			String sectionContent = sctiondto.getContent();
			sectionContent = Util.unescapeXML(sectionContent);
			sctiondto.setContent(sectionContent);
		}
		
		// Defect links are read only for unarchived results. In a project with product line
		// engineering enabled and a global configuration value set, they are read only when the
		// affects-test-result link type is stored locally.
		if (params.resolveDefects && !executionResult.isArchived() && 
				(!params.isPLEEnabledInProject || params.gcConfigValue == null 
				|| LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) { //$NON-NLS-1$
		      Collection<ILink> groupLinks = getExecutionResultService().findLinks(
		          executionResult,
		          LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(),
		          ITestArtifactCommon.EndpointType.TARGET);

			for (ILink link : groupLinks) {
				TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
				// Links whose work item cannot be resolved are logged at debug level and left out
				// of the defects list.
				if (wiDTO != null) {
					dto.getDefects().add(wiDTO);
				} else {
					log.debug("Result to defect link could not be resolved.  link: " + link); //$NON-NLS-1$
				}
			}
		}
		
		final IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
		final ILinkService linkService = (ILinkService)getService(ILinkService.class);
		final IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
		// Build information is set only when a local build record can be resolved for this result.
		final IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, integSvc, internalOslcSvc, itemSvc);
        if(brH != null)
            setExeResultDTOBuildInfo(executionResult, brH, dto);

		if (executionResult.getDatapool() != null) {
			dto.setDatapoolItemId(executionResult.getDatapool().getItemId().getUuidValue());
			IDatapool dp = null;
			// A datapool that cannot be found leaves only its item id on the DTO, with no name and
			// no modified flag.
			try {
				dp = (IDatapool) itemSvc.fetchItem(executionResult.getDatapool(), IDatapool.NAME_PROFILE);
			} catch (ItemNotFoundException e) {
			}
			if (dp != null) {
				dto.setDatapoolName(dp.getName());
				
				UUID datapoolStateId = executionResult.getDatapoolStateId();
				if (datapoolStateId != null) {
					// The datapool is marked as modified when its current state id no longer
					// matches the state id recorded on the result. When the result recorded no
					// state id, the flag is left unset.
					if (dp.getStateId().getUuidValue().equals(datapoolStateId.getUuidValue())) {
						dto.setDatapoolModified(false);
					} else {
						dto.setDatapoolModified(true);
					}
				}
			}
		}
		
		dto.setIterations(executionResult.getIterations());
		
		// Iteration Size
		int iterationSize = executionResult.getStepResults().size() / executionResult.getIterations();
		dto.setIterationSize(iterationSize);
		
		AssetConfigurationHandle confH = executionResult.getConfiguration();
		ITestcaseExecutionRecord ewi = null;
		// The execution record is fetched without a null check on its handle. Only
		// ItemNotFoundException is tolerated, and in that case the record fields and its fallback
		// configuration are skipped.
		try {
			ewi = (ITestcaseExecutionRecord) itemSvc.fetchItem(executionResult.getExecutionRecord(), null);	
		} catch (ItemNotFoundException e) {
		}
		if (ewi != null) {
			dto.setEwiName(ewi.getName());
			dto.setEwiItemId(ewi.getItemId().getUuidValue());
			dto.setEwiId(ewi.getId());
			// The configuration set on the result takes precedence. The execution record's
			// configuration is used only when the result has none.
			if (confH == null) {
				confH = ewi.getConfiguration();
			}
		}
		if (confH != null) {
			dto.setConfigurationItemId(confH.getItemId().getUuidValue());
			dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemSvc, confH));
		}
		dto.getAttachments().addAll(
		        toAttachmentDTO(executionResult.getAttachments(), params.includeArchivedAttachments));
		
		if (params.resolveProperties) {
			dto.getProperties().addAll(
					toPropertyDTO(executionResult.getProperties()));
		}
		
		// Only the project area property of the process area is fetched, because the adapter
		// request lookup needs just the project area.
		final IProcessArea processArea =(IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionResult.getProcessArea(), new String[] { ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName() });
		final IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
        // The request fields stay unset when no adapter request exists for this result.
        if (request != null) {
            dto.setRequestId(Integer.toString(request.getId()));
            dto.setRequestItemId(request.getItemId().getUuidValue());
            dto.setRequestStateId(CommonUtils.resolveStateIdValue(request, itemSvc));
            dto.setRequestProgress(request.getProgress());
        }
        if(params.resolveVariables){
	        final Map<String, IVariableValue> varMap = executionResult.getVariableMap();
	        final Set<String> variables = varMap.keySet();
	        // Each variable value is read from the map by its key, so a value entry that is null
	        // would fail here.
	        for (String variableName : variables) {
	        	final IVariableValue value = varMap.get(variableName);
	        	VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
	        	varDto.setName(variableName);
	        	varDto.setValue(value.getValue());
	        	dto.getVariableMap().add(varDto);
			}
	        final List<IVariableNameHandle> execVarNames = executionResult.getExecutionVariableNames();
	        if(execVarNames != null){
	        	for (IVariableNameHandle varNameH : execVarNames) {
	        		final IVariableName varName = ((IExecutionResultService) getService(IExecutionResultService.class)).fetchVariableName(varNameH);
	        		// The values of execution variables are kept as medium string extensions keyed
	        		// by the variable name item's UUID, and they are added after the plain
	        		// variable map entries.
	        		final String value = executionResult.getMediumStringExtension(varNameH.getItemId().getUuidValue());
		        	VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
		        	varDto.setName(varName.getName());
		        	varDto.setValue(value);
		        	dto.getVariableMap().add(varDto);
				}
	        }
        }
        if(params.resolveChannel){
	        List<ChannelDTO> channels = getChannelDtos(executionResult);
	        // A null channel list is tolerated and adds nothing.
	        if(channels != null){
	        	dto.getChannels().addAll(channels);
	        }
        }
        if(params.resolveRollupResult) {
			List<IExecutionTaskResultHandle> taskResultList = executionResult.getRollupFromPreviousResults();
			int totalDuration = 0;
			int totalPauseDuration = 0;
			// When there are no previous results, the rollup totals and the paused duration are
			// left as they were set earlier.
			if(taskResultList != null && taskResultList.size() > 0) {
				for(IExecutionTaskResultHandle taskResult : taskResultList) {
					IExecutionResult er = (IExecutionResult) itemSvc.fetchItem(taskResult, null);
					MinimalResultDTO rollupResultDTO = RestFactory.eINSTANCE.createMinimalResultDTO();
					rollupResultDTO.setId(String.valueOf(er.getId()));
					rollupResultDTO.setItemId(er.getItemId().getUuidValue());					
					rollupResultDTO.setName(er.getName());
					if(er.getState() != null) {
						IExecutionResultState state = (IExecutionResultState) getItemService().fetchItem(er.getState(), IRepositoryItemService.COMPLETE);
						if(state != null) {
							rollupResultDTO.setVerdict(state.getId());
						}
					}
					dto.getRolledUpFromPreviousExecution().add(rollupResultDTO);
					// Active duration: elapsed time minus time spent paused
					totalDuration += er.getEndTime() - er.getStartTime();
					if(er.getPausedDuration() > 0) {
						totalDuration = (int) (totalDuration - er.getPausedDuration());
					}
					totalPauseDuration += er.getPausedDuration();
				}
				dto.setTotalExecutionDurationForRollupResults((int) totalDuration);
				// This replaces the paused duration copied from this result near the top of the
				// method, so a rollup response reports only the paused time summed over the
				// previous results.
				dto.setPausedDuration(totalPauseDuration);
			}
        }
        Collection<ILink> linkContributions = getExecutionResultService().findLinks(executionResult, LinkEndpoints.ER_LINK_CONTRIBUTION.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		// Link contributions are included in every response, with no parameter controlling them.
		if (linkContributions != null) {
			for (ILink link : linkContributions) {
				dto.getLinkContributions().add(linkToLinkDTO(link, true));
			}
		}
		dto.setFgc(((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(executionResult));
		return dto;
	}

}
