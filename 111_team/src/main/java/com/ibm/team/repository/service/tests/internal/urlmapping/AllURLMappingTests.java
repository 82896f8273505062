/*
 * Gathers the seven URL mapping test classes into one JUnit 3 suite named after this class, so
 * they run together.
 */
package com.ibm.team.repository.service.tests.internal.urlmapping;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllURLMappingTests extends TestSuite {

	/**
	 * JUnit 3 runners find this static suite() method by reflection. Each addTestSuite call adds
	 * every test method of the given class.
	 */
	public static Test suite() {
		TestSuite ts = new TestSuite(AllURLMappingTests.class.getName());
		ts.addTestSuite(DatabasePrefixUrlLockServiceTests.class);
		ts.addTestSuite(JPIMappingServiceTest.class);
		ts.addTestSuite(JPIMappingRestServiceTest.class);
		ts.addTestSuite(MappingEventServiceTest.class);
		ts.addTestSuite(URLMappingFeedRestServiceTest.class);
		ts.addTestSuite(QueryURLMappingTest.class);
		ts.addTestSuite(ChangeEventURLRewriterTests.class);
		return ts;
	}
	
}
