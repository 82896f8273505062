package com.ibm.team.repository.service.tests.internal.dataaccess.write2;

import junit.framework.TestSuite;

/**
 * Runs the data access write tests.
 *
 */
public class AllDataaccessWriteTests extends TestSuite {

    /**
     * The three suites run in the order they are added here.
     */
    public AllDataaccessWriteTests() {
        super();        
        addTestSuite(ItemUpdaterTest.class);
        addTestSuite(UniqueAttributeUpdate.class);
        addTestSuite(TimestampQueryTests.class);
    }
    
    /**
     * Returns a suite containing the data access write tests
     */
    public static TestSuite suite() {
        return new AllDataaccessWriteTests();
    }
    
}
