package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.InternalRepositoryException;

import java.sql.Connection;
/**
 * Source of the connection a unit of work uses; a deferred provider takes it from the pool only
 * when first asked.
 */
public interface IConnectionProvider {

    Connection getConnection() throws InternalRepositoryException;

    /**
     * @return whether a connection is held (a deferred provider holds none until asked)
     */
    boolean isConnectionAvailable();

    /**
     * @return this provider as a deferred one
     * @throws ClassCastException when it is not deferred
     */
    IDeferredConnectionProvider assertDeferred() throws ClassCastException;
}
