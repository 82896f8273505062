/*
 * Serves test suite execution records: it finds them by id, external id, name, owner, test plan,
 * test suite, revision, modification time or a test case in their suite steps, builds new ones in
 * memory, and clones them into test plan snapshots. Most finders follow one pattern: a static
 * helper builds an item query on the suite execution record query model, and the public method
 * binds values in the order the helper created its arguments, then runs it with a page size.
 * Archived records are kept out unless a caller asks for them, through the shared
 * appendExcludePredicate helpers. Paged search and text search build one predicate and fill a
 * caller-owned parameter list in step with it. The static field maps and the lazily built test
 * plan constraint are shared by all instances and are only read after start-up.
 */
package com.ibm.rqm.execution.service.internal;

import com.ibm.rational.test.lm.common.model.Channel;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rqm.common.service.IPagedSearchService;
import com.ibm.rqm.common.service.util.ChildrenQueryItems;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.execution.common.IExecutionRecord;
import com.ibm.rqm.execution.common.IExecutionResultGroup;
import com.ibm.rqm.execution.common.IExecutionResultGroupHandle;
import com.ibm.rqm.execution.common.IExecutionResultState;
import com.ibm.rqm.execution.common.ITestExecutionSuiteElement;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.execution.common.links.LinkEndpoints;
import com.ibm.rqm.execution.common.model.ExecutionPackage;
import com.ibm.rqm.execution.common.model.ExecutionRecord;
import com.ibm.rqm.execution.common.model.ExecutionRecordType;
import com.ibm.rqm.execution.common.model.ExecutionResultGroup;
import com.ibm.rqm.execution.common.model.TestExecutionSuiteElement;
import com.ibm.rqm.execution.common.model.query.BaseTestSuiteExecutionRecordQueryModel;
import com.ibm.rqm.execution.common.service.IExecutionResultGroupService;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.execution.common.service.ITestSuiteExecutionRecordService;
import com.ibm.rqm.execution.service.ExecutionFrameworkConstants;
import com.ibm.rqm.execution.service.ExecutionRestServiceUtil;
import com.ibm.rqm.execution.service.internal.query.TestExecutionSuiteArtifact;
import com.ibm.rqm.execution.service.util.ExecutionResultUtil;
import com.ibm.rqm.execution.service.util.TestSuiteExecutionRecordPurgeHandler;
import com.ibm.rqm.execution.service.util.TestSuiteExecutionRecordRestoreHandler;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuite;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.rqm.planning.common.model.ItemScope;
import com.ibm.rqm.planning.common.model.PlanningPackage;
import com.ibm.rqm.planning.common.model.query.BaseTestSuiteQueryModel;
import com.ibm.rqm.planning.common.service.ICategorizedService;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.ICustomAttributeService;
import com.ibm.rqm.planning.common.service.ITestArtifactCommon;
import com.ibm.rqm.planning.common.service.ITestSuiteQueryService;
import com.ibm.rqm.planning.common.service.rest.IArtifactPriorityConfigRestService;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.planning.common.service.rest.RestUtils;
import com.ibm.rqm.planning.service.internal.TestArtifactDuplicateNameOnSaveFilter;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.rqm.service.util.PurgeHandler;
import com.ibm.rqm.service.util.RestoreHandler;
import com.ibm.team.fulltext.common.model.IInformationArtifact;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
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
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStateExtensions;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import org.eclipse.emf.ecore.EObject;

/**
 * Service for suite execution records that adds search, categorizing and custom attribute support
 * on top of the general execution record service it extends.
 */
public class TestSuiteExecutionRecordService
  extends ExecutionRecordService
  implements ITestSuiteExecutionRecordService, IPagedSearchService, ICategorizedService, ICustomAttributeService, ExecutionFrameworkConstants {
  /**
   * Maps a lowercased column key to the query field used to sort or filter on that column; built
   * once when the class loads.
   */
  private static final HashMap<String, IField> QUERY_FIELD_MAP = initQueryFieldMap();
  /**
   * Nothing in this class adds entries, so getCategoryQueryFieldMap hands callers an empty map.
   */
  private static final HashMap<String, ICategorizedService.SortingCategoryFields> CATEGORY_QUERY_FIELD_MAP = new HashMap<String, ICategorizedService.SortingCategoryFields>();

  /**
   * Every key is lowercased with Locale.ROOT, so a lookup must lowercase the column name the same
   * way or it will miss; for example "testPlanName" is stored as "testplanname".
   */
  private static HashMap<String, IField> initQueryFieldMap() {
    HashMap<String, IField> queryFields = new HashMap<String, IField>();
    // Keys taken from EMF feature names follow the model's own naming, while the quoted keys below
    // are the column names of the search interface.
    queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Id().getName().toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.id());

    queryFields.put(PlanningPackage.eINSTANCE.getTestPlan_TeamArea().getName().toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .processArea().name());
    queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Name().getName().toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.name());
    // Test suite and test plan names are reached through the versioned suite and versioned plan
    // the record points to, not stored on the record itself.
    queryFields.put("testSuiteName".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .vSuite().testSuite().name());

    queryFields.put("testPlanName".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .testPlan().testPlan().name());
    queryFields.put("testPhases".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .phase().iteration().name());
    queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Weight().getName().toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.weight());

    // The state of the current result and the state of the last rollup result are separate
    // columns, so a record can be sorted by either.
    queryFields.put("stateIds".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().state());
    queryFields.put("rollupStateIds".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .lastRollupResult().state());
    // Result completion sorts on the end time of the current result, the same field the
    // resultCompletedFrom and resultCompletedTo filters use in getTestSuiteFilterPredicate.
    queryFields.put("resultCompleted".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().endTime());

    queryFields.put(RepositoryPackage.eINSTANCE.getItem_Modified().getName().toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.modified());
    queryFields.put(RepositoryPackage.eINSTANCE.getItem_ModifiedBy().getName().toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .modifiedBy().name());
    queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Configuration().getName()
      .toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.configuration().name());

    queryFields.put("ownerUUIDs".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .owner().userId());
    queryFields.put("originator".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .originator().userId());
    queryFields.put("priority".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.executionPriority());

    queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_Estimate().getName()
      .toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.estimate());
    queryFields.put(ExecutionPackage.eINSTANCE.getExecutionRecord_TimeSpent().getName()
      .toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.timeSpent());

    // The point columns all read counts from the current result, so records without a current
    // result have no value for them.
    queryFields.put("passedPoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().pointsPassed());
    queryFields.put("failedPoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().pointsFailed());
    queryFields.put("blockedPoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().pointsBlocked());
    queryFields.put("inconclusivePoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().pointsInconclusive());
    queryFields.put("deferredPoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().pointsDeferred());
    queryFields.put("permFailedPoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().pointsPermFailed());
    queryFields.put("attemptedPoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().pointsAttempted());
    queryFields.put("totalPoints".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().weight());
    queryFields.put("buildRecordName".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().buildRecord().name());

    // Maps the rollup column to the current result's rollup flag, the same field the
    // isRollupResult filter tests.
    queryFields.put("rollupResult".toLowerCase(Locale.ROOT), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
      .currentResult().rollupResult());

    return queryFields;
  }

  /**
   * Starts from the parent class's field and, for the originator, owner, test phase and test plan
   * columns, swaps in an item id field so counts are grouped by the item and not by a display name
   * that two items could share.
   */
  public IField getCountField(String countColumn, IProjectAreaHandle projectArea)
    throws TeamRepositoryException {
    IField countField = super.getCountField(countColumn, projectArea);
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    // Both sides are lowercased, so "OwnerUUIDs" and "owneruuids" select the same branch; any
    // other column keeps the field chosen by the parent.
    if (countColumn.toLowerCase(Locale.ROOT).equals("originator".toLowerCase(Locale.ROOT)))
      countField = model.originator().itemId();
    else if (countColumn.toLowerCase(Locale.ROOT).equals("ownerUUIDs".toLowerCase(Locale.ROOT)))
      countField = model.owner().itemId();
    else if (countColumn.toLowerCase(Locale.ROOT).equals("testPhases".toLowerCase(Locale.ROOT)))
      countField = model.phase().iteration().itemId();
    else if (countColumn.toLowerCase(Locale.ROOT).equals("testPlanName".toLowerCase(Locale.ROOT)))
      countField = model.testPlan().itemId();
    return countField;
  }

  /**
   * Holder class: the JVM initializes it, and so builds the constraint below, only on the first
   * call to getInListTestPlanConstraint.
   */
  private static class HelperSingletons
  {
    /**
     * Pairs the test plan reference with its item id field so a list of test plan ids can become
     * an in-list predicate, as used for vTestPlanUUIDs in the paged search.
     */
    private static ChildrenQueryItems inListTestPlanConstraint = 
      new ChildrenQueryItems(BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.testPlan(), BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.testPlan().itemId());
  }

  /**
   * Returns one shared instance for every caller and every instance of this service.
   */
  protected ChildrenQueryItems getInListTestPlanConstraint() {
    return HelperSingletons.inListTestPlanConstraint;
  }

  /**
   * The project area is put into the predicate as a fixed value, so the only bound argument left
   * is the integer id.
   */
  private static IItemQuery createTestExecSuiteQueryById(boolean includeArchived, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);

    // The argument this call creates is the one findTestExecutionSuiteById fills with the id.
    IPredicate predicate = queryModel.id()._eq(query.newIntegerArg());
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * Like the id query, but the single argument is a string external id and the archive filter can
   * also let snapshot clones through.
   */
  private static IItemQuery createTestExecSuiteQueryByExternalId(boolean includeArchived, boolean includeCloneForSnapshot, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);

    IPredicate predicate = queryModel.externalId()._eq(query.newStringArg());
    query.filter(appendExcludePredicate(predicate, includeArchived, includeCloneForSnapshot)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * Unlike the other helpers this one binds the project area as an argument; arguments are created
   * in the order project area, external id, item id to exclude, which is the order
   * findDuplicateExecutionSuiteWithExternalIdInAllConfigurations passes its values in.
   */
  private static IItemQuery createDuplicateExecutionSuiteByExternalIdQuery_allConfigurations(boolean includeArchived)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
    IPredicate predicate = queryModel.externalId()._eq(query.newStringArg());
    // Leaves out the item with the given id, so an item is never reported as a duplicate of
    // itself.
    predicate = predicate._and(queryModel.itemId()._eq(query.newUUIDArg())._not());

    // Searches every stream and baseline, so a duplicate external id in any configuration is
    // found, not just in the current one.
    query.setQueryAgainstAllStreamsAndBaselines(true);
    query.filter(appendExcludePredicate(predicate._and(projectAreaPredicate), includeArchived));
    return query;
  }

  /**
   * Strictly greater than: a record modified exactly at the given instant is not returned.
   */
  private static IItemQuery createAllTestExecSuiteQueryModifiedSince(boolean includeArchived, IProjectAreaHandle projectArea) {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);

    IPredicate predicate = queryModel.modified()._gt(query.newDateTimeArg());
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * The one argument is the owner contributor handle.
   */
  private static IItemQuery createAllTestExecSuiteQueryByOwner(boolean includeArchived, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);

    IPredicate predicate = queryModel.owner()._eq(query.newItemHandleArg());
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * The project area argument is created before the name argument, so callers must pass project
   * area first and then name.
   */
  private static IItemQuery createAllTestExecSuiteQueryByName(boolean includeArchived)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(
      query.newItemHandleArg());

    IPredicate predicate = queryModel.name()._eq(query.newStringArg());
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();

    return query;
  }

  /**
   * Two arguments, owner then originator, joined with OR: a record matches if either contributor
   * matches.
   */
  private static IItemQuery createAllTestExecSuiteQueryByOwnerAndOriginator(boolean includeArchived, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);

    IPredicate predicate = queryModel.owner()._eq(query.newItemHandleArg())
      ._or(queryModel.originator()._eq(query.newItemHandleArg()));
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * Converts the date to a SQL Timestamp for the single date argument and asks for
   * Integer.MAX_VALUE items per page.
   */
  public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteModifiedSince(Date modifiedSince, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    IItemQueryPage page = getQueryService().queryItems(
      createAllTestExecSuiteQueryModifiedSince(includeArchived, projectArea), new Object[] { new Timestamp(
      modifiedSince.getTime()) }, 2147483647);
    List<IItem> results = getAllItemsForPages(page);
    return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
  }

  /**
   * A null owner is rejected with an IllegalArgumentException before any query runs.
   */
  public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteByOwner(IContributorHandle owner, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    if (owner != null) {
      IItemQueryPage page = getQueryService().queryItems(
        createAllTestExecSuiteQueryByOwner(includeArchived, projectArea), new Object[] { owner }, 1000);
      List<IItem> results = getAllItemsForPages(page);
      return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
    }

    throw new IllegalArgumentException("Owner must not be null");
  }

  /**
   * Used by the duplicate name check on save; a null name throws IllegalArgumentException.
   */
  private ITestSuiteExecutionRecord[] findAllTestExecutionSuiteByName(String name, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    if (name != null) {
      // Values go in the order the query helper created its arguments: project area first, then
      // name.
      IItemQueryPage page = getQueryService().queryItems(
        createAllTestExecSuiteQueryByName(includeArchived), new Object[] { projectArea, name }, 1000);
      List<IItem> results = getAllItemsForPages(page);
      return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
    }

    throw new IllegalArgumentException("Owner must not be null");
  }

  /**
   * Looks up one record by its numeric id in the project area, returning null when none matches.
   */
  public ITestSuiteExecutionRecord findTestExecutionSuiteById(int id, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    Object[] parmValues = { Integer.valueOf(id) };
    IItemQueryPage page = getQueryService().queryItems(
      createTestExecSuiteQueryById(includeArchived, projectArea), parmValues, 10);
    List<IItem> results = getAllItemsForPages(page);
    if (results != null)
    {
      // More than one hit for an id is treated as an error and raised with a localized message
      // instead of picking one.
      if (results.size() > 1) {
        throw new TeamRepositoryException(com.ibm.rqm.execution.service.internal.rest.Messages.getClientString("Execution_TestExecutionSuiteRestService_3"));
      }
      if (results.size() == 1) {
        return (ITestSuiteExecutionRecord)results.get(0);
      }
    }
    return null;
  }

  /**
   * Finds records whose suite's steps contain the given test case, with plan, phase and
   * configuration matched exactly.
   */
  public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteByTestCaseTestPlanTestPhaseConfiguration(IVersionedTestCaseHandle testCase, IVersionedTestPlanHandle testPlan, ITestPhaseHandle testPhase, IItemHandle configurationH, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    // A null test case gives null, while a search with no hits gives an empty array, so callers
    // must handle both.
    if (testCase == null) {
      return null;
    }

    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    List<Object> parmList = new ArrayList<Object>();
    // Each newItemHandleArg call is paired at once with a parmList.add, keeping argument and value
    // order in step however many optional parts are added.
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
    parmList.add(projectArea);
    // Matches through the suite's steps, so a record qualifies when any step of its versioned
    // suite references this test case.
    IPredicate predicate = queryModel.vSuite().steps().vTestCase()._eq(query.newItemHandleArg());
    parmList.add(testCase);
    if (testPlan != null) {
      predicate = predicate._and(queryModel.testPlan()._eq(query.newItemHandleArg()));
      parmList.add(testPlan);
    }
    else
    {
      // A null test plan is not a wildcard: it matches only records that have no test plan. Phase
      // and configuration below follow the same rule.
      predicate = predicate._and(queryModel.testPlan()._isNull());
    }

    if (testPhase != null) {
      predicate = predicate._and(queryModel.phase()._eq(query.newItemHandleArg()));
      parmList.add(testPhase);
    }
    else
    {
      predicate = predicate._and(queryModel.phase()._isNull());
    }

    if (configurationH != null) {
      predicate = predicate._and(queryModel.configuration()._eq(query.newItemHandleArg()));
      parmList.add(configurationH);
    }
    else
    {
      predicate = predicate._and(queryModel.configuration()._isNull());
    }

    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    IItemQueryPage page = getQueryService().queryItems(query, parmList.toArray(), 10);
    List<IItem> results = getAllItemsForPages(page);
    // Returns a fresh empty array when nothing matches.
    if (results.size() > 0) {
      return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
    }
    return new ITestSuiteExecutionRecord[0];
  }

  /**
   * Returns the first match only; with several records sharing the external id, which one comes
   * back depends on the query's order.
   */
  public ITestSuiteExecutionRecord findTestExecutionSuiteByExternalId(String externalId, boolean includeArchived, boolean includeCloneForSnapshot, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    Object[] parmValues = { externalId };
    IItemQueryPage page = getQueryService().queryItems(createTestExecSuiteQueryByExternalId(includeArchived, includeCloneForSnapshot, projectArea), parmValues, 10);
    List<IItem> results = getAllItemsForPages(page);
    if (results.size() > 0) {
      return (ITestSuiteExecutionRecord)results.get(0);
    }
    return null;
  }

  /**
   * Returns handles of other records in the project area with the same external id in any
   * configuration, leaving out excludeItemId.
   */
  public IItemHandle[] findDuplicateExecutionSuiteWithExternalIdInAllConfigurations(IProjectAreaHandle projectArea, UUID excludeItemId, String externalId, boolean includeArchived)
    throws TeamRepositoryException
  {
    Object[] parmValues = { projectArea, externalId, excludeItemId };
    IItemQueryPage page = getQueryService().queryItems(
      createDuplicateExecutionSuiteByExternalIdQuery_allConfigurations(includeArchived), parmValues, 512);
    List<IItemHandle> results = getAllItemHandlesForPages(page);
    return (IItemHandle[])results.toArray(new IItemHandle[results.size()]);
  }

  /**
   * When includeArchived is false, ANDs in archived == false; otherwise returns the predicate
   * unchanged.
   */
  protected static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived)
  {
    if (!includeArchived) {
      IPredicate excludeArchivedPredicate = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.archived()._eq(Boolean.valueOf(false));
      return predicate._and(excludeArchivedPredicate);
    }
    return predicate;
  }

  /**
   * With includeArchived false and includeCloneForSnapshot true, a record passes if it is a
   * snapshot clone or not archived; for example an archived record with clonedForSnapshot true
   * passes, while an archived record that is not a clone is left out.
   */
  protected static IPredicate appendExcludePredicate(IPredicate predicate, boolean includeArchived, boolean includeCloneForSnapshot)
  {
    if (!includeArchived) {
      // The includeCloneForSnapshot flag only matters when archived records are being excluded;
      // with includeArchived true every record passes either way.
      if (includeCloneForSnapshot) {
        IPredicate includeCloneForSnapshotPredicate = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT
          .clonedForSnapshot()._eq(Boolean.valueOf(includeCloneForSnapshot))._or(
          BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.archived()._eq(Boolean.valueOf(false)));
        return predicate._and(includeCloneForSnapshotPredicate);
      }
      IPredicate excludeArchivedPredicate = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.archived()._eq(Boolean.valueOf(false));
      return predicate._and(excludeArchivedPredicate);
    }
    return predicate;
  }

  /**
   * The owner and originator values are bound in that order to the two arguments of the OR
   * predicate.
   */
  public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteByOwnerAndOriginator(IContributorHandle owner, IContributorHandle originator, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    IItemQueryPage page = getQueryService().queryItems(
      createAllTestExecSuiteQueryByOwnerAndOriginator(includeArchived, projectArea), new Object[] { owner, originator }, 2147483647);
    List<IItem> results = getAllItemsForPages(page);
    return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
  }

  /**
   * Builds a new record in memory with creation date, record type, project area, name, the calling
   * user as originator and the default owner; this method does not save it.
   */
  public ITestSuiteExecutionRecord createTestExecutionSuite(IProjectAreaHandle projectArea, String name)
    throws TeamRepositoryException
  {
    ITestSuiteExecutionRecord suite = (ITestSuiteExecutionRecord)ITestSuiteExecutionRecord.ITEM_TYPE.createItem();
    setCreationDate(suite);
    suite.setERecordType(ExecutionRecordType.TESTSUITEEXECUTIONRECORD_LITERAL);
    suite.setProcessArea(projectArea);
    suite.setName(name);
    suite.setOriginator(getAuthenticatedContributor());
    suite.setOwner(getDefaultOwner());
    return suite;
  }

  /**
   * Indexes the record for full-text search through a TestExecutionSuiteArtifact; any other kind
   * of execution record is ignored.
   */
  public void indexExecutionRecord(IExecutionRecord eRecord)
    throws TeamRepositoryException
  {
    if ((eRecord instanceof ITestSuiteExecutionRecord)) {
      ITestSuiteExecutionRecord suite = (ITestSuiteExecutionRecord)eRecord;
      IInformationArtifact artifact = new TestExecutionSuiteArtifact(suite, (IRepositoryItemService)getService(IRepositoryItemService.class), (IContentService)getService(IContentService.class));
      index(artifact);
    }
  }

  /**
   * Returns the shared static map itself, so any change a caller makes is seen by every instance.
   */
  public HashMap<String, IField> getQueryFieldMap() {
    return QUERY_FIELD_MAP;
  }

  public HashMap<String, ICategorizedService.SortingCategoryFields> getCategoryQueryFieldMap() {
    return CATEGORY_QUERY_FIELD_MAP;
  }

  /**
   * The same root query model also serves as the general query model and the base for the name and
   * project area fields below.
   */
  public ISingleItemQueryModel getCateogryQueryModel() {
    return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
  }

  public IColumnMappingService.ArtifactType getCategoryArtifactType() {
    return IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD;
  }

  public IItemQueryModel getQueryModel() {
    return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
  }

  protected IStringField getQueryModelNameField() {
    return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.name();
  }

  protected ISingleItemQueryModel getProjectAreaQueryModel() {
    return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.processArea().projectArea();
  }

  /**
   * Builds an OR of every place a free-text search can hit. textArg is bound by the caller, while
   * any extra argument created here gets its value appended to queryParams in the same order.
   */
  public IPredicate createTextPredicate(IQuery query, List<Object> queryParams, IProjectAreaHandle projectArea, IStringInputArg textArg, String textFilter, Integer intVal, Float floatVal, Boolean boolVal)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    // '!' is the escape character for the LIKE pattern, matching the escaping the callers apply to
    // the search text.
    IPredicate textPredicate = queryModel.name()._ignoreCaseLike(textArg, '!');
    textPredicate = textPredicate._or(queryModel.owner().name()._ignoreCaseLike(textArg, '!'));
    textPredicate = textPredicate._or(queryModel.owner().userId()._ignoreCaseLike(textArg, '!'));
    textPredicate = textPredicate._or(queryModel.originator().name()._ignoreCaseLike(textArg, '!'));
    textPredicate = textPredicate._or(queryModel.originator().userId()._ignoreCaseLike(textArg, '!'));
    textPredicate = textPredicate._or(queryModel.modifiedBy().name()._ignoreCaseLike(textArg, '!'));
    textPredicate = textPredicate._or(queryModel.modifiedBy().userId()._ignoreCaseLike(textArg, '!'));
    try {
      // Result states whose display name matches the text are turned into exact state id matches,
      // each with its own string argument.
      List<IExecutionResultState> rStateList = ExecutionResultUtil.getResultStatesByDisplayName(textFilter, (IExecutionResultStateService)getService(IExecutionResultStateService.class), projectArea);

      for (IExecutionResultState rState : rStateList) {
        // A new argument is created for every state and its id is added right after, so the order
        // of values follows the order of the state list.
        IPredicate statePredicate = queryModel.currentResult().state()._eq(query.newStringArg());
        queryParams.add(rState.getId());
        textPredicate = textPredicate._or(statePredicate);
      }
    }
    catch (TeamRepositoryException ignored)
    {
      // result states are left out of the text search
    }

    // Only channels that are not deleted count, so a deleted channel's name does not match.
    IPredicate channelPredicate = queryModel.configuration().channels().name()._ignoreCaseLike(textArg, '!');
    channelPredicate = channelPredicate._and(queryModel.configuration().channels().deleted()._isFalse());
    textPredicate = textPredicate._or(channelPredicate);

    // Categories hit only when neither the category nor its category type is archived.
    IPredicate categoryPredicate = queryModel.collections().name()._ignoreCaseLike(textArg, '!');
    categoryPredicate = categoryPredicate._and(queryModel.collections().archived()._isFalse());
    categoryPredicate = categoryPredicate._and(queryModel.collections().categoryType().archived()._isFalse());
    textPredicate = textPredicate._or(categoryPredicate);

    IPredicate buildRecPredicate = queryModel.currentResult().buildRecord().name()._ignoreCaseLike(textArg, '!');

    buildRecPredicate = buildRecPredicate._and(queryModel.currentResult().buildRecord().archived()._isFalse());
    textPredicate = textPredicate._or(buildRecPredicate);

    // Also searches categories on the parent test suite, so text naming a suite category finds the
    // records of that suite.
    BaseTestSuiteQueryModel.TestSuiteQueryModel testSuiteQueryModel = queryModel.vSuite().testSuite();
    IPredicate parentCategoryPredicate = testSuiteQueryModel.collections().name()._ignoreCaseLike(textArg, '!');
    parentCategoryPredicate = parentCategoryPredicate._and(testSuiteQueryModel.collections().archived()._isFalse());
    parentCategoryPredicate = parentCategoryPredicate._and(testSuiteQueryModel.collections().categoryType().archived()._isFalse());
    textPredicate = textPredicate._or(parentCategoryPredicate);

    IPredicate parentArtifactCategoryPredicate = testSuiteQueryModel.collections().name()._ignoreCaseLike(textArg, '!');
    parentArtifactCategoryPredicate = parentArtifactCategoryPredicate._and(queryModel.collections().archived()._isFalse());
    parentArtifactCategoryPredicate = parentArtifactCategoryPredicate._and(queryModel.collections().categoryType().archived()._isFalse());
    textPredicate = textPredicate._or(parentArtifactCategoryPredicate);

    IArtifactPriorityConfigRestService pSvc = (IArtifactPriorityConfigRestService)getService(IArtifactPriorityConfigRestService.class);
    // If the text names a priority, the priority key is matched exactly; when no key is found, no
    // argument or value is added.
    String priorityKey = getPriorityKeyByName(textFilter, projectArea.getItemId().getUuidValue(), pSvc);
    if (null != priorityKey) {
      textPredicate = textPredicate._or(queryModel.executionPriority()._eq(query.newStringArg()));
      queryParams.add(priorityKey);
    }

    IPredicate configurationPredicate = queryModel.configuration().name()._ignoreCaseLike(textArg, '!');
    textPredicate = textPredicate._or(configurationPredicate);

    // A number in the text can also match the record id, which adds one integer argument and its
    // value.
    if (intVal != null) {
      textPredicate = textPredicate._or(queryModel.id()._eq(query.newIntegerArg()));
      queryParams.add(intVal);
    }
    // Custom attribute matches are added by the inherited helper, which receives the same query
    // and parameter list so its arguments stay in order.
    textPredicate = appendCustomAttributeTextPredicate(query, queryParams, projectArea, textPredicate, textArg, textFilter, intVal, floatVal, boolVal);

    // Also matches comments on defect links whose target is a task result in the current result's
    // elements.
    textPredicate = textPredicate._or(createLinkCommentTextPredicate("com.ibm.rqm.execution.linktype.eresultrelatedtodefect", (BaseItemHandleQueryModel.ItemHandleQueryModel)queryModel.currentResult().elements().taskResult(), ITestArtifactCommon.EndpointType.TARGET, textArg));

    return textPredicate;
  }

  /**
   * Builds the paged search predicate. Each active filter ANDs a clause and, for each argument it
   * creates, appends the value to queryParamList right away, so the list must start in step with
   * searchQuery and be run with it. Null, empty or negative filter values turn a filter off.
   */
  public IPredicate getTestSuiteFilterPredicate(IQuery searchQuery, ArrayList<Object> queryParamList, IProjectAreaHandle projectAreaHandle, IProcessAreaHandle[] teamAreas, boolean includeArchived, boolean isArchived, boolean isPurged, boolean includeSnapshots, int id, String name, String testSuiteName, UUID constrainParentVTestSuite, UUID[] vTestSuiteUUIDs, String configuration, String testPlanName, String[] vTestPlanUUIDs, boolean includeUnassignedTestPlan, String[] testPhases, UUID[] originators, UUID[] owners, String[] categories, String[] stateIds, String[] rollupStateIds, String weightComparator, int weightValue, String passedPointComparator, int passedPointValue, String failedPointComparator, int failedPointValue, String blockedPointComparator, int blockedPointValue, String inconclusivePointComparator, int inconclusivePointValue, String deferredPointComparator, int deferredPointValue, String permFailedPointComparator, int permFailedPointValue, String attemptedPointComparator, int attemptedPointValue, String totalPointComparator, int totalPointValue, String estimateComparator, long estimateValue, String timeSpentComparator, long timeSpentValue, String[] statusIds, Long modifiedFrom, Long modifiedTo, String modifiedBy, Long resultCompletedFrom, Long resultCompletedTo, String[] executionPriorities, ParamsCustomAttributes customAttrParams, String[] parentArtifactCategories, String[] channelIds, String defects, String buildRecordNameText, String buildRecordNameComparator, Boolean isRollupResult)
    throws TeamRepositoryException
  {
    // started is used only to time the debug messages below.
    long started = System.currentTimeMillis();
    if (this.log.isDebugEnabled()) {
      this.log.debug("pagedSearchExecutionSuites: entry; time elapsed: " + (System.currentTimeMillis() - started));
    }
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    // The project area is always the first argument, so it is always the first value in the list.
    IPredicate searchPredicate = model.processArea().projectArea()._eq(searchQuery.newItemHandleArg());
    queryParamList.add(projectAreaHandle);

    if (teamAreas != null) {
      IPredicate teamAreasPredicate = getTeamAreasPredicate(model, searchQuery, teamAreas, queryParamList);
      if (teamAreasPredicate != null) {
        searchPredicate = searchPredicate._and(teamAreasPredicate);
      }
    }

    // The flags win in this order: isPurged gives purged records; otherwise isArchived gives
    // archived records that are not purged; otherwise only unarchived records unless
    // includeArchived is set.
    if (isPurged)
      searchPredicate = searchPredicate._and(model.purged()._isTrue());
    else if (isArchived)
      searchPredicate = searchPredicate._and(model.archived()._isTrue())._and(model.purged()._isFalse());
    else if (!includeArchived) {
      searchPredicate = searchPredicate._and(model.archived()._isFalse());
    }

    // Ids of zero or less turn the id filter off.
    if (id > 0) {
      searchPredicate = searchPredicate._and(model.id()._eq(searchQuery.newIntegerArg()));
      queryParamList.add(Integer.valueOf(id));
    }

    // Text filters are contains matches: the text is escaped with '!' and wrapped in '%', so "abc"
    // becomes the pattern "%abc%".
    if (name != null) {
      searchPredicate = searchPredicate._and(model.name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
      queryParamList.add("%" + CommonUtils.escapeSearchText(name, '!') + "%");
    }

    if (testSuiteName != null) {
      searchPredicate = searchPredicate._and(model.vSuite().testSuite().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
      queryParamList.add("%" + CommonUtils.escapeSearchText(testSuiteName, '!') + "%");
    }

    if (constrainParentVTestSuite != null) {
      searchPredicate = searchPredicate._and(model.vSuite().itemId()._eq(searchQuery.newUUIDArg()));
      queryParamList.add(constrainParentVTestSuite);
    }

    // The in-list helper binds each UUID itself, adding values to queryParamList as it goes.
    if ((vTestSuiteUUIDs != null) && (vTestSuiteUUIDs.length > 0)) {
      IPredicate tmpPred = CommonUtils.getBoundInListUUIDPredicate(model.vSuite().itemId(), vTestSuiteUUIDs, queryParamList, searchQuery);
      searchPredicate = searchPredicate._and(tmpPred);
    }

    if (configuration != null) {
      searchPredicate = searchPredicate._and(model.configuration().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
      queryParamList.add("%" + CommonUtils.escapeSearchText(configuration, '!') + "%");
    }

    // "Unassigned" as a plan name does not filter by name; it only turns on
    // includeUnassignedTestPlan, which takes effect in the plan id list below.
    if (testPlanName != null) {
      if (testPlanName.equalsIgnoreCase("Unassigned")) {
        includeUnassignedTestPlan = true;
      } else {
        IPredicate testPlanNamePredicate = model.testPlan().testPlan().name()._ignoreCaseLike(searchQuery.newStringArg(), '!');
        queryParamList.add("%" + CommonUtils.escapeSearchText(testPlanName, '!') + "%");
        if (testPlanNamePredicate != null) {
          searchPredicate = searchPredicate._and(testPlanNamePredicate);
        }
      }
    }
    // The unassigned flag is only applied when plan ids were given; with no ids there is no plan
    // id filter at all.
    if ((vTestPlanUUIDs != null) && (vTestPlanUUIDs.length > 0)) {
      if (includeUnassignedTestPlan) {
        // Copies the array before adding the marker, so the caller's array is not changed; for
        // example [A, B] becomes [A, B, "Unassigned"] for the constraint to read.
        vTestPlanUUIDs = Arrays.copyOf(vTestPlanUUIDs, vTestPlanUUIDs.length + 1);
        vTestPlanUUIDs[vTestPlanUUIDs.length - 1] = "Unassigned";
      }
      IPredicate testPlanPredicate = getInListTestPlanConstraint().getPredicate(vTestPlanUUIDs, queryParamList, searchQuery, false);
      if (testPlanPredicate != null) {
        searchPredicate = searchPredicate._and(testPlanPredicate);
      }
    }

    // The build record pattern argument is created and its value added before any boolean
    // argument, keeping the two in order.
    if (buildRecordNameText != null) {
      IPredicate buildRecordPred = model.currentResult().buildRecord().name()._ignoreCaseLike(searchQuery.newStringArg(), '!');

      queryParamList.add("%" + CommonUtils.escapeSearchText(buildRecordNameText, '!') + "%");

      // For a real build name, the current result must also not be archived; for the unassigned
      // value, records with no build record match too.
      if (!RestUtils.isUnassignedValue(buildRecordNameText, false)) {
        buildRecordPred = buildRecordPred._and(model.currentResult().archived()._eq(searchQuery.newBooleanArg()));
        queryParamList.add(Boolean.valueOf(false));
      } else {
        buildRecordPred = buildRecordPred._or(model.currentResult().buildRecord()._isNull());
      }

      // For notContains the whole clause is negated; for a real name, records with no build record
      // are then added back. For example with "nightly", a record without a build record matches,
      // and so does one whose build is "release".
      if ((buildRecordNameComparator != null) && (buildRecordNameComparator.equals("notContains"))) {
        buildRecordPred = buildRecordPred._not();

        if (!RestUtils.isUnassignedValue(buildRecordNameText, false)) {
          buildRecordPred = buildRecordPred._or(model.currentResult().buildRecord()._isNull());
        }

      }

      searchPredicate = searchPredicate._and(buildRecordPred);
    }

    // Each entry is one of "Unassigned", "currentIteration", "exclude" or an iteration UUID,
    // matched without regard to case except the UUID.
    if ((testPhases != null) && (testPhases.length > 0)) {
      int length = testPhases.length;
      ArrayList<UUID> testPhasesList = new ArrayList<UUID>();
      IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
      // The project area item is fetched once so current iterations can be found for every
      // timeline.
      IProjectArea projectArea = (IProjectArea)rSvc.fetchItem(projectAreaHandle, null);
      IPredicate testPhaseNullPred = null;
      boolean isExculde = false;
      for (int i = 0; i < length; i++) {
        String testPhase = testPhases[i];
        if (testPhase.equalsIgnoreCase("Unassigned")) {
          testPhaseNullPred = model.phase().iteration()._isNull();
        }
        else if (testPhase.equalsIgnoreCase("currentIteration"))
        {
          // "currentIteration" expands to the current iteration of each timeline, and these are
          // added to the id list.
          List<UUID> currentIterationIds = getAllTimeLinesCurrentIterationIds(projectArea, rSvc);
          testPhasesList.addAll(currentIterationIds);
        } else if (testPhase.equalsIgnoreCase("exclude")) {
          isExculde = true;
        } else {
          // Any other entry must parse as a UUID.
          testPhasesList.add(UUID.valueOf(testPhases[i]));
        }
      }
      // The ids from named and current iterations form one in-list; the null test from
      // "Unassigned" is joined to it with OR.
      IPredicate testPhasePred = null;
      testPhasePred = CommonUtils.getBoundInListUUIDPredicate(model.phase().iteration().itemId(), (UUID[])testPhasesList.toArray(new UUID[testPhasesList.size()]), queryParamList, searchQuery);

      if ((testPhaseNullPred != null) && (testPhasePred != null))
        testPhasePred = testPhasePred._or(testPhaseNullPred);
      else if (testPhasePred == null) {
        testPhasePred = testPhaseNullPred;
      }

      // "exclude" inverts the selection. For example ["exclude", X] gives: not in {X}, OR no
      // iteration; with "Unassigned" also present, records with no iteration are excluded too,
      // because the null test is no longer added back.
      if (isExculde) {
        testPhasePred = testPhasePred._not();
        if (testPhaseNullPred == null)
          testPhasePred = testPhasePred._or(model.phase().iteration()._isNull());
      }
      if (null != testPhasePred) {
        searchPredicate = searchPredicate._and(testPhasePred);
      }
    }

    // Channels filter by configuration channel id, except when the list holds "-1" or any channel
    // without attributes.
    if ((channelIds != null) && (channelIds.length > 0)) {
      IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
      ArrayList<UUID> channelIdList = new ArrayList<UUID>();
      boolean includeNoAttributeChannel = false;
      for (String channelId : channelIds)
      {
        // Hitting "-1" or a channel with no attributes ends the loop and turns off the channel
        // filter, so [c1, "-1"] filters on nothing.
        if (channelId.equals("-1"))
        {
          includeNoAttributeChannel = true;
          break;
        }

        channelIdList.add(UUID.valueOf(channelId));
        // Each listed channel is fetched one at a time to check its attributes, so a long list
        // means that many fetches.
        Channel channel = (Channel)rSvc.fetchItem(ModeledItemTypes.CHANNEL_ITEM_TYPE.createItemHandle(UUID.valueOf(channelId), null), null);
        if ((channel.getAttributes() == null) || (channel.getAttributes().size() == 0)) {
          includeNoAttributeChannel = true;
          break;
        }
      }

      if (!includeNoAttributeChannel) {
        IPredicate channelPred = CommonUtils.getBoundInListUUIDPredicate(model.configuration().channels().itemId(), (UUID[])channelIdList.toArray(new UUID[channelIdList.size()]), queryParamList, searchQuery);

        searchPredicate = searchPredicate._and(channelPred);
      }
    }

    // Categories of the record itself; the next block applies parentArtifactCategories to
    // categories of the parent test suite.
    if (categories != null) {
      searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList, model, model
        .collections(), IColumnMappingService.ArtifactType.TESTSUITEEXECUTIONRECORD, categories);
    }

    if (parentArtifactCategories != null) {
      BaseTestSuiteQueryModel.TestSuiteQueryModel testSuiteQueryModel = model.vSuite().testSuite();
      searchPredicate = appendCategoryPredicate(projectAreaHandle, searchPredicate, searchQuery, queryParamList, testSuiteQueryModel, testSuiteQueryModel
        .collections(), IColumnMappingService.ArtifactType.TESTSUITE, parentArtifactCategories);
    }

    // Matches the state of the current result against the given ids.
    if (stateIds != null) {
      IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(model.currentResult().state(), stateIds, queryParamList, searchQuery);

      // Listing the not-run state also matches records with no current result or with no state id
      // on it, since such records have never been run.
      for (int i = 0; i < stateIds.length; i++) {
        if (stateIds[i].equals("com.ibm.rqm.execution.common.state.notrun")) {
          statePredicate = statePredicate._or(model.currentResult()._isNull())._or(model.currentResult().stateId()._isNull());
          break;
        }
      }

      searchPredicate = searchPredicate._and(statePredicate);
    }

    // Rollup states are matched on the last rollup result, while the not-run case uses the same
    // current-result null checks as the block above.
    if (rollupStateIds != null) {
      IPredicate statePredicate = CommonUtils.getBoundInListStringPredicate(model.lastRollupResult().state(), rollupStateIds, queryParamList, searchQuery);

      for (int i = 0; i < rollupStateIds.length; i++) {
        if (rollupStateIds[i].equals("com.ibm.rqm.execution.common.state.notrun")) {
          statePredicate = statePredicate._or(model.currentResult()._isNull())._or(model.currentResult().stateId()._isNull());
          break;
        }
      }

      searchPredicate = searchPredicate._and(statePredicate);
    }

    // True matches rollup results only; false matches non-rollup results or records with no
    // current result at all.
    if (null != isRollupResult) {
      IPredicate predicate = model.currentResult().rollupResult()._eq(searchQuery.newBooleanArg());

      if (!isRollupResult.booleanValue()) {
        predicate = predicate._or(model.currentResult()._isNull());
      }

      searchPredicate = searchPredicate._and(predicate);
      // The predicate has a single argument, so adding its value after the predicate is built
      // keeps the order.
      queryParamList.add(Boolean.valueOf(isRollupResult.booleanValue()));
    }

    // Priorities are matched exactly on the stored priority key.
    if (executionPriorities != null) {
      IPredicate priorityPredicate = CommonUtils.getBoundInListStringPredicate(model.executionPriority(), executionPriorities, queryParamList, searchQuery);

      searchPredicate = searchPredicate._and(priorityPredicate);
    }

    // Each numeric filter needs a comparator and a value of at least 0; a value of -1 turns it
    // off. The inherited helper builds the comparison and binds the value.
    if ((weightComparator != null) && (weightValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .weight(), weightComparator, weightValue, "weightComparator"));
    }

    if ((passedPointComparator != null) && (passedPointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().pointsPassed(), passedPointComparator, passedPointValue, "passedPointComparator"));
    }

    if ((failedPointComparator != null) && (failedPointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().pointsFailed(), failedPointComparator, failedPointValue, "failedPointComparator"));
    }

    if ((blockedPointComparator != null) && (blockedPointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().pointsBlocked(), blockedPointComparator, blockedPointValue, "blockedPointComparator"));
    }

    if ((inconclusivePointComparator != null) && (inconclusivePointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().pointsInconclusive(), inconclusivePointComparator, inconclusivePointValue, "inconclusivePointComparator"));
    }

    if ((deferredPointComparator != null) && (deferredPointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().pointsDeferred(), deferredPointComparator, deferredPointValue, "deferredPointComparator"));
    }

    if ((permFailedPointComparator != null) && (permFailedPointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().pointsPermFailed(), permFailedPointComparator, permFailedPointValue, "permFailededPointComparator"));
    }

    if ((attemptedPointComparator != null) && (attemptedPointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().pointsAttempted(), attemptedPointComparator, attemptedPointValue, "attemptedPointComparator"));
    }

    if ((totalPointComparator != null) && (totalPointValue > -1)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .currentResult().weight(), totalPointComparator, totalPointValue, "totalPointComparator"));
    }

    // Estimate and time spent are long values with the same -1 rule.
    if ((estimateComparator != null) && (estimateValue > -1L)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .estimate(), estimateComparator, estimateValue, "estimatePointComparator"));
    }

    if ((timeSpentComparator != null) && (timeSpentValue > -1L)) {
      searchPredicate = searchPredicate._and(addPredicateWithComparator(searchQuery, queryParamList, model
        .timeSpent(), timeSpentComparator, timeSpentValue, "timeSpentPointComparator"));
    }

    // The modified range is half open: with from 1000 and to 2000, a record matches when 1000 <=
    // modified < 2000.
    if (modifiedFrom != null) {
      searchPredicate = searchPredicate._and(model.modified()._gtOrEq(searchQuery.newDateTimeArg()));
      queryParamList.add(new Timestamp(modifiedFrom.longValue()));
    }

    if (modifiedTo != null) {
      searchPredicate = searchPredicate._and(model.modified()._lt(searchQuery.newDateTimeArg()));
      queryParamList.add(new Timestamp(modifiedTo.longValue()));
    }

    if (modifiedBy != null) {
      searchPredicate = searchPredicate._and(model.modifiedBy().name()._ignoreCaseLike(searchQuery.newStringArg(), '!'));
      queryParamList.add("%" + CommonUtils.escapeSearchText(modifiedBy, '!') + "%");
    }

    // Completion times are bound as long values, unlike the Timestamp values used for modified.
    if (resultCompletedFrom != null) {
      searchPredicate = searchPredicate._and(model.currentResult().endTime()._gtOrEq(searchQuery.newLongArg()));
      queryParamList.add(resultCompletedFrom);
    }

    // An upper bound also requires the end time to be above 0, so records with an end time of 0
    // never match when resultCompletedTo is set. The two values go in the order bound then 0.
    if (resultCompletedTo != null) {
      searchPredicate = searchPredicate._and(model.currentResult().endTime()._lt(searchQuery.newLongArg()));
      queryParamList.add(resultCompletedTo);

      searchPredicate = searchPredicate._and(model.currentResult().endTime()._gt(searchQuery.newLongArg()));
      queryParamList.add(Long.valueOf(0L));
    }

    // Originators and owners are matched by contributor item id.
    if ((originators != null) && (originators.length > 0)) {
      IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(model.originator().itemId(), originators, queryParamList, searchQuery);

      searchPredicate = searchPredicate._and(inListPredicate);
    }

    if ((owners != null) && (owners.length > 0)) {
      IPredicate inListPredicate = CommonUtils.getBoundInListUUIDPredicate(model.owner().itemId(), owners, queryParamList, searchQuery);

      searchPredicate = searchPredicate._and(inListPredicate);
    }
    if (this.log.isDebugEnabled()) {
      this.log.debug("pagedSearchExecutionSuites: finished creating query; time elapsed: " + (System.currentTimeMillis() - started));
    }

    // A status filter cannot be written as a predicate here, so the predicate so far is run as a
    // query, the hits are filtered in memory by result state, and the predicate is then rebuilt as
    // an item id in-list of the survivors.
    if ((statusIds != null) && (statusIds.length > 0)) {
      IItemQuery vQuery = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
      vQuery.filter(searchPredicate);
      vQuery.distinct();

      if (this.log.isDebugEnabled()) {
        this.log.debug("pagedSearchExecutionSuites: begin execute query (versioned model); time elapsed: " + (System.currentTimeMillis() - started));
      }
      // The query is run with the values in queryParamList, which bind the arguments held by the
      // predicate above.
      IItemQueryPage page = getQueryService().queryItems(vQuery, queryParamList.toArray(), 512);
      // Handles only; the fetching of records and result states is done in
      // filterTSERSByExeResultStates.
      List<IItemHandle> resultList = getAllItemHandlesForPages(page);
      resultList = filterTSERSByExeResultStates(resultList, statusIds);

      // Copies each surviving handle's item id into an array of the same size for the in-list.
      UUID[] filteredUUIDs = new UUID[resultList.size()];
      int count = 0;
      for (IItemHandle i : resultList) {
        filteredUUIDs[count] = i.getItemId();
        count++;
      }

      // This replaces the whole predicate built so far, so later clauses are ANDed onto the id
      // in-list alone.
      searchPredicate = CommonUtils.getBoundInListUUIDPredicate(model.itemId(), filteredUUIDs, queryParamList, searchQuery);
    }

    // The custom attribute parameters must be given the extension models of this query model
    // before the inherited helper builds their clauses.
    if (customAttrParams != null) {
      customAttrParams.setExtensionQueryModels(model.intExtensions(), model
        .mediumStringExtensions(), model.stringExtensions(), model.timestampExtensions());

      searchPredicate = appendCustomAttributePredicate(projectAreaHandle, searchPredicate, customAttrParams);
    }

    // Defect links are matched on task results of the current result's elements, as the source and
    // as the scope of the link.
    if (defects != null) {
      searchPredicate = createOSLCLinkPredicate(defects, model
        .currentResult().elements().taskResult(), model
        .currentResult().elements().taskResult(), searchPredicate, "com.ibm.rqm.execution.linktype.eresultrelatedtodefect", ITestArtifactCommon.EndpointType.TARGET);
    }

    return searchPredicate;
  }

  /**
   * Keeps the handles whose current result group is in one of the given states; handles of any
   * other item type are dropped.
   */
  private List<IItemHandle> filterTSERSByExeResultStates(List<IItemHandle> itemHandles, String[] states)
    throws TeamRepositoryException
  {
    List<IItemHandle> result = new ArrayList<IItemHandle>();
    IRepositoryItemService repoSrv = (IRepositoryItemService)getService(IRepositoryItemService.class);
    List<String> statesList = Arrays.asList(states);

    // When the not-run state is asked for, records with no current result are kept as well.
    boolean includeNotRun = statesList.contains("com.ibm.rqm.execution.common.state.notrun");

    for (IItemHandle itemHandle : itemHandles) {
      if ((itemHandle instanceof ITestSuiteExecutionRecordHandle)) {
        // Fetches only the current result property to keep the item small.
        ITestSuiteExecutionRecord suite = (ITestSuiteExecutionRecord)repoSrv.fetchItem(itemHandle, new String[] { ITestSuiteExecutionRecord.CURRENTRESULT_PROPERTY });

        if (suite.getCurrentResult(repoSrv) == null)
        {
          if (includeNotRun) {
            result.add(itemHandle);
          }
        }
        else {
          // Fetches the result group with the state profile to read its state id.
          IExecutionResultGroup resultGroup = (IExecutionResultGroup)repoSrv.fetchItem(
            suite.getCurrentResult(repoSrv), IExecutionResultGroup.STATE_PROFILE);
          if (statesList.contains(resultGroup.getState())) {
            result.add(itemHandle);
          }
        }
      }
    }

    return result;
  }

  /**
   * One argument: the versioned test suite handle.
   */
  private static IItemQuery createFindAllTSERByTestSuite(boolean includeArchived, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
    IPredicate predicate = queryModel.vSuite()._eq(query.newItemHandleArg());
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * All values are bound as arguments in the order project area, suite, timestamp, and only
   * archived records that are not purged match.
   */
  private static IItemQuery createFindAllTSERByTestSuiteRestore()
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    // The modified time must equal the given timestamp exactly, so a record modified at any other
    // instant is not found.
    IPredicate predicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg())
      ._and(queryModel.vSuite()._eq(query.newItemHandleArg()))
      ._and(queryModel.modified()._eq(query.newDateTimeArg()))
      ._and(queryModel.archived()._isTrue())
      ._and(queryModel.purged()._isFalse());

    query.filter(predicate);
    return query;
  }

  /**
   * Two arguments, in order the versioned suite handle and the integer revision.
   */
  private static IItemQuery createAllTSERByTestSuiteRevision(boolean includeArchived, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
    IPredicate predicate = queryModel.vSuite()._eq(query.newItemHandleArg())._and(
      queryModel.vSuite().revision()._eq(query.newIntegerArg()));
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * One argument: the versioned test plan handle.
   */
  private static IItemQuery createFindAllTSERByTestPlan(boolean includeArchived, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
    IPredicate predicate = queryModel.testPlan()._eq(query.newItemHandleArg());
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    query.distinct();
    return query;
  }

  /**
   * Runs the suite query with the suite handle as its only value and Integer.MAX_VALUE as the page
   * size.
   */
  public ITestSuiteExecutionRecord[] findAllTSERByTestSuite(IProjectAreaHandle projectArea, boolean includeArchived, IVersionedTestSuiteHandle testSuiteH)
    throws TeamRepositoryException
  {
    IItemQueryPage page = getQueryService().queryItems(createFindAllTSERByTestSuite(includeArchived, projectArea), new Object[] { testSuiteH }, 2147483647);

    List<IItem> results = getAllItemsForPages(page);
    return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
  }

  /**
   * Values are passed in the order the restore query created its arguments.
   */
  public ITestSuiteExecutionRecord[] findAllTSERByTestSuiteRestore(IProjectAreaHandle projectArea, IVersionedTestSuiteHandle testSuiteH, Timestamp lastModified)
    throws TeamRepositoryException
  {
    IItemQueryPage page = getQueryService().queryItems(createFindAllTSERByTestSuiteRestore(), new Object[] { projectArea, testSuiteH, lastModified }, 2147483647);

    List<IItem> results = getAllItemsForPages(page);
    return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
  }

  public ITestSuiteExecutionRecord[] findAllTSERByTestSuiteRevision(IVersionedTestSuiteHandle testSuiteH, int revision, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    Object[] parmValues = { testSuiteH, Integer.valueOf(revision) };
    IItemQueryPage page = getQueryService().queryItems(
      createAllTSERByTestSuiteRevision(includeArchived, projectArea), parmValues, 10);
    List<IItem> results = getAllItemsForPages(page);
    return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
  }

  /**
   * Also used by cloneTSERsForSnapshot with includeArchived false to collect the records of the
   * head plan.
   */
  public ITestSuiteExecutionRecord[] findAllTSERByTestPlan(IProjectAreaHandle projectArea, boolean includeArchived, IVersionedTestPlanHandle testPlanH)
    throws TeamRepositoryException
  {
    IItemQueryPage page = getQueryService().queryItems(createFindAllTSERByTestPlan(includeArchived, projectArea), new Object[] { testPlanH }, 2147483647);

    List<IItem> results = getAllItemsForPages(page);
    return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
  }

  /**
   * Looks for the one record holding this suite, plan, phase and configuration combination; null
   * values match an empty reference, not any value.
   */
  public ITestSuiteExecutionRecord findDuplicateTestSuiteExecutionRecord(IVersionedTestSuiteHandle testSuite, IVersionedTestPlanHandle testPlan, ITestPhaseHandle testPhase, IItemHandle configurationH, boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    if (testSuite == null) {
      return null;
    }

    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    List<Object> parmList = new ArrayList<Object>();
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(query.newItemHandleArg());
    parmList.add(projectArea);
    IPredicate predicate = queryModel.vSuite()._eq(query.newItemHandleArg());
    parmList.add(testSuite);
    // The phase is only checked when a test plan is given; with no plan, records match whatever
    // their phase.
    if (testPlan != null) {
      predicate = predicate._and(queryModel.testPlan()._eq(query.newItemHandleArg()));
      parmList.add(testPlan);

      if (testPhase != null) {
        predicate = predicate._and(queryModel.phase()._eq(query.newItemHandleArg()));
        parmList.add(testPhase);
      }
      else {
        predicate = predicate._and(queryModel.phase()._isNull());
      }
    }
    else {
      predicate = predicate._and(queryModel.testPlan()._isNull());
    }

    if (configurationH != null) {
      predicate = predicate._and(queryModel.configuration()._eq(query.newItemHandleArg()));
      parmList.add(configurationH);
    }
    else
    {
      predicate = predicate._and(queryModel.configuration()._isNull());
    }

    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    IItemQueryPage page = getQueryService().queryItems(query, parmList.toArray(), 10);
    List<IItem> results = getAllItemsForPages(page);

    // One match returns it, none returns null, and more than one raises TeamRepositoryException.
    int resultSize = results.size();
    if (resultSize == 1)
    {
      return (ITestSuiteExecutionRecord)results.get(0);
    }if (resultSize > 1) {
      throw new TeamRepositoryException("Duplicate TestSuiteExecutionRecord found");
    }
    return null;
  }

  /**
   * No arguments: project area is a fixed value and the predicate tests for an archived current
   * result.
   */
  private static IItemQuery createFindAllTSERByCurrentResultArchived(boolean includeArchived, IProjectAreaHandle projectArea)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel queryModel = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(queryModel);
    IPredicate projectAreaPredicate = queryModel.processArea().projectArea()._eq(projectArea);
    IPredicate predicate = queryModel.currentResult().archived()._isTrue();
    query.filter(appendExcludePredicate(predicate, includeArchived)._and(projectAreaPredicate));
    return query;
  }

  /**
   * Runs with no parameters because the query holds none.
   */
  public ITestSuiteExecutionRecord[] findAllTSERByCurrentResultArchived(boolean includeArchived, IProjectAreaHandle projectArea)
    throws TeamRepositoryException
  {
    IItemQueryPage page = getQueryService().queryItems(
      createFindAllTSERByCurrentResultArchived(includeArchived, projectArea), 
      IQueryService.EMPTY_PARAMETERS, 2147483647);

    List<IItem> results = getAllItemsForPages(page);
    return (ITestSuiteExecutionRecord[])results.toArray(new ITestSuiteExecutionRecord[results.size()]);
  }

  /**
   * Copies each unarchived record of the head plan into the snapshot plan, with its result groups
   * and blocking defect links. creationMap holds snapshot items by the item id of their source,
   * which is how already created snapshot suites are found again.
   */
  public void cloneTSERsForSnapshot(IVersionedTestPlan head, IVersionedTestPlan snapshot, IProjectAreaHandle projectArea, Hashtable<UUID, IItem> creationMap)
    throws TeamRepositoryException
  {
    IRepositoryItemService rSvc = (IRepositoryItemService)getService(IRepositoryItemService.class);
    IExecutionResultGroupService ergSvc = (IExecutionResultGroupService)getService(IExecutionResultGroupService.class);

    ITestSuiteExecutionRecord[] tsers = findAllTSERByTestPlan(projectArea, false, head);
    for (ITestSuiteExecutionRecord tser : tsers) {
      // The clone is marked as a snapshot clone, which lets findTestExecutionSuiteByExternalId
      // return it with includeCloneForSnapshot even when archived.
      ITestSuiteExecutionRecord clone = (ITestSuiteExecutionRecord)SnapshotUtil.clone(tser, true, rSvc, true);
      ((ExecutionRecord)clone).setClonedForSnapshot(true);
      // The configuration is set from the source record explicitly and the plan is pointed at the
      // snapshot.
      clone.setConfiguration(tser.getConfiguration());
      clone.setTestPlan(snapshot);

      // The current result is cleared here and set again below only when the cloned result
      // matching the source's current result is found.
      clone.setCurrentResult(null);

      ExecutionRestServiceUtil.setPhaseStateReference(clone, rSvc);

      // Looks up the snapshot of the source's versioned suite by the source suite's item id.
      Object suiteHandle = (IVersionedTestSuiteHandle)creationMap.get(tser.getVSuite().getItemId());

      // If no snapshot suite exists yet, the full suite is fetched and a snapshot of it is made
      // with the snapshot plan's name.
      if (suiteHandle == null) {
        IVersionedTestSuite temp = (IVersionedTestSuite)rSvc.fetchItem(tser.getVSuite(), IRepositoryItemService.COMPLETE);

        suiteHandle = ((ITestSuiteQueryService)getService(ITestSuiteQueryService.class)).createSnapshot(temp, snapshot
          .getName(), "Auto-generated snapshot", snapshot, creationMap);
      }

      clone.setVSuite((IVersionedTestSuiteHandle)suiteHandle);

      // Clones every unarchived result group of the source record, not just its current one.
      IExecutionResultGroupHandle[] results = ((IExecutionResultGroupService)getService(IExecutionResultGroupService.class))
        .findExecutionResultGroupWithTestSuiteExecutionRecord((ITestSuiteExecutionRecordHandle)tser
        .getItemHandle(), false, projectArea);

      for (IExecutionResultGroupHandle resultHandle : results) {
        IExecutionResultGroup result = (IExecutionResultGroup)rSvc.fetchItem(resultHandle, 
          IRepositoryItemService.COMPLETE);

        // An existing clone of a result group is reused instead of being cloned a second time.
        IExecutionResultGroup clonedResult = ergSvc.findExecutionResultGroupCloneByOriginState(result.getExternalId(), result);

        if (clonedResult == null) {
          clonedResult = (IExecutionResultGroup)SnapshotUtil.clone(result, true, rSvc, true);
          ((ExecutionResultGroup)clonedResult).setClonedForSnapshot(true);
          clonedResult.setVTestPlan(snapshot);
          ExecutionRestServiceUtil.setPhaseStateReference(clonedResult, rSvc);
          snapshotQualityApproval(result, clonedResult);

          // Variable values and suite elements get new internal ids so the clone's entries are not
          // the same as the source's.
          for (IVariableValue val : clonedResult.getVariableMap().values()) {
            ((Helper)val).setInternalId(UUID.generate());
          }

          for (ITestExecutionSuiteElement element : clonedResult.getElements()) {
            ((TestExecutionSuiteElement)element).setInternalId(UUID.generate());
          }

          cloneAllContent((EObject)clonedResult);

          // The cloned result group is tied to the cloned record before it is saved.
          clonedResult.setExecutionRecord(clone);

          ergSvc.save(clonedResult);
        }

        // Compares item ids so the clone's current result is the clone of the source's current
        // result.
        if (resultHandle.sameItemId(tser.getCurrentResult(rSvc))) {
          clone.setCurrentResult(clonedResult);
        }
      }

      // The record is saved only after its current result is set; the saved copy replaces the
      // in-memory clone so the links below refer to it.
      clone = (ITestSuiteExecutionRecord)save(clone);

      // Blocking defect links that target the source are recreated from the same source reference
      // to the new clone.
      Collection<ILink> blockingDefectLinks = findLinks(tser, LinkEndpoints.TER_BLOCKING_DEFECT.getLinkType(), 
        ITestArtifactCommon.EndpointType.TARGET);

      for (ILink link : blockingDefectLinks) {
        IReference sourceRef = link.getSourceRef();
        createAuditableLink("com.ibm.rqm.execution.linktype.ewiblockingdefect", sourceRef, clone.getItemHandle());
      }
    }
  }

  /**
   * Returns the extension model for a custom attribute type value of 0, 1, 2 or 3; any other value
   * gives null.
   */
  public IStateExtensions getStateExtensionsQueryModel(CustomAttributeType type)
  {
    switch (type.getValue()) {
    case 0:
      return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.stringExtensions();
    case 1:
      return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.mediumStringExtensions();
    case 2:
      return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.intExtensions();
    case 3:
      return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.timestampExtensions();
    }
    return null;
  }

  public ItemScope getItemScope() {
    return ItemScope.TESTSUITE_EXECUTIONRECORD_LITERAL;
  }

  /**
   * Looks up the distributed operation service on each call.
   */
  public IDistributedOperationService getCacheService()
  {
    return (IDistributedOperationService)getService(IDistributedOperationService.class);
  }

  /**
   * A new handler bound to this service is built on every call; the purge handler below works the
   * same way.
   */
  public RestoreHandler<ITestSuiteExecutionRecord> getRestoreHandler()
  {
    return (RestoreHandler)new TestSuiteExecutionRecordRestoreHandler(this);
  }

  public PurgeHandler<ITestSuiteExecutionRecord> getPurgeHandler()
  {
    return (PurgeHandler)new TestSuiteExecutionRecordPurgeHandler(this);
  }

  /**
   * Reports whether another suite execution record in the project area, or in the current
   * transaction, already uses the new name.
   */
  protected boolean doesAnotherArtifactExistWithThisName(IProjectAreaHandle projectAreaHandle, IItem item, String newName)
    throws TeamRepositoryException
  {
    // Only unarchived records are checked, so an archived record with the same name does not
    // count.
    IExecutionRecord[] itemsWithSameNameInRepo = findAllTestExecutionSuiteByName(newName, false, projectAreaHandle);

    TestArtifactDuplicateNameOnSaveFilter filter = new TestArtifactDuplicateNameOnSaveFilter(
      (IRepositoryItemService)getService(IRepositoryItemService.class), projectAreaHandle, newName);

    // The filter decides whether the item itself is among those found, so renaming a record to its
    // own name is not treated as a duplicate.
    return filter.isDuplicateWithinItemListOrCurrentTransaction(item, itemsWithSameNameInRepo, 
      ITestSuiteExecutionRecord.ITEM_TYPE);
  }

  public IColumnMappingService.ArtifactType getParentCategoryArtifactType() {
    return IColumnMappingService.ArtifactType.TESTSUITE;
  }

  /**
   * Parent categories come from the versioned suite's test suite, matching
   * getParentCategoryArtifactType.
   */
  public ISingleItemQueryModel getParentCateogryQueryModel() {
    return BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT.vSuite().testSuite();
  }

  /**
   * Returns handles of records modified at or after the date, optionally leaving out items already
   * in notInConfig.
   */
  public ITestSuiteExecutionRecordHandle[] findAllTestSuiteExecutionRecordHandlesByModifiedSince(IProjectAreaHandle projectArea, IConfiguration notInConfig, Date date, boolean includeArchived)
    throws TeamRepositoryException
  {
    // The builder below fills this list in the same order it creates the query arguments.
    List<Object> params = new ArrayList<Object>(5);
    IItemQuery query = createTestSuiteExecutionRecordsByModifiedSinceQuery(projectArea, notInConfig, date, includeArchived, params);
    IItemQueryPage pg = getQueryService().queryItems(query, params.toArray(), 2147483647);
    List<IItemHandle> results = getAllItemHandlesForPages(pg);
    return (ITestSuiteExecutionRecordHandle[])results.toArray(new ITestSuiteExecutionRecordHandle[results.size()]);
  }

  /**
   * Arguments are created and their values added in pairs: date, project area, then notInConfig
   * when given.
   */
  private IItemQuery createTestSuiteExecutionRecordsByModifiedSinceQuery(IProjectAreaHandle projectArea, IConfiguration notInConfig, Date date, boolean includeArchived, List<Object> params)
  {
    BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel model = BaseTestSuiteExecutionRecordQueryModel.TestSuiteExecutionRecordQueryModel.ROOT;
    IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);

    // Inclusive lower bound, unlike the strictly greater test in
    // createAllTestExecSuiteQueryModifiedSince.
    IPredicate modifiedPredicate = model.modified()._gtOrEq(query.newDateTimeArg());
    params.add(new Timestamp(date.getTime()));

    IPredicate projectAreaPredicate = model.processArea().projectArea()._eq(query.newItemHandleArg());
    params.add(projectArea);

    IPredicate predicate = modifiedPredicate._and(projectAreaPredicate);

    // Leaves out items that are already in the given configuration.
    if (notInConfig != null) {
      predicate = predicate._and(model._inConfiguration(query.newItemHandleArg())._not());
      params.add(notInConfig);
    }

    // The archive filter adds no argument, so the parameter list stays in step.
    query.filter(appendExcludePredicate(predicate, includeArchived));
    return query;
  }
}
