/*
 * JUnit 3 suite that groups the VVC cache unit tests with the local versioning tests run in the
 * repository test host; JUnit runners look for the static suite() method as the entry point.
 */
package com.ibm.team.repository.service.tests.vvc;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllLocalVersioningTests extends TestSuite {
	public AllLocalVersioningTests() {
		// fully unit tests:
		addTestSuite(VVCConfigurationCacheServiceTest.class);

		// tests in RepositoryTestHostService
		addTestSuite(LocalConfigurationManagementServiceTests.class);
		addTestSuite(LocalVersioningRestServiceTests.class);
		addTestSuite(DeliveryServiceTests.class);
		addTestSuite(LocalVersioningViewRestServiceTests.class);
		addTestSuite(TeamServiceContextConfigurationTests.class);
	}

	public static Test suite() {
		return new AllLocalVersioningTests();
	}
}
