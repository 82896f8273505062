package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.sql.Connection;

/**
 * Opens the connections a {@link JDBCConnectionPool} hands out.
 *
 * @param <C> the type of the connections made
 */
public interface IConnectionFactory<C extends Connection> {

    /**
     * @return a new open connection to the database
     * @throws TeamRepositoryException when no connection can be made
     */
    C createConnection() throws TeamRepositoryException;

    /**
     * @return the database location with secrets masked, for log messages
     */
    String getLoggableDatabaseLocation();

    /**
     * Closes all connections to the database of this factory.
     */
    void close();
}
