/*
 * Gives a one-class suite around TestDbDrop so that dropping the database can be run by itself.
 */
package com.ibm.team.repository.service.tests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class AllTestsDropDB extends TestCase {

	public static TestSuite suite() {
		TestSuite suite = new TestSuite(AllTestsDropDB.class.getCanonicalName());
		suite.addTestSuite(TestDbDrop.class);
		return suite;
	}
}
