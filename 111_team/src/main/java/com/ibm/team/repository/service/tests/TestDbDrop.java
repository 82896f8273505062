/*
 * Drops every database schema with only the repository item service and the item cleanup service
 * running. It must run before the server has started. The version-mismatch property is set to
 * false while the drop runs and back to true in a finally block. The test waits on the latch
 * returned by the drop, so the registry is stopped only after that work has finished.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.rdb.IDatabaseMaintenanceService;

import java.util.concurrent.CountDownLatch;

import junit.framework.TestCase;

public class TestDbDrop extends TestCase {
    
    public TestDbDrop() {
        super("TestDbDrop");
    }
    
    public TestDbDrop(String name) {
        super(name);
    }
    
    public void testDropAll() throws Exception {
        // Fails at once if the item service is already running, since the drop has to happen
        // before the server is up.
        assertFalse("The DB cannot be rebuilt after the server services have been started", RepositoryItemService.isStarted());
        TeamServiceRegistry.INSTANCE.start(new String[]{IRepositoryItemService.class.getName(), IItemCleanupService.class.getName()});
        try {
            System.setProperty("com.ibm.team.repository.service.internal.dontStartServerOnVersionMismatchErrors", Boolean.FALSE.toString());
            IDatabaseMaintenanceService databaseDropService = 
                OsgiServicesManager.INSTANCE.getServiceByClass(IDatabaseMaintenanceService.class);
            // The drop hands back a latch; await blocks until the latch reaches zero, so the stop
            // below cannot overlap the drop.
            CountDownLatch countDownLatch = databaseDropService.dropAllSchemas();
            countDownLatch.await();
        } finally {
            // Runs even if the drop throws, so the property reads true again afterwards.
            System.setProperty("com.ibm.team.repository.service.internal.dontStartServerOnVersionMismatchErrors", Boolean.TRUE.toString());
        }
        TeamServiceRegistry.INSTANCE.stop();
    }
}
