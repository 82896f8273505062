/*
 * Bundles two repair test classes, Defect140238RepairerTests and ThreadKillingServiceTests, into
 * one JUnit suite that the static suite() method returns.
 */
package com.ibm.team.repository.service.tests.internal.repair;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllRepairTests extends TestSuite {

	public AllRepairTests() {
		addTestSuite(Defect140238RepairerTests.class);
		addTestSuite(ThreadKillingServiceTests.class);
	}
	
	public static Test suite() {
		return new AllRepairTests();
	}
	
}
