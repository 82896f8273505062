package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * Work done with a JDBC connection handed out by the connection pool.
 *
 * @param <T> the type of the work's result
 */
public interface IConnectionRunnable<T> {

    /**
     * Runs the work on the given connection and returns the work's result.
     */
    T run(Connection connection) throws TeamRepositoryException;
}
