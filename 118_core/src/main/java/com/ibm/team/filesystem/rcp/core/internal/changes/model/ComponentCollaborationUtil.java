/*
 * Switches the remote connection ("collaboration") that component sync contexts compare against,
 * and reads or repairs the stored collaborations. Changing contexts swaps each affected
 * ComponentSyncInfo in the sync manager and then re-runs the compare. updateCollaborations goes
 * through every workspace context, looks up the stored workspace collaboration and then the
 * per-component ones, and finishes with an update of the sync manager. The lookup helpers fall
 * back to the workspace itself, and where a stored entry is absent or its target cannot be found,
 * they write a default back to the active workspace manager.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.WorkspaceSyncContext;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspace;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class ComponentCollaborationUtil
{

    public ComponentCollaborationUtil()
    {
    }

    public static void setCollaboration(Collection<? extends IComponentSyncContext> contexts, ConnectionFacade remote, IProgressMonitor monitor)
        throws FileSystemException, TeamRepositoryException
    {
        // The first pass only reassigns connections; the compare refresh happens afterwards.
        SubMonitor progress = SubMonitor.convert(monitor, 100);
        Map<ComponentSyncInfo, ComponentSyncInfo> oldInfo2NewInfo = new HashMap<ComponentSyncInfo, ComponentSyncInfo>();
        for(ComponentSyncContext context : (Collection<ComponentSyncContext>) (Collection) contexts)
        {
            ComponentSyncInfo oldInfo = context.getComponentSyncInfo();
            // Only contexts whose connection actually changed are recorded, as old info mapped to
            // new info. The sync manager replaces all of them in one call.
            if(context.setCollaboration(remote))
                oldInfo2NewInfo.put(oldInfo, context.getComponentSyncInfo());
        }

        ComponentSyncManager syncManager = (ComponentSyncManager)FileSystemResourcesPlugin.getComponentSyncModel().getComponentSyncManager();
        syncManager.replace(oldInfo2NewInfo);

        // The remaining work is split into one unit per context for refreshCompare.
        progress.setWorkRemaining(contexts.size());
        for(ComponentSyncContext context : (Collection<ComponentSyncContext>) (Collection) contexts)
            context.refreshCompare(progress.newChild(1));

    }

    public static void setCollaboration(IWorkspaceSyncContext workspaceContext, ConnectionFacade remote, IProgressMonitor monitor)
        throws FileSystemException, TeamRepositoryException
    {
        monitor = ModelUtil.monitorFor(monitor);
        try
        {
            monitor.beginTask("", 100);

            ((WorkspaceSyncContext)workspaceContext).setRemote(remote);

            IComponentSyncContext contexts[] = workspaceContext.getComponentSyncContexts();
            List<IComponentSyncContext> recycled = new ArrayList<IComponentSyncContext>();
            // Only local contexts start an entry. Later contexts for the same component are
            // dropped from the array, and one whose incoming connection equals the new remote is
            // chosen instead of the local one. For example, [L(A), R1(A), R2(A on remote)] gives
            // [R2]. A non-local context not preceded by a local one of its component is left out.
            for(int i = 0; i < contexts.length; i++)
            {
                IComponentSyncContext context = contexts[i];
                if(context != null && context.isLocal())
                {
                    for(int j = i + 1; j < contexts.length; j++)
                    {
                        IComponentSyncContext other = contexts[j];
                        if(other != null && other.getComponent().sameItemId(context.getComponent()))
                        {
                            contexts[j] = null;
                            if(other.getIncomingConnection().equals(remote))
                            {
                                context = other;
                                contexts[j] = null;
                            }
                        }
                    }
                    recycled.add(context);
                }
            }
            // 80 of the 100 units go to the component contexts.
            setCollaboration(recycled, remote, new SubProgressMonitor(monitor, 80));
        }
        finally
        {
            monitor.done();
        }
    }

    public static void updateCollaborations(IComponentSyncModel model, IActiveWorkspaceManager manager, IProgressMonitor monitor)
        throws TeamRepositoryException, FileSystemException
    {
        IWorkspaceSyncContext workspaceContexts[] = model.getWorkspaceSyncContexts();
        // Each workspace context gets 100 units, and one extra 100 is kept for the final
        // sync-manager update.
        SubMonitor progress = SubMonitor.convert(monitor, 100 * (workspaceContexts.length + 1));
        // The manager argument is only checked for null. The lookups themselves go through the
        // plugin's active workspace manager.
        if(manager != null)
        {
            for(int index = 0; index < workspaceContexts.length; index++)
            {
                IWorkspaceSyncContext workspaceContext = workspaceContexts[index];
                try
                {
                    ConnectionFacade remote = FileSystemResourcesPlugin.getActiveWorkspaceManager().getWorkspaceCollaboration(workspaceContext.getLocal().getResolvedWorkspace(), progress.newChild(10));
                    if(null == remote)
                        remote = new ConnectionFacade(workspaceContext.getLocal());
                    // A changed workspace remote resets every component context through
                    // setCollaboration. When the remote is unchanged, each component is given its
                    // own stored collaboration instead.
                    if(!workspaceContext.getRemoteConnectionDescriptor().equals(remote))
                        setCollaboration(workspaceContext, remote, progress.newChild(90));
                    else
                    {
                        List<IComponentSyncContext> recycled = new ArrayList<IComponentSyncContext>();
                        
                        // This uses the same grouping rule as setCollaboration: one entry per
                        // component, led by a local context and preferring a later one already on
                        // the remote.
                        IComponentSyncContext[] componentContexts = workspaceContext.getComponentSyncContexts();
                        for(int i2 = 0; i2 < componentContexts.length; i2++)
                        {
                            IComponentSyncContext context = componentContexts[i2];
                            if(context != null && context.isLocal())
                            {
                                for(int j2 = i2 + 1; j2 < componentContexts.length; j2++)
                                {
                                    IComponentSyncContext other = componentContexts[j2];
                                    if(other != null && other.getComponent().sameItemId(context.getComponent()))
                                    {
                                        componentContexts[j2] = null;
                                        if(other.getIncomingConnection().equals(remote))
                                        {
                                            context = other;
                                        }
                                    }
                                }
                                recycled.add(context);
                            }
                        }
                        
                        for(final IComponentSyncContext context : recycled)
                        {
                            // The workspace remote is the fallback and is stored as the component
                            // default when no component entry exists.
                            ConnectionFacade componentRemote = getComponentCollaborationConnection(workspaceContext.getLocal(), context.getComponent(), remote, progress.newChild(10));
                            setCollaboration(Collections.singletonList(context), componentRemote, progress.newChild(70));
                        }
                    }
                }
                catch(ItemNotFoundException exception) { }
            }
        }

        model.getComponentSyncManager().update(progress.newChild(100));
    }

    public static IConnection[] getAllWorkspaceCollaborationConnections(IWorkspaceConnection connection, IProgressMonitor monitor)
        throws TeamRepositoryException
    {
        SubMonitor progress = SubMonitor.convert(monitor, 1);
        // Null entries from the flow table are dropped. When none remain, the array holds only the
        // given connection.
        IWorkspaceConnection collaborationConnections[] = FlowTableUtil.getAllCollaborations(connection, IRepositoryResolver.EXISTING_SHARED, progress);
        List<IWorkspaceConnection> result = new ArrayList<IWorkspaceConnection>();
        for(int index = 0; index < collaborationConnections.length; index++)
        {
            IWorkspaceConnection wc = collaborationConnections[index];
            if(wc != null)
                result.add(wc);
        }

        if(result.isEmpty())
            result.add(connection);
        return (IConnection[])result.toArray(new IConnection[result.size()]);
    }

    public static IConnection getWorkspaceCollaborationConnection(IWorkspaceConnection connection, IProgressMonitor monitor)
        throws TeamRepositoryException
    {
        SubMonitor progress = SubMonitor.convert(monitor, 5);
        try
        {
            // There are four outcomes. With no stored collaboration, the connection itself is
            // returned. A stored collaboration that yields no connection throws
            // NotLoggedInException. A known workspace connection is returned. A connection this
            // client does not know about is treated as not found.
            ConnectionFacade collaboration = FileSystemResourcesPlugin.getActiveWorkspaceManager().getWorkspaceCollaboration(connection.getResolvedWorkspace(), progress.newChild(1));
            if(null == collaboration)
                return connection;
            IConnection remote = collaboration.getConnection(progress.newChild(1));
            if(remote == null)
                throw new NotLoggedInException();
            if(SCMPlatform.getWorkspaceManager(remote.teamRepository()).knownWorkspaceConnections().contains(remote))
                return remote;
            else
                throw new ItemNotFoundException(remote.getContextHandle());
        }
        catch(ItemNotFoundException exception)
        {
            IActiveWorkspaceManager awm = FileSystemResourcesPlugin.getActiveWorkspaceManager();
            // A missing collaboration target is replaced in storage by the workspace itself, which
            // is then returned.
            awm.setWorkspaceCollaboration(connection.getResolvedWorkspace(), connection, true, progress.newChild(1));
        }
        return connection;
    }

    public static ConnectionFacade getComponentCollaborationConnection(IWorkspaceConnection connection, IComponentHandle component, ConnectionFacade fallback, IProgressMonitor monitor)
            throws TeamRepositoryException
    {
        SubMonitor progress = SubMonitor.convert(monitor, 4);
        IWorkspace workspace = connection.getResolvedWorkspace();
        ConnectionFacade collaboration = fallback;
        try
        {
            // The stored component collaboration wins. When it is absent or not found, the
            // fallback is returned and also written back as the default.
            ConnectionFacade componentCollaboration = FileSystemResourcesPlugin.getActiveWorkspaceManager().getComponentCollaboration(workspace, component, progress.newChild(1));
            if(componentCollaboration != null)
            {
                collaboration = componentCollaboration;
            }
            else
            {
                setDefaultComponentCollaboration(connection, component, fallback, progress);
            }
        }
        catch(ItemNotFoundException exception)
        {
            setDefaultComponentCollaboration(connection, component, fallback, progress);
        }
        return collaboration;
    }

    private static void setDefaultComponentCollaboration(IWorkspaceConnection connection, IComponentHandle component, ConnectionFacade fallback, SubMonitor progress)
        throws TeamRepositoryException
    {
        // Workspace connections are stored through the list-of-components overload, and baseline
        // connections through the single-component overload. Other facade kinds are not stored.
        if(fallback instanceof IWorkspaceConnection)
        {
            IWorkspaceConnection c = (IWorkspaceConnection)fallback;
            FileSystemResourcesPlugin.getActiveWorkspaceManager().setComponentCollaboration(connection.getResolvedWorkspace(), Collections.singletonList(component), c, true, progress.newChild(1));
        }
        else
        if(fallback instanceof IBaselineConnection)
        {
            IBaselineConnection c = (IBaselineConnection)fallback;
            FileSystemResourcesPlugin.getActiveWorkspaceManager().setComponentCollaboration(connection.getResolvedWorkspace(), component, c, true, progress.newChild(1));
        }
    }

}
