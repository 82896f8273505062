/*
 * Creates or rebuilds database schemas, and runs the contributed post-create-tables actions. Full
 * creation and rebuild each run their table work in one exclusive transaction. After that they
 * create core bootstrap items, mark schema creation complete, update the config-aware marker, and
 * return the latch from refreshDatabaseState. A rebuild first flags the database state false, then
 * drops all schemas and recreates them on the same connection. The post-create actions come from a
 * participant registry and run one after another, each adding its status to a combined result. A
 * participant that throws becomes an error status rather than stopping the rest.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.db.internal.createtables.CreateTablesParticipantRegistry;
import com.ibm.team.repository.db.internal.createtables.ICreateTablesParticipant;

import java.sql.Connection;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.osgi.util.NLS;

/**
 * Implementation of {@link IDatabaseCreationService}.
 */
public class DatabaseCreationService extends AbstractDatabaseService implements IDatabaseCreationService
{
    /**
     * Plugin identifier placed on every status this class creates.
     */
    private static final String COMPONENT_ID = "com.ibm.team.repository.service"; //$NON-NLS-1$

    public DatabaseCreationService()
    {
        super();
    }

    @Override
    public CountDownLatch createAllSchemas() throws TeamRepositoryException
    {
        // The public entry point always builds indices.
        return createAllSchemas(true);
    }
    
    private CountDownLatch createAllSchemas(final boolean includeIndices) throws TeamRepositoryException
    {
        // The follow-up steps below run only after this exclusive block returns normally. An
        // exception from it skips bootstrap creation and completion marking.
        getTransactionService().runExclusive(new ConnectionRunnable()
        {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException
            {
                internalCreateAllSchemas(txConnection, includeIndices);
            }
        });
        createCoreBootstrapItems();
        markSchemaCreationComplete();
        updateConfigAwareMarker();
        // The returned latch comes from refreshDatabaseState, so callers can wait on it.
        return refreshDatabaseState();
    }

    /**
     * Creates a single package's schema only. Unlike full creation, no bootstrap items, completion
     * mark or marker update follow.
     */
    protected void createSchemaForPackage(final String packageNsUri, final boolean includeIndices) throws TeamRepositoryException
    {
        getTransactionService().runExclusive(new ConnectionRunnable()
        {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException
            {
                internalCreateSchemaForPackage(packageNsUri, txConnection, includeIndices);
            }
        });
    }

    @Override
    public CountDownLatch rebuildAllSchemasWithIndices() throws TeamRepositoryException
    {
        return rebuildAllSchemas(true);
    }

    @Override
    public CountDownLatch rebuildAllSchemas(boolean includeIndices) throws TeamRepositoryException
    {
        return doRebuildSchemas(includeIndices);
    }

    protected CountDownLatch doRebuildSchemas(boolean buildIndices) throws TeamRepositoryException
    {
        // The database is flagged as not ready before anything is dropped. Nothing in this method
        // sets it back if a later step throws.
        getInternalDatabaseStateService().setDatabaseState(false);
        // Final copy captured by the anonymous runnable below.
        final boolean buildIndices2 = buildIndices;
        getTransactionService().runExclusive(new ConnectionRunnable()
        {
            @Override
            protected void run(Connection txConnection) throws TeamRepositoryException
            {
                internalRebuildAllSchemas(txConnection, buildIndices2);
            }
        });
        createCoreBootstrapItems();
        markSchemaCreationComplete();
        updateConfigAwareMarker();
        return refreshDatabaseState();
    }

    private void internalRebuildAllSchemas(Connection txConnection, boolean buildIndices)
        throws TeamRepositoryException
    {
        // Drop and create share the same transactional connection, in that order.
        internalDropAllSchemas(txConnection);
        internalCreateAllSchemas(txConnection, buildIndices);
    }

    private IInternalDatabaseStateService getInternalDatabaseStateService()
    {
        return getService(IInternalDatabaseStateService.class);
    }

    @Override
    public IStatus performPostCreateTablesAction()
    {   
        String msg = Messages.getServerString("DatabaseCreationService.PostCreateTablesAction");  //$NON-NLS-1$
        MultiStatus status = new MultiStatus(COMPONENT_ID, 0, msg, null);

        // The registry is started just to read the participant list. The finally block stops it
        // even if retrieval throws.
        CreateTablesParticipantRegistry registry = new CreateTablesParticipantRegistry();
        registry.start();
        List<ICreateTablesParticipant> createTablesParticipants;
        try {
            createTablesParticipants = registry.getCreateTablesParticipants();
        } finally {
            registry.stop();
        }

        // Participants run sequentially in the order the registry returned them. Each one is
        // logged at start and end with its duration.
        for (ICreateTablesParticipant createTablesParticipant : createTablesParticipants) {
            long startTime = System.currentTimeMillis();
            logStartRunningPostCreate(createTablesParticipant.getName());
            IStatus itemStatus = performPostCreateTablesAction(createTablesParticipant);
            // MultiStatus adopts the most severe child severity, so one error makes the overall
            // status an error.
            status.add(itemStatus);
            logEndRunningPostCreate(createTablesParticipant.getName(), startTime);
        }
        return status;
    }

    private IStatus performPostCreateTablesAction(ICreateTablesParticipant createTablesParticipant) {
        try {
            return createTablesParticipant.postCreateTables();
        } catch (Exception e) {
            String message = NLS.bind(Messages.getServerString("DatabaseCreationService.ErrorRunningPostCreateTables"), createTablesParticipant.getName()); //$NON-NLS-1$
            getLog().error(message, e);
            return new Status(IStatus.ERROR, COMPONENT_ID, message);
        }
    }
    
    private void logStartRunningPostCreate(String name) {
        String message = NLS.bind(Messages.getServerString("DatabaseCreationService.RunningPostCreateTables"), name); //$NON-NLS-1$
        getLog().info(message);
    }

    private void logEndRunningPostCreate(String name, long startTime) {
        // Wall-clock milliseconds; for example, a start at 1000 and an end at 1250 is reported as
        // 250.
        long duration = System.currentTimeMillis() - startTime;
        String message = NLS.bind(Messages.getServerString("DatabaseCreationService.PostCreateTablesStat"), name, Long.valueOf(duration)); //$NON-NLS-1$
        getLog().info(message);
    }

    @Override
    protected IServerDescriptionService getServerDescriptionService() {
        return getService(IServerDescriptionService.class);
    }
}
