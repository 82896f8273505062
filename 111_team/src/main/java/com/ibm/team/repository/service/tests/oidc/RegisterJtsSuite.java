/*
 * Builds a JUnit 3 suite named after this class that runs every test in RegisterAuthClient.
 */
package com.ibm.team.repository.service.tests.oidc;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * Suite for running all the registration tests.
 */
public class RegisterJtsSuite extends TestCase {

	public RegisterJtsSuite() {
	}

	public RegisterJtsSuite(String name) {
		super(name);
	}

	public static TestSuite suite() {
		TestSuite suite = new TestSuite(RegisterJtsSuite.class.getCanonicalName());
		suite.addTestSuite(RegisterAuthClient.class);
		return suite;
	}

}
