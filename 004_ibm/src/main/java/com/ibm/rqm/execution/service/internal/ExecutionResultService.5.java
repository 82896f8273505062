package com.ibm.rqm.execution.service.internal;
import com.ibm.rqm.common.service.rest.MutableBool;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.model.StepResultUpdateStatus;
import com.ibm.rqm.execution.common.model.query.BaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.query.BaseTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IPredicate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * <code>ExecutionResultService</code> is used to implement all the services related to Execution Result.
 * 
 */
public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, ICategorizedService,
		ICustomAttributeService, IIdGeneratorService, ExecutionFrameworkConstants, IStreamCreationParticipant {

	// Builds the search predicate for execution results from the given filter parameters,
	// binding each argument into queryParamList in the order of the predicate's arguments.
	private IPredicate getExecutionResultSearchPredicate(final IQuery searchQuery, final ArrayList<Object> queryParamList,
			final IProjectAreaHandle projectAreaHandle, final IProcessAreaHandle[] teamAreas, final boolean includeArchived,
			final boolean isArchived, final boolean isPurged, final int id, final String name, final UUID[] owners,
			final UUID[] originators, final String[] testedBy, final String[] categories, final String[] parentArtifactCategories,
			final String[] stateIds, final String testCaseName, final UUID[] vTestCaseUUIDs, final String testScriptName,
			boolean isForNoneScript, String[] vScriptUUIDs, final String testPlanName, final String[] vTestPlanUUIDs,
			final boolean includeUnassignedTestPlan, final String[] testPhases, final String buildRecordNameText,
			final String buildRecordNameComparator, final String configurationNameText, final String configurationNameComparator,
			final Long startFrom, final Long startTo, final String isCurrent, final Boolean isCompleted, final Long completedFrom,
			final Long completedTo, final Long modifiedFrom, final Long modifiedTo, final String modifiedBy,
			final String[] documentStateIds, final String weightComparator, final int weightValue,
			final ParamsCustomAttributes customAttrParams, final String[] channelIds,
			final UUID terItemId, final String[] testCaseAtExecutionDocumentStateIds,
			final String[] testPlanAtExecutionDocumentStateIds, final String[] testScriptAtExecutionDocumentStateIds,
			final String approval, final String locked, final String defects, final String reqTCLink, final String testItems,
			final String hostNameText, final String hostNameComparator, final String rollupResult,
			final int scriptStepCountValue, final String scriptStepCountComparator, final int scriptStepCountPassedValue,
			final String scriptStepCountPassedComparator, final int scriptStepCountFailedValue,
			final String scriptStepCountFailedComparator, final int scriptStepCountBlockedValue,
			final String scriptStepCountBlockedComparator, final int scriptStepCountInconclusiveValue,
			final String scriptStepCountInconclusiveComparator, final int scriptStepCountDeferredValue,
			final String scriptStepCountDeferredComparator, final int scriptStepCountSkippedValue,
			final String scriptStepCountSkippedComparator, final int scriptStepCountPermFailedValue,
			final String scriptStepCountPermFailedComparator, final int scriptStepCountAttemptedValue,
			final String scriptStepCountAttemptedComparator, Integer[] stepsStatus, final String currentForBuild,
			final String[] copiedRoot, final String[] copiedFrom, final MutableBool requiresDistinct) throws TeamRepositoryException {

		// Every predicate here consumes its bound arguments in the order they are created, so each
		// newXxxArg() call must be followed by adding exactly one value to queryParamList, in the
		// same order. Reordering a filter block or dropping an add shifts every later parameter
		// onto the wrong argument.
		BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IPredicate searchPredicate = getExecutionResultCommonPredicate(searchQuery, queryParamList, queryModel, projectAreaHandle,
				teamAreas, includeArchived, isArchived, isPurged, id, name, owners, originators, testPlanName, vTestPlanUUIDs,
				includeUnassignedTestPlan, testPhases, buildRecordNameText, buildRecordNameComparator, startFrom, startTo,
				isCompleted, completedFrom, completedTo, modifiedFrom, modifiedTo, modifiedBy, weightComparator, weightValue,
				customAttrParams, channelIds, currentForBuild);

		// 2. Process 'testedBy'
		if (testedBy != null) {
			IPredicate appendTestedByPred = null;
			List<UUID> testedByIdList = new ArrayList<UUID>();
			for (String testerByUuid : testedBy) {
				// An unassigned entry adds an "is empty" test that is ORed with the id list, so a
				// request for unassigned plus two users returns results matching any of the three.
				if (RestUtils.isUnassignedValue(testerByUuid, true)) {
					IPredicate emptyPredicate = queryModel.testedBy()._isEmpty();
					appendTestedByPred = (appendTestedByPred == null) ? emptyPredicate : appendTestedByPred._or(emptyPredicate);
				} else if (testerByUuid.equalsIgnoreCase("_vjrTcMKqEeCaV-WrJug03Q")) {
					// This fixed identifier matches case-insensitively and is replaced by the item
					// id of the caller, so the filter follows whoever runs the query rather than a
					// stored user.
					testedByIdList.add(getAuthenticatedContributor().getItemId());
				} else {
					// Any other entry must parse as a UUID; a malformed value fails here instead
					// of being skipped.
					testedByIdList.add(UUID.valueOf(testerByUuid));
				}
			}

			if (testedByIdList.size() > 0) {
				IPredicate testedByPred = CommonUtils.getBoundInListUUIDPredicate(queryModel.testedBy().itemId(),
						testedByIdList.toArray(new UUID[testedByIdList.size()]), queryParamList, searchQuery);
				appendTestedByPred = (appendTestedByPred == null) ? testedByPred : appendTestedByPred._or(testedByPred);
			}
			if (appendTestedByPred != null) {
				searchPredicate = searchPredicate._and(appendTestedByPred);
				// Matching several testers through the testedBy collection can return the same
				// result more than once, so the caller is told to make the query distinct. A
				// single id, or only the unassigned value, leaves the flag untouched.
				if (testedByIdList.size() > 1) /* More than one user given */{
					requiresDistinct.setValue(true);
				}
			}
		}

		// 3. Categorized
		if (categories != null) {
			searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList, queryModel,
					queryModel.collections(), IColumnMappingService.ArtifactType.EXECUTIONRESULT, categories);
		}
		if (parentArtifactCategories != null) {
			List<String> caseCategories = new ArrayList<String>();
			List<String> tcerCategories = new ArrayList<String>();
			for (String category : parentArtifactCategories) {
				String parentScope = ""; //$NON-NLS-1$
				String catValue = category;
				// An entry of the form "scope|value" is split at the first bar. For example,
				// "X|Smoke" gives the scope "X" and the value "Smoke". Only the execution record
				// scope name routes to tcerCategories. An entry with no bar, or with any other
				// scope, is treated as a test case category.
				int scopeIndex = category.indexOf("|"); //$NON-NLS-1$
				if (scopeIndex > -1) {
					parentScope = category.substring(0, scopeIndex);
					catValue = category.substring(scopeIndex + 1);
				}
				if (IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD.ccName().equals(parentScope)) {
					tcerCategories.add(catValue);
				} else {
					caseCategories.add(catValue);
				}
			}
			// Categories attached to Test Cases
			if (caseCategories.size() > 0) {
				BaseTestCaseQueryModel.TestCaseQueryModel testCaseQueryModel = queryModel.testCase().testCase();
				searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList,
						testCaseQueryModel, testCaseQueryModel.collections(), IColumnMappingService.ArtifactType.TESTCASE,
						caseCategories.toArray(new String[caseCategories.size()]));
			}
			// Categories attached to Test Case Execution Records
			if (tcerCategories.size() > 0) {
				BaseExecutionRecordQueryModel.ExecutionRecordQueryModel tcerQueryModel = queryModel.executionRecord();
				searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList,
						tcerQueryModel, tcerQueryModel.collections(), IColumnMappingService.ArtifactType.TESTCASEEXECUTIONECORD,
						tcerCategories.toArray(new String[tcerCategories.size()]));
			}
		}

		// 4. dcterms:state
		if (stateIds != null) {
			IPredicate inListPredicate = CommonUtils.getBoundInListStringPredicate(queryModel.state().id(), stateIds,
					queryParamList, searchQuery);

			searchPredicate = searchPredicate._and(inListPredicate);
		}
		// Process workflow State (also known as Document State)
		if ((documentStateIds != null) && (documentStateIds.length > 0)) {
			// The first id seeds the OR chain and the loop starts at 1, so each id binds exactly
			// one string argument, in array order.
			IPredicate documentStatePredicate = queryModel.workflowState()._eq(searchQuery.newStringArg());
			queryParamList.add(documentStateIds[0]);
			for (int i = 1; i < documentStateIds.length; i++) {
				documentStatePredicate = documentStatePredicate
						._or(queryModel.workflowState()._eq(searchQuery.newStringArg()));
				queryParamList.add(documentStateIds[i]);
			}
			searchPredicate = searchPredicate._and(documentStatePredicate);
		}

		// 5. Locked
		if (locked != null) {
			IBooleanField lockedField = queryModel.locked();
			// Any value other than "locked", compared case-insensitively, including an empty
			// string, filters for unlocked results.
			IPredicate lockedPredicate = locked.equalsIgnoreCase("locked") ? lockedField._isTrue() : lockedField._isFalse(); //$NON-NLS-1$

			searchPredicate = searchPredicate._and(lockedPredicate);
		}

		// Search for test case name
		if (testCaseName != null) {
			IPredicate testCaseNamePredicate = queryModel.testCase().testCase().name()
					._ignoreCaseLike(searchQuery.newStringArg(), '!');
			searchPredicate = searchPredicate._and(testCaseNamePredicate);
			// The name is escaped with '!' as the escape character, matching the escape passed to
			// _ignoreCaseLike, so user % and _ are matched literally inside the surrounding
			// contains-wildcards.
			queryParamList.add("%" + CommonUtils.escapeSearchText(testCaseName, '!') + "%");
		}
		// 6. Search for test case
		if ((vTestCaseUUIDs != null) && (vTestCaseUUIDs.length > 0)) {
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.testCase().itemId(), vTestCaseUUIDs,
					queryParamList, searchQuery);
			searchPredicate = searchPredicate._and(inListPredicate);
		}

		// Search for test script name
		if ((testScriptName != null) && (testScriptName.trim().length() > 0)) {
			// The literal "Unassigned" is not searched as a name. It only sets isForNoneScript,
			// which has an effect only when vScriptUUIDs is also non-empty.
			if (testScriptName.equalsIgnoreCase("Unassigned")) {
				isForNoneScript = true;
			} else {
				IPredicate testScriptNamePredicate = queryModel.vScript().executionScript().name()
						._ignoreCaseLike(searchQuery.newStringArg());
				searchPredicate = searchPredicate._and(testScriptNamePredicate);
				// Unlike the test case name filter, this pattern is not escaped, so % and _ typed
				// by the user act as wildcards.
				queryParamList.add("%" + testScriptName + "%");
			}
		}

		// 7. Search for virtual bindings execution scripts
		if ((vScriptUUIDs != null) && (vScriptUUIDs.length > 0)) {
			// Also match results without a script when the unassigned script was requested
			if (isForNoneScript) {
				// The array is copied into a new list, so the caller's array is never modified.
				// The "Unassigned" marker is appended so the script constraint also admits results
				// without a script.
				List<String> tempList = new ArrayList<String>(Arrays.asList(vScriptUUIDs));

				tempList.add("Unassigned");
				vScriptUUIDs = tempList.toArray(new String[tempList.size()]);
			}

			IPredicate scriptUUIDPred = getInListTestScriptConstraint().getPredicate(vScriptUUIDs, queryParamList, searchQuery,
					false, includeArchived);

			if (scriptUUIDPred != null) {
				searchPredicate = searchPredicate._and(scriptUUIDPred);
			}
		}

		// 10. Searching for stepresults update status
		if (RestUtils.isParameterSet(stepsStatus)) {
			IPredicate stepStatusPredicate = null;
			for (Integer status : stepsStatus) {
				if (stepStatusPredicate == null) {
					// Each status code is converted through StepResultUpdateStatus.get and bound
					// as an enum argument, one per entry, and the entries are ORed together.
					stepStatusPredicate = queryModel.stepResultsUpdateStatus()._eq(searchQuery.newEnumArg());
					queryParamList.add(StepResultUpdateStatus.get(status.intValue()));
				} else {
					stepStatusPredicate = stepStatusPredicate
							._or(queryModel.stepResultsUpdateStatus()._eq(searchQuery.newEnumArg()));
					queryParamList.add(StepResultUpdateStatus.get(status.intValue()));
				}
			}
			// The null check covers an empty stepsStatus that still counts as set; in that case no
			// clause is added.
			if (stepStatusPredicate != null) {
				searchPredicate = searchPredicate._and(stepStatusPredicate);
			}
		}

		// 11. custom attributes
		if (customAttrParams != null) {
			// Custom attribute filtering is applied to the linked test case's extensions, not to
			// the result's own, which is why the scope is TEST_CASE_LITERAL.
			customAttrParams.setExtensionQueryModels(queryModel.testCase().testCase().intExtensions(),
					queryModel.testCase().testCase().mediumStringExtensions(),
					queryModel.testCase().testCase().stringExtensions(), queryModel.testCase().testCase().timestampExtensions());
			searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams,
					ItemScope.TEST_CASE_LITERAL);
		}

		/**
		 * Process configurationName parameter: an unassigned value filters for results without a configuration;
		 * otherwise the comparator is one of 'equalto', 'like' or contains (default), and 'notContains' negates
		 * the match.
		 */
		if (RestUtils.isParameterSet(configurationNameText)) {
			IPredicate configurationPredicate = null;
			if (RestUtils.isUnassignedValue(configurationNameText, false)) {
				configurationPredicate = queryModel.configuration()._isNull();
			} else if ((configurationNameComparator != null) && (configurationNameComparator.equals("equalto"))) {
				// Both the column and the bound value are upper-cased. Locale.ROOT keeps the
				// conversion independent of the server's default locale.
				configurationPredicate = queryModel.configuration().name()._upper()._eq(searchQuery.newStringArg());
				queryParamList.add(configurationNameText.toUpperCase(Locale.ROOT));
			} else if ((configurationNameComparator != null) && (configurationNameComparator.equals("like"))) {
				configurationPredicate = queryModel.configuration().name()._like(searchQuery.newStringArg());
				queryParamList.add(replaceWildCardCharacter(configurationNameText));
			} else {
				configurationPredicate = queryModel.configuration().name()
						._ignoreCaseLike(searchQuery.newStringArg(), '!');
				queryParamList
						.add("%" + CommonUtils.escapeSearchText(configurationNameText, '!') + "%");
			}

			// "notContains" negates whichever predicate was built. Because it is not "equalto" or
			// "like", that predicate is the contains match. Results with no configuration are then
			// added back, since a negated name test would not match a null configuration. For the
			// unassigned value the negation alone gives "has a configuration".
			if ((configurationNameComparator != null) && (configurationNameComparator.equals("notContains"))) {
				configurationPredicate = configurationPredicate._not();

				// This adds no bound argument, so the parameter order is unaffected.
				if (!RestUtils.isUnassignedValue(configurationNameText, false)) {
					configurationPredicate = configurationPredicate._or(queryModel.configuration()._isNull());
				}
			}
			searchPredicate = searchPredicate._and(configurationPredicate);
		}

		/**
		 * Process paramter terId 'terId' filters results based on a specific TestCaseExecutionRecord id
		 */
		if (terItemId != null) {
			searchPredicate = searchPredicate
					._and(queryModel.executionRecord().itemId()._eq(searchQuery.newUUIDArg()));
			queryParamList.add(terItemId);
		}

		/**
		 * 12. Process testCaseAtExecutionDocumentStatusId parameter
		 */
		if ((testCaseAtExecutionDocumentStateIds != null) && (testCaseAtExecutionDocumentStateIds.length > 0)) {
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(
					queryModel.historicalTestCase().workflowStateId(),
					testCaseAtExecutionDocumentStateIds, queryParamList, searchQuery);
			searchPredicate = searchPredicate._and(statePredicate);
		}

		/**
		 * 13. Process testPlanAtExecutionDocumentStatusId parameter
		 */
		if ((testPlanAtExecutionDocumentStateIds != null) && (testPlanAtExecutionDocumentStateIds.length > 0)) {
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(
					queryModel.historicalTestPlan().workflowStateId(), testPlanAtExecutionDocumentStateIds, queryParamList,
					searchQuery);
			searchPredicate = searchPredicate._and(statePredicate);
		}

		/**
		 * 13. Process testScriptAtExecutionDocumentStatusId parameter
		 */
		if ((testScriptAtExecutionDocumentStateIds != null) && (testScriptAtExecutionDocumentStateIds.length > 0)) {
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(
					queryModel.historicalTestScript().workflowStateId(), testScriptAtExecutionDocumentStateIds, queryParamList,
					searchQuery);
			searchPredicate = searchPredicate._and(statePredicate);
		}

		// Only "mypendings", compared case-insensitively, has any effect. Any other approval value
		// is ignored.
		if ((approval != null) && approval.equalsIgnoreCase("mypendings")) {
			List<IItemHandle> referencedPlans = getMyPendingApprovalLinkedItems(IExecutionResult.ITEM_TYPE, projectAreaHandle);
			// When the caller has nothing pending, the method returns a predicate that no stored
			// item satisfies and skips every later filter. The parameters already added stay in
			// queryParamList.
			if (referencedPlans.isEmpty()) {
				// no approval, then nothing can match
				return queryModel.itemId()._isNull();
			} else {
				IPredicate myPendings = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), referencedPlans,
						queryParamList, searchQuery);
				searchPredicate = searchPredicate._and(myPendings);
			}
		}
		/**
		 * 14. Support for the current parameter - 'isCurrent'
		 */
		if ((isCurrent != null)) {
			// A result is current when its execution record's currentResult points back at this
			// result. Only "Current" and "NotCurrent" are accepted, and any other value throws.
			IPredicate currentPredicate = ((BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) queryModel.executionRecord()
					._target(BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT))
					.currentResult().itemId()._eq(queryModel.itemId());

			if (isCurrent.equals("NotCurrent")) {
				currentPredicate = currentPredicate._not();

			} else if (!isCurrent.equals("Current")) {
				throw new IllegalArgumentException("value for isCurrent must be Current or NotCurrent");
			}
			searchPredicate = searchPredicate._and(currentPredicate);
		}

		/**
		 * 15. rollup@rqm:rollupResult
		 */
		if ((rollupResult != null)) {

			// The boolean argument is created once, so exactly one true or false is added in each
			// accepted branch. "LastRollup" additionally requires the record's lastRollupResult to
			// be this result. Any other value throws before the predicate is used.
			IPredicate rollupPredicate = queryModel.rollupResult()._eq(searchQuery.newBooleanArg());
			if (rollupResult.equals("LastRollup")) {
				queryParamList.add(true);
				rollupPredicate = rollupPredicate._and(((BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel) queryModel.executionRecord()
						._target(BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT))
						.lastRollupResult().itemId()._eq(queryModel.itemId()));
			} else if (rollupResult.equals("Rollup")) {
				queryParamList.add(true);
			} else if (rollupResult.equals("NoRollup")) {
				queryParamList.add(false);
			} else {
				throw new IllegalArgumentException("value for rollupResult must be Rollup or LatestRollup");
			}
			searchPredicate = searchPredicate._and(rollupPredicate);
		}
		// 17. links
		if (defects != null) {
			searchPredicate = createOSLCLinkPredicate(defects, queryModel, queryModel, searchPredicate,
					"com.ibm.rqm.execution.linktype.eresultrelatedtodefect", ITestArtifactCommon.EndpointType.TARGET);
		}
		if (reqTCLink != null) {
			// Requirement links are matched on the linked test case, with that test case as the
			// link source, while the defect and related-result links use the result itself as the
			// target.
			searchPredicate = createOSLCLinkPredicate(reqTCLink, queryModel.testCase(), queryModel.testCase(),
					searchPredicate, "com.ibm.rqm.planning.linktype.testcase.validatesRequirement", ITestArtifactCommon.EndpointType.SOURCE);
		}
		if (testItems != null) {
			searchPredicate = createOSLCLinkPredicate(testItems, queryModel, queryModel, searchPredicate,
					"com.ibm.rqm.execution.linktype.relatedtestresult", ITestArtifactCommon.EndpointType.TARGET);
		}

		if (RestUtils.isParameterSet(hostNameText)) {
			IPredicate hostPredicate = null;
			IPredicate legacyHostNamePredicate = null;
			// check what the comparator is
			if ((hostNameComparator != null) && (hostNameComparator.equals("equalto"))) {
				// Each comparator binds two values, one for executedOn and one for the legacy
				// machine field, always in that order. Together with the OR below, a result
				// matches if either field matches.
				hostPredicate = queryModel.executedOn().name()._upper()._eq(searchQuery.newStringArg());
				queryParamList.add(hostNameText.toUpperCase(Locale.ROOT));

				// Same comparison against the legacy machine field
				legacyHostNamePredicate = queryModel.machine()._upper()._eq(searchQuery.newStringArg());
				queryParamList.add(hostNameText.toUpperCase(Locale.ROOT));
			} else if ((hostNameComparator != null) && (hostNameComparator.equals("like"))) {
				hostPredicate = queryModel.executedOn().name()._like(searchQuery.newStringArg());
				queryParamList.add(replaceWildCardCharacter(hostNameText));

				// Same comparison against the legacy machine field
				legacyHostNamePredicate = queryModel.machine()._like(searchQuery.newStringArg());
				queryParamList.add(replaceWildCardCharacter(hostNameText));
			} else {
				hostPredicate = queryModel.executedOn().name()
						._ignoreCaseLike(searchQuery.newStringArg(), '!');
				queryParamList
						.add("%" + CommonUtils.escapeSearchText(hostNameText, '!') + "%");

				// Same comparison against the legacy machine field
				legacyHostNamePredicate = queryModel.machine()._ignoreCaseLike(searchQuery.newStringArg());
				queryParamList
						.add("%" + CommonUtils.escapeSearchText(hostNameText, '!') + "%");
			}
			// Both sides are negated before they are ORed, so "notContains" keeps a result when
			// either field lacks the text. A result whose fields are both null may not satisfy a
			// negated like test.
			if ((hostNameComparator != null) && (hostNameComparator.equals("notContains"))) {
				hostPredicate = hostPredicate._not();

				legacyHostNamePredicate = legacyHostNamePredicate._not();
			}

			// Match either the executed-on host or the legacy machine field
			hostPredicate = hostPredicate._or(legacyHostNamePredicate);
			searchPredicate = searchPredicate._and(hostPredicate);
		}

		// A negative value, such as the -1 used when the filter is unset, skips the filter even
		// when a comparator is given. Zero is a valid count. The last argument names the parameter
		// for addPredicateWithComparator.
		if ((scriptStepCountComparator != null) && (scriptStepCountValue > -1)) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList,
					queryModel.scriptStepCount(), scriptStepCountComparator, scriptStepCountValue, "scriptStepCountComparator"));
		}

		if ((scriptStepCountPassedComparator != null) && (scriptStepCountPassedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountPassed(),
							scriptStepCountPassedComparator, scriptStepCountPassedValue, "scriptStepCountPassedComparator"));
		}

		if ((scriptStepCountFailedComparator != null) && (scriptStepCountFailedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountFailed(),
							scriptStepCountFailedComparator, scriptStepCountFailedValue, "scriptStepCountFailedComparator"));
		}

		if ((scriptStepCountBlockedComparator != null) && (scriptStepCountBlockedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountBlocked(),
							scriptStepCountBlockedComparator, scriptStepCountBlockedValue, "scriptStepCountBlockedComparator"));
		}

		if ((scriptStepCountInconclusiveComparator != null) && (scriptStepCountInconclusiveValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountInconclusive(),
							scriptStepCountInconclusiveComparator, scriptStepCountInconclusiveValue,
							"scriptStepCountInconclusiveComparator"));
		}

		if ((scriptStepCountDeferredComparator != null) && (scriptStepCountDeferredValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountDeferred(),
							scriptStepCountDeferredComparator, scriptStepCountDeferredValue, "scriptStepCountDeferredComparator"));
		}

		if ((scriptStepCountSkippedComparator != null) && (scriptStepCountSkippedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountSkipped(),
							scriptStepCountSkippedComparator, scriptStepCountSkippedValue, "scriptStepCountSkippedComparator"));
		}

		if ((scriptStepCountPermFailedComparator != null) && (scriptStepCountPermFailedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountPermFailed(),
							scriptStepCountPermFailedComparator, scriptStepCountPermFailedValue, "scriptStepCountPermFailedComparator"));
		}

		if ((scriptStepCountAttemptedComparator != null) && (scriptStepCountAttemptedValue > -1)) {
			searchPredicate = searchPredicate
					._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.scriptStepCountAttempted(),
							scriptStepCountAttemptedComparator, scriptStepCountAttemptedValue, "scriptStepCountAttemptedComparator"));
		}

		if (copiedRoot != null) {
			// The constraint may return null, for example when it has nothing usable to match, and
			// then no clause is added.
			IPredicate copiedRootPredicate = getInListCopiedRootConstraint().getPredicate(copiedRoot, queryParamList, searchQuery,
					false, includeArchived);

			if (copiedRootPredicate != null) {
				searchPredicate = searchPredicate._and(copiedRootPredicate);
			}
		}

		if (copiedFrom != null) {
			IPredicate copiedFromPredicate = getInListCopiedFromConstraint().getPredicate(copiedFrom, queryParamList, searchQuery,
					false, includeArchived);

			if (copiedFromPredicate != null) {
				searchPredicate = searchPredicate._and(copiedFromPredicate);
			}
		}
		return searchPredicate;
	}

}
