package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.transport.internal.registry.OsgiServicesManager;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.ITransactionRunnable;
import com.ibm.team.repository.service.internal.rdb.IDatabaseCreationService;
import com.ibm.team.repository.service.internal.util.ThreadHelper;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the creation of the repository database on its own thread: the schemas (created, or rebuilt
 * when an earlier creation was interrupted), then, once the database state is refreshed, the
 * server version records. A failure is logged; nothing is thrown to the caller, which has already
 * returned.
 */
public class DatabaseCreationProgressService extends AbstractService implements IInternalDatabaseCreationProgressService {

    private static final String THREAD_NAME = "Database creation"; //$NON-NLS-1$

    public void start(final IDatabaseCreationService creationService, IServerDescriptionService serverDescriptionService,
            final boolean isPartiallyCreated) throws TeamRepositoryException {
        // The work runs on its own thread, and start returns right after the thread is started.
        // Failures never reach the caller.
        Thread thread = ThreadHelper.createThread(new Runnable() {
            public void run() {
                try {
                    CountDownLatch latch;
                    if (isPartiallyCreated) {
                        latch = creationService.rebuildAllSchemas(true);
                    } else {
                        latch = creationService.createAllSchemas();
                    }
                    // Wait until the schema work counted by the latch is done, so the version
                    // records are written only after it.
                    latch.await();
                    // The item service is looked up on the worker thread, only once the schemas
                    // are done.
                    final IInternalRepositoryItemService itemService = OsgiServicesManager.INSTANCE.getServiceByClass(IInternalRepositoryItemService.class);
                    // The version records are updated as administrator, inside a transaction
                    // runnable.
                    TeamServiceContext.runAsAdmin(new ITransactionRunnable<Object>() {
                        public Object run() throws TeamRepositoryException {
                            itemService.updateServerVersionRecords(null);
                            return null;
                        }
                    });
                    getLog().info("The repository database is created"); //$NON-NLS-1$
                } catch (Throwable t) {
                    getLog().error("The repository database could not be created", t); //$NON-NLS-1$
                }
            }
        }, THREAD_NAME, serverDescriptionService);
        thread.start();
    }
}
