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

/**
 * The model of the incoming and outgoing changes, giving access to the workspace, baseline set and
 * component sync contexts.
 */
public interface IComponentSyncModel extends IEventSource {

    /**
     * The property in the component sync model change event for the collection of updated workspace sync contexts.
     */
    public static final String WORKSPACE_SYNC_CONTEXTS = "workspaceSyncContexts"; //$NON-NLS-1$

    /**
     * The property in the component sync model change event for the collection of updated component sync contexts.
     */
    public static final String COMPONENT_SYNC_CONTEXTS = "componentSyncContexts"; //$NON-NLS-1$

    /**
     * The property in the component sync model change event for the collection of updated team repositories.
     */
    public static final String TEAM_REPOSITORIES = "teamRepositories"; //$NON-NLS-1$

    /**
     * Exposes the update manager the model uses. Once isDisposed returns true, callers should not
     * rely on this manager.
     */
    public IUpdateManager getUpdateManager();

    /**
     * Exposes the component sync manager the model uses. Once isDisposed returns true, callers
     * should not rely on this manager.
     */
    public IComponentSyncManager getComponentSyncManager();

    /**
     * Exposes the local synchronization manager the model uses. Once isDisposed returns true,
     * callers should not rely on this manager.
     */
    public ILocalSynchronizationManager getLocalSynchronizationManager();

    /**
     * Returns the multi-component sync contexts as an array, separate from the per-component
     * contexts that getComponentSyncContexts returns. Callers should iterate the array rather than
     * assume a fixed count.
     */
    public IMultiComponentSyncContext[] getMultiComponentSyncContexts();

    /**
     * Looks up the workspace sync context for one workspace connection. Changes to workspace sync
     * contexts are reported to listeners under the WORKSPACE_SYNC_CONTEXTS property of the change
     * event. Callers that cache a returned context should listen for that property.
     */
    public IWorkspaceSyncContext getWorkspaceSyncContext(IWorkspaceConnection workspace);

    /**
     * Returns all of the {@link IWorkspaceSyncContext workspace sync contexts} visible to the current user.
     */
    public IWorkspaceSyncContext[] getWorkspaceSyncContexts();

    /**
     * Returns the {@link IBaselineSetSyncContext baseline set sync context} visible to the current user or null if the
     * team does not have a baseline set.
     * 
     * @return the {@link IBaselineSetSyncContext baseline set sync context} visible to the current user or null if the
     *         team does not have a baseline set.
     */
    public IBaselineSetSyncContext getBaselineSetSyncContext();

    /**
     * Returns all of the {@link IComponentSyncContext component sync contexts} visible to the current user.
     */
    public IComponentSyncContext[] getComponentSyncContexts();

    /**
     * Returns the component sync context most appropriate to use to track changes for a component in a given
     * configuration
     * @deprecated use {@link #getComponentSyncContexts(IConnection, IComponentHandle)}
     */
    @Deprecated
    public IComponentSyncContext getComponentSyncContext(IConnection workspaceConnection,
        IComponentHandle component);

    /**
     * Returns all of the component sync contexts for a particular component, usually only one.
     * This may not return the one used to track changes for a component in this configuration,
     * but should allow us to find the appropriate component sync context to use
     * @return the component sync contexts for this component in this repository
     */
    public IComponentSyncContext[] getComponentSyncContexts(IConnection connection,
        IComponentHandle component);

    /**
     * Returns a map of the component item ids to the list of the associated
     * component sync contexts.
     */
    public Map<UUID, List<IComponentSyncContext>> getComponentSyncContexts(IConnection workspaceConnection,
        Collection<IComponentHandle> components);

    /**
     * Returns the team repositories the model works with. Additions or removals are reported in
     * change events under the TEAM_REPOSITORIES property. Code that keeps its own copy of this
     * array should refresh it when that property appears.
     */
    public ITeamRepository[] getTeamRepositories();

    /**
     * Refresh the models internal cached information
     */
    public void refresh(boolean cancelable, IProgressMonitor monitor) throws FileSystemException,
        TeamRepositoryException;

    /**
     * Deliver the changes given, using the model to keep it configuration independent
     */
    public void deliver(Collection changes, DeliverDilemmaHandler generatorCallback, IProgressMonitor monitor)
        throws FileSystemException, TeamRepositoryException;

    /**
     * Discard the changes given to the baseline set, using the model to keep it configuration independent
     */
    public void reverseDeliver(Collection changes, DeliverDilemmaHandler generatorCallback,
        IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;

    /**
     * Get the number of changes with any checked out files to allow in a changeset
     */
    public int getMaxChangesPerChangeSet();

    /**
     * @return if the model is disposed
     */
    public boolean isDisposed();

    /**
     * Dispose of the model, removing all listeners and all workspace connections
     */
    public void dispose();

    /**
     * Add a generic listener to be fired for all events.
     * 
     * @param listener
     *            The listener to add.
     */
    public void addGenericListener(IListener listener);

    /**
     * Remove a generic listener, if it is added as a listener, from the list of listeners.
     * 
     * @param listener
     *            The listener to remove.
     */
    public void removeGenericListener(IListener listener);

    /**
     * @return false if "complete flow across all components" was explicitly disabled
     */
    public boolean isModelingAllFlows();

}
