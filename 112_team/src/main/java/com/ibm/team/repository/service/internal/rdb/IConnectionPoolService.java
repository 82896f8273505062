package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.db.provider.IDbProvider;

/**
 * Gives access to the pool and provider for the configured database, and runs work on a current or
 * new connection.
 */
public interface IConnectionPoolService {

        /**
         * Property keys for the JDBC location, the vendor and the override of the database version
         * check.
         */
        public static final String PROPERTY_DB_JDBC_LOCATION = "db.jdbc.location"; //$NON-NLS-1$
        public static final String PROPERTY_DB_JDBC_VENDOR = "db.vendor"; //$NON-NLS-1$

        public static final String OVERRIDE_DB_VERSION_CHECK = "db.override.versioncheck"; //$NON-NLS-1$



	public IConnectionPool getConnectionPool();

	public String getLoggableDatabaseLocation();

	public String getCanonicalDatabaseLocation() throws TeamRepositoryException;

	public IDbProvider getProvider();
	
	/**
	 * Execute the callback within the scope of the current transaction or a top-level transaction if one
	 * is not active.
	 * 
	 * @param <E> return type
	 * @param callback
	 * @return result object or null if nothing returned from the callback
	 */
	public <E> E withCurrentConnection(final IConnectionRunnable<E> callback) throws TeamRepositoryException;
        
        /**
         * check idle connections that are beyond the idle threshold and discard those that are closed
         * @param idleTimeSec
         * @throws TeamRepositoryException
         */
	public void checkIdleConnections(long idleTimeSec) throws TeamRepositoryException;

	/**
	 * Delegates to the pool's idle threshold; the setter expects milliseconds.
	 */
	public long getIdleTime();

	public void setIdleTime(long ms);

    /**
     * Unlike withCurrentConnection, this does not join an active transaction's connection.
     */
    public <E> E withNewConnection(IConnectionRunnable<E> callback) throws TeamRepositoryException;

    /**
     * Like withNewConnection, but the connection is only taken from the pool when the runnable first
     * asks its provider for it.
     */
    public <E> E withNewDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException;

    /**
     * Runs with the thread's current connection provider, or as withNewDeferredConnection when there is none.
     */
    public <E> E withCurrentDeferredConnection(IDeferredConnectionRunnable<E> runnable) throws TeamRepositoryException;
}
