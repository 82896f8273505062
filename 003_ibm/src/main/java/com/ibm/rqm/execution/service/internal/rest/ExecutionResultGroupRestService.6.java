package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.buildintegration.common.IBuildDefinition;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.buildintegration.common.service.IBuildDefinitionService;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.IVariableNameHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultStateDTO;
import com.ibm.rqm.execution.common.web.rest.dto.HistoricalArtifactDTO;
import com.ibm.rqm.execution.common.web.rest.dto.MinimalResultDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.VariableMapEntryDTO;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements IExecutionResultGroupRestService {

	/**
	 * Check the {@linkplain ToDTOParams} for settings on which attributes
	 * to include
	 * 
	 * @throws TeamRepositoryException
	 */
	private ExecutionResultGroupDTO executionResultGroupToDTO(IExecutionResultGroup executionResultGroup, IExecutionResultGroupRestService.ToDTOParams params) throws TeamRepositoryException {
    	ExecutionResultGroupDTO ergDto = RestFactory.eINSTANCE.createExecutionResultGroupDTO();
    	IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
    	ergDto.setArchived(executionResultGroup.isArchived());
    	ergDto.setClonedForSnapshot(executionResultGroup.isClonedForSnapshot());
    	ergDto.setExternalId(executionResultGroup.getExternalId());
    	ergDto.setId(executionResultGroup.getId());
    	ergDto.setItemId(executionResultGroup.getItemId().getUuidValue());
    	ergDto.setSequentialExecution(executionResultGroup.isSequentialExecution());
    	if (executionResultGroup.getScriptExecutionElement() != null) {
    		// The flag is only ever set to true here; with no script execution element, the DTO
    		// keeps its default.
    		ergDto.setSingleScriptExecution(true);
    	}
    	// Pass-variables and halt-on-failure are sent only for sequential execution, so for
    	// parallel runs they keep the DTO defaults.
    	if (executionResultGroup.isSequentialExecution()) {
    		ergDto.setPassVariables(executionResultGroup.isPassVariables());
    		ergDto.setHaltOnFailure(executionResultGroup.isHaltOnFailure());
    	}
    	ergDto.setWorkflowState(executionResultGroup.getWorkflowState());
    	if (executionResultGroup.modified() != null) {
			ergDto.setModified(Long.valueOf(executionResultGroup.modified().getTime()).toString());
		} else {
			// A group with no modified date reports the current time, so the field is never empty.
			ergDto.setModified(Long.valueOf(System.currentTimeMillis()).toString());
		}
    	
    	IContributorHandle modifiedBy = executionResultGroup.getModifiedBy();
    	if (modifiedBy != null) {
    		IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
            ergDto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
    	}
    	ergDto.setName(executionResultGroup.getName());
    	ergDto.setStartTime(executionResultGroup.getStartTime());
    	ergDto.setEndTime(executionResultGroup.getEndTime());
    	ergDto.setPausedDuration(executionResultGroup.getPausedDuration());
    	ergDto.setLocked(executionResultGroup.isLocked());
    	ergDto.setRollupResult(executionResultGroup.isRollupResult());
    	
    	// Fill in the team area information
    	String[] teamAreaData = getTeamAreaData(executionResultGroup.getProcessArea());
    	if (teamAreaData != null) {
    		ergDto.setTeamArea(teamAreaData[0]);
    		ergDto.setTeamAreaName(teamAreaData[1]);
    	}
    	
    	// Results can be in progress or completed.  Should be easy to tell if in progress or not...
    	if (RestUtils.isParameterSet(executionResultGroup.getState())) {
    		IExecutionResultStateRestService.ParamsGetResultStates esParams = new IExecutionResultStateRestService.ParamsGetResultStates();
	    	IExecutionResultStateRestService resultStateSvc = (IExecutionResultStateRestService)getService(IExecutionResultStateRestService.class);
	    	esParams.id = executionResultGroup.getState();
	    	// The state lookup is scoped to the project area that owns the group's process area,
	    	// passed as a UUID string.
	    	esParams.projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(executionResultGroup.getProcessArea()).getItemId().getUuidValue();
	    	ExecutionResultStateDTO[] stateDTOs = resultStateSvc.getExecutionResultStatesDTO(esParams);
	    	if (stateDTOs != null && stateDTOs.length > 0) {
	    		// Only the first matching state is used; if no state matches, the state stays
	    		// unset.
	    		ergDto.setState(stateDTOs[0]);
	    	}
    		// Pausing is reported only while the state id equals the default in-progress state,
    		// whatever the stored pausing flag says.
    		if (executionResultGroup.getState().equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()) &&
	    			executionResultGroup.isPausing()) {
	        	ergDto.setPausing(true);
	        }
    	}

        // The state id is resolved separately from the state DTO above, so it is set even when the
        // state parameter is not set.
        ergDto.setStateId(CommonUtils.resolveStateIdValue(executionResultGroup, rSvc));
    	
    	ergDto.setEndTime(executionResultGroup.getEndTime());

    	IContributorHandle ownerH = executionResultGroup.getOwner();
    	if (ownerH != null) {
    		IContributor owner = (IContributor)rSvc.fetchItem(ownerH, null);
    		ergDto.setOwner(ContributorDTOManager.getInstance().getContributorDTO(owner));
    	}
    	IContributorHandle originatorH = executionResultGroup.getOriginator();
    	if (originatorH != null) {
    		IContributor originator = (IContributor)rSvc.fetchItem(originatorH, null);
    		ergDto.setOriginator(ContributorDTOManager.getInstance().getContributorDTO(originator));
    	}

    	// Fill in the build information
        IIntegrationService integSvc = (IIntegrationService)getService(IIntegrationService.class);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
        // The group is passed as both arguments, so the build record is resolved from this group's
        // own links.
        IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), executionResultGroup, executionResultGroup, linkService, integSvc, internalOslcSvc, rSvc);
        if (brH != null) {
            // Only the build record id and name are fetched, which is all the DTO uses below.
            IBuildRecord buildRecord = (IBuildRecord)rSvc.fetchItem(brH, new String[] { BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),
                                                                                        BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName() });
            ergDto.setBuildItemId(buildRecord.getItemId().getUuidValue());
            ergDto.setBuildName(buildRecord.getName());
            ergDto.setBuildId(buildRecord.getId());
            
            IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(executionResultGroup.getProcessArea());
            // The build definition name is added only when a definition holding this build record
            // id is found in the same project area.
            IBuildDefinition bdef = ((IBuildDefinitionService)getService(IBuildDefinitionService.class) ).findBuildDefinitionWithBuildRecordId(buildRecord.getId(), false, projectArea);
            if (bdef != null) {
            	ergDto.setParentBuildDefName(bdef.getName());
            }
        }
    	

    	// Get the elements DTOs if requested
    	List<ITestExecutionSuiteElement> elements = executionResultGroup.getElements();
    	// Elements and element point totals are exclusive: when includeElements is set, the totals
    	// are never computed, even if includeTotalElementsPoint is also set.
    	if (params.includeElements) {
    		for (ITestExecutionSuiteElement testExecutionSuiteElement : elements) {
		    	ergDto.getElements().add(testExecutionSuiteElementToDTO(testExecutionSuiteElement, params));
    		}
    	} else if (params.includeTotalElementsPoint) {
		    
	    	// Totals are long so that summing the points of many elements cannot overflow.
	    	long totalWeight                 = 0;
            long totalPointsPassed           = 0;
            long totalPointsFailed           = 0;
            long totalPointsBlocked          = 0;
            long totalPointsInconclusive    = 0;
            long totalPointsAttempted        = 0;
            long totalPointsPermFailed       = 0;
            long totalPointsDeferred         = 0;

            for (ITestExecutionSuiteElement testExecutionSuiteElement : elements) {
		    	IExecutionTaskResultHandle taskResultHandle = testExecutionSuiteElement.getTaskResult();

		    	// Only task results that are IExecutionResultHandle are fetched and summed; any
		    	// other kind of task result adds nothing. For example, two execution results with
		    	// weights 3 and 5 and one other task result give a total weight of 8.
		    	if(taskResultHandle instanceof IExecutionResultHandle){
		    		IExecutionResult executionResult = (IExecutionResult)rSvc.fetchItem(taskResultHandle, null);
		    		
		    		totalWeight                 += executionResult.getWeight();
                    totalPointsPassed           += executionResult.getPointsPassed();
                    totalPointsFailed           += executionResult.getPointsFailed();
                    totalPointsAttempted        += executionResult.getPointsAttempted();
                    totalPointsBlocked          += executionResult.getPointsBlocked();
                    totalPointsInconclusive    += executionResult.getPointsInconclusive();
                    totalPointsPermFailed       += executionResult.getPointsPermFailed();
                    totalPointsDeferred         += executionResult.getPointsDeferred();
                    
		    	}
	    	}

            ergDto.setTotalElementWeight(totalWeight);
            ergDto.setTotalElementPointsPassed(totalPointsPassed);
            ergDto.setTotalElementPointsFailed(totalPointsFailed);
            ergDto.setTotalElementPointsBlocked(totalPointsBlocked);
            ergDto.setTotalElementPointsInconclusive(totalPointsInconclusive);
            ergDto.setTotalElementPointsAttempted(totalPointsAttempted);
            ergDto.setTotalElementPointsPermFailed(totalPointsPermFailed);
            ergDto.setTotalElementPointsDeferred(totalPointsDeferred);
    	}
		
    	// Test plan information
    	IVersionedTestPlanHandle vTestPlanH = executionResultGroup.getVTestPlan();
    	IVersionedTestPlan vTestPlan = null;
    	if (vTestPlanH != null) {
    	    // A test plan version that no longer exists leaves all test plan fields unset instead
    	    // of failing the request.
    	    try {
                vTestPlan = (IVersionedTestPlan) rSvc.fetchItem(vTestPlanH, null);
            }
            catch (ItemNotFoundException e1) {
            }
    	    if (vTestPlan != null) {
                ergDto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
                ITestPlan testPlan = null;
                // For a snapshot, the plan is read at the snapshot's version state, so the name is
                // as it was then. It is shown as "Plan name (Snapshot name)" along with the
                // snapshot revision.
                if(vTestPlan.isSnapshot()) {
                    IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
                    testPlan = (ITestPlan)rSvc.fetchState(testPlanHandle, null);
                    // Set the snapshot name and revision
                    ergDto.setTestPlanName(testPlan.getName() + " (" + vTestPlan.getName() + ")");
                    ergDto.setTestPlanSnapshotRevision(vTestPlan.getRevision());
                } else {
                    try {
                        // A deleted current plan leaves only the versionable item id set.
                        testPlan = (ITestPlan) rSvc.fetchItem(vTestPlan.getTestPlan(),IRepositoryItemService.COMPLETE);
                    }
                    catch (ItemNotFoundException e) {
                    }
                    if (testPlan != null) {
                        ergDto.setTestPlanName(testPlan.getName());
                    }
                }
                // The plan item id and id are set only when the plan was read, in either branch.
                if (testPlan != null) {
                    // Test plan item id
                    ergDto.setTestPlanItemId(testPlan.getItemId().getUuidValue());
                    ergDto.setTestPlanId(String.valueOf(testPlan.getId()));
                }
            }
    	}

    	// Only the workflow state is carried for the historical plan.
    	if (executionResultGroup.isSetHistoricalTestPlan()) {
    		HistoricalArtifactDTO historicalPlanDTO = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    		historicalPlanDTO.setWorkflowState(executionResultGroup.getHistoricalTestPlanWorkflowStateId());
    		ergDto.setHistoricalTestPlan(historicalPlanDTO);
		}
    	
    	// Phase Info
    	ITestPhaseHandle testPhaseHandle = executionResultGroup.getPhase();
    	// The phase is fetched only if it still exists, so a deleted phase leaves the phase fields
    	// empty.
    	if(testPhaseHandle != null && rSvc.itemExists(testPhaseHandle)){
    		ITestPhase testPhase = (ITestPhase) rSvc.fetchItem(testPhaseHandle,IRepositoryItemService.COMPLETE);
    		ISnapshotMapService snapshotMapSvc = (ISnapshotMapService)getService(ISnapshotMapService.class);
    		
    		
    		// The phase name is resolved against the test plan version read above, which may be
    		// null if there was no plan or it was not found.
    		ergDto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc,snapshotMapSvc,vTestPlan,testPhase));
    		
    		ergDto.setPhaseItemId(testPhase.getItemId().getUuidValue());
    	}

    	// Custom attributes
    	if(params.includeCustomAttributes){
    		ergDto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(executionResultGroup));
    	}

    	// eSignatures
    	if (params.resolveESignatureRecords) {
    		ergDto.getESignatureRecords().addAll(getESignatureRecordsDTOs(executionResultGroup.getESignatureRecords()));
    	}
    	if(params.resolveRollupResult) {
    		List<IExecutionTaskResultHandle> taskResultList =  executionResultGroup.getRollupFromPreviousResults();
    		int totalDuration = 0;
    		int totalPauseDuration = 0;
    		// Rollup values are written only when there is at least one previous result. With
    		// none, pausedDuration keeps the group's own value set earlier, and the rollup
    		// duration stays unset.
    		if(taskResultList != null && taskResultList.size() > 0) {
    			for(IExecutionTaskResultHandle taskResult : taskResultList) {
    				IExecutionResultGroup erg = (IExecutionResultGroup) rSvc.fetchItem(taskResult, null);
    				MinimalResultDTO rollupResultDTO = RestFactory.eINSTANCE.createMinimalResultDTO();
    				rollupResultDTO.setId(String.valueOf(erg.getId()));
    				rollupResultDTO.setItemId(erg.getItemId().getUuidValue());
    				rollupResultDTO.setName(erg.getName());
    				if(erg.getState() != null) {
    					rollupResultDTO.setVerdict(erg.getState());
    				}
    				ergDto.getRolledUpFromPreviousExecution().add(rollupResultDTO);
    				// Add up the total rollup Result duration
    				totalDuration += erg.getEndTime() - erg.getStartTime();
    				if(erg.getPausedDuration() > 0) {
    					totalDuration -= erg.getPausedDuration();
    				}
    				totalPauseDuration += erg.getPausedDuration();
    			}
    			ergDto.setTotalExecutionDurationForRollupResults(totalDuration);
    			// This replaces the group's own paused duration with the sum over the rolled-up
    			// results.
    			ergDto.setPausedDuration(totalPauseDuration);
    		}
    	}
        // --- Categories
        ICategoryHandle[] categoryHandles = executionResultGroup.getCollections().toArray(
                new ICategoryHandle[executionResultGroup.getCollections().size()]);
        
        // Category handles are converted in the order returned by getCollections.
        CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,(ICategoryRestService)getService(ICategoryRestService.class),(ITestArtifactCommon)getExecutionResultGroupService(),(ICategorizedItem)executionResultGroup,(IProcessAreaHandle)executionResultGroup.getProcessArea());
        
        ergDto.getCategories().addAll(Arrays.asList(categoryDTOs));
        // --- points
        ergDto.setWeight(executionResultGroup.getWeight());
        ergDto.setPointsAttempted(executionResultGroup.getPointsAttempted());
        ergDto.setPointsBlocked(executionResultGroup.getPointsBlocked());
        ergDto.setPointsFailed(executionResultGroup.getPointsFailed());
        ergDto.setPointsInconclusive(executionResultGroup.getPointsInconclusive());
        ergDto.setPointsPassed(executionResultGroup.getPointsPassed());
        ergDto.setPointsPermFailed(executionResultGroup.getPointsPermFailed());
        ergDto.setPointsDeferred(executionResultGroup.getPointsDeferred());
        // test cell
        ResourceCollectionHandle testcellH = executionResultGroup.getTestCell();
        if (testcellH != null) {
        	ergDto.setTestcellItemId(testcellH.getItemId());
        	// Only the name property of the test cell is fetched.
        	ResourceCollection testcellName = (ResourceCollection) rSvc.fetchItem(testcellH, new String[] { LmPackage.eINSTANCE.getResourceCollection_Name().getName() });
        	ergDto.setTestcellName(testcellName.getName());	
        }
        if (params.includeTestCaseCounts) {        	
        	ergDto.setCountsTestCase(computeTestCaseResultCounts(executionResultGroup)); 
        }
        
        if (params.resolveChannel) {
        	List<ChannelDTO> channels = getChannelDtos(executionResultGroup);
            if (channels != null) {
            	ergDto.getChannels().addAll(channels); 
            }
        }
        
        ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle) executionResultGroup.getExecutionRecord();
        ITestSuiteExecutionRecord tser = null;
        AssetConfigurationHandle configH = executionResultGroup.getConfiguration();
        // A missing execution record is skipped, leaving the record fields, and any suite lookup
        // that depends on them, empty.
        if (tserHandle != null) {
            try {
                tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
            }
            catch (ItemNotFoundException e1) {
                // no-op
            }
            if (tser != null) {
                ergDto.setTserId(tser.getId());
                ergDto.setTserItemId(tser.getItemId().getUuidValue());
                ergDto.setTserName(tser.getName());
                // The configuration set on the group takes precedence; the execution record's
                // configuration is used only when the group has none.
                if (configH == null) {
                    configH = tser.getConfiguration();
                }
            }
        }
        if (configH != null) {
            ergDto.setConfigurationItemId(configH.getItemId().getUuidValue());
        }
        // Test suite details need the execution record, so they are never filled when the record
        // could not be read.
        if (params.resolveTestSuite && tser != null) {
            IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
            if (vSuiteHandle != null) {
                IVersionedTestSuite versionedSuite = null;
                try {
                    versionedSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteHandle, null);
                }
                catch (ItemNotFoundException e) {
                    // no-op
                }
                if (versionedSuite != null) {
                    ITestSuiteRestService suiteSvc = (ITestSuiteRestService)getService(ITestSuiteRestService.class);
                    // For a snapshot, the suite read here is replaced by the state at the
                    // snapshot's version, matching the test plan handling above.
                    ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite, null);
                    if (versionedSuite.isSnapshot()) {
                        IAuditableHandle testSuiteHandle = (IAuditableHandle)ITestSuite.ITEM_TYPE.createItemHandle(versionedSuite.getTestSuite().getItemId(), versionedSuite.getVersionStateId());
                        testSuite = (ITestSuite) rSvc.fetchState(testSuiteHandle, null);
                        // The snapshot name is appended in parentheses, as for test plans.
                        ergDto.setTestSuiteName(testSuite.getName() + " (" + versionedSuite.getName() + ")");
                        ergDto.setTestSuiteSnapshotRevision(versionedSuite.getRevision());
                    } else {
                    	ergDto.setTestSuiteName(testSuite.getName());
                    }
                    ergDto.setTestSuiteItemId(testSuite.getItemId().getUuidValue());
                    ergDto.setTestSuiteId(testSuite.getId());
                    ergDto.setTestSuiteVersionableItemId(versionedSuite.getItemId().getUuidValue());
                }
            }
        }
        
        if (executionResultGroup.isSetHistoricalTestSuite()) {
    		HistoricalArtifactDTO historicalSuiteDTO = RestFactory.eINSTANCE.createHistoricalArtifactDTO();
    		historicalSuiteDTO.setWorkflowState(executionResultGroup.getHistoricalTestSuiteWorkflowStateId());
    		ergDto.setHistoricalTestSuite(historicalSuiteDTO);
    	}
        
        // Fill in the variables

    	if (params.resolveVariables) {
	        Map<String, IVariableValue> varMap = executionResultGroup.getVariableMap();
	        Set<String> variables = varMap.keySet();
	        // There is one entry for each key of the group's variable map, in the map's own key
	        // order.
	        for (String variableName : variables) {
	        	IVariableValue value = varMap.get(variableName);
	        	VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
	        	varDto.setName(variableName);
	        	varDto.setValue(value.getValue());
	        	ergDto.getVariableMap().add(varDto);	
			}
	        
	        // Execution variables are added after the variable map entries. Their values are read
	        // from the group's string extension keyed by the variable name's UUID. Entries are
	        // appended as they are, so a name that appears in both sets shows up twice.
	        List<IVariableNameHandle> execVarNames = executionResultGroup.getExecutionVariableNames();
	        if (execVarNames != null) {
	        	for (IVariableNameHandle varNameH : execVarNames) {
	        		IVariableName varName = ((IExecutionResultService) getService(IExecutionResultService.class)).fetchVariableName(varNameH);
	        		String value = executionResultGroup.getMediumStringExtension(varNameH.getItemId().getUuidValue());
	        		VariableMapEntryDTO varDto = com.ibm.rqm.planning.common.web.rest.dto.RestFactory.eINSTANCE.createVariableMapEntryDTO();
		        	varDto.setName(varName.getName());
		        	varDto.setValue(value);
		        	ergDto.getVariableMap().add(varDto);	
	        	}
	        }
    	}
    	// FGC
        ergDto.setFgc(((IQualityManagerConfigurationExecutionService) getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(executionResultGroup));
    	return ergDto;
    }
    
}
