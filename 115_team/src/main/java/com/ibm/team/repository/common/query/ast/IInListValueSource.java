package com.ibm.team.repository.common.query.ast;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Supplies the values of an in-list condition one by one, for lists too long to pass as
 * parameters.
 */
public interface IInListValueSource<T> {

    /** Whether another value follows. */
    boolean hasNext() throws TeamRepositoryException;

    /** Returns the next value. */
    T next() throws TeamRepositoryException;
}
