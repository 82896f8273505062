/*
 * Rebuilds all database schemas with indices and then refreshes the server version records. Phase
 * one refuses to run once the item service has started, starts only the item and cleanup services,
 * and relaxes the version-mismatch property while it waits on the rebuild latch. It then stops the
 * registry. Phase two restarts the registry with an empty service list, installs an administrator
 * service context as current, and calls updateServerVersionRecords. It reinstates the prior
 * context in a finally block.
 */
package com.ibm.team.repository.service.tests;

import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Contributor;
import com.ibm.team.repository.common.model.ContributorRecord;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.common.transport.services.TeamServiceRegistry;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.internal.IInternalRepositoryItemService;
import com.ibm.team.repository.service.internal.IItemCleanupService;
import com.ibm.team.repository.service.internal.RepositoryItemService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;

import java.util.concurrent.CountDownLatch;

import junit.framework.TestCase;

public class TestDbRebuild extends TestCase {
    
    public TestDbRebuild() {
        super("TestDbRebuild");
    }
    
    public TestDbRebuild(String name) {
        super(name);
    }
    
    public void testRebuildAll() throws Exception {
        assertFalse("The DB cannot be rebuilt after the server services have been started", RepositoryItemService.isStarted());
        TeamServiceRegistry.INSTANCE.start(new String[]{IRepositoryItemService.class.getName(), IItemCleanupService.class.getName()});
        try {
            System.setProperty("com.ibm.team.repository.service.internal.dontStartServerOnVersionMismatchErrors", Boolean.FALSE.toString());
            IDatabaseCreationService databaseCreateService = 
                OsgiServicesManager.INSTANCE.getServiceByClass(IDatabaseCreationService.class);
            // The rebuild reports completion through the latch; waiting on it keeps the registry
            // running until every schema is recreated.
            CountDownLatch countDownLatch = databaseCreateService.rebuildAllSchemasWithIndices();
            countDownLatch.await();
        } finally {
            // Restores true whether or not the rebuild throws.
            System.setProperty("com.ibm.team.repository.service.internal.dontStartServerOnVersionMismatchErrors", Boolean.TRUE.toString());
        }
        TeamServiceRegistry.INSTANCE.stop();
        
        TeamServiceRegistry.INSTANCE.start(new String[0]);
        IInternalRepositoryItemService repositoryItemService =
            OsgiServicesManager.INSTANCE.getServiceByClass(IInternalRepositoryItemService.class);
        // A duplicate of the current context is modified, so the context saved below is left
        // untouched.
        TeamServiceContext context = TeamServiceContext.duplicateContext();
        context.setUserid("ADMIN"); //$NON-NLS-1$
        // The contributor, its record and the single identity are all set to the administrator's
        // UUIDs, so the version update runs as the administrator.
        context.setContributorUUID(Contributor.ADMIN_UUID).setContributorRecordUUID(ContributorRecord.ADMIN_UUID).setContributorIdentities(
                new UUID[] { Contributor.ADMIN_UUID });
        // setCurrent returns the context it replaced, which is kept so it can be restored.
        TeamServiceContext previousContext = TeamServiceContext.setCurrent(context);
        try {
            repositoryItemService.updateServerVersionRecords(null);
        } finally {
            // Putting the earlier context back, even when the update throws, keeps the
            // administrator identity from lingering as the current context.
            TeamServiceContext.setCurrent(previousContext);
        }
    }
}
