/*
 * Stands in for a workspace component that cannot be reached, keeping the workspace connection,
 * the component handle and, when known, the full component. Repository, workspace and context
 * handle all come from the connection, while the handle serves as the component context. Hierarchy
 * data is attached later through createHierarchyData and then takes part in equality and hashing.
 * Two wrappers for the same component compare equal only if both lack hierarchy data, or if both
 * sit at the same ancestor path with the same cycle flags.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IHierarchyNode;
import com.ibm.team.scm.common.IWorkspace;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.PlatformObject;
import org.eclipse.jface.util.Util;

/**
 *
 * This class wraps a workspace component that cannot be reached.
 * The component itself may be unknown; only its handle is required.
 *
 */
public class MissingWorkspaceComponentWrapper extends PlatformObject implements IHierarchicalComponentWrapper {

    private final IWorkspaceConnection fWorkspaceConnection;
    private final IComponentHandle fComponentHandle;
    private final IComponent fComponent;
    /**
     * Null until createHierarchyData is called; once set, it changes how equals and hashCode treat
     * this wrapper.
     */
    private ComponentHierarchyData fHierarchyData;

    public MissingWorkspaceComponentWrapper(IWorkspaceConnection workspaceConnection, IComponentHandle componentHandle, IComponent component) {
        Assert.isNotNull(workspaceConnection, "IWorkspaceConnection workspaceConnection cannot be null."); //$NON-NLS-1$
        Assert.isNotNull(componentHandle, "IComponent component cannot be null."); //$NON-NLS-1$
        // The component may be null when unknown, but if one is given it must have the same item
        // id as the handle.
        if (component != null) {
            Assert.isTrue(componentHandle.sameItemId(component), "The componentHandle and component must be the same component."); //$NON-NLS-1$
        }
        fWorkspaceConnection = workspaceConnection;
        fComponentHandle = componentHandle;
        fComponent = component;
        fHierarchyData = null;
    }

    @Override
    public ITeamRepository getRepository() {
        return fWorkspaceConnection.teamRepository();
    }

    @Override
    public IWorkspace getWorkspace() {
        return fWorkspaceConnection.getResolvedWorkspace();
    }

    @Override
    public IWorkspaceConnection getWorkspaceConnection() {
        return fWorkspaceConnection;
    }

    @Override
    public IContextHandle getContextHandle() {
        return getWorkspace();
    }

    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        // same as the context handle
        return getWorkspaceConnection();
    }

    @Override
    public IComponentHandle getComponentHandle() {
        return fComponentHandle;
    }

    @Override
    public IComponent getComponent() {
        return fComponent;
    }

    @Override
    public IItemHandle getComponentContext() {
        return getComponentHandle();
    }

    @Override
    public ComponentHierarchyData getHierarchyData() {
        return fHierarchyData;
    }

    @Override
    public void createHierarchyData(IComponentHierarchyNode node, IHierarchicalComponentWrapper parent) {
        fHierarchyData = new ComponentHierarchyData(node, parent, this);
    }

    @Override
    public boolean canAddSubcomponents() {
        // Subcomponents can never be added beneath a component that cannot be reached.
        return false;
    }

    @Override
    public boolean canRemoveAsSubcomponent() {
        // Removal is allowed in any workspace that is not a stream, whether or not hierarchy data
        // is attached.
        if (!getWorkspaceConnection().isStream()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also rejects null.
        if (!(obj instanceof MissingWorkspaceComponentWrapper)) {
            return false;
        }
        MissingWorkspaceComponentWrapper other = (MissingWorkspaceComponentWrapper)obj;

        // A wrapper with hierarchy data never equals one without it.
        if ((fHierarchyData != null && other.fHierarchyData == null) || (fHierarchyData == null && other.fHierarchyData != null)) {
            return false;
        }

        if (fHierarchyData == null) {
            // neither has hierarchy data, compare only connection and component
            return Util.equals(this.fWorkspaceConnection, other.fWorkspaceConnection) &&
                    this.fComponentHandle.sameItemId(other.fComponentHandle);
        }

        // With hierarchy data on both sides, the cycle flags must match before connection, item id
        // and ancestor path are compared.
        if (fHierarchyData.getHierarchyNode().isBranchContainsCycles() != other.fHierarchyData.getHierarchyNode().isBranchContainsCycles()) {
            return false;
        }

        if (fHierarchyData.getHierarchyNode().isInCycle() != other.fHierarchyData.getHierarchyNode().isInCycle()) {
            return false;
        }

        IHierarchyNode hierarcyNode = fHierarchyData.getHierarchyNode();
        IHierarchyNode otherHierarcyNode = other.fHierarchyData.getHierarchyNode();

        if (Util.equals(this.fWorkspaceConnection, other.fWorkspaceConnection) &&
                this.fComponentHandle.sameItemId(other.fComponentHandle) &&
                hierarcyNode.getAncestorPath().equals(otherHierarcyNode.getAncestorPath())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Equal wrappers share connection, item id and ancestor path, so they hash alike; the
        // cycle flags only narrow equality and stay out of the hash. For example, without
        // hierarchy data the result is 31 × hash(connection) + hash(item id), and with it the
        // ancestor path hash is added on top.
        int result = prime * Util.hashCode(this.fWorkspaceConnection);
        result += Util.hashCode(fComponentHandle.getItemId());
        if (fHierarchyData != null) {
            result += Util.hashCode(fHierarchyData.getHierarchyNode().getAncestorPath());
        }
        return result;
    }

}
