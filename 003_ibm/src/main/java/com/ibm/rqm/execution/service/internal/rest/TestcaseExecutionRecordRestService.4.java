package com.ibm.rqm.execution.service.internal.rest;
import com.ibm.rqm.common.service.BucketLockCollisionException;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.rest.IPagedSearchRestService;
import com.ibm.rqm.common.service.save.ProcessContextParameterWrapper;
import com.ibm.rqm.common.service.util.ItemVisitor;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.common.service.rest.ITestcaseExecutionRecordRestService;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusByFieldDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusPointsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.ExecutionStatusStepCountsDTO;
import com.ibm.rqm.execution.common.web.rest.dto.RestFactory;
import com.ibm.rqm.execution.service.ExecutionConstants;
import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseCustomAttributeQueryModel;
import com.ibm.rqm.planning.common.service.rest.CustomAttributeItemUtil;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.process.common.ITestPhase;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.ContentNotFound;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TestcaseExecutionRecordRestService extends ExecutionArtifactRestCommon 
            implements ITestcaseExecutionRecordRestService, ExecutionConstants
{

    /**
     * Builds one status DTO for each distinct value of the given field among the filtered
     * execution records. Each DTO holds per-state record counts, point and step sums, and estimate
     * and time totals. Requested values with no matching records follow, carrying only their
     * value. The method removes entries from the caller's valueList.
     */
    private ExecutionStatusByFieldDTO[] getExecutionStatusGroupByField(
            IPagedSearchRestService.PagedSearchParamWrapper pagingParams, IField field,
            List<String> valueList, boolean isUUIDField)
            throws TeamRepositoryException
    {
        List<ExecutionStatusByFieldDTO> fieldStatusList = new ArrayList<ExecutionStatusByFieldDTO>();
        ExecutionStatusPointsDTO terPntDTO = null;
        ExecutionStatusCountsDTO terCntDTO = null;
        ExecutionStatusStepCountsDTO stepCountsDTO = null;
        ExecutionStatusByFieldDTO dto = null;

        IQueryService queryService = (IQueryService) getService(IQueryService.class);
        IPagedSearchService searchService = getPagedSearchService();

        BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = (BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) searchService
                .getQueryModel();
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        ArrayList<Object> queryParamList = new ArrayList<Object>();

        IPredicate filterPredicate = createSearchPredicate(pagingParams, query,
                queryParamList);
        // nothing to query: report each value without counts
        if (filterPredicate == null)
        {
            for (String value : valueList)
            {
                ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE
                        .createExecutionStatusByFieldDTO();
                tmpDTO.setFieldValue(value);
                fieldStatusList.add(tmpDTO);
            }
            return fieldStatusList
                    .toArray(new ExecutionStatusByFieldDTO[fieldStatusList
                            .size()]);
        }

        // Column positions are fixed by this select order and read back by index below: 0 field, 1
        // state id, 2 to 6 result points (passed, failed, blocked, inconclusive, attempted), 7
        // result weight, 8 estimate, 9 time spent, 10 record weight, 11 and 12 perm-failed and
        // deferred points, 13 to 19 step counts, 20 result step count, 21 test case step count.
        // Inserting or reordering a select shifts every later index.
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
        query.select(model.currentResult().scriptStepCountPassed());
        query.select(model.currentResult().scriptStepCountFailed());
        query.select(model.currentResult().scriptStepCountBlocked());
        query.select(model.currentResult().scriptStepCountInconclusive());
        query.select(model.currentResult().scriptStepCountAttempted());
        query.select(model.currentResult().scriptStepCountPermFailed());
        query.select(model.currentResult().scriptStepCountDeferred());
        query.select(model.currentResult().scriptStepCount());
        query.select(model.testCase().scriptStepCount());
        query.filter(filterPredicate);
        // Grouping depends on this ascending order: rows with equal field values must be adjacent,
        // because the loop closes a group as soon as the value changes.
        query.orderByAsc(field);

        // Results are fetched 512 rows at a time. Group totals carry over across page boundaries
        // because the counters live outside the page loop.
        IDataQueryPage countPage = queryService.queryData(query,
                queryParamList.toArray(), 512);

        // iterate through the rows
        String lastValue = null;
        String newValue = null;
        String stateId = null;
        int totalCount = 0;

        long totalEstimate = 0;
        long totalTimeSpent = 0;
        long totalActualTimeSpent = 0;
        int totalEstimatedTER = 0;

        while (true)
        {
            IDataRow dataRow;

            for (int rowPosition = 0; rowPosition < countPage.getSize(); rowPosition++)
            {
                dataRow = countPage.getRow(rowPosition);

                if (isUUIDField)
                {
                    // Rows with a null UUID or string value are grouped under the empty string.
                    UUID itemId = dataRow.getUUID(0);
                    if (itemId != null)
                    {
                        newValue = itemId.getUuidValue();
                    } else
                    {
                        newValue = "";
                    }
                } else
                {
                    newValue = dataRow.getString(0);
                    if (newValue == null)
                    {
                        newValue = "";
                    }
                }

                // A new group starts on the first row or when the value changes. Before the new
                // DTOs are created, the finished group is flushed using the totals gathered so
                // far, and only then are the counters reset.
                if ((lastValue == null) || (!lastValue.equals(newValue)))
                {
                    // reset the counter and set the field value
                    if (lastValue != null)
                    {
                        terCntDTO.setTotal(totalCount);
                        dto.setExecutionStatusCounts(terCntDTO);
                        dto.setExecutionStatusPoints(terPntDTO);
                        dto.setExecutionStatusStepCount(stepCountsDTO);
                        dto.setFieldValue(lastValue);
                        dto.setTotalEstimate(totalEstimate);
                        dto.setTotalTimeSpent(totalTimeSpent);
                        dto.setActualTotalTimeSpent(totalActualTimeSpent);
                        // The percentage of records that carry an estimate, rounded. For example,
                        // 3 estimated out of 8 records gives round(300 / 8.0) = round(37.5) = 38.
                        dto.setEstimatedPercentage((totalEstimatedTER > 0)
                                ? Math.round(((float) (totalEstimatedTER * 100)
                                        / totalCount))
                                : 0);

                        fieldStatusList.add(dto);
                        // Values that received query results are dropped from valueList, so the
                        // trailing loop only adds empty entries for values that matched no record.
                        valueList.remove(lastValue);
                    }

                    terCntDTO = RestFactory.eINSTANCE
                            .createExecutionStatusCountsDTO();
                    terPntDTO = RestFactory.eINSTANCE
                            .createExecutionStatusPointsDTO();
                    stepCountsDTO = RestFactory.eINSTANCE
                            .createExecutionStatusStepCountsDTO();
                    dto = RestFactory.eINSTANCE
                            .createExecutionStatusByFieldDTO();
                    lastValue = newValue;
                    totalCount = 0;
                    totalEstimate = 0;
                    totalTimeSpent = 0;
                    totalActualTimeSpent = 0;
                    totalEstimatedTER = 0;
                }

                // The weight of the current result is used as the total points. When it is zero or
                // negative, the record's designed weight from column 10 is used.
                int weight = dataRow.getInt(7);
                // if weight is not right for any reasons then use the designed points
                if (weight <= 0)
                {
                    weight = dataRow.getInt(10);   // designed points
                }
                terPntDTO.setTotal(terPntDTO.getTotal() + weight);

                // Step count from the current result, falling back to the test case's script step
                // count when the result reports none.
                int stepCounts = dataRow.getInt(20);
                if(stepCounts <= 0)
                {
                    stepCounts = dataRow.getInt(21);
                }
                stepCountsDTO.setTotal(stepCountsDTO.getTotal() + stepCounts);

                stateId = dataRow.getString(1);
                // if state is null then this has not been executed
                if (stateId == null)
                {
                    terCntDTO.setNotStarted(terCntDTO.getNotStarted() + 1);
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted()
                            + weight);
                } else
                {
                    // A state id that matches none of the default states still adds to points and
                    // the total, but to no per-state count. This means the per-state counts can
                    // sum to less than the total.
                    if (IExecutionResultStateService.DefaultExecutionState.PASSED.getId().equals(stateId))
                    {
                        terCntDTO.setPassed(terCntDTO.getPassed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.FAILED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setFailed(terCntDTO.getFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.BLOCKED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setBlocked(terCntDTO.getBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCONCLUSIVE.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setInconclusive(
                                terCntDTO.getInconclusive() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setInProgress(terCntDTO.getInProgress() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PARTIALLY_BLOCKED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setPartiallyBlocked(
                                terCntDTO.getPartiallyBlocked() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.INCOMPLETE.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setIncomplete(terCntDTO.getIncomplete() + 1);
                    }else if (IExecutionResultStateService.DefaultExecutionState.PERM_FAILED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setPermFailed(terCntDTO.getPermFailed() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.DEFERRED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setDeferred(terCntDTO.getDeferred() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.ERROR.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setError(terCntDTO.getError() + 1);
                    } else if (IExecutionResultStateService.DefaultExecutionState.PAUSED.getId()
                            .equals(stateId))
                    {
                        terCntDTO.setPaused(terCntDTO.getPaused() + 1);
                    }

                    terPntDTO.setPassed(
                            terPntDTO.getPassed() + dataRow.getInt(2));
                    terPntDTO.setFailed(
                            terPntDTO.getFailed() + dataRow.getInt(3));
                    terPntDTO.setBlocked(
                            terPntDTO.getBlocked() + dataRow.getInt(4));
                    terPntDTO.setInconclusive(
                            terPntDTO.getInconclusive() + dataRow.getInt(5));
                    terPntDTO.setPermFailed(
                            terPntDTO.getPermFailed() + dataRow.getInt(11));
                    terPntDTO.setDeferred(
                            terPntDTO.getDeferred() + dataRow.getInt(12));
                    terPntDTO.setAttempted(
                            terPntDTO.getAttempted() + dataRow.getInt(6));
                    // Unattempted points are the weight left after attempted points. For example,
                    // a weight of 10 with 6 attempted adds 4.
                    terPntDTO.setUnAttempted(terPntDTO.getUnAttempted()
                            + (weight - dataRow.getInt(6)));
                    
                    stepCountsDTO.setPassed(stepCountsDTO.getPassed() + dataRow.getInt(13));
                    stepCountsDTO.setFailed(stepCountsDTO.getFailed() + dataRow.getInt(14));
                    stepCountsDTO.setBlocked(stepCountsDTO.getBlocked() + dataRow.getInt(15));
                    stepCountsDTO.setInconclusive(stepCountsDTO.getInconclusive() + dataRow.getInt(16));
                    stepCountsDTO.setPermFailed(stepCountsDTO.getPermFailed() + dataRow.getInt(18));
                    stepCountsDTO.setDeferred(stepCountsDTO.getDeferred() + dataRow.getInt(19));
                    stepCountsDTO.setAttempted(stepCountsDTO.getAttempted() + dataRow.getInt(17));
                    stepCountsDTO.setUnAttempted(stepCountsDTO.getUnAttempted() + (stepCounts - dataRow.getInt(17)));
                }

                long estimate = dataRow.getLong(8);
                // An estimate of -1 or less means no estimate was given. Such rows are left out of
                // both the estimate total and the estimated-record count.
                if (estimate > -1)
                {
                    totalEstimate += estimate;
                    totalEstimatedTER += 1;
                }

                long timeSpent = dataRow.getLong(9);
                if (timeSpent > -1)
                {
                    totalActualTimeSpent += timeSpent;
                    // The capped total never credits more time than the estimate for each record,
                    // while the actual total keeps the raw time spent. For example, an estimate of
                    // 5 with 8 spent adds 5 to the capped total and 8 to the actual total.
                    if (timeSpent > estimate)
                    {
                        timeSpent = estimate;
                    }
                    totalTimeSpent += timeSpent;
                }

                totalCount++;
            }

            if (!countPage.hasNext())
            {
                if (dto != null)
                {
                    terCntDTO.setTotal(totalCount);
                    dto.setExecutionStatusCounts(terCntDTO);
                    dto.setExecutionStatusPoints(terPntDTO);
                    dto.setExecutionStatusStepCount(stepCountsDTO);
                    dto.setFieldValue(lastValue);
                    dto.setTotalEstimate(totalEstimate);
                    dto.setTotalTimeSpent(totalTimeSpent);
                    dto.setActualTotalTimeSpent(totalActualTimeSpent);
                    dto.setEstimatedPercentage((totalEstimatedTER > 0)
                            ? Math.round(
                                    ((float) (totalEstimatedTER * 100) / totalCount))
                            : 0);
                    fieldStatusList.add(dto);
                    // The final group is never flushed inside the row loop, so it is completed
                    // here once the last page has been read.
                    boolean isModified = valueList.remove(lastValue);
                    // Rows whose field was null were grouped under "". When "" is not itself in
                    // valueList, the "Unassigned" entry stands for that group and is removed
                    // instead.
                    if (!isModified && lastValue.isEmpty())
                    {
                        valueList.remove("Unassigned");
                    }
                }

                for (String value : valueList)
                {
                    ExecutionStatusByFieldDTO tmpDTO = RestFactory.eINSTANCE
                            .createExecutionStatusByFieldDTO();
                    tmpDTO.setFieldValue(value);
                    fieldStatusList.add(tmpDTO);
                }
                return fieldStatusList
                        .toArray(new ExecutionStatusByFieldDTO[fieldStatusList
                                .size()]);
            } else
            {
                // The next page continues from the same query token, and the open group stays in
                // progress across the fetch.
                countPage = (IDataQueryPage) queryService.fetchPage(
                        countPage.getToken(), countPage.getNextStartPosition(),
                        512);
            }
        }
    }


    /**
     * Creates a copy of each listed execution record in the given test phase and returns how many
     * copies were posted. Records whose copy fails after retries, or that conflict with an
     * existing record, are skipped without error.
     */
    @Override
    public int postCopyTERUnderSamePlan(
            ParamsTERCopy params)
            throws TeamRepositoryException
    {
        if (!RestUtils.isParameterSet(params.ewiItemIds))
        {
            throw new TeamRepositoryException(Messages
                    .getClientString("Execution_ExecutionWorkItemIdNotProvided_1"));
        }
        if (!RestUtils.isParameterSet(params.testPhase))
        {
            throw new TeamRepositoryException(Messages
                    .getClientString("Execution_RestService_Common_7", new Object[]{"testPhase"}));
        }

        List<IItemHandle> terHandleList = new ArrayList<IItemHandle>();
        for (UUID itemId : params.ewiItemIds)
        {
            terHandleList.add((IItemHandle) ITestcaseExecutionRecord.ITEM_TYPE
                    .createItemHandle(itemId, null));
        }

        // A mutable holder is used because the anonymous visitor can only capture final locals,
        // yet it must increase the count.
        final class Count 
        {
            public int value;
        }
        
        final Count count = new Count();
        count.value = 0;

        final IRepositoryItemService rSvc = (IRepositoryItemService) getService(
                IRepositoryItemService.class);
        final IPermissionService permSvc = (IPermissionService) getService(
                IPermissionService.class);
        final IBucketLockService lockSvc = (IBucketLockService) getService(
                IBucketLockService.class);
        final ITestcaseExecutionRecordService terSvc = (ITestcaseExecutionRecordService) getService(
                ITestcaseExecutionRecordService.class);
        final IContentService cntSvc = (IContentService) getService(
                IContentService.class);
        
        final IProjectAreaHandle projectArea = (IProjectAreaHandle) IProjectArea.ITEM_TYPE
                .createItemHandle(UUID.valueOf(params.projectArea), null);

        final UUID uuid = UUID.valueOf(params.testPhase);
        final ITestPhaseHandle phase = (ITestPhaseHandle) ITestPhase.ITEM_TYPE
                .createItemHandle(uuid, null);

        
        IQueryService queryService = (IQueryService) getService(
                IQueryService.class);
        BaseCustomAttributeQueryModel.CustomAttributeQueryModel model = BaseCustomAttributeQueryModel.CustomAttributeQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        List<Object> queryParams = new ArrayList<Object>();

        ItemScope scope = ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
        
        IPredicate predicate = model.scope()._eq(query.newEnumArg());
        queryParams.add(scope);
        
        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);

        predicate = predicate._and(model.archived()._isFalse());
        query.filter(predicate);

        // All non-archived custom attributes with execution-record scope in the project area are
        // loaded once up front, then checked against each source record.
        IItemQueryPage page = queryService.queryItems(query,
                queryParams.toArray(), Integer.MAX_VALUE);
       
        final List<IItem> attrs = getAllItemsForPages(page);

        ItemVisitor terVisitor = new ItemVisitor()
        {
            @Override
            public void processItem(IItem item) throws TeamRepositoryException
            {
                ITestcaseExecutionRecord oldTER = (ITestcaseExecutionRecord) item;
                {
                    ProcessContextParameterWrapper processParam = new ProcessContextParameterWrapper();

                    processParam.teamArea = oldTER.getProcessArea().getItemId()
                            .getUuidValue();
                    processParam.projectArea = params.projectArea;

                    // Create permission is checked against the source record's process area for
                    // every record, and the copy keeps that same process area.
                    permSvc.assertPermissionProcessAreaHandle(
                    		oldTER.getProcessArea(),
                            "com.ibm.rqm.execution.ewi.save",
                            "create");
                    
                    ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) ITestcaseExecutionRecord.ITEM_TYPE
                            .createItem();
                    
                    TestArtifactCommon.setCreationDate(ter);
                    ter.setERecordType(ExecutionRecordType.EXECUTIONWORKITEM_LITERAL);
                    ter.setProcessArea(oldTER.getProcessArea());
                    ter.setOriginator(getAuthenticatedContributor());
                    
                    ter.setConfiguration(oldTER.getConfiguration());
                    ter.setTestCase(oldTER.getTestCase());

                    // The name is made unique within the project area before it is set, so the
                    // copy does not collide with the source record's name.
                    String name = terSvc.nameUniquenessConstraint(projectArea,
                            ter, oldTER.getName(), true);
                    
                    ter.setName(name);
                    ter.setOwner(oldTER.getOwner());
                    ter.setWeight(oldTER.getWeight());
                    ter.setExecutionPriority(oldTER.getExecutionPriority());
                    ter.setEstimate(oldTER.getEstimate());
                    ter.setTestPlan(oldTER.getTestPlan());
                    ter.setPriority(oldTER.getPriority());
                    ter.setFrequency(oldTER.getFrequency());
                    ter.setRegression(oldTER.isRegression());
                    ter.setSummary(oldTER.getSummary());
                    ter.setTags(oldTER.getTags());
                    ter.setVDefaultScript(oldTER.getVDefaultScript());
                    // The copy keeps the source plan, test case and configuration, but it is
                    // assigned the requested phase.
                    ter.setPhase(phase);

                    // Copy notes
                    {
                        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                        IContent oldContent = oldTER.getNotes();
                        if (oldContent != null)
                        {
                            try
                            {
                                // Notes are read fully into memory and stored as new content, so
                                // the copy does not share the source record's content. If the
                                // source content cannot be found, the copy is created without
                                // notes.
                                cntSvc.retrieveContent(oldContent, oStream);
                                
                                ByteArrayInputStream iStream = new ByteArrayInputStream(oStream.toByteArray());
                                    
                                IContent content = cntSvc.storeContent3(
                                        oldContent.getContentType(),
                                        oldContent.getCharacterEncoding(),
                                        oldContent.getLineDelimiter(),
                                        iStream, oStream.size(), null,
                                        oldContent.getRawHashCode());
                                ter.setNotes(content);
                         
                            } catch (ContentNotFound te)
                            {
                                // Ignore
                            }
                        }
                    }
                    // Collection membership is copied from the source record.
                    ter.getCollections().addAll(oldTER.getCollections());

                    for (IItem attr : attrs)
                    {
                        ICustomAttribute cAttr = (ICustomAttribute) attr;
                        // Only custom attributes that are present on the source record are added
                        // to the copy, together with their values.
                        if (CustomAttributeItemUtil.hasCustomAttribute(oldTER,
                                cAttr))
                        {
                            ter.addCustomAttribute(cAttr);
                            ter.setValue(cAttr, oldTER.getValue(cAttr));
                        }
                    }
                    
                    // Stale data and lock collisions are retried up to 10 failures in total. After
                    // that, the record is skipped and is not counted.
                    int exceptionCount = 0;

                    boolean done = false;
                    do
                    {
                        try
                        {
                            postTER(ter, phase, projectArea, lockSvc, terSvc);
                            count.value++;
                            done = true;
                        } catch (StaleDataException e)
                        {
                            exceptionCount++;
                            if (exceptionCount >= 10)
                            {
                                return;
                            }
                        } catch (DuplicateResourceException e)
                        {
                            // A duplicate means an equivalent record already exists, so this
                            // record is skipped at once without retrying.
                            return;
                        } catch (BucketLockCollisionException e)
                        {
                            exceptionCount++;
                            if (exceptionCount >= 10)
                            {
                                return;
                            }

                            // Stop if a different record for the same test case, plan, phase and configuration exists
                            ITestcaseExecutionRecord existingEWI = terSvc
                                    .findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(
                                            ter.getTestCase(),
                                            ter.getTestPlan(), phase,
                                            ter.getConfiguration(), false,
                                            projectArea);

                            // After a lock collision, if another record now holds the same test
                            // case, plan, phase and configuration, the retry stops and this record
                            // is not counted.
                            if (existingEWI != null
                                    && (!existingEWI.sameItemId(ter)))
                            {
                                return;
                            }
                        }
                    } while (!done);     
                }

            }
        };
                
        // Each handle is fetched and passed to processItem. Only successful posts increase the
        // returned count.
        terVisitor.fetchAndProcess(terHandleList.toArray(new IItemHandle[terHandleList.size()]), rSvc);
        
        return count.value;
    }

}
