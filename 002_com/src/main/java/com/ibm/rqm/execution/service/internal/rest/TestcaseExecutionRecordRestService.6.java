package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultRestService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionWorkItemSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.IExecutionScript;
import com.ibm.rqm.planning.common.IManualExecutionScript;
import com.ibm.rqm.planning.common.IRemoteExecutionScript;
import com.ibm.rqm.planning.common.ITestCase;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.internal.registry.ExecutionFrequencyTypeRegistry;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ITestCaseRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.DatapoolRecordSelectionDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.ManualExecutionScriptDTO;
import com.ibm.rqm.planning.common.web.rest.dto.SimpleExtensionType;
import com.ibm.rqm.planning.common.web.rest.dto.SnapshotInfo;
import com.ibm.rqm.planning.common.web.rest.dto.TestCaseDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestPlanDTO;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@SuppressWarnings("restriction")
public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon implements ITestcaseExecutionRecordRestService,ExecutionConstants {
	public ExecutionWorkItemSummaryDTO[] toSummaryDTO(ITestcaseExecutionRecord[] workItems) throws TeamRepositoryException {
		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<ExecutionWorkItemSummaryDTO>();
		// One parameter object is shared by every conversion in this loop.
		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		for(ITestcaseExecutionRecord executionWorkItem : workItems) {
			// Null entries in the input array are skipped, so the returned array can be shorter
			// than the input and is empty for an all-null input.
			if(executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, params));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemSummaryDTO[workItemDTOs.size()]);
	}
	
	/**
	 * Convert the <code>ITestcaseExecutionRecord</code> <code>executionWorkItem</code> to
	 * <code>ExecutionWorkItemDTO</code>.
	 * 
	 * @param executionWorkItem the record to convert
	 * @param dtoParam Parameters about what to resolve
	 * @return the resulting DTO
	 * @throws TeamRepositoryException
	 */
	private ExecutionWorkItemDTO executionWorkItemToDTO(ITestcaseExecutionRecord executionWorkItem, ParametersToExecWorkItemDTO dtoParam) throws TeamRepositoryException {
		// A null parameter object is replaced by a default one, so callers may pass null and get
		// the default resolution flags.
		if (dtoParam == null) {
			dtoParam = new ParametersToExecWorkItemDTO();
		}
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		
		//create transient object (not saved in DB)
		ExecutionWorkItemDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemDTO();
		
		// The default script is resolved only when requested and only when the record has one;
		// otherwise the DTO has no default script.
		if (dtoParam.resolveDefaultScript) {
			IVersionedExecutionScriptHandle scripthandle = executionWorkItem.getVDefaultScript();
			if (scripthandle != null) {
				IVersionedExecutionScript versionedScript  = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
				// The minimal path builds the script DTO by hand with just id, item ids, type,
				// name and snapshot info; the other path delegates full conversion to the manual
				// script REST service.
				if (dtoParam.resolveMinDefScript) {
					IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
					ExecutionScriptDTO scriptDTO = null;
					IExecutionScript script = scriptSvc.getExecutionScript(versionedScript);
					if (script != null) {
						if (script instanceof IManualExecutionScript ){
							executionWorkItem.getTestCase();
							scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createManualExecutionScriptDTO();
							ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) ((ILinkService) getService(ILinkService.class)).getServiceLibrary(ILinkServiceLibrary.class);
							String datapoolItemId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc,rSvc,script);
							// Datapool details are attached only when the script is linked to a
							// datapool, and the record selection only when one exists for this
							// script and test case.
							if(datapoolItemId != null) {
								//set it to the DTO
								scriptDTO.setDatapoolItemId(datapoolItemId);
								
								//fetch the record selection element
								DatapoolRecordSelectionDTO selectionDTO = PlanningRestUtil.getDataSelectionDTO( script, executionWorkItem.getTestCase(), rSvc, linkSvc );
								if (selectionDTO != null) {
									((ManualExecutionScriptDTO)scriptDTO).setDatapoolRecordSelection(selectionDTO);
								}
							}
						}  
						else if(script instanceof IRemoteExecutionScript){
							scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
						}
					    scriptDTO.setId(script.getId());
					    scriptDTO.setVersionableItemId( versionedScript.getItemId().getUuidValue());
					    // The item id is the underlying script's id, while the versionable item id
					    // is the versioned script's own id; the two differ for snapshots.
					    scriptDTO.setItemId( versionedScript.getExecutionScript().getItemId().getUuidValue());
						scriptDTO.setScriptType(scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType()));
						if (versionedScript.isSnapshot()) {
							SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
							// The snapshot suffix is computed before the snapshot name and
							// revision are set on snapshotInfo, so the postfix is built from an
							// empty SnapshotInfo; moving the setters above this line changes the
							// displayed script name.
							scriptDTO.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
							snapshotInfo.setName(versionedScript.getName());
							snapshotInfo.setRevision(versionedScript.getRevision());
							scriptDTO.setSnapshotInfo(snapshotInfo);
						} else {
							scriptDTO.setName(script.getName());
						}
						dto.setDefaultScript(scriptDTO);
					}						
				} else {
					IManualExecutionScriptRestService scriptService = (IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class);
					ExecutionScriptDTO[] testScriptsDTO = scriptService.toDTO(new IVersionedExecutionScript[]{versionedScript}, null);
					// The service receives a one-element array, so the single converted script is
					// at index zero.
					dto.setDefaultScript(testScriptsDTO[0]);
				}
			}
		}
		
		// The process area is fetched with its projectArea property because categories, priority,
		// the adapter request lookup, results and channels below all need the project area.
		IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(executionWorkItem.getProcessArea(), new String[] {"projectArea"});

		
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea() );
		// Team area data is optional; when present, index zero holds the team area and index one
		// its name.
		if (teamAreaData != null) {
			dto.setTeamArea(teamAreaData[0]);
			dto.setTeamAreaName(teamAreaData[1]);
		}
		//Get categories
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionWorkItem.getCollections().toArray(new ICategoryHandle[executionWorkItem.getCollections().size()]);
		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, (ICategoryRestService) getService(ICategoryRestService.class),
	               getTestcaseExecutionRecordService(), executionWorkItem, processArea.getProjectArea());
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		if (dtoParam.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionWorkItem));
		}
		
		if (dtoParam.resolvePlan) {
			IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
			if (planHandle != null) {
				IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
				TestPlanDTO planDTO = testPlanToMinimalDTO(plan);
				dto.setTestPlan(planDTO);
			}		
		}		
		
		if (dtoParam.resolvePhase) {
			ITestPhaseHandle phaseHandle = executionWorkItem.getPhase();
			if (phaseHandle != null) {
				ITestPhase phase = null;
				try
				{
					// A phase that can no longer be fetched raises ItemNotFoundException, which is
					// caught below so the rest of the DTO is still built without a phase.
					phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary( executionWorkItem, rSvc );
					ITestPhaseRestService phaseSvc = (ITestPhaseRestService) getService(ITestPhaseRestService.class);
					TestPhaseDTO phaseDTO = phaseSvc.toDTO(new ITestPhase[] {phase}, false)[0];
					dto.setPhase(phaseDTO);
				}
				catch (ItemNotFoundException e)
				{	
					// the phase is left unset
				}
			}		
		}
		
		SimpleExtensionType freq = ExecutionFrequencyTypeRegistry.getInstance().getTypeByName(executionWorkItem.getFrequency());
		dto.setFrequency(freq);
		
		dto.setExternalId(executionWorkItem.getExternalId());
		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));
		// The numeric id is sent as a string, for example id 42 becomes "42".
		dto.setId(Integer.valueOf(executionWorkItem.getId()).toString());
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());
		// When the record has no modification time, the current server time is used, so the DTO
		// always carries a modified value in milliseconds.
		if(executionWorkItem.modified() != null){
			dto.setModified( Long.valueOf(executionWorkItem.modified().getTime()).toString());
		}
		else{
			dto.setModified( Long.valueOf(System.currentTimeMillis()).toString());
		}
		dto.setWeight(executionWorkItem.getWeight());
		dto.setTags(executionWorkItem.getTags());
		dto.setSummary(executionWorkItem.getSummary());
		dto.setName(executionWorkItem.getName());
		dto.setArchived(executionWorkItem.isArchived());
		dto.setClonedForSnapshot(executionWorkItem.isClonedForSnapshot());
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		param.projectArea = processArea.getProjectArea().getItemId().getUuidValue();
		// The stored priority id is resolved against the project area's priority configuration
		// before being set on the DTO.
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));
		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());
		dto.setReservationRequest(executionWorkItem.getReservationRequest());
		dto.setRegression(executionWorkItem.isRegression());
		
		IContributorHandle contributorhandle = executionWorkItem.getOriginator();
		IContributor contributor = (IContributor)this.getItemService().fetchItem(contributorhandle, null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		
		IContributorHandle ownerhandle = executionWorkItem.getOwner();
		IContributor owner=(IContributor)this.getItemService().fetchItem(ownerhandle, null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
		
		if(dtoParam.resolveCurrentResult) {
			IAdapterRequestService adapterRequestService = (IAdapterRequestService) getService(IAdapterRequestService.class);
			int requestId = adapterRequestService.findTERCurrentRequestId(processArea.getProjectArea(), executionWorkItem);
			// Only a positive request id is written; zero or a negative value leaves the current
			// request id unset on the DTO.
			if(requestId > 0){
				dto.setCurrentRequestId(Integer.toString(requestId));
			}
		}		
		
		// The current result is looked up through the repository service; a record without one
		// leaves the current result unset.
		IExecutionResultHandle currentResultHandle = executionWorkItem.getCurrentResult(rSvc);
		if (currentResultHandle != null) {
			IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
			IExecutionResult currentResult = (IExecutionResult) this.getItemService().fetchItem(currentResultHandle, null);
			ExecutionResultDTO[] resultDTOs = null;
			// Minimal conversion ignores the PLE, process area and configuration settings; only
			// the full conversion forwards them from dtoParam.
			if (dtoParam.resolveMinCurResult) {
				resultDTOs = errSvc.toMinimalDTO(new IExecutionResult[] {currentResult});
			} else {
				IExecutionResultRestService.ParamsToExecResultDTO paramsToExecResultDTO = new IExecutionResultRestService.ParamsToExecResultDTO();
				paramsToExecResultDTO.isPLEEnabledInProject = dtoParam.isPLEEnabledInProject;
				paramsToExecResultDTO.processArea = dtoParam.processArea;
				paramsToExecResultDTO.gcConfigValue = dtoParam.gcConfigValue;
				resultDTOs = errSvc.toDTO(new IExecutionResult[] {currentResult}, paramsToExecResultDTO);
			}
			// Both conversions receive a one-element array, so the single result DTO is at index
			// zero.
			dto.setCurrentResult(resultDTOs[0]);
		}
		
		if (dtoParam.resolveTestcase) {
			// Get test case
			IVersionedTestCaseHandle vtch = executionWorkItem.getTestCase();
			if (vtch != null) {
				IVersionedTestCase vTestCase = null;
				try
				{					
					// A dangling test case handle is tolerated: the fetch failure leaves vTestCase
					// null and the whole test case section, including parent categories, is
					// skipped.
					vTestCase = (IVersionedTestCase) this.getItemService().fetchItem(vtch, null);
				}
				catch (ItemNotFoundException e)
				{
					// don't do anything here
				}
				if(vTestCase != null)
				{
					ITestCaseRestService tcSvc = (ITestCaseRestService) getService(ITestCaseRestService.class);
					ITestCaseRestService.ParamsToTestCaseDTO casedtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
					casedtoParam.resolveSnapshotInfo = dtoParam.resolveFullTestcase; 
					casedtoParam.resolveSections = dtoParam.resolveFullTestcase;
					casedtoParam.resolveContributors = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCustomAttributes = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCategories = dtoParam.resolveFullTestcase;
					casedtoParam.resolveWorkItems = false;
					casedtoParam.resolveScripts = true;
					// Minimal and full test case resolution are exact opposites here; scripts are
					// always resolved and linked work items never are, whichever mode is chosen.
					casedtoParam.resolveMinimalTestCase = !dtoParam.resolveFullTestcase;
					casedtoParam.resolveMinimalTestScript = !dtoParam.resolveFullTestcase;
					
					TestCaseDTO[] testcaseDTO = tcSvc.toTestCasesDTO(new IVersionedTestCase[] {vTestCase}, casedtoParam);
					dto.setTestCase(testcaseDTO[0]);
					
					// Add the test case's categories, marked as parent artifact categories
					ITestCase testCase = (ITestCase)rSvc.fetchItem(vTestCase.getTestCase(), null);
					ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testCase.getCollections().toArray(new ICategoryHandle[testCase.getCollections().size()]);
					CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, (ICategoryRestService) getService(ICategoryRestService.class),
				               (ITestArtifactCommon) getService(ITestCaseService.class), testCase, processArea.getProjectArea());
					
					for (CategoryDTO parentCategoryDTO: parentCategoryDTOs) {
						// Categories inherited from the test case are flagged so clients can tell
						// them apart from the record's own categories, which were added to the
						// same list earlier.
						parentCategoryDTO.setParentArtifactCategory(true);
					}
					
					// Own categories are added before parent categories, so within the list the
					// record's categories always come first.
					dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
				} 				
			}
		}
		// Get results
		if (dtoParam.resolveResults)
		{
			IExecutionResultService resultsService = (IExecutionResultService) getService(IExecutionResultService.class);
			IExecutionResultHandle[] resultHandles = resultsService.findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle)executionWorkItem.getItemHandle(), false, processArea.getProjectArea());
			// The clone-for-snapshot flag comes from the concrete TestcaseExecutionRecord model
			// class, so this cast requires every record passed in to be that implementation, not
			// merely the interface.
			ExecutionResultDTO[] elementsDTO = executionResultsToDTO(resultHandles, ((TestcaseExecutionRecord)executionWorkItem).isClonedForSnapshot(), dtoParam.resolveMinResult);
			dto.getResults().addAll(Arrays.asList(elementsDTO));
		}

		AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
		// Configuration id and name are set only when requested and the record has a
		// configuration.
		if (dtoParam.resolveConfiguration && confH!=null) {
			dto.setConfiguration(confH.getItemId().getUuidValue());
			dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(
					rSvc, confH));
		}
		
		//add dto.getChannels()
		if(dtoParam.resolveChannel){
			ISavedChannelRestService scrSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);
		    // Channels are looked up even when the configuration handle is null; only a non-empty
		    // result adds channel DTOs.
		    UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, processArea.getProjectArea());
			//Add them to the DTO
			if(channels != null && channels.length > 0) {
				ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
				for (ChannelDTO channelDto : channelDtos) {
					dto.getChannels().add(channelDto);
				}
			}			
		}
		
		return dto;
	}
	
	
}
