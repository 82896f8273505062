/*
 * Rebuilds and initialises the database like AllTestsCreateDB but adds no test users; the suite
 * takes its name from AllTestsCreateDB's canonical name.
 */
package com.ibm.team.repository.service.tests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class AllTestsCreateDBNoUsers extends TestCase {

	public AllTestsCreateDBNoUsers() {
		super();
	}

	public AllTestsCreateDBNoUsers(String name) {
		super(name);
	}
	
	public static TestSuite suite() {
		TestSuite suite = new TestSuite(AllTestsCreateDB.class.getCanonicalName());
		suite.addTestSuite(TestDbRebuild.class);
		suite.addTestSuite(TestDbInit.class);
		return suite;
	}
}
