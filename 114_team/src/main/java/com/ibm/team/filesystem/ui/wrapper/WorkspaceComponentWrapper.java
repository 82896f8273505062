/*
 * Wraps a component as seen through a workspace connection, with factory methods that pick the
 * concrete subclass by whether the connection is a stream. Callers build instances through
 * newWrapper, constructFrom or getWrappersFromComponentHandles, then may attach hierarchy data
 * with createHierarchyData. That data decides whether subcomponents can be added or removed, and
 * it joins the superclass comparison in equals and hashCode. Sharing and gap editor checks ask the
 * local synchronization manager and the ports cache about the resolved workspace and component.
 */
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.filesystem.client.FileSystemCore;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsCacheManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.RepoFetcher;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.util.Util;

public abstract class WorkspaceComponentWrapper extends AbstractWrapper implements IHierarchicalComponentWrapper {

    private final IWorkspaceConnection fWorkspaceConnection;
    private final IComponent fComponent;
    /**
     * Null until createHierarchyData is called; while null, canAddSubcomponents and
     * canRemoveAsSubcomponent both return false.
     */
    private ComponentHierarchyData fHierarchyData;

    protected WorkspaceComponentWrapper(IWorkspaceConnection workspaceConnection, IComponent component) {
        super(component);
        Assert.isNotNull(workspaceConnection, "IWorkspaceConnection workspaceConnection cannot be null."); //$NON-NLS-1$
        Assert.isNotNull(component, "IComponent component cannot be null."); //$NON-NLS-1$
        fWorkspaceConnection = workspaceConnection;
        fComponent = component;
    }

    /**
     * Streams get a TeamPlaceComponentWrapper and every other workspace a
     * ContributorPlaceComponentWrapper; both are returned as this type.
     */
    public static WorkspaceComponentWrapper newWrapper(IWorkspaceConnection ws, IComponent component) {
        if (ws.isStream()) {
            return new TeamPlaceComponentWrapper(ws, component);
        } else {
            return new ContributorPlaceComponentWrapper(ws, component);
        }
    }

    public static WorkspaceComponentWrapper constructFrom(WorkspaceNamespace namespace, IProgressMonitor monitor) throws TeamRepositoryException {
        // The 100 progress units are split evenly: 50 for opening the workspace connection and 50
        // for fetching the current component state by id.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        ITeamRepository repo = namespace.getRepository();
        IWorkspaceConnection connection = namespace.getWorkspaceConnection(progress.newChild(50));
        IComponent component = (IComponent) RepoFetcher.fetchCurrent(repo, namespace.getComponentId(), progress.newChild(50));
        return WorkspaceComponentWrapper.newWrapper(connection, component);
    }

    public static Set<WorkspaceComponentWrapper> getWrappersFromComponentHandles(IWorkspaceConnection workspace,
            Collection<IComponentHandle> componentHandles, IProgressMonitor monitor) throws TeamRepositoryException {
        // Only retrieved items that are IComponent become wrappers, so the set can hold fewer
        // entries than there were handles, and wrappers that compare equal collapse into one.
        Set<WorkspaceComponentWrapper> wrappers = new HashSet<>(componentHandles.size());
        ITeamRepository repo = workspace.teamRepository();
        IFetchResult result = repo.itemManager().fetchCompleteItemsPermissionAware(new ArrayList<IComponentHandle>(componentHandles),
                0, monitor);
        for (Object o : result.getRetrievedItems()) {
            if (o instanceof IComponent) {
                IComponent component = (IComponent)o;
                wrappers.add(WorkspaceComponentWrapper.newWrapper(workspace, component));
            }
        }
        return wrappers;
    }

    public WorkspaceNamespace getNamespace() {
        // Built afresh from the connection and component on each call.
        return WorkspaceNamespace.create(fWorkspaceConnection, fComponent);
    }

    @Override
    public IComponent getComponent() {
        return fComponent;
    }

    @Override
    public IComponentHandle getComponentHandle() {
        // The full component doubles as its own handle here and as the component context below.
        return getComponent();
    }

    @Override
    public IItemHandle getComponentContext() {
        return getComponent();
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
    public IContextHandle getContextHandle() {
        return getWorkspace();
    }

    @Override
    public IWorkspaceConnection getWorkspaceConnection() {
        return fWorkspaceConnection;
    }

    @Override
    public IConnection getConnection(IProgressMonitor monitor) throws TeamRepositoryException {
        // same as the context handle
        return getWorkspaceConnection();
    }

    @Override
    public ComponentHierarchyData getHierarchyData() {
        return fHierarchyData;
    }

    @Override
    public void createHierarchyData(IComponentHierarchyNode node, IHierarchicalComponentWrapper parent) {
        // The node must describe this wrapper's component; a node for any other item id fails the
        // assertion. Calling again replaces earlier data.
        Assert.isTrue(node.getComponentHandle().sameItemId(fComponent), "The component in hierarchyData cannot be different."); //$NON-NLS-1$
        fHierarchyData = new ComponentHierarchyData(node, parent, this);
    }

    /**
     * Needs all three: a workspace that is not a stream, hierarchical components enabled for the
     * repository, and hierarchy data already attached.
     */
    @Override
    public boolean canAddSubcomponents() {

        // the repository must have hierarchical components enabled
        if (!getWorkspaceConnection().isStream() &&
                FileSystemCore.getComponentHierarchyManager().isHierarchicalComponentsEnabled(getRepository())
                && this.fHierarchyData != null) {
            return true;
        }

        return false;
    }

    /**
     * Needs a non-stream workspace and attached hierarchy data whose node is not a root, so a
     * top-level component cannot be removed as a subcomponent.
     */
    @Override
    public boolean canRemoveAsSubcomponent() {
        if (!getWorkspaceConnection().isStream() &&
                this.fHierarchyData != null &&
                !this.fHierarchyData.isRoot()) {
            return true;
        }

        return false;
    }

    public boolean isShared() {
        // Sharing is looked up in the local synchronization manager for the resolved workspace and
        // this component.
        ILocalSynchronizationManager mgr = FileSystemResourcesPlugin.getComponentSyncModel().getLocalSynchronizationManager();
        return mgr.isShared(getWorkspace(), getComponent());
    }

    public boolean canOpenGapEditor() {
        boolean canOpenGapEditor = false;
        // Port data is only checked once the component is shared; otherwise the result stays
        // false.
        if (isShared()) {
            IWorkspaceConnection workspace = getWorkspaceConnection();
            IComponentHandle component = getComponent();
            if (PortsCacheManager.getInstance().hasPortData(workspace.teamRepository(), workspace.getResolvedWorkspace(), component)) {
                canOpenGapEditor = true;
            }
        }
        return canOpenGapEditor;
    }

    @Override
    public Object getAdapter(Class adapter) {
        // Requests for IComponent get the wrapped component; all other types fall through to the
        // superclass.
        if (adapter == IComponent.class) {
            return this.fComponent;
        }

        return super.getAdapter(adapter);
    }

    @Override
    public boolean equals(Object obj) {
        // The superclass comparison runs first; the checks below then add the connection and the
        // hierarchy placement.
        if (!super.equals(obj)) {
            return false;
        }

        if (!(obj instanceof WorkspaceComponentWrapper)) {
            return false;
        }

        WorkspaceComponentWrapper other = (WorkspaceComponentWrapper)obj;

        if (!Util.equals(this.fWorkspaceConnection, other.fWorkspaceConnection)) {
            return false;
        }

        // Hierarchy data must be present on both or on neither; when present on both, the ancestor
        // path and both cycle flags must match.
        if ((fHierarchyData != null && other.fHierarchyData == null) || (fHierarchyData == null && other.fHierarchyData != null)) {
            return false;
        }

        if (fHierarchyData != null && other.fHierarchyData != null) {
            if (!fHierarchyData.getHierarchyNode().getAncestorPath().equals(other.fHierarchyData.getHierarchyNode().getAncestorPath())) {
                return false;
            }

            if (fHierarchyData.getHierarchyNode().isBranchContainsCycles() != other.fHierarchyData.getHierarchyNode().isBranchContainsCycles()) {
                return false;
            }

            if (fHierarchyData.getHierarchyNode().isInCycle() != other.fHierarchyData.getHierarchyNode().isInCycle()) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Combines as 31 × super.hashCode() + connection hash, plus the ancestor path hash when
        // hierarchy data exists; the cycle flags stay out because equals already demands a
        // matching path, so equal wrappers still hash alike.
        int result = prime * super.hashCode();
        result += Util.hashCode(fWorkspaceConnection);
        if (fHierarchyData != null) {
            result += Util.hashCode(fHierarchyData.getHierarchyNode().getAncestorPath());
        }
        return result;
    }

}
