package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;

import java.sql.Connection;

/**
 * A connection provider that takes its connection from the pool on the first
 * {@link #getConnection()} and then runs its initializers on it.
 */
public interface IDeferredConnectionProvider extends IConnectionProvider {

    /**
     * Work run on the connection when it is taken from the pool.
     */
    public interface IRunnable {
        void run(Connection conn) throws InternalRepositoryException;
    }

    /**
     * The first call takes the connection from the pool and runs the initializers on it.
     */
    Connection getConnection() throws InternalRepositoryException;

    /**
     * Adds work to run on the connection when it is taken.
     */
    void addInitializer(IRunnable initializer);
}
