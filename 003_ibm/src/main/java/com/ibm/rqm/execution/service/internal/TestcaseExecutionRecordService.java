/*
 * Finds, saves, snapshots and searches test case execution records. Many finders follow one
 * pattern: a static builder creates an IItemQuery with argument placeholders, the finder runs it
 * with a positional parameter array, and the pages are read back through getAllItemsForPages or
 * getAllItemHandlesForPages. Searches go through getTestcaseExecutionRecordFilterPredicate, which
 * calls createIPredicate and then adds category, blocking-defect, OSLC-link and script-step
 * filters; every helper shares one query and one parameter list and appends each value right after
 * creating its placeholder. saveEWI is the write path used by assign, execute and
 * cloneEWIsForSnapshot: it assigns ids to new records, refuses to update snapshot clones, indexes
 * the saved record and emits a TRS event. Snapshot cloning passes a creationMap to the test case
 * and script snapshot services, which maps original item ids to their snapshot copies.
 */
package com.ibm.rqm.execution.service.internal;

import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.item.TransactionItemRepository;
import com.ibm.rqm.common.service.util.ChildrenQueryItems;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.IRQMLinkIndexService;
import com.ibm.rqm.common.service.util.LinkIndexUtil;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.execution.common.IExecutionElementResult;
import com.ibm.rqm.execution.common.IExecutionElementResultHandle;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.ExecutionResult;
import com.ibm.rqm.execution.common.model.TestcaseExecutionRecord;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel.ExecutionResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestcaseExecutionRecordService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.query.ExecutionWorkItemArtifact;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.execution.service.util.TestCaseExecutionRecordPurgeHandler;
import com.ibm.rqm.execution.service.util.TestCaseExecutionRecordRestoreHandler;
import com.ibm.rqm.history.common.service.IAuditEventService;
import com.ibm.rqm.history.common.service.ITrsEventService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.IPropertyEntry;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedExecutionScript;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.model.query.BaseTestCaseQueryModel;
import com.ibm.rqm.planning.common.model.query.BaseVersionedTestCaseQueryModel;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.IColumnMappingService.ArtifactType;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.IExecutionScriptService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestCaseService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactDuplicateNameOnSaveFilter;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.rqm.service.util.URLUtil;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkIndexService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.links.service.ILinkServiceLibrary;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.common.model.query.BaseItemHandleQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.INumericInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.workitem.common.model.IWorkItem;
import com.ibm.team.workitem.common.model.IWorkItemHandle;
import com.ibm.team.workitem.service.IWorkItemServer;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.ecore.EObject;

@SuppressWarnings("restriction")
public class TestcaseExecutionRecordService
		extends ExecutionRecordService
		implements ITestcaseExecutionRecordService, ICategorizedService, ICustomAttributeService, ExecutionFrameworkConstants {
	
	public static final String COMMUNITY_RISK_PREFIX = "communityRisk:"; //$NON-NLS-1$
	public static final String SYSTEM_RISK_PREFIX = "calculatedRisk:"; //$NON-NLS-1$
	
	/**
	 * Maps lower-case column keys to the query-model field each key reads; getQueryFieldMap hands
	 * out this same instance. Keys are lower-cased with Locale.ROOT, so the result does not depend
	 * on the server's default locale (for example Turkish dotted and dotless i).
	 */
	private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();
	/**
	 * Returned by getCategoryQueryFieldMap; no entries are put into it anywhere in this class.
	 */
	private static final HashMap<String, ICategorizedService.SortingCategoryFields> CATEGORY_QUERY_FIELD_MAP = new HashMap<String, ICategorizedService.SortingCategoryFields>();
	
	/**
	 * Several keys come from EMF feature names read through the package singletons rather than
	 * from literals, so a renamed model feature renames its key as well. Some fields sit on the
	 * record itself, others are reached through references such as currentResult, testCase,
	 * testPlan or vDefaultScript.
	 */
	private static HashMap<String, IField> initQueryFieldMap() {
		
		final HashMap<String, IField> queryFields = new HashMap<String, IField>();
		
		// Unlike every other entry in this map, this field is rooted at the versioned test case
		// query model, not at the record model.
		queryFields.put(PlanningPackage.eINSTANCE.getVersionedTestCase_Risk().getName().toLowerCase(Locale.ROOT), BaseVersionedTestCaseQueryModel.VersionedTestCaseQueryModel.ROOT.risk().calculatedRisk().riskLevel());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Weight().getName().toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.weight());
		queryFields.put(RepositoryPackage.eINSTANCE.getItem_Modified().getName().toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.modified());
		queryFields.put(RepositoryPackage.eINSTANCE.getItem_ModifiedBy().getName().toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.modifiedBy().name());
		// ownerUUIDs and originator sort and filter by the contributor's display name;
		// getCountField switches these two keys to the contributor item id when counting.
		queryFields.put("ownerUUIDs".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.owner().name()); //$NON-NLS-1$
		queryFields.put("originator".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.originator().name()); //$NON-NLS-1$
		// stateIds reads the state of the current result, while rollupStateIds on the next line
		// reads the last rollup result, so the two keys can report different states for the same
		// record.
		queryFields.put("stateIds".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().state().id()); //$NON-NLS-1$
		queryFields.put("rollupStateIds".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.lastRollupResult().state().id()); //$NON-NLS-1$
		// id and name are already lower case, so they are put without the toLowerCase call.
		queryFields.put("id", BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.id()); //$NON-NLS-1$
		queryFields.put(PlanningPackage.eINSTANCE.getTestPlan_TeamArea().getName().toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.processArea().name());
		queryFields.put("name", BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.name()); //$NON-NLS-1$
		// testCase().testCase() goes from the record's versioned test case to that item's testCase
		// reference, whose name is the one used here; testPlanName follows the same two-step path
		// for plans.
		queryFields.put("testCaseName".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.testCase().testCase().name()); //$NON-NLS-1$
		queryFields.put("testPlanName".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.testPlan().testPlan().name()); //$NON-NLS-1$
		queryFields.put("testPhases".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.phase().iteration().name()); //$NON-NLS-1$
		queryFields.put("defaultScriptName".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.vDefaultScript().executionScript().name()); //$NON-NLS-1$
		// resultModified and resultCompleted read the current result's modified time and endTime,
		// not the record's own modified time, which is under the modified key above.
		queryFields.put("resultModified".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().modified()); //$NON-NLS-1$
		queryFields.put("resultCompleted".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().endTime()); //$NON-NLS-1$
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Configuration().getName().toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.configuration().name());
		queryFields.put("priority".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.executionPriority()); //$NON-NLS-1$
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Estimate().getName().toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.estimate());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_TimeSpent().getName().toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.timeSpent());
		queryFields.put("passedPoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().pointsPassed()); //$NON-NLS-1$
		queryFields.put("failedPoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().pointsFailed()); //$NON-NLS-1$
		queryFields.put("blockedPoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().pointsBlocked()); //$NON-NLS-1$
		queryFields.put("inconclusivePoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().pointsInconclusive()); //$NON-NLS-1$
		queryFields.put("deferredPoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().pointsDeferred()); //$NON-NLS-1$
		queryFields.put("permFailedPoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().pointsPermFailed()); //$NON-NLS-1$
		queryFields.put("attemptedPoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().pointsAttempted()); //$NON-NLS-1$
		// totalPoints maps to the current result's weight, not to the record's weight, which is
		// under the weight key.
		queryFields.put("totalPoints".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().weight()); //$NON-NLS-1$
		queryFields.put("currentResultScript".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().vScript().executionScript().name()); //$NON-NLS-1$
		queryFields.put("buildRecordName".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().buildRecord().name()); //$NON-NLS-1$
		queryFields.put("rollupResult".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().rollupResult()); //$NON-NLS-1$
		
		// All scriptStepCount keys read counters of the current result; a record without a current
		// result has nothing to read here, which is why the total step count filter in
		// getTestcaseExecutionRecordFilterPredicate falls back to the default script's count.
		queryFields.put("scriptStepCount".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCount()); //$NON-NLS-1$
		queryFields.put("scriptStepCountPassed".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCountPassed()); //$NON-NLS-1$
		queryFields.put("scriptStepCountFailed".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCountFailed()); //$NON-NLS-1$
		queryFields.put("scriptStepCountBlocked".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCountBlocked()); //$NON-NLS-1$
		queryFields.put("scriptStepCountInconclusive".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCountInconclusive()); //$NON-NLS-1$
		queryFields.put("scriptStepCountDeferred".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCountDeferred()); //$NON-NLS-1$
		queryFields.put("scriptStepCountPermFailed".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCountPermFailed()); //$NON-NLS-1$
		queryFields.put("scriptStepCountAttempted".toLowerCase(Locale.ROOT), BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.currentResult().scriptStepCountAttempted()); //$NON-NLS-1$
		return queryFields;
	}
	
	/**
	 * Looks up the repository item service on every call; execute uses it to build its
	 * ProcessAreaRepository.
	 */
	private IRepositoryItemService getRepositoryItemService() {
	    return (IRepositoryItemService) getService(IRepositoryItemService.class);
	}
	
	/**
	 * Starts from the base class's count field and overrides it for four columns so counts are
	 * taken over item ids instead of display names: originator and ownerUUIDs count contributor
	 * ids, testPhases counts iteration ids, testPlanName counts test plan ids. Any other column
	 * keeps the base result. Example: "OwnerUUIDs" matches the second branch despite its case and
	 * yields owner().itemId().
	 */
	@Override
	public IField getCountField(String countColumn, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IField countField = super.getCountField(countColumn, projectArea);
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT;
		
		// Both sides are lower-cased with Locale.ROOT, so the match ignores case; a null
		// countColumn throws at this toLowerCase call.
		if (countColumn.toLowerCase(Locale.ROOT).equals("originator".toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
			countField = model.originator().itemId();
		} else if (countColumn.toLowerCase(Locale.ROOT).equals("ownerUUIDs".toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
			countField = model.owner().itemId();
		} else if (countColumn.toLowerCase(Locale.ROOT).equals("testPhases".toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
			countField = model.phase().iteration().itemId();
		} else if (countColumn.toLowerCase(Locale.ROOT).equals("testPlanName".toLowerCase(Locale.ROOT))) { //$NON-NLS-1$
			countField = model.testPlan().itemId();
		}
		
		return countField;
	}

	/**
	 * Holds the in-list constraints so that they are initialized lazily on first use.
	 */
	private static class HelperSingletons {
		
		/**
		 * Pairs the record's testPlan reference with its item id field; createIPredicate passes it
		 * the requested plan UUID strings, possibly including "Unassigned", together with the
		 * shared parameter list.
		 */
		private static ChildrenQueryItems inListTestPlanConstraint = new ChildrenQueryItems(
				TestcaseExecutionRecordQueryModel.ROOT.testPlan(),TestcaseExecutionRecordQueryModel.ROOT.testPlan().itemId());
		
		/**
		 * Same pairing for the record's default script reference, used by the script filter in
		 * createIPredicate.
		 */
		private static ChildrenQueryItems inListTestScriptConstraint = new ChildrenQueryItems(
				TestcaseExecutionRecordQueryModel.ROOT.vDefaultScript(),
				TestcaseExecutionRecordQueryModel.ROOT.vDefaultScript().itemId());

	}
	
	/**
	 * Overrides the base hooks so in-list filters on test plans and scripts target this record
	 * model's references.
	 */
	@Override
	protected ChildrenQueryItems getInListTestPlanConstraint() {
		return HelperSingletons.inListTestPlanConstraint;
	}
	
	@Override
	protected ChildrenQueryItems getInListTestScriptConstraint() {
		return HelperSingletons.inListTestScriptConstraint;
	}
	
	
	/**
	 * Query for records with a given owner in one project area. The project area placeholder is
	 * created first and the owner second, and the caller's array {projectArea, owner} follows that
	 * creation order even though the project area condition is ANDed last in the filter.
	 */
	private static IItemQuery createAllExecWorkItemQueryByOwner(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.owner()._eq(query.newItemHandleArg());
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));

		return query;
	}
	
	/**
	 * Same shape as the owner query, with an exact equality on name instead of the LIKE match
	 * createIPredicate uses; bound as {projectArea, name}.
	 */
	private static IItemQuery createAllExecWorkItemQueryByName(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.name()._eq(query.newStringArg());
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));

		return query;
	}
	
	/**
	 * Matches the record's integer id; bound as {projectArea, id}.
	 */
	private static IItemQuery createAllExecWorkItemQueryById(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.id()._eq(query.newIntegerArg());
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));

		return query;
	}
	
	/**
	 * Matches by external id. The three-argument appendExcludePredicate is used so that, when
	 * archived records are excluded, snapshot clones can still be let through.
	 */
	private static IItemQuery createAllExecWorkItemQueryByExternalId(boolean includeArchived, boolean includeCloneForSnapshot) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.externalId()._eq(query.newStringArg());
		
		query.filter(appendExcludePredicate(predicate, includeArchived, includeCloneForSnapshot)._and(projectAreaPredicate));

		return query;
	}
	
	/**
	 * Finds other records with the same external id in the project area: the NOT itemId condition
	 * drops the item whose UUID is given. Parameters bind as {projectArea, externalId,
	 * excludeItemId}, the order the placeholders are created.
	 */
	private IItemQuery createDuplicateExecWorkItemByExternalIdQuery_allConfigurations(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.externalId()._eq(query.newStringArg());
		
		//    	Assume that the uuid of the existing item is not null
		predicate = predicate._and(queryModel.itemId()._eq(query.newUUIDArg())._not());
		
		// Widens the search beyond the current configuration to every stream and baseline, so
		// duplicates in other configurations are found too.
		query.setQueryAgainstAllStreamsAndBaselines(true);
		// Here the project area condition is ANDed before the archive condition is appended, the
		// reverse of the other builders; the resulting conjunction is the same.
		query.filter(appendExcludePredicate(predicate._and(projectAreaPredicate), includeArchived));

		return query;
	}
	
	/**
	 * Matches the versioned test case handle; bound as {projectArea, testCase}.
	 */
	private static IItemQuery createAllExecWorkItemQueryByTestCase(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.testCase()._eq(query.newItemHandleArg());
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));

		return query;
	}
	
	/**
	 * Finds archived, not yet purged records of a test case whose modified time equals the given
	 * timestamp exactly. There is no includeArchived switch: archived is fixed to true. Parameters
	 * are {projectArea, testCase, modified}.
	 */
	private static IItemQuery createAllExecWorkItemQueryByTestCaseRestore() {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate predicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg())
			._and(queryModel.testCase()._eq(query.newItemHandleArg()))
			._and(queryModel.modified()._eq(query.newDateTimeArg()))
			._and(queryModel.archived()._isTrue())
			._and(queryModel.purged()._isFalse());
			
		query.filter(predicate);

		return query;
	}
	
	/**
	 * Matches both the versioned test case handle and that test case's revision number; parameters
	 * {projectArea, testCase, revision}.
	 */
	private static IItemQuery createAllExecWorkItemQueryByTestCaseRevision(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.testCase()._eq(query.newItemHandleArg())._and(queryModel.testCase().revision()._eq(query.newIntegerArg()));
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		
		return query;
	}

	/**
	 * Matches test case and owner together; parameters {projectArea, testCase, owner}.
	 */
	private static IItemQuery createAllExecWorkItemQueryByTestCaseAndOwner(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.testCase()._eq(query.newItemHandleArg())
			._and(queryModel.owner()._eq(query.newItemHandleArg()));
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		
		return query;
	}
	
	/**
	 * Finds records whose currentResult is the given result handle;
	 * findExecutionWorkitemsWithCurrentResult keeps only the first hit.
	 */
	private static IItemQuery createExecWorkItemQueryByCurrentResult(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.currentResult()._eq(query.newItemHandleArg());

		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		
		return query;
	}
	
	/**
	 * Matches the versioned test plan handle; parameters {projectArea, testPlan}.
	 */
	private static IItemQuery createAllExecWorkItemQueryByTestPlan(boolean includeArchived) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		IPredicate predicate = queryModel.testPlan()._eq(query.newItemHandleArg());
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));

		return query;
	}
	/**
	 * Unlike the other builders it appends each bound value to params as the matching placeholder
	 * is created, so the caller passes params straight to queryItems. Order: modified timestamp,
	 * project area, then notInConfig when it is given.
	 */
	private static IItemQuery createTestCasesExecutionRecordsByModifiedSinceQuery(IProjectAreaHandle projectArea, IConfiguration notInConfig, Date date, boolean includeArchived, List<Object> params) {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
		IPredicate modifiedPredicate = model.modified()._gtOrEq(query.newDateTimeArg());
		// The Date becomes a java.sql.Timestamp for the date-time placeholder; the test is
		// modified >= date, so an item modified exactly at date is included.
		params.add(new Timestamp(date.getTime()));
		IPredicate projectAreaPredicate = model.processArea().projectArea()._eq(query.newItemHandleArg());
		params.add(projectArea);
		
		IPredicate predicate = modifiedPredicate._and(projectAreaPredicate);
		
		// With a configuration given, records already in that configuration are dropped through
		// NOT _inConfiguration; with null, no configuration condition is added.
		if (notInConfig != null) {
			predicate = predicate._and(model._inConfiguration(query.newItemHandleArg())._not());
			params.add(notInConfig);
		}
		
		query.filter(appendExcludePredicate(predicate, includeArchived));

		
		return query;
	}
	/**
	 * A null owner is rejected with IllegalArgumentException before any query runs. The 1000 is
	 * the page size handed to queryItems; the pages are then read through getAllItemsForPages.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkItemsByOwner(IContributorHandle owner, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IItemQueryPage page = null;

		if (owner != null){
			page=getQueryService().queryItems(createAllExecWorkItemQueryByOwner(includeArchived), new Object[]{projectArea, owner}, 1000);
			List<IItem> results = getAllItemsForPages(page);
			return results.toArray(new ITestcaseExecutionRecord[results.size()]);
		}
		throw new IllegalArgumentException("Owner must not be null"); //$NON-NLS-1$
	}
	/**
	 * A null name is rejected with IllegalArgumentException; otherwise returns records whose name
	 * equals name exactly. doesAnotherArtifactExistWithThisName calls it with includeArchived
	 * false.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkItemsByName(String name, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IItemQueryPage page = null;

		if (name != null){
			page=getQueryService().queryItems(createAllExecWorkItemQueryByName(includeArchived), new Object[]{projectArea, name}, 1000);
			List<IItem> results = getAllItemsForPages(page);
			return results.toArray(new ITestcaseExecutionRecord[results.size()]);
		}
		throw new IllegalArgumentException("Owner must not be null"); //$NON-NLS-1$
	}
	/**
	 * Returns the one record with the given id, or null when none matches; the results != null
	 * check guards the list returned by getAllItemsForPages.
	 */
	public ITestcaseExecutionRecord findExecutionWorkitemWithId(int id, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
			
		Object[] parmValues = {projectArea, id };
		IItemQueryPage page=getQueryService().queryItems(createAllExecWorkItemQueryById(includeArchived), parmValues, 10);
		
		List<IItem> results = getAllItemsForPages(page);
		if ( results != null ) {
			// Two or more matches raise TeamRepositoryException instead of returning one of them.
			if ( results.size() > 1 ) {
				throw new TeamRepositoryException("More than one Testcase Execution Record found with id "+id);
			}else if (results.size() == 1) {
				return (ITestcaseExecutionRecord) results.get(0);
			}
		}

		return null;

	}

	/**
	 * Looks up the record for an exact combination of test case, plan, phase and configuration. A
	 * null plan, phase or configuration is not a wildcard: it adds an IS NULL condition for that
	 * field. Example: plan P, phase null, configuration C gives testCase = TC AND testPlan = P AND
	 * phase IS NULL AND configuration = C, with parameters [projectArea, TC, P, C]. A null test
	 * case returns null at once.
	 */
	public ITestcaseExecutionRecord findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(IVersionedTestCaseHandle testCase, IVersionedTestPlanHandle testPlan, ITestPhaseHandle testPhase, IItemHandle configurationH, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		if ( testCase == null ) {
			return null;
		}
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		List<Object> parmList = new ArrayList<Object>();
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		parmList.add(projectArea);
		IPredicate predicate = queryModel.testCase()._eq(query.newItemHandleArg());
		parmList.add(testCase);
		// Each value is appended right after its placeholder is created, so parmList stays in
		// placeholder order whichever branches run; the IS NULL branches create no placeholder and
		// add no value.
		if ( testPlan != null ) {
			predicate = predicate._and(queryModel.testPlan()._eq(query.newItemHandleArg()));
			parmList.add(testPlan);
		}else {
			predicate = predicate._and(queryModel.testPlan()._isNull());
		}
		if ( testPhase != null ) {
			predicate = predicate._and(queryModel.phase()._eq(query.newItemHandleArg()));
			parmList.add(testPhase);
		}else {
			predicate = predicate._and(queryModel.phase()._isNull());
		}
		if ( configurationH != null ) {
			predicate = predicate._and(queryModel.configuration()._eq(query.newItemHandleArg()));
			parmList.add(configurationH);
		}else {
			predicate = predicate._and(queryModel.configuration()._isNull());
		}
			
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));

		IItemQueryPage page = getQueryService().queryItems(query, parmList.toArray(), 10);
		List<IItem> results = getAllItemsForPages(page);
		// If several records match, the first one the query returns wins; no ordering is set on
		// the query.
		if ( results.size() > 0 ) {
			return (ITestcaseExecutionRecord) results.get(0);
		}
		
		return null;
	}

	/**
	 * Returns the records of one test plan; cloneEWIsForSnapshot calls it with includeArchived
	 * false.
	 */
	public ITestcaseExecutionRecord[] findExecutionWorkItemsByTestPlan(IVersionedTestPlanHandle testPlan, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		Object[] parmValues = {projectArea, testPlan };
		IItemQueryPage page=getQueryService().queryItems(createAllExecWorkItemQueryByTestPlan(includeArchived), parmValues, 10);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new ITestcaseExecutionRecord[results.size()]);
	}
	
	/**
	 * Copies every non-archived record of the head plan into the snapshot plan, with its results
	 * and step results. creationMap maps an original item's UUID to its snapshot copy and is
	 * passed on to the test case and script snapshot services, so copies already made for this
	 * snapshot are reused instead of created again. Each record clone is flagged clonedForSnapshot
	 * and pointed at the snapshot plan; results are cloned or reused, the clone's current result
	 * is reattached, and the clone is saved through saveEWI before its blocking-defect links are
	 * copied.
	 */
	public void cloneEWIsForSnapshot(IVersionedTestPlan head, IVersionedTestPlan snapshot, IProjectAreaHandle projectArea, Hashtable<UUID,IItem> creationMap) throws TeamRepositoryException {
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IExecutionResultService resultSvc = (IExecutionResultService) getService(IExecutionResultService.class);
		ITestCaseService testSvc = null;
		
		ITestcaseExecutionRecord[] ewis = findExecutionWorkItemsByTestPlan(head, false, projectArea);
		for ( ITestcaseExecutionRecord ewi : ewis ) {
			// The clone's current result is cleared below so it does not keep pointing at the
			// original's result; the matching cloned result is set further down.
			ITestcaseExecutionRecord clone = (ITestcaseExecutionRecord) SnapshotUtil.clone(ewi, true, rSvc, true);
			((TestcaseExecutionRecord) clone).setClonedForSnapshot(true);
			clone.setTestPlan(snapshot);
			clone.setCurrentResult(null);
			
			// The configuration is copied explicitly from the original record rather than left to
			// the clone call.
			clone.setConfiguration(ewi.getConfiguration());
			ExecutionRestServiceUtil.setPhaseStateReference(clone, rSvc);
			// creationMap is keyed by the original test case's item id; a miss means this snapshot
			// has no copy of that test case yet, so one is created here under the snapshot's name.
			IVersionedTestCaseHandle tch = (IVersionedTestCaseHandle) creationMap.get(ewi.getTestCase().getItemId());
			if ( tch == null ) {
				IVersionedTestCase temp = (IVersionedTestCase) rSvc.fetchItem(ewi.getTestCase(), IRepositoryItemService.COMPLETE);
				// The test case service is fetched only the first time a test case is missing from
				// creationMap.
				if ( testSvc == null ) {
					testSvc = (ITestCaseService) getService(ITestCaseService.class);
				}
				tch = testSvc.createSnapshot(temp, snapshot.getName(), "Auto-generated snapshot", snapshot, creationMap);  //$NON-NLS-1$
			}
			
			clone.setTestCase(tch);
			
			// The default script is looked up only in creationMap; if the script has no entry
			// there, the clone's default script is set to null.
			if ( ewi.getVDefaultScript() != null ) {
				IVersionedExecutionScriptHandle script = (IVersionedExecutionScriptHandle) creationMap.get(ewi.getVDefaultScript().getItemId());
				clone.setVDefaultScript(script);
			}
			
			// All non-archived results of the original record are walked; resultSvc above is the
			// same service type, fetched separately.
			IExecutionResultHandle[] erhs = ((IExecutionResultService)getService(IExecutionResultService.class)).findExecutionResultWithTestcaseExecutionRecord((ITestcaseExecutionRecordHandle) ewi.getItemHandle(),false, projectArea);
			for ( IExecutionResultHandle resultHandle : erhs) {
				IExecutionResult result = (IExecutionResult) rSvc.fetchItem(resultHandle, IRepositoryItemService.COMPLETE);
				// A result may already have a snapshot clone, found from its external id and
				// origin state; then it is reused and only reattached as the current result below,
				// not cloned again.
				IExecutionResult clonedResult = resultSvc.findExecutionResultCloneByOriginState(result.getExternalId(), result);
				if (clonedResult==null) {
					clonedResult = (IExecutionResult)SnapshotUtil.clone(result, true, rSvc, true);
					((ExecutionResult)clonedResult).setClonedForSnapshot(true);
					clonedResult.setVTestPlan(snapshot);
					ExecutionRestServiceUtil.setPhaseStateReference(clonedResult, rSvc);
					clonedResult.setTestCase(tch);
					clonedResult.setExecutionRecord(clone);
					
					snapshotQualityApproval(result, clonedResult);
					
					// Variable values and property entries get fresh internal ids so the cloned
					// result does not share ids with the original's entries.
					for (IVariableValue v : clonedResult.getVariableMap().values()) {
						((Helper)v).setInternalId(UUID.generate());
					}
					for (IPropertyEntry p : clonedResult.getProperties()) {
						((IPropertyEntry)p).setInternalId(UUID.generate());
					}
					
					// Scripts follow the same rule as test cases: reuse creationMap's copy,
					// otherwise snapshot the script now, using the project area of the result's
					// own process area.
					if (result.getVScript() != null) {
						IVersionedExecutionScriptHandle scriptH = (IVersionedExecutionScriptHandle) creationMap.get(result.getVScript().getItemId());
						if (scriptH == null) {
							ProcessAreaRepository processRepository = ProcessAreaRepository.make(rSvc);
							IVersionedExecutionScript vScript = (IVersionedExecutionScript) rSvc.fetchItem(result.getVScript(), IRepositoryItemService.COMPLETE);
							IProjectAreaHandle projectArea2 = processRepository.readProjectAreaProperty(result.getProcessArea());
							scriptH = ((IExecutionScriptService) getService(IExecutionScriptService.class)).createSnapshot(vScript, snapshot.getName(), "Auto-generated snapshot", projectArea2, creationMap);  //$NON-NLS-1$
						}
						clonedResult.setVScript(scriptH) ;
					}
					cloneAllContent((EObject) clonedResult);
					
					IExecutionElementResult clonedResultElement = null;
					// The clone carries the original's step result handles; they are cleared and
					// replaced with handles to newly cloned step results, so the snapshot does not
					// share step results with the head plan.
					if (clonedResult.getStepResults() != null && !clonedResult.getStepResults().isEmpty()) {
						clonedResult.getStepResults().clear();
					}
					
					// Each step result is fetched complete, cloned, given fresh property ids and
					// saved before its two defect link types are copied and its handle added, so
					// the links attach to the stored clone.
					for (IExecutionElementResultHandle elrh : result.getStepResults()) {
						IExecutionElementResult resultElement = (IExecutionElementResult) rSvc.fetchItem(elrh, IRepositoryItemService.COMPLETE);
						clonedResultElement = (IExecutionElementResult) SnapshotUtil.clone(resultElement, true, rSvc, true);
						
						cloneAllContent((EObject) clonedResultElement);
						
						for (IPropertyEntry p : clonedResultElement.getProperties()) {
							((IPropertyEntry)p).setInternalId(UUID.generate());
						}
						clonedResultElement = (IExecutionElementResult) TransactionUtils.saveItem(rSvc, clonedResultElement);
						cloneLinks(resultElement, clonedResultElement, LinkEndpoints.RESULT_RELATEDTO_DEFECT, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"); //$NON-NLS-1$
						
						
						cloneLinks(resultElement, clonedResultElement, LinkEndpoints.LINK_TYPE_DEFECT_RELATEDTO_EXECUTION_ELEMENT_RESULT, "com.ibm.rqm.execution.linktype.defect.relatedToExecutionElementResult"); //$NON-NLS-1$
						
						clonedResult.getStepResults().add(clonedResultElement);
					}
					// The result is saved before its defect links are cloned, the same order used
					// for the step results; the step clones were saved above, so the saved result
					// refers to stored items.
					resultSvc.save(clonedResult, true);
					cloneLinks(result, clonedResult, LinkEndpoints.RESULT_RELATEDTO_DEFECT, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect"); //$NON-NLS-1$
				}
				// Only the result that was the original's current result becomes the clone's
				// current result; if none matches, the clone keeps the null set earlier.
				if (resultHandle.sameItemId(ewi.getCurrentResult(rSvc))) {
					clone.setCurrentResult(clonedResult);
				}
			}
			// saveEWI assigns a fresh id because the clone is new; a later save of the same clone
			// would be refused because clonedForSnapshot is set.
			saveEWI(clone);
			// Blocking-defect links are copied after the save so they attach to the stored clone.
			cloneLinks(ewi, clone, LinkEndpoints.TER_BLOCKING_DEFECT, "com.ibm.rqm.execution.linktype.ewiblockingdefect"); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Finds a record by external id, first through the repository query, returning only its first
	 * hit. When the query finds nothing, the transaction scan below runs; because it calls
	 * externalId.equals, externalId must not be null in that case.
	 */
	public ITestcaseExecutionRecord findExecutionWorkitemWithExternalId(String externalId, boolean includeArchived, boolean includeCloneForSnapshot, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		Object[] parmValues = {projectArea, externalId };
		IItemQueryPage page=getQueryService().queryItems(createAllExecWorkItemQueryByExternalId(includeArchived,includeCloneForSnapshot), parmValues, 10);
		List<IItem> results = getAllItemsForPages(page);
		if (results.size() > 0)
			return (ITestcaseExecutionRecord) results.get(0);
		
		// Not found by query: look for a matching external id among the items
		// still pending save in the current write transaction.
		IRepositoryItemService repoService = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		ITransactionService transactionService = (ITransactionService) this.getService(ITransactionService.class);
		// The transaction repository is scoped to the record item type, so only pending records of
		// that type are scanned, and only while a write transaction is active.
		TransactionItemRepository tcerCacheRepo = TransactionItemRepository.make(repoService, transactionService, ITestcaseExecutionRecord.ITEM_TYPE);
		if (tcerCacheRepo.isInContextOfWriteTransaction())
		{
			for(Object pendingItem : tcerCacheRepo.findItemsPendingSave())
			{
				IItemHandle itemH = (IItemHandle) pendingItem;
				ITestcaseExecutionRecord tcer = (ITestcaseExecutionRecord) repoService.fetchItem(itemH, IRepositoryItemService.COMPLETE);
		        // Each pending item is fetched complete before the comparison; the first match is
		        // returned.
		        if (externalId.equals(tcer.getExternalId())) {
					return tcer;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Returns handles, not items, of every record sharing externalId except excludeItemId, across
	 * all streams and baselines; page size 512.
	 */
	@Override
	public IItemHandle[] findDuplicateExecutionWorkitemWithExternalIdInAllConfigurations(IProjectAreaHandle projectArea, UUID excludeItemId, String externalId, boolean includeArchived) throws TeamRepositoryException {
		Object[] parmValues = {projectArea, externalId, excludeItemId };
		IItemQueryPage page=getQueryService().queryItems(createDuplicateExecWorkItemByExternalIdQuery_allConfigurations(includeArchived), parmValues, 512);
		List<IItemHandle> results = getAllItemHandlesForPages(page);
		return results.toArray(new IItemHandle[results.size()]);
	}

	/**
	 * Fetches records by a list of item ids within the project area. getBoundInListUUIDPredicate
	 * appends its own values to queryParams before the project area is added, matching the order
	 * the placeholders are created.
	 */
	public ITestcaseExecutionRecord[] findExecutionWorkitemWithItemIds(UUID[] itemIds, boolean includeArchived,
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		List<Object> queryParams = new ArrayList<Object>();
		IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), itemIds, queryParams, query);
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		queryParams.add(projectArea);
		
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		IItemQueryPage page = getQueryService().queryItems(query, queryParams.toArray(), 512);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new ITestcaseExecutionRecord[results.size()]);
	}

	/**
	 * Builds its query inline and returns only handles, with no item fetch. The archived test is
	 * written directly as archived = false, the same condition appendExcludePredicate adds.
	 */
	public ITestcaseExecutionRecordHandle[] findAllExecutionWorkItemHandlesByTestCase(
			IVersionedTestCaseHandle testcaseHandle, boolean shouldIncludeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
		List queryParams = new ArrayList();
		IPredicate predicate = model.processArea().projectArea()._eq(query.newItemHandleArg());
		queryParams.add(projectArea);
		predicate = predicate._and(model.testCase()._eq(query.newItemHandleArg()));
		queryParams.add(testcaseHandle);
		
		if (!shouldIncludeArchived)
		{
			predicate = predicate._and(model.archived()._eq(false));
		}
		
		query.filter(predicate);
		IItemQueryPage queryPage = getQueryService().queryItems(query, queryParams.toArray(), 512);
		List<IItemHandle> handleList = getAllItemHandlesForPages(queryPage);
		ITestcaseExecutionRecordHandle[] results = handleList.toArray(new ITestcaseExecutionRecordHandle[handleList.size()]);
		
		return results;
	}
	
	/**
	 * Like the test-case handle finder with an added test plan equality; parameters go in as
	 * project area, test case, test plan.
	 */
	public ITestcaseExecutionRecordHandle[] findAllExecutionWorkItemHandlesByTestCaseAndTestPlan(
			IVersionedTestCaseHandle testcaseHandle,
			IVersionedTestPlanHandle testplanHandle, boolean shouldIncludeArchived,
			IProjectAreaHandle projectArea) throws TeamRepositoryException {
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel model = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
		
		List queryParams = new ArrayList();
		
		IPredicate predicate = model.processArea().projectArea()._eq(query.newItemHandleArg());
		queryParams.add(projectArea);

		predicate = predicate._and(model.testCase()._eq(query.newItemHandleArg()));
		queryParams.add(testcaseHandle);
		predicate = predicate._and(model.testPlan()._eq(query.newItemHandleArg()));
		queryParams.add(testplanHandle);
		
		if (!shouldIncludeArchived)
		{
			predicate = predicate._and(model.archived()._eq(false));
		}
		
		query.filter(predicate);
		
		IItemQueryPage queryPage = getQueryService().queryItems(query, queryParams.toArray(), 512);
		List<IItemHandle> handleList = getAllItemHandlesForPages(queryPage);
		ITestcaseExecutionRecordHandle[] results = handleList.toArray(new ITestcaseExecutionRecordHandle[handleList.size()]);
		
		return results;
	}
	
	/**
	 * Full records for one versioned test case, through the shared builder; page size 10.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCase(IVersionedTestCaseHandle textCaseHandle, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		Object[] parmValues = {projectArea, textCaseHandle };
		IItemQueryPage page=getQueryService().queryItems(createAllExecWorkItemQueryByTestCase(includeArchived), parmValues, 10);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new ITestcaseExecutionRecord[results.size()]);
	}
	
	/**
	 * Records whose test case is any of tcUUIDs; the in-list values go into queryParams first,
	 * then the project area.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCases(UUID[] tcUUIDs, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
		List<Object> queryParams = new ArrayList<Object>();
		IPredicate predicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.testCase().itemId(), tcUUIDs, queryParams, query);
		IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
		queryParams.add(projectArea);
		query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
		IItemQueryPage page = getQueryService().queryItems(query, queryParams.toArray(), 512);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new ITestcaseExecutionRecord[results.size()]);
	}
	
	/**
	 * Runs the restore query: records archived but not purged whose modified time equals
	 * lastModified exactly; page size 1000.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCaseRestore(IProjectAreaHandle projectArea, IVersionedTestCaseHandle textCaseHandle, Timestamp lastModified) throws TeamRepositoryException {
		IItemQueryPage page=getQueryService().queryItems(createAllExecWorkItemQueryByTestCaseRestore(), new Object[] {projectArea, textCaseHandle, lastModified}, 1000);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new ITestcaseExecutionRecord[results.size()]);
	}
	
	/**
	 * Records of one test case at one revision; parameters {projectArea, testCase, revision}.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCaseRevision(IVersionedTestCaseHandle textCaseHandle, int revision, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		Object[] parmValues = {projectArea, textCaseHandle, revision };
		IItemQueryPage page=getQueryService().queryItems(createAllExecWorkItemQueryByTestCaseRevision(includeArchived), parmValues, 10);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new ITestcaseExecutionRecord[results.size()]);
	}

	/**
	 * Records of one test case owned by one contributor; parameters {projectArea, testCase,
	 * owner}.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCaseAndOwner(IVersionedTestCaseHandle textCaseHandle, IContributorHandle owner, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		Object[] parmValues = {projectArea, textCaseHandle, owner };
		IItemQueryPage page=getQueryService().queryItems(createAllExecWorkItemQueryByTestCaseAndOwner(includeArchived), parmValues, 10);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new ITestcaseExecutionRecord[results.size()]);
	}
	/**
	 * Returns the first record whose current result is resultHandle, or null when there is none.
	 */
	public ITestcaseExecutionRecord findExecutionWorkitemsWithCurrentResult(IExecutionResultHandle resultHandle, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		Object[] parmValues = {projectArea, resultHandle };
		IItemQueryPage page=getQueryService().queryItems(createExecWorkItemQueryByCurrentResult(includeArchived), parmValues, 10);
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() >= 1)
			return (ITestcaseExecutionRecord) results.get(0);
		return null;
	}
	/**
	 * Sets the owner on the given record and saves it through saveEWI, so the owner change gets
	 * the same indexing and TRS event as any other save.
	 */
	public void assign(ITestcaseExecutionRecord workItem, IContributorHandle contributor) throws TeamRepositoryException {
		workItem.setOwner(contributor);
		saveEWI(workItem);
	}
		
	/**
	 * Persists a record and keeps the search index and TRS feed in step with it. New records get
	 * the next id from computeId before saving; an existing record flagged as a snapshot clone is
	 * refused with a TeamRepositoryException, so snapshot copies can be created but not updated.
	 * The copy returned by TransactionUtils.saveItem is what gets indexed and returned.
	 */
	public ITestcaseExecutionRecord saveEWI(ITestcaseExecutionRecord workingCopy) throws TeamRepositoryException {
		if (workingCopy.isNewItem()) {
			int id = computeId();
			workingCopy.setId(id);
		} else if (((TestcaseExecutionRecord)workingCopy).isClonedForSnapshot()) {
			throw new TeamRepositoryException(com.ibm.rqm.planning.service.internal.Messages.getClientString("Planning_GeneralMessage_1")); //$NON-NLS-1$
		}
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IContentService contentSvc =(IContentService) getService(IContentService.class);
		ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) TransactionUtils.saveItem(rSvc, workingCopy);
		
		// Indexing uses the saved copy so the index sees the stored state, including a newly
		// assigned id.
		index(new ExecutionWorkItemArtifact(executionWorkItem, rSvc, contentSvc));
		
		// The branch reads workingCopy, the object passed in, to choose between a created and a
		// modified event; the event carries the saved item and its process area.
		if (workingCopy.isNewItem()) {
			((ITrsEventService)getService(ITrsEventService.class)).createItemCreatedEvent(executionWorkItem, executionWorkItem.getProcessArea());
		} else {
			((ITrsEventService)getService(ITrsEventService.class)).createItemModifiedEvent(executionWorkItem, executionWorkItem.getProcessArea());
		} 
		return executionWorkItem;
	}
	

	
	/**
	 * Starts a run of a record: creates a result from the record's default script, sets it to
	 * IN_PROGRESS, links it to the record and saves it. The record is then saved again from a
	 * working copy through saveEWI, so it is re-indexed and a modified TRS event is emitted.
	 * Returns the saved result.
	 */
	public IExecutionResult execute(ITestcaseExecutionRecord workitem) throws TeamRepositoryException {
		IExecutionResultService executionResultService = (IExecutionResultService) getService(IExecutionResultService.class);
		ProcessAreaRepository processRepository = ProcessAreaRepository.make(getRepositoryItemService());
		// The project area is read from the record's process area because both result creation and
		// the state lookup below take a project area.
		IProjectAreaHandle projectArea = processRepository.readProjectAreaProperty(workitem.getProcessArea());
		IExecutionResult executionResult = executionResultService.createExecutionResult2(workitem.getVDefaultScript(), workitem, projectArea);
		IExecutionResultStateService resultStateSvc = (IExecutionResultStateService) getService(IExecutionResultStateService.class);
		executionResult.setState(resultStateSvc.getExecutionState(IExecutionResultStateService.DefaultExecutionState.IN_PROGRESS, projectArea));
		executionResult.setExecutionRecord(workitem);
		executionResult = executionResultService.save(executionResult, false);

		workitem = (ITestcaseExecutionRecord) workitem.getWorkingCopy();
		saveEWI(workitem);

		return executionResult;
	}

	/**
	 * Deletes through the repository service directly, without the index update or TRS event that
	 * saveEWI produces.
	 */
	public void delete(ITestcaseExecutionRecordHandle item) throws TeamRepositoryException {
		((IRepositoryItemService)getService(IRepositoryItemService.class)).deleteItem(item);
	}
	
	/**
	 * When archived records are to be excluded, ANDs archived = false onto predicate;
	 * includeArchived is false in that branch, so archived()._eq(includeArchived) means archived =
	 * false. Otherwise predicate is returned unchanged.
	 */
	private static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived) {
		if (!includeArchived){
			IPredicate excludeArchivedPredicate = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.archived()._eq(includeArchived);
			return predicate._and(excludeArchivedPredicate);
		} 
		return predicate;
	}
	
	/**
	 * Variant for external-id lookups. With includeArchived false and includeCloneForSnapshot true
	 * it adds (clonedForSnapshot = true OR archived = false), so snapshot clones pass even when
	 * archived while other archived records are dropped. With includeCloneForSnapshot false it
	 * acts like the two-argument version, and with includeArchived true nothing is added.
	 */
	private static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived, boolean includeCloneForSnapshot) {
		if (!includeArchived){
			if ( includeCloneForSnapshot ) {
				IPredicate includeCloneForSnapshotPredicate = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.clonedForSnapshot()._eq(includeCloneForSnapshot)._or(BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.archived()._eq(includeArchived));
				return predicate._and(includeCloneForSnapshotPredicate);
			}
			IPredicate excludeArchivedPredicate = BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel.ROOT.archived()._eq(includeArchived);
			return predicate._and(excludeArchivedPredicate);
		} 
		return predicate;
	}
	
	/**
	 * Links a defect, given by its numeric work item id, as blocking the record. If a blocking
	 * link from that same work item already exists, the method returns without creating a second
	 * link or writing an audit event; otherwise the link is created and an audit event naming the
	 * defect id is recorded on the record.
	 */
	public void linkBlockingDefect(ITestcaseExecutionRecordHandle terH, int defectId) throws TeamRepositoryException {
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
		ITestcaseExecutionRecord ter = (ITestcaseExecutionRecord) rSvc.fetchItem(terH, IRepositoryItemService.COMPLETE);
		
		IWorkItemServer workItemServerSvc = (IWorkItemServer) getService(IWorkItemServer.class);
		IWorkItem wi = workItemServerSvc.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());
		
		// findLinks with EndpointType.TARGET lists blocking-defect links that end at this record;
		// the defect sits on the source side, so the duplicate check compares each resolved
		// source's item id with the work item's.
		Collection<ILink> links = findLinks(terH, LinkEndpoints.TER_BLOCKING_DEFECT.getLinkType(), ITestArtifactCommon.EndpointType.TARGET);
		for (ILink l : links) {
			Object resolved = l.getSourceRef().resolve();
			if (resolved instanceof IItemHandle) {
				IItemHandle _handle = (IItemHandle) resolved;
				if (_handle.getItemId().equals(wi.getItemId())) {
					return; //No need to add same link again
				}
			}
		}
		createLink("com.ibm.rqm.execution.linktype.ewiblockingdefect", ter, wi, null); //$NON-NLS-1$
		
		((IAuditEventService)getService(IAuditEventService.class)).createEvent(ter, "Blocking Defect " + wi.getId() + " added."); //$NON-NLS-1$ //$NON-NLS-2$
	
	}

	/**
	 * Removes the blocking link between the work item with defectId and the record, then records
	 * an audit event on the record; the message uses the defectId passed in rather than the
	 * fetched work item's id.
	 */
	public void removeLinkBlockingDefect(ITestcaseExecutionRecordHandle handle, int defectId) throws TeamRepositoryException {
		IWorkItemServer workItemServer = (IWorkItemServer)getService(IWorkItemServer.class);
		IWorkItem wi = workItemServer.findWorkItemById(defectId, IWorkItem.SMALL_PROFILE, new NullProgressMonitor());

		deleteAuditableLink(wi.getItemHandle(), handle, LinkEndpoints.TER_BLOCKING_DEFECT.getLinkType());
		
		((IAuditEventService)getService(IAuditEventService.class)).createEvent(handle, "Blocking Defect " + defectId + " removed."); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	
	/**
	 * Builds the main search predicate by ANDing one condition per supplied filter onto a
	 * project-area condition. Every placeholder created on searchQuery has its value appended to
	 * queryParamList at once, so the list stays in placeholder order and must be used with
	 * searchQuery when the query runs. Null strings and null or empty arrays skip a filter, values
	 * of -1 or less disable numeric and risk filters, and "Unassigned" selects an empty reference
	 * for configuration, test plan, test phase and default script filters.
	 */
	private  IPredicate createIPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel, IProjectAreaHandle projectAreaHandle, IProcessAreaHandle[] teamAreas,
			boolean includeArchived, boolean isArchived, boolean isPurged, int id,
			String name, String testCaseName, UUID[] vTestCaseUUIDs, String configuration, UUID[] originators, UUID[] owners,
			String[] stateIds,String[] rollupStateIds, String weightComparator, int weightValue,
			String passedPointComparator, int passedPointValue,
			String failedPointComparator, int failedPointValue,
			String blockedPointComparator, int blockedPointValue,
			String inconclusivePointComparator, int inconclusivePointValue,
			String deferredPointComparator, int deferredPointValue,
			String permFailedPointComparator, int permFailedPointValue,
			String attemptedPointComparator, int attemptedPointValue,
			String totalPointComparator, int totalPointValue,
			String estimateComparator, long estimateValue,
			String timeSpentComparator, long timeSpentValue,
			String testPlanName, String[] vTestPlanUUIDs, boolean includeUnassignedTestPlan, String[] tserItemUUIDs,
			String[] testPhases, String defaultScriptName,boolean isForNoneScript, String[] vScriptUUIDs,
			int communityRisk, int calculatedRisk, Long modifiedFrom, Long modifiedTo, String modifiedBy, Long resultModifiedFrom, Long resultModifiedTo,
			Long resultCompletedFrom, Long resultCompletedTo, String[] executionPriorities, ParamsCustomAttributes customAttrParams, String[] channelIds, String buildRecordNameText, String buildRecordNameComparator,
			Boolean isRollupResult) throws TeamRepositoryException {
		
		IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
			
		// Every search is restricted to the project area first; teamAreas narrow it further only
		// when getTeamAreasPredicate returns a predicate.
		IPredicate searchPredicate = queryModel.processArea().projectArea()._eq(searchQuery.newItemHandleArg());
		queryParamList.add(projectAreaHandle);
		if (teamAreas != null) {
			IPredicate teamAreasPredicate = getTeamAreasPredicate(queryModel, searchQuery, teamAreas, queryParamList);
			if ( teamAreasPredicate != null ) {
				searchPredicate = searchPredicate._and(teamAreasPredicate);
			}
		}
		// An id of 0 or less means no id filter.
		if (id > 0) {
			searchPredicate = searchPredicate._and(queryModel.id()._eq(searchQuery.newIntegerArg()));
			queryParamList.add(id);
		}
		
		// Case-insensitive contains match: the text is escaped with '!', the same escape character
		// given to _ignoreCaseLike, then wrapped in % on both sides.
		if (name != null) { 
			searchPredicate = searchPredicate._and(queryModel.name()._ignoreCaseLike(searchQuery.newStringArg(),'!'));
			queryParamList.add("%" + CommonUtils.escapeSearchText(name, '!') + "%"); //$NON-NLS-1$//$NON-NLS-2$
	    }
		
		// Contains match on the name behind the record's versioned test case, reached through
		// testCase().testCase().
		if (testCaseName != null) {
			searchPredicate = searchPredicate._and(queryModel.testCase().testCase().name()._ignoreCaseLike(searchQuery.newStringArg()));
			queryParamList.add("%" + testCaseName + "%"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
		
				
		// Restricts to records of the listed versioned test cases; the helper appends the UUIDs to
		// queryParamList itself.
		if (vTestCaseUUIDs != null && vTestCaseUUIDs.length > 0) {
			IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(queryModel.testCase().itemId(),vTestCaseUUIDs,queryParamList,searchQuery);
			searchPredicate = searchPredicate._and(tmpPred);
		}
		
		// Set when any requested suite execution record is a snapshot clone; it later turns off
		// the default archived = false condition, so archived records from snapshots remain in the
		// results.
		boolean searchingForTCERfromSnapshot = false;
		// Each suite execution record id yields a filter keeping records whose test case appears
		// among that suite's step test cases and whose configuration, plan and phase equal the
		// suite record's, or are null where the suite record's are null. Filters for different ids
		// are ORed: ids A and B give (filterA) OR (filterB), with values appended per id as the
		// suite UUID, then the configuration, plan and phase UUIDs that are set.
		if (tserItemUUIDs!= null && tserItemUUIDs.length>0){

			IPredicate tserPredicate = null;
			
			for(String tserItemId: tserItemUUIDs)
			{
				//if one of the constraints is unassigned, its meaningless
				if(!tserItemId.equalsIgnoreCase("Unassigned")){ //$NON-NLS-1$

					BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel tserModel =
						TestSuiteExecutionRecordQueryModel.ROOT;
					
					//generate the TSER handle that the user is interested in
					UUID tserUUID = UUID.valueOf(tserItemId);
					// The suite record is fetched to read its clone flag, configuration, plan and
					// phase.
					ITestSuiteExecutionRecordHandle tserHandle = (ITestSuiteExecutionRecordHandle) ITestSuiteExecutionRecord.ITEM_TYPE.createItemHandle(tserUUID, null);
					ITestSuiteExecutionRecord tser = (ITestSuiteExecutionRecord) rSvc.fetchItem(tserHandle, null);
					if(tser.isClonedForSnapshot()){
						searchingForTCERfromSnapshot = true;
					}
					
					//Need to add a predicate filtering by test case 
					//WHERE ewi.testCase.itemId IN (
					//   SELECT vSuite.steps.vTestCase.itemId=:tcid
					IPredicate testcasePredicate = queryModel._exists(tserModel, queryModel.testCase().itemId(), tserModel.vSuite().steps().vTestCase().itemId(), tserModel.itemId()._eq(searchQuery.newUUIDArg()));
					queryParamList.add(tserUUID);
					
					//tser and ewi must be in the same configuration
					IPredicate configurationPredicate = null;
					if(tser.getConfiguration()!=null){
						configurationPredicate = queryModel.configuration().itemId()._eq(searchQuery.newUUIDArg());
						queryParamList.add(tser.getConfiguration().getItemId());
					}
					else {
						configurationPredicate = queryModel.configuration()._isNull();
					}
					
					//tser and ewi must be in the same testplan
					IPredicate testplanPredicate = null;
					if(tser.getTestPlan()!=null){
						testplanPredicate = queryModel.testPlan().itemId()._eq(searchQuery.newUUIDArg());
						queryParamList.add(tser.getTestPlan().getItemId());
					}
					else {
						testplanPredicate = queryModel.testPlan()._isNull();
					}
					
					//tser and ewi must be in the same testphase
					IPredicate testphasePredicate = null;
					if(tser.getPhase()!=null){
						testphasePredicate = queryModel.phase().itemId()._eq(searchQuery.newUUIDArg());
						queryParamList.add(tser.getPhase().getItemId());
					}
					else {
						testphasePredicate = queryModel.phase()._isNull();
					}

					IPredicate singleTSERFilter = testcasePredicate._and(configurationPredicate)._and
						(testplanPredicate)._and(testphasePredicate);
					tserPredicate = tserPredicate==null ? singleTSERFilter : tserPredicate._or(singleTSERFilter);
				}
			}
			
			// If every id was "Unassigned", tserPredicate stays null and no suite condition is
			// added.
			if(tserPredicate!=null){
				searchPredicate = searchPredicate._and(tserPredicate);
			}
		}
		
		// Archive state is chosen in priority order: isPurged keeps purged records only,
		// isArchived keeps archived but not purged ones, otherwise archived records are dropped
		// unless includeArchived is set or a snapshot suite record was requested. With
		// includeArchived true and neither flag set, no archive condition is added.
		if ( isPurged ) { //Note : If isPurged is true archived should also be true
				searchPredicate = searchPredicate._and(queryModel.purged()._isTrue());
		} else if ( isArchived ) {
				searchPredicate = searchPredicate._and(queryModel.archived()._isTrue())._and(queryModel.purged()._isFalse());
		} else if (!includeArchived && !searchingForTCERfromSnapshot){
			searchPredicate = searchPredicate._and(queryModel.archived()._isFalse());
		} 
		
		// The exact, case-sensitive string "Unassigned" selects records without a configuration;
		// any other value is an escaped, case-insensitive contains match on the configuration
		// name.
		if ( configuration != null ) {
			if ( configuration.equals("Unassigned") ) { //$NON-NLS-1$
				searchPredicate = searchPredicate._and(queryModel.configuration()._isNull());
			}
			else {
				searchPredicate = searchPredicate._and(queryModel.configuration().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
				queryParamList.add("%"+ CommonUtils.escapeSearchText(configuration, '!') + "%");  //$NON-NLS-1$//$NON-NLS-2$
			}
		}
		
		// Originator and owner filters each match contributor item ids from their list.
		if ( originators != null && originators.length > 0 ) {
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.originator().itemId(), originators, queryParamList, searchQuery);
			searchPredicate = searchPredicate._and(inListPredicate);
			
		}
		
		if ( owners != null && owners.length > 0 ) {
			IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.owner().itemId(), owners, queryParamList, searchQuery);
			searchPredicate = searchPredicate._and(inListPredicate);
			
		}
		
		
		
		
		// "Unassigned" in any case does not filter by plan name; it turns on
		// includeUnassignedTestPlan, which the in-list step below turns into an unassigned entry.
		if (testPlanName != null){
			if (testPlanName.equalsIgnoreCase("Unassigned")) { //$NON-NLS-1$
				includeUnassignedTestPlan = true;
			} else {
				IPredicate testPlanNamePredicate = queryModel.testPlan().testPlan().name()._ignoreCaseLike(searchQuery.newStringArg());
				queryParamList.add("%" + testPlanName + "%"); //$NON-NLS-1$ //$NON-NLS-2$
				if (testPlanNamePredicate != null) searchPredicate = searchPredicate._and(testPlanNamePredicate);
			}
		}		
		IPredicate testPlanPredicate;
		// Runs when plan UUIDs are given or unassigned plans are wanted. With
		// includeUnassignedTestPlan the marker "Unassigned" is appended, so ["p1"] becomes ["p1",
		// "Unassigned"] and a null list becomes ["Unassigned"]; the list goes to the test plan
		// ChildrenQueryItems together with queryParamList.
		if (vTestPlanUUIDs != null && vTestPlanUUIDs.length > 0 || includeUnassignedTestPlan) {
			testPlanPredicate = null;
			if ( includeUnassignedTestPlan ) {
				List<String> testPlanIds = new ArrayList<String>();
				if (vTestPlanUUIDs != null) {
					testPlanIds.addAll(Arrays.asList(vTestPlanUUIDs));
				}
				testPlanIds.add("Unassigned"); //$NON-NLS-1$
				vTestPlanUUIDs = testPlanIds.toArray(new String[testPlanIds.size()]);
			}
			testPlanPredicate = getInListTestPlanConstraint().getPredicate(vTestPlanUUIDs, queryParamList, searchQuery,false);
			if ( testPlanPredicate != null )
				searchPredicate = searchPredicate._and(testPlanPredicate);
		}
		
		
		// Phase tokens: "Unassigned" matches records without a phase iteration, "currentIteration"
		// expands to the current iteration ids of every timeline, "exclude" negates the final
		// phase condition, and anything else is parsed as an iteration UUID. The project area is
		// fetched once up front for the currentIteration expansion.
		if (testPhases != null && testPhases.length > 0) {
			int length = testPhases.length;
			
			ArrayList<UUID> testPhasesList = new ArrayList<UUID>();
			IProjectArea projectArea = (IProjectArea) rSvc.fetchItem(projectAreaHandle, null);
			IPredicate testPhaseNullPred = null;
			boolean isExculde = false;
			for (int i = 0; i < length; i++) {
				String testPhase = testPhases[i];
				if (testPhase.equalsIgnoreCase("Unassigned")) { //string Unassigned for client //$NON-NLS-1$
					testPhaseNullPred =  queryModel.phase().iteration()._isNull();
				} else if (testPhase.equalsIgnoreCase("currentIteration")) { //$NON-NLS-1$
					List<UUID> currentIterationIds = getAllTimeLinesCurrentIterationIds(projectArea,rSvc);
					testPhasesList.addAll(currentIterationIds);
				} else if (testPhase.equalsIgnoreCase("exclude")) { //$NON-NLS-1$
					isExculde = true;
				} else {
					testPhasesList.add(UUID.valueOf(testPhases[i]));
				}
			}		
			IPredicate testPhasePred = null;
			if (testPhasesList.size() > 0) { //If size not greater than zero, then the caller is only after the unassigned tests
				testPhasePred = CommonUtils.getBoundInListUUIDPredicate(queryModel.phase().iteration().itemId(), testPhasesList.toArray(new UUID[testPhasesList.size()]), queryParamList, searchQuery);
			}
			// Listed iterations and the unassigned test are ORed; when only "Unassigned" was
			// given, the null test is used alone.
			if (testPhaseNullPred != null && testPhasePred != null) { //User is after tests
				testPhasePred = testPhasePred._or(testPhaseNullPred);
			} else if (testPhasePred == null) {
				testPhasePred = testPhaseNullPred;
			}
			
			
			
			// Exclude mode keeps records outside the listed iterations; records without a phase
			// are added back unless "Unassigned" was one of the tokens. Example: ["exclude", "i1"]
			// gives NOT(iteration IN (i1)) OR iteration IS NULL, while ["exclude", "Unassigned",
			// "i1"] gives NOT(iteration IN (i1) OR iteration IS NULL).
			if (isExculde) {
			testPhasePred = testPhasePred._not();		
				if (testPhaseNullPred == null) {
				testPhasePred = testPhasePred._or(queryModel.phase().iteration()._isNull());
				}
			}
			if (testPhasePred != null ) {
				searchPredicate = searchPredicate._and(testPhasePred);
			}
		}
		
		// Keeps records whose configuration has one of the listed channels. The whole channel
		// condition is dropped when the list holds "-1" or a channel without attributes; the loop
		// stops at the first such entry. Example: ["c1", "c2"] where c2 has no attributes adds no
		// channel condition at all, even though c1 was already collected.
		if(channelIds!=null && channelIds.length>0) {
			List<UUID> channelIdList = new ArrayList<UUID>();
			boolean includeNoAttributeChannel = false;
			
			for(String channelId : channelIds) {
				if(channelId.equals("-1")) { //$NON-NLS-1$
					includeNoAttributeChannel = true;
					break;
				}
				channelIdList.add(UUID.valueOf(channelId));
				Channel channel = (Channel) rSvc.fetchItem(ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelId), null), null);
				if(channel.getAttributes() == null || channel.getAttributes().size() == 0) {
					includeNoAttributeChannel = true;
					break;
				}
			}
			
			if (!includeNoAttributeChannel) {
				IPredicate channelPred = CommonUtils.getBoundInListUUIDPredicate(queryModel.configuration().channels().itemId(), channelIdList.toArray(new UUID[channelIdList.size()]), queryParamList, searchQuery);
				searchPredicate = searchPredicate._and(channelPred);
			}
		}
		
		
		// A blank name is ignored. "Unassigned" sets isForNoneScript instead of filtering by name;
		// any other value is a contains match on the default script's name.
		if ( defaultScriptName != null && defaultScriptName.trim().length() > 0 ) {
			if (defaultScriptName.equalsIgnoreCase("Unassigned")) { //$NON-NLS-1$
				isForNoneScript = true;
			} else {
				searchPredicate = searchPredicate._and(queryModel.vDefaultScript().executionScript().name()._ignoreCaseLike(searchQuery.newStringArg()));
				queryParamList.add("%" + defaultScriptName + "%"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}	
		
		
		IPredicate scriptUUIDPred;
		// Only when vScriptUUIDs is non-empty is the list passed to the script ChildrenQueryItems,
		// with "Unassigned" appended when isForNoneScript is set, so ["s1"] becomes ["s1",
		// "Unassigned"].
		if ( vScriptUUIDs != null && vScriptUUIDs.length > 0 ) {
			scriptUUIDPred = null;
			if ( isForNoneScript ) {
				List<String> scriptIds = new ArrayList<String>(Arrays.asList(vScriptUUIDs));
				scriptIds.add("Unassigned"); //$NON-NLS-1$
				vScriptUUIDs = scriptIds.toArray(new String[scriptIds.size()]);
			}
			
			scriptUUIDPred = getInListTestScriptConstraint().getPredicate(vScriptUUIDs, queryParamList, searchQuery,false);
			if ( scriptUUIDPred != null ) {
				searchPredicate = searchPredicate._and(scriptUUIDPred);
			}
		}
		
		// Build record filter on the current result: escaped contains match on the build record's
		// name. If the text is the unassigned value for RestUtils.isUnassignedValue, records whose
		// current result has no build record are ORed in; otherwise the match is limited to
		// non-archived current results through a boolean placeholder bound to false.
		if(buildRecordNameText != null) { 
			IPredicate buildRecordPred = queryModel.currentResult().buildRecord().name()._ignoreCaseLike(searchQuery.newStringArg(),'!');
			queryParamList.add("%" + CommonUtils.escapeSearchText(buildRecordNameText, '!') + "%"); //$NON-NLS-1$//$NON-NLS-2$
			if(RestUtils.isUnassignedValue(buildRecordNameText, false)) {
				buildRecordPred = buildRecordPred._or(queryModel.currentResult().buildRecord()._isNull());
			} else {
				buildRecordPred = buildRecordPred._and(queryModel.currentResult().archived()._eq(searchQuery.newBooleanArg()));
				queryParamList.add(false);
			}

			// "notContains" negates the whole build record condition; for ordinary text the
			// negation would also drop records without a build record, so they are ORed back in.
			if(buildRecordNameComparator != null && buildRecordNameComparator.equals("notContains")) { //$NON-NLS-1$
				buildRecordPred = buildRecordPred._not();
				// if empty string is entered, we do not want to include records where there is no build record
				if(!RestUtils.isUnassignedValue(buildRecordNameText, false)) {
					buildRecordPred = buildRecordPred._or(queryModel.currentResult().buildRecord()._isNull());
				}
			}
			
			searchPredicate = searchPredicate._and(buildRecordPred);
	    }
		
		// -1 disables the community risk filter. Example: communityRisk 2 adds riskLevel = 2 only;
		// communityRisk 0 adds riskLevel = 0 OR risk IS NULL OR communityRisk IS NULL, so test
		// cases with no risk set are found under level 0.
		if ( communityRisk > -1 ) {//zero is included in the check for the case of None
			IPredicate communityRiskPred = queryModel.testCase().risk().communityRisk().riskLevel()._eq(searchQuery.newIntegerArg());
			queryParamList.add(communityRisk);
			if (communityRisk==0){
				communityRiskPred = communityRiskPred._or(queryModel.testCase().risk()._isNull())._or(queryModel.testCase().risk().communityRisk()._isNull());
			}
			searchPredicate = searchPredicate._and(communityRiskPred);
		}
		
		// Same rule for the test case's calculated risk level.
		if ( calculatedRisk > -1 ) { ///zero is included in the check for the case of None
			IPredicate calculatedRiskPred = queryModel.testCase().risk().calculatedRisk().riskLevel()._eq(searchQuery.newIntegerArg());
			queryParamList.add(calculatedRisk);
			if (calculatedRisk==0){
				calculatedRiskPred = calculatedRiskPred._or(queryModel.testCase().risk()._isNull())._or(queryModel.testCase().risk().calculatedRisk()._isNull());
			}
			searchPredicate = searchPredicate._and(calculatedRiskPred);
		}
		
		// The modified range is half-open: from is inclusive (>=), to is exclusive (<), both given
		// as epoch milliseconds and bound as Timestamps. Example: from 1000 and to 2000 keep
		// modified times in [1000, 2000) ms.
		if ( modifiedFrom != null ) {
			searchPredicate = searchPredicate._and(queryModel.modified()._gtOrEq(searchQuery.newDateTimeArg()));
			queryParamList.add(new Timestamp(modifiedFrom));
		}
		
		if ( modifiedTo != null ) {
			searchPredicate = searchPredicate._and(queryModel.modified()._lt(searchQuery.newDateTimeArg()));
			queryParamList.add(new Timestamp(modifiedTo));
		}
		if ( modifiedBy != null )  { 
			searchPredicate = searchPredicate._and(queryModel.modifiedBy().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
			queryParamList.add("%" + CommonUtils.escapeSearchText(modifiedBy, '!') + "%"); //$NON-NLS-1$ //$NON-NLS-2$
	    }
		
		// The same half-open range applied to the current result's modified time.
		if ( resultModifiedFrom != null ) {
			searchPredicate = searchPredicate._and(queryModel.currentResult().modified()._gtOrEq(searchQuery.newDateTimeArg()));
			queryParamList.add(new Timestamp(resultModifiedFrom));
		}
		
		if ( resultModifiedTo != null ) {
			searchPredicate = searchPredicate._and(queryModel.currentResult().modified()._lt(searchQuery.newDateTimeArg()));
			queryParamList.add(new Timestamp(resultModifiedTo));
		}
		
		// Completion times are compared as raw long values on the current result's endTime, not as
		// Timestamps; from is inclusive, to exclusive.
		if ( resultCompletedFrom != null ) {
			searchPredicate = searchPredicate._and(queryModel.currentResult().endTime()._gtOrEq(searchQuery.newLongArg()));
			queryParamList.add(resultCompletedFrom);
		}
		
		// Example: resultCompletedTo 5000 adds endTime < 5000 AND endTime > 0, with values 5000
		// then 0 appended; a record whose endTime is 0 is excluded by an upper bound alone.
		if ( resultCompletedTo != null ) {
			searchPredicate = searchPredicate._and(queryModel.currentResult().endTime()._lt(searchQuery.newLongArg()));
			queryParamList.add(resultCompletedTo);
			//Making sure that only the valid Dates are taken
			searchPredicate = searchPredicate._and(queryModel.currentResult().endTime()._gt(searchQuery.newLongArg()));
			queryParamList.add(0L);
		}
				
		// In-list on the current result's state id. When the list holds the not-run state id,
		// records with no current result or a null state id also match; the loop stops at the
		// first not-run entry so the OR is added once.
		if ( stateIds != null ) {
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(queryModel.currentResult().state().id(),stateIds,queryParamList,searchQuery);
			// check to see if this list has the not run state.  If so, we need to also search for NULL state ids
			for(int i=0;i<stateIds.length;i++){
				if (stateIds[i].equals("com.ibm.rqm.execution.common.state.notrun")){ //$NON-NLS-1$
					statePredicate = statePredicate._or(queryModel.currentResult()._isNull())._or(queryModel.currentResult().stateId()._isNull());
					break;
				}
			}
			searchPredicate = searchPredicate._and(statePredicate);
		}
		
		// Rollup states are matched on lastRollupResult; the not-run id also matches records
		// without a last rollup result.
		if ( rollupStateIds != null ) {
			IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(queryModel.lastRollupResult().state().id(),rollupStateIds,queryParamList,searchQuery);
			// check to see if this list has the not run state.  If so, we need to also search for NULL state ids
			for(int i=0;i<rollupStateIds.length;i++){
				if (rollupStateIds[i].equals("com.ibm.rqm.execution.common.state.notrun")){ //$NON-NLS-1$
					statePredicate = statePredicate._or(queryModel.lastRollupResult()._isNull())._or(queryModel.currentResult().stateId()._isNull());
					break;
				}
			}
			searchPredicate = searchPredicate._and(statePredicate);
		}
		
		// Null means no filter. true keeps records whose current result is a rollup result; false
		// keeps non-rollup current results and records with no current result. The value is
		// appended after the predicate is built, still directly after its own placeholder.
		if(isRollupResult != null){
			IPredicate predicate = queryModel.currentResult().rollupResult()._eq(searchQuery.newBooleanArg());
			if(!isRollupResult){
				predicate = predicate._or(queryModel.currentResult()._isNull()); 
			}
			searchPredicate = searchPredicate._and(predicate);
			queryParamList.add(isRollupResult);
		}
		
		// Execution priorities are compared as strings in an in-list; no "Unassigned" handling
		// applies here.
		if ( executionPriorities != null ) {
			IPredicate priorityPredicate = CommonUtils.getBoundInListStringPredicate(queryModel.executionPriority(),executionPriorities,queryParamList,searchQuery);
			searchPredicate = searchPredicate._and(priorityPredicate);
		}	
	
		// Each comparator filter applies only when its comparator is non-null and its value is 0
		// or more; addPredicateWithComparator receives searchQuery and queryParamList for its
		// placeholder. Weight, estimate and time spent are record fields, while the point counts
		// and total points read the current result.
		if ( weightComparator != null && weightValue > -1 ) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.weight(),weightComparator,weightValue,"weightComparator")); //$NON-NLS-1$
				
		}
		
		if (passedPointComparator != null && passedPointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().pointsPassed(),passedPointComparator, passedPointValue, "passedPointComparator")); //$NON-NLS-1$
		}
			
		if (failedPointComparator != null && failedPointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().pointsFailed(),failedPointComparator, failedPointValue, "failedPointComparator")); //$NON-NLS-1$
		}
	
		if (blockedPointComparator != null && blockedPointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().pointsBlocked(),blockedPointComparator, blockedPointValue, "blockedPointComparator")); //$NON-NLS-1$
		}
	
		if (inconclusivePointComparator != null && inconclusivePointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().pointsInconclusive(),inconclusivePointComparator, inconclusivePointValue, "inconclusivePointComparator")); //$NON-NLS-1$
		}
	
		if (deferredPointComparator != null && deferredPointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().pointsDeferred(),deferredPointComparator, deferredPointValue, "deferredPointComparator")); //$NON-NLS-1$
		}
	
		if (permFailedPointComparator != null && permFailedPointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().pointsPermFailed(),permFailedPointComparator, permFailedPointValue, "permedPointComparator")); //$NON-NLS-1$
		}
	
		if (attemptedPointComparator != null && attemptedPointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().pointsAttempted(),attemptedPointComparator, attemptedPointValue, "attemptedPointComparator")); //$NON-NLS-1$
		}
	
		if (totalPointComparator != null && totalPointValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().weight(),totalPointComparator, totalPointValue, "totalPointComparator")); //$NON-NLS-1$
		}
	
		if (estimateComparator != null && estimateValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.estimate(),estimateComparator, estimateValue,"estimateComparator")); //$NON-NLS-1$
		}
	
		if (timeSpentComparator != null && timeSpentValue > -1) {
			searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.timeSpent(),timeSpentComparator, timeSpentValue,"timeSpentPointComparator")); //$NON-NLS-1$
		}

		// Custom attributes are applied twice with the same parameters: first against the record's
		// own extension fields, then, after setExtensionQueryModels swaps in the test case's
		// extension fields, against the test case with ItemScope.TEST_CASE_LITERAL.
		// setExtensionQueryModels changes customAttrParams, so after return it still holds the
		// test case models.
		if (customAttrParams != null) {
			customAttrParams.setExtensionQueryModels(queryModel.intExtensions(), queryModel.mediumStringExtensions(), queryModel.stringExtensions(), queryModel.timestampExtensions());
			searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams);
			
			customAttrParams.setExtensionQueryModels(queryModel.testCase().testCase().intExtensions(), queryModel.testCase().testCase().mediumStringExtensions(), 
					queryModel.testCase().testCase().stringExtensions(), queryModel.testCase().testCase().timestampExtensions());
			searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams, ItemScope.TEST_CASE_LITERAL);
		}

		
		return searchPredicate;
	}
	
	/**
	 * Collects defect references linked to each record's test cases and scripts. Each record's
	 * search handles are split by item type into versioned test case and versioned script UUIDs,
	 * and the returned map holds one entry per input record with lists under "testCase" and
	 * "testScript". Links are read either directly through the link service or, when useLinkIndex
	 * holds, by gathering OSLC URLs of matching items per record and querying the link index once
	 * after the loop.
	 */
	@SuppressWarnings("unchecked")
	@Override 
	public Map<ITestcaseExecutionRecord,Map<String, List<IReference>>> searchRelatedDefects(ParamsSearchRelatedDefects paramsSearchRelatedDefects) throws TeamRepositoryException {
		
        final IProjectAreaHandle projectArea = paramsSearchRelatedDefects.projectArea;
        final boolean includeArchived = paramsSearchRelatedDefects.includeArchived;
        // Link index lookups are used only when isPLEEnabledInProject is set and neither OSLC link
        // type is configured as a local link type.
        final boolean useLinkIndex = paramsSearchRelatedDefects.isPLEEnabledInProject &&
                !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#relatedTestCase") && !LinkIndexUtil.isLocalLinkType("http://open-services.net/ns/cm#affectsTestResult"); //$NON-NLS-1$ //$NON-NLS-2$
        final Map<ITestcaseExecutionRecord, Set<String>> testCaseTargetURLsMap = new HashMap<ITestcaseExecutionRecord, Set<String>>();
        final Map<ITestcaseExecutionRecord, Set<String>> testScriptTargetURLsMap = new HashMap<ITestcaseExecutionRecord, Set<String>>();
		final Map<ITestcaseExecutionRecord,Map<String,List<IReference>>> relatedDefectsReturnMap = new HashMap<ITestcaseExecutionRecord,Map<String,List<IReference>>>();
		
		// searchReferences is a raw map whose keys are records and whose values are the handles to
		// search for each; the unchecked cast relies on that shape.
		for(Object referenceEntry : paramsSearchRelatedDefects.searchReferences.entrySet()) {
            final Entry<ITestcaseExecutionRecord,IItemHandle[]> entry = (Entry<ITestcaseExecutionRecord,IItemHandle[]>) referenceEntry;
            final ITestcaseExecutionRecord testcaseExecutionRecord = entry.getKey();
            final IItemHandle[] searchReferences = entry.getValue();
			final List<UUID> vTestcaseUUIDs = new ArrayList<UUID>(searchReferences.length);
			final List<UUID> vScriptUUIDs = new ArrayList<UUID>(searchReferences.length);
			boolean testCaseRelatedFound = false;
			boolean testScriptRelatedFound = false;
			
			Map<String,List<IReference>> relatedDefects = new HashMap<String, List<IReference>>();
			// The per-record map is registered before any query runs, so a record with no matches
			// still appears with an empty or partly filled map.
			relatedDefectsReturnMap.put(testcaseExecutionRecord,relatedDefects);
			
            final BaseExecutionResultQueryModel.ExecutionResultQueryModel resultQueryModel = ExecutionResultQueryModel.ROOT;
            final IItemQuery resultTestCaseQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(resultQueryModel);

			// Handles of any other item type are ignored.
			for(int i=0;i<searchReferences.length;i++){
				if (searchReferences[i].getItemType().equals(IVersionedTestCase.ITEM_TYPE)) {
					vTestcaseUUIDs.add(searchReferences[i].getItemId());
					testCaseRelatedFound = true;
					
				}else if (searchReferences[i].getItemType().equals(IVersionedExecutionScript.ITEM_TYPE)) {
					vScriptUUIDs.add(searchReferences[i].getItemId());
					testScriptRelatedFound = true;
				}
			
			}
			
			final ILinkService linkService = (ILinkService) getService(ILinkService.class);
			final ILinkServiceLibrary linkServiceLibrary = (ILinkServiceLibrary) linkService.getServiceLibrary(ILinkServiceLibrary.class);
			
			IItemQueryPage page = null;
			
			// For test cases two queries run: execution results whose test case is in the list,
			// then execution records whose test case is in the list, each with distinct() and page
			// size Integer.MAX_VALUE. Their handles are merged into one array, so defects linked
			// to either kind of item are found.
			if(testCaseRelatedFound){
				List<IItemHandle> resultList = null;
				
	            List<Object> resultQueryParams = new ArrayList<Object>();
	            IPredicate searchResultPredicateTestCase = resultQueryModel.processArea().projectArea()._eq(resultTestCaseQuery.newItemHandleArg());
	            resultQueryParams.add(projectArea);
	            searchResultPredicateTestCase = searchResultPredicateTestCase._and(resultQueryModel.archived()._eq(resultTestCaseQuery.newBooleanArg()));
	            resultQueryParams.add(includeArchived);
	            IPredicate testCasePredicate = CommonUtils.getBoundInListUUIDPredicate(resultQueryModel.testCase().itemId(), vTestcaseUUIDs.toArray(new UUID[vTestcaseUUIDs.size()]), resultQueryParams, resultTestCaseQuery);
	            searchResultPredicateTestCase = searchResultPredicateTestCase._and(testCasePredicate);
	            
	            resultTestCaseQuery.filter(searchResultPredicateTestCase);
	            resultTestCaseQuery.distinct();
	            // Applied filters and retrieved the execution results for the test cases
	            page = getQueryService().queryItems(resultTestCaseQuery, resultQueryParams.toArray(), Integer.MAX_VALUE);
	            resultList = getAllItemHandlesForPages(page);
				
				final BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel ewiQueryModel = TestcaseExecutionRecordQueryModel.ROOT;
	            final IItemQuery ewiTestCaseQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(ewiQueryModel);

	            List<Object> ewiQueryParams = new ArrayList<Object>();
	            IPredicate searchEwiPredicateTestCase = ewiQueryModel.processArea().projectArea()._eq(ewiTestCaseQuery.newItemHandleArg());
	            ewiQueryParams.add(projectArea);
	            searchEwiPredicateTestCase = searchEwiPredicateTestCase._and(ewiQueryModel.archived()._eq(ewiTestCaseQuery.newBooleanArg()));
	            ewiQueryParams.add(includeArchived);
	            testCasePredicate = CommonUtils.getBoundInListUUIDPredicate(ewiQueryModel.testCase().itemId(), vTestcaseUUIDs.toArray(new UUID[vTestcaseUUIDs.size()]), ewiQueryParams, ewiTestCaseQuery);
	            searchEwiPredicateTestCase = searchEwiPredicateTestCase._and(testCasePredicate);
	            
	            ewiTestCaseQuery.filter(searchEwiPredicateTestCase);
	            ewiTestCaseQuery.distinct();
	            // Applied filters and retrieved the test execution records for the test cases
	            page = getQueryService().queryItems(ewiTestCaseQuery, ewiQueryParams.toArray(), Integer.MAX_VALUE);
	            // Adding ERs and TERs retrieved from different queries to a single list
	            resultList.addAll(getAllItemHandlesForPages(page));
	            
	            final IItemHandle[] ewiAndResultsWithTestCase = resultList.toArray(new IItemHandle[resultList.size()]);
	            
	            // In link index mode each handle becomes its OSLC URI string under the public
	            // repository URL, and the set is stored in testCaseTargetURLsMap for the batch
	            // query after the loop; nothing is put under "testCase" yet.
	            if (useLinkIndex) {
	                if (ewiAndResultsWithTestCase != null && ewiAndResultsWithTestCase.length > 0) {
	                	final Set<String> testCaseTargetURLs = new HashSet<String>();
	                    for (final IItemHandle handle : ewiAndResultsWithTestCase) {
	                        final String targetURL = URLUtil.toOslcURI(getPublicRepositoryURL(), projectArea, handle).toString();
	                        testCaseTargetURLs.add(targetURL);
	                    }
	                    testCaseTargetURLsMap.put(testcaseExecutionRecord, testCaseTargetURLs);
	                }
	            } else {
	            	// Direct mode reads defects over three link types on the merged handles:
	            	// blocking defect, result related-to defect and the OSLC related change
	            	// request; the "testCase" key is always set, possibly to an empty list.
	            	List<IReference> list = new ArrayList<IReference>();
					//get the defects related to test results from the retrived result
					if(ewiAndResultsWithTestCase != null && ewiAndResultsWithTestCase.length > 0) {
						list.addAll(getLinkedDefects(new String[] {"com.ibm.rqm.execution.linktype.ewiblockingdefect", "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", "com.ibm.rqm.oslc.linktype.testexecutionrecord.relatedChangeRequest"}, ewiAndResultsWithTestCase, linkService, linkServiceLibrary)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					}
					relatedDefects.put("testCase", list );//$NON-NLS-1$
				}
			}
			
			// Scripts search only execution results whose script is in the list, not records, and
			// only over the result related-to-defect link type.
			if(testScriptRelatedFound){
				List<IItemHandle> resultList = null;

				IItemQuery resultTestScriptQuery = (IItemQuery) IItemQuery.FACTORY.newInstance(resultQueryModel);
                List<Object> resultTestScriptParams = new ArrayList<Object>();
                IPredicate searchResultPredicateTestScript = resultQueryModel.processArea().projectArea()._eq(resultTestScriptQuery.newItemHandleArg())._and(
				resultQueryModel.archived()._eq(resultTestScriptQuery.newBooleanArg()));
				
				resultTestScriptParams.add(projectArea);
				resultTestScriptParams.add(includeArchived);
				IPredicate testScriptPredicate = CommonUtils.getBoundInListUUIDPredicate(resultQueryModel.vScript().itemId(), vScriptUUIDs.toArray(new UUID[vScriptUUIDs.size()]), resultTestScriptParams, resultTestScriptQuery);
				searchResultPredicateTestScript = searchResultPredicateTestScript._and(testScriptPredicate);
	            resultTestScriptQuery.filter(searchResultPredicateTestScript);
	            resultTestScriptQuery.distinct();

	            // Applied filters and retrieved the execution results for the test scripts
	            page = getQueryService().queryItems(resultTestScriptQuery, resultTestScriptParams.toArray(), Integer.MAX_VALUE);
	            resultList = getAllItemHandlesForPages(page);
				
	            final IItemHandle[] erResultsTestScript = resultList.toArray(new IItemHandle[resultList.size()]);

	            // Same URL collection as for test cases, stored in testScriptTargetURLsMap.
	            if (useLinkIndex) {
					if (erResultsTestScript != null && erResultsTestScript.length > 0) {
						final Set<String> tesScriptTargetURLs = new HashSet<String>();
						for (final IItemHandle handle : erResultsTestScript) {
	                        final String targetURL = URLUtil.toOslcURI(getPublicRepositoryURL(), projectArea, handle).toString();
	                        tesScriptTargetURLs.add(targetURL);
	                    }
						testScriptTargetURLsMap.put(testcaseExecutionRecord, tesScriptTargetURLs);
	                }
				} else {
        			List <IReference> list = new ArrayList<IReference>();
	    			if(erResultsTestScript != null && erResultsTestScript.length > 0) {
	    				list.addAll(getLinkedDefects(new String[] {"com.ibm.rqm.execution.linktype.eresultrelatedtodefect"}, erResultsTestScript, linkService, linkServiceLibrary)); //$NON-NLS-1$
	    			}
	    			relatedDefects.put("testScript",list); //$NON-NLS-1$
				}
			}
		}
		
        // Batch step for link index mode, skipped when no global configuration value is given, in
        // which case the records keep empty maps. URLs from both maps are unioned, so a URL shared
        // by several records is queried once, and links of the two OSLC types pointing at any of
        // them are fetched. Each returned link is matched against every record's URL sets, so a
        // link whose target belongs to two records is added to both.
        if (useLinkIndex && paramsSearchRelatedDefects.gcConfigValue != null) {
            final IRQMLinkIndexService rqmLinkIndexService = (IRQMLinkIndexService) getService(IRQMLinkIndexService.class);
            final Set<String> targetURLSet = new HashSet<String>();
            for (final Entry<ITestcaseExecutionRecord, Set<String>> entry : testCaseTargetURLsMap.entrySet()) {
                targetURLSet.addAll(entry.getValue());
            }
            for (final Entry<ITestcaseExecutionRecord, Set<String>> entry : testScriptTargetURLsMap.entrySet()) {
                targetURLSet.addAll(entry.getValue());
            }
            // The set is copied into an array through its iterator, in whatever order the HashSet
            // gives.
            final String[] targetURLs = new String[targetURLSet.size()];
            Iterator<String> iterator = targetURLSet.iterator();
            for (int i = 0; i < targetURLs.length; i++) {
                targetURLs[i] = iterator.next();
            }
            final String[] linkTypes = new String[] { "http://open-services.net/ns/cm#relatedTestExecutionRecord", "http://open-services.net/ns/cm#affectsTestResult" }; //$NON-NLS-1$ //$NON-NLS-2$
            final ILinkIndexService.LinkQueryResults results = rqmLinkIndexService.queryForLinksToTarget(targetURLs, paramsSearchRelatedDefects.gcConfigValue, linkTypes);
            for (ILinkIndexService.LinkTriple remoteLink : results.links) {
                for (final Entry<ITestcaseExecutionRecord, Set<String>> entry : testCaseTargetURLsMap.entrySet()) {
                    // The link's source URL is the defect; it becomes an IReference added under
                    // "testCase", with the list created on first use. A malformed source URL is
                    // logged and that link skipped for this record.
                    if (entry.getValue().contains(remoteLink.targetURL)) {
                        try {
                            final IReference defect = IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(remoteLink.sourceURL));
                            final Map<String, List<IReference>> map = relatedDefectsReturnMap.get(entry.getKey());
                            List<IReference> defects = map.get("testCase");//$NON-NLS-1$
                            if (defects == null) {
                                defects = new ArrayList<IReference>();
                                map.put("testCase", defects);//$NON-NLS-1$
                            }
                            defects.add(defect);
                        } catch (URISyntaxException e) {
							log.error(e.getMessage(), e);
                        }
                    }
                }
                // Same matching for script target URLs, filed under "testScript".
                for (final Entry<ITestcaseExecutionRecord, Set<String>> entry : testScriptTargetURLsMap.entrySet()) {
                    if (entry.getValue().contains(remoteLink.targetURL)) {
                        try {
                            final IReference defect = IReferenceFactory.INSTANCE.createReferenceFromURI(new URI(remoteLink.sourceURL));
                            final Map<String, List<IReference>> map = relatedDefectsReturnMap.get(entry.getKey());
                            List<IReference> defects = map.get("testScript");//$NON-NLS-1$
                            if (defects == null) {
                                defects = new ArrayList<IReference>();
                                map.put("testScript", defects);//$NON-NLS-1$
                            }
                            defects.add(defect);
                        } catch (URISyntaxException e) {
                        	log.error(e.getMessage(), e);
                        }
                    }
                }
            }
        }
        return relatedDefectsReturnMap;
	}
	
	/**
	 * Returns the shared static map itself, so any change a caller makes is seen by every
	 * instance.
	 */
	public HashMap<String, IField> getQueryFieldMap() {
		return QUERY_FIELD_MAP;
	}
	@Override
	public HashMap<String, SortingCategoryFields> getCategoryQueryFieldMap() {
		return CATEGORY_QUERY_FIELD_MAP;
	}
	
	/**
	 * Category queries and general queries both use the record model root.
	 */
	@Override
	public ISingleItemQueryModel getCateogryQueryModel() {
		return  TestcaseExecutionRecordQueryModel.ROOT;
	}
	

	@Override
	public ArtifactType getCategoryArtifactType() {
		return ArtifactType.TESTCASEEXECUTIONECORD;
	}

	@Override
	public IItemQueryModel getQueryModel() {
		return TestcaseExecutionRecordQueryModel.ROOT;
	}
	
	/**
	 * Supply the base class with the record's name field and the path from a record to its project
	 * area.
	 */
	@Override
	protected IStringField getQueryModelNameField() {
		return TestcaseExecutionRecordQueryModel.ROOT.name();
	}
	@Override
	protected ISingleItemQueryModel getProjectAreaQueryModel() {
		return TestcaseExecutionRecordQueryModel.ROOT.processArea().projectArea();
	}
	
	/**
	 * Maps a custom attribute type code to the record's extension field: 0 string, 1 medium
	 * string, 2 integer, 3 timestamp; any other code gives null.
	 */
	@Override
	public IStateExtensions getStateExtensionsQueryModel(CustomAttributeType type) {
		switch (type.getValue()) {
			case 0: // string
				return TestcaseExecutionRecordQueryModel.ROOT.stringExtensions();
			case 1: // medium string
				return TestcaseExecutionRecordQueryModel.ROOT.mediumStringExtensions();
			case 2: // integer
				return TestcaseExecutionRecordQueryModel.ROOT.intExtensions();
			case 3: // timestamp
				return TestcaseExecutionRecordQueryModel.ROOT.timestampExtensions();
		}
		
		return null;
	}
	
	/**
	 * Scope code 0 selects the linked test case's extensions; every other scope falls back to the
	 * record's own.
	 */
	@Override
	public IStateExtensions getCrossArtifactStateExtensions(ItemScope itemScope, CustomAttributeType type) {
		switch (itemScope.getValue()){
		case 0: // test case
			return getTestCaseExtensions(type);
		default:
			return getStateExtensionsQueryModel(type);
		}
	}
	
	/**
	 * Same type-code mapping as getStateExtensionsQueryModel, reached through
	 * testCase().testCase().
	 */
	private IStateExtensions getTestCaseExtensions(CustomAttributeType type){
		switch (type.getValue()){
		case 0: // string
			return TestcaseExecutionRecordQueryModel.ROOT.testCase().testCase().stringExtensions();
		case 1: // medium string
			return TestcaseExecutionRecordQueryModel.ROOT.testCase().testCase().mediumStringExtensions();
		case 2: // integer
			return TestcaseExecutionRecordQueryModel.ROOT.testCase().testCase().intExtensions();
		case 3: // timestamp
			return TestcaseExecutionRecordQueryModel.ROOT.testCase().testCase().timestampExtensions();
		}

		return null;
	}
	
	/**
	 * Builds the free-text predicate: a long OR of case-insensitive LIKE tests sharing the
	 * caller's textArg with '!' as escape, plus equality tests on values derived from the text.
	 * Only the derived values add placeholders and parameters here, in this order: one per
	 * matching result state, then the priority key if found, then intVal if given. The value of
	 * textArg itself is supplied by the caller.
	 */
	@Override
	public IPredicate createTextPredicate(IQuery query, List<Object> queryParams, IProjectAreaHandle projectArea, IStringInputArg textArg, final String textFilter, final Integer intVal, Float floatVal, Boolean boolVal) {
		final BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		// Matches the record name, owner, originator and last modifier by display name or user id,
		// and the phase iteration name.
		IPredicate textPredicate = queryModel.name()._ignoreCaseLike(textArg, '!');
		textPredicate = textPredicate._or(queryModel.owner().name()._ignoreCaseLike(textArg, '!'));
		textPredicate = textPredicate._or(queryModel.owner().userId()._ignoreCaseLike(textArg, '!'));
		textPredicate = textPredicate._or(queryModel.originator().name()._ignoreCaseLike(textArg, '!'));
		textPredicate = textPredicate._or(queryModel.originator().userId()._ignoreCaseLike(textArg, '!'));
		textPredicate = textPredicate._or(queryModel.modifiedBy().name()._ignoreCaseLike(textArg, '!'));
		textPredicate = textPredicate._or(queryModel.modifiedBy().userId()._ignoreCaseLike(textArg, '!'));
		textPredicate = textPredicate._or(queryModel.phase().iteration().name()._ignoreCaseLike(textArg, '!'));
		
		// Match result states by their display names
		try {
			// The display-name lookup can return several states, each adding its own string
			// placeholder with that state's id. A TeamRepositoryException from the lookup leaves
			// out state matches instead of failing the search.
			final List<IExecutionResultState> rStateList = ExecutionResultUtil.getResultStatesByDisplayName(textFilter, (IExecutionResultStateService)getService(IExecutionResultStateService.class),projectArea);
			for (final IExecutionResultState rState : rStateList) {
				final IPredicate statePredicate = queryModel.currentResult().state().id()._eq(query.newStringArg());
				queryParams.add(rState.getId());
				textPredicate = textPredicate._or(statePredicate);
			}
		}catch (TeamRepositoryException te) {
		    // state lookup failures are ignored
		}
		
		// The text is mapped to a priority key using the project area's UUID string; null means
		// the text names no priority and no clause is added.
		final IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
		final String priorityKey = getPriorityKeyByName(textFilter,projectArea.getItemId().getUuidValue(),pSvc);
		if (priorityKey!=null) {
			textPredicate = textPredicate._or(queryModel.executionPriority()._eq(query.newStringArg()));
			queryParams.add(priorityKey);
		}

		// Linked test case, test plan, default script, build record and category names count only
		// while those items are not archived; channels count only while not deleted.
		IPredicate testCasePredicate = queryModel.testCase().testCase().name()._ignoreCaseLike(textArg, '!');
		testCasePredicate = testCasePredicate._and(queryModel.testCase().archived()._isFalse());
		textPredicate = textPredicate._or(testCasePredicate);
		
		IPredicate testPlanPredicate = queryModel.testPlan().testPlan().name()._ignoreCaseLike(textArg, '!');
		testPlanPredicate = testPlanPredicate._and(queryModel.testPlan().archived()._isFalse());
		textPredicate = textPredicate._or(testPlanPredicate);
		
		IPredicate testScriptPredicate = queryModel.vDefaultScript().executionScript().name()._ignoreCaseLike(textArg, '!');
		testScriptPredicate = testScriptPredicate._and(queryModel.vDefaultScript().executionScript().archived()._isFalse());
		textPredicate = textPredicate._or(testScriptPredicate);
		
		IPredicate channelPredicate = queryModel.configuration().channels().name()._ignoreCaseLike(textArg, '!');
		channelPredicate = channelPredicate._and(queryModel.configuration().channels().deleted()._isFalse());
		textPredicate = textPredicate._or(channelPredicate);
		
		IPredicate buildRecPredicate = queryModel.currentResult().buildRecord().name()._ignoreCaseLike(textArg, '!');
		buildRecPredicate = buildRecPredicate._and(queryModel.currentResult().buildRecord().archived()._isFalse());
		textPredicate = textPredicate._or(buildRecPredicate);
		
		IPredicate configurationPredicate = queryModel.configuration().name()._ignoreCaseLike(textArg, '!');
		textPredicate = textPredicate._or(configurationPredicate);
		
		IPredicate categoryPredicate = queryModel.collections().name()._ignoreCaseLike(textArg, '!');
		categoryPredicate = categoryPredicate._and(queryModel.collections().archived()._isFalse());
		categoryPredicate = categoryPredicate._and(queryModel.collections().categoryType().archived()._isFalse());
		textPredicate = textPredicate._or(categoryPredicate);
		
		// Categories of the record's test case also match, provided the category and its category
		// type are not archived.
		BaseTestCaseQueryModel.TestCaseQueryModel testcaseQueryModel = queryModel.testCase().testCase();
		IPredicate parentCategoryPredicate = testcaseQueryModel.collections().name()._ignoreCaseLike(textArg, '!');
		parentCategoryPredicate = parentCategoryPredicate._and(testcaseQueryModel.collections().archived()._isFalse());
		parentCategoryPredicate = parentCategoryPredicate._and(testcaseQueryModel.collections().categoryType().archived()._isFalse());
		textPredicate = textPredicate._or(parentCategoryPredicate);
		
		IPredicate parentArtifactCategoryPredicate = testcaseQueryModel.collections().name()._ignoreCaseLike(textArg, '!');
		parentArtifactCategoryPredicate = parentArtifactCategoryPredicate._and(queryModel.collections().archived()._isFalse());
		parentArtifactCategoryPredicate = parentArtifactCategoryPredicate._and(queryModel.collections().categoryType().archived()._isFalse());
		textPredicate = textPredicate._or(parentArtifactCategoryPredicate);
		
		// One integer placeholder is shared by the id and weight tests, so intVal is appended
		// once; input 42 matches records with id 42 or weight 42.
		if (intVal != null) {
			final INumericInputArg numberArg = query.newIntegerArg();
			queryParams.add(intVal);
			textPredicate = textPredicate._or(queryModel.id()._eq(numberArg));
			textPredicate = textPredicate._or(queryModel.weight()._eq(numberArg));
		}
		
		// Custom attributes and link comments are ORed in last; the result defect links are
		// searched at the current result's target end and the deployment links at the record's
		// source end.
		textPredicate = appendCustomAttributeTextPredicate(query, queryParams, projectArea, textPredicate, textArg, textFilter, intVal, floatVal, boolVal);
		//Last OSLC Links
		textPredicate = textPredicate._or(createLinkCommentTextPredicate("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", (BaseItemHandleQueryModel.ItemHandleQueryModel) queryModel.currentResult(), ITestArtifactCommon.EndpointType.TARGET, textArg)); //$NON-NLS-1$
		textPredicate = textPredicate._or(createLinkCommentTextPredicate("com.ibm.rqm.execution.linktype.runsondeployment", (BaseItemHandleQueryModel.ItemHandleQueryModel) queryModel, ITestArtifactCommon.EndpointType.SOURCE, textArg)); //$NON-NLS-1$
		return textPredicate;
	}
	
	/**
	 * Entry point for filtered searches. It takes the base predicate from createIPredicate, then
	 * adds category filters for the record and its test case, an optional blocking-defect filter,
	 * OSLC link filters and script-step count filters. searchQuery and queryParamList are shared
	 * with every helper and must be used together when the query runs. Returns null when the
	 * blocking filter leaves no records.
	 */
	public IPredicate getTestcaseExecutionRecordFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IProjectAreaHandle projectAreaHandle, IProcessAreaHandle[] teamAreas,
			boolean includeArchived, boolean isArchived, boolean isPurged, int id, String name, 
			String testCaseName, UUID[] vTestCaseUUIDs, String configuration, UUID[] originators, UUID[] owners,
			String[] stateIds, String[] rollupStateIds, String[] categories, 
			String weightComparator, int weightValue,
			String passedPointComparator, int passedPointValue,
			String failedPointComparator, int failedPointValue, 
			String blockedPointComparator, int blockedPointValue, 
			String inconclusivePointComparator, int inconclusivePointValue,
			String deferredPointComparator, int deferredPointValue, 
			String permFailedPointComparator, int permFailedPointValue, 
			String attemptedPointComparator, int attemptedPointValue, 
			String totalPointComparator, int totalPointValue,
			String estimateComparator, long estimateValue,
			String timeSpentComparator, long timeSpentValue,
			String testPlanName, String [] vTestPlanUUIDs, boolean includeUnassignedTestPlan, String[] tserItemUUIDs,
			String[] testPhases, String defaultScriptName, boolean isForNoneScript, String [] vScriptUUIDs,
			Boolean isBlocking , int communityRisk, int calculatedRisk, 
			Long modifiedFrom, Long modifiedTo, String modifiedBy, Long resultModifiedFrom, Long resultModifiedTo,
			Long resultCompletedFrom, Long resultCompletedTo,
			String[] executionPriorities, ParamsCustomAttributes customAttrParams, String[] parentArtifactCategories, String[] channelIds, String defects, String reqTCLink, String virtualService, String buildRecordNameText, String buildRecordNameComparator, Boolean isRollupResult ,
			int scriptStepCountValue, String scriptStepCountComparator,			
			int scriptStepCountPassedValue, String scriptStepCountPassedComparator,
			int scriptStepCountFailedValue, String scriptStepCountFailedComparator,
			int scriptStepCountBlockedValue, String scriptStepCountBlockedComparator, 
			int scriptStepCountInconclusiveValue, String scriptStepCountInconclusiveComparator,
			int scriptStepCountDeferredValue, String scriptStepCountDeferredComparator, 
			int scriptStepCountPermFailedValue, String scriptStepCountPermFailedComparator, 
			int scriptStepCountAttemptedValue, String scriptStepCountAttemptedComparator
			
			) throws TeamRepositoryException {
		// started is used only for the debug timing output.
		final long started = System.currentTimeMillis();
		if (log.isDebugEnabled())
			log.debug("searchExecutionWorkItems: entry; time elapsed: "+(System.currentTimeMillis()-started)); //$NON-NLS-1$
        
		BaseTestcaseExecutionRecordQueryModel.TestcaseExecutionRecordQueryModel queryModel = TestcaseExecutionRecordQueryModel.ROOT;
		
        IPredicate searchPredicate = createIPredicate(searchQuery, queryParamList, queryModel, projectAreaHandle, teamAreas, includeArchived, isArchived, isPurged, id, name, testCaseName, vTestCaseUUIDs, configuration, originators, owners, stateIds, rollupStateIds, weightComparator, weightValue, passedPointComparator, passedPointValue, failedPointComparator, failedPointValue, blockedPointComparator, blockedPointValue, inconclusivePointComparator, inconclusivePointValue, deferredPointComparator, deferredPointValue, permFailedPointComparator, permFailedPointValue, attemptedPointComparator, attemptedPointValue, totalPointComparator, totalPointValue, estimateComparator, estimateValue, timeSpentComparator, timeSpentValue, testPlanName, vTestPlanUUIDs, includeUnassignedTestPlan,tserItemUUIDs, testPhases, defaultScriptName, isForNoneScript, vScriptUUIDs, communityRisk, calculatedRisk, modifiedFrom, modifiedTo, modifiedBy, resultModifiedFrom, resultModifiedTo,
        resultCompletedFrom, resultCompletedTo, executionPriorities, customAttrParams, channelIds, buildRecordNameText, buildRecordNameComparator, isRollupResult);
    			
        // Record categories and parent test case categories each go through
        // appendCategoryPredicate with their own model and artifact type.
        if (categories != null) {
            searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList, queryModel, queryModel.collections(), ArtifactType.TESTCASEEXECUTIONECORD, categories);
        }
        
        if (parentArtifactCategories != null) {
        	BaseTestCaseQueryModel.TestCaseQueryModel testCaseQueryModel = queryModel.testCase().testCase();
        	searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList, testCaseQueryModel, testCaseQueryModel.collections(), ArtifactType.TESTCASE, parentArtifactCategories);
        }
		
		List<IItemHandle> resultList;
		 // Blocking status is decided in memory, so the query runs here with the filters built so
		 // far. The handles are filtered by filterEWIByIsBlocking, and searchPredicate is replaced
		 // by an item-id in-list of the survivors; the filters added after this block are ANDed
		 // onto that list.
		 if (isBlocking != null ) { 
				 IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		         query.filter(searchPredicate);
		         query.distinct();
		         if (log.isDebugEnabled())
		        	 log.debug("searchExecutionWorkItems: begin execute query; time elapsed: "+(System.currentTimeMillis()-started)); //$NON-NLS-1$
		         IItemQueryPage page = getQueryService().queryItems(query, queryParamList.toArray(), 512);
				 resultList = getAllItemHandlesForPages(page);
				 if ( isBlocking != null ) {
					 resultList = filterEWIByIsBlocking(resultList, isBlocking.booleanValue());
				 }
				 UUID[] filteredUUIDs = new UUID[resultList.size()];
				 int count = 0;
				 for ( IItemHandle i : resultList ) {
					 filteredUUIDs[count] = i.getItemId();
					 count++;
				 }
				 // No survivors means no record can match, and null is returned in place of a
				 // predicate; callers must check for it.
				 if ( filteredUUIDs.length <= 0 ) {
					 return null;
				 }
				 searchPredicate = CommonUtils.getBoundInListUUIDPredicate(queryModel.itemId(), filteredUUIDs, queryParamList, searchQuery);
		    }
           
        
        // defects filters on OSLC links of the result related-to-defect type on the current
        // result; reqTCLink on the test case's validates-requirement links; virtualService on the
        // record's runs-on-deployment links.
        if ( defects != null ) {
        	
        	BaseExecutionResultQueryModel.ExecutionResultQueryModel resultQueryModel = queryModel.currentResult();
 			searchPredicate = createOSLCLinkPredicate(defects, resultQueryModel, resultQueryModel, searchPredicate, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", ITestArtifactCommon.EndpointType.TARGET); //$NON-NLS-1$
        }
 		
        if ( reqTCLink != null ) {
 			searchPredicate = createOSLCLinkPredicate(reqTCLink, queryModel.testCase(),queryModel.testCase(),
 					searchPredicate, "com.ibm.rqm.planning.linktype.testcase.validatesRequirement",ITestArtifactCommon.EndpointType.SOURCE); //$NON-NLS-1$
        }
        
        if ( virtualService != null ) {
        	searchPredicate = createOSLCLinkPredicate(virtualService, queryModel,queryModel, searchPredicate, "com.ibm.rqm.execution.linktype.runsondeployment", ITestArtifactCommon.EndpointType.SOURCE); //$NON-NLS-1$
        }
        
        // Total step count: records with a current result compare its scriptStepCount, records
        // without one compare their default script's scriptStepCount instead. Two placeholders are
        // created with the same value, so a record with no current result still matches a count
        // filter of 5 when its default script's count fits.
        if ( scriptStepCountComparator != null && scriptStepCountValue > -1) {
			IPredicate countPredicate = addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCount(), scriptStepCountComparator, scriptStepCountValue, "scriptStepCountComparator"); //$NON-NLS-1$
			IPredicate nullCheckPredicate = queryModel.currentResult()._isNull();
			nullCheckPredicate = nullCheckPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.vDefaultScript().scriptStepCount(), scriptStepCountComparator, scriptStepCountValue, "scriptStepCountComparator")); //$NON-NLS-1$
			searchPredicate = searchPredicate._and(countPredicate._or(nullCheckPredicate));
        }
			
        // The per-status step counters have no fallback and read the current result only.
        if ( scriptStepCountPassedComparator != null && scriptStepCountPassedValue > -1) {
			 searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCountPassed(), scriptStepCountPassedComparator, scriptStepCountPassedValue, "scriptStepCountPassedComparator"));
        }
        
        if ( scriptStepCountFailedComparator != null && scriptStepCountFailedValue > -1) {
			 searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCountFailed(), scriptStepCountFailedComparator, scriptStepCountFailedValue, "scriptStepCountFailedComparator"));
        }
        
        if ( scriptStepCountBlockedComparator != null && scriptStepCountBlockedValue > -1) {
			 searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCountBlocked(), scriptStepCountBlockedComparator, scriptStepCountBlockedValue, "scriptStepCountBlockedComparator"));
		}
        
        if ( scriptStepCountInconclusiveComparator != null && scriptStepCountInconclusiveValue > -1) {
			 searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCountInconclusive(), scriptStepCountInconclusiveComparator, scriptStepCountInconclusiveValue, "scriptStepCountInconclusiveComparator"));
        }
        
        if ( scriptStepCountDeferredComparator != null && scriptStepCountDeferredValue > -1) {
			 searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCountDeferred(), scriptStepCountDeferredComparator, scriptStepCountDeferredValue, "scriptStepCountDeferredComparator"));
		}
        
        if ( scriptStepCountPermFailedComparator != null && scriptStepCountPermFailedValue > -1) {
			 searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCountPermFailed(), scriptStepCountPermFailedComparator, scriptStepCountPermFailedValue, "scriptStepCountPermFailedComparator"));
		}
        
        if ( scriptStepCountAttemptedComparator != null && scriptStepCountAttemptedValue > -1) {
			 searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, queryModel.currentResult().scriptStepCountAttempted(), scriptStepCountAttemptedComparator, scriptStepCountAttemptedValue, "scriptStepCountAttemptedComparator"));
		}
        
		return searchPredicate;
	}
	
	/**
	 * Delegates to ExecutionRestServiceUtil with its first flag set to true.
	 */
	private List<IReference> getLinkedDefects(String[] linkTypeIds, IItemHandle[] targetItems, ILinkService linkService, ILinkServiceLibrary linkServiceLibrary)
			throws TeamRepositoryException {
		return ExecutionRestServiceUtil.getLinkedDefects(true, linkTypeIds, targetItems, linkService, linkServiceLibrary);
	}
		
	/**
	 * Filters record handles by whether they have at least one blocking defect link. For
	 * isBlocking true the map starts empty and records with a blocking link are added; for false
	 * it starts with every record and those with a blocking link are removed. Keying by item id
	 * removes duplicates when a record has several blocking links. Example: record R with one open
	 * and one closed defect counts as blocking, so it is kept for true and dropped for false.
	 */
	private List<IItemHandle> filterEWIByIsBlocking(List<IItemHandle> itemHandles, boolean isBlocking) 
		throws TeamRepositoryException  {
		
		// Initial capacity only: 20 when collecting blocking records, the full input size when
		// every handle is prefilled.
		Map<UUID, IItemHandle> results = new HashMap<UUID, IItemHandle>(isBlocking ? 20 : itemHandles.size());
		IRepositoryItemService repoSrv = (IRepositoryItemService) this.getService(IRepositoryItemService.class);
		String[] wiProps = new String[] {IWorkItem.STATE_PROPERTY};
		
		if (!isBlocking){
			// Prefill with all handles
			for(IItemHandle h: itemHandles){
				results.put(h.getItemId(), h);
			}
		}
		
		
		// One findLinks call fetches blocking-defect links for all handles at once, with the
		// records on the target end.
		Collection<ILink> blockingDefectLinks = findLinks(itemHandles.toArray(new IItemHandle[itemHandles.size()]),
				LinkEndpoints.TER_BLOCKING_DEFECT.getLinkType(),ITestArtifactCommon.EndpointType.TARGET);
		for(ILink link: blockingDefectLinks){
			// The target resolves to the record handle used as the map key.
			IItemHandle itemHandle = (IItemHandle) link.getTargetRef().resolve();
			boolean thisLinkIsBlocking = false;
			
			Object object = link.getSourceRef().resolve();
			IReference sourceRef = link.getSourceRef();
			// A local work item source is fetched with only its state property before its state id
			// is tested; a null state also counts as blocking.
			if (object instanceof IWorkItemHandle){
				IWorkItemHandle wiHandle = (IWorkItemHandle) object;
				IWorkItem workItem = (IWorkItem) repoSrv.fetchItem((IWorkItemHandle)wiHandle,  wiProps);
				String defectIStateId = workItem.getState2()==null? null : workItem.getState2().getStringIdentifier();
				//Any state other than "5" and "3" makes the defect a blocking one
				if(! "5".equals(defectIStateId) && ! "3".equals(defectIStateId)){ //$NON-NLS-1$ //$NON-NLS-2$
					thisLinkIsBlocking = true;
				} 
			} else if (sourceRef != null && sourceRef.isURIReference()) { 
				// A remote defect's state group is read from the JSON extra info under
				// workItemStateGroup, and only "closed" is not blocking. Missing extra info leaves
				// wiState null and a missing key gives the string "null", so both count as
				// blocking; sources of any other kind are not blocking.
				IURIReference defectRef = (IURIReference) sourceRef;
				String wiState = null;
				if (defectRef.getExtraInfo() != null) {
					Map<String, String> defectProps = Util.readJsonString(defectRef.getExtraInfo());
					wiState = String.valueOf(defectProps.get("workItemStateGroup")); //$NON-NLS-1$
				}
				if (! ("closed".equals(wiState) ) ) { //$NON-NLS-1$
					thisLinkIsBlocking = true;
				}
			}

			if(thisLinkIsBlocking){
				if (isBlocking ){
					results.put(itemHandle.getItemId(), itemHandle);
				}else{
					results.remove(itemHandle.getItemId());
				}
			}
		}
		
		// The order of the returned list follows the HashMap, not the input list.
		return new ArrayList<IItemHandle>(results.values());
	}

	/**
	 * The type check is an assert, active only when assertions are enabled; otherwise a wrong type
	 * fails at the cast. Indexing matches what saveEWI does.
	 */
	@Override
	void indexExecutionRecord(IExecutionRecord eRecord) throws TeamRepositoryException {
		assert(eRecord instanceof ITestcaseExecutionRecord);
		final ITestcaseExecutionRecord executionWorkItem = (ITestcaseExecutionRecord) eRecord;
		index(new ExecutionWorkItemArtifact(executionWorkItem, (IRepositoryItemService) getService(IRepositoryItemService.class), (IContentService) getService(IContentService.class)));
	}

	/**
	 * Restore and purge handlers are created anew on each call and bound to this service; the raw
	 * casts adapt them to the generic return types.
	 */
	@Override
	public RestoreHandler<ITestcaseExecutionRecord> getRestoreHandler() {
		return (RestoreHandler) new TestCaseExecutionRecordRestoreHandler(this);
	}

	@Override
	public PurgeHandler<ITestcaseExecutionRecord> getPurgeHandler() {
		return (PurgeHandler) new TestCaseExecutionRecordPurgeHandler(this);
	}
	
	@Override
	public ItemScope getItemScope() {
		return ItemScope.TESTCASE_EXECUTIONRECORD_LITERAL;
	}
	
	public IDistributedOperationService getCacheService() {
		return (IDistributedOperationService) getService(IDistributedOperationService.class);
	}
	
	/**
	 * Checks non-archived records with exactly newName in the project area;
	 * TestArtifactDuplicateNameOnSaveFilter then decides from that list, the item being saved and
	 * the current transaction.
	 */
	protected boolean doesAnotherArtifactExistWithThisName(IProjectAreaHandle projectAreaHandle, IItem item, String newName) throws TeamRepositoryException{
		IExecutionRecord[] itemsWithSameNameInRepo = findAllExecutionWorkItemsByName(newName, false, projectAreaHandle);
		TestArtifactDuplicateNameOnSaveFilter filter = new TestArtifactDuplicateNameOnSaveFilter((IRepositoryItemService)getService(IRepositoryItemService.class), projectAreaHandle, newName);
		return filter.isDuplicateWithinItemListOrCurrentTransaction(item, itemsWithSameNameInRepo,  ITestcaseExecutionRecord.ITEM_TYPE);
	}

	/**
	 * Parent categories of a record are those of its test case, reached through
	 * testCase().testCase().
	 */
	public ArtifactType getParentCategoryArtifactType() {
		return ArtifactType.TESTCASE;
	}

	public ISingleItemQueryModel getParentCateogryQueryModel() {
		return TestcaseExecutionRecordQueryModel.ROOT.testCase().testCase();
	}

	/**
	 * Returns handles of records modified at or after date in the project area, optionally
	 * excluding those already in notInConfig. The helper fills params while it builds the query;
	 * page size Integer.MAX_VALUE.
	 */
	@Override
	public ITestcaseExecutionRecordHandle[] findAllTestcaseExecutionRecordHandlesByModifiedSince(
			IProjectAreaHandle projectArea, IConfiguration notInConfig, Date date,
			boolean includeArchived) throws TeamRepositoryException {
		List<Object> params = new ArrayList<Object>(5);
		IItemQuery query = createTestCasesExecutionRecordsByModifiedSinceQuery(projectArea, notInConfig, date, includeArchived, params);
		IItemQueryPage pg=getQueryService().queryItems(query, params.toArray(), Integer.MAX_VALUE);
		List<IItemHandle> results = getAllItemHandlesForPages(pg);
		return results.toArray(new ITestcaseExecutionRecordHandle[results.size()]);
	}
}
