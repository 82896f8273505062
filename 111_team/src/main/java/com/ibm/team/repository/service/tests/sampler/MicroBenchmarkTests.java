/*
 * Builds a suite that first creates the test database and then runs the repository
 * micro-benchmarks.
 */
package com.ibm.team.repository.service.tests.sampler;

import com.ibm.team.repository.service.tests.AllTestsCreateDB;

import junit.framework.TestCase;
import junit.framework.TestSuite;

/**
 * This class is for the microbenchmark tests.
 */
public class MicroBenchmarkTests extends TestCase
{
    /**
     * Runs at class load, before suite() builds any test.
     */
    static
    {
        System.setProperty( "com.ibm.team.core.tests.repo", "local" );
    }

    public static TestSuite suite()
    {
        TestSuite suite = new TestSuite();
        suite.addTest( AllTestsCreateDB.suite() );
        suite.addTestSuite( TestRepositoryMicroBenchmarks.class );
        return suite;
    }

}
