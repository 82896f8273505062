package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.service.db.provider.IDbProvider;

import java.sql.Connection;

/**
 * A pooled connection that knows its provider and how long it has not been used.
 */
public interface IJazzConnection extends Connection {

    /**
     * @return milliseconds since the connection was last used
     */
    long idleTime();

    /**
     * @return the provider of the database the connection goes to
     */
    IDbProvider getProvider();
}
