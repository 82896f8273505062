package com.ibm.team.repository.service.tests;

import junit.framework.Test;

/**
 * This suite contains tests we know fail and that is ok.
 */
public class AllServerTestsWithFailures extends AllServerTests {

	/**
	 * Runs every server test plus this extra suite.
	 */
	public AllServerTestsWithFailures() {
		
		addTestSuite(JDBCMediatorServiceTest.class);
		
	}

	/**
	 * No noisy-test detection or top-level decoration is applied here, unlike
	 * AllServerTests.suite().
	 */
	public static Test suite()
    {
        return new AllServerTestsWithFailures();
    }	
}
