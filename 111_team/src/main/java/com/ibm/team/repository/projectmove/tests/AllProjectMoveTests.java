/*
 * Builds one suite, named after this class, from five project move test classes: registry, utils,
 * mapping service, source handler and helper service, in that order. A JUnit 3 runner calls
 * suite() to obtain it.
 */
package com.ibm.team.repository.projectmove.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Contains all the tests for the Project Move Service.
 * 
 */
public class AllProjectMoveTests extends TestSuite {

	public static Test suite() {
		TestSuite parentSuite = new TestSuite(AllProjectMoveTests.class.getName());
		parentSuite.addTestSuite(ProjectMoveHandlerRegistryTests.class);
		parentSuite.addTestSuite(ProjectMoveUtilsTest.class);
		parentSuite.addTestSuite(ProjectMoveMappingServiceTests.class);
		parentSuite.addTestSuite(RepositoryProjectMoveSourceHandlerTests.class);
		parentSuite.addTestSuite(ProjectMoveHelperServiceTests.class);

		return parentSuite;
	}
}
