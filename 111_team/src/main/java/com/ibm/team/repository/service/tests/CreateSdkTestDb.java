/*
 * Builds the suite from AllTestsCreateDB and appends CreateTestConsumers, so the consumer
 * registrations come after the tests already in that suite.
 */
package com.ibm.team.repository.service.tests;

import junit.framework.TestCase;
import junit.framework.TestSuite;

public class CreateSdkTestDb extends TestCase{

    public CreateSdkTestDb() {
        super();
    }
    
    public CreateSdkTestDb(String name) {
        super(name);
    }
    
    public static TestSuite suite() {
        TestSuite suite = AllTestsCreateDB.suite();
        suite.addTestSuite(CreateTestConsumers.class);
        return suite;
    }

}
