package com.ibm.team.repository.projectmove.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Contains all the registry tests for the Project Move Service.
 */
public class AllProjectMoveRegistryTests extends TestSuite {

	/**
	 * The registry tests on their own, a subset of AllProjectMoveTests.
	 */
	public AllProjectMoveRegistryTests() {
		addTestSuite(ProjectMoveHandlerRegistryTests.class);
	}

	public static Test suite() {
		return new AllProjectMoveRegistryTests();
	}
}
