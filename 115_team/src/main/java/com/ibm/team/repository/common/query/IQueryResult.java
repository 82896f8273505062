package com.ibm.team.repository.common.query;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * The result of running a query, read row by row. A result must be closed when it is no longer
 * read (it may hold database resources).
 */
public interface IQueryResult extends AutoCloseable {

    /**
     * @return whether there are more rows
     */
    boolean hasNext() throws TeamRepositoryException;

    /**
     * Releases the result's resources; afterwards {@link #hasNext()} is <code>false</code>.
     */
    void close() throws TeamRepositoryException;
}
