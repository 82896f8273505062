package com.ibm.team.filesystem.rcp.core.internal.changes.ports.model;

import com.ibm.team.foundation.rcp.core.IModelAccessor;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetSource;
import com.ibm.team.scm.common.IComponent;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IAdapterManager;
import org.eclipse.core.runtime.Platform;

/**
 * Tree node for a pending port, identified by the change set it ports; the port source must refer
 * to that same change set item.
 */
public class PendingPortNode extends AbstractPortNode implements IModelAccessor, IAdaptable {
   
    /**
     * Parent node of this node
     */
    private PendingPortsContainerNode fParentNode;
    /**
     * Source of the port
     */
    private IChangeSetSource fPortSource;
    /**
     * ChangeSet that is the source of the port
     */
    private IChangeSet fSourceChangeSet;
    
    
    /**
     * Constructs a new PendingPortNode
     * @param workspaceConnection The <code>IWorkspaceConnection</code> this node is associated with
     * @param component The IComponent this node is associated with
     * @param portSource The PortSource the source of this node
     * @param sourceChangeSet The IChangeSet represented by portSource
     */
    public PendingPortNode(IWorkspaceConnection workspaceConnection, IComponent component,
            IChangeSetSource portSource, IChangeSet sourceChangeSet) {
        super(workspaceConnection, component);
        Assert.isNotNull(portSource, "IChangeSetSource portSource cannot be null."); //$NON-NLS-1$
        Assert.isNotNull(sourceChangeSet, "IChangeSet sourceChangeSet cannot be null."); //$NON-NLS-1$
        // Ties the two arguments together, so the adapters and equality can use the change set
        // alone.
        Assert.isTrue(portSource.getChangeSet().sameItemId(sourceChangeSet),
                "IChangeSetSource portSource must represent the same item as IChangeSet sourceChangeSet"); //$NON-NLS-1$
        fPortSource = portSource;
        fSourceChangeSet = sourceChangeSet;
    }
    
    /**
     * Returns the IChangeSetSource that is the source of the pending port.
     * @return IChangeSetSource the source of this port
     */
    public IChangeSetSource getPortSource() {
        return fPortSource;
    }
    
    /**
     * Returns the IChangeSet that is the source of the pending port.
     * @return IChangeSet the source of this port
     */
    public IChangeSet getSourceChangeSet() {
        return fSourceChangeSet;
    }
    
    
    /**
     * Get the parent node of this node.
     * @return PendingPortsContainerNode the parent of this node.  Returns <code>null</code> if there isn't a
     * parent or if the parent hasn't been set yet.
     */
    public PendingPortsContainerNode getParentNode() {
        return fParentNode;
    }
    
    /**
     * Sets the parent of this node
     * @param parentNode The new parent of this node
     */
    public void setParentNode(PendingPortsContainerNode parentNode) {
        assertSetParent(parentNode);
        fParentNode = parentNode;
    }

    @Override
    public Object getAdapter(Class adapter) {
        // Both IChangeSet and IItemHandle requests return the source change set; other types go to
        // the platform adapter manager, or null when it is absent.
        if (adapter == IChangeSet.class) {
            return fSourceChangeSet;
        } else if (adapter == IItemHandle.class) {
            return fSourceChangeSet;
        }
        final IAdapterManager adapterManager= Platform.getAdapterManager();
        return (adapterManager != null) ? adapterManager.getAdapter(this, adapter) : null;
    }

    public Object getModelInstance() {
        return fSourceChangeSet;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // Hashes only the change set's item id, matching equals, which compares with sameItemId
        // rather than object identity. Nodes for the same change set in the same parent context
        // are equal even when their port sources differ.
        result = prime * result	+ ((fSourceChangeSet == null) ? 0 : fSourceChangeSet.getItemId().hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Exact class comparison keeps equality symmetric with subclasses, which would fail the
        // check from either side.
        if (getClass() != obj.getClass())
            return false;
        PendingPortNode other = (PendingPortNode) obj;
        if (fSourceChangeSet == null) {
            if (other.fSourceChangeSet != null)
                return false;
        } else if (!fSourceChangeSet.sameItemId(other.fSourceChangeSet))
            return false;
        return true;
    }
}
