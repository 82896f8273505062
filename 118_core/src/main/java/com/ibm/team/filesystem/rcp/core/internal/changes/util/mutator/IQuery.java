package com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IQuery {

    /**
     * Fills the given items list in place rather than returning a new one; failures reach the
     * caller as file system or repository exceptions.
     */
    void computeItemsAndChildren(List items, IQueryContext context, IProgressMonitor monitor)
            throws FileSystemException, TeamRepositoryException;

}
