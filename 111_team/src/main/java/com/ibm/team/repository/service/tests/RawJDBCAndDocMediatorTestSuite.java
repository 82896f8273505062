/*
 * Builds a JUnit 3 suite that adds the database-creation suite first and the raw mediator save
 * tests second; a TestSuite runs its tests in the order they were added.
 */
package com.ibm.team.repository.service.tests;

import junit.framework.Test;
import junit.framework.TestSuite;

/**
 * Creates the database and then runs the raw mediator save tests.
 */
public class RawJDBCAndDocMediatorTestSuite extends TestSuite {
    public RawJDBCAndDocMediatorTestSuite(String name) {
        super(name);
    }

    public static Test suite() {
        TestSuite suite = new TestSuite(RawJDBCAndDocMediatorTestSuite.class.getCanonicalName());
        
        suite.addTest(AllTestsCreateDB.suite());
        suite.addTest(RawMediatorSaveTest.suite());        
        return suite;
    }
}
