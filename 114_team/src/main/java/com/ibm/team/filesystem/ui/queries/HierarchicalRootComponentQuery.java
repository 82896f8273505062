/*
 * Builds the top-level component wrappers for one workspace's component hierarchy and rebuilds
 * them when the workspace connection reports a hierarchy change. fetchResult opens the workspace
 * connection on first use and attaches the hierarchy listener to it. It may then refresh the
 * connection, read the hierarchy, and fetch the full components for the nodes that getChildren
 * picks. It also collects the IDs of the components the workspace holds. getWrappersToReturn and
 * makeWrapper turn each node into either a present wrapper or a missing wrapper. Subclasses can
 * override getChildren and getParentWrapper to list the nodes under some other parent instead of
 * the roots.
 */
package com.ibm.team.filesystem.ui.queries;

import com.ibm.team.filesystem.ui.wrapper.IHierarchicalComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.MissingWorkspaceComponentWrapper;
import com.ibm.team.filesystem.ui.wrapper.WorkspaceComponentWrapper;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.internal.filesystem.ui.util.WorkspaceUtil;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.IFetchResult;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.RepositoryQuery;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.client.internal.ComponentHierarchyChangeEvent;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IComponentHierarchyNode;
import com.ibm.team.scm.common.IComponentHierarchyResult;
import com.ibm.team.scm.common.IWorkspace;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Retrieves the root components of the current workspace component hierarchy.
 */
public class HierarchicalRootComponentQuery extends RepositoryQuery<IHierarchicalComponentWrapper> {
    /**
     * The workspace whose connection is opened lazily on the first fetch; set once in the
     * constructor.
     */
    private final IWorkspace fWorkspace;
    /**
     * Stays null until fetchResult opens the connection, so attachListeners and detachListeners do
     * nothing before the first successful fetch.
     */
    protected IWorkspaceConnection fWsConnection;
    /**
     * Scans a batch of events and stops at the first hierarchy-update event, so a batch holding
     * several such events still triggers a single update; all other event types are skipped.
     */
    protected IListener fComponentHierarchyListener = new IListener() {
        public void handleEvents(List events) {
            boolean shouldUpdate = false;
            for (Object o : events) {
                if (!(o instanceof ComponentHierarchyChangeEvent)) {
                    continue;
                }
                ComponentHierarchyChangeEvent event = (ComponentHierarchyChangeEvent)o;
                if (event.getEventType().equals("com.ibm.team.scm.ComponentHierarchyUpdate")) { //$NON-NLS-1$
                    shouldUpdate = true;
                    break;
                }
            }
            if (shouldUpdate) {
                update();
            }
        }
    };

    /**
     * Java requires the superclass constructor to run first, so these null checks run only after
     * super has already received repo and runner.
     */
    public HierarchicalRootComponentQuery(ITeamRepository repo, IWorkspace workspace, IOperationRunner runner) {
        super(repo, runner);
        Assert.isNotNull(repo, "'ITeamRepository repo' cannot be null."); //$NON-NLS-1$
        Assert.isNotNull(workspace, "'IWorkspace workspace' cannot be null."); //$NON-NLS-1$
        Assert.isNotNull(runner, "'IOperationRunner runner' cannot be null."); //$NON-NLS-1$
        fWorkspace = workspace;
    }

    @Override
    protected void attachListeners() {
        if (fWsConnection != null) {
            fWsConnection.addGenericListener("com.ibm.team.scm.ComponentHierarchyUpdate", //$NON-NLS-1$
                    fComponentHierarchyListener);
        }
    }

    @Override
    protected void detachListeners() {
        if (fWsConnection != null) {
            fWsConnection.removeGenericListener("com.ibm.team.scm.ComponentHierarchyUpdate", //$NON-NLS-1$
                    fComponentHierarchyListener);
        }
    }

    public String getName() {
        return Messages.HierarchicalRootComponentQuery_Name;
    }

    /**
     * Progress is split 25/25/50 across opening the connection, the optional refresh and the
     * component fetch. Each setWorkRemaining call rebases the remaining work, so skipped steps do
     * not distort the total. For example, if the connection already exists, no units go to opening
     * it and 75 units remain.
     */
    public List<IHierarchicalComponentWrapper> fetchResult(boolean shouldRefresh, IProgressMonitor monitor)
            throws TeamRepositoryException {
        ITeamRepository repo = getRepository();
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        try {
            if (fWsConnection == null) {
                try {
                    fWsConnection = SCMPlatform.getWorkspaceManager(repo).getWorkspaceConnection(fWorkspace,
                            progress.newChild(25));
                    attachListeners();
                } catch (LicenseNotGrantedException e) {
                    return Collections.emptyList();
                }
            }
            progress.setWorkRemaining(75);

            if (shouldRefresh) {
                fWsConnection.refresh(progress.newChild(25));
            }
            progress.setWorkRemaining(50);

            // the workspace was deleted -- don't show anything
            if (WorkspaceUtil.isDeleted(fWsConnection)) {
                return Collections.emptyList();
            }
            try {
                // Any exception from this point on is caught below and logged, and the fetch then
                // returns an empty list instead of throwing.
                IComponentHierarchyResult hierarchy = fWsConnection.getComponentHierarchy(null);
                Collection<IComponentHierarchyNode> children = getChildren(hierarchy);
                // The handles are collected in the same order as the nodes that getChildren
                // returns.
                List<IComponentHandle> toFetch = new ArrayList<IComponentHandle>(children.size());
                for (IComponentHierarchyNode child : children) {
                    toFetch.add(child.getComponentHandle());
                }

                // The fetch is permission-aware, so components the user cannot read are absent
                // from the retrieved items. Their nodes later find no entry in fetchedComponents
                // and become missing wrappers.
                IFetchResult fetchedResult = fWsConnection.teamRepository().itemManager().fetchCompleteItemsPermissionAware(
                        toFetch, 0, progress.newChild(50));
                // Indexes the fetched components by item ID so that getWrappersToReturn can match
                // each hierarchy node to its component; retrieved items that are not IComponent
                // are ignored.
                Map<UUID, IComponent> fetchedComponents = NewCollection.hashMap(toFetch.size());
                Collection<?> fetchedItems = fetchedResult.getRetrievedItems();
                for (Object o : fetchedItems) {
                    if (o instanceof IComponent) {
                        IComponent c = (IComponent)o;
                        fetchedComponents.put(c.getItemId(), c);
                    }
                }

                // Holds the IDs of the components the workspace actually contains. makeWrapper
                // uses it to tell a component that merely appears in the hierarchy from one that
                // is in the workspace.
                Set<UUID> componentsInWorkspace = new HashSet<UUID>();
                for (Object o : fWsConnection.getComponents()) {
                    if (o instanceof IComponentHandle) {
                        IComponentHandle component = (IComponentHandle)o;
                        componentsInWorkspace.add(component.getItemId());
                    }
                }

                return getWrappersToReturn(children, componentsInWorkspace, fetchedComponents);
            } catch (Exception e) {
                StatusUtil.log(this, e);
                return Collections.emptyList();
            }
        } catch (ItemNotFoundException e) {
            return Collections.emptyList();
        } finally {
            // Runs on every return path, including the empty-list returns, so the monitor is
            // always completed.
            progress.done();
        }
    }

    /**
     * Hook for subclasses: the base class lists only the root nodes.
     */
    protected Collection<IComponentHierarchyNode> getChildren(IComponentHierarchyResult hierarchy) {
        return hierarchy.getRoots();
    }

    /**
     * The output keeps the node order. A node whose component was not retrieved gets null from the
     * map, which makeWrapper turns into a missing wrapper.
     */
    protected List<IHierarchicalComponentWrapper> getWrappersToReturn(Collection<IComponentHierarchyNode> nodesToWrap,
            Set<UUID> componentsInWorkspace, Map<UUID, IComponent> fetchedComponents) {
        List<IHierarchicalComponentWrapper> wrappersToReturn = NewCollection.arrayList(nodesToWrap.size());
        for (IComponentHierarchyNode node : nodesToWrap) {
            IComponent fetchedComponent = fetchedComponents.get(node.getComponentHandle().getItemId());
            IHierarchicalComponentWrapper workspaceComponentWrapper =
                    makeWrapper(node, fWsConnection, componentsInWorkspace, fetchedComponent, getParentWrapper());
            wrappersToReturn.add(workspaceComponentWrapper);
        }
        return wrappersToReturn;
    }

    /**
     * A null parent marks the wrappers as roots; subclasses that list child nodes override this to
     * supply their parent.
     */
    protected IHierarchicalComponentWrapper getParentWrapper() {
        return null;
    }

    /**
     * Picks one of three outcomes. If the component was not fetched, the result is a missing
     * wrapper with no component. If it was fetched but its ID is not in the workspace set, the
     * result is a missing wrapper that carries the component. Otherwise the result is a normal
     * workspace wrapper. For example, if component A was fetched but the workspace components lack
     * A, A yields a MissingWorkspaceComponentWrapper holding A. Every outcome then receives its
     * hierarchy data.
     */
    protected static IHierarchicalComponentWrapper makeWrapper(IComponentHierarchyNode componentHierarchyNode,
            IWorkspaceConnection workspaceConnection, Set<UUID> componentsInWorkspace, IComponent fetchedComponent,
            IHierarchicalComponentWrapper parent) {
        IComponentHandle componentHandle = componentHierarchyNode.getComponentHandle();
        IHierarchicalComponentWrapper workspaceComponentWrapper;
        if (fetchedComponent == null) {
            workspaceComponentWrapper = new MissingWorkspaceComponentWrapper(workspaceConnection, componentHandle, null);
        } else if (!componentsInWorkspace.contains(fetchedComponent.getItemId())) {
            workspaceComponentWrapper =
                    new MissingWorkspaceComponentWrapper(workspaceConnection, componentHandle, fetchedComponent);
        } else {
            workspaceComponentWrapper = WorkspaceComponentWrapper.newWrapper(workspaceConnection, fetchedComponent);
        }
        workspaceComponentWrapper.createHierarchyData(componentHierarchyNode, parent);
        return workspaceComponentWrapper;
    }
}
