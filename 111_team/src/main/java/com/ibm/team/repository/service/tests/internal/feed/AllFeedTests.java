/*
 * Bundles the five feed test classes into a single JUnit 3 suite.
 */
package com.ibm.team.repository.service.tests.internal.feed;

import junit.framework.Test;
import junit.framework.TestSuite;

public class AllFeedTests extends TestSuite {

	public AllFeedTests() {
		this.addTestSuite(FeedServiceSimpleUnitTestCase.class);
		this.addTestSuite(QueryFeedProviderTestCase.class);
		this.addTestSuite(FeedAttributeTestCase.class);
		this.addTestSuite(FeedTestCase.class);
		this.addTestSuite(FeedThrottleServiceTestCase.class);
	}

	/**
	 * JUnit 3 runners look up this static method by name to get the suite to run.
	 */
	public static Test suite() {
		return new AllFeedTests();
	}

}
