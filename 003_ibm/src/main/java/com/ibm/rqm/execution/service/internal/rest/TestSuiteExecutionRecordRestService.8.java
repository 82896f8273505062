package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rational.test.lm.catalog.common.ISavedChannelRestService;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.LmPackage;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.rest.dto.ChannelDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.ISnapshotMapService;
import com.ibm.rqm.common.service.rest.ICountSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.configuration.IQualityManagerConfigurationExecutionService;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultStateRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionResultGroupSummaryDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.ICategorizedItem;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ITestPlan;
import com.ibm.rqm.planning.common.ITestSuite;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ITestSuiteRestService;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryDTO;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.process.service.util.TestPhaseUtil;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.web.rest.dto.ContributorDTO;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * REST service for test suite execution records. It builds count search queries grouped by a
 * chosen field and turns records into summary DTOs for the web client.
 */
public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon
        implements ITestSuiteExecutionRecordRestService, ExecutionConstants {
    /**
     * Create a query to retrieve point search results without current result.
     * 
     * @param pagingParams
     *            search parameters
     * @param queryParamList
     *            query parameter list
     * @return point search query
     * @throws TeamRepositoryException
     */
    public IDataQuery getPointSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
            ArrayList<Object> queryParamList) throws TeamRepositoryException {
        // All count queries group by the field that getCountField returns. When that field is
        // null, the query is returned with no select, filter or grouping applied.
        BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = null;

        model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;

        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
        // Only records with no current result are counted, so total weight and distinct record
        // counts cover records that have not run yet.
        filterPredicate = filterPredicate._and(model.currentResult()._isNull());

        IProjectAreaHandle pa = null;

        // An empty or missing process area leaves pa null, and the count field is then looked up
        // without a project area.
        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();

        IField countField = svc.getCountField(pagingParams.countField, pa);

        if (countField != null) {
            query.select(countField);
            query.select(query.sum(model.weight()));
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }
        return query;

    }

    /**
     * Create a query to retrieve step count search results with current result.
     * 
     * @param pagingParams
     *            search parameters
     * @param queryParamList
     *            query parameter list
     * @return step count query
     * @throws TeamRepositoryException
     */
    public IDataQuery getStepCountSearchQueryWithResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
            ArrayList<Object> queryParamList) throws TeamRepositoryException {
        BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = null;

        model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;

        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
        // Only records that have a current result are counted, because the step sums read fields
        // of that result.
        filterPredicate = filterPredicate._and(model.currentResult()._isNull()._not());

        IProjectAreaHandle pa = null;

        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();

        IField countField = svc.getCountField(pagingParams.countField, pa);

        // Columns come back in this order: the count field, then the passed, failed, blocked,
        // inconclusive, attempted, total, permanently failed and deferred step sums, then the
        // distinct record count. Callers read them by position.
        if (countField != null) {
            query.select(countField);
            query.select(query.sum(model.currentResult().scriptStepCountPassed()));
            query.select(query.sum(model.currentResult().scriptStepCountFailed()));
            query.select(query.sum(model.currentResult().scriptStepCountBlocked()));
            query.select(query.sum(model.currentResult().scriptStepCountInconclusive()));
            query.select(query.sum(model.currentResult().scriptStepCountAttempted()));
            query.select(query.sum(model.currentResult().scriptStepCount()));
            query.select(query.sum(model.currentResult().scriptStepCountPermFailed()));
            query.select(query.sum(model.currentResult().scriptStepCountDeferred()));
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }
        return query;

    }

    /**
     * Create a query to retrieve step count search results without current result.
     * 
     * @param pagingParams
     *            search parameters
     * @param queryParamList
     *            query parameter list
     * @return step count query
     * @throws TeamRepositoryException
     */
    public IDataQuery getStepCountSearchQueryWithoutResult(ICountSearchRestService.CountSearchParamWrapper pagingParams,
            ArrayList<Object> queryParamList) throws TeamRepositoryException {
        BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = null;

        model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;

        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);
        // Records without a current result have no result step counts, so the step total comes
        // from the suite version instead.
        filterPredicate = filterPredicate._and(model.currentResult()._isNull());

        IProjectAreaHandle pa = null;

        if (pagingParams.processArea != null && pagingParams.processArea.length() > 0) {
            pa = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                    .createItemHandle(UUID.valueOf(pagingParams.processArea), null);
        }

        ICountSearchService svc = getCountSearchService();

        IField countField = svc.getCountField(pagingParams.countField, pa);

        if (countField != null) {
            query.select(countField);
            query.select(query.sum(model.vSuite().scriptStepCount()));
            query.select(query.countDistinct(model.itemId()));
            query.filter(filterPredicate);
            query.groupBy(countField);
        }
        return query;

    }

    /**
     * Options controlling how much of a record is resolved into its summary DTO. Categories and
     * custom attributes are resolved by default, and the other flags default to false.
     */
    private class SummaryDTOParams {
        public boolean includeTestCaseCounts;
        boolean traceabilityViewType = false;
        public boolean isPLEEnabledInProject = false;
        public String gcConfigValue;
        public String processArea;
        public boolean isPrintCmd = false;
        public boolean resolveCategories = true;
        public boolean resolveCustomAttributes = true;
        public boolean resolveRollupResult;
    }

    /**
     * Builds the summary DTO for one suite execution record. Fill order matters because of two
     * early returns: a print command stops after id and itemId, and a purged record stops after
     * the created-by data, so any field set below those points stays unset for those cases.
     */
    private TestSuiteExecutionRecordSummaryDTO testSuiteExecutionRecordToSummaryDTO(ITestSuiteExecutionRecord tser,
            SummaryDTOParams summaryDTOParams) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        IExecutionResultGroupRestService ergRSvc = (IExecutionResultGroupRestService) getService(
                IExecutionResultGroupRestService.class);

        TestSuiteExecutionRecordSummaryDTO dto = RestFactory.eINSTANCE.createTestSuiteExecutionRecordSummaryDTO();

        dto.setId(Integer.toString(tser.getId()));
        dto.setItemId(tser.getItemId().getUuidValue());

        // for the print command only id and itemid are needed
        if (summaryDTOParams.isPrintCmd) {
            return dto;
        }

        // A record with no modified date reports the current time, so two reads of the same record
        // can return different modified values.
        if (tser.modified() != null) {
            dto.setModified(Long.toString(tser.modified().getTime()));
        } else {
            dto.setModified(Long.toString(System.currentTimeMillis()));
        }

        dto.setName(tser.getName());

        dto.setArchived(tser.isArchived());
        dto.setPurged(tser.isPurged());

        IContributorHandle modifiedBy = tser.getModifiedBy();
        // The last modifier is resolved only for archived or purged records; for active records
        // modifiedBy is left unset on the DTO.
        if (modifiedBy != null && (tser.isArchived() || tser.isPurged())) {
            IContributor contributor = (IContributor) rSvc.fetchItem(modifiedBy, null);
            dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
        }

        // set the created by contributor
        IContributorHandle originatorHandle = tser.getOriginator();
        if (originatorHandle != null) {
            IContributor originator = (IContributor) rSvc.fetchItem(originatorHandle,
                    IRepositoryItemService.COMPLETE);
            dto.setCreatedBy(ContributorDTOManager.getInstance().getContributorDTO(originator));
        }

        // Purged records stop here with id, name, dates, flags and contributors only. State,
        // priority, suite, results, plan, phase and channels are never filled for them.
        if (tser.isPurged()) {
            return dto;
        }

        dto.setStateId(CommonUtils.resolveStateIdValue(tser, rSvc));

        IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService) getService(
                IArtifactPriorityConfigRestService.class);
        IArtifactPriorityConfigRestService.ParamsGetConfig param = new IArtifactPriorityConfigRestService.ParamsGetConfig();
        // The project area found here is reused below for the priority lookup, the suite category
        // tree, the result state lookup and the channel lookup, so it must be read before all of
        // them.
        IProjectAreaHandle projectArea = ProcessAreaRepository.make(getItemService())
                .readProjectAreaProperty(tser.getProcessArea());
        param.projectArea = projectArea.getItemId().getUuidValue();
        param.id = tser.getExecutionPriority();
        dto.setExecutionPriority(pSvc.getArtifactPriority(param));

        dto.setEstimate(tser.getEstimate());
        dto.setTimeSpent(tser.getTimeSpent());

        // When team area data is present, slot 0 holds the team area item id and slot 1 holds its
        // name.
        String[] teamAreaData = getTeamAreaData(tser.getProcessArea());
        if (teamAreaData != null) {
            dto.setTeamArea(teamAreaData[0]);
            dto.setTeamAreaName(teamAreaData[1]);
        }

        if (summaryDTOParams.resolveCustomAttributes) {
            // Custom Attributes
            dto.getCustomAttributes().addAll(getCustomAttributeValueDTOs(tser));
        }

        // Owner
        IContributorHandle ownerhandle = tser.getOwner();
        // The owner handle is fetched without a null check, and owner fields are set only when the
        // fetch returns an item.
        IContributor owner = (IContributor) rSvc.fetchItem(ownerhandle, null);
        if (owner != null) {
            ContributorDTO contributor = ContributorDTOManager.getInstance().getContributorDTO(owner);
            dto.setOwnerName(contributor.getName());
            dto.setOwnerUserId(contributor.getUserId());
            dto.setOwnerItemId(contributor.getItemId());
        }

        IVersionedTestSuiteHandle vSuiteHandle = tser.getVSuite();
        if (vSuiteHandle != null) {
            IVersionedTestSuite versionedSuite = null;
            // A suite version that no longer exists is skipped, so no suite name, test cell or
            // suite categories are added and the rest of the DTO is still built.
            try {

                versionedSuite = (IVersionedTestSuite) rSvc.fetchItem(vSuiteHandle, null);
            } catch (ItemNotFoundException e) {
            }

            if (versionedSuite != null) {
                ITestSuiteRestService suiteSvc = (ITestSuiteRestService) getService(ITestSuiteRestService.class);

                ITestSuite testSuite = suiteSvc.getTestSuiteByRevision(versionedSuite, null);
                // A snapshot suite is shown as "SuiteName (SnapshotName)". For example, suite
                // "Login" in snapshot "S1" displays "Login (S1)", and the snapshot name and
                // revision are also set.
                if (versionedSuite.isSnapshot()) {
                    dto.setTestSuiteName(testSuite.getName() + " (" + versionedSuite.getName() + ")"); //$NON-NLS-1$//$NON-NLS-2$
                    dto.setSnapshotName(versionedSuite.getName());
                    dto.setSnapshotRevision(versionedSuite.getRevision());
                } else {

                    dto.setTestSuiteName(testSuite.getName());
                }

                ResourceCollectionHandle testCellH = testSuite.getTestCell();
                if (testCellH != null) {
                    dto.setTestcellItemId(testCellH.getItemId());
                    // Only the resource collection name attribute is fetched, because the test
                    // cell name is the only value used from it.
                    ResourceCollection testcellName = (ResourceCollection) rSvc.fetchItem(testCellH,
                            new String[] { LmPackage.eINSTANCE.getResourceCollection_Name().getName() });
                    dto.setTestcellName(testcellName.getName());
                }
                dto.setTestSuiteId(String.valueOf(testSuite.getId()));
                dto.setTestSuiteVersionableItemId(versionedSuite.getItemId().getUuidValue());
                dto.setTestSuiteItemId(testSuite.getItemId().getUuidValue());
                dto.setTestSuiteState(testSuite.getState());

                ICategoryHandle[] parentCategoryHandles = (ICategoryHandle[]) testSuite.getCollections()
                        .toArray(new ICategoryHandle[testSuite.getCollections().size()]);

                // resolve the tree information for each category
                CategoryDTO[] parentCategoryDTOs = categoriesToDTO(parentCategoryHandles,
                        (ICategoryRestService) getService(ICategoryRestService.class),
                        (ITestArtifactCommon) getService(ITestSuiteQueryService.class), testSuite, projectArea);

                // Categories inherited from the suite are flagged as parent categories so they can
                // be told apart from the record's own categories, which go into the same list
                // further down.
                for (CategoryDTO parentCategoryDTO : parentCategoryDTOs) {
                    parentCategoryDTO.setParentArtifactCategory(true);
                }

                dto.getCategories().addAll(Arrays.asList(parentCategoryDTOs));
            }
        }

        // get the current result
        if (tser.getCurrentResult(rSvc) != null) {
            // getCurrentResult is called twice, once for the null test and once for the fetch.
            IExecutionResultGroup resultGroup = (IExecutionResultGroup) getItemService()
                    .fetchItem(tser.getCurrentResult(rSvc), null);

            if (resultGroup != null) {
                dto.setCurrentResultGroupId(resultGroup.getId());
                dto.setCurrentResultGroupEndTime(resultGroup.getEndTime());

                // The result state is looked up only when the group has a state id set. Only the
                // first matching state supplies the display name and id.
                if (RestUtils.isParameterSet(resultGroup.getState())) {
                    // add state info
                    IExecutionResultStateRestService.ParamsGetResultStates params = new IExecutionResultStateRestService.ParamsGetResultStates();
                    params.id = resultGroup.getState();
                    params.projectArea = projectArea.getItemId().getUuidValue();

                    IExecutionResultState[] states = ((IExecutionResultStateRestService) getService(
                            IExecutionResultStateRestService.class)).getExecutionResultStates(params);
                    if (states != null && states.length > 0) {
                        dto.setCurrentResultGroupStateName(ExecutionResultUtil.getResultStateDisplayName(states[0]));
                        dto.setCurrentResultGroupStateId(states[0].getId());
                    }
                }

                /*
                 * if PLE is off, run old code if PLE is on, is the default link type? if yes, run new code else, skip result adding
                 */
                if (!summaryDTOParams.isPLEEnabledInProject || // old code path
                        summaryDTOParams.gcConfigValue == null || // old code path
                        LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult")) { // default link type, new

                    IExecutionResultGroupRestService.ToDTOParams params = new IExecutionResultGroupRestService.ToDTOParams();
                    // Defects are resolved only for the traceability view type.
                    params.resolveDefects = summaryDTOParams.traceabilityViewType;

                    if (params.isWebUI) {
                        params.resolveDefectsLimit = 20; // only need the first 20.
                    }

                    params.includeTestCaseCounts = summaryDTOParams.includeTestCaseCounts; // additional info

                    ExecutionResultGroupSummaryDTO[] summaryDTOs = ergRSvc
                            .toSummaryDTO(new IExecutionResultGroup[] { resultGroup }, params);
                    dto.setCurrentResult(summaryDTOs[0]);
                }
            }
        }

        dto.setWeight(tser.getWeight());

        // The record's own categories are appended after any parent categories inherited from the
        // suite, so inherited ones come first in the list.
        if (summaryDTOParams.resolveCategories) {
            ICategoryHandle[] categoryHandles = (ICategoryHandle[]) tser.getCollections()
                    .toArray(new ICategoryHandle[tser.getCollections().size()]);

            // add the category fields
            CategoryDTO[] categoryDTOs = categoriesToDTO(categoryHandles,
                    (ICategoryRestService) getService(ICategoryRestService.class),
                    (ITestArtifactCommon) getService(ITestSuiteExecutionRecordService.class), (ICategorizedItem) tser,
                    (IProcessAreaHandle) tser.getProcessArea());
            dto.getCategories().addAll(Arrays.asList(categoryDTOs));
        }

        // get the Test Plan info
        IVersionedTestPlanHandle planHandle = tser.getTestPlan();

        IVersionedTestPlan versionedPlan = null;
        if (planHandle != null) {
            // A test plan version that no longer exists is skipped, leaving all test plan fields
            // unset.
            try {
                versionedPlan = (IVersionedTestPlan) getItemService().fetchItem(planHandle, null);
            } catch (ItemNotFoundException e) {
            }

            if (versionedPlan != null) {
                ITestPlan plan = null;

                // For a snapshot plan, the plan is read at the snapshot's version state rather
                // than its current state, so the name matches the snapshot. It is shown as
                // "PlanName (SnapshotName)".
                if (versionedPlan.isSnapshot()) {
                    IAuditableHandle testPlanHandle = (IAuditableHandle) ITestPlan.ITEM_TYPE.createItemHandle(
                            versionedPlan.getTestPlan().getItemId(), versionedPlan.getVersionStateId());
                    plan = (ITestPlan) rSvc.fetchState(testPlanHandle, null);

                    dto.setTestPlanName(plan.getName() + " (" + versionedPlan.getName() + ")"); //$NON-NLS-1$//$NON-NLS-2$
                    dto.setTestPlanSnapshotRevision(versionedPlan.getRevision());
                } else {
                    // For a plan that is not a snapshot, a missing plan item is tolerated and the
                    // plan name stays unset.
                    try {
                        plan = (ITestPlan) getItemService().fetchItem(versionedPlan.getTestPlan(), null);
                    } catch (ItemNotFoundException e) {
                    }

                    if (plan != null) {
                        dto.setTestPlanName(plan.getName());
                    }
                }

                // Plan ids and the plan team area are filled only when the plan itself could be
                // read. The team area id is taken from the plan version's process area.
                if (plan != null) {
                    String[] planTeamAreaData = getTeamAreaData(versionedPlan.getProcessArea());

                    if (planTeamAreaData != null) {
                        dto.setTestPlanTeamAreaItemId(planTeamAreaData[0]);
                    }

                    dto.setTestPlanItemId(plan.getItemId().getUuidValue());
                    dto.setTestPlanId(String.valueOf(plan.getId()));
                    dto.setTestPlanVersionableItemId(versionedPlan.getItemId().getUuidValue());
                }
            }
        }

        // get the phase information
        ITestPhaseHandle phaseHandle = tser.getPhase();
        if (phaseHandle != null) {
            ITestPhase phase = null;
            ISnapshotMapService snapshotMapSvc = (ISnapshotMapService) getService(ISnapshotMapService.class);
            // If the phase cannot be found, the phase name, phase id and iteration id are all left
            // unset. A missing item partway through can still leave the phase name set.
            try {
                phase = ExecutionRestServiceUtil.getTestPhaseStateIfNecessary(tser, rSvc);

                // versionedPlan may be null here when the record has no plan or the plan could not
                // be found.
                dto.setPhaseName(TestPhaseUtil.getTestPhaseName(rSvc, snapshotMapSvc, versionedPlan, phase));
                dto.setPhaseItemId(phase.getItemId().getUuidValue());

                dto.setIterationItemId(phase.getIteration().getItemId().getUuidValue());
            } catch (ItemNotFoundException e) {
            }
        }

        // get the Configuration
        AssetConfigurationHandle confH = tser.getConfiguration();

        if (confH != null) {
            dto.setConfigId(confH.getItemId().getUuidValue());

            dto.setConfigName(ExecutionRestServiceUtil.getConfigurationName(rSvc, confH));
        }

        ISavedChannelRestService scrSvc = (ISavedChannelRestService) getService(ISavedChannelRestService.class);

        // The channel lookup runs even when the configuration handle is null, and it is given the
        // project area read earlier.
        UUID[] channels = ExecutionRestServiceUtil.getChannelUUIDs(confH, rSvc, scrSvc, projectArea);

        if (channels != null && channels.length > 0) {
            // Channel details are fetched in one call for all channel ids, and only when at least
            // one channel id exists.
            ChannelDTO[] channelDtos = scrSvc.getChannels(channels, false);

            for (ChannelDTO channelDto : channelDtos) {
                dto.getChannels().add(channelDto);
            }
        }

        if (summaryDTOParams.resolveRollupResult) {
            // The rollup result uses a minimal summary in which every include flag is false, so no
            // test case, plan, phase, script or configuration data is resolved.
            if (tser.getLastRollupResult(rSvc) != null) {
                // results summary without the expensive bits
                IExecutionResultGroupRestService.ToDTOParams dtoParams = new IExecutionResultGroupRestService.ToDTOParams();
                dtoParams.includeResult = false;
                dtoParams.includeFullResult = false;
                dtoParams.includeRequest = false;
                dtoParams.includeTestcase = false;
                dtoParams.includeTestPlan = false;
                dtoParams.includeTestPhase = false;
                dtoParams.includeConfiguration = false;
                dtoParams.includeTestScript = false;
                dtoParams.includeFullTestcase = false;
                dtoParams.includeElements = false;
                dtoParams.includeFlattenedTestCase = false;

                IExecutionResultGroupHandle rollupResultHandle = tser.getLastRollupResult(rSvc);
                IExecutionResultGroup rollupResult = (IExecutionResultGroup) rSvc.fetchItem(rollupResultHandle, null);
                ExecutionResultGroupSummaryDTO[] dtos = ergRSvc
                        .toSummaryDTO(new IExecutionResultGroup[] { rollupResult }, dtoParams);
                // One group is passed in, so the first element of the returned array is that
                // group's summary.
                dto.setLastRollupResult(dtos[0]);
            }
        }

        // The FGC info is set for every record that is not purged or printed, after all other
        // fields.
        dto.setFgc(((IQualityManagerConfigurationExecutionService) getService(
                IQualityManagerConfigurationExecutionService.class))
                        .getFGCInfoDTO(tser));

        return dto;
    }

}
