package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusPointsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.service.internal.rest.TestArtifactCountRestCommon;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import java.util.ArrayList;
import java.util.List;

/**
 * REST service that reports test case execution record counts, points and time totals, grouped by
 * priority, test plan, test phase or category.
 */
public class TestcaseExecutionRecordRestService extends TestArtifactCountRestCommon
    implements ITestcaseExecutionRecordRestService, ExecutionConstants {
    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByPriority(IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
        throws TeamRepositoryException {
        if (pagingParams.priority == null || pagingParams.priority.length == 0) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "priority" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        List<String> priorityList = new ArrayList<>();
        for (String priorityValue : pagingParams.priority) {
            // Duplicates are removed while keeping first-seen order. A repeated value would
            // otherwise yield an extra empty DTO at the end, since remove() deletes only one
            // occurrence.
            if (!priorityList.contains(priorityValue)) {
                priorityList.add(priorityValue);
            }
        }

        // Priority is grouped as a plain string field, not by UUID.
        return this.getExecutionStatusGroupByField(pagingParams, model.executionPriority(), priorityList, false);
    }

    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPlan(IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
        throws TeamRepositoryException {
        // An empty plan list is accepted only when unassigned plans are requested. In that case
        // the only requested value is "Unassigned".
        if ((pagingParams.vTestPlanItemIds == null || pagingParams.vTestPlanItemIds.length == 0) &&
            !pagingParams.includeUnassignedTestPlan) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "vTestPlanItemIds" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        List<String> planList = new ArrayList<>();
        if (pagingParams.vTestPlanItemIds != null) {
            for (String plan : pagingParams.vTestPlanItemIds) {
                if (!planList.contains(plan)) {
                    planList.add(plan);
                }
            }
        }
        if (pagingParams.includeUnassignedTestPlan) {
            // The "Unassigned" placeholder is added after de-duplication. It is matched against
            // the empty-value group when results are built.
            planList.add("Unassigned"); //$NON-NLS-1$
        }

        return this.getExecutionStatusGroupByField(pagingParams, model.testPlan().itemId(), planList, true);
    }

    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByTestPhase(IPagedSearchRestService.PagedSearchParamWrapper pagingParams)
        throws TeamRepositoryException {
        if (pagingParams.testPhases == null || pagingParams.testPhases.length == 0) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "testPhases" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        List<String> phaseList = new ArrayList<>();
        for (String phase : pagingParams.testPhases) {
            if (!phaseList.contains(phase)) {
                phaseList.add(phase);
            }
        }

        // Phases are grouped by the item id of the phase's iteration, so the requested values are
        // compared as UUID strings.
        return this.getExecutionStatusGroupByField(pagingParams, model.phase().iteration().itemId(), phaseList, true);
    }

    @Override
    public ExecutionStatusByFieldDTO[] getExecutionStatusGroupByCategory(ITestcaseExecutionRecordRestService.ParamsTERGroupByExecutionStatus pagingParams)
        throws TeamRepositoryException {
        // Both the category entries and the category type are required, since the grouped field is
        // resolved from the type.
        if (pagingParams.categories == null || pagingParams.categories.length == 0 ||
            pagingParams.categoryTypeItemId == null) {
            throw new TeamRepositoryException(
                Messages.getClientString("Execution_RestService_Common_7", new Object[] { "categories or categoryTypeItemId" })); //$NON-NLS-1$ //$NON-NLS-2$
        }

        IColumnMappingService mapSvc =
            (IColumnMappingService) getService(IColumnMappingService.class);
        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) getPagedSearchService().getQueryModel();
        IProjectAreaHandle paHandle = createProjectAreaHandle(pagingParams.processArea);
        ICategoryTypeHandle catTypeHandle =
            (ICategoryTypeHandle) ICategoryType.ITEM_TYPE.createItemHandle(pagingParams.categoryTypeItemId, null);
        // The field to group by is the category item id column mapped for this category type in
        // the project area.
        IField catTypeNameField =
            mapSvc.getCategoryItemIdFieldByType(paHandle, IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD, model, catTypeHandle);
        List<String> categoryList = new ArrayList<>();
        for (String category : pagingParams.categories) {
            // Each entry is "typeUuid:value1,value2". The limit of 2 keeps any further colons
            // inside the value part. Entries for other category types are ignored.
            String[] typeAndValues = category.split(":", 2); //$NON-NLS-1$
            if (pagingParams.categoryTypeItemId.getUuidValue().equals(typeAndValues[0])) {
                String categoryDelimitedSet = typeAndValues[1];
                String[] categoryValues = categoryDelimitedSet.split(","); //$NON-NLS-1$
                for (String categoryValue : categoryValues) {
                    if (!categoryList.contains(categoryValue)) {
                        categoryList.add(categoryValue);
                    }
                }
            }
        }

        return this.getExecutionStatusGroupByField(pagingParams, catTypeNameField, categoryList, true);
    }

    /**
     * Runs one paged query over the filtered records and folds consecutive rows with the same
     * field value into one DTO. Each requested value that has no rows still gets an empty DTO,
     * appended after the groups that were found. isUUIDField selects whether column 0 is read as a
     * UUID or as a string.
     */
    private ExecutionStatusByFieldDTO[] getExecutionStatusGroupByField(IPagedSearchRestService.PagedSearchParamWrapper pagingParams, IField field,
        List<String> valueList, boolean isUUIDField) throws TeamRepositoryException {
        // To get the TER counts for the grouped by field.
        List<ExecutionStatusByFieldDTO> fieldStatusList = new ArrayList<>();
        ExecutionStatusPointsDTO terPntDTO = null;
        ExecutionStatusCountsDTO terCntDTO = null;
        ExecutionStatusByFieldDTO dto = null;
        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IPagedSearchService searchService = getPagedSearchService();
        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model =
            (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) searchService.getQueryModel();
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY.newInstance(model);
        ArrayList<Object> queryParamList = new ArrayList<>();
        IPredicate filterPredicate = createSearchPredicate(pagingParams, query, queryParamList);

        // A null predicate means nothing can match. Each requested value is returned with an empty
        // DTO and no query is run.
        if (filterPredicate == null) { //No results for the query
            for (String value : valueList) {
                ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
                tmpDTO.setFieldValue(value);
                fieldStatusList.add(tmpDTO);
            }
            return fieldStatusList.toArray((new ExecutionStatusByFieldDTO[fieldStatusList.size()]));
        }

        // The select order fixes the column indexes read below: 0 field, 1 state id, 2-6
        // passed/failed/blocked/inconclusive/attempted points, 7 result weight, 8 estimate, 9 time
        // spent, 10 record weight, 11 perm-failed points, 12 deferred points.
        query.select(field);
        query.select(model.currentResult().state().id());
        query.select(model.currentResult().pointsPassed());
        query.select(model.currentResult().pointsFailed());
        query.select(model.currentResult().pointsBlocked());
        query.select(model.currentResult().pointsInconclusive());
        query.select(model.currentResult().pointsAttempted());
        query.select(model.currentResult().weight());
        query.select(model.estimate());
        query.select(model.timeSpent());
        query.select(model.weight());
        query.select(model.currentResult().pointsPermFailed());
        query.select(model.currentResult().pointsDeferred());

        query.filter(filterPredicate);
        // Grouping depends on this ascending sort. Each field value must come as one contiguous
        // run of rows. Without it, one value would be split into several DTOs, and the first of
        // them would remove the value from valueList.
        query.orderByAsc(field);
        IDataQueryPage countPage = queryService.queryData(query, queryParamList.toArray(),
            512);

        String lastValue = null;
        String newValue = null;
        String stateId = null;
        int total = 0;
        long estimate = 0L;
        long timespent = 0L;
        long actTimespent = 0L;
        int weight = 0;
        int estimateTERCount = 0;
        // process through each row, grouping by field values and count different states
        while (true) {

            for (int i = 0; i < countPage.getSize(); i++) {

                IDataRow dataRow = countPage.getRow(i);
                // A null UUID or string becomes "", so records without a value form their own
                // group. They sort as one run.
                if (isUUIDField) {
                    UUID itemId = dataRow.getUUID(0);
                    if (itemId != null) {
                       newValue = itemId.getUuidValue();
                    } else {
                       newValue = ""; //$NON-NLS-1$
                    }
                } else {
                    newValue = dataRow.getString(0);
                    if (newValue == null) {
                       newValue = ""; //$NON-NLS-1$
                    }
                }
                // lastValue is null only before the first row. The first row therefore only opens
                // a group and flushes nothing.
                if (lastValue == null || !lastValue.equals(newValue)) {
                    // group by value changed; save the current values to the returned value
                    if (lastValue != null) {
                        terCntDTO.setTotal(total);
                        dto.setExecutionStatusCounts(terCntDTO);
                        dto.setExecutionStatusPoints(terPntDTO);
                        dto.setFieldValue(lastValue);
                        dto.setTotalEstimate(estimate);
                        dto.setTotalTimeSpent(timespent);
                        dto.setActualTotalTimeSpent(actTimespent);
                        // The share of records in the group that have an estimate, as a whole
                        // percent. The count is multiplied by 100 before the float division, so 3
                        // of 4 records gives round(75.0) = 75. The guard keeps a group with no
                        // estimates at 0.
                        dto.setEstimatedPercentage(estimateTERCount > 0 ?
                            Math.round((float) (estimateTERCount * 100) / total) : 0);
                        fieldStatusList.add(dto);
                        // A value that has rows is taken off the list, so it will not also get an
                        // empty DTO at the end.
                        valueList.remove(lastValue);
                    }
                    // create new value for metrics values
                    terCntDTO =
                        RestFactory.eINSTANCE.createExecutionStatusCountsDTO();
                    terPntDTO =
                        RestFactory.eINSTANCE.createExecutionStatusPointsDTO();
                    dto = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
                    lastValue = newValue;
                    total = 0;
                    estimate = 0L;
                    timespent = 0L;
                    actTimespent = 0L;
                    estimateTERCount = 0;
                }

                // Column 7 is the current result weight. When it is zero or negative, the record's
                // own weight (column 10) is used instead. That weight feeds the point total and
                // the unattempted points below.
                weight = dataRow.getInt(7);
                if (weight <= 0) {
                    weight = dataRow.getInt(10);
                }

                terPntDTO.setTotal(terPntDTO.getTotal() + weight);

                stateId = dataRow.getString(1);
                if (stateId == null) {
                    // A record with no current result counts as not started. Its whole weight
                    // counts as unattempted, and no per-state points are added.
                    terCntDTO.setNotStarted(terCntDTO.getNotStarted() + 1);
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted() + weight);
                } else {
                    // State ids outside these defaults still count toward total and points but
                    // toward no state counter.
                    if (IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId)) {
                         terCntDTO.setPassed(terCntDTO.getPassed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId().equals(stateId)) {
                        terCntDTO.setFailed(terCntDTO.getFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId().equals(stateId)) {
                        terCntDTO.setBlocked(terCntDTO.getBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId().equals(stateId)) {
                        terCntDTO.setInconclusive(terCntDTO.getInconclusive() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId().equals(stateId)) {
                        terCntDTO.setInProgress(terCntDTO.getInProgress() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId().equals(stateId)) {
                        terCntDTO.setPartiallyBlocked(terCntDTO.getPartiallyBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId().equals(stateId)) {
                        terCntDTO.setIncomplete(terCntDTO.getIncomplete() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId().equals(stateId)) {
                        terCntDTO.setPermFailed(terCntDTO.getPermFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId().equals(stateId)) {
                        terCntDTO.setDeferred(terCntDTO.getDeferred() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.ERROR.getId().equals(stateId)) {
                        terCntDTO.setError(terCntDTO.getError() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PAUSED.getId().equals(stateId)) {
                        terCntDTO.setPaused(terCntDTO.getPaused() + 1);
                    }

                    terPntDTO.setPassed(terPntDTO.getPassed() + dataRow.getInt(2));
                    terPntDTO.setFailed(terPntDTO.getFailed() + dataRow.getInt(3));
                    terPntDTO.setBlocked(terPntDTO.getBlocked() + dataRow.getInt(4));
                    terPntDTO.setInconclusive(terPntDTO.getInconclusive() + dataRow.getInt(5));
                    terPntDTO.setPermFailed(terPntDTO.getPermFailed() + dataRow.getInt(11));
                    terPntDTO.setDeferred(terPntDTO.getDeferred() + dataRow.getInt(12));
                    terPntDTO.setAttempted(terPntDTO.getAttempted() + dataRow.getInt(6));
                    // Unattempted points are weight minus attempted points. For example, weight 5
                    // with 3 attempted adds 2.
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted() + (weight - dataRow.getInt(6)));
                }

                long rowEstimate = dataRow.getLong(8);
                //Check if the Estimate has been set for this TER; -1 means it is not set
                if (rowEstimate > -1L) {
                    estimate += rowEstimate;
                    estimateTERCount++;
                }
                long rowTimespent = dataRow.getLong(9);
                if (rowTimespent > -1L) {
                    actTimespent += rowTimespent;
                    // time spent counted against the estimate is capped by it
                    if (rowTimespent > rowEstimate) {
                        rowTimespent = rowEstimate;
                    }
                    timespent += rowTimespent;
                }
                total++;
            }
            if (!countPage.hasNext()) {
                break;
            }
            // Follows the query token to fetch further pages of 512 rows. Group state carries
            // across page boundaries.
            countPage =
                (IDataQueryPage) queryService.fetchPage(countPage.getToken(),
                    countPage.getNextStartPosition(), 512);
        }

        // Flushes the last open group, which the loop only closes when the value changes. dto
        // stays null when the query returned no rows.
        if (dto != null) {
            terCntDTO.setTotal(total);
            dto.setExecutionStatusCounts(terCntDTO);
            dto.setExecutionStatusPoints(terPntDTO);
            dto.setFieldValue(lastValue);
            dto.setTotalEstimate(estimate);
            dto.setTotalTimeSpent(timespent);
            dto.setActualTotalTimeSpent(actTimespent);
            dto.setEstimatedPercentage(estimateTERCount > 0 ?
                Math.round((float) (estimateTERCount * 100) / total) : 0);
            fieldStatusList.add(dto);
            // Only the final group gets this check. An empty group value matches no requested
            // value, so when it is last the "Unassigned" placeholder is dropped, because that
            // group already stands for it. Otherwise a second, blank "Unassigned" entry would be
            // appended below.
            boolean isModified = valueList.remove(lastValue);
            if(!isModified && lastValue.isEmpty()) {
                valueList.remove("Unassigned"); //$NON-NLS-1$
            }
        }

        for (String value : valueList) {
            ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE.createExecutionStatusByFieldDTO();
            tmpDTO.setFieldValue(value);
            fieldStatusList.add(tmpDTO);
        }

        return fieldStatusList.toArray((new ExecutionStatusByFieldDTO[fieldStatusList.size()]));
    }
}
