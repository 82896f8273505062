package com.ibm.rdm.unit.tests.reqif;

import junit.framework.TestCase;

/**
 * Base of the ReqIF unit tests, which run without a server.
 */
public abstract class ReqIfUnitTestCase extends TestCase {

	public ReqIfUnitTestCase() {
	}

	/**
	 * JUnit 3 uses name to pick the test method this instance runs.
	 */
	public ReqIfUnitTestCase(String name) {
		super(name);
	}
}
