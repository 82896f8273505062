package com.ibm.team.repository.service;

import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;

/**
 * Goes through fetched items one by one; the items are fetched in blocks as they are needed. An
 * item that could not be fetched is <code>null</code>.
 */
public interface IItemServiceIterator {

    /**
     * Calling this does no fetching.
     */
    boolean hasNext();

    /**
     * May return null for an item that could not be fetched, so callers must check.
     */
    IItem next() throws TeamRepositoryException;
}
