/*
 * Gathers sixteen migration test classes into one JUnit 3 suite, named after this class, so they
 * can run together. The order of the addTestSuite calls is the order in which the classes run. It
 * starts with the utility and blackboard tests and goes through the listener, handler and service
 * tests to the finalize participant tests.
 */
package com.ibm.team.repository.service.tests.migration;

import com.ibm.team.repository.service.tests.migration.blackboard.DynamicItemHandleTest;
import com.ibm.team.repository.service.tests.migration.blackboard.MigrationDataStoreTest;
import com.ibm.team.repository.service.tests.migration.blackboard.UnknownPropertiesTest;
import com.ibm.team.repository.service.tests.migration.statuschange.MigrationStateChangeListenerTests;
import com.ibm.team.repository.service.tests.migration.statuschange.MigrationStatusChangeListenerRegistryTests;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllMigrationTests extends TestSuite {

	/**
	 * JUnit runners look up this static method by name, and a migration test class runs in this
	 * suite only after it is added below.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite(AllMigrationTests.class.getName());

		suite.addTestSuite(MigrationUtilsTest.class);
		suite.addTestSuite(TarFileContentLocatorTest.class);
		suite.addTestSuite(MigrationDataStoreTest.class);
		suite.addTestSuite(UnknownPropertiesTest.class);
		suite.addTestSuite(DynamicItemHandleTest.class);
		suite.addTestSuite(AbstractMigrationHandlerTest.class);
		suite.addTestSuite(MigrationInfoServiceTest.class);
		suite.addTestSuite(MigrationProgressServiceTest.class);

		// Listener and registry tests for migration status changes follow the utility and service
		// tests.
		suite.addTestSuite(MigrationStateChangeListenerTests.class);
		suite.addTestSuite(MigrationStatusChangeListenerRegistryTests.class);
		
		suite.addTestSuite(DataMigrationHandlerTests.class);

		suite.addTestSuite(MigrationServiceTests.class);
		
		suite.addTestSuite(ContributorIdentityMappingServiceTests.class);
		
		suite.addTestSuite(ContributorMigrationHelperTests.class);
		
		suite.addTestSuite(FinalizeApplicationMigrationParticipantRegistryTests.class);
		
		suite.addTestSuite(RepositoryFinalizeMigrationParticipantTests.class);
		
		return suite;
	}
}
