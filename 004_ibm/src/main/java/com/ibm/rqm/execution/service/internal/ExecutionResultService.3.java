package com.ibm.rqm.execution.service.internal;

import com.ibm.rqm.common.service.util.ChildrenQueryItems;
import com.ibm.rqm.configmanagement.service.IStreamCreationParticipant;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.execution.common.IVariableName;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.query.BaseExecutionResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseExecutionTaskResultQueryModel;
import com.ibm.rqm.execution.common.model.query.BaseVariableNameQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.planning.common.IVersionedExecutionScriptHandle;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class ExecutionResultService extends TestArtifactCommon implements IExecutionResultService, ICategorizedService,
		ICustomAttributeService, IIdGeneratorService, ExecutionFrameworkConstants, IStreamCreationParticipant {

	/**
	 * Singleton constants and constraints
	 */
	private static class HelperSingletons {
		private static ChildrenQueryItems inListTestScriptConstraint = new ChildrenQueryItems(
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vScript(),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vScript().itemId());

		private static ChildrenQueryItems inListCopiedFromConstraint = new ChildrenQueryItems(
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedFrom(),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedFrom().itemId());

		private static ChildrenQueryItems inListCopiedRootConstraint = new ChildrenQueryItems(
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedRoot(),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedRoot().itemId());
	}

	/**
	 * Query factory for all the queries on execution result
	 */
	private ExecutionResultQueryFactory queryFactory;
	
	
	// Query fields keyed by lower-cased column name
	private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();

	/**
	 * Sorting category fields keyed by column name.
	 */
	private static final HashMap<String, ICategorizedService.SortingCategoryFields> CATEGORY_QUERY_FIELD_MAP = 
			new HashMap<String, ICategorizedService.SortingCategoryFields>();

	@Override
	public IExecutionResult[] findExecutionResultOrderById(final ITestcaseExecutionRecordHandle tcerHandle,
			boolean includeArchived, IProjectAreaHandle projectArea, int maxItems, boolean excludeInProgressResult)
			throws TeamRepositoryException {
		
		IItemQuery query = this.queryFactory.createAllExecResultQueryByTestcaseExecutionRecordOrderById(
				includeArchived, excludeInProgressResult);
		// Integer.MAX_VALUE means "no limit", so no result limit is set. Any other value,
		// including zero or a negative number, is passed to setResultLimit as it stands.
		if (maxItems != Integer.MAX_VALUE) {
			query.setResultLimit(maxItems);
		}	
		IQueryService querySvc = (IQueryService) getService(IQueryService.class);
		// The page size is Integer.MAX_VALUE, so the page never splits the results. Any cap comes
		// only from the result limit set above.
		IItemQueryPage page = querySvc.queryItems(query, new Object[] { projectArea, tcerHandle }, Integer.MAX_VALUE);
		List<IItem> results = getAllItemsForPages(page);
		return results.toArray(new IExecutionResult[results.size()]);
	}
	@Override
	public IExecutionResultHandle[] findExecutionResultWithTestcaseExecutionRecord(
			ITestcaseExecutionRecordHandle terHandle, boolean includeArchived, IProjectAreaHandle projectArea)
			throws TeamRepositoryException {

		// A null record handle returns null, not an empty array. Callers must check for null
		// before they iterate.
		if (terHandle != null) {
			IItemQueryPage page = getQueryService().queryItems(
					this.queryFactory.createAllExecResultQueryByTestcaseExecutionRecord(includeArchived),
					new Object[] { projectArea, terHandle }, 1000);
			List<IItemHandle> results = getAllItemHandlesForPages(page);
			return results.toArray(new IExecutionResultHandle[results.size()]);
		}

		// Null here is separate from an empty array, which means the record exists but has no
		// results.
		return null;
	}

	
	/**
	 * Returns handles for the results of a test case execution record, filtered by the
	 * last-modified timestamp through the restore query. The page size is 1000, and all pages are
	 * collected.
	 */
	public IExecutionResultHandle[] findExecutionResultsWithExecutionRecordRestore(
			ITestcaseExecutionRecordHandle terHandle, IProjectAreaHandle projectArea, Timestamp lastModified)
			throws TeamRepositoryException {
		// As with the method above, a null record handle returns null and not an empty array.
		if (terHandle != null) {
			IItemQueryPage page = getQueryService().queryItems(
					this.queryFactory.createAllExecResultQueryByTestcaseExecutionRecordRestore(),
					new Object[] { projectArea, terHandle, lastModified }, 1000);
			List<IItemHandle> results = getAllItemHandlesForPages(page);
			return results.toArray(new IExecutionResultHandle[results.size()]);
		}

		return null;
	}

	@Override
	public IExecutionResult findLastPassedResultForTestCaseAndTestScript(IVersionedTestCaseHandle tch,
			IVersionedExecutionScriptHandle tsh) throws TeamRepositoryException {

		IQueryService querySvc = (IQueryService) getService(IQueryService.class);

		BaseExecutionResultQueryModel.ExecutionResultQueryModel queryModel = 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(queryModel);
		// The query is made distinct so that the joins through test case and script cannot yield
		// the same result more than once.
		query.distinct();
		ArrayList<Object> paramList = new ArrayList<Object>();
		IPredicate predicate = queryModel.testCase()._eq(query.newItemHandleArg());
		paramList.add(tch);
		predicate = predicate._and(queryModel.vScript()._eq(query.newItemHandleArg()));
		paramList.add(tsh);
		predicate = predicate._and(queryModel.archived()._isFalse());
		// Only the PASSED severity is matched, so any state with that severity counts as passed.
		// Archived results are excluded.
		predicate = predicate._and(queryModel.state().severity()
				._eq(Integer.valueOf(IExecutionResultStateService.DefaultExecutionState.PASSED.getSeverity())));
		query.filter(predicate);

		// Results are sorted by end time, newest first, and one row is fetched. The newest passing
		// result is therefore the one returned.
		query.orderByDsc(queryModel.endTime());
		IItemQueryPage page = querySvc.queryItems(query, paramList.toArray(new Object[paramList.size()]), 1);
		List<IItem> results = getAllItemsForPages(page);
		if (results != null && results.size() > 0) {
			return (IExecutionResult) results.get(0);
		}

		return null;
	}

	public IVariableName findVariableName(String name) throws TeamRepositoryException {
		BaseVariableNameQueryModel.VariableNameQueryModel evQueryModel = 
				BaseVariableNameQueryModel.VariableNameQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(evQueryModel);
		IPredicate predicate = evQueryModel.name()._eq(query.newStringArg());
		query.filter(predicate);

		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		// The page size is 1 because only the first match is used. If several variable names share
		// the name, whichever one the query returns first wins.
		IItemQueryPage page = queryService.queryItems(query, new Object[] { name }, 1);
		List<IItem> results = getAllItemsForPages(page);

		if (results != null && results.size() > 0) {
			return (IVariableName) results.get(0);
		}

		ITransactionService transactionService = (ITransactionService) getService(ITransactionService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(
				IRepositoryItemService.class);

		int currentTransactionType = transactionService.currentTransactionType();
		// Transaction types 2 and 4 are the only ones in which items saved earlier in the same
		// transaction are searched. They may not be visible to the query above yet. Any other type
		// returns null after a query miss.
		if (currentTransactionType == 2 || currentTransactionType == 4) {
			// look among the variable names saved in the current transaction
			ArrayList<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>();
			ArrayList<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();
			repositoryItemService.itemsModifiedInTxn(IVariableName.ITEM_TYPE, savedItemHandles, deletedItemHandles);
			for (Iterator iterator = savedItemHandles.iterator(); iterator.hasNext();) {
				IItemHandle savedItemHandle = (IItemHandle) iterator.next();
				IVariableName newVariableName = (IVariableName) repositoryItemService.fetchItem(savedItemHandle,
						IRepositoryItemService.COMPLETE);
				// Each saved handle is fetched in full before its name is compared, so the cost
				// grows with the number of variable names saved in this transaction. The match is
				// exact and case-sensitive, like the query predicate.
				if (newVariableName.getName().equals(name)) {
					return newVariableName;
				}
			}
		}

		return null;
	}

	/**
	 * Builds the map from column name to query field used for filtering and sorting. Keys are
	 * lower-cased with Locale.ROOT so that lookups do not depend on the default locale. Callers
	 * must lower-case the same way before a lookup. Later puts with the same key overwrite earlier
	 * ones.
	 */
	private static HashMap<String, IField> initQueryFieldMap() {
		HashMap<String, IField> queryFields = new HashMap<String, IField>();

		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Name().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.name());
		queryFields.put("testPhases".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.phase().iteration().name());

		// These literal keys are already lower case, so they match without calling toLowerCase.
		queryFields.put("testplan", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vTestPlan().testPlan().name());
		queryFields.put("completed", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.endTime());

		queryFields.put("testcase", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.testCase().testCase().name());
		queryFields.put("testscript", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.vScript().executionScript().name());
		
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Id().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.id());

		// The "stateids" key maps to the state's id, not its name, so filters on this column
		// compare ids.
		queryFields.put("stateids", BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.state().id());

		queryFields.put("buildRecordName".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.buildRecord().name());

		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsAttempted().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsAttempted());
		queryFields.put(
				ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsBlocked().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsBlocked());
		queryFields.put("pointsfail".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsFailed());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_PointsInconclusive().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsInconclusive());
		queryFields.put("pointspass".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsPassed());
		queryFields.put("permFailedPoints".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsPermFailed());
		queryFields.put("deferredPoints".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsDeferred());
		queryFields.put("skippedPoints".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.pointsSkipped());
		
		queryFields.put("documentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.workflowState());

		queryFields.put("ownerUUIDs".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.owner().name());

		// The "ter" key sorts and filters on the execution record's name, not its id.
		queryFields.put("TER".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().name());
		queryFields.put(
				ExecutionPackage.eINSTANCE.getExecutionRecord_Configuration().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().configuration().name());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_Weight().getName().toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executionRecord().weight());

		queryFields.put("modified".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.modified());
		queryFields.put("modifiedBy".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.modifiedBy().name());

		queryFields.put("teamArea".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.processArea().name());
		
		queryFields.put("testCaseAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestCase().workflowStateId());
		queryFields.put("testPlanAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestPlan().workflowStateId());
		queryFields.put("testScriptAtExecutionDocumentStateIds".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.historicalTestScript().workflowStateId());

		queryFields.put("originator".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.originator().name());
		queryFields.put("locked".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.locked());
		queryFields.put("hostName".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.executedOn().name());
		
		queryFields.put("scriptStepCount".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCount());
		queryFields.put("scriptStepCountPassed".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountPassed());
		queryFields.put("scriptStepCountFailed".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountFailed());
		queryFields.put("scriptStepCountBlocked".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountBlocked());
		queryFields.put("scriptStepCountInconclusive".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountInconclusive());
		queryFields.put("scriptStepCountDeferred".toLowerCase(Locale.ROOT), 
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountDeferred());
		queryFields.put("scriptStepCountSkipped".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountSkipped());
		queryFields.put("scriptStepCountPermFailed".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountPermFailed());
		queryFields.put("scriptStepCountAttempted".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.scriptStepCountAttempted());

		queryFields.put("rollupResult".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.rollupResult());
		queryFields.put("currentForBuild".toLowerCase(Locale.ROOT),
				BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.currentForBuild());

		// The copied root and copied from columns map to the id of the referenced result, not to a
		// name.
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_CopiedRoot().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedRoot().id());
		queryFields.put(ExecutionPackage.eINSTANCE.getExecutionTaskResult_CopiedFrom().getName()
				.toLowerCase(Locale.ROOT), BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.copiedFrom().id());

		return queryFields;
	}
	
	/**
	 * Starts from the inherited count field and then overrides three columns. Originator, owner
	 * and test phase are stored by name in the query field map. For counting, they use the item id
	 * instead, so two items with the same name are counted apart. The column name is compared
	 * without regard to case. A null countColumn throws a NullPointerException here.
	 */
	@Override
	public IField getCountField(String countColumn, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IField countField = super.getCountField(countColumn, projectArea);
		BaseExecutionResultQueryModel.ExecutionResultQueryModel model = BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
		if(countColumn.toLowerCase(Locale.ROOT).equals("originator".toLowerCase(Locale.ROOT))){
			countField = model.originator().itemId();
		} else if(countColumn.toLowerCase(Locale.ROOT).equals("ownerUUIDs".toLowerCase(Locale.ROOT))){
			countField = model.owner().itemId();
			
		} else if(countColumn.toLowerCase(Locale.ROOT).equals("testPhases".toLowerCase(Locale.ROOT))){
			countField = model.phase().iteration().itemId();
		}
		return countField;
	}

	protected ChildrenQueryItems getInListTestScriptConstraint() {
		return HelperSingletons.inListTestScriptConstraint;
	}

	protected ChildrenQueryItems getInListCopiedRootConstraint() {
		return HelperSingletons.inListCopiedRootConstraint;
	}

	protected ChildrenQueryItems getInListCopiedFromConstraint() {
		return HelperSingletons.inListCopiedFromConstraint;
	}

	/**
	 * A new instance is built on each call, because the constraint depends on the query model
	 * passed in rather than on the fixed root.
	 */
	protected ChildrenQueryItems getInListTestPlanConstraint(BaseExecutionTaskResultQueryModel queryModel) {
		return new ChildrenQueryItems(queryModel.vTestPlan(), queryModel.vTestPlan().itemId());
	}

	/**
	 * Returns the shared static map itself, not a copy. Changes made by a caller affect every
	 * instance.
	 */
	public HashMap<String, IField> getQueryFieldMap() {
		return QUERY_FIELD_MAP;
	}

	/**
	 * Returns the shared static map, not a copy, as with the query field map.
	 */
	public HashMap<String, ICategorizedService.SortingCategoryFields> getCategoryQueryFieldMap() {
		return CATEGORY_QUERY_FIELD_MAP;
	}

	public ISingleItemQueryModel getCateogryQueryModel() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
	}

	public IColumnMappingService.ArtifactType getCategoryArtifactType() {
		return IColumnMappingService.ArtifactType.EXECUTIONRESULT;
	}

	public IItemQueryModel getQueryModel() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT;
	}
	
	protected IStringField getQueryModelNameField() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.name();
	}

	/**
	 * Project area scoping goes through the result's process area to reach its project area.
	 */
	protected ISingleItemQueryModel getProjectAreaQueryModel() {
		return BaseExecutionResultQueryModel.ExecutionResultQueryModel.ROOT.processArea().projectArea();
	}

	/**
	 * Returns the execution task result root, not the execution result root that the other model
	 * getters return.
	 */
	public ISingleItemQueryModel getISingleItemQueryModel() {
		return BaseExecutionTaskResultQueryModel.ExecutionTaskResultQueryModel.ROOT;
	}

	public IDistributedOperationService getCacheService() {
		return (IDistributedOperationService) getService(IDistributedOperationService.class);
	}

	public ItemScope getItemScope() {
		return ItemScope.TESTCASE_RESULT_LITERAL;
	}

}
