/*
 * Declares the service contract for test suite execution records: finders by modification date,
 * owner, numeric or external id, test suite, test plan, restore time or revision, plus creation,
 * duplicate detection, snapshot cloning and a large filter-predicate builder. It inherits more
 * operations from IExecutionRecordService and trash handling typed to ITestSuiteExecutionRecord.
 * Most finders scope their search with an archive flag and an IProjectAreaHandle; the restore
 * finder, creation and cloning take no archive flag.
 */
package com.ibm.rqm.execution.common.service;

import com.ibm.rqm.common.service.ITrashService;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecord;
import com.ibm.rqm.execution.common.ITestSuiteExecutionRecordHandle;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.common.IVersionedTestPlanHandle;
import com.ibm.rqm.planning.common.IVersionedTestSuiteHandle;
import com.ibm.rqm.planning.common.service.rest.ParamsCustomAttributes;
import com.ibm.rqm.process.common.ITestPhaseHandle;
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

public interface ITestSuiteExecutionRecordService extends IExecutionRecordService, ITrashService<ITestSuiteExecutionRecord>
{
	public static final String PREFERENCES_PREFIX = "com.ibm.rqm.artifact.preferences.TestExecutionSuite."; //$NON-NLS-1$
	/**
	 * Concatenation yields the full key
	 * com.ibm.rqm.artifact.preferences.TestExecutionSuite.searchResultLimit.
	 */
	public static final String PREF_SEARCH_RESULT_LIMIT_KEY = PREFERENCES_PREFIX + "searchResultLimit"; //$NON-NLS-1$
	/**
	 * As a compile-time constant this 1000 is inlined into any class that reads it.
	 */
	public static final int PREF_SEARCH_RESULT_LIMIT_DEFAULT = 1000;
	
    /**
     * Returns loaded records changed after startDate; the handle-returning variant further down
     * also takes an IConfiguration.
     */
    public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteModifiedSince(Date startDate, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteByOwner(IContributorHandle owner, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    /**
     * Looks up one record by its numeric id, whereas the next method matches a String external id
     * and also takes the isPLEEnabledInProject flag.
     */
    public ITestSuiteExecutionRecord findTestExecutionSuiteById(int id, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    public ITestSuiteExecutionRecord findTestExecutionSuiteByExternalId(String id, boolean includeArchived, boolean isPLEEnabledInProject, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    /**
     * Takes the external id both as a UUID and as a String, plus an archived flag, and returns
     * bare item handles instead of loaded records.
     */
    public IItemHandle[] findDuplicateExecutionSuiteWithExternalIdInAllConfigurations(IProjectAreaHandle projectArea, UUID exstingXID, String extXID, boolean archived) throws TeamRepositoryException;
    
    public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteByOwnerAndOriginator(IContributorHandle os, IContributorHandle cppo, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    public ITestSuiteExecutionRecord createTestExecutionSuite(IProjectAreaHandle projectArea, String newName) throws TeamRepositoryException;

	public ITestSuiteExecutionRecord[] findAllTSERByTestSuite(IProjectAreaHandle projectArea, boolean includeArchived, IVersionedTestSuiteHandle testSuite) throws TeamRepositoryException;
	
	/**
	 * Unlike its siblings this lookup has no includeArchived flag and is keyed by a
	 * java.sql.Timestamp restore time.
	 */
	public ITestSuiteExecutionRecord[] findAllTSERByTestSuiteRestore(IProjectAreaHandle projectArea, IVersionedTestSuiteHandle testSuite, Timestamp restoreTime) throws TeamRepositoryException;
	
	public ITestSuiteExecutionRecord[] findAllTSERByTestSuiteRevision(IVersionedTestSuiteHandle testSuite, int restoreRevision, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;

	public ITestSuiteExecutionRecord[] findAllTSERByTestPlan(IProjectAreaHandle projectArea, boolean includeArchived, IVersionedTestPlanHandle testPlan) throws TeamRepositoryException;
	
	/**
	 * Builds an IPredicate for the given IQuery from many criteria, with the ArrayList
	 * parameterList passed in alongside the query. Several criteria come as a value plus an int
	 * scope, for example ownerName with ownerScope or myBuild with myBuildScope. The boxed minId,
	 * maxId, minExeCount, maxExeCount and showOnlyFavorite can be null, while the primitive id and
	 * flags always carry a value.
	 */
	public IPredicate getTestSuiteFilterPredicate(IQuery query,
			ArrayList<Object> parameterList, IProjectAreaHandle projectArea,
			IProcessAreaHandle[] processAreaHandles, boolean includeArchived, boolean isPLEEnabledInProject,
			boolean includeOwnedByMe, boolean includeResultArchived, int id,
			String externalId, String summary, UUID testITEms,
			UUID[] planItems, String testPhaseItem, String testcaseName,
			String[] testcaseIds, boolean myDefaultOwner, String[] tpIds,
			UUID[] testPhaseItems, UUID[] teamItems, String[] tcIds,
			String[] estIds, String[] tagArray,
			String ownerName, int ownerScope,
			String myStatus, int myStatusScope, String myBuild,
			int myBuildScope, String myEnvironment, int myEnvironmentScope,
			String os, int osScope, String pp, int ppScope, String ss,
			int ssScope, String mc, int mcScope, String myDueBy,
			int myDueByComparisonScope, String myDueByValue,
			long myDueByTime, String myStartBy, long myStartByTime,
			String[] myOwners,Long minId,Long maxId,
			String myIds, Long minExeCount, Long maxExeCount, String[] customIds,
			ParamsCustomAttributes myCustomAttributes, String[] arrayOfString,
			String[] arrayOfString1, String sortField, String order,
			String authorSearchKeyword, Boolean showOnlyFavorite) throws TeamRepositoryException;
    
    
    /**
     * Returns a single record for one combination of suite, plan, phase and configuration handles
     * rather than an array.
     */
    public ITestSuiteExecutionRecord findDuplicateTestSuiteExecutionRecord(IVersionedTestSuiteHandle exexTestSuite,IVersionedTestPlanHandle exexPlan,ITestPhaseHandle exexPhase,IItemHandle config, boolean archived,IProjectAreaHandle projectArea) throws TeamRepositoryException;
        
    /**
     * The clonedItems Hashtable rejects null keys and values; cloneEWIsForSnapshot takes the same
     * map type, so one map can be passed to both.
     */
    void cloneTSERsForSnapshot(IVersionedTestPlan mainPlan, IVersionedTestPlan targetPlan, IProjectAreaHandle targetProjectArea, Hashtable<UUID, IItem> clonedItems) throws TeamRepositoryException;
    
    public ITestSuiteExecutionRecord[] findAllTSERByCurrentResultArchived(boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
    /**
     * Returns handles, not loaded records, and scopes the date search by an IConfiguration.
     */
    public ITestSuiteExecutionRecordHandle[] findAllTestSuiteExecutionRecordHandlesByModifiedSince(IProjectAreaHandle projectArea, IConfiguration selectedConfiguration, Date start, boolean includeArchived) throws TeamRepositoryException;
    
    /**
     * Matches on four handles like findDuplicateTestSuiteExecutionRecord, but with a test case
     * handle in place of the suite and an array as result.
     */
    public ITestSuiteExecutionRecord[] findAllTestExecutionSuiteByTestCaseTestPlanTestPhaseConfiguration(IVersionedTestCaseHandle tcHandle, IVersionedTestPlanHandle tpHandle, ITestPhaseHandle phaseHandle, IItemHandle confHandle, boolean includeArchived, IProjectAreaHandle projectArea) throws TeamRepositoryException;
    
}
