/*
 * Declares the per-component synchronization view. It covers the component's incoming and outgoing
 * connections and workspaces, its activity, local-change and unresolved sources, and conflict and
 * unresolved queries over activities, folders and change summaries. It also declares operations
 * that commit, relocate, discard or deliver changes. Each context links upward to a parent
 * multi-component context, a workspace context and the owning IComponentSyncModel. As an
 * IEventSource with generic listener registration, it pairs with the string keys declared at its
 * top. Mutating operations take a dilemma handler and a progress monitor, and most can throw both
 * FileSystemException and TeamRepositoryException.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DiscardDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.IEventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IComponentSyncContext extends IEventSource {

	/**
	 * Each of these nine keys has its own name in camel case as its value, so all are distinct.
	 * Callers match them by string value, so editing a value breaks any comparison against the old
	 * text.
	 */
	final static String REFRESHED_REMOTE_STARTED = "refreshedRemoteStarted";
	final static String REFRESHED_REMOTE_PROGRESS = "refreshedRemoteProgress";
	final static String REFRESHED_REMOTE_ACCEPT_COMPLETED = "refreshedRemoteAcceptCompleted";
	final static String REFRESHED_REMOTE_COMPLETED = "refreshedRemoteCompleted";
	final static String REFRESHED_REMOTE_CONNECTION_ERROR = "refreshedRemoteConnectionError";
	final static String AUTO_SAVE_COMPLETED = "autoSaveCompleted";
	final static String CREATED = "created";
	final static String DISPOSED = "disposed";
	final static String LOGGED_IN = "loggedIn";
	
	/**
	 * Kept apart from the keys above, but its value follows the same camel-case pattern.
	 */
	final static String CURRENT_ACTIVITY = "currentActivity";
	/**
	 * Codes for getType, running 0 through 7 with no gaps. Being plain ints, they get no
	 * compile-time check, so callers should compare against these constants rather than literals.
	 */
	final static int COMPONENT_UNKNOWN = 0;
	final static int COMPONENT_PRIVATE = 1;
	final static int COMPONENT_BOTH = 2;
	final static int COMPONENT_LOCAL_ADDED = 3;
	final static int COMPONENT_LOCAL_REMOVED = 4;
	final static int COMPONENT_REMOTE_ADDED = 5;
	final static int COMPONENT_REMOTE_REMOVED = 6;
	final static int COMPONENT_NONE = 7;
	int getType();
	
	public IComponent getComponent();
	public boolean isLocal();
	public boolean isRemote();
	ComponentSyncInfo getComponentSyncInfo();
	public IComponentSyncModel getComponentSyncModel();
	public boolean isInitialized();
	/**
	 * Takes a force flag and a monitor. isRefreshing, getRefreshLastError and getRefreshLastTime
	 * are the accessors a caller can query alongside it.
	 */
	public void refresh(boolean force, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	public boolean isRefreshing();
	public boolean getLoggedIn();
	public Throwable getRefreshLastError();
    public abstract Date getRefreshLastTime();

	/**
	 * Returns a raw List with unchecked element types; the three typed getters below return the
	 * incoming, outgoing and suspended sources directly.
	 */
	public List getActivitySources();
	public IIncomingActivitySource getIncomingActivitySource();
	public IOutgoingActivitySource getOutgoingActivitySource();
	public ISuspendedActivitySource  getSuspendedActivitySource();
	
	/**
	 * The incoming side is a ConnectionFacade while the outgoing side is a plain IConnection, so
	 * the two getters are not interchangeable.
	 */
	public ConnectionFacade getIncomingConnection();
	public IConnection getOutgoingConnection();
	public IWorkspaceConnection getIncomingTeamPlace();
	public IWorkspaceConnection getOutgoingTeamPlace();
	public IMultiComponentSyncContext getParentContext();
	public IWorkspaceSyncContext getWorkspaceSyncContext();
	public boolean isCurrent(IRemoteActivity remoteActivity);
	
	public ILocalChangeSource getLocalChangeSource();
	public IUnresolvedSource getUnresolvedSource();

	boolean isActive(IRemoteActivity activity);
	boolean isCheckinIn(IRemoteActivity activity);
	boolean isCheckinIn(IActivityFolder remoteFolder);
	boolean isCheckinIn(IRemoteChangeSummary remoteChange);
	public String getSummary(IRemoteActivity remoteActivity);
	
	/**
	 * The six overloads are picked at compile time by the argument's declared type, covering
	 * activities, change summaries, sources, folders, and the unresolved source and folder.
	 */
	public boolean isUnresolved(IRemoteActivity remoteActivity);
	public boolean isUnresolved(IRemoteChangeSummary remoteChangeSummary);
	public boolean isUnresolved(IActivitySource remoteSource);
	public boolean isUnresolved(IActivityFolder remoteActivity);
	public boolean isUnresolved(IUnresolvedSource unresolvedSource);
	public boolean isUnresolved(IUnresolvedFolder unresolvedFolder);
	/**
	 * hasConflict has four overloads spread over this block. getConflicts and getMergeConflict
	 * return ILogicalChange collections for a single change summary.
	 */
	public boolean hasConflict(IActivityFolder remoteFolder);
	public boolean hasConflict(IRemoteChangeSummary activitySummary);
	public Collection<ILogicalChange> getConflicts(IRemoteChangeSummary activitySummary);
	public boolean hasConflict(IRemoteActivity remoteActivity);
	boolean hasCorrespondingActivity(IRemoteActivity remoteActivity);
	public boolean hasConflict(IActivitySource remoteSource);
	
	/**
	 * From here on, operations accept raw Collections plus a dilemma handler of the matching kind
	 * (update, undo, commit). All but setComment can throw FileSystemException as well as
	 * TeamRepositoryException.
	 */
	public void setComment(final IRemoteActivity activity, final String comment, final IProgressMonitor monitor) throws TeamRepositoryException;
	public IOutgoingRemoteActivity relocate(
		final Collection localChanges, final IRemoteActivity remoteActivity, final UpdateDilemmaHandler dh, final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	public void discardChanges(final Collection localChanges, final UndoDilemmaHandler dh, final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	public void commitLocalChanges(final IOutgoingRemoteActivity activity, final Collection localChanges, final CommitDilemmaHandler dh, final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	public void autoCommitLocalChanges(final Collection localChanges, boolean verbose, final CommitDilemmaHandler dh, final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
		
	/**
	 * The two overloads differ only by the comment argument; both return the created outgoing
	 * activity.
	 */
	public IOutgoingRemoteActivity createActivityLocalChanges(
		Collection localChanges, String comment, boolean verbose, final CommitDilemmaHandler dh, final IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	public IOutgoingRemoteActivity createActivityLocalChanges(Collection localChanges, boolean verbose, CommitDilemmaHandler dh, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	public IWorkspaceConnection getTeamPlace(IActivitySource activitySource);
	public ITeamRepository localTeamRepository();
	public ITeamRepository remoteTeamRepository();
	
	/**
	 * deliver and discardChangeSets take raw activity Collections, so the compiler does not check
	 * element types.
	 */
	void deliver(Collection activities, DeliverDilemmaHandler dh, IProgressMonitor monitor) throws TeamRepositoryException, FileSystemException;
	void discardChangeSets(Collection activities, DiscardDilemmaHandler dh, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException;
	/**
	 * Returns an int in the style of a Comparator, so it can order remote activities.
	 */
	public int compare(IRemoteActivity activity1, IRemoteActivity activity2);
	public boolean isDisposed();
	public void dispose();

	public String getConflictType(IRemoteChangeSummary activitySummary, ILogicalChange logicalChange);
	public Collection<ILogicalChange> getMergeConflict(IRemoteChangeSummary activitySummary);
	public boolean isDefaultCollaboration();
	public IBaseline getLocalBaseline();
	public IBaseline getRemoteBaseline();
	
	/**
	 * Adds registration on top of IEventSource; pair each add with a remove so listeners are not
	 * left attached after use.
	 */
	public void addGenericListener(IListener listener);
	public void removeGenericListener(IListener listener);
	public boolean hasChanges();
	/**
	 * These getters expose the scm and filesystem report DTOs for conflicts, logical conflicts,
	 * change-history sync and the current patch.
	 */
	public IUpdateReport getConflictReport();
	public ILogicalConflictReport getLogicalConflictReport();
	public IChangeHistorySyncReport getChangeHistorySyncReport();
	public ICurrentPatch getCurrentPatch();
	
	public long getAcceptQueueSize();

}
