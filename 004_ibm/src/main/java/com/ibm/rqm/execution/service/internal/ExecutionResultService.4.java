package com.ibm.rqm.execution.service.internal;

import com.ibm.rqm.common.service.rest.MutableBool;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.model.query.BaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import java.util.ArrayList;
import java.util.List;

/**
 * Query support for execution results. Builds the custom attribute extension lookups, the
 * free-text search predicate across related artifacts, and the filter predicate.
 */
public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, ICategorizedService,
        ICustomAttributeService, IIdGeneratorService, ExecutionFrameworkConstants, IStreamCreationParticipant {

    /**
     * Maps a custom attribute type value to the result's extension store. Values 0 and 7 share
     * string extensions. Value 1 uses medium strings, 2 uses ints and 3 uses timestamps. Any other
     * value returns null, which callers must handle.
     */
    public IStateExtensions getStateExtensionsQueryModel(CustomAttributeType type) {
        switch (type.getValue()) {
        case 0:
        case 7:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.stringExtensions();
        case 1:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.mediumStringExtensions();
        case 2:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.intExtensions();
        case 3:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.timestampExtensions();
        default:
            return null;
        }
    }

    /**
     * Scope value 0 resolves against the result's test case. Every other scope falls back to the
     * result's own extensions. Null is returned under the same type rules as
     * getStateExtensionsQueryModel.
     */
    public IStateExtensions getCrossArtifactStateExtensions(ItemScope itemScope, CustomAttributeType type) {
        switch (itemScope.getValue()) {
        case 0:
            return getTestCaseExtensions(type);
        default:
            return getStateExtensionsQueryModel(type);
        }
    }

    /**
     * Same type mapping as getStateExtensionsQueryModel, but reached through the result's test
     * case. Unknown types return null.
     */
    private IStateExtensions getTestCaseExtensions(CustomAttributeType type) {
        switch (type.getValue()) {
        case 0:
        case 7:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().stringExtensions();
        case 1:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().mediumStringExtensions();
        case 2:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().intExtensions();
        case 3:
            return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().timestampExtensions();
        default:
            return null;
        }
    }

    /**
     * Generates a text search predicate spanning several other artifacts for
     * execution results.
     */
    public IPredicate createTextPredicate(final IQuery query, final List<Object> queryParams, IProjectAreaHandle projectArea,
            IStringInputArg textArg, final String textFilter, Integer intVal, Float floatVal, Boolean boolVal)
            throws TeamRepositoryException {
        // The text predicate is one OR chain, so a result matches if any single field or related
        // artifact matches.
        BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
        // Every name match uses the shared textArg with '!' as the LIKE escape character.
        // textArg's value is expected to be in queryParams already. No value is added for it here.
        IPredicate textPredicate = queryModel.name()._ignoreCaseLike(textArg, '!');
        textPredicate = textPredicate._or(queryModel.phase().iteration().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.owner().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.owner().userId()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.modifiedBy().name()._ignoreCaseLike(textArg, '!'));
        textPredicate = textPredicate._or(queryModel.modifiedBy().userId()._ignoreCaseLike(textArg, '!'));
        try {
            // Search for results that have states with names that match
            List<IExecutionResultState> rStateList = ExecutionResultUtil.getResultStatesByDisplayName(textFilter,
                    (IExecutionResultStateService) getService(IExecutionResultStateService.class), projectArea);
            for (IExecutionResultState rState : rStateList) {
                // Each state match creates a new positional string argument, so its value must be
                // added to queryParams right after, in the same order. Adding a value out of step
                // would bind every later argument to the wrong value.
                IPredicate statePredicate = queryModel.state().id()
                        ._eq(query.newStringArg());
                queryParams.add(rState.getId());
                textPredicate = textPredicate._or(statePredicate);
            }
        } catch (TeamRepositoryException e) {
            // If something went wrong, skip the name search
        }
        // The workflow lookups below each add at most one argument. A lookup that returns null
        // adds nothing.
        IWorkflowService wSvc = (IWorkflowService) getService(IWorkflowService.class);

        // Search for results that have states with localized names that match
        String stateId = getStateKeyByLocalizedValuePart(projectArea, wSvc,IWorkflowService.WorkflowType.TESTCASERESULT, textFilter);
        if (stateId != null) {
            // Only added when a test case result workflow state's localized name matches the
            // filter. When nothing matches, no argument or parameter is added.
            IPredicate workflowStatePredicate = queryModel.workflowState()._eq(query.newStringArg());
            queryParams.add(stateId);
            textPredicate = textPredicate._or(workflowStatePredicate);
        }

        // Search for results whose test plans have states with localized
        // names that match
        String testPlanStateId = getStateKeyByLocalizedValuePart(projectArea,
                wSvc, IWorkflowService.WorkflowType.TESTPLAN, textFilter);
        if(testPlanStateId != null) {
        	// The argument is created inside the predicate before its value is added. This keeps
        	// the argument order and the queryParams order aligned.
        	textPredicate = textPredicate
        			._or(queryModel.historicalTestPlan().workflowStateId()._eq(query.newStringArg()));
        	queryParams.add(testPlanStateId);
        }

        // Search for results whose test cases have states with localized
        // names that match
        String testCaseStateId = getStateKeyByLocalizedValuePart(projectArea,
                wSvc, IWorkflowService.WorkflowType.TESTCASE, textFilter);
        if(testCaseStateId != null) {
        	// Same order rule as above: the argument is created first, then its value is added.
        	textPredicate = textPredicate
        			._or(queryModel.historicalTestCase().workflowStateId()._eq(query.newStringArg()));
        	queryParams.add(testCaseStateId);
        }

        // Search for results whose test scripts have states with localized
        // names that match
        String testScriptStateId = getStateKeyByLocalizedValuePart(projectArea,
                wSvc, IWorkflowService.WorkflowType.TESTSCRIPT, textFilter);
        if(testScriptStateId != null) {
        	// Same order rule as above: the argument is created first, then its value is added.
        	textPredicate = textPredicate
        			._or(queryModel.historicalTestScript().workflowStateId()._eq(query.newStringArg()));
        	queryParams.add(testScriptStateId);
        }

        // Search for results whose test cases have names that match
        IPredicate testCasePredicate = queryModel.testCase().testCase().name()
                ._ignoreCaseLike(textArg, '!');
        // Matches on test case names count only while the test case link is not archived.
        testCasePredicate = testCasePredicate._and(queryModel.testCase().archived()._isFalse());
        textPredicate = textPredicate._or(testCasePredicate);

        // Search for results whose test scripts have names that match
        IPredicate testScriptPredicate = queryModel.vScript().executionScript().name()
                ._ignoreCaseLike(textArg, '!');
        // Matches on script names count only when the execution script is not archived.
        testScriptPredicate = testScriptPredicate._and(queryModel.vScript().executionScript()
                .archived()._isFalse());
        textPredicate = textPredicate._or(testScriptPredicate);

        // Search for results whose test plans have names that match
        IPredicate testPlanPredicate = queryModel.vTestPlan().testPlan().name()
                ._ignoreCaseLike(textArg, '!');
        // Matches on test plan names count only when the versioned test plan link is not archived.
        testPlanPredicate = testPlanPredicate
                ._and(queryModel.vTestPlan().archived()._isFalse());
        textPredicate = textPredicate._or(testPlanPredicate);

        // Search for results whose build records have names that match
        IPredicate buildRecPredicate = queryModel.buildRecord().name()
                ._ignoreCaseLike(textArg, '!');
        // Archived build records do not contribute matches.
        buildRecPredicate = buildRecPredicate
                ._and(queryModel.buildRecord().archived()._isFalse());
        textPredicate = textPredicate._or(buildRecPredicate);

        // Search for results whose channels have names that match
        IPredicate channelPredicate = queryModel.channels().name()
                ._ignoreCaseLike(textArg, '!');
        // Deleted channels do not contribute matches.
        channelPredicate = channelPredicate
                ._and(queryModel.channels().deleted()._isFalse());
        textPredicate = textPredicate._or(channelPredicate);

        /*
         * if the configuration is null, match the execution record's
         * configuration instead
         */
        IPredicate configurationPredicate = queryModel.configuration().name()._ignoreCaseLike(textArg, '!')
                ._or(queryModel.configuration()._isNull()
                        ._and(queryModel.executionRecord().configuration()
                                .name()._ignoreCaseLike(textArg, '!')));
        textPredicate = textPredicate._or(configurationPredicate);

        IPredicate resultConfigPredicate = queryModel.configuration().name()
                ._ignoreCaseLike(textArg, '!');
        textPredicate = textPredicate._or(resultConfigPredicate);

        // Search categories/test suites for names that match
        IPredicate categoryPredicate = queryModel.collections()
                .name()
                ._ignoreCaseLike(textArg, '!');
        // A category matches only if both the category and its category type are unarchived.
        categoryPredicate = categoryPredicate
                ._and(queryModel.collections().archived()._isFalse());
        categoryPredicate = categoryPredicate
                ._and(queryModel.collections().categoryType().archived()._isFalse());
        textPredicate = textPredicate._or(categoryPredicate);

        // Search categories for test cases for names that match
        BaseTestCaseQueryModel.TestCaseQueryModel testcaseQueryModel = queryModel.testCase().testCase();
        // The same category rule as above, applied to the categories of the result's test case.
        IPredicate parentCategoryPredicate = testcaseQueryModel.collections()
                .name()
                ._ignoreCaseLike(textArg, '!');
        parentCategoryPredicate = parentCategoryPredicate._and(testcaseQueryModel.collections()
                .archived()._isFalse());
        parentCategoryPredicate = parentCategoryPredicate._and(testcaseQueryModel.collections()
                .categoryType().archived()._isFalse());
        textPredicate = textPredicate._or(parentCategoryPredicate);

        // Search categories for test execution records for names that match
        BaseExecutionRecordQueryModel.ExecutionRecordQueryModel tcerQueryModel = queryModel.executionRecord();
        // The same category rule as above, applied to the categories of the result's execution
        // record.
        IPredicate parentTcerCategoryPredicate = tcerQueryModel.collections()
                .name()
                ._ignoreCaseLike(textArg, '!');
        parentTcerCategoryPredicate = parentTcerCategoryPredicate._and(tcerQueryModel
                .collections().archived()._isFalse());
        parentTcerCategoryPredicate = parentTcerCategoryPredicate._and(tcerQueryModel
                .collections().categoryType().archived()._isFalse());
        textPredicate = textPredicate._or(parentTcerCategoryPredicate);

        // If there is an integer filter then use it here
        if (intVal != null) {
            // One integer argument backs both the id and weight comparisons, so only one value is
            // added to queryParams. For intVal 42, the result matches id = 42 or weight = 42.
            INumericInputArg numberArg = query.newIntegerArg();
            queryParams.add(intVal);
            textPredicate = textPredicate._or(queryModel.id()._eq(numberArg));
            textPredicate = textPredicate._or(queryModel.weight()._eq(numberArg));
        }

        // Add custom attribute based filtering
        textPredicate = appendCustomAttributeTextPredicate(query, queryParams, projectArea, textPredicate,
                textArg, textFilter, intVal, floatVal, boolVal);

        // Also matches results through comment text on defect links for which the result is the
        // target endpoint.
        textPredicate = textPredicate._or(createLinkCommentTextPredicate("com.ibm.rqm.execution.linktype.eresultrelatedtodefect",
                (BaseItemHandleQueryModel.ItemHandleQueryModel) queryModel, ITestArtifactCommon.EndpointType.TARGET, textArg));

        return textPredicate;
    }

    /**
     * Passes every filter straight through to getExecutionResultSearchPredicate in the same order.
     * Arguments and parameters are added to searchQuery and queryParamList there. requiresDistinct
     * may be set by that call.
     */
    @Override
    public IPredicate getExecutionResultFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList,
            IProjectAreaHandle projectAreaHandle, IProcessAreaHandle[] teamAreas, boolean includeArchived,
            boolean isArchived, boolean isPurged, int id, String name, UUID[] owners, UUID[] originators,
            String[] testedBy, String[] categories, String[] parentArtifactCategories, String[] stateIds,
            String testCaseName, UUID[] vTestCaseUUIDs, String testScriptName, boolean isForNoneScript,
            String[] vScriptUUIDs, String testPlanName, String[] vTestPlanUUIDs, boolean includeUnassignedTestPlan,
            String[] testPhases, String buildRecordNameText, String buildRecordNameComparator,
            String configurationNameText, String configurationNameComparator, Long startFrom, Long startTo,
            String isCurrent, Boolean isCompleted, Long completedFrom, Long completedTo, Long modifiedFrom,
            Long modifiedTo, String modifiedBy, String[] documentStateIds, String weightComparator, int weightValue,
            ParamsCustomAttributes customAttrParams, String[] channelIds, UUID terItemId,
            String[] testCaseAtExecutionDocumentStateIds, String[] testPlanAtExecutionDocumentStateIds,
            String[] testScriptAtExecutionDocumentStateIds, String approval, String locked, String defects,
            String reqTCLink, String testItems, String hostNameText, String hostNameComparator, String rollupResult,
            int scriptStepCountValue, String scriptStepCountComparator, int scriptStepCountPassedValue,
            String scriptStepCountPassedComparator, int scriptStepCountFailedValue,
            String scriptStepCountFailedComparator, int scriptStepCountBlockedValue,
            String scriptStepCountBlockedComparator, int scriptStepCountInconclusiveValue,
            String scriptStepCountInconclusiveComparator, int scriptStepCountDeferredValue,
            String scriptStepCountDeferredComparator, int scriptStepCountSkippedValue,
            String scriptStepCountSkippedComparator, int scriptStepCountPermFailedValue,
            String scriptStepCountPermFailedComparator, int scriptStepCountAttemptedValue,
            String scriptStepCountAttemptedComparator, Integer[] stepsStatus, String currentForBuild,
            String[] copiedRoot, String[] copiedFrom, MutableBool requiresDistinct) throws TeamRepositoryException {

        final IPredicate searchPredicate = getExecutionResultSearchPredicate(searchQuery, queryParamList,
                projectAreaHandle, teamAreas, includeArchived, isArchived, isPurged, id, name, owners, originators,
                testedBy, categories, parentArtifactCategories, stateIds, testCaseName, vTestCaseUUIDs,
                testScriptName, isForNoneScript, vScriptUUIDs, testPlanName, vTestPlanUUIDs,
                includeUnassignedTestPlan, testPhases, buildRecordNameText, buildRecordNameComparator,
                configurationNameText, configurationNameComparator, startFrom, startTo, isCurrent, isCompleted,
                completedFrom, completedTo, modifiedFrom, modifiedTo, modifiedBy, documentStateIds,
                weightComparator, weightValue, customAttrParams, channelIds, terItemId,
                testCaseAtExecutionDocumentStateIds, testPlanAtExecutionDocumentStateIds,
                testScriptAtExecutionDocumentStateIds, approval, locked, defects, reqTCLink, testItems,
                hostNameText, hostNameComparator, rollupResult, scriptStepCountValue, scriptStepCountComparator,
                scriptStepCountPassedValue, scriptStepCountPassedComparator, scriptStepCountFailedValue,
                scriptStepCountFailedComparator, scriptStepCountBlockedValue, scriptStepCountBlockedComparator,
                scriptStepCountInconclusiveValue, scriptStepCountInconclusiveComparator,
                scriptStepCountDeferredValue, scriptStepCountDeferredComparator, scriptStepCountSkippedValue,
                scriptStepCountSkippedComparator, scriptStepCountPermFailedValue,
                scriptStepCountPermFailedComparator, scriptStepCountAttemptedValue,
                scriptStepCountAttemptedComparator, stepsStatus, currentForBuild, copiedRoot, copiedFrom,
                requiresDistinct);
        return searchPredicate;
    }

}
