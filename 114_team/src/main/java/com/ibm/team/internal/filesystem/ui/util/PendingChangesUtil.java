/*
 * Static helpers that link pending-changes UI data to the component sync model held by
 * FileSystemResourcesPlugin. They group remote activities by repository or by sync context. They
 * find the sync context for a workspace namespace or connection, and map a context to its local
 * (outgoing) or remote (incoming) namespace. They can also ask the user which tracked workspace
 * should receive a component. The class keeps no state of its own: every lookup reads the shared
 * sync model at the time of the call, so results follow whatever contexts the model holds then.
 */
package com.ibm.team.internal.filesystem.ui.util;

import com.ibm.team.filesystem.client.internal.namespace.ItemNamespace;
import com.ibm.team.filesystem.client.internal.namespace.WorkspaceNamespace;
import com.ibm.team.filesystem.client.internal.namespace.impl.ContextNameUtil;
import com.ibm.team.filesystem.client.internal.namespace.impl.WorkspaceContext;
import com.ibm.team.filesystem.client.internal.snapshot.SnapshotId;
import com.ibm.team.filesystem.client.internal.snapshot.WorkspaceId;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.ui.changes.actions.AcceptPatchAction;
import com.ibm.team.filesystem.ui.item.Repositories;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.rcp.common.collection.CollectionUtil;
import com.ibm.team.repository.rcp.ui.parts.impl.MessageDialogFactory;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IContextHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.internal.util.ItemId;
import com.ibm.team.scm.common.internal.util.NewCollection;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Shell;

public class PendingChangesUtil {

    /**
     * Builds one list per repository, keyed by Repositories.getRepository for each activity,
     * through CollectionUtil.addToMapOfLists; an empty input yields an empty map.
     */
    public static Map<ITeamRepository, List<IRemoteActivity>> groupActivitiesByRepository(Collection<IRemoteActivity> activities) {
        Map<ITeamRepository, List<IRemoteActivity>> resultMap = NewCollection.hashMap();
        for (Iterator iterator = activities.iterator(); iterator.hasNext();) {
            IRemoteActivity next = (IRemoteActivity) iterator.next();
            ITeamRepository nextRepository = Repositories.getRepository(next);
            CollectionUtil.addToMapOfLists(resultMap, nextRepository, next);
        }
        return resultMap;
    }
    

    /**
     * Same grouping as groupActivitiesByRepository, but keyed by the sync context model of each
     * activity's source.
     */
    public static Map<IComponentSyncContext, List<IRemoteActivity>> groupActivitiesBySyncContext(Collection<IRemoteActivity> activities) {
        Map<IComponentSyncContext, List<IRemoteActivity>> resultMap = NewCollection.hashMap();
        for (Iterator iterator = activities.iterator(); iterator.hasNext();) {
            IRemoteActivity next = (IRemoteActivity) iterator.next();
            IComponentSyncContext nextNamespace = next.getActivitySource().getModel();
            CollectionUtil.addToMapOfLists(resultMap, nextNamespace, next);
        }
        return resultMap;
    }

    /**
     * The contributor place is the local namespace, built from the outgoing connection and
     * component of the activity's sync context.
     */
    public static ItemNamespace getContributorPlace(IRemoteActivity next) {
        return getLocalNamespace(next.getActivitySource().getModel());
    }

    /**
     * An activity without a change set handle yields a null ItemId of the change-set type rather
     * than a null reference.
     */
    public static ItemId<IChangeSet> getChangeSet(IRemoteActivity remoteActivity) {
        IChangeSetHandle cs = remoteActivity.getChangeSetHandle();
        if (cs == null) {
            return ItemId.getNullItem(IChangeSet.ITEM_TYPE);
        }
        return new ItemId<IChangeSet>(cs);
    }

    /**
     * Returns the incoming team place of the sync context for this workspace and component, or
     * null when the model has no context for that pair.
     */
    public static IWorkspaceConnection getCollaboratorStream(IWorkspaceConnection contributorPlace, IComponentHandle component) {
        IComponentSyncContext context = FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContext(contributorPlace, component);
        if (context != null) {
            return context.getIncomingTeamPlace();
        }
        return null;
    }

    /**
     * Scans every context in the model and returns the remote namespace of the first one whose
     * local namespace equals contributorPlace; matching depends on ItemNamespace.equals, and null
     * is returned when nothing matches.
     */
    public static ItemNamespace getCurrentCollaboration(ItemNamespace contributorPlace) {
        IComponentSyncModel model = FileSystemResourcesPlugin.getComponentSyncModel();
        IComponentSyncContext[] contexts = model.getComponentSyncContexts();
        for (int i = 0; i < contexts.length; i++) {
            IComponentSyncContext componentSyncContext = contexts[i];
            ItemNamespace outgoing = getLocalNamespace(componentSyncContext);
            if (outgoing.equals(contributorPlace)) {
                return getRemoteNamespace(componentSyncContext);
            }
        }
        return null;
    }
    

    @SuppressWarnings("unchecked")
    public static ItemNamespace getCurrentCollaboration(ItemNamespace contributorPlace, IProgressMonitor monitor) throws TeamRepositoryException {
        // 100 units: 50 for resolving the connection and 50 for fetching the component id. The
        // second half is skipped when the connection is not a workspace connection.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        IConnection connection;
        try {
            connection = contributorPlace.getConnection(progress.newChild(50));
        } catch (ItemNotFoundException e) {
            return null;
        }
        // Only workspace connections are looked up in the sync model; any other connection kind
        // falls through to null.
        if (connection instanceof IWorkspaceConnection) {
            IWorkspaceConnection wc = (IWorkspaceConnection) connection;
            IComponentHandle component = (IComponentHandle) contributorPlace.fetchComponentId(progress.newChild(50)).toHandle();
            IWorkspaceConnection collaboratorStream = getCollaboratorStream(wc, component);
            if (collaboratorStream != null) {
                return WorkspaceNamespace.create(collaboratorStream, component);
            }
        }
        return null;
    }
    

    public static ItemId getItem(IRemoteChangeSummary changeSummary) {
        return new ItemId(changeSummary.getItem());
    }
    
    
    /**
     * Chooses the workspace to accept into. With no candidate contexts it shows an information
     * message and returns null. When the candidates span one workspace, the first context is used
     * without asking. For example, two component contexts in the same workspace give a set of size
     * 1 and no prompt. Only when they span two or more workspaces is the user prompted.
     */
    public static WorkspaceNamespace getTrackedWorkspaceForComponent(Shell shell, ItemId<IComponent> component) {
        IComponentSyncContext context;
        Collection<IComponentSyncContext> contexts = ComponentSyncUtil.getBestContextsForAccept(component.toHandle());
        if (contexts.isEmpty()) {
            MessageDialogFactory.showMessage(shell, 
                1, 
                Messages.PendingChangesUtil_0,
                Messages.PendingChangesUtil_1);
            return null;
        } else {
            context = contexts.iterator().next();
            Set<IWorkspaceSyncContext> workspaceContexts = ComponentSyncUtil.getWorkspaceContexts(contexts);
            if (workspaceContexts.size() > 1) {
                context = AcceptPatchAction.promptForContext(shell, context.getComponent(), Messages.PendingChangesUtil_2);
            }
        }
        // Reached as null only when promptForContext returned null.
        if (context == null) {
            return null;
        }
        return WorkspaceNamespace.create(context.getOutgoingTeamPlace(), context.getComponent()); 
    }

    /**
     * Uses one progress unit per namespace. Namespaces without a sync context are dropped, so the
     * result can be shorter than the input; its order follows the input's iteration order.
     */
    public static List<IComponentSyncContext> getSyncContexts(Collection<ItemNamespace> syncedComponentPlaces, IProgressMonitor monitor) throws TeamRepositoryException {
        List<IComponentSyncContext> result = NewCollection.arrayList();
        SubMonitor progress = SubMonitor.convert(monitor, syncedComponentPlaces.size());
        for (Iterator iterator = syncedComponentPlaces.iterator(); iterator.hasNext();) {
            ItemNamespace next = (ItemNamespace) iterator.next();
            IComponentSyncContext context = getComponentSyncContext(next, progress.newChild(1));
            if (context != null) {
                result.add(context);
            }
        }
        return result;
    }

    /**
     * Only a WorkspaceNamespace can map to a sync context; other namespace types and workspaces or
     * components that cannot be found both yield null.
     */
    public static IComponentSyncContext getComponentSyncContext(ItemNamespace namespace, IProgressMonitor monitor) throws TeamRepositoryException  {
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        if (namespace instanceof WorkspaceNamespace) {
            WorkspaceNamespace wn = (WorkspaceNamespace) namespace;
            try {
                IWorkspaceConnection connection = wn.getWorkspaceConnection(progress.newChild(50));
                ItemId<IComponent> component = wn.fetchComponentId(progress.newChild(50));
                return getComponentSyncContext(connection, component);
            } catch (ItemNotFoundException e) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Adapts a WorkspaceContext by passing its workspace and component id to the connection-based
     * lookup.
     */
    public static IComponentSyncContext getComponentSyncContext(WorkspaceContext workspace) {
        return getComponentSyncContext(workspace.getWorkspace(), workspace.getComponentId());
    }

    /**
     * Returns whatever the shared sync model holds for this connection and component handle, which
     * may be null.
     */
    public static IComponentSyncContext getComponentSyncContext(IWorkspaceConnection connection, ItemId<IComponent> component) {
        return FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncContext(connection, component.toHandle());
    }
    
    /**
     * Returns a Namespace for the component associated with the given sync context in the incoming workspace
     */
    public static ItemNamespace getRemoteNamespace(IComponentSyncContext context) {
        // Only an already cached incoming connection is used.
        ConnectionFacade desc = context.getIncomingConnection();
        IConnection cachedConnection = desc.getCachedConnection();
        // Without a cached incoming connection, the local namespace is returned in place of the
        // remote one, so callers get the outgoing side rather than null.
        if (cachedConnection == null) {
            return getLocalNamespace(context);
        } else {
            return ItemNamespace.getNamespace(cachedConnection, context.getComponent()); 
        }
    }
    
    /**
     * The local side is always the outgoing connection paired with the context's component.
     */
    public static ItemNamespace getLocalNamespace(IComponentSyncContext context) {
        return ItemNamespace.getNamespace(context.getOutgoingConnection(), context.getComponent());
    }

    public static String getContextName(IComponentSyncContext context) {
       return ContextNameUtil.getContextName(context.getOutgoingConnection(), context.getComponent());
    }
    
    /**
     * Returns the incoming workspace of the given component in the given local workspace, or
     * the local workspace's remote workspace if there is no sync data for the component
     */
    public static IWorkspaceHandle getCurrentCollaboration(IWorkspaceHandle local, IComponentHandle component) {
        // Workspaces are matched with sameItemId, not object identity. The method returns on the
        // first workspace context whose local workspace matches, so later matches are never
        // examined.
        IWorkspaceSyncContext[] workspaceSyncContexts = FileSystemResourcesPlugin.getComponentSyncModel().getWorkspaceSyncContexts();
        for (IWorkspaceSyncContext workspaceSyncContext: workspaceSyncContexts) {
            if (workspaceSyncContext.getLocal().getResolvedWorkspace().sameItemId(local)) {
                for (IComponentSyncContext componentSyncContext: workspaceSyncContext.getComponentSyncContexts()) {
                    if (componentSyncContext.getComponent().sameItemId(component)) {
                        IWorkspaceConnection incomingTeamPlace = componentSyncContext.getIncomingTeamPlace();
                        // A component with sync data but no incoming team place yields null; the
                        // workspace-level fallback is not consulted in that case.
                        return incomingTeamPlace == null ? null : incomingTeamPlace.getResolvedWorkspace();
                    }
                }
                //There is no data for this component, so find the fallback
                IContextHandle contextHandle = workspaceSyncContext.getRemoteConnectionDescriptor().getContextHandle();
                // The fallback applies only when the remote descriptor's context handle is a
                // workspace handle; any other context type yields null.
                if (contextHandle instanceof IWorkspaceHandle) {
                    return (IWorkspaceHandle)contextHandle;
                }
                return null;
            }
        }
        return null;
    }

    /**
     * A context without a component gives a null ItemId of the component type rather than a null
     * reference.
     */
    public static ItemId<IComponent> getComponent(IComponentSyncContext model) {
        IComponent component = model.getComponent();
        if (component == null) {
            return ItemId.getNullItem(IComponent.ITEM_TYPE);
        }
        return ItemId.forItem(component);
    }

    /**
     * A context counts as loaded exactly when ComponentSyncUtil does not report it as
     * disconnected.
     */
    public static boolean isLoaded(IComponentSyncContext context) {
        return !ComponentSyncUtil.isDisconnected(context);
    }

    /**
     * Passes the whole monitor to the sync-context lookup, then maps the context to its remote
     * namespace, which falls back to the local namespace when no incoming connection is cached.
     */
    public static ItemNamespace getCurrentCollaboration(WorkspaceNamespace wn, IProgressMonitor monitor) throws TeamRepositoryException {
        IComponentSyncContext context = getComponentSyncContext(wn, monitor);
        if (context == null) {
            return null;
        }
        return getRemoteNamespace(context);
    }
    
    /**
     * Identifies the outgoing workspace of the context within the context's local repository.
     */
    public static SnapshotId getSnapshot(IComponentSyncContext componentSyncContext) {
        return WorkspaceId.create(componentSyncContext.localTeamRepository(), componentSyncContext.getOutgoingTeamPlace().getResolvedWorkspace());
    }
    
    /**
     * Identifies the local workspace of the workspace sync context within its repository.
     */
    public static SnapshotId getLocalSnapshot(IWorkspaceSyncContext wcs) {
        return WorkspaceId.create(wcs.teamRepository(), wcs.getLocal().getResolvedWorkspace());
    }
}
