/*
 * Declares two argument-free item cleanup operations, each of which may throw
 * TeamRepositoryException.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.TeamRepositoryException;
public interface IItemCleanupService {

    void completePartialItemDeletions() throws TeamRepositoryException;

    void scrubDeletedItems() throws TeamRepositoryException;
}
