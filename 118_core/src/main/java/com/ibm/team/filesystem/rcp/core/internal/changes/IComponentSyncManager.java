package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Source of the loading state, loaded state and component sync change events, each under one of
 * the property names below.
 */
public interface IComponentSyncManager extends IEventSource {

	/**
	 * Property names carried by this source's add and remove events; an add holds the value as its
	 * new value, a remove holds it as its old value.
	 */
	public static final String LOADING_WORKSPACES = "loadingWorkspaces"; //$NON-NLS-1$
    public static final String LOADED_WORKSPACES = "loadedWorkspaces"; //$NON-NLS-1$
    public static final String COMPONENT_SYNCS = "componentSyncs"; //$NON-NLS-1$

    /**
     * Return the list of workspace connections currently being loaded.
     * 
     * @return the loading workspace connections
     */
    public IWorkspaceConnection[] getLoadingWorkspaces();
    
    /**
     * Return the list of loaded workspace connections.
     * 
     * @return the loaded workspace connections
     */
    public Collection<IWorkspaceConnection> getLoadedWorkspaces();
    
    /**
     * Called when loading starts of a workspace connection.
     * 
     * @param wc
     */
    public void loading(IWorkspaceConnection wc);
    
    /**
     * Called when loading of a workspace connection is finished.
     * 
     * @param wc
     */
    public void loadingDone(IWorkspaceConnection wc);
    
    /**
     * Return true if the given workspace is currently being loaded.
     * 
     * @param workspace
     * @return true if the workspace is loading
     */
    boolean isLoading(IWorkspaceHandle workspace);

    /**
     * Update the list of active components; a component
     * turns "active" when its flow is pointing to a corresponding
     * component in another stream. When a caller wants to update
     * the list of component syncs, this method should be called.
     * 
     * @param monitor  the progress monitor
     * @throws TeamRepositoryException  problem retrieving status
     */
    public void update(IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Return all active components
     * 
     * @return  the active components
     */
    public ComponentSyncInfo[] getComponentSyncs();
    
}
