package com.ibm.rqm.execution.service.internal;

import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultGroupQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionTaskResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.rest.IManualExecutionScriptRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataQueryPage;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 
 * Implementation of the  {@link IExecutionResultService}.
 *
 */
public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, 
    ICategorizedService, ICustomAttributeService, IIdGeneratorService, ExecutionFrameworkConstants, IStreamCreationParticipant {
    
    private ExecutionResultGroupQueryFactory ergQueryFactory;
    
    public IPredicate getExecutionResultCommonPredicate(
        IQuery searchQuery, 
        ArrayList<Object> queryParamList,
        BaseExecutionTaskResultQueryModel queryModel,
        IProjectAreaHandle projectAreaHandle,
        IProcessAreaHandle[] teamAreas,
        boolean includeArchived,
        boolean isArchived, boolean isPurged, int id, String name, UUID[] owners,
        UUID[] originators, String testPlanName, String[] vTestPlanUUIDs, boolean includeUnassignedTestPlan,
        String[] testPhases, String buildRecordNameText,
        String buildRecordNameComparator, Long startFrom, Long startTo, Boolean isCompleted, Long completedFrom, Long completedTo, Long modifiedFrom, Long modifiedTo, String modifiedBy,
        String weightComparatorType, int weightComparatorValue, final ParamsCustomAttributes customAttrParams,
        String[] channelIds,
        String currentForBuild) throws TeamRepositoryException
    { 
        // Every filter below adds one query argument and appends its value to queryParamList in
        // the same order. The list is positional, so each predicate and its value must stay paired
        // and in sequence. The project area filter is always first and always applied.
        IPredicate searchPredicate = queryModel.processArea().projectArea()._eq(searchQuery.newItemHandleArg());
        queryParamList.add(projectAreaHandle);
        
        // 1. Team Areas
        if (teamAreas != null)
        {
            IPredicate teamAreasPredicate = getTeamAreasPredicate(queryModel.processArea(), searchQuery, teamAreas,
                queryParamList);

            if (teamAreasPredicate != null)
            {
                searchPredicate = searchPredicate._and(teamAreasPredicate);
            }
        }
        
        // Accepts exactly "Current" or "NotCurrent", case-sensitive. The predicate and its boolean
        // slot are added before the value is checked, so any other value throws
        // IllegalArgumentException and the half-built query is never run.
        if (RestUtils.isParameterSet(currentForBuild)) {
            searchPredicate = searchPredicate._and(queryModel.currentForBuild()._eq(searchQuery.newBooleanArg()));
            if (currentForBuild.equals("NotCurrent")) {
                queryParamList.add(false);
            }
            else if (currentForBuild.equals("Current")) {
                queryParamList.add(true);
            }
            else {
                throw new IllegalArgumentException("value for currentForBuild must be Current or NotCurrent");
            }
        }
        
        // Purged wins over archived. An archived search excludes purged items, and with neither
        // flag set, archived items show up only when includeArchived is true.
        if (isPurged)
        {
            searchPredicate = searchPredicate._and(queryModel.purged()._isTrue());
        }
        else if (isArchived)
        {
            searchPredicate = searchPredicate._and(queryModel.archived()._isTrue())._and(queryModel.purged()._isFalse());
        }
        else if (!includeArchived)
        {
            searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
        }
        
        // 2. IDs 
        if (id > 0)
        {
            searchPredicate = searchPredicate._and(queryModel.id()._eq(searchQuery.newIntegerArg()));
            queryParamList.add(id);
        }
        
        // 3. Name
        if (name != null)
        {
            searchPredicate = searchPredicate._and(queryModel.name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
            // Wraps the escaped text in % for a case-insensitive contains match. '!' is the escape
            // character given to both the LIKE and escapeSearchText, so a literal % or _ in the
            // input is matched as typed.
            queryParamList.add("%" + CommonUtils.escapeSearchText(name, '!') + "%");
        }
        
        // 4. Owner Ids
        if (owners != null && owners.length > 0)
        {
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.owner().itemId(), owners,
                queryParamList, searchQuery);
            
            searchPredicate = searchPredicate._and(inListPredicate);
            
        }
        
        // Originator Ids
        if (originators != null && originators.length > 0)
        {
            IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.originator().itemId(), originators,
                queryParamList, searchQuery);
            
            searchPredicate = searchPredicate._and(inListPredicate);
            
        }        
        
        // 5. TestPlan Name
        if (testPlanName != null)
        {
            // The name "Unassigned" in any case is not matched against plan names. It turns on the
            // unassigned-plan option handled in the next step.
            if (testPlanName.equalsIgnoreCase("Unassigned")) {
               includeUnassignedTestPlan = true;
            }
            else {
                IPredicate testPlanNamePredicate = queryModel.vTestPlan().testPlan().name()._ignoreCaseLike(searchQuery.newStringArg(), '!');
                
                if (testPlanNamePredicate != null)
                {
                    searchPredicate = searchPredicate._and(testPlanNamePredicate);
                    
                    queryParamList.add("%" + CommonUtils.escapeSearchText(testPlanName, '!') + "%");
                }
            }
        }
        
        // 6. TestPlan UUIDs
        if ((vTestPlanUUIDs != null&& vTestPlanUUIDs.length > 0) || includeUnassignedTestPlan)
        { 
            IPredicate testPlanPredicate = null;
            // Adds the marker "Unassigned" to a copy of the UUID list. For example, ["a","b"] plus
            // the flag becomes ["a","b","Unassigned"]. The caller's array is left unchanged.
            if (includeUnassignedTestPlan) {
                List<String> tempList = new ArrayList<String>();
                if (vTestPlanUUIDs != null) {
                    tempList.addAll(Arrays.asList(vTestPlanUUIDs));
                }
                tempList.add( "Unassigned");
                vTestPlanUUIDs= tempList.toArray(new String[tempList.size()]);
            }
            testPlanPredicate = this.getInListTestPlanConstraint(queryModel).getPredicate(vTestPlanUUIDs, queryParamList, searchQuery, false,includeArchived);

            if (testPlanPredicate != null)
            {
                searchPredicate = searchPredicate._and(testPlanPredicate);
            }
         
        }
        
        // 7. Test Phases
        if (testPhases != null && testPhases.length > 0) {
            int length = testPhases.length;
            ArrayList<UUID>testPhasesList = new ArrayList<UUID>();
            
            IRepositoryItemService rSvc = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
            IProjectArea projectArea = (IProjectArea) rSvc.fetchItem(projectAreaHandle, null);
            IPredicate testPhaseNullPred = null;
            boolean isExculde = false;
            // The tokens "Unassigned", "currentIteration" and "exclude" are matched
            // case-insensitively. Anything else must parse as a UUID, or UUID.valueOf fails.
            // Repeating "Unassigned" just rebuilds the same null predicate.
            for (int i = 0; i<length; i++) {
                String testPhase = testPhases[i];
                if (testPhase.equalsIgnoreCase("Unassigned")) {
                    testPhaseNullPred = queryModel.phase().iteration()._isNull();
                } 
                else if (testPhase.equalsIgnoreCase("currentIteration")) {
                    List<UUID> currentIterationIds = getAllTimeLinesCurrentIterationIds(projectArea, rSvc);
                    testPhasesList.addAll(currentIterationIds);
                }
                else if (testPhase.equalsIgnoreCase("exclude")) {
                    isExculde = true;
                }
                else {
                    testPhasesList.add(UUID.valueOf(testPhases[i]));
                }
            }
            IPredicate testPhasePred = null;
            if (testPhasesList.size() >0) {
                testPhasePred = CommonUtils.getBoundInListUUIDPredicate(queryModel.phase().iteration().itemId(), testPhasesList.toArray(new UUID[testPhasesList.size()]), queryParamList, searchQuery);
            }
            
            // With both specific phases and "Unassigned" present, the result is OR'ed: in the
            // listed iterations or with no iteration.
            if (testPhaseNullPred != null && testPhasePred != null) {
                testPhasePred= testPhasePred._or(testPhaseNullPred);
            }
            else if (testPhasePred == null) {
                testPhasePred = testPhaseNullPred;
            }
            
            // Negates the phase filter. If "exclude" is the only token, testPhasePred is still
            // null here and _not() is called on null. A plain negation would also drop results
            // with no iteration, so unless "Unassigned" was itself excluded, those results are
            // added back.
            if (isExculde) {
                testPhasePred = testPhasePred._not();
                if (testPhaseNullPred == null) {
                    testPhasePred = testPhasePred._or(queryModel.phase().iteration()._isNull());
                }

            }
            
            
            if (testPhasePred != null) {
                searchPredicate = searchPredicate._and(testPhasePred);
            }
        }
        
        //8. Channels
        if (channelIds != null && channelIds.length > 0) {
            ArrayList<UUID> channelIdList = new ArrayList<UUID>();
            
            boolean includeNoUnassignedChannel = false;
            
            for (String channelId : channelIds) {
                // "-1" asks for results with no channels at all. If it is the only id, the in-list
                // is built from an empty array and OR'ed with the empty-channels check.
                if (channelId.equals("-1")) {
                   includeNoUnassignedChannel = true;
                }
                else {
                    channelIdList.add(UUID.valueOf(channelId));
                }
            }
            IPredicate channelPred =  CommonUtils.getBoundInListUUIDPredicate(queryModel.channels().itemId(), channelIdList.toArray(new UUID[channelIdList.size()]), queryParamList, searchQuery);
            if (includeNoUnassignedChannel) {
                channelPred = channelPred._or(queryModel.channels()._isEmpty());
            }
            searchPredicate = searchPredicate._and(channelPred);
        }
        
        //9. Build Records
        if (buildRecordNameText != null) {
            IPredicate buildRecordPred = queryModel.buildRecord().name()._ignoreCaseLike(searchQuery.newStringArg(), '!');
            queryParamList.add("%" + CommonUtils.escapeSearchText(buildRecordNameText, '!') + "%");
            // When the text is the unassigned value, results with no build record also match.
            if (RestUtils.isUnassignedValue(buildRecordNameText, false)) {
                buildRecordPred= buildRecordPred._or(queryModel.buildRecord()._isNull());
            }
            // For "notContains", results with no build record are kept. The exception is when the
            // unassigned value was given, because the negation already covers that case.
            if (buildRecordNameComparator != null && buildRecordNameComparator.equals("notContains")) {
                buildRecordPred = buildRecordPred._not();
                if (!RestUtils.isUnassignedValue(buildRecordNameText, false)) {
                    buildRecordPred = buildRecordPred._or(queryModel.buildRecord()._isNull());
                }
            }
            searchPredicate = searchPredicate._and(buildRecordPred);
        }
        
        //10. Started
        if (startFrom != null) {
            // The start range runs from startFrom (inclusive) up to startTo (exclusive). Both are
            // epoch-millisecond longs.
            searchPredicate = searchPredicate._and(queryModel.startTime()._gtOrEq(searchQuery.newLongArg()));
            queryParamList.add(startFrom);
        }
        
        if (startTo != null) {
            searchPredicate = searchPredicate._and(queryModel.startTime()._lt(searchQuery.newLongArg()));
            queryParamList.add(startTo);
        }
        
        //11. Completed
        if (isCompleted != null) {
            // An endTime of 0 marks a result that has not completed. Completed means endTime > 0,
            // and the from/to bounds only apply then. For an incomplete result, completedFrom and
            // completedTo are ignored.
            if (isCompleted == true) {
                //get completed only
                searchPredicate = searchPredicate._and(queryModel.endTime()._gt(searchQuery.newLongArg()));
                queryParamList.add(0L);
                //look for any endTime in range
                if (completedFrom != null) {
                    searchPredicate = searchPredicate._and(queryModel.endTime()._gtOrEq(searchQuery.newLongArg()));
                    queryParamList.add(completedFrom);
                }
                
                if (completedTo != null) {
                    searchPredicate = searchPredicate._and(queryModel.endTime()._lt(searchQuery.newLongArg()));
                    queryParamList.add(completedTo);
                }
            }
            else {
                //get not completed
                searchPredicate = searchPredicate._and(queryModel.endTime()._eq(searchQuery.newLongArg()));
                queryParamList.add(0L);
            }
        }
        else {

            // With isCompleted unset, an upper bound alone would also match live results, whose
            // endTime is 0. The extra endTime > 0 keeps those out. A lower bound of 1 or more
            // already excludes them.
            if (completedFrom != null) {
                searchPredicate = searchPredicate._and(queryModel.endTime()._gtOrEq(searchQuery.newLongArg()));
                queryParamList.add(completedFrom);
            }
            
            if (completedTo != null) {
                searchPredicate = searchPredicate._and(queryModel.endTime()._lt(searchQuery.newLongArg()));
                queryParamList.add(completedTo);
                //only get completed (ie in range not live)
                searchPredicate = searchPredicate._and(queryModel.endTime()._gt(searchQuery.newLongArg()));
                queryParamList.add(0L);
            }
            
        }
        //12. Modified
        if (modifiedFrom != null) {
            searchPredicate = searchPredicate._and(queryModel.modified()._gtOrEq(searchQuery.newDateTimeArg()));
            // Modified bounds arrive as epoch milliseconds and are turned into Timestamps to fill
            // the date-time arguments.
            queryParamList.add(new Timestamp(modifiedFrom));
        }
        
        if (modifiedTo != null) {
            searchPredicate = searchPredicate._and(queryModel.modified()._lt(searchQuery.newDateTimeArg()));
            queryParamList.add(new Timestamp(modifiedTo));
        }
        
        //13. ModifiedBy

        if (modifiedBy != null)
        {
            searchPredicate = searchPredicate._and(queryModel.modifiedBy().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
            queryParamList.add("%" + CommonUtils.escapeSearchText(modifiedBy, '!') + "%");
        }
        //14. Weight
        if (weightComparatorType != null && weightComparatorValue > -1) {
            switch (NumericComparator.fromOperator(weightComparatorType)) {
            case EQUAL:
                searchPredicate = searchPredicate._and(queryModel.weight()._eq(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case GREATER_THAN:
                searchPredicate = searchPredicate._and(queryModel.weight()._gt(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case GREATER_THAN_OR_EQUAL:
                searchPredicate = searchPredicate._and(queryModel.weight()._gtOrEq(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case LESS_THAN:
                searchPredicate = searchPredicate._and(queryModel.weight()._lt(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;
            case LESS_THAN_OR_EQUAL:
                searchPredicate = searchPredicate._and(queryModel.weight()._ltOrEq(searchQuery.newIntegerArg()));
                queryParamList.add(weightComparatorValue);
                break;

            default:
                throw new TeamRepositoryException(com.ibm.rqm.planning.service.internal.rest.Messages
                    .getClientString("Planning_InvalidNumericComparator", new Object[] { weightComparatorType, "weightComparator" }));
            }
            
        }
        
        //15. Custom attributes
        if (customAttrParams != null) {
            // The extension models must be set before the predicate is appended, so the
            // custom-attribute terms are built against this query model. Any other model type gets
            // the models set but no custom-attribute predicate.
            customAttrParams.setExtensionQueryModels(queryModel.intExtensions(), queryModel.mediumStringExtensions(), queryModel.stringExtensions(), queryModel.timestampExtensions());
            
            if (queryModel instanceof BaseExecutionResultQueryModel.ExecutionResultQueryModel) { 
                searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams, getItemScope());
            } else if (queryModel instanceof BaseExecutionResultGroupQueryModel.ExecutionResultGroupQueryModel) {
                searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams, ItemScope.TESTSUITE_RESULT_LITERAL);
            }
        }
        
        return searchPredicate;
    }

    /**
     * Rejects a null result. Groups are fetched in pages of 1000, and all pages are collected, so
     * the array holds every group.
     */
    public IExecutionResultGroup[] findAllExecutionResultGroupByExecutionRecord(IExecutionResult er, 
        boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException
    {
        if (er != null)
        {
            IItemQueryPage page = ((IQueryService)getService(IQueryService.class)).queryItems(
                ergQueryFactory.createAllExecResultGroupQueryByExecutionRecord(includeArchived),
                new Object[] { er, projectArea }, 1000);

            List<IItem> results = getAllItemsForPages(page);
            
            return results.toArray(new IExecutionResultGroup[results.size()]);
        }
        else
        {
            throw new IllegalArgumentException("Execution Result must not be null");
        }
    }
    
    @Override
    public boolean isLocked(IExecutionResult er,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        // The result's own lock is checked first, which skips the group query. Archived groups
        // still count as parents.
        if (er.isLocked()) {
            return true;
        }
        
        IExecutionResultGroup[] parent = findAllExecutionResultGroupByExecutionRecord(er, true, projectArea);
        
        if (parent.length == 0) {
            //parentless er we don't care
            return false;
        } else if (parent.length == 1) {
            return parent[0].isLocked();
        }
        
        //multiple parents: locked if any of them is locked
        log.warn(com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("ExecutionResultRestService.40"));
        for (IExecutionResultGroup erg:parent) {
            if (erg.isLocked()) {
               return true;
            }
        }
        
        //by this time we should have checked all parents and they and the result are unlocked
        //so we will say the result is not locked.
        return false;
    }

    @Override
    public boolean isUnlockable(IExecutionResult er,
            IProjectAreaHandle projectArea) throws TeamRepositoryException {
        
        // This depends only on the parent groups and ignores the result's own lock flag. The
        // result is unlockable unless some parent is locked.
        IExecutionResultGroup[] parent = findAllExecutionResultGroupByExecutionRecord(er, true, projectArea);
        
        if (parent.length == 0) {
            //parentless er we don't care
            return true;
        } else if (parent.length == 1) {
            return !parent[0].isLocked();
        }
        
        //multiple parents: not unlockable if any of them is locked
        log.warn(com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("ExecutionResultRestService.40"));
        for (IExecutionResultGroup erg:parent) {
            if (erg.isLocked()) {
               return false;
            }
        }
        
        //by this time we should have checked all parents and they are unlocked
        //so we will say the result is unlockable.
        return true;
    }
    /**
     * Counts the non-archived results of the script in the project area whose step-result update
     * status is 1. Any count above zero means a merge is pending.
     */
    public boolean isStepMergePendingForScript(UUID versionedScriptItemId,  UUID projectAreaItemId) throws TeamRepositoryException {

        //count the execution results of the script whose step merge is pending
        List<Object> queryParamList = new ArrayList<Object>();
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        IDataQuery query = (IDataQuery) IDataQuery.FACTORY .newInstance(queryModel);
        query.select(query.count(queryModel.itemId()));
        
        IPredicate predicate = queryModel.vScript().itemId()._eq(query.newUUIDArg());
        queryParamList.add(versionedScriptItemId);
        predicate = predicate._and(queryModel.processArea().projectArea().itemId()._eq(query.newUUIDArg()));
        queryParamList.add(projectAreaItemId);
        predicate = predicate._and(queryModel.stepResultsUpdateStatus()._eq(query.newEnumArg()));
        queryParamList.add(Integer.valueOf(1));
        predicate = predicate._and(queryModel.archived()._eq(query.newBooleanArg()));
        queryParamList.add(false);
        
        query.filter(predicate);
        IQueryService qsvc = (IQueryService) this.getService(IQueryService.class);
        // A count query returns one row, so a page size of 1 is enough. An empty page is treated
        // as a count of zero.
        IDataQueryPage page = qsvc.queryData(query, queryParamList.toArray(new Object[queryParamList.size()]), 1);
        
        if (page.getResultSize() > 0) {
            IDataRow  row = page.getRow(0);
            int count = row.getInt(0);
            if (count > 0) {
                return true;
            }
            else
                return false;

        } else
            return false;
    }
    
    public boolean isStepMergePendingForScriptId(String id,  UUID projectAreaItemId) throws TeamRepositoryException {
        IManualExecutionScriptRestService.ParamsGetExecutionScripts params = new IManualExecutionScriptRestService.ParamsGetExecutionScripts();
        params.projectAreaItemId = projectAreaItemId.getUuidValue();
        params.id = id;
        IManualExecutionScriptRestService service = (IManualExecutionScriptRestService) this.getService(IManualExecutionScriptRestService.class);
        IVersionedExecutionScript[] scripts= service.getExecutionScripts(params);

        // When the id matches no script or more than one, the answer is false rather than an
        // error.
        if (scripts != null && scripts.length == 1) {
            return isStepMergePendingForScript(scripts[0].getItemId(), projectAreaItemId);
        } else
            return false;
    }
    

}
