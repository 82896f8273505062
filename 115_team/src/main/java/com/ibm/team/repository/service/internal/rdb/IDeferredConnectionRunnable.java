package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Work done with a connection that is only taken from the pool when the work first asks for it.
 *
 * @param <T> the type of the work's result
 */
public interface IDeferredConnectionRunnable<T> {

    /**
     * The work asks the provider for a connection only if it needs the database.
     */
    T run(IDeferredConnectionProvider connProvider) throws TeamRepositoryException;
}
