/*
 * Groups the service API test classes into one JUnit 3 suite; the constructor adds each test class
 * and suite() returns a new instance for runners.
 */
package com.ibm.team.repository.service.tests.api;

import com.ibm.team.repository.service.tests.stateextension.StateExtensionTest;
import com.ibm.team.repository.service.tests.transport.ServerHttpUtilTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllAPITests extends TestSuite {

	/**
	 * Each addTestSuite call adds every test method of that class, and tests run in the order the
	 * classes are added.
	 */
	public AllAPITests() {
		super();
		addTestSuite(IImpersonationServiceTest.class);
		addTestSuite(StateExtensionTest.class);
		addTestSuite(IContributorServiceTest.class);
		addTestSuite(IRepositoryItemServiceTest.class);
        addTestSuite(IRepositoryItemServceReadAccessTest.class);
		addTestSuite(IItemServiceIteratorTest.class);
		addTestSuite(IRepositoryRemoteServiceTest.class);
		addTestSuite(IRepositoryImportServiceTest.class);
		addTestSuite(IContentServiceTest.class);
		addTestSuite(IQueryServiceTest.class);
		addTestSuite(IAsyncTaskTest.class);
		addTestSuite(IAuditableBaselineServiceTest.class);
		addTestSuite(LocationTest.class);
		addTestSuite(ChangeEventServiceTest.class);
        addTestSuite(SchedulerTest.class);
		addTestSuite(IRepositoryItemAccessValidateServiceTest.class);
		addTestSuite(IItemCleanupServiceTest.class);
		addTestSuite(IReadOnlyModeServiceTest.class);
		addTestSuite(ContributorRedactionTests.class);
		addTestSuite(ContributorRecordRedactionTests.class);
        addTestSuite(ServerHttpUtilTests.class);
	}

	/**
	 * Static entry point that JUnit 3 runners look up to get the suite.
	 */
	public static Test suite() {
		return new AllAPITests();
	}

}
