package com.ibm.team.repository.service.db.provider.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Master test suite for the db provider (and all other db specific tests) in the Repository.
 * Add all db provider classes to this suite as they are implemented and validated.
 * 
 */
public class DbProviderTestSuite {

	/**
	 * add this test class to the list as soon as it is complete and functioning
	 */
	public static Test suite() {
		// Aggregates the db provider tests. Each class added below runs as its own suite under
		// this suite's name.
		TestSuite suite = new TestSuite(DbProviderTestSuite.class.getName());
		suite.addTestSuite(BasicJDBCLocationTest.class);
		suite.addTestSuite(JDBCProvidersLocationHashCodeTest.class);
		suite.addTestSuite(BasicDbProviderTest.class);
		
		return suite;
	}
	
}
