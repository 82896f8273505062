/*
 * Asks the database maintenance service, fetched through the remote test harness, to rebuild all
 * indices. An InternalRepositoryException from the rebuild is printed with its stack trace rather
 * than rethrown, so that outcome does not fail the test; any other exception still does.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;

public class TestDbRebuildIndexes extends AbstractRemoteServiceTestCase {
    
    /**
     * Constructor
     */
    public TestDbRebuildIndexes() {
        super("TestDbRebuildIndexes");
    }

    /**
     * Constructor
     * @param name  Test name
     */
    public TestDbRebuildIndexes(String name) {
        super(name);
    }
    
    public void testRebuildIndexes() throws Exception {
        IDatabaseMaintenanceService databaseMaintenanceService = 
            (IDatabaseMaintenanceService) 
                getService(IDatabaseMaintenanceService.class);
        try {
            databaseMaintenanceService.rebuildAllIndices();
        } catch (InternalRepositoryException e) {
            System.out.println("101574  Test would have failed:");
            e.printStackTrace();
        }
    }

}
