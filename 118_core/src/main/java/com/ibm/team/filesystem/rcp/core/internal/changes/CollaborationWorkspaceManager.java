/*
 * Caches one WorkspaceCollaboration per workspace item id, holding a workspace-level collaboration
 * facade and any per-component facades. Every public getter and setter goes through
 * internalGetCollaboration, which loads the entry on first use under the map's lock and stores it.
 * Later calls therefore read and change that same shared entry. load builds an entry from the
 * workspace connection. It uses the flow table's current collaboration descriptor when one exists,
 * and otherwise a facade over the workspace connection itself. It then adds a facade for each
 * component that has a descriptor of its own.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.internal.utils.FlowTableUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.ModelUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.internal.ConnectionDescriptor;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * A manager that maps active workspaces to collaboration contexts.
 */
class CollaborationWorkspaceManager{
	// keyed by the item id of the workspace
	private final Map<UUID, WorkspaceCollaboration> workspaceCollaborations = new HashMap<UUID, WorkspaceCollaboration>();
	
	/**
	 * Loads the entry if needed and returns its workspace-level facade; of the two progress units,
	 * only the first goes to the lookup.
	 */
	public ConnectionFacade getWorkspaceCollaborationContext(IWorkspaceHandle activeWorkspace, IProgressMonitor monitor) throws TeamRepositoryException{
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		WorkspaceCollaboration c = internalGetCollaboration(activeWorkspace, progress.newChild(1));
		return c.getCollaboration();
	}
	
	/**
	 * Never triggers a load: returns null when no entry has been cached yet for this workspace's
	 * item id.
	 */
	public ConnectionFacade getCachedWorkspaceCollaborationContext(IWorkspaceHandle activeWorkspace){
		synchronized(workspaceCollaborations){
			WorkspaceCollaboration c = workspaceCollaborations.get(activeWorkspace.getItemId());
			return c != null ? c.getCollaboration() : null;
		}
	}
	
	/**
	 * Both the lookup and the load run while holding the map's lock, so concurrent callers for the
	 * same workspace share one entry, and other lookups wait until a load finishes. If load
	 * throws, nothing is stored and the next call tries again.
	 */
	private WorkspaceCollaboration internalGetCollaboration(IWorkspaceHandle activeWorkspace, IProgressMonitor monitor) throws TeamRepositoryException{
		synchronized(workspaceCollaborations){
			WorkspaceCollaboration c = workspaceCollaborations.get(activeWorkspace.getItemId());
			if(c == null){
				c = load(activeWorkspace, monitor);
				workspaceCollaborations.put(activeWorkspace.getItemId(), c);
			}
			return c;
		}
	}
	
	/**
	 * Of five progress units only one is given to opening the connection.
	 */
	public static WorkspaceCollaboration load(IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException{
		SubMonitor progress = SubMonitor.convert(monitor, 5);
		
		IWorkspaceConnection connection = getWorkspaceConnection(workspace, progress.newChild(1));
		
		ConnectionDescriptor desc = FlowTableUtil.getCurrentCollaborationDescriptor(connection);
		ConnectionFacade facade;
		// With no collaboration descriptor recorded in the flow table, the workspace collaborates
		// with itself: the facade wraps the workspace connection directly.
		if(desc == null){
			desc = new ConnectionDescriptor(connection.teamRepository().getId(), 
					connection.teamRepository().getRepositoryURI(), 
					connection.getContextHandle());
			facade = new ConnectionFacade(connection);
		}else{
			facade = new ConnectionFacade(desc, ModelUtil.phantomRepositoryResolutionAllowed);
		}
		
		WorkspaceCollaboration result = new WorkspaceCollaboration(facade);
		
		// Components with no descriptor of their own are skipped, so the entry holds no
		// component-specific facade for them.
		for(Iterator i = connection.getComponents().iterator(); i.hasNext(); ){
			IComponentHandle component = (IComponentHandle)i.next();
			ConnectionDescriptor componentCollaborationDescriptor = FlowTableUtil.getCurrentCollaborationDescriptor(connection, component);
			if(componentCollaborationDescriptor == null){
				continue;
			}
			
			ConnectionFacade componentCollaboration = new ConnectionFacade(componentCollaborationDescriptor, ModelUtil.phantomRepositoryResolutionAllowed);
			
			result.setComponentCollaboration(component, componentCollaboration);
		}
		
		return result;
	}

	private static IWorkspaceConnection getWorkspaceConnection(
			IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException {
		// The cast relies on ActiveWorkspaceManager returning a workspace connection for a
		// workspace handle; any other connection type raises ClassCastException.
		return (IWorkspaceConnection)ActiveWorkspaceManager.getConnection(workspace, monitor);
	}

	public ConnectionFacade getComponentCollaboration(IWorkspaceHandle activeWorkspace, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException{
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		WorkspaceCollaboration c = internalGetCollaboration(activeWorkspace, progress.newChild(1));
		return c.getCollaboration(component);
	}

	/**
	 * Loads the entry, then replaces its workspace-level collaboration and passes back the
	 * connection that resetCollaboration returns; done() in finally completes the monitor even
	 * when loading throws.
	 */
	public IConnection setWorkspaceCollaboration(IWorkspaceHandle activeWorkspace,
			IConnection collaboration, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		try{
			WorkspaceCollaboration c = internalGetCollaboration(activeWorkspace, progress.newChild(1));
			return c.resetCollaboration(collaboration, progress.newChild(1));
		}finally{
			progress.done();
		}
	}

	/**
	 * Same flow as the overload above, for a baseline as collaboration.
	 */
	public IConnection setWorkspaceCollaboration(IWorkspaceHandle activeWorkspace,
			IBaselineConnection collaboration, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 2);
		try{
			WorkspaceCollaboration c = internalGetCollaboration(activeWorkspace, progress.newChild(1));
			return c.resetCollaboration(collaboration, progress.newChild(1));
		}finally{
			progress.done();
		}
	}

	/**
	 * Gives every component in the collection the same workspace connection as collaboration; an
	 * empty collection still loads the entry.
	 */
	public void setComponentCollaboration(IWorkspaceHandle activeWorkspace,
			Collection<? extends IComponentHandle> components, IWorkspaceConnection collaboration, IProgressMonitor monitor) throws TeamRepositoryException {
		
		SubMonitor progress = SubMonitor.convert(monitor, 4);
		
		try{
			WorkspaceCollaboration c = internalGetCollaboration(activeWorkspace, progress.newChild(1));
			for(IComponentHandle component : components){
				c.setComponentCollaboration(component, collaboration);
			}
		}finally{
			progress.done();
		}
		
	}

	/**
	 * Single-component variant taking a baseline as the collaboration.
	 */
	public void setComponentCollaboration(IWorkspaceHandle activeWorkspace, IComponentHandle component, IBaselineConnection collaboration, IProgressMonitor monitor) throws TeamRepositoryException {
		SubMonitor progress = SubMonitor.convert(monitor, 1);
		try{
			WorkspaceCollaboration c = internalGetCollaboration(activeWorkspace, progress.newChild(1));
			c.setComponentCollaboration(component, collaboration);
		}finally{
			progress.done();
		}
	}

}
