package com.ibm.team.repository.service.tests.verifier;

import com.ibm.team.repository.service.tests.sampler.TestComponentSamplers;

import junit.framework.TestSuite;

/**
 * The public entry of this fixture is a Suite comprising the other
 * Suites of tests that we need
 */
public class TestSampleDBVerifier extends TestSuite {

	/**
	 * Constructor
	 */
	public TestSampleDBVerifier(

    ) {

		super();

        // Add the tests in sequence
        addTest(TestComponentSamplers.suite());
        // Order matters: the samplers run first to populate the database that the verifiers then
        // check.
        addTestSuite(TestRepositoryVerifiers.class);
	}


    /**
	 * Get the suite of tests
	 */
	public static TestSuite suite(

    ) {
		return new TestSampleDBVerifier();
    }
}
