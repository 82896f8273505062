/*
 * Holds the synchronization state for one component between a local connection and a remote
 * connection, and carries out the user commands on it. The commands are check-in, creating a
 * change set, relocating and discarding changes, setting comments and refreshing. A context is
 * built by the static create method, which wires up a CompareToNode root, the activity sources and
 * a model mutator. init then hooks the event listeners, and dispose unhooks them. Each command
 * checks disposal, pairs acquire with release in a finally block, runs an operation from
 * IOperationFactory or the workspace connection, and then marks mutator nodes dirty so the next
 * refresh recomputes them. While a check-in runs, the checkins map holds its local changes so the
 * isCheckinIn queries can report activities, folders and changes as in progress. Listeners learn
 * of state changes through named events passed to queueEvent.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.internal.IRepositoryResolver;
import com.ibm.team.filesystem.client.internal.operations.UndoChangesOperation;
import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.filesystem.client.operations.CommitDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.DiscardDilemmaHandler;
import com.ibm.team.filesystem.client.operations.ICheckinOperation;
import com.ibm.team.filesystem.client.operations.IDiscardOperation;
import com.ibm.team.filesystem.client.operations.UndoDilemmaHandler;
import com.ibm.team.filesystem.client.operations.UpdateDilemmaHandler;
import com.ibm.team.filesystem.common.IChangeSummary;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.common.ILogicalConflict;
import com.ibm.team.filesystem.common.ILogicalConflictReport;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncInfo;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IFileSystemWorkItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IMultiComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ISuspendedActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.EventManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.MutatorListener;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.RepositoryListener;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IItemCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IModelMutator;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IQueryContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.ModelMutatorFactory;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IBaseline;
import com.ibm.team.scm.common.IChange;
import com.ibm.team.scm.common.IChangeSet;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.ICurrentPatch;
import com.ibm.team.scm.common.IFlowEntry;
import com.ibm.team.scm.common.IFlowNodeHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;
import com.ibm.team.scm.common.dto.IUpdateReport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.osgi.util.NLS;

/**
 * This implements all of the action operations.
 */
public class ComponentSyncContext extends EventSource implements IComponentSyncContext {

	/**
	 * The component with its local and remote connections; setCollaboration replaces it as a
	 * whole, and it is volatile so other threads see the new instance.
	 */
	public volatile ComponentSyncInfo info;
	/**
	 * The owning model; getEventManager and deliver delegate to it.
	 */
	final ComponentSyncModel componentSyncModel;
	/**
	 * The enclosing multi-component context; getWorkspaceSyncContext returns it only when it is
	 * also an IWorkspaceSyncContext.
	 */
	public IMultiComponentSyncContext parent;
	/**
	 * Built in create; it holds the activity sources, connections, baselines and conflict reports.
	 * Many methods dereference it without a null check, so they can only be called on a context
	 * made by create.
	 */
	public CompareToNode root;
	volatile LocalChangeSource localChangeSource;
	volatile UnresolvedSource unresolvedSource;
	/**
	 * Recomputes the model on refresh; commands call markDirty on it so that their effects are
	 * picked up.
	 */
	volatile IModelMutator mutator;
	volatile SuspendedActivitySource suspendedActivitySource;
	volatile EventManager eventManager;
	volatile RepositoryListener repositoryListener;
	volatile MutatorListener mutatorListener;
	/**
	 * Set by setInitialized and only read through isInitialized; it is separate from the init
	 * flag, which guards init().
	 */
	volatile boolean isInitialized;
	volatile boolean loggedIn;
	volatile boolean isDisposed;
	volatile boolean isRefreshing;
	volatile ITeamRepository localTeamRepository;
	volatile ITeamRepository remoteTeamRepository;
	/**
	 * Cleared by a successful refresh or refreshCompare; set only when they fail with
	 * ConnectionException or NotLoggedInException.
	 */
	volatile Throwable refreshLastError;
	/**
	 * Written only by a successful refreshCompare, never by refresh.
	 */
	volatile Date refreshLastTime;
	volatile boolean init;
	/**
	 * Maps a change set id, or a component id for auto check-ins, to a copy of the local changes
	 * being checked in. All access synchronizes on the map itself.
	 */
	HashMap<UUID, Collection<ILocalChange>> checkins = new HashMap<UUID, Collection<ILocalChange>>();

	/**
	 * Only create calls this. The manager must also be an EventSource, because it becomes the
	 * parent event source through the cast.
	 */
	private ComponentSyncContext(ComponentSyncModel	model, ILocalSynchronizationManager manager) {
		super((EventSource) manager);
		componentSyncModel = model;
	}

	/**
	 * A null connection also fails the instanceof test, so it throws IllegalArgumentException as
	 * well; several commands call this only as an assertion and ignore the result.
	 */
	public static IWorkspaceConnection checkWorkspaceConnection(IConnection connection) {
		if (!(connection instanceof IWorkspaceConnection))
			throw new IllegalArgumentException("Workspace only operation"); //$NON-NLS-1$
		return (IWorkspaceConnection) connection;
	}
	
	/**
	 * An empty selection always passes; otherwise every element must resolve to exactly one
	 * context, and that context must be this very instance (identity comparison).
	 */
	void checkContext(Collection selection) {
		if (selection.isEmpty())
			return;
		Set contexts = ComponentSyncUtil.getContexts(selection);
		if (contexts.size() != 1 || contexts.iterator().next() != this)
			throw new IllegalArgumentException("Selection does not exclusively belong to this context"); //$NON-NLS-1$
	}

	/**
	 * Type 0 means there is no root; isCurrent returns false for it and getDescription falls back
	 * to the outgoing source name.
	 */
	public int getType() {
		return root != null ? root.componentFlowType : 0; 
	}

	public IComponent getComponent() {
		return info != null ? info.getComponent() : null;
	}
	
	/**
	 * Types 1, 2, 3 and 6 count as local and types 2, 4 and 5 count as remote, so type 2 is both;
	 * checkNonPrivate rejects type 1.
	 */
	public boolean isLocal() {
		switch (getType()) {
			case 1:
			case 2:
			case 3:
			case 6:
				return true;
		}
		
		return false;
	}

	public boolean isRemote() {
		switch (getType()) {
			case 2:
			case 4:
			case 5:
				return true;
		}
		return false;
	}

	public ComponentSyncInfo getComponentSyncInfo() {
		return info;
	}

	public IComponentSyncModel getComponentSyncModel() {
		return componentSyncModel;
	}

	public boolean isInitialized() {return isInitialized;}

	public boolean getLoggedIn() {
		return loggedIn;
	}

	/**
	 * Copies root.activitySources while holding that list's lock, so the caller gets a snapshot it
	 * can iterate freely. The suspended source is added only when the local connection is a
	 * workspace connection.
	 */
	public List getActivitySources() {
		if (root == null) {
			return Collections.EMPTY_LIST;		
		}
		
		List list = new ArrayList();
		synchronized (root.activitySources) {
			list.addAll(root.activitySources);
		}

		if (info.getLocal() instanceof IWorkspaceConnection) {
			list.add(suspendedActivitySource);
		}
		
		return list;
	}

	public IIncomingActivitySource getIncomingActivitySource() {
		return root != null ? root.toWorkspaceNode : null;
	}

	public IOutgoingActivitySource getOutgoingActivitySource() {
		return root != null ? root.fromWorkspaceNode : null;
	}

	public ISuspendedActivitySource getSuspendedActivitySource() {
		return suspendedActivitySource;
	}

	/**
	 * Requires root; unlike getIncomingActivitySource it does not check root for null.
	 */
	public ConnectionFacade getIncomingConnection() {
		return root.getIncomingConnectionDescriptor();
	}

	public IConnection getOutgoingConnection() {
		return root.getOutgoingConnection();
	}

	/**
	 * Returns null when no connection is cached or the cached one is not a workspace connection.
	 */
	public IWorkspaceConnection getIncomingTeamPlace() {
		ConnectionFacade desc = root.getIncomingConnectionDescriptor();
		IConnection connection = desc.getCachedConnection();
		return connection instanceof IWorkspaceConnection ? (IWorkspaceConnection) connection : null;
	}

	public IWorkspaceConnection getOutgoingTeamPlace() {
		return root.getOutgoingConnection() instanceof IWorkspaceConnection ? (IWorkspaceConnection)root.getOutgoingConnection() : null;
	}

	public IWorkspaceSyncContext getWorkspaceSyncContext() {
		return parent instanceof IWorkspaceSyncContext ? (IWorkspaceSyncContext)parent : null;
	}

	public IMultiComponentSyncContext getParentContext() {
		return parent;
	}

	public ILocalChangeSource getLocalChangeSource() {
		return localChangeSource;
	}

	public IUnresolvedSource getUnresolvedSource() {
		return unresolvedSource;
	}

	/**
	 * An activity with no change set counts as inactive.
	 */
	public boolean isActive(IRemoteActivity activity) {
		IChangeSet changeSet = activity.getChangeSet();
		return changeSet != null ? changeSet.isActive() : false;
	}

	/**
	 * Only outgoing activities can be in check-in. An explicit commit registers under the change
	 * set id, and an auto check-in registers under the component id. So every outgoing activity of
	 * a component reports true while an auto check-in for that component runs.
	 */
	public boolean isCheckinIn(final IRemoteActivity activity) {
		if (!(activity instanceof IOutgoingRemoteActivity))
			return false;
		
		// Relies on every outgoing activity here being a ChangeSetNode; any other implementation
		// fails the cast.
		UUID changeSetId = ((ChangeSetNode)activity).handle.getItemId();
		UUID componentId = null;
		IActivitySource src = activity.getActivitySource();
		if (src != null) {
			IComponentSyncContext sourceContext = src.getModel();
			if (sourceContext != null) {
				IComponentHandle component = sourceContext.getComponent();
				if (component != null)
					componentId = component.getItemId();
			}
		}

		// Both lookups happen under one lock, so an entry cannot disappear between the change set
		// check and the component check.
		synchronized (checkins) {
			if (checkins.containsKey(changeSetId))
				return true;

			if (componentId != null)
				return checkins.containsKey(componentId);
		}

		return false;
	}
	
	/**
	 * Narrower than the activity form: it is true only when a registered local change targets an
	 * item that this folder's changes touch. For example, if the folder holds changes to items A
	 * and B and a check-in of a change to B is running, the result is true; if the check-in only
	 * touches C, it is false.
	 */
	public boolean isCheckinIn(IActivityFolder folder) {
		if (!(folder instanceof IOutgoingActivityFolder))
			return false;
		
		IRemoteActivity activity = folder.getActivity();
		List<IRemoteChangeSummary>changes = activity.getChanges(folder);
		UUID changeSetId = ((ChangeSetNode)activity).handle.getItemId();
		IComponentHandle component = null;
		IActivitySource src = activity.getActivitySource();
		if (src != null) {
			IComponentSyncContext sourceContext = src.getModel();
			if (sourceContext != null) {
				component = sourceContext.getComponent();
			}
		}
		Collection<ILocalChange> localChanges = null;
		synchronized (checkins) {
			localChanges = checkins.get(changeSetId);

			// The component entry is consulted only when the change set has no entry of its own.
			if (localChanges == null && component != null)
				localChanges = checkins.get(component.getItemId());
		}
		
		if (localChanges != null) {
			for (IRemoteChangeSummary change : changes) {
				IVersionableHandle handle = ((ChangeSummaryNode)change).handle;
				for (ILocalChange local: localChanges) {
					IVersionableHandle target = local.getTarget();
					if (target != null && target.sameItemId(handle)) {
						return true;
					} 
				}
			}
		}
		return false;
	}

	/**
	 * Same lookup as the folder form, but it tests a single changed item against the registered
	 * local changes.
	 */
	public boolean isCheckinIn(IRemoteChangeSummary change) {
		if (!(change instanceof IOutgoingRemoteChangeSummary))
			return false;

		UUID changeSetId = ((ChangeSetNode)change.getActivity()).handle.getItemId();
		UUID componentId = null;
		IActivitySource src = change.getActivity().getActivitySource();
		if (src != null) {
			IComponentSyncContext sourceContext = src.getModel();
			if (sourceContext != null) {
				IComponentHandle component = sourceContext.getComponent();
				if (component != null)
					componentId = component.getItemId();
			}
		}
		// Relies on the summary being a ChangeSummaryNode, whose handle is the changed
		// versionable.
		IVersionableHandle handle = ((ChangeSummaryNode)change).handle;
		Collection<ILocalChange> changes;
		synchronized (checkins) {
			changes = checkins.get(changeSetId);
			if (changes == null && componentId != null)
				changes = checkins.get(componentId);
		}

		if (changes != null) {
			for (ILocalChange local: changes) {
				IVersionableHandle target = local.getTarget();
				if (target != null && target.sameItemId(handle)) {
					return true;
				}
			}
		}

		return false;
	}

	public String getSummary(IRemoteActivity activity) {
		return getLabel(activity);
	}

	/**
	 * Uses the change set comment. When there is no change set or the comment is the empty string,
	 * it uses the summary of the first work item instead. For example, a change set with an empty
	 * comment and work items [W1, W2] is labelled with W1's summary; if there are no work items,
	 * the empty comment itself is returned.
	 */
	public static String getLabel(IRemoteActivity activity) {
		IChangeSet changeSet = activity.getChangeSet();
		String label = changeSet != null ? changeSet.getComment() : ""; //$NON-NLS-1$
		if ("".equals(label)) { //$NON-NLS-1$
			List workItems = activity.getWorkItems();
			if (workItems.size() > 0) {
				IFileSystemWorkItem workItem = (IFileSystemWorkItem) workItems.get(0);
				return workItem.getSummary();
			}
		}
		return label;
	}

	/**
	 * Asks the workspace connection that matches the activity's source for the component's current
	 * change set, and compares item ids. getTeamPlace throws if that connection is not a workspace
	 * connection.
	 */
	public boolean isCurrent(IRemoteActivity activity) {
		if (getType() == 0)
			return false;

		ChangeSetNode node = (ChangeSetNode) activity;
		IWorkspaceConnection wc = getTeamPlace(activity.getActivitySource());
		IChangeSetHandle changeSet = wc.getCurrentChangeSet(getComponent());
		if (changeSet != null)
			return changeSet.sameItemId(node.handle);
		return false;
	}

	/*
	 * Commands
	 */

	public void commitLocalChanges(IOutgoingRemoteActivity activity, Collection localChanges, CommitDilemmaHandler commitProblemHandler, IProgressMonitor progress) throws FileSystemException, TeamRepositoryException {
		// The disposal check runs before the lock is taken, so a dispose that happens concurrently
		// can still slip in until the lock is acquired.
		checkDisposed();
		// Ten ticks in total: one for requesting the check-in and nine for running it.
		SubMonitor monitor = SubMonitor.convert(progress, 10);
		try {
			acquire();
			checkWorkspaceConnection(root.getOutgoingConnection());
			ChangeSetNode node = (ChangeSetNode) activity;
			// The target node is marked dirty before the check-in, so the next refresh recomputes
			// it even if the operation fails partway through.
			mutator.markDirty(node);
			// The expanded collection feeds both the array being checked in and the checkins
			// entry, so the in-progress queries see the counterparts too.
			localChanges = ModelUtil.addCounterParts(localChanges);
			
			ILocalChange[] toCommit = (ILocalChange[]) localChanges.toArray(new ILocalChange[localChanges.size()]);
			try {
				// Registering under the change set id makes isCheckinIn report this activity while
				// it runs; the finally block removes the entry even when the check-in throws.
				NewCheckInOperationStart(node.handle.getItemId(), localChanges);
				ICheckinOperation ncio = IOperationFactory.instance.getCheckinOperation(commitProblemHandler, IRepositoryResolver.EXISTING_SHARED);
				ncio.requestCheckin(toCommit, node.handle, null, monitor.newChild(1));
				ncio.run(monitor.newChild(9));
				// A successful explicit commit clears any earlier auto check-in error and re-arms
				// auto check-in.
				localChangeSource.setAutoCheckinLastError(null);
				localChangeSource.setAutoCheckinArmed(true);
			} finally {
				NewCheckInOperationEnd(node.handle.getItemId(), localChanges);
			}
		} finally {
			release();
		}
	}

	/**
	 * Treats the call as a user request, so errors are thrown and auto check-in is re-armed on
	 * success.
	 */
	public void autoCommitLocalChanges(Collection localChanges, boolean close, CommitDilemmaHandler problemHandler, IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		autoCommitLocalChanges(localChanges, close, true, problemHandler, monitor);
	}
	
	/**
	 * Handles both explicit and background check-ins without a target change set; the userRequest
	 * flag decides whether errors are thrown or only recorded. The change sets that were committed
	 * are optionally closed afterwards.
	 */
	public void autoCommitLocalChanges(Collection localChanges, boolean close, boolean userRequest, CommitDilemmaHandler problemHandler, IProgressMonitor progress)
			throws FileSystemException, TeamRepositoryException {
		checkDisposed();
		SubMonitor monitor = SubMonitor.convert(progress);
		try {
			acquire();
			// Total work is ten ticks per change, plus ten if closing, plus three. For example,
			// four changes with close set give 40 + 10 + 3 = 53 ticks, of which 2 go to the
			// request, 40 to the run and 10 to the close.
			int closeChangeSetsTicks = close ? 10 : 0;
			monitor.beginTask(Messages.ComponentSyncContext_5, localChanges.size() * 10 + closeChangeSetsTicks + 3);
			// A background call does nothing while auto check-in is disarmed, which happens after
			// an earlier failure. This return comes before any checkins entry is made, and the
			// outer finally still releases the lock.
			if (!userRequest) {
				if (!getLocalChangeSource().isAutoCheckinArmed())
					return;
			}

			IWorkspaceConnection teamPlace = info.getLocalWorkspaceConnection();

			// Registered under the component id because there is no target change set yet; the
			// isCheckinIn queries fall back to this key.
			NewCheckInOperationStart(getComponent().getItemId(), localChanges);
			try {
				ICheckinOperation commitOp = IOperationFactory.instance.getCheckinOperation(problemHandler,
						IRepositoryResolver.EXISTING_SHARED);
				// Passes no target change set and an empty comment.
				commitOp.requestCheckin((ILocalChange[]) localChanges.toArray(new ILocalChange[localChanges.size()]), null,
						"", monitor.newChild(2)); //$NON-NLS-1$ 
				commitOp.run(new SubProgressMonitor(monitor, localChanges.size() * 10));
				// Marks dirty every committed change set that already has an outgoing node; change
				// sets not yet in the model are skipped and only appear after a refresh.
				for (Iterator iterator = commitOp.getCommittedChangeSets().iterator(); iterator.hasNext();) {
					IChangeSetHandle changeSet = (IChangeSetHandle) iterator.next();
					ChangeSetNode node = findOutgoingActivity(changeSet);
					if (node != null)
						mutator.markDirty(node);
				}
				// Closes exactly the change sets that this operation reported as committed.
				if (close) {
					teamPlace.closeChangeSets(commitOp.getCommittedChangeSets(), new SubProgressMonitor(monitor, closeChangeSetsTicks));
				}
				// Only an explicit request re-arms auto check-in and notifies AutoCommitManager; a
				// background success leaves the armed state as it was.
				if (userRequest) {
					localChangeSource.setAutoCheckinLastError(null);
					localChangeSource.setAutoCheckinArmed(true);
					AutoCommitManager.getInstance().userCommitted();
				}
			} catch (FileSystemException e) {
				if (hasCancelledChanges(localChanges) && !userRequest)
					return;
				localChangeSource.setAutoCheckinLastError(e);
				localChangeSource.setAutoCheckinArmed(false);
				if (userRequest)
					throw e;
			} catch (TeamRepositoryException e) {
				localChangeSource.setAutoCheckinLastError(e);
				localChangeSource.setAutoCheckinArmed(false);
				if (userRequest)
					throw e;
			} catch (RuntimeException e) {
				localChangeSource.setAutoCheckinLastError(e);
				localChangeSource.setAutoCheckinArmed(false);
				throw e;
			} finally {
				NewCheckInOperationEnd(getComponent().getItemId(), localChanges);				
                queueEvent(new Event(this, "autoSaveCompleted")); //$NON-NLS-1$
			}
		} finally {
			release();
			monitor.done();
		}
	}

	/**
	 * True as soon as any local change reports that it was canceled.
	 */
	private boolean hasCancelledChanges(Collection localChanges) {
		for (Object lc : localChanges) {
			if (((ILocalChange)lc).isCanceled())
				return true;
		}
		return false;
	}
	
	/**
	 * Linear scan of the outgoing activities by item id; it needs a non-null outgoing source,
	 * which in turn needs root.
	 */
	ChangeSetNode findOutgoingActivity(IChangeSetHandle changeSet) {
		List activities = getOutgoingActivitySource().getActivities();
		for (Iterator iActivities = activities.iterator(); iActivities.hasNext();) {
			ChangeSetNode node = (ChangeSetNode) iActivities.next();
			if (changeSet.sameItemId(node.handle))
				return node;
		}
		return null;
	}

	/**
	 * Finds the first active outgoing change set that already holds a change to the local change's
	 * target item. It returns null for a null change, for a missing outgoing source, or when there
	 * is no match.
	 */
	IChangeSetHandle findActiveLocalChangeSet(ILocalChange localChange) {
		if (localChange == null)
			return null;
		
		IOutgoingActivitySource source = getOutgoingActivitySource();
		if (source == null)
			return null;
		
		IVersionableHandle sharedItem = localChange.getTarget();
		List<IRemoteActivity> activities = source.getActivities();
		for (IRemoteActivity activity : activities) {
			if (!isActive(activity))
				continue;
			
			IChangeSet changeSet = activity.getChangeSet();
			if (changeSet == null)
				break;
			
			List changes = changeSet.changes();
			for (Iterator changesIter = changes.iterator(); changesIter.hasNext();) {
				IChange change = (IChange) changesIter.next();
				IVersionableHandle item = change.item();
				// A local change without a target never matches anything.
				if (sharedItem != null && sharedItem.sameItemId(item))
					return changeSet;
			}
		}
		return null;
	}
	
	/**
	 * Creates the change set with an empty comment.
	 */
	public IOutgoingRemoteActivity createActivityLocalChanges(Collection localChanges, boolean setCurrent, CommitDilemmaHandler problemHandler, IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		return createActivityLocalChanges(localChanges, "", setCurrent, problemHandler, monitor); //$NON-NLS-1$
	}
	
	/**
	 * Always creates a new change set first, and checks the changes into it only when there are
	 * any. An empty collection therefore yields an empty change set. Work splits into 30 ticks for
	 * creation, 2 for the request and 38 for the run, out of 100.
	 */
	public IOutgoingRemoteActivity createActivityLocalChanges(Collection localChanges, String comment, boolean setCurrent, CommitDilemmaHandler problemHandler, IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {

		checkDisposed();
		monitor = ModelUtil.monitorFor(monitor);
		try {
			acquire();
			monitor.beginTask(Messages.ComponentSyncContext_6, 100);
			
			IWorkspaceConnection wc = checkWorkspaceConnection(root.getOutgoingConnection());
			IComponent component = getComponent();
			localChanges = ModelUtil.addCounterParts(localChanges);
			// setup the local changes to be checked in
			ILocalChange[] toCommit = new ILocalChange[localChanges.size()];
			toCommit = (ILocalChange[]) localChanges.toArray(toCommit);
			IChangeSetHandle changeSet = null;
			// setCurrent is passed straight to the workspace connection's createChangeSet.
			changeSet = wc.createChangeSet(component, comment, setCurrent, new SubProgressMonitor(monitor, 30));
			if (toCommit.length != 0) {
				ICheckinOperation ncio = IOperationFactory.instance.getCheckinOperation(problemHandler, IRepositoryResolver.EXISTING_SHARED);
				ncio.requestCheckin(toCommit, changeSet, null, new SubProgressMonitor(monitor, 2));
				ncio.run(new SubProgressMonitor(monitor, 38));
				localChangeSource.setAutoCheckinLastError(null);
				localChangeSource.setAutoCheckinArmed(true);
			}
			// The new node is added to root directly, so callers can use it before any refresh;
			// the progress event tells listeners to redraw.
			OutgoingChangeSetNode node = root.addActivity(changeSet);
            queueEvent(new Event(this, "refreshedRemoteProgress")); //$NON-NLS-1$
			return node;
		} finally {
			release();
			monitor.done();
		}
	}
	

	/**
	 * Outgoing and suspended sources use the local connection. Incoming sources use the cached
	 * remote connection, or the local one when nothing is cached. Any other source leaves the
	 * connection null, which checkWorkspaceConnection rejects with IllegalArgumentException.
	 */
	public IWorkspaceConnection getTeamPlace(IActivitySource source) {
		IConnection connection = null;
		if (source instanceof IOutgoingActivitySource || source instanceof ISuspendedActivitySource) {
			connection = root.getOutgoingConnection();
		} else if (source instanceof IIncomingActivitySource) {			
			IConnection remote = root.getIncomingConnectionDescriptor().getCachedConnection();
			if (remote == null)
				connection = root.getOutgoingConnection();
			else
				connection = remote;
		}
		return checkWorkspaceConnection(connection);
	}

	/*
	 * Also allowed on incoming change sets, using the repository of the incoming team place.
	 */
	public void setComment(IRemoteActivity activity, String reason, IProgressMonitor monitor) throws TeamRepositoryException {
		// The node is marked dirty before the server call, so the new comment appears on the next
		// refresh.
		checkDisposed();
		monitor = ModelUtil.monitorFor(monitor);
		try {
			acquire();
			ChangeSetNode node = (ChangeSetNode) activity;
			mutator.markDirty(node);
			
			// Incoming change sets live in the incoming team place's repository
			ITeamRepository repo = localTeamRepository;
			if (activity instanceof IIncomingRemoteActivity) {
				repo = getTeamPlace(activity.getActivitySource()).teamRepository();
			}
			SCMPlatform.getWorkspaceManager(repo).setComment(activity.getChangeSetHandle(), reason, monitor);
		} finally {
			release();
		}
	}
	
	public IModelMutator getModelMutator() {
		return mutator;
	}

	/**
	 * A null activity means: create a new change set in the local workspace and add it to root as
	 * the target. A target that is not outgoing returns unchanged with nothing moved, and the
	 * finally block still releases the lock.
	 */
	public IOutgoingRemoteActivity relocate(Collection summaries, IRemoteActivity activity, UpdateDilemmaHandler problemHandler, IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		IOutgoingRemoteActivity returnActivity = (IOutgoingRemoteActivity) activity;
		checkDisposed();
		monitor = ModelUtil.monitorFor(monitor);
		try {
			acquire();
			monitor.beginTask(Messages.ComponentSyncContext_8, 100);
			IWorkspaceConnection wc = checkWorkspaceConnection(root.getOutgoingConnection());
			IChangeSetHandle activeChangeSet = null;
			if (activity == null) {
				activeChangeSet = wc.createChangeSet(getComponent(), new SubProgressMonitor(monitor, 15));
				returnActivity = root.addActivity(activeChangeSet);
			} else {
				IActivitySource targetSource = activity.getActivitySource();
				if (!(targetSource instanceof IOutgoingActivitySource)) {
					return returnActivity;
				}
				activeChangeSet = ((ChangeSetNode)activity).handle;
				monitor.worked(15);
			}
			// Item ids already scheduled; only the first summary for a given item is moved. For
			// example, if summaries for item X come from change sets C1 and then C2, only the move
			// from C1 is requested.
			HashSet relocations = new HashSet();
			// sources, targets and items are parallel lists, aligned by index, as relocateChanges
			// expects.
			List<IChangeSetHandle> sources = new ArrayList<IChangeSetHandle>();
			List<IChangeSetHandle> targets = new ArrayList<IChangeSetHandle>();
			List<IVersionableHandle> items = new ArrayList<IVersionableHandle>();
			
			// Collect together all the relocations to perform
			for (Iterator iter = summaries.iterator(); iter.hasNext();) {
				IRemoteChangeSummary summary = (IRemoteChangeSummary) iter.next();
				IRemoteActivity source = summary.getActivity();
				// Summaries that belong to other component contexts are skipped instead of
				// rejected.
				if (source.getActivitySource().getModel() != this) {
					// Skip changes that belong to another context
					continue;
				}
				ChangeSetNode changeSetNode = (ChangeSetNode)summary.getActivity();
				IChangeSetHandle sourceChangeSet = changeSetNode.handle;
	
				// Detect duplicates
				IChangeSummary changeSummary = summary.getChangeSummary();
				if (relocations.add(changeSummary.item().getItemId())) {
					targets.add(activeChangeSet);
					sources.add(sourceChangeSet);
					items.add(changeSummary.item());
				}
			}
			
			// Perform relocations
			wc.relocateChanges(targets, items, sources, new SubProgressMonitor(monitor, 40));
			// The whole model is marked dirty because both source and target change sets change.
			mutator.markDirty();
			monitor.worked(5);
			return returnActivity;
		} finally {
			release();
			monitor.done();
		}
	}

	/**
	 * Groups the changes to undo by their change set and undoes all groups in one
	 * UndoChangesOperation using all 1000 ticks. The model is marked dirty only after the run
	 * succeeds.
	 */
	public void discardChanges(Collection summaries, UndoDilemmaHandler problemHandler, IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		checkDisposed();
		monitor = ModelUtil.monitorFor(monitor);
		try {
			acquire();
			monitor.beginTask(Messages.ComponentSyncContext_9, 1000);
			IWorkspaceConnection wc = checkWorkspaceConnection(root.getOutgoingConnection());
			Hashtable<IChangeSetHandle, List<IChange>> changeSetToSummaries = new Hashtable<IChangeSetHandle, List<IChange>>();
			for (Iterator iter = summaries.iterator(); iter.hasNext();) {
				IRemoteChangeSummary summary = (IRemoteChangeSummary) iter.next();
				ChangeSetNode changeSetNode = (ChangeSetNode)summary.getActivity();
				IChangeSetHandle activeChangeSet = changeSetNode.handle;
				// The handle serves as the map key, so summaries whose handles compare equal share
				// one list.
				List<IChange> summariesToUndo = changeSetToSummaries.get(activeChangeSet);
				if (summariesToUndo == null) {
					summariesToUndo = new ArrayList<IChange>();
					changeSetToSummaries.put(activeChangeSet, summariesToUndo);
				}
				// A summary without a change still gets an entry for its change set, so an empty
				// list can be passed to the undo operation.
				IChange change = summary.getChange();
				if (change != null)
					summariesToUndo.add(change);
			}

			UndoChangesOperation undoOp = new UndoChangesOperation(wc, problemHandler);
			for (Iterator i = changeSetToSummaries.entrySet().iterator(); i.hasNext();) {
				Map.Entry<IChangeSetHandle, List<IChange>> entry = (Map.Entry<IChangeSetHandle, List<IChange>>) i.next();
				IChangeSetHandle activeChangeSet = entry.getKey();
				List<IChange> changesToUndo = entry.getValue();
				undoOp.addChangesToUndo(activeChangeSet, changesToUndo);
			}
			undoOp.run(new SubProgressMonitor(monitor, 1000));
			mutator.markDirty();
		} finally {
			release();
			monitor.done();
		}
	}
	
	/*
	 * Accessors for the listeners
	 */
	
	public ITeamRepository localTeamRepository() {
		return localTeamRepository;
	}

	public ITeamRepository remoteTeamRepository() {
		return remoteTeamRepository;
	}

	/*
	 * Support (non-model)
	 */

	public String getDescription() {
		if (getType() != 0)
			return getComponent().getName();
		else
			return getOutgoingActivitySource().getName();
	}

	/**
	 * Builds the trace text, for example "(context Comp local-remote type 2 repo:
	 * uri,user,state,timeout)". The connection names are added only when present, and the
	 * repository part only when a local repository is set.
	 */
	private String getLogDescription() {
		String description = "(context "; //$NON-NLS-1$

		if (getType() != 0) {

			description = new StringBuilder(String.valueOf(description))
							.append(getComponent().getName())
							.append(" ").toString(); //$NON-NLS-1$
			if (info.getLocal() != null) {
				description = new StringBuilder(String.valueOf(description))
									.append(info.getLocal().getName())
									.append("-").toString(); //$NON-NLS-1$
			}
			if (info.getRemote() != null) {
				description = new StringBuilder(String.valueOf(description))
									.append(info.getRemote().getName())
									.append(" ").toString(); //$NON-NLS-1$
			}
		}

		description = new StringBuilder(String.valueOf(description))
						.append("type ") //$NON-NLS-1$
						.append(getType())
						.toString();

		ITeamRepository repo = localTeamRepository();
		if (repo != null) {
			description = new StringBuilder(String.valueOf(description))
										.append(" repo: ") //$NON-NLS-1$
										.append(repo.getRepositoryURI())
										.append(",").append(repo.getUserId()) //$NON-NLS-1$
										.append(",").append(repo.getState()) //$NON-NLS-1$
										.append(",").append(repo.getConnectionTimeout() ) //$NON-NLS-1$
										.toString();
		}
		return new StringBuilder(String.valueOf(description))
										.append(")") //$NON-NLS-1$
										.toString();
	}

	/**
	 * Signals refreshedRemoteStarted before taking the lock. A logged-out or disposed context
	 * returns early without a completed event, but the finally block still clears isRefreshing. A
	 * full refresh marks the whole model dirty first.
	 */
	public void refresh(boolean full, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		long traceBegin = 0;
		if (ModelUtil.TRACE_REFRESH)
			traceBegin = ModelUtil.logBegin(new StringBuilder("ComponentSyncContext.refresh full ").append(full).append(" ").append(getLogDescription()).toString()); //$NON-NLS-1$ //$NON-NLS-2$
		monitor = ModelUtil.monitorFor(monitor);
		monitor.beginTask(full ? NLS.bind(Messages.ComponentSyncContext_4, getDescription()) : NLS.bind(
				Messages.ComponentSyncContext_3, getDescription()), 100);
        isRefreshing = true;
		queueEvent(new Event(this, "refreshedRemoteStarted")); //$NON-NLS-1$
		try {
			acquire();
			if (!getLoggedIn() || isDisposed())
				return;
			if (full)
				mutator.markDirty();
			mutator.refresh(new SubProgressMonitor(monitor, 100));
			// Cleared before refreshedRemoteCompleted is queued, so listeners that react to the
			// event already see isRefreshing as false.
			isRefreshing = false;
            refreshLastError = null;
            queueEvent(new Event(this, "refreshedRemoteCompleted")); //$NON-NLS-1$
        } catch (ConnectionException e) {
            refreshLastError = e;
            queueEvent(new Event(this, "refreshedRemoteConnectionError")); //$NON-NLS-1$
            throw e;
        } catch (NotLoggedInException e) {
            refreshLastError = e;
            queueEvent(new Event(this, "refreshedRemoteConnectionError")); //$NON-NLS-1$
            throw e;
        } finally {
            isRefreshing = false;
			release();
			monitor.done();
			if (ModelUtil.TRACE_REFRESH)
				ModelUtil.logEnd("ComponentSyncContext.refresh", traceBegin); //$NON-NLS-1$
		}
	}

	public boolean isRefreshing() {
		return isRefreshing;
	}
	
	/**
	 * Returns the owning model's event manager, not this context's own eventManager field.
	 */
	public EventManager getEventManager() {
		return componentSyncModel.eventManager;
	}

	public void refreshCompare(IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		refreshCompare(false, monitor);
	}
	
	/**
	 * Marks only root dirty, so it recomputes the comparison without forcing a full rebuild. It
	 * passes the monitor straight to the mutator instead of a sub-monitor. notifyAccept adds a
	 * refreshedRemoteAcceptCompleted event before the completed event.
	 */
	public void refreshCompare(boolean notifyAccept, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		long traceBegin = 0;

		if (ModelUtil.TRACE_REFRESH)
			traceBegin = ModelUtil.logBegin("ComponentSyncContext.refreshCompare " + getLogDescription()); //$NON-NLS-1$

		monitor = ModelUtil.monitorFor(monitor);

		monitor.beginTask(NLS.bind(Messages.ComponentSyncContext_2, getDescription()), 100);

		isRefreshing = true;

		queueEvent(new Event(this, "refreshedRemoteStarted")); //$NON-NLS-1$

		try {
			acquire();
			if (!getLoggedIn() || isDisposed)
				return;
			mutator.markDirty(root);
			mutator.refresh(monitor);
			isRefreshing = false;
			if (notifyAccept) {
				queueEvent(new Event(this, "refreshedRemoteAcceptCompleted")); //$NON-NLS-1$
			}
			queueEvent(new Event(this, "refreshedRemoteCompleted")); //$NON-NLS-1$
			// Only this method records refreshLastTime, and only when it succeeds.
			refreshLastError = null;
			refreshLastTime = new Date();
		} catch (ConnectionException e) {
			refreshLastError = e;
			queueEvent(new Event(this, "refreshedRemoteConnectionError")); //$NON-NLS-1$
			throw e;
		} catch (NotLoggedInException e) {
			refreshLastError = e;
			queueEvent(new Event(this, "refreshedRemoteConnectionError")); //$NON-NLS-1$
			throw e;
		} finally {
			isRefreshing = false;
			release();
			monitor.done();
			if (ModelUtil.TRACE_REFRESH)
				ModelUtil.logEnd("ComponentSyncContext.refreshCompare", traceBegin); //$NON-NLS-1$
		}
	}

	public Throwable getRefreshLastError() {
		return refreshLastError;
	}

	public Date getRefreshLastTime() {
		return refreshLastTime;
	}

	/**
	 * The selection must belong to this context alone and may contain only outgoing activities;
	 * any element in the second filter bucket throws IllegalArgumentException before anything is
	 * discarded.
	 */
	public void discardChangeSets(Collection selection, DiscardDilemmaHandler problemHandler, IProgressMonitor monitor)
			throws FileSystemException, TeamRepositoryException {
		checkDisposed();
		monitor = ModelUtil.monitorFor(monitor);
		try {
			acquire();
			monitor.beginTask(Messages.ComponentSyncContext_34, 100);
			IWorkspaceConnection wcFrom = checkWorkspaceConnection(root.getOutgoingConnection());
			checkContext(selection);
			Set[] result = ComponentSyncUtil.filter(selection, new Class[] { IOutgoingRemoteActivity.class, Object.class });
			if (!result[1].isEmpty()) {
				throw new IllegalArgumentException("Outgoing activities expected");
			}
			int ticks = result[0].size() > 0 && result[1].size() > 0 ? 50 : 100;
			// Discards the change sets behind the selected outgoing activities through a discard
			// operation built with the given dilemma handler.
			if (!result[0].isEmpty()) {
				IDiscardOperation op = IOperationFactory.instance.getDiscardOperation(problemHandler);
				op.discard(wcFrom, ComponentSyncUtil.getChangeSetHandles(result[0]));
				op.run(new SubProgressMonitor(monitor, ticks));
			}
			if (!result[1].isEmpty()) {
				IDiscardOperation op = IOperationFactory.instance.getDiscardOperation(problemHandler);
				op.discard(wcFrom, ComponentSyncUtil.getChangeSetHandles(result[1]));
				op.run(new SubProgressMonitor(monitor, ticks));
			}
		} finally {
			release();
			monitor.done();
		}
	}
	
	/**
	 * Orders activities by descending position in referenceHandles, so the handle listed last
	 * comes first. For example, references [A, B, C] get positions 0, 1 and 2, and the activities
	 * come out as C, B, A. Activities missing from the references compare equal to each other and
	 * go after all matched ones; Collections.sort is stable, so they keep their relative order.
	 */
	public static void sort(List activities, final List referenceHandles) {
		if (activities.isEmpty())
			return;
		// Sizes the map for the 0.75 load factor so that filling it does not rehash.
		final Map referenceMap = new HashMap((int) (referenceHandles.size() / 0.75));
		int index = 0;
		for (Iterator i = referenceHandles.iterator(); i.hasNext();) {
			IChangeSetHandle cs = (IChangeSetHandle) i.next();
			// If a handle appears twice, its later position wins.
			referenceMap.put(cs.getItemId(), index++);
		}
		
		Collections.sort(activities, new Comparator() {
			public int compare(Object first, Object second) {
				ChangeSetNode node1 = (ChangeSetNode) first;
				ChangeSetNode node2 = (ChangeSetNode) second;
				Integer pos1 = (Integer) referenceMap.get(node1.handle.getItemId());
				Integer pos2 = (Integer) referenceMap.get(node2.handle.getItemId());
				if (pos1 == null)
					if (pos2 == null)
						return 0;
					else
						return 1;
				else if (pos2 == null)
					return -1;
				return -pos1.compareTo(pos2);
			}
		});
	}

	/**
	 * Brings the node list in line with the new handle list by item id. For example, with existing
	 * nodes {A, B} and new handles [B, C], the node for A is removed and reported through
	 * setRemoved, a node for C is created and reported through setAdded, and the node for B is
	 * kept as it is. Afterwards the list is sorted by the new handle order and renumbered.
	 */
	public static void update(List<ChangeSetNode> updateChangeSets, List<IChangeSetHandle> newChangeSets,
			IConnection teamPlace, IActivitySource activitySource, IQueryContext context) {

		Map<UUID, ChangeSetNode> oldChangeSetsRemoved = new HashMap<UUID, ChangeSetNode>();
		Map<UUID, IChangeSetHandle> newChangeSetsCreated = new HashMap<UUID, IChangeSetHandle>();
		for (IChangeSetHandle changeSet: newChangeSets)
			newChangeSetsCreated.put(changeSet.getItemId(), changeSet);
		for (ChangeSetNode changeSetNode : updateChangeSets)
			oldChangeSetsRemoved.put(changeSetNode.handle.getItemId(), changeSetNode);
		for (IChangeSetHandle changeSet : newChangeSets) {
			oldChangeSetsRemoved.remove(changeSet.getItemId());
		}
		for (ChangeSetNode changeSetNode : updateChangeSets) {
			newChangeSetsCreated.remove(changeSetNode.handle.getItemId());
		}
		if (!oldChangeSetsRemoved.isEmpty()) {
			ArrayList<ChangeSetNode> removed = new ArrayList<ChangeSetNode>(oldChangeSetsRemoved.values());
			updateChangeSets.removeAll(removed);
			context.setRemoved(removed);
		}
		if (!newChangeSetsCreated.isEmpty()) {
			List<ChangeSetNode> added = new ArrayList<ChangeSetNode>();
			for (IChangeSetHandle newChangeSetHandle: newChangeSetsCreated.values()) {
				ChangeSetNode newChangeSetNode = null;
				// The node class follows the kind of activity source. An unexpected source is
				// logged and gets no node, so that handle is simply missing from the list.
				if (activitySource instanceof IOutgoingActivitySource) {
					newChangeSetNode = new OutgoingChangeSetNode(teamPlace, newChangeSetHandle,
							(IOutgoingActivitySource) activitySource);
				} else if (activitySource instanceof IIncomingActivitySource) {
					newChangeSetNode = new IncomingChangeSetNode(teamPlace, newChangeSetHandle,
							(IIncomingActivitySource) activitySource);
				} else if (activitySource instanceof ISuspendedActivitySource) {
					newChangeSetNode = new SuspendedChangeSetNode(teamPlace, newChangeSetHandle,
								(ISuspendedActivitySource) activitySource);
				} else
					StatusUtil.log(ComponentSyncContext.class,
							new StringBuilder("Unexpected activity source: ").append(activitySource.toString()).toString()); //$NON-NLS-1$
				if (newChangeSetNode != null)
					added.add(newChangeSetNode);
			}
			updateChangeSets.addAll(added);
			context.setAdded(added);
		}
		
		// With handles [B, C], sort puts C before B, so C gets id 0 and B gets id 1; compare then
		// uses these ids.
		sort(updateChangeSets, newChangeSets);
		
		int id = 0;
		for (Iterator iActivities = updateChangeSets.iterator(); iActivities.hasNext();) {
			ChangeSetNode node = (ChangeSetNode) iActivities.next();
			node.id = id++;
		}
	}
	
	/**
	 * Orders activities by the ids that update assigned.
	 */
	public int compare(IRemoteActivity activity1, IRemoteActivity activity2) {
		ChangeSetNode node1 = (ChangeSetNode) activity1;
		ChangeSetNode node2 = (ChangeSetNode) activity2;
		// be very explicit here and don't just subtract
		return (node1.id < node2.id ? -1 : (node1.id == node2.id ? 0 : 1));
	}

	/*
	 * Support (model)
	 */

	private void checkDisposed() {
		if (isDisposed)
			throw new IllegalStateException("Context has been disposed");
	}

	/**
	 * Rejects flow type 1 with IllegalStateException.
	 */
	private void checkNonPrivate() {
		if (getType() == 1)
			throw new IllegalStateException("Context is private"); 
	}

	public boolean isDisposed() {
		return isDisposed;
	}

	/**
	 * The first call sets isDisposed under the lock before tearing anything down, so commands that
	 * check afterwards fail at once. loggedIn is cleared directly rather than through setLoggedIn,
	 * so no loggedIn event is sent, only disposed.
	 */
	public void dispose() {
		if (isDisposed)
			return;
		try {
			acquire();
			isDisposed = true;
			unhookEvents();
			if (mutator != null)
				mutator.dispose();
			if (localChangeSource != null)
				localChangeSource.dispose();
			loggedIn = false;
			queueEvent(new Event(this, "disposed")); //$NON-NLS-1$
		} finally {
			release();
		}
	}

	/**
	 * Only outgoing activities can be unresolved, and both reports must be present, although only
	 * the logical report is consulted. It is true when any change in the activity is unresolved
	 * for the change set's component.
	 */
	public boolean isUnresolved(IRemoteActivity activity) {
		if (!(activity.getActivitySource() instanceof IOutgoingActivitySource))
			return false;
		if (root == null || root.conflictReport == null || root.logicalConflictReport == null)
			return false;
		IChangeSet changeSet = activity.getChangeSet();
		IComponentHandle component = changeSet != null ? changeSet.getComponent() : null;
		if (component == null)
			return false;
		List changes = activity.getChanges();
		for (Iterator iter = changes.iterator(); iter.hasNext();) {
			IRemoteChangeSummary change = (IRemoteChangeSummary) iter.next();
			if (ModelUtil.isUnresolved(root.logicalConflictReport, component, change.getChangeSummary()))
				return true;
		}
		return false;
	}

	/**
	 * Same rules as the activity form, applied to a single change.
	 */
	public boolean isUnresolved(IRemoteChangeSummary change) {
		if (!(change.getActivity().getActivitySource() instanceof IOutgoingActivitySource))
			return false;
		if (root == null || root.conflictReport == null || root.logicalConflictReport == null)
			return false;
		IChangeSet changeSet = change.getActivity().getChangeSet();
		IComponentHandle component = changeSet != null ? changeSet.getComponent() : null;
		if (component == null)
			return false;
		IChangeSummary changeSummary = change.getChangeSummary();
		return ModelUtil.isUnresolved(root.logicalConflictReport, component, changeSummary);
	}
	
	/**
	 * True when any folder of the source holds an item with conflict items or patches, as checked
	 * by isUnresolved for unresolved folders.
	 */
	public boolean isUnresolved(IUnresolvedSource source) {
		if (source instanceof IUnresolvedSource) {
			for (Iterator iterator = source.getFolders().iterator(); iterator.hasNext();) {
				IUnresolvedFolder folder = (IUnresolvedFolder) iterator.next();
				if (isUnresolved(folder)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Uses the update conflict report, not the logical one: any conflict for this context's
	 * component marks the whole outgoing or unresolved source.
	 */
	public boolean isUnresolved(IActivitySource source) {
		if (!(source instanceof IOutgoingActivitySource) && !(source instanceof IUnresolvedSource))
			return false;
		if (root != null && root.conflictReport != null) {
			return !root.conflictReport.getConflictsForComponent(getComponent()).isEmpty();
		}
		return false;
	}
	
	/**
	 * Same as the activity form, but only over the changes that fall in this folder.
	 */
	public boolean isUnresolved(IActivityFolder folder) {
		if (!(folder instanceof IOutgoingActivityFolder))
			return false;
		if (root == null || root.conflictReport == null || root.logicalConflictReport == null)
			return false;
		IChangeSet changeSet = folder.getActivity().getChangeSet();
		IComponentHandle component = changeSet != null ? changeSet.getComponent() : null;
		if (component == null)
			return false;
		
		List changes = folder.getActivity().getChanges(folder);
		for (Iterator iChanges = changes.iterator(); iChanges.hasNext();) {
			IRemoteChangeSummary changeSummary = (IRemoteChangeSummary) iChanges.next();
			if (ModelUtil.isUnresolved(root.logicalConflictReport, component, changeSummary.getChangeSummary()))
				return true;
		}
		return false;
	}
	
	/**
	 * Incoming changes use getConflictFor and outgoing ones use getConflictsWith, both against the
	 * free-flight report and this context's component. An N-way conflict on the item also counts.
	 * Without a free-flight report the result is false even before the N-way check, and root must
	 * be non-null.
	 */
	public boolean hasConflict(IRemoteChangeSummary change) {
		if (!(change instanceof IIncomingRemoteChangeSummary) && !(change instanceof IOutgoingRemoteChangeSummary))
			return false;
		IChangeSummary changeSummary = change.getChangeSummary();
		if (root.freeFlightLogicalConflictReport == null)
			return false;
		IComponentHandle component = getComponent();
		if (change instanceof IIncomingRemoteChangeSummary) {
			if (!ModelUtil.getConflictFor(component, changeSummary, root.freeFlightLogicalConflictReport).isEmpty())
				return true;
		} else {
			if (!ModelUtil.getConflictsWith(component, changeSummary, root.freeFlightLogicalConflictReport).isEmpty())
				return true;
		}
		if (root.hasNWayConflict(component, changeSummary.item()))
			return true;
		return false;
	}
	
	/**
	 * The same report selection as hasConflict for changes, without the N-way check; anything
	 * other than an incoming or outgoing change, or a missing report, gives an empty list.
	 */
	public Collection<ILogicalChange> getConflicts(IRemoteChangeSummary change) {
		if (!(change instanceof IIncomingRemoteChangeSummary) && !(change instanceof IOutgoingRemoteChangeSummary))
			return Collections.EMPTY_LIST;
		IChangeSummary changeSummary = change.getChangeSummary();
		if (root.freeFlightLogicalConflictReport == null)
			return Collections.EMPTY_LIST;
		IComponentHandle component = getComponent();
		if (change instanceof IIncomingRemoteChangeSummary) {
			return ModelUtil.getConflictFor(component, changeSummary, root.freeFlightLogicalConflictReport);			
		} else {
			return ModelUtil.getConflictsWith(component, changeSummary, root.freeFlightLogicalConflictReport);
		}
	}
	
	/**
	 * Unlike the change form, this one uses the change set's own component. It stops at the first
	 * change with a report conflict or an N-way conflict.
	 */
	public boolean hasConflict(IRemoteActivity activity) {
		if (!(activity instanceof IIncomingRemoteActivity) && !(activity instanceof IOutgoingRemoteActivity))
			return false;
		IChangeSet changeSet = activity.getChangeSet();
		IComponentHandle component = changeSet != null ? changeSet.getComponent() : null;
		if (component == null)
			return false;
		if (root.freeFlightLogicalConflictReport == null)
			return false;
		boolean incoming = activity instanceof IIncomingRemoteActivity;
		for (Iterator iChanges = activity.getChanges().iterator(); iChanges.hasNext();) {
			IRemoteChangeSummary change = (IRemoteChangeSummary) iChanges.next();
			if (incoming) {
				if (!ModelUtil.getConflictFor(component, change.getChangeSummary(), root.freeFlightLogicalConflictReport).isEmpty())
					return true;
			} else {
				if (!ModelUtil.getConflictsWith(component, change.getChangeSummary(), root.freeFlightLogicalConflictReport).isEmpty())
					return true;
			}
			if (root.hasNWayConflict(component, change.getChangeSummary().item()))
				return true;
		}
		return false;
	}
	
	/**
	 * True when the change set appears among the copies that the change history report lists for
	 * its component, using the incoming list for incoming activities and the outgoing list
	 * otherwise.
	 */
	public boolean hasCorrespondingActivity(IRemoteActivity activity) {
		if (!(activity instanceof IIncomingRemoteActivity) && !(activity instanceof IOutgoingRemoteActivity))
			return false;
		IChangeSet changeSet = activity.getChangeSet();
		IComponentHandle component = changeSet != null ? changeSet.getComponent() : null;
		if (component == null)
			return false;
		if (root.changeHistorySyncReport == null)
			return false;
		boolean incoming = activity instanceof IIncomingRemoteActivity;
		
		if (incoming) {
			List<IChangeSetHandle> ports = root.changeHistorySyncReport.getIncomingChangeSetCopies(component);
			for (Iterator iChanges = ports.iterator(); iChanges.hasNext();) {
				IChangeSetHandle cs = (IChangeSetHandle) iChanges.next();
				if (cs.sameItemId(changeSet))
					return true;
			}
		} else {
			List<IChangeSetHandle> ports = root.changeHistorySyncReport.getOutgoingChangeSetCopies(component);
			for (IChangeSetHandle cs: ports) {
				if (cs.sameItemId(changeSet))
					return true;
			}
		}
		return false;
	}

	/**
	 * A conflict anywhere in the component, in the free-flight report or as an N-way conflict,
	 * marks the whole incoming or outgoing source.
	 */
	public boolean hasConflict(IActivitySource source) {
		if (!(source instanceof IIncomingActivitySource) && !(source instanceof IOutgoingActivitySource))
			return false;
		ILogicalConflictReport report = root.freeFlightLogicalConflictReport;
		if (report != null && !report.getConflictsForComponent(getComponent()).isEmpty())
			return true;
		if (root.hasNWayConflict(getComponent()))
			return true;
		return false;
	}
	
	/**
	 * An item counts as unresolved if it has any conflict items or any patches.
	 */
	public boolean isUnresolved(IUnresolvedFolder folder) {
		for (Iterator iter = folder.getItems().iterator(); iter.hasNext(); ) {
			IUnresolvedItem item = (IUnresolvedItem) iter.next();
			if (!item.getConflictItems().isEmpty() || !item.getPatches().isEmpty()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Same per-change checks as hasConflict for activities, limited to the folder's changes, with
	 * the report chosen by whether the folder is incoming.
	 */
	public boolean hasConflict(IActivityFolder folder) {
		if (!(folder instanceof IIncomingActivityFolder) && !(folder instanceof IOutgoingActivityFolder))
			return false;
		if (root == null || root.freeFlightLogicalConflictReport == null)
			return false;
		IChangeSet changeSet = folder.getActivity().getChangeSet();
		IComponentHandle component = changeSet != null ? changeSet.getComponent() : null;
		if (component == null)
			return false;
		List changes = folder.getActivity().getChanges(folder);
		for (Iterator iChanges = changes.iterator(); iChanges.hasNext();) {
			IRemoteChangeSummary changeSummary = (IRemoteChangeSummary) iChanges.next();
			if (folder instanceof IIncomingActivityFolder) {
				if (!ModelUtil.getConflictFor(component, changeSummary.getChangeSummary(), root.freeFlightLogicalConflictReport).isEmpty())
					return true;
			} else {
				if (!ModelUtil.getConflictsWith(component, changeSummary.getChangeSummary(), root.freeFlightLogicalConflictReport).isEmpty())
					return true;
			}
			if (root.hasNWayConflict(component, changeSummary.getChangeSummary().item()))
				return true;
		}
		return false;
	}
			
	/**
	 * Queues loggedIn only when the value actually changes. create calls this before the other
	 * fields are set, so that event can be queued before init.
	 */
	public void setLoggedIn(boolean value) {
		try {
			acquire();
			if (loggedIn == value)
				return;
			loggedIn = value;
			queueEvent(new Event(this, "loggedIn")); //$NON-NLS-1$
		} finally {
			release();
		}
	}

	/*
	 * Special constructor
	 */

	public static ComponentSyncContext create(ComponentSyncInfo info, ComponentSyncModel componentSyncModel, EventManager eventManager, IItemCache itemCache, IMultiComponentSyncContext workspaceContext) {
		ComponentSyncContext model = null;
		
		IConnection outgoingConnection = info.getLocal();
		ConnectionFacade incomingConnection = info.getRemote();
		
		if (outgoingConnection == null && incomingConnection == null)
			throw new IllegalStateException();
		if (incomingConnection == null)
			incomingConnection = new ConnectionFacade(outgoingConnection);

		ITeamRepository repo = outgoingConnection.teamRepository();
		
		model = new ComponentSyncContext(componentSyncModel, componentSyncModel.getLocalSynchronizationManager());
		
		model.setLoggedIn(repo.loggedIn());
		model.info = info;
		model.localChangeSource = new LocalChangeSource(model, (EventSource) componentSyncModel.getLocalSynchronizationManager());
		model.unresolvedSource = new UnresolvedSource(model, componentSyncModel);
		model.localTeamRepository = repo;
		// If the remote repository cannot be obtained, the failure is logged and the local
		// repository is used instead.
		try {
			model.remoteTeamRepository = incomingConnection.getTeamRepository();
		} catch (TeamRepositoryException e) {
			// this could be down
			ModelUtil.log(
					new StringBuilder("Unable to obtain remote team repository ") //$NON-NLS-1$
						.append(incomingConnection.uri)
						.append(" defaulting to ") //$NON-NLS-1$
						.append(repo.getRepositoryURI())
						.toString(), true);
			model.remoteTeamRepository = repo;
		}
		model.parent = workspaceContext;
		// Gets the local workspace connection, or null when the local connection is not a
		// workspace connection.
		model.suspendedActivitySource = new SuspendedActivitySource(model, outgoingConnection instanceof IWorkspaceConnection ? (IWorkspaceConnection) outgoingConnection : null);
		model.root = new CompareToNode(model, outgoingConnection, incomingConnection, info.getComponent());
		// The mutator is created with the item cache and event manager; its listener is attached
		// only later, in hookEvents.
		IModelMutator mutator = ModelMutatorFactory.create(model, itemCache, eventManager);
		// a component sync context has a single mutate root
		mutator.addMutateRoot(model.root);
		model.mutator = mutator;
		model.eventManager = eventManager;
		return model;
	}
		
	/**
	 * Runs once per instance because of the init flag. It does not take the lock, and it announces
	 * the new context with a created event.
	 */
	public void init() {
		if (init)
			return;
		hookEvents();
		init = true;
		queueEvent(new Event(this, "created")); //$NON-NLS-1$
	}

	/**
	 * Registers this context with the event manager, listens to the local repository, and listens
	 * to the mutator; unhookEvents undoes all three.
	 */
	void hookEvents() {
		eventManager.add(this);
		repositoryListener = new RepositoryListener(this, localTeamRepository);
		mutatorListener = new MutatorListener(this);
		mutator.addListener(mutatorListener);
	}

	void unhookEvents() {
		// Each field is read once into a local, so a concurrent change cannot turn it null between
		// the check and the call.
		EventManager eventManager = this.eventManager;
		if (eventManager != null)
			eventManager.remove(this);
		RepositoryListener repositoryListener = this.repositoryListener;
		if (repositoryListener != null)
			repositoryListener.dispose();
		IModelMutator mutator = this.mutator;
		MutatorListener mutatorListener = this.mutatorListener;
		if (mutator != null && mutatorListener != null)
			mutator.removeListener(mutatorListener);
		eventManager = null;
		repositoryListener = null;
	}

	public void setInitialized() {
		isInitialized = true;
	}
	
	/**
	 * Returns the changed item of each ChangeSummaryNode, in input order.
	 */
	List getVersionableHandles(List fileSystemChanges) {
		List result = new ArrayList(fileSystemChanges.size());
		for (Iterator iter = fileSystemChanges.iterator(); iter.hasNext();) {
			ChangeSummaryNode elt = (ChangeSummaryNode) iter.next();
			result.add(elt.changeSummary.item());
		}
		return result;
	}
	
	/**
	 * Chooses a message by change kind: kinds 2 and 3 have fixed messages. For kind 1 the conflict
	 * type, 1 to 10, decides, and most types have separate incoming and outgoing messages.
	 * Anything else falls through to a default message.
	 */
	public String getConflictType(IRemoteChangeSummary change, ILogicalChange logicalChange) {
		if (logicalChange.kind() == 2)
			return Messages.ComponentSyncContext_38;
		if (logicalChange.kind() == 3)
			return Messages.ComponentSyncContext_39;
		if (logicalChange.kind() == 1) {
			ILogicalConflict conflict = (ILogicalConflict) logicalChange;
			switch (conflict.conflictType()) {
			case 1: return Messages.ComponentSyncContext_40;
			case 2: return change instanceof IIncomingRemoteChangeSummary ? Messages.ComponentSyncContext_41 : Messages.ComponentSyncContext_42;
			case 3: return change instanceof IIncomingRemoteChangeSummary ? Messages.ComponentSyncContext_43 : Messages.ComponentSyncContext_44;
			case 4: return change instanceof IIncomingRemoteChangeSummary ? Messages.ComponentSyncContext_47 : Messages.ComponentSyncContext_48;
			case 5: return change instanceof IIncomingRemoteChangeSummary ? Messages.ComponentSyncContext_45 : Messages.ComponentSyncContext_46;
			case 6: return Messages.ComponentSyncContext_56;
			case 7: return change instanceof IIncomingRemoteChangeSummary ? Messages.ComponentSyncContext_52 : Messages.ComponentSyncContext_53;
			case 8: return change instanceof IIncomingRemoteChangeSummary ? Messages.ComponentSyncContext_54 : Messages.ComponentSyncContext_55;
			case 9: return Messages.ComponentSyncContext_51;
			case 10: return change instanceof IIncomingRemoteChangeSummary ? Messages.ComponentSyncContext_49 : Messages.ComponentSyncContext_50;
			}
		}
		return Messages.ComponentSyncContext_57;
	}
	
	/**
	 * Like getConflicts, but it reads the logical conflict report instead of the free-flight one.
	 */
	public Collection<ILogicalChange> getMergeConflict(IRemoteChangeSummary change) {
		if (!(change instanceof IIncomingRemoteChangeSummary) && !(change instanceof IOutgoingRemoteChangeSummary))
			return Collections.EMPTY_LIST;
		if (root.logicalConflictReport == null)
			return Collections.EMPTY_LIST;
		IComponentHandle component = getComponent();
		IChangeSummary changeSummary = change.getChangeSummary();
		if (change instanceof IIncomingRemoteChangeSummary)
			return ModelUtil.getConflictFor(component, changeSummary, root.logicalConflictReport);
		else
			return ModelUtil.getConflictsWith(component, changeSummary, root.logicalConflictReport);
	}
	
	/**
	 * A null remote means collaborating with the local connection itself. When getTeamRepository
	 * throws, the field keeps its previous value, and the local repository is used only if the
	 * field is still null. The method always returns true.
	 */
	public boolean setCollaboration(ConnectionFacade remote) {

		try {
			acquire();

			if (remote == null)
				remote = new ConnectionFacade(getOutgoingConnection());
			try {
				remoteTeamRepository = remote.getTeamRepository();
			} catch (TeamRepositoryException e) {
				// falls back to the local repository below
			}
			if (remoteTeamRepository == null)
				remoteTeamRepository = localTeamRepository;
			ComponentSyncInfo newInfo = new ComponentSyncInfo(getComponent(), info.getLocal(), remote);
			// The context is taken out of the event manager while info and the root's incoming
			// descriptor change, and added back afterwards.
			if (eventManager != null)
				eventManager.remove(this);

			info = newInfo;
			root.setIncomingConnectionDescriptor(remote);
			if (eventManager != null)
				eventManager.add(this);
		} finally {
			release();
		}
		return true;
	}	
	
	/**
	 * Compares the root's target with the flow node of the local workspace's default accept flow;
	 * the node is null when there is no default flow. Throws when the local connection is not a
	 * workspace connection.
	 */
	public boolean isDefaultCollaboration() {
		IWorkspaceConnection wcFrom = checkWorkspaceConnection(root.getOutgoingConnection());
		IFlowEntry defaultAcceptFlow = wcFrom.getFlowTable().getDefaultAcceptFlow();
		IFlowNodeHandle defaultFlowTarget = defaultAcceptFlow == null ? null : defaultAcceptFlow.getFlowNode();
		return root.to.sameItemId(defaultFlowTarget);
	}
	
	/**
	 * @return Returns the localBaseline.
	 */
	public IBaseline getLocalBaseline() {
		return root.fromBasis;
	}
	
	/**
	 * @return Returns the remoteBaseline.
	 */
	public IBaseline getRemoteBaseline() {
		return root.toBasis;
	}
	
	/**
	 * Subscribes to five event names only; started, error, accept, created and disposed events are
	 * not included.
	 */
	public void addGenericListener(IListener listener) {
		addGenericListener("autoSaveCompleted", listener); //$NON-NLS-1$
		addGenericListener("currentActivity", listener); //$NON-NLS-1$
		addGenericListener("loggedIn", listener); //$NON-NLS-1$
		addGenericListener("refreshedRemoteCompleted", listener); //$NON-NLS-1$
		addGenericListener("refreshedRemoteProgress", listener); //$NON-NLS-1$
	}
	
	public void removeGenericListener(IListener listener) {
		removeGenericListener("autoSaveCompleted", listener); //$NON-NLS-1$
		removeGenericListener("currentActivity", listener); //$NON-NLS-1$		
		removeGenericListener("loggedIn", listener); //$NON-NLS-1$
		removeGenericListener("refreshedRemoteCompleted", listener); //$NON-NLS-1$
		removeGenericListener("refreshedRemoteProgress", listener); //$NON-NLS-1$
	}

	/**
	 * The local change source may be null, but the outgoing, incoming and suspended sources must
	 * exist, which requires root.
	 */
	public boolean hasChanges() {
		ILocalChangeSource source = getLocalChangeSource();
		if (source != null && source.size() != 0 
				|| getOutgoingActivitySource().size() != 0
				|| getIncomingActivitySource().size() != 0
				|| getSuspendedActivitySource().size() != 0)
			return true;
		return false;
	}

	public IUpdateReport getConflictReport() {
		// Reads root once into a local so that the null check and the use see the same node.
		CompareToNode root = this.root;
		return root != null ? root.conflictReport : null;
	}

	public ILogicalConflictReport getLogicalConflictReport() {
		CompareToNode root = this.root;
		return root != null ? root.logicalConflictReport : null;
	}

	public IChangeHistorySyncReport getChangeHistorySyncReport() {
		CompareToNode root = this.root;
		return root != null ? root.changeHistorySyncReport : null;
	}

	/**
	 * Marks the root node dirty.
	 */
	public void refreshRoot() {
		root.markDirty();
	}

	/**
	 * Stores a copy of the changes, so later edits to the caller's collection do not affect the
	 * queries. A second check-in on the same key replaces the first entry, and whichever ends
	 * first removes it. The progress event makes listeners re-query the in-progress state.
	 */
	void NewCheckInOperationStart(UUID checkin, Collection<ILocalChange> changes) {
		if (checkin == null)
			return;
		changes = new ArrayList<ILocalChange>(changes);
		synchronized (checkins) {
			checkins.put(checkin, changes);
		}
        queueEvent(new Event(this, "refreshedRemoteProgress")); //$NON-NLS-1$
	}

	/**
	 * Removes the whole entry for the key, whatever changes it holds, and signals progress so
	 * listeners can clear the in-progress marks.
	 */
	void NewCheckInOperationEnd(UUID checkin, Collection<ILocalChange> changes) {
		if (checkin == null)
			return;
		synchronized (checkins) {
			checkins.remove(checkin);
		}
        queueEvent(new Event(this, "refreshedRemoteProgress")); //$NON-NLS-1$
	}

	/**
	 * Delegates to the owning model.
	 */
	public void deliver(Collection outgoingActivities, DeliverDilemmaHandler handler, IProgressMonitor monitor)
			throws TeamRepositoryException, FileSystemException {
		getComponentSyncModel().deliver(outgoingActivities, handler, monitor);		
	}

	public ICurrentPatch getCurrentPatch() {
		return info.getCurrentPatch();
	}

	public long getAcceptQueueSize() {
		return info.getAcceptQueueSize();
	}

}
