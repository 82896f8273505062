package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.ChannelHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.buildintegration.common.IBuildRecord;
import com.ibm.rqm.buildintegration.common.model.BuildintegrationPackage;
import com.ibm.rqm.common.service.IInternalOslcService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.IExecutionTaskResultHandle;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class ExecutionResultGroupRestService extends ExecutionArtifactRestCommon implements IExecutionResultGroupRestService {

    @Override
    public ExecutionResultGroupSummaryDTO[] toSummaryDTO(IExecutionResultGroup[] resultGroups,
                ToDTOParams params) throws TeamRepositoryException {

            // A null params is replaced by default flags, so the fields read below never throw.
            if (params == null) {
                params = new ToDTOParams();
            }

            List<ExecutionResultGroupSummaryDTO> dtos = new ArrayList<ExecutionResultGroupSummaryDTO>();
            for (IExecutionResultGroup group : resultGroups) {
                dtos.add(executionResultGroupToSummaryDTO(group, params));
            }
            // resolve defects in a batch
            if (params.resolveDefects && params.isPLEMultiStreamEnabledInProject && params.gcConfigValue != null && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) {

                IProjectAreaHandle projectAreaHandle = createProjectAreaHandle(params.processArea);

                // gather up all the result handles
                List<IExecutionResultHandle> executionResultsList = new ArrayList<IExecutionResultHandle>();
                for (IExecutionResultGroup resultGroup : resultGroups) {
                    for (ITestExecutionSuiteElement suiteElement : resultGroup.getElements()) {
                        IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
                        if (taskResultHandle != null && taskResultHandle instanceof IExecutionResultHandle) {
                            IExecutionResultHandle executionResultHandle = (IExecutionResultHandle)taskResultHandle;
                            executionResultsList.add(executionResultHandle);
                        }
                    }
                }
                // resolve defects in a batch
                IExecutionResultHandle[] executionResults = executionResultsList.toArray(new IExecutionResultHandle[executionResultsList.size()]);
                // One lookup for every result handle in every group, rather than one per group;
                // the map is keyed by handle, so a result shared by two groups feeds both DTOs.
                Map<IExecutionResultHandle, Collection<TestArtifactWorkItemDTO>> defectMap = ExecutionResultRestService.findLinkIndexDefects(this, executionResults, projectAreaHandle, params.gcConfigValue);
                // An empty map or no result handles leaves every DTO's defect list as
                // executionResultGroupToSummaryDTO produced it.
                if (executionResultsList.size() > 0 && defectMap.size() > 0) {
                    // add resolved defects to DTO
                    for (int i = 0; i < resultGroups.length; i++) {
                        IExecutionResultGroup resultGroup = resultGroups[i];
                        // dtos was filled in the same order as resultGroups, so index i pairs each
                        // group with its own DTO; reordering or skipping groups in the first loop
                        // would attach defects to the wrong DTO.
                        ExecutionResultGroupSummaryDTO dto = dtos.get(i);
                        for (ITestExecutionSuiteElement suiteElement : resultGroup.getElements()) {
                            IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
                            if (taskResultHandle != null && taskResultHandle instanceof IExecutionResultHandle) {
                                IExecutionResultHandle executionResultHandle = (IExecutionResultHandle)taskResultHandle;
                                Collection<TestArtifactWorkItemDTO> defects = defectMap.get(executionResultHandle);
                                if (defects != null && !defects.isEmpty()) {
                                    dto.getDefects().addAll(defects);
                                    // The count is set again after each element's defects are
                                    // added, so it ends equal to the list size before the limit
                                    // check runs.
                                    dto.setDefectCount(dto.getDefects().size());
                                }
                            }
                        }
                        // A limit of -1 means no limit. Past the limit the defect list is emptied
                        // but defectCount keeps the full number, so clients see how many defects
                        // there are without the list. With a limit of 5 and 7 defects, defects is
                        // empty and defectCount is 7.
                        if (params.resolveDefectsLimit != -1 && params.resolveDefectsLimit < dto.getDefects().size()) {
                            dto.getDefects().clear();
                        }
                    }
                }
            }

            // Linked files come from the link index only under the same PLE and configuration
            // conditions; otherwise nothing is added here.
            if (params.resolveLinkedFiles && params.isPLEMultiStreamEnabledInProject &&  params.gcConfigValue != null) {
                addLinkIndexLinksToDTO(params.processArea, params.gcConfigValue, resultGroups, null, dtos, "http://galbenia.net/ns/ccm#References");
            }

            return dtos.toArray(new ExecutionResultGroupSummaryDTO[dtos.size()]);
        }


    /**
     * Builds the summary in stages and returns early: print mode stops after id and itemId, and
     * purged groups stop after the archive and modifier fields.
     */
    private ExecutionResultGroupSummaryDTO executionResultGroupToSummaryDTO(IExecutionResultGroup group,  ToDTOParams params)
            throws TeamRepositoryException {

        ExecutionResultGroupSummaryDTO dto = RestFactory.eINSTANCE.createExecutionResultGroupSummaryDTO();
        IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
        dto.setId(group.getId());
        dto.setItemId(group.getItemId().getUuidValue());

        // Print output needs only identifiers, so the rest of the fetches are skipped.
        if (params.isPrintCmd) {
            return dto;
        }


        dto.setName(group.getName());
        dto.setArchived(group.isArchived());
        dto.setPurged(group.isPurged());
        dto.setLocked(group.isLocked());
        // With no modification time the current time is used, so modified is never empty.
        if (group.modified() != null) {
            dto.setModified(Long.toString(group.modified().getTime()));
        } else {
            dto.setModified(Long.toString(System.currentTimeMillis()));
        }

        IContributorHandle modifiedBy = group.getModifiedBy();
        // The modifier is fetched only for archived or purged groups, where it records who
        // archived or purged the group.
        if (modifiedBy != null && (group.isArchived() || group.isPurged())) {
            IContributor contributor = (IContributor)rSvc.fetchItem(modifiedBy, null);
            dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
        }

        if (group.isPurged()) {
            // don't need to set all other fields
            return dto;
        }

        dto.setExternalId(group.getExternalId());
        dto.setStateId(CommonUtils.resolveStateIdValue(group, rSvc));
        dto.setEndTime(group.getEndTime());
        dto.setPausedDuration(group.getPausedDuration());
        dto.setRollupResult(group.isRollupResult());
        dto.setWorkflowState(group.getWorkflowState());
        dto.setWeight(group.getWeight());

        String[] teamAreaData = getTeamAreaData(group.getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }

        dto.setClonedForSnapshot(group.isClonedForSnapshot());
        if (group.isSetHistoricalTestPlan()) {
            dto.setTestPlanAtExecutionWorkflowState(group.getHistoricalTestPlanWorkflowStateId());
        }

        if (group.isSetHistoricalTestSuite()) {
            dto.setTestSuiteAtExecutionWorkflowState(group.getHistoricalTestSuiteWorkflowStateId());
        }

        boolean isCurrent = false;
        ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle)group.getExecutionRecord();
        if (tserHandle != null) {

            ITestSuiteExecutionRecord tser = null;
            // A missing execution record does not fail the summary; isCurrent then stays false and
            // the suite fields stay unset.
            try {
                tser = (ITestSuiteExecutionRecord)rSvc.fetchItem(tserHandle, null);
            } catch (ItemNotFoundException e) {
                // not going to fail if I can't find it
            }

            if (tser != null) {
                IExecutionResultGroupHandle currentResult = tser.getCurrentResult(rSvc);
                // Matched by item id rather than handle identity, so two different handle objects
                // for the same group still count as current.
                if (currentResult != null && currentResult.getItemId().equals(group.getItemId())) {
                    isCurrent = true;
                }
            }

            if (tser != null) {
                // get test suite name
                IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
                IVersionedTestSuite versionedSuite = null;
                if (vSuiteHandle != null) {
                    try {
                        versionedSuite = (IVersionedTestSuite)rSvc.fetchItem(vSuiteHandle, null);
                    } catch (ItemNotFoundException e) {
                        // not going to fail if I cannot find it
                    }
                }

                if (versionedSuite != null) {
                    ITestSuiteRestService suiteSvc = (ITestSuiteRestService)getService(ITestSuiteRestService.class);
                    ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite, null);
                    // A snapshot suite gets its snapshot name in parentheses, for example "Suite A
                    // (Baseline 2)", along with the snapshot revision.
                    if (versionedSuite.isSnapshot()) {
                        dto.setTestSuiteName(new StringBuilder(String.valueOf(testSuite.getName())).append(" (").append(versionedSuite.getName()).append(")").toString());
                        dto.setTestSuiteSnapshotRevision(versionedSuite.getRevision());
                    } else {
                        dto.setTestSuiteName(testSuite.getName());
                    }

                    dto.setTestSuiteId(testSuite.getId());
                    dto.setTestSuiteVersionableItemId(versionedSuite.getItemId().getUuidValue());

                }
            }
        }
        dto.setIsCurrent((isCurrent) ? "Current" : "NotCurrent");

        IContributorHandle ownerhandle = group.getOwner();
        if (ownerhandle != null) {
            IContributor owner = (IContributor)rSvc.fetchItem(ownerhandle, new String[]{IContributor.NAME_PROPERTY, IContributor.USERID_PROPERTY});
            dto.setOwnerUserId(owner.getUserId());
            dto.setOwnerName(owner.getName());
        }

        if (group.getOriginator() != null) {
            IContributor createdBy = (IContributor)getItemService().fetchItem(group.getOriginator(), null);
            dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(createdBy));
        }

        if (group.getState() != null) {
            IProjectAreaHandle projectArea =  ProcessAreaRepository.make(getItemService()).readProjectAreaProperty(group.getProcessArea());
            IExecutionResultState state = ((IExecutionResultStateService)getService(IExecutionResultStateService.class))
             .findStateById(group.getState(), projectArea);
            if (state != null) {
                dto.setState(state.getId());
                dto.setStateName(ExecutionResultUtil.getResultStateDisplayName(state));
                if (state.getId().equals(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()) && group.isPausing()) {
                    dto.setPausing(true);
                }
            }
        }

        IVersionedTestPlan vTestPlan = null;
        if (group.getVTestPlan() != null) {
            try {
                vTestPlan = (IVersionedTestPlan)rSvc.fetchItem(group.getVTestPlan(), null);
            } catch (ItemNotFoundException e) {
                // not going to fail if I cannot find it
            }
            if (vTestPlan != null) {
                ITestPlan testPlan = null;
                // A snapshot plan is read at its recorded state id, so the name and id shown are
                // those at snapshot time rather than the current ones.
                if (vTestPlan.isSnapshot()) {
                    IAuditableHandle testPlanHandle = (IAuditableHandle)ITestPlan.ITEM_TYPE.createItemHandle(
                            vTestPlan.getTestPlan().getItemId(), vTestPlan.getVersionStateId());
                    testPlan = (ITestPlan)rSvc.fetchState(testPlanHandle, IRepositoryItemService.COMPLETE);
                }
                else {
                    try {
                        testPlan =  (ITestPlan)rSvc.fetchItem(vTestPlan.getTestPlan(), IRepositoryItemService.COMPLETE);
                    } catch (ItemNotFoundException e) {
                        // not going to fail if I cannot find it
                    }
                }

                if (testPlan != null) {
                    dto.setTestPlanName(testPlan.getName());
                    dto.setTestPlanId(String.valueOf(testPlan.getId()));
                    dto.setTestPlanVersionableItemId(vTestPlan.getItemId().getUuidValue());
                }
            }
        }
        ITestPhaseHandle testPhaseHandle = group.getPhase();
        // The existence check avoids a not-found failure for a deleted phase; the phase name is
        // then left unset.
        if (testPhaseHandle != null && rSvc.itemExists(testPhaseHandle)) {
            ITestPhase testPhase =  (ITestPhase)rSvc.fetchItem(testPhaseHandle, IRepositoryItemService.COMPLETE);
            ISnapshotMapService snapshotMapSvc = (ISnapshotMapService)getService(ISnapshotMapService.class);
            // vTestPlan may be null here when the plan handle was absent or its item was not
            // found.
            dto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc,vTestPlan, testPhase));
        }


        dto.setPointsAttempted(group.getPointsAttempted());
        dto.setPointsBlocked(group.getPointsBlocked());
        dto.setPointsFailed(group.getPointsFailed());
        dto.setPointsInconclusive(group.getPointsInconclusive());
        dto.setPointsPassed(group.getPointsPassed());
        dto.setPointsPermFailed(group.getPointsPermFailed());
        dto.setPointsDeferred(group.getPointsDeferred());
        dto.setScriptStepCount(group.getScriptStepCount());
        dto.setScriptStepCountAttempted(group.getScriptStepCountAttempted());
        dto.setScriptStepCountBlocked(group.getScriptStepCountBlocked());
        dto.setScriptStepCountDeferred(group.getScriptStepCountDeferred());
        dto.setScriptStepCountFailed(group.getScriptStepCountFailed());
        dto.setScriptStepCountInconclusive(group.getScriptStepCountInconclusive());
        dto.setScriptStepCountPassed(group.getScriptStepCountPassed());
        dto.setScriptStepCountPermFailed(group.getScriptStepCountPermFailed());

        ResourceCollectionHandle testcellH = group.getTestCell();
        if (testcellH != null) {
        	dto.setTestcellItemId(testcellH.getItemId());
        	// Only the name property is fetched, since only the name is copied to the DTO.
        	ResourceCollection testcellName = (ResourceCollection)rSvc.fetchItem(testcellH, new String[]{LmPackage.eINSTANCE.getResourceCollection_Name().getName()});
        	dto.setTestcellName(testcellName.getName());
        }

        if (params.includeTestCaseCounts) {
            dto.setCountsTestCase(computeTestCaseResultCounts(group));
        }

        if (params.resolveChannel) {
        	// Null means the group has no channels, so nothing is added.
        	List<ChannelDTO> channels = getChannelDtos(group);
        	if (channels != null) {
        		dto.getChannels().addAll(channels);
        	}
        }

        // This condition is the exact negation of the batch condition in toSummaryDTO, so for any
        // params one path resolves defects, never both and never neither.
        if (params.resolveDefects &&
                (!params.isPLEMultiStreamEnabledInProject || params.gcConfigValue == null || LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"))) {

            // resolve all defect links
            ArrayList<IExecutionTaskResultHandle> elementResults = new ArrayList<IExecutionTaskResultHandle>();
            for (ITestExecutionSuiteElement suiteElement : group.getElements()) {
                IExecutionTaskResultHandle taskResultHandle = suiteElement.getTaskResult();
                if (taskResultHandle !=null && taskResultHandle instanceof IExecutionResultHandle) {
                    elementResults.add(taskResultHandle);
                }
            }

            if (elementResults.size() > 0) {
                ILinkService linkService = (ILinkService)getService(ILinkService.class);
                @SuppressWarnings("restriction")
                ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary)linkService.getServiceLibrary(ILinkServiceLibrary.class);

                List<IReference> wiRefs = ExecutionRestServiceUtil.getLinkedDefects(true, new String[]{"com.ibm.rqm.execution.linktype.eresultrelatedtodefect"},
                        elementResults.toArray(new IExecutionTaskResultHandle[elementResults.size()]), linkService, linkServiceLibrary);
                // Over the limit only the raw reference count is recorded and no DTOs are built,
                // which skips the work of resolving each link. With a limit of 3 and 10
                // references, defectCount is 10 and defects stays empty.
                if (params.resolveDefectsLimit != -1 && params.resolveDefectsLimit < wiRefs.size()) {
                    dto.setDefectCount(wiRefs.size());
                } else {
                for (IReference wiRef : wiRefs) {
                    if (wiRef.getLink() != null) {
                        TestArtifactWorkItemDTO workItemDTO = createTestArtifactWorkItemDTO(wiRef.getLink());
                        if (workItemDTO != null) {
                            dto.getDefects().add(workItemDTO);
                        } else {
                            log.debug(new StringBuilder("Result to defect link could not be resolved.  link: ").append(wiRef.getLink()).toString());
                        }
                    }
                }
                // Links that are null or do not resolve to a DTO are left out, so the count can be
                // lower than wiRefs.size().
                dto.setDefectCount(dto.getDefects().size());
            }

            } else {
                // Reached when no element has an IExecutionResultHandle task result, so the count
                // is set to 0 instead of being left unset.
                dto.setDefectCount(0);
            }
        }

        if (params.includeCustomAttributes) {
            dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(group));
        }

        IIntegrationService integSvc = (IIntegrationService) this.getService(IIntegrationService.class);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        IInternalOslcService internalOslcSvc = (IInternalOslcService)getService(IInternalOslcService.class);
        // The group is passed twice, matching the two parameters that accept it.
        IItemHandle brH = ExecutionBuildInfoUtil.resolveLocalBuildRec(getPublicRepositoryURL(), group, group, linkService,
                integSvc, internalOslcSvc, rSvc);
        if (brH != null) {
            IBuildRecord buildRecord = (IBuildRecord)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(brH,
                    new String[] { BuildintegrationPackage.eINSTANCE.getBuildRecord_Id().getName(),
                                   BuildintegrationPackage.eINSTANCE.getBuildRecord_Name().getName() });
            dto.setBuildItemId(buildRecord.getItemId().getUuidValue());
            dto.setBuildName(buildRecord.getName());
            dto.setBuildId(buildRecord.getId());
        }

        if (params.resolveCategories) {
            ICategoryHandle[] categoryHandles = (ICategoryHandle[])group.getCollections().toArray(new ICategoryHandle[group.getCollections().size()]);
            CategoryDTO[] categoryDTOs = this.categoriesToDTO(categoryHandles, (ICategoryRestService)getService(ICategoryRestService.class), (ITestArtifactCommon)getExecutionResultGroupService(), (ICategorizedItem)group, (IProcessAreaHandle)group.getProcessArea());
            dto.getCategories().addAll(Arrays.asList(categoryDTOs));
        }

        dto.setFgc(((IQualityManagerConfigurationExecutionService)getService(IQualityManagerConfigurationExecutionService.class)).getFGCInfoDTO(group));

        return dto;
    }

    /**
     * Returns null rather than an empty list when the group has no channels; the caller checks for
     * null. The ids are collected in list order and fetched in one call.
     */
    private List<ChannelDTO> getChannelDtos(IExecutionResultGroup erg) throws TeamRepositoryException {
    	List<ChannelHandle> channelHandleList = erg.getChannels();

    	if (channelHandleList == null || channelHandleList.size() == 0) {
    		return null;
    	}


    	ISavedChannelRestService cSvc = (ISavedChannelRestService)getService(ISavedChannelRestService.class);
		UUID[] channelIds = new UUID[channelHandleList.size()];
		int i = 0;
		for (ChannelHandle channelH : channelHandleList) {
			channelIds[i++] = channelH.getItemId();
		}
		ChannelDTO[] channelDtos = cSvc.getChannels(channelIds, false);
		return Arrays.asList(channelDtos);
    }

    @Override
	public ExecutionResultGroupDTO[] toDTO(IExecutionResultGroup[] executionResultGroups, ToDTOParams params) throws TeamRepositoryException {
    	List<ExecutionResultGroupDTO> executionResultGroupDTOs = new ArrayList<ExecutionResultGroupDTO>();
    	for (IExecutionResultGroup erg : executionResultGroups) {
    		// Null entries are skipped. Archived groups are left out unless includeArchived is set
    		// or the group was cloned for a snapshot, so the result can be shorter than the input.
    		// Unlike toSummaryDTO, params is not defaulted here, so it must not be null.
    		if (erg != null && (erg.isClonedForSnapshot() || params.includeArchived || !erg.isArchived())){
    			executionResultGroupDTOs.add(executionResultGroupToDTO(erg, params));
    		}
    	}
		return executionResultGroupDTOs.toArray(new ExecutionResultGroupDTO[executionResultGroupDTOs.size()]);
	}

}
