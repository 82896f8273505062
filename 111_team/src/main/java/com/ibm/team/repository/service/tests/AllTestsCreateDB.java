/*
 * Runs three classes in order: rebuild the database, initialise it, then create the test users, so
 * the users are made only after the schema exists.
 */
package com.ibm.team.repository.service.tests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class AllTestsCreateDB extends TestCase {

	public AllTestsCreateDB() {
		super();
	}

	public AllTestsCreateDB(String name) {
		super(name);
	}
	
	public static TestSuite suite() {
		TestSuite suite = new TestSuite(AllTestsCreateDB.class.getCanonicalName());
		suite.addTestSuite(TestDbRebuild.class);
		suite.addTestSuite(TestDbInit.class);
        suite.addTestSuite(CreateTestUsers.class);
		return suite;
	}
}
