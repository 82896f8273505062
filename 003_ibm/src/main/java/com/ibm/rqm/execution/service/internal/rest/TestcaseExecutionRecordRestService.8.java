package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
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
import com.ibm.rqm.planning.service.internal.utils.PlanningRestUtil;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.common.service.rest.ITestPhaseRestService;
import com.ibm.rqm.process.common.web.process.dto.TestPhaseDTO;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements
		ITestcaseExecutionRecordRestService, ExecutionConstants {

	/**
	 * Only the flags given here are copied; every other option keeps the default of a new
	 * ParametersToExecWorkItemDTO, so the default script, phase, channels and custom attributes
	 * are left unresolved unless those defaults enable them.
	 */
	public ExecutionWorkItemDTO[] toDTOEx(ITestcaseExecutionRecord[] workItems, boolean resolveWorkItems,
			boolean resolveResults, boolean resolveCurrentResult, boolean resolvePlan, boolean resolveTestcase,
			boolean resolveDefects, boolean resolveConfiguration) throws TeamRepositoryException
	{
		ParametersToExecWorkItemDTO dtoParam = new ParametersToExecWorkItemDTO();
		dtoParam.resolveWorkItems = resolveWorkItems;
		dtoParam.resolveResults = resolveResults;
		dtoParam.resolveCurrentResult = resolveCurrentResult;
		dtoParam.resolvePlan = resolvePlan;
		dtoParam.resolveTestcase = resolveTestcase;
		dtoParam.resolveConfiguration = resolveConfiguration;
		return ewisToDTO(workItems, dtoParam);
	}
	
	/**
	 * Convert DTOs
	 * 
	 * @param workItems
	 * @return
	 */
	public ExecutionWorkItemDTO[] ewisToDTO(ITestcaseExecutionRecord[] workItems,
			ParametersToExecWorkItemDTO dtoParam) throws TeamRepositoryException {
		List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<>();
		
		// Null entries are skipped, so the result can be shorter than the input, while the order
		// of the remaining records is kept. A null array throws NullPointerException.
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {				
			if (executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToDTO(executionWorkItem, dtoParam));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
	}

	/**
	 * Convert execution work items into minimal DTO objects
	 * 
	 * @param workItems
	 * @return
	 */
	public ExecutionWorkItemDTO[] ewisToMinimalDTO(ITestcaseExecutionRecord[] workItems) throws TeamRepositoryException {
		List<ExecutionWorkItemDTO> workItemDTOs = new ArrayList<>(); 
		
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {
			if (executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToMinimalDTO(executionWorkItem));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemDTO[workItemDTOs.size()]);
	}
	

	/**
	 * convert to ExecutionWorkItemSummaryDTO data transfer object
	 * 
	 * @param workItems
	 * @throws TeamRepositoryException 
	 */
	public ExecutionWorkItemSummaryDTO[] toSummaryDTO(ITestcaseExecutionRecord[] workItems) throws TeamRepositoryException {
		List<ExecutionWorkItemSummaryDTO> workItemDTOs = new ArrayList<>(); 
		IExecutionResultRestService.ParamsToExecResultDTO params = new IExecutionResultRestService.ParamsToExecResultDTO();
		
		for (ITestcaseExecutionRecord executionWorkItem : workItems) {
			if (executionWorkItem != null) {
				workItemDTOs.add(executionWorkItemToSummaryDTO(executionWorkItem, false, false, params));
			}
		}
		
		return workItemDTOs.toArray(new ExecutionWorkItemSummaryDTO[workItemDTOs.size()]);
	}

        /**
         * Builds one DTO, and each resolve flag in dtoParam controls one extra lookup. Fields
         * whose flag is off stay unset. Items that are not found under several flags are left out
         * instead of failing the whole conversion.
         */
        private ExecutionWorkItemDTO executionWorkItemToDTO(ITestcaseExecutionRecord executionWorkItem,
			ParametersToExecWorkItemDTO dtoParam) throws TeamRepositoryException {
		
		// A null parameter object is treated the same as one with all default values.
		if (dtoParam == null) {
			dtoParam = new ParametersToExecWorkItemDTO();
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ExecutionWorkItemDTO dto = RestFactory.eINSTANCE.createExecutionWorkItemDTO();

		if (dtoParam.resolveDefaultScript) {
			IVersionedExecutionScriptHandle scripthandle = executionWorkItem
					.getVDefaultScript();
			if (scripthandle != null) {

				/**
				 * If the resolution does not exist return empty workitem.
				 */
				IVersionedExecutionScript test = null;
				// If the versioned default script no longer exists, the default script is simply
				// left unset on the DTO.
				try {
					test = (IVersionedExecutionScript) rSvc.fetchItem(scripthandle, null);
				} catch (ItemNotFoundException e) {
					// return empty element
				}
				if (test != null) {
					// The minimal path builds the script DTO by hand. The other path delegates the
					// full conversion to the manual execution script REST service.
					if (dtoParam.resolveMinDefScript) {
						IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
						ExecutionScriptDTO scriptDTO = null;
						IExecutionScript script = scriptSvc.getExecutionScript(test);
						if(script != null)
						{
							if(script instanceof IManualExecutionScript)
							{
								executionWorkItem.getTestCase();
								scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createManualExecutionScriptDTO();
								
								ILinkService linkservice = (ILinkService) getService(ILinkService.class);
								ILinkServiceLibrary linkSvc = (ILinkServiceLibrary) linkservice.getServiceLibrary(ILinkServiceLibrary.class);
								
								// A datapool selection is looked up only when the script has a
								// datapool item id. A null selection is not stored.
								String dataId = PlanningRestUtil.getDatapoolItemIdFromTestScript(linkSvc, rSvc, script);
								if(dataId != null) {
									scriptDTO.setDatapoolItemId(dataId);
									DatapoolRecordSelectionDTO selectionDTO = PlanningRestUtil.getDataSelectionDTO
											(script, executionWorkItem.getTestCase(), rSvc, linkSvc);
									
									if(selectionDTO != null) {
										((ManualExecutionScriptDTO)scriptDTO).setDatapoolRecordSelection(selectionDTO);
									}
								}
							}
							else if(script instanceof IRemoteExecutionScript) {
								scriptDTO = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createRemoteExecutionScriptDTO();
								
							}
							
							scriptDTO.setId(script.getId());
							// Two ids are recorded. The versionable item id is the versioned
							// script's UUID, and the item id is the UUID of the underlying
							// execution script.
							scriptDTO.setVersionableItemId(test.getItemId().getUuidValue());
							scriptDTO.setItemId(test.getExecutionScript().getItemId().getUuidValue());
							scriptDTO.setScriptType(scriptSvc.getTypeByIdOrName(
									script.getProcessArea(), script.getScriptType()));
							
							// if this is a snapshot then we need some
							// additional attributes
							if (test.isSnapshot()) 
							{
								// For snapshots, the display name gets the snapshot postfix, built
								// from the snapshot name and revision, appended to the script
								// name.
								SnapshotInfo snapshotInfo = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createSnapshotInfo();
								snapshotInfo.setName(test.getName());
								snapshotInfo.setRevision(test.getRevision());
								
								// set the snapshot name
								scriptDTO.setName(script.getName() + getSnapshotPostfixName(snapshotInfo));
								scriptDTO.setSnapshotInfo(snapshotInfo);
							}
							else
							{
								scriptDTO.setName(script.getName());
							}
							
							dto.setDefaultScript(scriptDTO);
						}
					} else {
						/**
						 * Convert the versioned default script and associate
						 * it to the workitem dto
						 */
						ExecutionScriptDTO[] testScriptsDTO = ((IManualExecutionScriptRestService) getService(IManualExecutionScriptRestService.class))
								.toDTO(new IVersionedExecutionScript[] { test }, null);
						// toDTO gets a one-element array, so index 0 is that script's DTO.
						dto.setDefaultScript(testScriptsDTO[0]);
					}
				}
			}
		}
		

		/**
		 * Set Team Area data
		 */
		String[] teamAreaData = getTeamAreaData(executionWorkItem.getProcessArea());
		// Team area data is read as a pair: index 0 is the id and index 1 is the name. When it is
		// null, both fields stay unset.
		if (teamAreaData != null)
		{
			dto.setTeamArea(teamAreaData[0]); // set id
			dto.setTeamAreaName(teamAreaData[1]); // set name
		}

		/**
		 * Set the category
		 */
		ICategoryHandle[] categoryHandles = (ICategoryHandle[]) executionWorkItem.getCollections().toArray(
				new ICategoryHandle[executionWorkItem.getCollections().size()]);
		
		// This project area is reused below for categories, priority lookup, the adapter request,
		// results and channels, so it is resolved once here.
		IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(
				executionWorkItem.getProcessArea());
		
		CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
				(ICategoryRestService) getService(ICategoryRestService.class),
				getTestcaseExecutionRecordService(), executionWorkItem, projectArea);

		// The record's own categories go first. Parent test case categories are appended later
		// under resolveTestcase and carry the parent flag.
		dto.getCategories().addAll(Arrays.asList(categoryDTOs));
		
		/**
		 * Set the custom attributes for the artifact
		 * check if the resolve parameter is set 
		 */
		if(dtoParam.resolveCustomAttributes) {
			dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionWorkItem));
		}

		/**
		 * set the testplan for this workitem
		 */
		if (dtoParam.resolvePlan) {
			IVersionedTestPlanHandle planHandle = executionWorkItem.getTestPlan();
			if (planHandle != null) {
				try {
					IVersionedTestPlan plan = (IVersionedTestPlan) rSvc.fetchItem(planHandle, null);
					TestPlanDTO planDTO = testPlanToMinimalDTO(plan);
					dto.setTestPlan(planDTO);
				} catch (ItemNotFoundException e) {
					// return empty element
				}
			}
		}

		
		/**
		 * Resolve the phase on the execution workitem.
		 */
		if (dtoParam.resolvePhase) {
			ITestPhaseHandle phaseHandle = executionWorkItem.getPhase();
			if (phaseHandle != null) {
				ITestPhase phase = null;
				try {
				    // load the item's phase state if necessary
				    phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionWorkItem, rSvc);
					TestPhaseDTO phaseDTO = ((ITestPhaseRestService) getService(ITestPhaseRestService.class)).toDTO(
							new ITestPhase[] { phase }, false)[0];
					dto.setPhase(phaseDTO);
				} catch (ItemNotFoundException e) {
					// return empty element
				}
			}
		}

		/**
		 * set the simple attributes
		 */
		SimpleExtensionType frequency = ExecutionFrequencyTypeRegistry.getInstance().getTypeByName(
				executionWorkItem.getFrequency());
		dto.setFrequency(frequency);
		dto.setExternalId(executionWorkItem.getExternalId());
		// the state of work item in RQM
		dto.setStateId(CommonUtils.resolveStateIdValue(executionWorkItem, rSvc));	
		// The numeric id is sent as its decimal string, for example 42 becomes "42".
		dto.setId(Integer.valueOf(executionWorkItem.getId()).toString());
		// work item uuid
		dto.setItemId(executionWorkItem.getItemId().getUuidValue());
		
		// Modified is epoch milliseconds as a string. Without a stored modification time, the
		// current time is used, so that value differs on every call.
		if (executionWorkItem.modified() != null)
		{
			dto.setModified(Long.valueOf(executionWorkItem.modified().getTime()).toString());
		}
		else {
			dto.setModified((Long.valueOf(System.currentTimeMillis()).toString()));
		}
		dto.setWeight(executionWorkItem.getWeight());
		dto.setTags(executionWorkItem.getTags());
		dto.setSummary(executionWorkItem.getSummary());
		dto.setName(executionWorkItem.getName());
		dto.setArchived(executionWorkItem.isArchived());
		dto.setClonedForSnapshot(executionWorkItem.isClonedForSnapshot());

		// Now add the priority
		IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(IArtifactPriorityConfigRestService.class);
		IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
		// The priority is looked up per project area, using the record's execution priority id.
		param.projectArea = projectArea.getItemId().getUuidValue();
		param.id = executionWorkItem.getExecutionPriority();
		dto.setExecutionPriority(pSvc.getArtifactPriority(param));

		dto.setEstimate(executionWorkItem.getEstimate());
		dto.setTimeSpent(executionWorkItem.getTimeSpent());
		dto.setReservationRequest(executionWorkItem.getReservationRequest());
		dto.setRegression(executionWorkItem.isRegression());

		// Set the creator information
		IContributorHandle contributorhandle = executionWorkItem.getOriginator();
		// The originator and owner are always fetched, whatever the flags say.
		IContributor contributor = (IContributor)getItemService().fetchItem(contributorhandle, null);
		dto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(contributor));

		// Set the owner information
		IContributorHandle ownerhandle = executionWorkItem.getOwner();
		IContributor owner = (IContributor)getItemService().fetchItem(ownerhandle, null);
		dto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));

		/**
		 * Set the current adapter request id of the execution record, if there is one.
		 */
		int requestId = ((IAdapterRequestService)getService(IAdapterRequestService.class)).findTERCurrentRequestId(projectArea, executionWorkItem);
		// Only a positive request id is stored. Zero or a negative value leaves currentRequestId
		// unset.
		if(requestId > 0)
		{
			dto.setCurrentRequestId(Integer.toString(requestId));
		}
		
		/**
		 * if set to true then fetch the current result for the workitem and attach
		 * it to the dto object
		 */
		if (dtoParam.resolveCurrentResult) {
			// The handle is resolved through rSvc. A record with no current result leaves the
			// field unset.
			IExecutionResultHandle currentResultHandle = ((ITestcaseExecutionRecord) executionWorkItem).getCurrentResult(rSvc);
			if (currentResultHandle != null) {
				IExecutionResultRestService errSvc = (IExecutionResultRestService) getService(IExecutionResultRestService.class);
				IExecutionResult currentResult = (IExecutionResult)getItemService().fetchItem(currentResultHandle, null);
				
				ExecutionResultDTO[] rdtos = null;
				// The minimal result DTO ignores the PLE, process area and configuration settings.
				// These settings only reach the full conversion.
				if (dtoParam.resolveMinCurResult) {
					rdtos = errSvc.toMinimalDTO(new IExecutionResult[] { currentResult });
					
				} else { 
					IExecutionResultRestService.ParamsToExecResultDTO paramsToExecResultDTO = new IExecutionResultRestService.ParamsToExecResultDTO();
					paramsToExecResultDTO.isPLEEnabledInProject = dtoParam.isPLEEnabledInProject;
					paramsToExecResultDTO.processArea = dtoParam.processArea;
					paramsToExecResultDTO.gcConfigValue = dtoParam.gcConfigValue;
					
					rdtos = errSvc.toDTO(new IExecutionResult[] { currentResult }, paramsToExecResultDTO);
				}
				
				// Both conversions get a one-element array, so index 0 is the current result.
				dto.setCurrentResult(rdtos[0]);
			}
		}

		/**
		 * get the detailed attributes
		 */
		if (dtoParam.resolveTestcase) {

			IVersionedTestCaseHandle vtch = executionWorkItem.getTestCase();
			if (vtch != null) {

				IVersionedTestCase vTestCase = null;
				try {
					vTestCase = (IVersionedTestCase) getItemService().fetchItem(vtch, null);
				} catch (ItemNotFoundException e) {
					// return empty element
				}

				if (vTestCase != null) {

					ITestCaseRestService.ParamsToTestCaseDTO casedtoParam = new ITestCaseRestService.ParamsToTestCaseDTO();
					casedtoParam.processArea = dtoParam.processArea;
					// The single resolveFullTestcase flag switches snapshot info, sections,
					// contributors, custom attributes and categories on or off together. It also
					// chooses between minimal and full DTOs for the test case and its scripts.
					casedtoParam.resolveSnapshotInfo = dtoParam.resolveFullTestcase;
					casedtoParam.resolveSections = dtoParam.resolveFullTestcase;
					casedtoParam.resolveContributors = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCustomAttributes = dtoParam.resolveFullTestcase;
					casedtoParam.resolveCategories = dtoParam.resolveFullTestcase;
					
					// Work items are never resolved on the nested test case, while its scripts
					// always are.
					casedtoParam.resolveWorkItems = false;
					casedtoParam.resolveScripts = true;
					
					// if resolve full testcase flag is not set, then we just need a minimal DTO
					casedtoParam.resolveMinimalTestCase = (!dtoParam.resolveFullTestcase);
					casedtoParam.resolveMinimalTestScript = (!dtoParam.resolveFullTestcase);
	
					TestCaseDTO[] testcaseDTO = ((ITestCaseRestService) getService(ITestCaseRestService.class))
							.toTestCasesDTO(new IVersionedTestCase[] { vTestCase }, casedtoParam);

					dto.setTestCase(testcaseDTO[0]);
					
					/**
					 * Add the parent categories also. This is a special behavior for the execution workitems and testcase.
					 */
					ITestCase testCase = (ITestCase) rSvc.fetchItem(vTestCase.getTestCase(), null);
					ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testCase.getCollections().toArray(
							new ICategoryHandle[testCase.getCollections().size()]);
					
					// Get the DTOs for the parent categories and set their flag to parent category 
					CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles,
							(ICategoryRestService) getService(ICategoryRestService.class),
							(ITestArtifactCommon) getService(ITestCaseService.class), testCase, projectArea);

					// Marking these as parent categories lets them be told apart from the record's
					// own categories in the same list.
					for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
						parentCategoryDTO.setParentArtifactCategory(true);
						
					}
					// add them to the work item categories
					dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
				}
			}
		}

		if (dtoParam.resolveResults) {

			IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);
			// The false argument is passed through unchanged to the result service lookup for this
			// record's item handle.
			IExecutionResultHandle[] erhs = resultSvc.findExecutionResultWithTestcaseExecutionRecord(
					(ITestcaseExecutionRecordHandle) executionWorkItem.getItemHandle(), false, projectArea);

			// Results are converted using the record's cloned-for-snapshot state and the
			// resolveMinResult flag.
			ExecutionResultDTO[] elementsDTO = executionResultsToDTO(erhs, ((TestcaseExecutionRecord) executionWorkItem).isClonedForSnapshot(),
					dtoParam.resolveMinResult);
			dto.getResults().addAll(Arrays.asList(elementsDTO));
		}

		AssetConfigurationHandle confH = executionWorkItem.getConfiguration();
		// The configuration is set only when both the flag is on and the record has one. Channel
		// resolution below uses the same handle regardless of resolveConfiguration.
		if (dtoParam.resolveConfiguration && confH != null) {
			dto.setConfiguration(confH.getItemId().getUuidValue());
			dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
		}
		
		if(dtoParam.resolveChannel)
		{
		    // convert to UUIDs and get all the assigned channels for the project area
		    ISavedChannelRestService scrSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
		    UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, projectArea);
		    // A null or empty channel id array leaves the channels list empty without calling the
		    // channel service.
		    if(channels != null && channels.length > 0)
		    {
		        ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);
			for(ChannelDTO channelDto : channelDtos)
			{
			    dto.getChannels().add(channelDto);
			}
		    }
        }
		
		 // The FGC info is set on every DTO, independent of the resolve flags.
		 IQualityManagerConfigurationExecutionService svc = (IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class);
		 dto.setFgc(svc.getFGCInfoDTO(executionWorkItem));

		return dto;
	}

}
