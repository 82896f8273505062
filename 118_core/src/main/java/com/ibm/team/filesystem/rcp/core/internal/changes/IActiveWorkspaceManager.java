package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IBaselineConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Keeps the set of active workspaces and their collaboration targets, and sends events when they
 * change.
 */
public interface IActiveWorkspaceManager extends IEventSource {

	/**
	 * Property names used in this source's change events.
	 */
	public static final String ACTIVE_WORKSPACES = "activeWorkspaces"; //$NON-NLS-1$
    public static final String WORKSPACE_COLLABORATION = "workspaceCollaboration"; //$NON-NLS-1$

    /**
     * Retrieve the currently active workspaces. An active workspace is one for
     * which changes from collaboration workspaces are retrieved and displayed
     * to the user. This should probably be considered an internal function of
     * SCM and not called by clients.
     * 
     * @return the active workspaces
     */
    public IWorkspaceHandle[] getActiveWorkspaces();
    
    /**
     * Activate the given workspace
     * 
     * @param workspace
     */
    public void activate(IWorkspaceHandle workspace);
    
    /**
     * Deactivate the given workspace
     * 
     * @param workspace
     */
    public void deactivate(IWorkspaceHandle workspace);

    /**
     * Validate all active workspaces.
     *  
     * @param monitor
     */
    public void validateWorkspaces(IProgressMonitor monitor);
    
    /**
     * Return true if the given workspace is currently active.
     * 
     * @param workspace
     * @return true if the workspace is active
     */
    public boolean isActive(IWorkspaceHandle workspace);
    
    /**
     * Return the workspace collaboration ConnectionFacade for the
     * workspace. The returned connection may be null or may not
     * reference a workspace, and if it references a baseline, it 
     * may not be resolved.
     * 
     * @param workspace
     * @param monitor
     * @return the workspace collaboration
     * @throws TeamRepositoryException
     */
    public ConnectionFacade getWorkspaceCollaboration(IWorkspaceHandle workspace, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Return the component collaboration ConnectionFacade for the workspace and component.
     * The returned connection may be empty or may not contain a workspace. If it
     * contains a baseline, the baseline may not be resolved.
     * 
     * @param workspace
     * @param component
     * @param monitor
     * @return the component collaboration
     * @throws TeamRepositoryException
     */
    public ConnectionFacade getComponentCollaboration(IWorkspaceHandle workspace, IComponentHandle component, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Set the collaboration for the local workspace.
     * 
     * @param local
     * @param collaboration
     * @param force
     * @param monitor
     * @throws TeamRepositoryException
     */
    public void setWorkspaceCollaboration(IWorkspaceHandle local, IWorkspaceConnection collaboration, boolean force, IProgressMonitor monitor) throws TeamRepositoryException;
    /**
     * Baseline variant: sets a baseline as the collaboration for the local workspace.
     */
    public void setWorkspaceCollaboration(IWorkspaceHandle local, IBaselineConnection collaboration, boolean force, IProgressMonitor monitor) throws TeamRepositoryException;
    /**
     * Sets a workspace as the collaboration for each of the given components in the local
     * workspace.
     */
    public void setComponentCollaboration(IWorkspaceHandle local, Collection<? extends IComponentHandle> components, IWorkspaceConnection collaboration, boolean force, IProgressMonitor monitor) throws TeamRepositoryException;
    /**
     * Baseline variant for one component; unlike the workspace variant, it takes a single
     * component.
     */
    public void setComponentCollaboration(IWorkspaceHandle local, IComponentHandle component, IBaselineConnection collaboration, boolean force, IProgressMonitor monitor) throws TeamRepositoryException;
}
