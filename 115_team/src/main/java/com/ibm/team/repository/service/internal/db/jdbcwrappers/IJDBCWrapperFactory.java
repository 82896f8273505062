package com.ibm.team.repository.service.internal.db.jdbcwrappers;

import com.ibm.team.repository.service.db.provider.IDbProvider;
import com.ibm.team.repository.service.internal.rdb.IConnectionLeakWrapper;

import java.sql.Connection;

/**
 * Makes the wrapper through which a driver connection is used; it also answers for the
 * connection's provider and creation time.
 */
public interface IJDBCWrapperFactory {

    /**
     * Wraps a new connection of the provider.
     *
     * @param connection the driver's connection
     * @param provider the provider of its database
     * @param creationTime when the connection was opened (ms since the epoch)
     * @return the wrapped connection
     */
    IConnectionLeakWrapper createConnectionWrapper(Connection connection, IDbProvider provider, long creationTime);
}
