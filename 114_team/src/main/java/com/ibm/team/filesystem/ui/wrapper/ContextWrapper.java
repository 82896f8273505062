/*
 * Base for wrappers around a context item such as a workspace, stream or baseline. It keeps the
 * repository next to the wrapped item, and `getHandle` simply returns whatever subclasses give as
 * their context handle. Subclasses decide how a connection is obtained and which component ids the
 * context holds.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.internal.util.ItemId;

import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A ContextWrapper wraps {@link IWorkspace}, {@link IStream}, {@link IBaseline}s.
 */
public abstract class ContextWrapper extends AbstractWrapper {

    private ITeamRepository repository;

    public ContextWrapper(ITeamRepository repository, IItem itemToWrap) {
        super(itemToWrap);
        this.repository = repository;
    }

    public final ITeamRepository getRepository() {
        return repository;
    }

    public IContextHandle getHandle() {
        return getContextHandle();
    }
    
    /**
     * `getHandle` delegates here, so the handle seen by callers is always the subclass's context
     * handle.
     */
    public abstract IContextHandle getContextHandle();
    public abstract IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException;
    public abstract Set<ItemId<IComponent>> getComponents(IProgressMonitor monitor) throws TeamRepositoryException;
}
