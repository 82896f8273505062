/*
 * Declares the service contract for test case execution records: deletion, assignment,
 * blocking-defect links, finders by id, external id, test case, test plan, owner, restore time,
 * revision or current result, saving, executing, snapshot cloning, a related-defect search and a
 * very large filter-predicate builder. It inherits more operations from IExecutionRecordService
 * and trash handling typed to ITestcaseExecutionRecord. Most finders scope their search with an
 * archive flag and an IProjectAreaHandle. The nested ParamsSearchRelatedDefects carries all inputs
 * of searchRelatedDefects.
 */
package com.ibm.rqm.execution.common.service;

import com.ibm.rqm.common.service.ITrashService;
import com.ibm.rqm.execution.common.IExecutionResult;
import com.ibm.rqm.execution.common.IExecutionResultHandle;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecord;
import com.ibm.rqm.execution.common.ITestcaseExecutionRecordHandle;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.process.common.ITestPhaseHandle;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public interface ITestcaseExecutionRecordService extends IExecutionRecordService, ITrashService<ITestcaseExecutionRecord>
{
	public static final String PREFERENCES_PREFIX = "com.ibm.rqm.artifact.preferences.ExecutionWorkItem."; //$NON-NLS-1$
	/**
	 * The full key is com.ibm.rqm.artifact.preferences.ExecutionWorkItem.searchResultLimit,
	 * separate from the suite service's TestExecutionSuite namespace.
	 */
	public static final String PREF_SEARCH_RESULT_LIMIT_KEY = PREFERENCES_PREFIX + "searchResultLimit"; //$NON-NLS-1$
	public static final int PREF_SEARCH_RESULT_LIMIT_DEFAULT = 1000;
	/**
	 * Plain string keys named for related-defect searches; searchRelatedDefects returns per-record
	 * inner maps keyed by String.
	 */
	public static final String KEY_SEARCH_RELATED_DEFECTS_TEST_CASE = "testCase"; //$NON-NLS-1$
	public static final String KEY_SEARCH_RELATED_DEFECTS_TEST_SCRIPT = "testScript"; //$NON-NLS-1$
    /**
     * Qualified state identifier; being a String it should be compared with equals, not ==.
     */
    public static final String EXECUTION_STATE_NOTRUN = "com.ibm.rqm.execution.common.state.notrun"; //$NON-NLS-1$

    /**
     * Delete needs only a handle, while assign below takes a loaded record together with the new
     * owner's handle.
     */
    public void delete(ITestcaseExecutionRecordHandle ewi) throws TeamRepositoryException;

    public void assign(ITestcaseExecutionRecord ewi, IContributorHandle owner) throws TeamRepositoryException;

    /**
     * The defect is identified by a plain int, not a handle; removeLinkBlockingDefect further down
     * also takes the record handle plus an int.
     */
    public void linkBlockingDefect(ITestcaseExecutionRecordHandle ewiHandle, int defectId) throws TeamRepositoryException;
       
    /**
     * @return All Execution Work Items belonging to the provided owner
     */
    public ITestcaseExecutionRecord[] findAllExecutionWorkItemsByOwner(IContributorHandle owner, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    /**
     * Numeric-id lookup returns one record; the external-id variant next adds the
     * isPLEEnabledInProject flag and matches a String.
     */
    public ITestcaseExecutionRecord findExecutionWorkitemWithId(int id, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    public ITestcaseExecutionRecord findExecutionWorkitemWithExternalId(String id, boolean includeArchived, boolean isPLEEnabledInProject, IProjectAreaHandle project) throws TeamRepositoryException;
    
    /**
     * Takes the external id both as a UUID and as a String and returns item handles rather than
     * loaded records.
     */
    public IItemHandle[] findDuplicateExecutionWorkitemWithExternalIdInAllConfigurations(IProjectAreaHandle projectArea, UUID exstingXID, String extXID, boolean archived) throws TeamRepositoryException;
    
    public ITestcaseExecutionRecord findExecutionWorkitemByTestCaseTestPlanTestPhaseConfiguration(IVersionedTestCaseHandle testCase, IVersionedTestPlanHandle testPlan, ITestPhaseHandle testPhase, IItemHandle configuration, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    public ITestcaseExecutionRecord[] findExecutionWorkItemsByTestPlan(IVersionedTestPlanHandle testpanHandle, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    /**
     * @return Handles of the Execution Work Items for the given Test Case
     */
    public ITestcaseExecutionRecordHandle[] findAllExecutionWorkItemHandlesByTestCase(IVersionedTestCaseHandle testCase, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    /**
     * @return Handles of the Execution Work Items for the given Test Case and Test Plan
     */
    public ITestcaseExecutionRecordHandle[] findAllExecutionWorkItemHandlesByTestCaseAndTestPlan(IVersionedTestCaseHandle testCase, IVersionedTestPlanHandle testPlan, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;

    public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCase(IVersionedTestCaseHandle testCase, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    /**
     * Batch form keyed by raw UUIDs instead of versioned test case handles.
     */
    public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCases(UUID[] testCase, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    /**
     * Keyed by a java.sql.Timestamp restore time and, unlike its neighbours, takes no archive
     * flag.
     */
    public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCaseRestore(IProjectAreaHandle projectArea, IVersionedTestCaseHandle testCase, Timestamp restoreTime) throws TeamRepositoryException;
	
	/**
	 * Restores by int revision instead of a time, and the archive flag returns.
	 */
	public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCaseRevision(IVersionedTestCaseHandle testCase, int restoreRevision, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
	public ITestcaseExecutionRecord[] findAllExecutionWorkitemsByTestCaseAndOwner(IVersionedTestCaseHandle testCase, IContributorHandle owner, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
	
	/**
	 * Reverse lookup from an execution result handle to the single record whose current result it
	 * is.
	 */
	public ITestcaseExecutionRecord findExecutionWorkitemsWithCurrentResult(IExecutionResultHandle currentResult, boolean includeResultArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
	
	/**
	 * Builds an IPredicate for the IQuery from an ArrayList parameterList and dozens of criteria.
	 * Many values are paired with an int comparison or scope, such as titleComp with titleValue,
	 * and priority and severity each take two comparator/value pairs. Paging comes as pageStart
	 * and pageSize. Boxed parameters such as rertest, includeDeleted, min, max, minId and maxId
	 * can be null, whereas primitive ints and booleans always carry a value.
	 */
	public IPredicate getTestcaseExecutionRecordFilterPredicate
	(IQuery query, ArrayList<Object> parameterList, IProjectAreaHandle projectArea,IProcessAreaHandle[] processAreaHandles, 
	 boolean includeArchived, boolean isPLEEnabledInProject, boolean includeOwnedByMe, int id, String externalId, 
	 String summary,  UUID[] testCaseItems, String testcaseName, UUID[] testscriptItems,UUID [] testPlanItems,
	 String[] testscritptIds, String[] testplanIds,String[] testcaseIds, String os, 
	 int osScopeScope, String ownerName, int ownerScope, String myStatus, int myStatusScopeScope, String pp, 
	 int ppScopeScope,String ss, int ssScopeScope,String mc, int mcScopeCOmparisonScope,String teamItems, 
	 int teamArea,String myDueBy, int myDueByComparisonScope, String myDueByValue, 
	 int myDueByValueComparisonScope, String myStartBy, long myStartByTime, String myEndBy, long myEndByTime,
	 String estIds, String[] myOwners, boolean myDefaultOwner,String[] tagsArray, String[] myKeywords, 
	 String searchTerm, boolean showFavorite, String[] excludeIds, Boolean rertest, int pageStart, int pageSize, 
	 Long min, Long max, String myIds, Long minExeCount, Long maxExeCount, Long minId, Long maxId, String[] customIds,
     ParamsCustomAttributes arrayOfParams, String[] arrayOfString, String[] arrayOfString1, String sortField, 
     String order, String group, String groupAscDsc, String worksets, Boolean includeDeleted, int titleComp, 
     String titleValue, int creationDateComp, String creationDateValue, int modificationDateComp, 
     String modificationDateValue, int testcasePriorityComp1, String testcasePriorityValue1, int testcasePriorityComp2, 
     String testcasePriorityValue2, int testcaseSeverityComp1, String testcaseSeverityValue1, int testcaseSeverityComp2,
     String testcaseSeverityValue2) throws TeamRepositoryException;
    
    public ITestcaseExecutionRecord saveEWI (ITestcaseExecutionRecord ewi) throws TeamRepositoryException;

    /** 
     * Adds a new Execution Result to the given Execution Work Item.
     */
    public IExecutionResult execute (ITestcaseExecutionRecord ewi) throws TeamRepositoryException;

    /**
     * Clones the Execution Work Items of one test plan into another for a snapshot.
     */
	public void cloneEWIsForSnapshot(IVersionedTestPlan fromPlan, IVersionedTestPlan toPlan, IProjectAreaHandle projectArea, Hashtable<UUID, IItem> clonedItems) throws TeamRepositoryException;

	public void removeLinkBlockingDefect(ITestcaseExecutionRecordHandle ewi, int testcaseId) throws TeamRepositoryException;

	/**
	 * Returns a nested map: each record maps to a String-keyed map of IReference lists; all
	 * inputs, including the records to inspect, travel in the parameter object.
	 */
	public Map<ITestcaseExecutionRecord, Map<String, List<IReference>>> searchRelatedDefects(
			ParamsSearchRelatedDefects params) throws TeamRepositoryException;

    /**
     * Returns handles for records changed since start, scoped by an IConfiguration as well as the
     * project area.
     */
    public ITestcaseExecutionRecordHandle[] findAllTestcaseExecutionRecordHandlesByModifiedSince(IProjectAreaHandle projectArea, IConfiguration selectedConfiguration, Date start, boolean includeArchived) throws TeamRepositoryException;

    /**
     * Batch lookup by item UUIDs; the boolean named savedDefaultArchiveValue sits where other
     * finders have their archive flag.
     */
    public ITestcaseExecutionRecord[] findExecutionWorkitemWithItemIds(UUID[] itemIds, boolean savedDefaultArchiveValue, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    /**
     * Mutable holder with public fields and only the default constructor, so the caller sets each
     * field; unset booleans read false and unset references read null.
     */
    public static class ParamsSearchRelatedDefects {
    	public IProjectAreaHandle projectArea;
    	public boolean includeArchived;
    	/**
    	 * Keys are the same record type as the outer keys of the searchRelatedDefects result; each
    	 * maps to an array of item handles.
    	 */
    	public Map<ITestcaseExecutionRecord, IItemHandle[]> searchReferences;
    	public boolean isPLEEnabledInProject;
    	public String gcConfigValue;
    }
}
