package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionRequest;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.service.IAdapterRequestService;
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
import com.ibm.rqm.planning.common.service.ITestCaseService;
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

@SuppressWarnings("restriction")
public class ExecutionResultRestService extends TestArtifactCountRestCommon implements IExecutionResultRestService {
  
  /**
   * Turns an execution result into its summary DTO, filling in the optional parts the params ask for.
   */
  private ExecutionResultSummaryDTO executionResultToSummaryDTO(IExecutionResult executionResult, Map<UUID, 
      ITestCase> mapTestCase, Map<UUID, IExecutionScript> mapTestScript, Map<UUID, 
      IExecutionResultState> mapExecutionResultState, IExecutionResultRestService.ParamsToExecResultDTO params) 
      throws TeamRepositoryException {

    ExecutionResultSummaryDTO dto = RestFactory.eINSTANCE.createExecutionResultSummaryDTO();
    IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
    UUID erUUID = executionResult.getItemId();
    dto.setItemId(erUUID.getUuidValue());
    
    // A print command needs only the item id, so every other field, including the optional ones
    // the params ask for, is skipped and no fetches are made.
    if (params.isPrintCmd) {  // Only ItemId for Print Command
      return dto;
    }
    
    dto.setId(executionResult.getId());
    dto.setName(executionResult.getName());
    dto.setLocked(executionResult.isLocked());
    dto.setRollupResult(executionResult.isRollupResult());
    dto.setStepResultUpdateStatus(executionResult.getStepResultsUpdateStatus().getValue());
    dto.setCurrentForBuild(executionResult.isCurrentForBuild());

    if (executionResult.modified() != null) {
      dto.setModified(Long.toString(executionResult.modified().getTime()));
    }
    IContributorHandle modifiedBy = executionResult.getModifiedBy();
    // The modifying contributor is fetched only for archived or purged results, so live results
    // carry a modified time but no modifiedBy.
    if (modifiedBy != null && (executionResult.isArchived() || 
      executionResult.isPurged())) {
      IContributor contributor = (IContributor) itemService.fetchItem(modifiedBy, null);
      dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
    }
    dto.setArchived(executionResult.isArchived());
    dto.setPurged(executionResult.isPurged());
    // A purged result returns here with only the id, name, flags, archive state and modified info;
    // times, links, points and state are never filled in for it.
    if (executionResult.isPurged()) { // purged results only carry the fields set so far
      return dto;
    }

    dto.setEndTime(executionResult.getEndTime());
    dto.setStartTime(executionResult.getStartTime());
    
    // A paused duration of zero or less is left unset on the DTO rather than written as zero.
    if (executionResult.getPausedDuration() > 0) {
      dto.setPausedDuration(executionResult.getPausedDuration());
    }

    for (IContributorHandle testedByHandle : executionResult.getTestedBy()) {
      if (testedByHandle != null) {
        IContributor testedBy = (IContributor) itemService.fetchItem(testedByHandle, null);
        dto.getTestedBy().add(ContributorDTOManager.getInstance().getContributorDTO(testedBy));
      }
    }

    String[] teamAreaData = getTeamAreaData(executionResult.getProcessArea());
    if (teamAreaData != null) {
      dto.setTeamArea(teamAreaData[0]);
      dto.setTeamAreaName(teamAreaData[1]);
    }

    dto.setWorkflowState(executionResult.getWorkflowState());
    dto.setClonedForSnapshot(executionResult.isClonedForSnapshot());
    
    dto.setStateId(CommonUtils.resolveStateIdValue(executionResult, itemService));
    ITestcaseExecutionRecord ter = null;
    // A missing execution record is not an error: ter stays null and every later step that needs
    // it is skipped, including the current-result check, so such a result is always reported as
    // NotCurrent.
    try {
      ter = (ITestcaseExecutionRecord) itemService.fetchItem(executionResult.getExecutionRecord(),null);
    } catch (ItemNotFoundException e) {
      log.debug("Test case result with id " + executionResult.getId() + " does not have any associated execution record");
    }

    IVersionedTestCaseHandle vTestCase = executionResult.getTestCase();
    if (vTestCase == null) {
      log.debug("Test case result with id " + executionResult.getId() + " does not have any associated tst case");
    }
    // When the result has no test case of its own, the test case of its execution record is used
    // instead, so the test case name, parent custom attributes and requirement links can still be
    // resolved.
    if (vTestCase == null && ter != null) {
      vTestCase = ter.getTestCase();
    }
    
    if (params.resolveTestCase && vTestCase != null) {
      // The test case comes from the caller's map keyed by the versioned handle's item id; a test
      // case missing from the map leaves the name, id and its categories unset without failing.
      ITestCase testcase = mapTestCase.get(vTestCase.getItemId());
      if (testcase != null) {
        // Populate Test Case Name and Id
        dto.setTestCaseName(testcase.getName());
        dto.setTestCaseId(testcase.getId());
        dto.setTestCaseVersionableItemId(vTestCase.getItemId().getUuidValue());

        ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[])testcase.getCollections()
        		.toArray(new ICategoryHandle[testcase.getCollections().size()]);
	    // Categories of the test case are marked as parent-artifact categories so they can be told
	    // apart from the result's own categories added further down.
	    CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, 
	        (ICategoryRestService) getService(ICategoryRestService.class), 
	        (ITestArtifactCommon) getService(ITestCaseService.class), testcase, executionResult.getProcessArea());
	    for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
	      parentCategoryDTO.setParentArtifactCategory(true);
	    }
	    dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
      }
    }

    // This overwrites the team area set from getTeamAreaData above, so the final value is always
    // the UUID form of the process area.
    dto.setTeamArea(toTeamAreaUUID(executionResult.getProcessArea()));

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
      ICategoryHandle[] categoryHandles = (ICategoryHandle[])executionResult.getCollections()
      		.toArray(new ICategoryHandle[executionResult.getCollections().size()]);
      CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles, 
          (ICategoryRestService) getService(ICategoryRestService.class), 
          getExecutionResultService(), executionResult, executionResult.getProcessArea());
      dto.getCategories().addAll(Arrays.asList(categoryDTOs));
    }

    if (params.resolveCustomAttributes) {
      dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResult));
    }

    if (vTestCase != null && params.resolveParentCustomAttributes) {
      // Unlike the block above, this does not check the map lookup, so the test case for this id
      // must be present in mapTestCase whenever parent custom attributes are requested.
      ITestCase testcase = mapTestCase.get(vTestCase.getItemId());
      dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(testcase));
    }

    if (params.resolveTestPlan) { 
      IVersionedTestPlan vTestPlan = null;
      // vTestPlan stays null when the result has no test plan, and that null is still handed on to
      // the phase name lookup below.
      if (executionResult.getVTestPlan() != null) {
        vTestPlan = (IVersionedTestPlan) itemService.fetchItem(executionResult.getVTestPlan(), null);
        ITestPlan testPlan = (ITestPlan) itemService.fetchItem(vTestPlan.getTestPlan(),
            new String[] { ITestPlan.NAME_PROPERTY, ITestPlan.ID_PROPERTY });
        dto.setTestPlanName(testPlan.getName());
        dto.setTestPlanId(String.valueOf(testPlan.getId()));
        dto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
      }

      // Test phase resolution is nested inside test plan resolution, so asking for the phase
      // without the plan yields no phase name.
      if (params.resolveTestPhase) {
        ITestPhaseHandle testPhaseHandle = executionResult.getPhase();
        // The phase is resolved only if its handle still points to an existing item, so a deleted
        // phase leaves the phase name unset.
        if (testPhaseHandle != null && itemService.itemExists(testPhaseHandle)) {
          ITestPhase testPhase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(executionResult, itemService);
          ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
          dto.setPhaseName(TestPhaseUtil.getTestPhaseName(itemService, snapshotMapSvc, vTestPlan, testPhase));
        }
      }
    }
    
    if (executionResult.getVScript() != null) {
      IVersionedExecutionScript vScript = null;
      // A script version that can no longer be found is ignored and leaves all script fields
      // unset.
      try {
        vScript = (IVersionedExecutionScript) itemService.fetchItem(executionResult.getVScript(), null);
      } catch (ItemNotFoundException enf) {
      }
      if (vScript != null) {
        IExecutionScript script = mapTestScript.get(executionResult.getVScript().getItemId());
        if (script != null) {
          dto.setScriptId(script.getId());
          // Snapshot versions show the version name after the script name, for example a script
          // "Login" in version "Baseline 1" becomes "Login (Baseline 1)".
          if (vScript.isSnapshot()) {
            dto.setScriptName(new StringBuilder(String.valueOf(script.getName())).append(" (").append(vScript.getName()).append(")").toString());
          } else {
            dto.setScriptName(script.getName());
          }
          IExecutionScriptService scriptSvc = (IExecutionScriptService) getService(IExecutionScriptService.class);
          SimpleExtensionType resolvedType = scriptSvc.getTypeByIdOrName(script.getProcessArea(), script.getScriptType());
          dto.setScriptTypeId(resolvedType.getId());
          dto.setScriptTypeName(resolvedType.getName());
          dto.setScriptVersionableItemId(vScript.getItemId().getUuidValue());
        }
      }
    }

    if (params.resolveOwner) {
      IContributorHandle ownerhandle = executionResult.getOwner();
      if (ownerhandle != null) {
        IContributor owner = (IContributor) itemService.fetchItem(ownerhandle,
            new String[] { IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY });
        if (owner != null) {
          dto.setOwnerUserId(owner.getUserId());
          dto.setOwnerName(owner.getName());
        }
      }
    }
    
    if (params.resolveOriginator) {
      IContributorHandle originatorhandle = executionResult.getOriginator();
      if (originatorhandle != null) {
        IContributor originator = (IContributor) itemService.fetchItem(originatorhandle,
            new String[] { IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY });
        if (originator != null) {
          dto.setOriginatorUserId(originator.getUserId());
          dto.setOriginatorName(originator.getName());
        }
      }
    }

    // The creator is filled from the originator whether or not resolveOriginator is set; only the
    // originator name and user id depend on that flag.
    if (executionResult.getOriginator() != null) {
      IContributor createdBy = (IContributor) getItemService().fetchItem(executionResult.getOriginator(), null);
      dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
    }

    boolean isCurrent = false;
    
    if (ter != null) {
      // The result is marked current only when its item id equals the record's current result; any
      // other case, including no current result, stays NotCurrent.
      IExecutionResultHandle currentResultHandle = ter.getCurrentResult(itemService);
      if (currentResultHandle != null &&
          currentResultHandle.getItemId().equals(executionResult.getItemId())) {
        isCurrent = true;
      }
      ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[])ter.getCollections()
    		  .toArray(new ICategoryHandle[ter.getCollections().size()]);
      CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles, 
          (ICategoryRestService) getService(ICategoryRestService.class), 
          (ITestArtifactCommon) getService(ITestcaseExecutionRecordService.class), 
          ter, executionResult.getProcessArea());
      for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
        parentCategoryDTO.setParentArtifactCategory(true);
      }
      dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
    }
    

    dto.setIsCurrent(isCurrent ? "Current" : "NotCurrent");

    AssetConfigurationHandle confH = executionResult.getConfiguration();
    // The result's own configuration wins; the record's configuration is used only when the result
    // has none.
    if (ter != null && confH == null) {
      confH = ter.getConfiguration();
    } 
    if (confH != null) {
      dto.setConfigurationItemId(confH.getItemId().getUuidValue());
      dto.setConfigurationName(ExecutionRestServiceUtil.getConfigurationName(itemService, confH));
    }
    
    if (params.resolveTER && ter != null) {
      dto.setEwiName(ter.getName());
      dto.setEwiItemId(ter.getItemId().getUuidValue());
      dto.setEwiId(ter.getId());
    }
    
    if (params.resolveBuild) {
      IIntegrationService integSvc = (IIntegrationService) getService(IIntegrationService.class);
      ILinkService linkService = (ILinkService) getService(ILinkService.class);
      IInternalOslcService internalOslcSvc = (IInternalOslcService) getService(IInternalOslcService.class); 
      IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResult, executionResult, linkService, 
          integSvc, internalOslcSvc, itemService);
      if (brH != null) {
        setExeResultSummaryDTOBuildInfo(brH, dto, itemService);
      }     
    }
    
    // With PLE on and a global configuration set, defect links are read here only if the
    // affects-test-result link type is indexed locally; otherwise no defects are listed and the
    // defect count stays unset.
    if (params.resolveDefects && 
        (!params.isPLEEnabledInProject || 
            params.gcConfigValue == null || 
            LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {
      Collection<ILink> groupLinks = 
        ((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).findLinks(executionResult, 
              LinkEndpoints.RESULT_RELATEDTO_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
      for (ILink link : groupLinks) {
        TestArtifactWorkItemDTO wiDTO = createTestArtifactWorkItemDTO(link);
        if (wiDTO != null) {
          dto.getDefects().add(wiDTO);
        }
        else {
          log.debug("Result to defect link could not be resolved.  link: " + link);
        }
      }
      // The count is the number of links that resolved to a work item DTO, not the number of links
      // found; unresolved links are only logged.
      dto.setDefectCount(dto.getDefects().size());
    }

    // Test item links follow the same PLE and global configuration rule as defects, using the
    // related-test-result link type.
    if (params.resolveTestItems && 
        (!params.isPLEEnabledInProject || 
            params.gcConfigValue == null || 
            LinkIndexUtil.isLocalLinkType("http://galbenia.net/xmlns/prod/jazz/rtc/cm/1.0/relatedTestResult"))) {
      Collection<ILink> groupLinks = 
        ((ITestcaseExecutionRecordService)getService(ITestcaseExecutionRecordService.class)).findLinks(executionResult, 
              LinkEndpoints.RELATED_TEST_RESULT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
      for (ILink link : groupLinks) {
        TestArtifactWorkItemDTO wiDTO =  createTestArtifactWorkItemDTO(link);
        if (wiDTO != null) {
          dto.getTestItems().add(wiDTO);
        }
        else {
          log.debug("Result to test item link could not be resolved.  link: " + link);
        }
      }
    }
    
    if (params.resolveChannel) {
      List<ChannelDTO> channels = getChannelDtos(executionResult);
      // A null channel list is treated as no channels.
      if (channels != null) {
        dto.getChannels().addAll(channels);
      }
    }
    
    if (params.resolveRequirements && vTestCase != null) {
      IVersionedTestCase versionedCase = (IVersionedTestCase) itemService.fetchItem(vTestCase, null);
      // fetch the validates requirement link type
      TestArtifactLinkTypeDTO linkTypeDTO = getLinkTypeDTOByType(versionedCase, "com.ibm.rqm.planning.linktype.testcase.validatesRequirement");
      if (linkTypeDTO != null) {
        dto.getLinkTypeDTOs().add(linkTypeDTO);
      }
    }
    
    if (executionResult.getState() != null) {
      // The state comes from the caller's map, which must hold an entry for every referenced state
      // id, since the state is used without a null check.
      IExecutionResultState state = mapExecutionResultState.get(executionResult.getState().getItemId());
      dto.setState(state.getId());
      dto.setStateName(ExecutionResultUtil.getResultStateDisplayName(state));

      // A pending execution request is looked up only for in-progress or paused results, as only
      // those can still have one running; the request is searched within the project area of the
      // result's process area.
      if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(state.getId()) ||
          IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(state.getId())) {
        
        IRepositoryItemService repoItemSvc = (IRepositoryItemService)
            getService(IRepositoryItemService.class);
        // Only the project area property is fetched, since nothing else of the process area is
        // read here.
        IProcessArea processArea = (IProcessArea) repoItemSvc.fetchItem(
            executionResult.getProcessArea(), 
  	        new String[] {ProcessPackage.eINSTANCE.getProcessArea_ProjectArea().getName()});
  	    IExecutionRequest request = ((IAdapterRequestService) getService(IAdapterRequestService.class)).
  	        findExecutionRequestByTerResult(processArea.getProjectArea(), executionResult);
  	    if (request != null) {
          dto.setRequestId(Integer.toString(request.getId()));
  	    }
      }
    }

    dto.setPointsAttempted(executionResult.getPointsAttempted());
    dto.setPointsBlocked(executionResult.getPointsBlocked());
    dto.setPointsFailed(executionResult.getPointsFailed());
    dto.setPointsInconclusive(executionResult.getPointsInconclusive());
    dto.setPointsPassed(executionResult.getPointsPassed());
    dto.setPointsPermFailed(executionResult.getPointsPermFailed());
    dto.setPointsDeferred(executionResult.getPointsDeferred());
    dto.setPointsSkipped(executionResult.getPointsSkipped());

    dto.setWeight(executionResult.getWeight());
    dto.setScriptStepCount(executionResult.getScriptStepCount());
    dto.setScriptStepCountAttempted(executionResult.getScriptStepCountAttempted());
    dto.setScriptStepCountBlocked(executionResult.getScriptStepCountBlocked());
    dto.setScriptStepCountDeferred(executionResult.getScriptStepCountDeferred());
    dto.setScriptStepCountSkipped(executionResult.getScriptStepCountSkipped());
    dto.setScriptStepCountFailed(executionResult.getScriptStepCountFailed());
    dto.setScriptStepCountInconclusive(executionResult.getScriptStepCountInconclusive());
    dto.setScriptStepCountPassed(executionResult.getScriptStepCountPassed());
    dto.setScriptStepCountPermFailed(executionResult.getScriptStepCountPermFailed());
    
    // A linked lab resource takes priority and also provides the machine item id; the plain
    // machine string is a fallback that carries a name only.
    LabResourceHandle executedOnMachine = executionResult.getExecutedOn();
    if (executedOnMachine != null) {
      LabResource executedOnName = (LabResource) itemService.fetchItem(executedOnMachine, null);
      dto.setMachine(executedOnName.getName());
      dto.setMachineItemId(executedOnMachine.getItemId().getUuidValue());
    }
    else if (executionResult.getMachine() != null) {
      dto.setMachine(executionResult.getMachine());
    }
    
    // global configuration info
    dto.setFgc(
        ((IQualityManagerConfigurationExecutionService)
            getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(executionResult));
    
    addCopiedArtifactsToDTO(executionResult, dto);

    return dto;
  }

}
