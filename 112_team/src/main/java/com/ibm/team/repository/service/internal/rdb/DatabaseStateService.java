/*
 * Publishes whether the repository database is usable, as a "databaseExists" service property
 * whose value is "true" or "false". On activation and on each refreshState call, it checks three
 * things in order. First, the package map must exist and no table addition may be flagged as
 * running. Second, the schema must not be partially created. Third, the server's repository lock
 * id must match the schema's lock. Only when all three pass is "true" published. setDatabaseState
 * publishes either value directly, without these checks.
 */
package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.db.util.RepoLockIdUtil;
import com.ibm.team.repository.service.internal.property.RepositoryServiceProperties;
import com.ibm.team.repository.service.internal.schemagen.IPersistentMappingService;
import com.ibm.team.repository.service.internal.schemagen.PersistentMappingService;

import java.sql.Connection;
import java.util.Dictionary;
import java.util.Hashtable;

public class DatabaseStateService extends AbstractService implements IDatabaseStateService, IInternalDatabaseStateService {

	/**
	 * Key of the single service property this service publishes.
	 */
	private static final String DATABASE_EXISTS = "databaseExists";

	@Override
	protected void activate() {
		// Publishes a state as soon as the service starts, so the property is present from
		// activation on.
		refreshState();
	}

	public void refreshState() {
		// Any failure while checking existence is swallowed and counts as "does not exist", so
		// false is published.
		boolean exists = false;
		try {
			exists = databaseExists();
		} catch (TeamRepositoryException e) {
			// ignore
		}

		if (!exists) {
			setDatabaseExistsProperties(false);
			return;
		}

		// Starts as true so that a failed partial-creation check is logged and still publishes
		// false rather than claiming a usable database.
		boolean partiallyCreated = true;
		try {
			partiallyCreated = getPersistentMappingService().isDatabasePartiallyCreated();
		} catch (TeamRepositoryException e) {
			getLog().error(e);
		}

		if (partiallyCreated) {
			setDatabaseExistsProperties(false);
			return;
		}

		// A lock mismatch is not published as a state: the refresh is aborted with a
		// RuntimeException after logging, and the property keeps whatever value was published
		// before.
		try {
			this.checkServerLockToSchemaLock(getRepoLockId());
		} catch (InternalRepositoryException e) {
			getLog().error(e);
			throw new RuntimeException(e);
		} catch (TeamRepositoryException e) {
			String msg = Messages.getServerString("DatabaseStateService.serverSchemaLockMustBeReset");
			getLog().error(msg);
			throw new RuntimeException(msg, e);
		}
		
		// Reached only when the database exists, is fully created and the lock check did not
		// throw.
		setDatabaseExistsProperties(true);
	}

	public void setDatabaseState(boolean databaseExists) {
		setDatabaseExistsProperties(databaseExists);
	}

	private void setDatabaseExistsProperties(boolean exists) {
		// A fresh dictionary holding only this one entry is handed over on each call.
		Dictionary<String, String> properties = new Hashtable<String, String>(5);
		properties.put(DATABASE_EXISTS, Boolean.toString(exists));
		setProvidedServiceProperties(IDatabaseStateService.class, properties);
	}

	private void checkServerLockToSchemaLock(String aLockId) throws TeamRepositoryException, InternalRepositoryException {
		// Skipped entirely when the repository lock service says lock ids need not be checked.
		if (this.shouldCheckRepoLockIds()) {
			RepoLockIdUtil lockUtil = new RepoLockIdUtil(getPersistentMappingService());
			boolean createId = true;
			lockUtil.checkServerToSchemaLock(aLockId, getConnectionPoolService(), createId);
		}
	}

	private String getRepoLockId() throws InternalRepositoryException {
		return getRepoLockService().getRepoLockId();
	}

	private boolean shouldCheckRepoLockIds() throws InternalRepositoryException {
		return getRepoLockService().shouldCheckRepoLockIds();
	}

	/**
	 * True only when the package map exists and the "addingRepositoryTables" repository property
	 * is not true (it defaults to false), so while tables are being added the database counts as
	 * absent.
	 */
	public boolean databaseExists() throws TeamRepositoryException {
           if(packageMapExists() && !isAddTablesInProgress())
                return true;
           else
              return false;
	}

        public boolean packageMapExists() throws TeamRepositoryException {
        	return getPersistentMappingService().doesPackageMapExist();
        }

	/**
	 * Unlike the instance method, this checks only the package map on the given connection and
	 * ignores the adding-tables flag.
	 */
	public static boolean databaseExists(IDbProvider provider, Connection connection) throws InternalRepositoryException {
		boolean doesPackageMapExist = PersistentMappingService.doesPackageMapExist(provider, connection);
		return doesPackageMapExist;
	}

        private boolean isAddTablesInProgress() {
           return RepositoryServiceProperties.INSTANCE.getBooleanProperty(
                        "com.ibm.team.repository.service.internal.addingRepositoryTables", false);
        }

	private IRepoLockService getRepoLockService() {
		return getService(IRepoLockService.class);
	}

	private IPersistentMappingService getPersistentMappingService() {
		return getService(IPersistentMappingService.class);
	}

	private IConnectionPoolService getConnectionPoolService() {
		return getService(IConnectionPoolService.class);
	}
}
