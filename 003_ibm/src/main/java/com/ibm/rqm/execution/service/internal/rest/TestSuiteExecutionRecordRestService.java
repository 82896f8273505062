package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.common.service.util.PagedQueryUtil;
import com.ibm.rqm.common.service.util.ProcessUtil;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.IExecutionResultGroupRestService;
import com.ibm.rqm.execution.common.service.rest.ITestSuiteExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordDTO;
import com.ibm.rqm.execution.common.web.rest.dto.TestSuiteExecutionRecordSummaryDTO;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TestSuiteExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestSuiteExecutionRecordRestService,
		ExecutionConstants
{

    public IPagedSearchService getPagedSearchService()
    {
        return (IPagedSearchService) getService(ITestSuiteExecutionRecordService.class);
    }

    @Override
    public ICountSearchService getCountSearchService()
    {
    	return (ICountSearchService) getService(ITestSuiteExecutionRecordService.class);
}

    @Override
    public IPredicate buildQueryPredicate(IQuery searchQuery,
    		ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
    {
        // A process area is required because the project area handle and the team area handles
        // below are both built from it.
        if (!RestUtils.isParameterSet(pagingParams.processArea))
        {
            throw new TeamRepositoryException(
				com.ibm.rqm.planning.service.internal.rest.Messages.getClientString("Planning_TestCaseRestService_4")); //$NON-NLS-1$
        }

        int id = pagingParams.id;
        IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);
        IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(pagingParams.teamAreas, pagingParams.processArea);
        Long modifiedTo = pagingParams.modifiedTo;
        Long modifiedFrom = pagingParams.modifiedFrom;
        String modifiedBy = pagingParams.modifiedBy;

        Long resultCompletedFrom = pagingParams.resultCompletedFrom;
        Long resultCompletedTo = pagingParams.resultCompletedTo;
        String name = RestUtils.isParameterSet(pagingParams.name) ? pagingParams.name : null;
        String testSuiteName = RestUtils.isParameterSet(pagingParams.testSuiteName) ? pagingParams.testSuiteName : null;
        UUID[] vTestSuiteUUIDs = RestUtils.parseUUID(pagingParams.vTestSuiteUUIDs);
        String testPlanName = RestUtils.isParameterSet(pagingParams.testPlanName) ? pagingParams.testPlanName : null;
        String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(pagingParams.vTestPlanItemIds);
        UUID constrainParentVTestSuite = RestUtils.isParameterSet(pagingParams.constrainParentVTestSuite) ? pagingParams.constrainParentVTestSuite : null;
        String buildRecordNameText = RestUtils.isParameterSet(pagingParams.buildRecordNameText) ? pagingParams.buildRecordNameText : null;
        String buildRecordNameComparator = RestUtils.isParameterSet(pagingParams.buildRecordNameComparator) ? pagingParams.buildRecordNameComparator : null;

        String configuration = RestUtils.isParameterSet(pagingParams.configuration) ? pagingParams.configuration : null;
        String[] channelIds = RestUtils.removeEmptyElements(pagingParams.channelIds);
        String[] categories = RestUtils.removeEmptyElements(pagingParams.categories);
        String[] parentArtifactCategories = RestUtils.removeEmptyElements(pagingParams.parentArtifactCategories);
        String[] stateIds = RestUtils.removeEmptyElements(pagingParams.stateIds);
        String[] rollupStateIds = RestUtils.removeEmptyElements(pagingParams.rollupStateIds);
        String[] executionPriorities = RestUtils.removeEmptyElements(pagingParams.priority);
        String weightComparator = RestUtils.isParameterSet(pagingParams.weightComparator) ? pagingParams.weightComparator : null;
    	// Unset numeric filters default to -1. A set value is trimmed and then parsed, so a
    	// non-numeric value such as "abc" fails here with NumberFormatException before any query
    	// is built.
    	int weightValue = RestUtils.isParameterSet(pagingParams.weightValue) ? Integer.parseInt(pagingParams.weightValue.trim()) : -1;
    	String passedPointComparator = RestUtils.isParameterSet(pagingParams.passedPointComparator) ? pagingParams.passedPointComparator : null;
    	int passedPointValue = RestUtils.isParameterSet(pagingParams.passedPointValue) ? Integer.parseInt(pagingParams.passedPointValue.trim()) : -1;
    	String failedPointComparator = RestUtils.isParameterSet(pagingParams.failedPointComparator) ? pagingParams.failedPointComparator : null;
    	int failedPointValue = RestUtils.isParameterSet(pagingParams.failedPointValue) ? Integer.parseInt(pagingParams.failedPointValue.trim()) : -1;
    	String blockedPointComparator = RestUtils.isParameterSet(pagingParams.blockedPointComparator) ? pagingParams.blockedPointComparator : null;
    	int blockedPointValue = RestUtils.isParameterSet(pagingParams.blockedPointValue) ? Integer.parseInt(pagingParams.blockedPointValue.trim()) : -1;
    	String inconclusivePointComparator = RestUtils.isParameterSet(pagingParams.inconclusivePointComparator) ? pagingParams.inconclusivePointComparator : null;
    	int inconclusivePointValue = RestUtils.isParameterSet(pagingParams.inconclusivePointValue) ? Integer.parseInt(pagingParams.inconclusivePointValue.trim()) : -1;
    	String deferredPointComparator = RestUtils.isParameterSet(pagingParams.deferredPointComparator) ? pagingParams.deferredPointComparator : null;
    	int deferredPointValue = RestUtils.isParameterSet(pagingParams.deferredPointValue) ? Integer.parseInt(pagingParams.deferredPointValue.trim()) : -1;
    	String permFailedPointComparator = RestUtils.isParameterSet(pagingParams.permFailedPointComparator) ? pagingParams.permFailedPointComparator : null;
    	int permFailedPointValue = RestUtils.isParameterSet(pagingParams.permFailedPointValue) ? Integer.parseInt(pagingParams.permFailedPointValue.trim()) : -1;
    	String attemptedPointComparator = RestUtils.isParameterSet(pagingParams.attemptedPointComparator) ? pagingParams.attemptedPointComparator : null;
    	int attemptedPointValue = RestUtils.isParameterSet(pagingParams.attemptedPointValue) ? Integer.parseInt(pagingParams.attemptedPointValue.trim()) : -1;
    	String totalPointComparator = RestUtils.isParameterSet(pagingParams.totalPointComparator) ? pagingParams.totalPointComparator : null;
    	int totalPointValue = RestUtils.isParameterSet(pagingParams.totalPointValue) ? Integer.parseInt(pagingParams.totalPointValue.trim()) : -1;
        String[] statusIds = RestUtils.removeEmptyElements(pagingParams.statusIds);
        UUID[] owners = this.parseContributorsUUID(pagingParams.ownerUUIDs);
        UUID[] originators = this.parseContributorsUUID(pagingParams.originatorUUIDs);
        String estimateComparator = RestUtils.isParameterSet(pagingParams.estimateComparator) ? pagingParams.estimateComparator : null;
        // Estimate and time spent are parsed as long, while the point counts above are parsed as
        // int. Unset values default to -1.
        long estimateValue = RestUtils.isParameterSet(pagingParams.estimateValue) ? Long.parseLong(pagingParams.estimateValue.trim()) : -1;
        String timeSpentComparator = RestUtils.isParameterSet(pagingParams.timeSpentComparator) ? pagingParams.timeSpentComparator : null;
        long timeSpentValue = RestUtils.isParameterSet(pagingParams.timeSpentValue) ? Long.parseLong(pagingParams.timeSpentValue.trim()) : -1;
        String defects = RestUtils.isParameterSet(pagingParams.defects) ? pagingParams.defects : null;

        // All filters go to the service in one call, and the argument order must match
        // getTestSuiteFilterPredicate exactly. Many neighbouring arguments share a type, so
        // swapping two of them still compiles but applies the wrong filter.
        return ((ITestSuiteExecutionRecordService)getService(ITestSuiteExecutionRecordService.class))
				.getTestSuiteFilterPredicate(searchQuery, queryParamList,
						paHandle, teamAreas, pagingParams.includeArchived,
						pagingParams.isArchived, pagingParams.isPurged,
						pagingParams.includeSnapshots, id, name, testSuiteName,
						constrainParentVTestSuite, vTestSuiteUUIDs,
						configuration, testPlanName, vTestPlanUUIDs,
						pagingParams.includeUnassignedTestPlan,
						pagingParams.testPhases, originators, owners,
						categories, stateIds, rollupStateIds,
						weightComparator, weightValue, passedPointComparator, passedPointValue,
						failedPointComparator, failedPointValue, blockedPointComparator, blockedPointValue,
						inconclusivePointComparator, inconclusivePointValue, deferredPointComparator, deferredPointValue,
						permFailedPointComparator, permFailedPointValue, attemptedPointComparator, attemptedPointValue,
						totalPointComparator, totalPointValue, estimateComparator, estimateValue, timeSpentComparator, timeSpentValue, statusIds, modifiedFrom,
						modifiedTo, modifiedBy, resultCompletedFrom,
						resultCompletedTo, executionPriorities,
						new ParamsCustomAttributes(pagingParams),
						parentArtifactCategories, channelIds, defects, buildRecordNameText, buildRecordNameComparator, pagingParams.isRollupResult);
    }

    @Override
    public List<?> toSearchResultsDTO(List<IItemHandle> results, IPagedSearchRestService.PagedSearchParamWrapper params) throws TeamRepositoryException {
    	SummaryDTOParams dtoParams = new SummaryDTOParams();
    	dtoParams.traceabilityViewType = params.traceabilityViewType;
    	dtoParams.gcConfigValue = params.gcConfigValue;
    	dtoParams.processArea = params.processArea;
    	dtoParams.isPLEEnabledInProject = isPLEMultiStreamEnabledInProject(params.processArea);
    	dtoParams.includeTestCaseCounts = params.includeTestCaseCounts;
    	dtoParams.isPrintCmd = params.isPrintCmd;
    	dtoParams.resolveCategories = params.resolveCategories;
    	dtoParams.resolveCustomAttributes = params.resolveCustomAttributes;
    	// Search results always resolve the rollup result, whatever the request asks. The other
    	// flags are copied from the request.
    	dtoParams.resolveRollupResult = true;
		// The record handles are copied into an ITestSuiteExecutionRecord array, so every handle
		// in the results must already be a fetched record. The summary array is then wrapped as a
		// fixed-size list.
		return Arrays.asList(toSummaryDTO(results.<ITestSuiteExecutionRecord>toArray(new ITestSuiteExecutionRecord[results.size()]), dtoParams));
	}


   @Override
	public TestSuiteExecutionRecordDTO[] getTestSuiteExecutionRecordDTOs(
			ParametersGetTSER params) throws TeamRepositoryException {
        ITestSuiteExecutionRecord[] vTestExecutionSuites = getTestSuiteExecutionRecords(params);

        return toDTO(vTestExecutionSuites,params);
    }

    @Override
    public TestSuiteExecutionRecordSummaryDTO[] getTestSuiteExecutionRecordSummaryDTOs(
    		ParametersGetTSER params) throws TeamRepositoryException
    {
        // The summary view always uses default SummaryDTOParams: categories and custom attributes
        // are resolved, while test case counts and the rollup result are not. No request flags are
        // passed on.
        ITestSuiteExecutionRecord[] vTestExecutionSuites = getTestSuiteExecutionRecords(params);
        SummaryDTOParams summaryDTOParams = new SummaryDTOParams();
        return toSummaryDTO(vTestExecutionSuites, summaryDTOParams);
    }
    
    @Override
    public TestSuiteExecutionRecordSummaryDTO[] getTestSuiteExecutionRecordMinimalSummaryDTOs(
    		ParametersGetTSER params) throws TeamRepositoryException
    {
        ITestSuiteExecutionRecord[] tsers = getTestSuiteExecutionRecords(params);
        return toMinimalSummaryDTO(tsers);
    }

    public ITestSuiteExecutionRecord[] getTestSuiteExecutionRecords(ParametersGetTSER params)
    		throws TeamRepositoryException
    {

        IProjectAreaHandle projectArea = ProcessUtil.getProjectAreaHandle(getItemService(), params);
        IRepositoryItemService rSvc = ((IRepositoryItemService) getService(IRepositoryItemService.class));
        ITestSuiteExecutionRecordService tserSvc = ((ITestSuiteExecutionRecordService) getService(ITestSuiteExecutionRecordService.class));

        // Lookups are tried in a fixed order and only the first criterion that is set is used:
        // itemId, then id, then externalId, then owner with originator, then owner alone, then
        // resultGroupId, then suiteVersionableItemId. A request carrying several criteria is
        // answered by the earliest one and the rest are ignored.
        if (RestUtils.isParameterSet(params.itemId))
        {
            ITestSuiteExecutionRecordHandle testSuiteHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(params.itemId,
                             params.stateId);
            if (testSuiteHandle != null)
            {
                ITestSuiteExecutionRecord testSuite = null;
                // With a state id the exact stored state is fetched; without one, the current item
                // is fetched.
                if (RestUtils.isParameterSet(params.stateId))
                {
                    testSuite = (ITestSuiteExecutionRecord) rSvc.fetchState(testSuiteHandle, null);
                }
                else
                {
                    testSuite = (ITestSuiteExecutionRecord) rSvc.fetchItem(testSuiteHandle, null);
                }
                return new ITestSuiteExecutionRecord[] { testSuite };
            }
            // An empty array, never null, is returned when no handle could be built, so callers
            // can always read the length.
            return new ITestSuiteExecutionRecord[] {};
        }
        else if (params.id != null)
        {
            ITestSuiteExecutionRecord tser = tserSvc.findTestExecutionSuiteById(params.id, params.includeArchived, projectArea);

            if (tser != null)
            {
                // When a state id is supplied, it must match the current state of the record found
                // by id; a mismatch raises a stale-data exception instead of returning an
                // out-of-date record.
                if (RestUtils.isParameterSet(params.stateId) && !params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))
                    throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), tser, null);
                return new ITestSuiteExecutionRecord[] { tser };
            }
            return new ITestSuiteExecutionRecord[] {};
        }
        else if (RestUtils.isParameterSet(params.externalId))
        {
            ITestSuiteExecutionRecord tser = tserSvc.findTestExecutionSuiteByExternalId(params.externalId, params.includeArchived,
                                    params.includeCloneForSnapshot, projectArea);
            if (tser != null)
            {
                // The same stale-state check as the id lookup: a supplied state id that differs
                // from the record's current state fails the request.
                if (RestUtils.isParameterSet(params.stateId) && !params.stateId.equals(CommonUtils.resolveStateId(tser, rSvc)))
                    throw ExecutionRestServiceUtil.decorateStaleDataException(getItemService(), tser, null);
                return new ITestSuiteExecutionRecord[] { tser };
            }
            return new ITestSuiteExecutionRecord[] {};

        }
        else if (RestUtils.isParameterSet(params.originator) && RestUtils.isParameterSet(params.owner))
        {
            IContributorHandle owner = ((IContributorService) getService(IContributorService.class))
                                    .fetchContributorByUserId(params.owner);
            IContributorHandle originator = ((IContributorService) getService(IContributorService.class))
                        .fetchContributorByUserId(params.originator);
            ITestSuiteExecutionRecord[] myTsers = tserSvc.findAllTestExecutionSuiteByOwnerAndOriginator(owner, originator,
                                    params.includeArchived, projectArea);
            return myTsers;
        }
        else if (RestUtils.isParameterSet(params.owner))
        {
            IContributorHandle owner = null;
            owner = ((IContributorService) getService(IContributorService.class)).fetchContributorByUserId(params.owner);
            return tserSvc.findAllTestExecutionSuiteByOwner(owner, params.includeArchived, projectArea);
        }
        else if (params.resultGroupId != null)
        {
            // fetch test suite execution record from the Execution Result group
            IExecutionResultGroupRestService.ParamsGetExecResultGroup paramsErg = new IExecutionResultGroupRestService.ParamsGetExecResultGroup();
			paramsErg.id = params.resultGroupId;
			paramsErg.projectArea = params.projectArea;

            IExecutionResultGroupRestService ergSvc = (IExecutionResultGroupRestService) getService(IExecutionResultGroupRestService.class);
            IExecutionResultGroup[] ergs = ergSvc.getExecutionResultGroup(paramsErg);
            // Only the first result group returned is used, and the record it points to is fetched
            // in its current state. No matching group yields an empty array.
            if (ergs.length > 0)
            {
                IExecutionResultGroup erg = ergs[0];
                ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(erg.getExecutionRecord(), null);
                return new ITestSuiteExecutionRecord[] { tser };
            }
            return new ITestSuiteExecutionRecord[] {};

        }
        else if (params.suiteVersionableItemId != null)
        {
        	IVersionedTestSuiteHandle vSuiteH = (IVersionedTestSuiteHandle) IVersionedTestSuite.ITEM_TYPE.createItemHandle(
    				params.suiteVersionableItemId, null);
            // A revision narrows the query to records of that one test suite revision; without it,
            // records for every revision of the suite are returned.
            if (params.testSuiteRevision != null){
                return tserSvc.findAllTSERByTestSuiteRevision(vSuiteH, params.testSuiteRevision, params.includeArchived, projectArea);
            }else{
                return tserSvc.findAllTSERByTestSuite(projectArea, params.includeArchived, vSuiteH);
            }
        }

        // no lookup criteria given: fetching all records is rejected
        String projectAreaName = ((IProjectArea)((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectArea,null)).getName();
        String userid = getAuthenticatedUserId();

        LogUtils.error("com.ibm.rqm.planning.service", EXEC_TSER_FETCH_ALL_ERROR, new Object[] { projectAreaName,userid }); //$NON-NLS-1$

        throw new java.lang.IllegalArgumentException(LogUtils.getMessage("com.ibm.rqm.planning.service", //$NON-NLS-1$
        		EXEC_TSER_FETCH_ALL_ERROR, new Object[] { projectAreaName,userid }));
    }

    @Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByOwner(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		// The owner list is required. A null or empty list is rejected with the parameter name
		// "ownerUUIDs" in the message.
		if (pagingParams.ownerUUIDs == null || pagingParams.ownerUUIDs.length == 0 )
        {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "ownerUUIDs" }));
		}
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel)getPagedSearchService().getQueryModel();
		List<String> ownerList = new ArrayList<String>();
		for (String owner : pagingParams.ownerUUIDs)
		{
			
			ownerList.add(owner);
		}
		// Status is grouped by the owner's item id. The final argument is true here and false for
		// priority grouping.
		return getExecutionStatusGroupByField(pagingParams, model.owner().itemId(), ownerList, true);
	}

	@Override
	public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByPriority(
			IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		// At least one priority is required. A null or empty array is rejected, naming "priority"
		// in the message.
		if (pagingParams.priority == null || pagingParams.priority.length == 0 )
        {
			throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", //$NON-NLS-1$
					new Object[] { "priority" }));
		}
		BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = (BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel)getPagedSearchService().getQueryModel();
		List<String> priorityList = new ArrayList<String>();
		for (String priorityItem : pagingParams.priority)
		{
			priorityList.add(priorityItem);
		}
		return getExecutionStatusGroupByField(pagingParams, model.executionPriority(), priorityList, false);
	}

	/** Public variables */
    public static final String PROP_ELEMENT_WORKITEM = "workItemid"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_WORKITEM_XTRNL_ID = "workItemExternalId"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_ADAPTERID = "adapterId"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_TESTSCRIPTID = "testScriptId"; //$NON-NLS-1$
    public static final String PROP_ELEMENT_EXCLUDE = "excludeStep"; //$NON-NLS-1$
    public static final String PROP_NOSCRIPT_EXECUTION= "noScriptExecution";	 //$NON-NLS-1$

    private static final String EXEC_TSER_FETCH_ALL_ERROR  ="EXEC_TSER_FETCH_ALL_ERROR";	//$NON-NLS-1$
    private static final String PROPERTY_NAMECHANGED = "isNameChanged"; //$NON-NLS-1$

    /**
     * These are per-call rendering options for the summary DTOs. The boolean defaults apply
     * whenever a caller leaves a field unset.
     */
    private class SummaryDTOParams
    {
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

    @Override
	public final PagedSearchResultDTO getPagedTestSuiteTSERResultDTO(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException {
		// Without a parent test suite to constrain by, the result is an empty paged result built
		// from null, and no query is run.
		if(!RestUtils.isParameterSet(pagingParams.constrainParentVTestSuite)){
			return PagedQueryUtil.toPagedSearchResultDTO(null);
		}
	 	return getPagedParentArtifactChildrensResultDTO(pagingParams, null);

	}
}
