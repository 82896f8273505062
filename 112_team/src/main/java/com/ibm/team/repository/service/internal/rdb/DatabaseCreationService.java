/*
 * Creates, rebuilds or extends the repository's database schemas. Each schema step runs inside
 * getTransactionService().runExclusive through a ConnectionRunnable whose run(Connection) receives
 * the transaction's connection. After a whole-schema create or rebuild, it creates the core
 * bootstrap items, marks schema creation complete and returns the latch from refreshDatabaseState.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.IServerDescriptionService;

import java.sql.Connection;
import java.util.concurrent.CountDownLatch;

public class DatabaseCreationService extends AbstractDatabaseService implements IDatabaseCreationService {

	public CountDownLatch createAllSchemas() throws TeamRepositoryException {
		return createAllSchemas(true);
	}

	/**
	 * The schema work runs in one exclusive transaction. The bootstrap items are created only
	 * after that transaction has run.
	 */
	private CountDownLatch createAllSchemas(final boolean includeIndices) throws TeamRepositoryException {
		getTransactionService().runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				internalCreateAllSchemas(txConnection, includeIndices);
			}
		});
		createCoreBootstrapItems();
		markSchemaCreationComplete();
		return refreshDatabaseState();
	}

	@Override
	protected void createSchemaForPackage(final String packageNsUri, final boolean includeIndices) throws TeamRepositoryException {
		getTransactionService().runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				internalCreateSchemaForPackage(packageNsUri, txConnection, includeIndices);
			}
		});

	}

	public CountDownLatch rebuildAllSchemasWithIndices() throws TeamRepositoryException {
		return rebuildAllSchemas(true);
	}

	public CountDownLatch rebuildAllSchemas(boolean includeIndices) throws TeamRepositoryException {
		return doRebuildSchemas(includeIndices);
	}

	protected CountDownLatch doRebuildSchemas(final boolean buildIndices) throws TeamRepositoryException {
		// Marks the database state false before the schemas are dropped.
		getInternalDatabaseStateService().setDatabaseState(false);
		getTransactionService().runExclusive(new ConnectionRunnable() {
			protected void run(Connection txConnection) throws TeamRepositoryException {
				internalRebuildAllSchemas(txConnection, buildIndices);
			}
		});
		createCoreBootstrapItems();
		markSchemaCreationComplete();
		return refreshDatabaseState();
	}

	/**
	 * Dropping and recreating share one connection, so both happen inside the same exclusive run.
	 */
	private void internalRebuildAllSchemas(Connection txConnection, boolean buildIndices) throws TeamRepositoryException {
		internalDropAllSchemas(txConnection);
		internalCreateAllSchemas(txConnection, buildIndices);
	}

	private IInternalDatabaseStateService getInternalDatabaseStateService() {
		return getService(IInternalDatabaseStateService.class);
	}

	@Override
	protected IServerDescriptionService getServerDescriptionService() {
		return getService(IServerDescriptionService.class);
	}
}
