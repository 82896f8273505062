/*
 * Wraps an `IWorkspace`, which is either a workspace or a stream, together with its repository. It
 * exposes the wrapped item as both `IWorkspace` and `IItemHandle` adapters and as the context
 * handle. Connections are opened through the repository's workspace manager, optionally reusing
 * and refreshing an already known one. `getComponents` derives component ids from such a
 * connection, and `newWrapper` chooses the concrete subclass from `isStream`.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.filesystem.client.internal.ClientRepositoryUtil;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.ItemLists;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An AbstractPlaceWrapper wraps {@link IWorkspace}s, which may be workspaces or streams.
 * 
 * @see ContextWrapper
 */
public abstract class AbstractPlaceWrapper extends ContextWrapper {

    protected AbstractPlaceWrapper(ITeamRepository repoHandle, IWorkspace workspace) {
        super(repoHandle, workspace);
    }

    /**
     * Both the `IWorkspace` and `IItemHandle` adapters resolve to the same wrapped workspace; any
     * other type falls through to the superclass.
     */
    public Object getAdapter(@SuppressWarnings("rawtypes") Class adapter) {
        if (adapter == IWorkspace.class) {
            return getWorkspace();
        }
        if (adapter == IItemHandle.class) {
            return getWorkspace();
        }
        return super.getAdapter(adapter);
    }
    
    public IWorkspaceConnection getWorkspaceConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        return getWorkspaceConnection(monitor, false);
    }
        
    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        return getWorkspaceConnection(monitor, false);
    }
    
    /**
     * Opens a connection first, then copies the connection's component handles into a new set of
     * ids, so callers may modify the result.
     */
    @Override
    public Set<ItemId<IComponent>> getComponents(IProgressMonitor monitor) throws TeamRepositoryException {
        IWorkspaceConnection connection = getWorkspaceConnection(monitor);
        HashSet<ItemId<IComponent>> result = NewCollection.hashSet();
        result.addAll(ItemLists.handlesToIds(connection.getComponents()));
        return result;
    }

    /**
     * With `refresh` true, a connection already known for this repository and workspace is
     * refreshed and reused. When none is known, or when `refresh` is false, the workspace manager
     * supplies the connection.
     */
    public IWorkspaceConnection getWorkspaceConnection(IProgressMonitor monitor, boolean refresh) throws TeamRepositoryException {
        if (refresh) {
            IWorkspaceConnection known = WorkspaceUtil.getKnownConnection(getRepository(), getWorkspace());
            if (known != null) {
                known.refresh(monitor);
                return known;
            }
        }
        
        return SCMPlatform.getWorkspaceManager(getRepository()).getWorkspaceConnection(
                getWorkspace(), monitor);
    }

    /**
     * The cast holds because the only constructor accepts an `IWorkspace` as the wrapped item.
     */
    public final IWorkspace getWorkspace() {
        return (IWorkspace) getItem();
    }
    
    /**
     * A null workspace fails `Assert.isLegal`. Streams become `TeamPlaceWrapper` and all other
     * workspaces `ContributorPlaceWrapper`, both bound to the workspace's own repository.
     */
    public static AbstractPlaceWrapper newWrapper(IWorkspace workspace) {
        Assert.isLegal(workspace != null);
        ITeamRepository repo = ClientRepositoryUtil.getRepository(workspace);
        if (workspace.isStream()) {
            return new TeamPlaceWrapper(repo, workspace);
        } else {
            return new ContributorPlaceWrapper(repo, workspace);
        }
    }

    @Override
    public IContextHandle getContextHandle() {
        return getWorkspace();
    }
}
