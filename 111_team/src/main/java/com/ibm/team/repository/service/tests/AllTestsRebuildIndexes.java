/*
 * Wraps TestDbRebuildIndexes in a named suite so AllServerTests can run the index rebuild at a
 * chosen point in its sequence.
 */
package com.ibm.team.repository.service.tests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class AllTestsRebuildIndexes extends TestCase {

	public AllTestsRebuildIndexes() {
		super();
	}

	public AllTestsRebuildIndexes(String name) {
		super(name);
	}

	public static TestSuite suite() {
		TestSuite suite = new TestSuite(AllTestsRebuildIndexes.class.getCanonicalName());
		suite.addTestSuite(TestDbRebuildIndexes.class);
		return suite;
	}
}
