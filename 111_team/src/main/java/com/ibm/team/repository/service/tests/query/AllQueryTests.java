/*
 * Groups the query test classes into one JUnit 3 suite, which runs them in the order they are
 * added.
 */
package com.ibm.team.repository.service.tests.query;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * 
 * Unit tests for querying dynamic model items.
 */
public class AllQueryTests extends TestSuite {

	/**
	 * Returns the combined suite under this class's name, so a runner can start all query tests in
	 * one go.
	 */
	public static Test suite() {
		TestSuite suite = new TestSuite(AllQueryTests.class.getName());
		suite.addTestSuite(GenericQueryTestsForServer.class);
		suite.addTestSuite(QueryUUIDTest.class);
		suite.addTestSuite(QueryEnumTest.class);
		suite.addTestSuite(PathModelTestCase.class);
		suite.addTestSuite(QueryNumericTest.class);
		suite.addTestSuite(QueryBooleanTest.class);
		suite.addTestSuite(QueryStringTest.class);
		suite.addTestSuite(QueryInputArgTest.class);
		suite.addTestSuite(QueryMultipleRootTest.class);
		suite.addTestSuite(UncommittedQueryTest.class);
		suite.addTestSuite(QueryEqualityTests.class);
		// Added through its own suite() method rather than as a class, so that class decides which
		// of its tests are included.
		suite.addTest(SQLGenerationTestCase.suite());
		suite.addTestSuite(QueryWithReadPermissionsTest.class);
		suite.addTestSuite(ExistsPredicateQueryTests.class);
		suite.addTestSuite(QueryConfigAwareTypesWhenNotConfigAwareTest.class);
		suite.addTestSuite(QueryServiceRedactionTest.class);
		suite.addTestSuite(ServerQueryServiceRedactionTest.class);
		
		return suite;
	}
	
}
