/*
 * Declares the top-level sync model that owns the managers and hands out contexts at three levels:
 * multi-component, workspace and per component. Component contexts are looked up by a local
 * connection plus a component handle, one at a time or in bulk. The model also refreshes, delivers
 * and disposes as a whole, and as an IEventSource it offers generic listeners alongside the string
 * keys it declares.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.rcp.core.internal.changes.IComponentSyncManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.IUpdateManager;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IComponentSyncModel extends IEventSource {

	/**
	 * Keys whose values match their names in camel case; they line up with the three array getters
	 * for workspace contexts, component contexts and team repositories.
	 */
	final static String WORKSPACE_SYNC_CONTEXTS = "workspaceSyncContexts";
	
	final static String COMPONENT_SYNC_CONTEXTS = "componentSyncContexts";
	final static String TEAM_REPOSITORIES = "teamRepositories";

	public IUpdateManager getUpdateManager();
	public IComponentSyncManager getComponentSyncManager();
	public ILocalSynchronizationManager getLocalSynchronizationManager();
	/**
	 * Return arrays, so callers get a fixed-size result rather than a live collection type.
	 */
	public IMultiComponentSyncContext[] getMultiComponentSyncContexts();
	
	public IWorkspaceSyncContext getWorkspaceSyncContext(IWorkspaceConnection local);
	public IWorkspaceSyncContext[] getWorkspaceSyncContexts();
	
	public IBaselineSetSyncContext getBaselineSetSyncContext();
	public IComponentSyncContext[] getComponentSyncContexts();
	/**
	 * The single-result lookup sits beside an array form for the same connection and component.
	 * The bulk form takes many handles and returns a Map keyed by UUID, each entry holding a List
	 * of contexts.
	 */
	public IComponentSyncContext getComponentSyncContext(IConnection local, IComponentHandle component);
	public IComponentSyncContext[] getComponentSyncContexts(IConnection local, IComponentHandle component);
	public Map<UUID, List<IComponentSyncContext>> getComponentSyncContexts(IConnection local, Collection<IComponentHandle> components);

	public ITeamRepository[] getTeamRepositories();
	public void refresh(boolean force, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	void deliver(Collection collection, DeliverDilemmaHandler dh, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	/**
	 * Returns an int limit that is shared across the whole model rather than set per context.
	 */
	public int getMaxChangesPerChangeSet();
	public boolean isDisposed();
	public void dispose();
	public void addGenericListener(IListener listener);
	public void removeGenericListener(IListener listener);

}
