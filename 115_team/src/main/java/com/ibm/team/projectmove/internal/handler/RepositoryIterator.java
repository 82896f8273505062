package com.ibm.team.projectmove.internal.handler;

import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Iterates over what a project move handler yields, reading it from the repository on the way.
 */
public interface RepositoryIterator<T> {

    /**
     * Declares the checked exception because reading the next element may query the repository.
     */
    boolean hasNext() throws TeamRepositoryException;

    T next() throws TeamRepositoryException;
}
