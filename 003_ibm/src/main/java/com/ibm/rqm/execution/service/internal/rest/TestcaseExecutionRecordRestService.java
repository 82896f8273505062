package com.ibm.rqm.execution.service.internal.rest;

import com.ibm.rqm.common.rest.dto.PagedSearchResultDTO;
import com.ibm.rqm.common.service.ICountSearchService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/**
 * REST search service for test case execution records; paged search and count both delegate to the
 * test case execution record service, and the filter predicate is built from the request
 * parameters.
 */
public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon implements ITestcaseExecutionRecordRestService, ExecutionConstants
{

    private static final String EXEC_TCER_FETCH_ALL_ERROR = "EXEC_TCER_FETCH_ALL_ERROR";
	private static final String EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR = "EXEC_SCRIPT_DEPRECATED_STEPTYPE_ERROR";
    private static final String EXEC_TCER_SVC_CANCEL_ERROR = "EXEC_TCER_SVC_CANCEL_ERROR";

    @Override
    public IPagedSearchService getPagedSearchService()
    {
        return getTestcaseExecutionRecordService();
    }

    @Override
    public PagedSearchResultDTO getPagedSearchResult(final IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
    {
        IProjectAreaHandle projectArea = null;
        if (RestUtils.isParameterSet(pagingParams.projectArea))
        {
            projectArea = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, pagingParams.projectArea, null);
        }
        IQualityManagerConfigurationService configService = (IQualityManagerConfigurationService) getService(IQualityManagerConfigurationService.class);
        // The search runs inside a callable so the configuration service can apply a default
        // configuration for the project area when needed; projectArea stays null when the
        // parameter is absent.
        return (PagedSearchResultDTO) configService.executeWithDefaultConfigurationConfigurationIfNecessary(new Callable<PagedSearchResultDTO>()
        {
            @Override
            public PagedSearchResultDTO call() throws Exception
            {
                // Calls through a private helper because super cannot be referenced directly from
                // the anonymous Callable.
                return doGetPagedSearchResult(pagingParams);
            }
        }, projectArea);
    }

    private PagedSearchResultDTO doGetPagedSearchResult(IPagedSearchRestService.PagedSearchParamWrapper pagingParams) throws TeamRepositoryException
    {
        return super.getPagedSearchResult(pagingParams);
    }

    @Override
    public ICountSearchService getCountSearchService()
    {
        return getTestcaseExecutionRecordService();
    }

    @Override
    public IPredicate buildQueryPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IPagedSearchRestService.PagedSearchParamWrapper params)
            throws TeamRepositoryException
    {
        // A process area is required; without it no project area handle can be built and the
        // request fails before any other parameter is read.
        if (!RestUtils.isParameterSet(params.processArea))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_ExecutionWorkItemRestService_3")); //$NON-NLS-1$
        }
        final IProjectAreaHandle paHandle = createProjectAreaHandle(params.processArea);

        final IProcessAreaHandle[] teamAreas = getTeamAreasProcessHandles(params.teamAreas, params.processArea);

        final String name = RestUtils.isParameterSet(params.name) ? params.name : null;

        final String testCaseName = RestUtils.isParameterSet(params.testCaseName) ? params.testCaseName : null;

        // Unlike the other list parameters, the test case UUIDs are parsed into UUID values rather
        // than filtered for empty strings.
        final UUID[] vTestCaseUUIDs = RestUtils.parseUUID(params.vTestCaseUUIDs);

        final String testPlanName = RestUtils.isParameterSet(params.testPlanName) ? params.testPlanName : null;

        // set "includeUnassigned" only if omitted
        if (!params.includeUnassignedTestPlan)
        {
            params.includeUnassignedTestPlan = RestUtils.isUnassignedValue(testPlanName, false);
        }

        String[] vTestPlanUUIDs = RestUtils.removeEmptyElements(params.vTestPlanItemIds);
        String[] tserItemUUIDs = RestUtils.removeEmptyElements(params.tserItemUUIDs);

        // A single test suite execution record id wins over any list in tserItemUUIDs, which is
        // discarded rather than merged.
        if (params.tserItemId != null)
        {
            tserItemUUIDs = new String[] { params.tserItemId.getUuidValue() };
        }

        final String configuration = RestUtils.isParameterSet(params.configuration) ? params.configuration : null;

        final UUID[] originators = parseContributorsUUID(params.originatorUUIDs);

        final UUID[] owners = parseContributorsUUID(params.ownerUUIDs);

        final String[] categories = RestUtils.removeEmptyElements(params.categories);

        final String[] parentArtifactCategories = RestUtils.removeEmptyElements(params.parentArtifactCategories);

        final String defaultScriptName = RestUtils.isParameterSet(params.defaultScriptName) ? params.defaultScriptName : null;

        final String[] vScriptUUIDs = RestUtils.removeEmptyElements(params.vScriptUUIDs);

        final String[] stateIds = RestUtils.removeEmptyElements(params.stateIds);
        final String[] rollupStateIds = RestUtils.removeEmptyElements(params.rollupStateIds);
        final String[] executionPriorities = RestUtils.removeEmptyElements(params.priority);

        // Each numeric filter is a comparator plus a value; an absent value becomes -1, so -1 is
        // the "no filter" marker and cannot itself be searched for. A value that is set but not an
        // integer, e.g. "abc", makes Integer.parseInt throw NumberFormatException instead of a
        // TeamRepositoryException.
        final String weightComparator = RestUtils.isParameterSet(params.weightComparator) ? params.weightComparator : null;
        final int weightValue = RestUtils.isParameterSet(params.weightValue) ? Integer.parseInt(params.weightValue.trim()) : -1;
        final String passedPointComparator = RestUtils.isParameterSet(params.passedPointComparator) ? params.passedPointComparator : null;
        final int passedPointValue = RestUtils.isParameterSet(params.passedPointValue) ? Integer.parseInt(params.passedPointValue.trim()) : -1;
        final String failedPointComparator = RestUtils.isParameterSet(params.failedPointComparator) ? params.failedPointComparator : null;
        final int failedPointValue = RestUtils.isParameterSet(params.failedPointValue) ? Integer.parseInt(params.failedPointValue.trim()) : -1;
        final String blockedPointComparator = RestUtils.isParameterSet(params.blockedPointComparator) ? params.blockedPointComparator : null;
        final int blockedPointValue = RestUtils.isParameterSet(params.blockedPointValue) ? Integer.parseInt(params.blockedPointValue.trim()) : -1;
        final String inconclusivePointComparator = RestUtils.isParameterSet(params.inconclusivePointComparator) ? params.inconclusivePointComparator : null;
        final int inconclusivePointValue = RestUtils.isParameterSet(params.inconclusivePointValue) ? Integer.parseInt(params.inconclusivePointValue.trim()) : -1;
        final String deferredPointComparator = RestUtils.isParameterSet(params.deferredPointComparator) ? params.deferredPointComparator : null;
        final int deferredPointValue = RestUtils.isParameterSet(params.deferredPointValue) ? Integer.parseInt(params.deferredPointValue.trim()) : -1;
        final String permFailedPointComparator = RestUtils.isParameterSet(params.permFailedPointComparator) ? params.permFailedPointComparator : null;
        final int permFailedPointValue = RestUtils.isParameterSet(params.permFailedPointValue) ? Integer.parseInt(params.permFailedPointValue.trim()) : -1;
        final String attemptedPointComparator = RestUtils.isParameterSet(params.attemptedPointComparator) ? params.attemptedPointComparator : null;
        final int attemptedPointValue = RestUtils.isParameterSet(params.attemptedPointValue) ? Integer.parseInt(params.attemptedPointValue.trim()) : -1;
        final String totalPointComparator = RestUtils.isParameterSet(params.totalPointComparator) ? params.totalPointComparator : null;
        final int totalPointValue = RestUtils.isParameterSet(params.totalPointValue) ? Integer.parseInt(params.totalPointValue.trim()) : -1;
        // Boolean.valueOf yields true only for "true" ignoring case, so any other set text, e.g.
        // "yes", filters on non-blocking records rather than being rejected.
        Boolean isBlocking = RestUtils.isParameterSet(params.isBlocking) ? Boolean.valueOf(params.isBlocking) : null;

        final String[] channelIds = RestUtils.removeEmptyElements(params.channelIds);

        final String estimateComparator = RestUtils.isParameterSet(params.estimateComparator) ? params.estimateComparator : null;
        // Estimate and time spent are parsed as long; as with the integer filters, -1 means unset
        // and non-numeric input throws NumberFormatException.
        final long estimateValue = RestUtils.isParameterSet(params.estimateValue) ? Long.parseLong(params.estimateValue.trim()) : -1;
        final String timeSpentComparator = RestUtils.isParameterSet(params.timeSpentComparator) ? params.timeSpentComparator : null;
        final long timeSpentValue = RestUtils.isParameterSet(params.timeSpentValue) ? Long.parseLong(params.timeSpentValue.trim()) : -1;

        // Date bounds are passed through as given; null means unbounded on that side.
        final Long modifiedFrom = params.modifiedFrom;
        final Long modifiedTo = params.modifiedTo;
        final String modifiedBy = params.modifiedBy;

        final Long resultModifiedFrom = params.resultModifiedFrom;
        final Long resultModifiedTo = params.resultModifiedTo;
        final Long resultCompletedFrom = params.resultCompletedFrom;
        final Long resultCompletedTo = params.resultCompletedTo;

        // Risk values fall back to -1 when absent, the same "unset" marker used by the numeric
        // filters.
        final int calculatedRisk = getIntValue(params.calculatedRisk, -1);
        final int communityRisk = getIntValue(params.communityRisk, -1);

        final String defects = RestUtils.isParameterSet(params.defects) ? params.defects : null;
        final String reqTCLink = RestUtils.isParameterSet(params.reqTCLink) ? params.reqTCLink : null;
        final String virtualService = RestUtils.isParameterSet(params.virtualService) ? params.virtualService : null;

        // An inverted range is rejected only when both bounds are present; equal bounds are
        // allowed. The result date ranges are not checked this way.
        if (modifiedFrom != null && modifiedTo != null && modifiedTo.compareTo(modifiedFrom) < 0)
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_8")); //$NON-NLS-1$
        }

        // This writes back into the caller's params object, so the lifted limit persists on it
        // after the predicate is built.
        if (isBlocking != null)
        {
            // a blocking filter lifts the result limit
            params.serviceOnlyOverrideNoResultLimit = true;
        }

        final String buildRecordNameText = RestUtils.isParameterSet(params.buildRecordNameText) ? params.buildRecordNameText : null;
        final String buildRecordNameComparator = RestUtils.isParameterSet(params.buildRecordNameComparator) ? params.buildRecordNameComparator : null;
        
        // Script step counts use -1 for unset; their comparators are passed straight from params
        // without the isParameterSet check applied to the other comparators.
        final int scriptStepCountValue = RestUtils.isParameterSet(params.scriptStepCountValue) ? Integer.parseInt(params.scriptStepCountValue.trim()) : -1;
        final int scriptStepCountPassedValue = RestUtils.isParameterSet(params.scriptStepCountPassedValue) ? Integer.parseInt(params.scriptStepCountPassedValue.trim()) : -1;
        final int scriptStepCountFailedValue = RestUtils.isParameterSet(params.scriptStepCountFailedValue) ? Integer.parseInt(params.scriptStepCountFailedValue.trim()) : -1;
        final int scriptStepCountBlockedValue = RestUtils.isParameterSet(params.scriptStepCountBlockedValue) ? Integer.parseInt(params.scriptStepCountBlockedValue.trim()) : -1;
        final int scriptStepCountInconclusiveValue = RestUtils.isParameterSet(params.scriptStepCountInconclusiveValue) ? Integer.parseInt(params.scriptStepCountInconclusiveValue.trim()) : -1;
        final int scriptStepCountDeferredValue = RestUtils.isParameterSet(params.scriptStepCountDeferredValue) ? Integer.parseInt(params.scriptStepCountDeferredValue.trim()) : -1;
        final int scriptStepCountPermFailedValue = RestUtils.isParameterSet(params.scriptStepCountPermFailedValue) ? Integer.parseInt(params.scriptStepCountPermFailedValue.trim()) : -1;
        final int scriptStepCountAttemptedValue = RestUtils.isParameterSet(params.scriptStepCountAttemptedValue) ? Integer.parseInt(params.scriptStepCountAttemptedValue.trim()) : -1;
        
        // The argument order must match the service method's signature exactly; many neighbouring
        // arguments share a type, so a swapped pair still compiles.
        return getTestcaseExecutionRecordService().getTestcaseExecutionRecordFilterPredicate(searchQuery, queryParamList, paHandle, teamAreas,
                params.includeArchived, params.isArchived, params.isPurged, params.id, name, testCaseName, vTestCaseUUIDs, configuration, originators, owners, stateIds, rollupStateIds, categories,
                weightComparator, weightValue, passedPointComparator, passedPointValue, failedPointComparator, failedPointValue, blockedPointComparator, blockedPointValue,
                inconclusivePointComparator, inconclusivePointValue, deferredPointComparator, deferredPointValue, permFailedPointComparator, permFailedPointValue, attemptedPointComparator,
                attemptedPointValue, totalPointComparator, totalPointValue, estimateComparator, estimateValue, timeSpentComparator, timeSpentValue, testPlanName, vTestPlanUUIDs,
                params.includeUnassignedTestPlan, tserItemUUIDs, params.testPhases, defaultScriptName, params.isForNoneScript, vScriptUUIDs, isBlocking, communityRisk, calculatedRisk,
                modifiedFrom, modifiedTo, modifiedBy, resultModifiedFrom, resultModifiedTo, resultCompletedFrom, resultCompletedTo, executionPriorities, new ParamsCustomAttributes(params),
                parentArtifactCategories, channelIds, defects, reqTCLink, virtualService, buildRecordNameText, buildRecordNameComparator,
                params.isRollupResult, 
                scriptStepCountValue, params.scriptStepCountComparator, 
                scriptStepCountPassedValue, params.scriptStepCountPassedComparator, 
                scriptStepCountFailedValue, params.scriptStepCountFailedComparator, 
                scriptStepCountBlockedValue, params.scriptStepCountBlockedComparator, 
                scriptStepCountInconclusiveValue, params.scriptStepCountInconclusiveComparator, 
                scriptStepCountDeferredValue, params.scriptStepCountDeferredComparator, 
                scriptStepCountPermFailedValue, params.scriptStepCountPermFailedComparator, 
                scriptStepCountAttemptedValue, params.scriptStepCountAttemptedComparator 
                );
    }

    @Override
    public int postBulkRollUpTCERResults(ITestcaseExecutionRecordRestService.ParamsBulkRollupTCER params) throws TeamRepositoryException
    {
        // Both the project area and at least the tcerItemIds parameter must be present before any
        // roll-up starts.
        if (!RestUtils.isParameterSet(params.projectArea))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "projectArea" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        if (!RestUtils.isParameterSet(params.tcerItemIds))
        {
            throw new TeamRepositoryException(Messages.getClientString("Execution_RestService_Common_7", new Object[] { "tcerItemIds" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // Counts only the records whose roll-up finished without an exception; the returned value
        // can be less than the number of ids, down to zero.
        int count = 0;
        for (UUID tcerItemId : params.tcerItemIds)
        {
            // A fresh parameter object per record keeps one record's roll-up from seeing another's
            // id.
            ITestcaseExecutionRecordRestService.ParamsRollupTCER rollupParam = new ITestcaseExecutionRecordRestService.ParamsRollupTCER();
            rollupParam.projectArea = params.projectArea;
            rollupParam.tcerItemId = tcerItemId;
            // Any exception from a single roll-up is caught so the remaining ids are still
            // processed; failures are visible only through debug logging.
            try
            {
                postRollUpTCERResults(rollupParam);
                count++;
            }
            catch (Exception e)
            {
                // swallow and move on
                if (log.isDebugEnabled())
                {
                    // The record is fetched only to name it in the debug log, so this repository
                    // read happens only when debug logging is on.
                    ITestcaseExecutionRecord tcer = null;
                    ITestcaseExecutionRecordHandle tcerh = (ITestcaseExecutionRecordHandle) ITestcaseExecutionRecord.ITEM_TYPE.createItemHandle(tcerItemId, null);
                    tcer = (ITestcaseExecutionRecord) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(tcerh, null);
                    log.debug("Unable to do the roll up for TCER " + tcer.getName());
                    log.debug(e.getMessage());
                }
            }
        }
        // Number of records rolled up, not the number requested.
        return count;

    }
    
}
