/*
 * Holds one shared synchronization model that tracks workspace, component and baseline-set sync
 * contexts and the team repositories they use, and owns the update, component-sync,
 * local-synchronization and event managers. getInstance builds the singleton from plugin
 * preferences, and clear tears it down. refresh drives the managers and contexts under acquire and
 * release, then waits on the update manager. deliver turns selected model elements into one
 * deliver operation. The context sets are synchronized collections, and every read that copies or
 * scans them holds the set's own lock.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IOperationFactory;
import com.ibm.team.filesystem.client.operations.DeliverDilemmaHandler;
import com.ibm.team.filesystem.client.operations.IDeliverOperation;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.ComponentSyncManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.IActiveWorkspaceManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.IComponentSyncManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.ILocalSynchronizationManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.LocalSynchronizationManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.QueryCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.locks.UserLockCacheManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ChangeInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CompareInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineSetSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IMultiComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IOutgoingRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IWorkspaceSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.SyncCache;
import com.ibm.team.filesystem.rcp.core.internal.changes.ports.PortsManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.IUpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.update.util.UpdateManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.listeners.EventManager;
import com.ibm.team.filesystem.rcp.core.internal.changes.util.mutator.IMutate;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IChangeSetHandle;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

public class ComponentSyncModel extends EventSource implements IComponentSyncModel {

	public static final String REQUEST_INIT = "requestInit"; //$NON-NLS-1$

	
	/**
	 * Each degraded flag is read once, when the class loads, from a JVM system property.
	 * Boolean.getBoolean is true only when that property equals "true", ignoring case, so an unset
	 * property leaves the flag false.
	 */
	public static final boolean DEGRADED_NOCHANGES = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noChanges");; //$NON-NLS-1$

	public static final boolean DEGRADED_NOWORKITEMS = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noWorkItems");; //$NON-NLS-1$
	public static final boolean DEGRADED_NOSOURCES = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noSources");; //$NON-NLS-1$
	public static final boolean DEGRADED_NOMULTIPLEUPDATEJOBS = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noMultipleUpdateJobs");; //$NON-NLS-1$


	/**
	 * Guarded by the class lock, which both getInstance and clear take. It is null until the first
	 * getInstance and again after clear.
	 */
	static ComponentSyncModel INSTANCE;

	final UpdateManager updateManager;
	final ComponentSyncManager syncManager;
	final LocalSynchronizationManager localSynchronizationManager;
	/**
	 * Volatile because dispose sets it to null, after which getEventManager returns null.
	 */
	volatile EventManager eventManager;
	
	/**
	 * When set, and no baseline-set context is set, getMultiComponentSyncContexts returns only
	 * this context instead of the workspace contexts.
	 */
	public IMultiComponentSyncContext multiContext = null;
	public volatile Set<IWorkspaceSyncContext> workspaceContexts = Collections.synchronizedSet(new HashSet<IWorkspaceSyncContext>());
	public volatile Set<IComponentSyncContext> componentContexts = Collections.synchronizedSet(new HashSet<IComponentSyncContext>());
	public volatile Set<ITeamRepository> teamRepositories = Collections.synchronizedSet(new HashSet<ITeamRepository>());
	public IBaselineSetSyncContext baselineSetSyncContext;

	/**
	 * refresh only marks activities dirty and prefetches change-set links when this is null.
	 */
	public volatile CompareInput input;
	volatile int compareToFlags;
	volatile int maxChangesPerChangeSet;
	volatile boolean isDisposed;
	/**
	 * Non-null only while the onlyIfNeeded branch of refresh runs; it is created there and reset
	 * to null in that branch's finally block.
	 */
	public QueryCache cache;
	
	/**
	 * Builds the model on first call and returns the same object on later calls until clear runs.
	 * Preferences set compareToFlags: 37 is ORed with 2 when show_all_baselines is on (giving 39),
	 * or with 0x10 otherwise (giving 53). UserLockCacheManager and PortsManager are initialized
	 * with the model before REQUEST_INIT is queued. INSTANCE is assigned only after all of this,
	 * and the method is synchronized, so no caller sees a half-built model.
	 */
	public static synchronized IComponentSyncModel getInstance(){
		if (INSTANCE == null){
			IActiveWorkspaceManager awMan = FileSystemResourcesPlugin.getActiveWorkspaceManager();
			
			boolean showAll = FileSystemResourcesPlugin.getDefault().getPluginPreferences().getBoolean(
				    "show_all_baselines"); //$NON-NLS-1$
			
			int compareToFlags = 37;
			if (showAll) {
				compareToFlags |= 2;
			}
			else{
				compareToFlags |= 0x10;
			}
			
			int changeSetThreshold = FileSystemResourcesPlugin.getDefault().getPluginPreferences().getInt(
				    "max_changes_per_change_set"); //$NON-NLS-1$
			
			ComponentSyncModel model = new ComponentSyncModel(awMan, compareToFlags, changeSetThreshold);

			// Initialize other listeners
			UserLockCacheManager.init(model);
			PortsManager.init(model);

			// Request initialization of managers
			model.queueEvent(new Event(model, REQUEST_INIT));
			
			INSTANCE= model;
		}
		return INSTANCE;
	}
	
	
	/**
	 * Each manager receives this model before compareToFlags and maxChangesPerChangeSet are
	 * assigned, so a manager constructor reading them would see zero.
	 */
	public ComponentSyncModel(IActiveWorkspaceManager awMan, int compareToFlags, int changeSetThreshold){
		this.localSynchronizationManager = new LocalSynchronizationManager(this);
		this.updateManager = new UpdateManager(this, awMan);
		this.syncManager = new ComponentSyncManager(awMan);
		this.eventManager = new EventManager(this, awMan);
		this.compareToFlags = compareToFlags;
		this.maxChangesPerChangeSet = changeSetThreshold;
	}
	
	/**
	 * Answer the update manager
	 * @return the update manager.
	 */
	public IUpdateManager getUpdateManager() {
		return updateManager;
	}
	
	/**
	 * Answer the sync manager.
	 * @return the sync manager.
	 */
	public IComponentSyncManager getComponentSyncManager() {
		return syncManager;
	}

	public EventManager getEventManager() {
		return eventManager;
	}

	public ILocalSynchronizationManager getLocalSynchronizationManager() {
		return localSynchronizationManager;
	}


	/**
	 * Returns exactly one context when a baseline-set context is set, and that takes precedence
	 * over multiContext. Only when both are null does it return every workspace context. The
	 * result is always a new array.
	 */
	public IMultiComponentSyncContext[] getMultiComponentSyncContexts(){
		if (baselineSetSyncContext != null)
			return new IMultiComponentSyncContext[]{baselineSetSyncContext};
		if (multiContext != null)
			return new IMultiComponentSyncContext[]{multiContext};
		
		// Holding the set's lock keeps size() and toArray() consistent with each other if another
		// thread adds or removes a context between the two calls.
		synchronized(workspaceContexts){
			return workspaceContexts.toArray(new IMultiComponentSyncContext[workspaceContexts.size()]);
		}
	}

	public IWorkspaceSyncContext[] getWorkspaceSyncContexts(){
		synchronized(workspaceContexts){
			return workspaceContexts.toArray(new IWorkspaceSyncContext[workspaceContexts.size()]);
		}
	}

	/**
	 * Scans the workspace contexts linearly and returns the first whose getLocal() equals the
	 * given connection, or null if none matches. The lock is held because iterating a
	 * synchronizedSet needs manual synchronization.
	 */
	public IWorkspaceSyncContext getWorkspaceSyncContext(IWorkspaceConnection wc){
		synchronized(workspaceContexts){
			for (IWorkspaceSyncContext wsc : workspaceContexts) {
				if (wsc.getLocal().equals(wc))
					return wsc;
			}
			return null;
		}
	}


	public IBaselineSetSyncContext getBaselineSetSyncContext() {
		return baselineSetSyncContext;
	}


	public IComponentSyncContext[] getComponentSyncContexts() {
		synchronized(componentContexts){
			return componentContexts.toArray(new IComponentSyncContext[componentContexts.size()]);
		}
	}


	/**
	 * Returns the first of the matching contexts, or null when none match. Which one comes first
	 * depends on hash-set iteration order.
	 */
	public IComponentSyncContext getComponentSyncContext(IConnection connection, IComponentHandle component) {
		final IComponentSyncContext[] contexts = getComponentSyncContexts(connection, component);
		return (contexts.length == 0) ? null : contexts[0];
	}

	public IComponentSyncContext[] getComponentSyncContexts(IConnection connection, IComponentHandle component) {
		// The map has exactly one key, the single component's item id, so next() always finds one
		// list, which may be empty.
		final Map<UUID, List<IComponentSyncContext>> map = getComponentSyncContexts(connection, Collections.singletonList(component));
		final Collection<IComponentSyncContext> result = map.values().iterator().next();
		return result.toArray(new IComponentSyncContext[result.size()]);
	}

	/**
	 * Returns a map with one list per distinct component item id, including empty lists for
	 * components that have no context. Duplicate components collapse into one key. A null
	 * connection keeps contexts from every outgoing connection. For example, components A and B,
	 * with contexts for A on connections X and Y and connection X, give {A: [A on X], B: []}.
	 */
	public Map<UUID, List<IComponentSyncContext>> getComponentSyncContexts(IConnection connection, Collection<IComponentHandle> components) {
		final Map<UUID, List<IComponentSyncContext>> componentContextMap = new HashMap<UUID, List<IComponentSyncContext>>();
		final Set<UUID> componentUuids = new HashSet<UUID>();
		for (final IComponentHandle component : components) {
			final UUID componentUuid = component.getItemId();
			componentUuids.add(componentUuid);
			componentContextMap.put(componentUuid, new ArrayList<IComponentSyncContext>());
		}
		synchronized (this.componentContexts) {
			for (final IComponentSyncContext context : this.componentContexts) {
				final UUID componentUuid = context.getComponent().getItemId();
				// A non-null connection is compared with equals against each context's outgoing
				// connection.
				final boolean keepOutgoing = (connection == null) || context.getOutgoingConnection().equals(connection);
				final boolean keepComponent = componentUuids.contains(componentUuid);
				if (keepOutgoing && keepComponent) {
					final List<IComponentSyncContext> contexts = componentContextMap.get(componentUuid);
					contexts.add(context);
				}
			}
		}
		return componentContextMap;
	}

	public ITeamRepository[] getTeamRepositories(){
		synchronized(teamRepositories){
			return teamRepositories.toArray(new ITeamRepository[teamRepositories.size()]);
		}
	}

	
	public boolean isDisposed(){
		return isDisposed;
	}
	
	/**
	 * Idempotent: the flag is set first, so a second call returns immediately. A refresh in
	 * progress also sees the flag and stops early. Component contexts are disposed before the
	 * managers.
	 */
	public void dispose() {
		if (isDisposed){
			return;
		}
		isDisposed = true;
		for (IComponentSyncContext context : getComponentSyncContexts()) {
			if(!context.isDisposed())
				context.dispose();
		}
		if (updateManager != null)	updateManager.dispose();
		if (syncManager != null)	syncManager.dispose();
		if (localSynchronizationManager != null) localSynchronizationManager.dispose();
		if (eventManager != null)	eventManager.dispose();
		eventManager = null;
	}

	/**
	 * With onlyIfNeeded, it updates the sync manager, refreshes custom queries, and then refreshes
	 * each context by its compare input before updating local synchronization. Without it, it
	 * calls refresh(false) on each component context. Both branches run between acquire and
	 * release and throw OperationCanceledException on cancel. Afterwards it waits on the update
	 * manager outside that bracket. An early return on disposal skips that wait.
	 */
	public void refresh(boolean onlyIfNeeded, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		try {
			acquire();
			final long traceBegin;
			if (ModelUtil.TRACE_REFRESH) {
				traceBegin = ModelUtil.logBegin("ComponentSyncModel.refresh full "+onlyIfNeeded);
			} else {
				traceBegin = 0;
			}
			// Progress is split 10/90 in the onlyIfNeeded branch and given entirely to the context
			// loop in the other.
			final SubMonitor progress = SubMonitor.convert(monitor, onlyIfNeeded ? Messages.ComponentSyncModel_23 : Messages.ComponentSyncModel_24, 100);
			try {
				if (isDisposed){
					return;
				}
				if (onlyIfNeeded){
					getComponentSyncManager().update(progress.newChild(10));
					if (progress.isCanceled()){
						throw new OperationCanceledException();
					}
					final IComponentSyncContext[] contexts = getComponentSyncContexts();

					// Inside these 90 units, 50 go to the workspace loop. If input is null, the
					// remainder is reset to 55, of which 2 go to finding unsynced change sets and
					// 3 to link summaries. Whatever is left is then reset to one unit per context.
					final SubMonitor subMonitor = progress.newChild(90);

					try{
						subMonitor.beginTask(NLS.bind(Messages.ComponentSyncModel_25, Integer.valueOf(contexts.length)), 100);

						//Update activities and custom sets
						IWorkspaceSyncContext[] wscs = getWorkspaceSyncContexts();
						SubMonitor loopMonitor = subMonitor.newChild(50).setWorkRemaining(wscs.length);
						for (int i = 0; i < wscs.length; i++) {
							// In this branch onlyIfNeeded is true, so each workspace gets 2 units:
							// one for refreshCustomChanges and one for fetching the custom change
							// sets in full.
							SubMonitor childMonitor = loopMonitor.newChild(1).setWorkRemaining(onlyIfNeeded ? 2 : 1);
							ChangeInput changeInput = wscs[i].getChangeInput();
							
							// Only workspace contexts whose change input is a CompareInput using a
							// custom query are touched. The casts assume those contexts are
							// WorkspaceSyncContext instances.
							if (changeInput instanceof CompareInput && ((CompareInput)changeInput).useCustomQuery()){
								((WorkspaceSyncContext)wscs[i]).refreshCustomChanges(childMonitor.newChild(1));
								if (onlyIfNeeded) {
									List<IChangeSetHandle> list = ((WorkspaceSyncContext) wscs[i]).getCustomChanges();
									wscs[i].teamRepository().itemManager().fetchCompleteItems(list, 1, childMonitor.newChild(1));
								}
							}
							childMonitor.done();
						}
						loopMonitor.done();

						if (input == null){
							for (IComponentSyncContext context : contexts) {
								final Collection<IRemoteActivity> activities = context.getOutgoingActivitySource().getActivities();
								for (final IRemoteActivity activity : activities){
									// Only activities the context reports as active are marked
									// dirty. The cast assumes every remote activity also
									// implements IMutate.
									if(context.isActive(activity)) ((IMutate)activity).markDirty();
								}
							}
							subMonitor.setWorkRemaining(55);
							final Collection<IChangeSetHandle> unsyncedChanges= ModelUtil.newChangeSetsAfterBasis(Arrays.asList(contexts), true, subMonitor.newChild(2));
							// A fresh cache is filled with link summaries for change sets that are
							// not yet synced. It lives only until the finally below resets it, so
							// the per-context refreshes that follow can use it.
							cache = new QueryCache();
							cache.getChangeSetLinkSummary(unsyncedChanges, subMonitor.newChild(3));
						}
						subMonitor.setWorkRemaining(contexts.length);
						for (int i = 0; i < contexts.length; i++) {
							subMonitor.subTask(Messages.ComponentSyncModel_16+contexts[i].getComponent().getName());
							// The local change source can be null, and then only the remote side
							// is refreshed.
							ILocalChangeSource localChangeSource = contexts[i].getLocalChangeSource();
							if (localChangeSource != null){
								localChangeSource.update();
							}
							subMonitor.subTask("Synchronizing component " +contexts[i].getComponent().getName()); //$NON-NLS-1$

							// A context whose workspace context has a change input is refreshed
							// with refresh(true). Any other context, including one with no
							// workspace context, uses refreshCompare.
							final boolean isCompareInput = contexts[i].getWorkspaceSyncContext()!=null && contexts[i].getWorkspaceSyncContext().getChangeInput() != null;
							final int work = 1;
							if (isCompareInput){
								((ComponentSyncContext)contexts[i]).refresh(true, subMonitor.newChild(work));
							}
							else{
								((ComponentSyncContext)contexts[i]).refreshCompare(subMonitor.newChild(work));
							}

							if (subMonitor.isCanceled()){
								throw new OperationCanceledException();
							}
							// Stops quietly if dispose ran on another thread during the loop. The
							// finally blocks still clear the cache and release the lock.
							if (isDisposed){
								return;
							}
						}
					}finally{
						cache = null;
						subMonitor.done();
					}
					// Local synchronization is updated only after every context has refreshed, and
					// it is skipped when cancellation or disposal leaves the loop early.
					ILocalSynchronizationManager lsm = getLocalSynchronizationManager();
					if (lsm != null){
						lsm.update();
					}
				}else{
					final IComponentSyncContext[] contexts = getComponentSyncContexts();
					final SubMonitor subMonitor = progress.newChild(100);
					try{
						subMonitor.beginTask(NLS.bind(Messages.ComponentSyncModel_26, Integer.valueOf(contexts.length)), contexts.length);
						for (int i = 0; i < contexts.length; i++) {
							subMonitor.subTask(NLS.bind(Messages.ComponentSyncModel_27, contexts[i].getComponent().getName()));
							contexts[i].refresh(onlyIfNeeded, subMonitor.newChild(1));
							if (subMonitor.isCanceled()){
								throw new OperationCanceledException();
							}
						}
					}finally{
						subMonitor.done();
					}
				}
			} finally {
				if (ModelUtil.TRACE_REFRESH) {
					ModelUtil.logEnd("ComponentSyncModel.refresh", traceBegin);
				}
				progress.done();
			}
		} finally {
			release();
		}
		// A TimeoutException from block is swallowed, so refresh returns normally in that case.
		try {
			updateManager.block(-1);
		} catch (TimeoutException e) {
		}

	}

	/**
	 * Registers one listener for twelve event names on this model and for "Update Status
	 * Completed" on the update manager. removeGenericListener must list the same names, or a
	 * removed listener keeps receiving those events.
	 */
	public void addGenericListener(IListener listener) {
		addGenericListener("autoSaveCompleted", listener); //$NON-NLS-1$
		addGenericListener("currentActivity", listener); //$NON-NLS-1$
		addGenericListener("loggedIn", listener); //$NON-NLS-1$
		addGenericListener("refreshedRemoteStarted", listener); //$NON-NLS-1$
		addGenericListener("refreshedRemoteCompleted", listener); //$NON-NLS-1$
		addGenericListener("refreshedRemoteProgress", listener); //$NON-NLS-1$
		addGenericListener("refreshedRemoteConnectionError", listener); //$NON-NLS-1$
		addGenericListener("shareablesChangedRefreshed", listener); //$NON-NLS-1$
		addGenericListener("loadedComponents", listener); //$NON-NLS-1$
		addGenericListener("refreshedUnresolvedCompleted", listener); //$NON-NLS-1$
		addGenericListener("workspaceSyncContexts", listener); //$NON-NLS-1$
		addGenericListener("componentSyncContexts", listener); //$NON-NLS-1$
		getUpdateManager().addGenericListener("Update Status Completed", listener); //$NON-NLS-1$
	}

	public void removeGenericListener(IListener listener) {
		removeGenericListener("autoSaveCompleted", listener); //$NON-NLS-1$
		removeGenericListener("currentActivity", listener); //$NON-NLS-1$
		removeGenericListener("loggedIn", listener); //$NON-NLS-1$
		removeGenericListener("refreshedRemoteStarted", listener); //$NON-NLS-1$
		removeGenericListener("refreshedRemoteCompleted", listener); //$NON-NLS-1$
		removeGenericListener("refreshedRemoteProgress", listener); //$NON-NLS-1$
		removeGenericListener("refreshedRemoteConnectionError", listener); //$NON-NLS-1$
		removeGenericListener("shareablesChangedRefreshed", listener); //$NON-NLS-1$
		removeGenericListener("loadedComponents", listener); //$NON-NLS-1$
		removeGenericListener("refreshedUnresolvedCompleted", listener); //$NON-NLS-1$
		removeGenericListener("workspaceSyncContexts", listener); //$NON-NLS-1$
		removeGenericListener("componentSyncContexts", listener); //$NON-NLS-1$
		getUpdateManager().removeGenericListener("Update Status Completed", listener); //$NON-NLS-1$
	}

	/**
	 * Detaches the singleton under the class lock, then disposes it outside the lock, so
	 * getInstance can build a new model while the old one shuts down. syncManager.clear runs
	 * before dispose, and the user-lock cache is cleared last.
	 */
	public static void clear() {
		ComponentSyncModel oldModel = null;
		synchronized (ComponentSyncModel.class) {
			oldModel = INSTANCE;
			INSTANCE = null;
		}
		if (oldModel != null){
			oldModel.syncManager.clear();
			oldModel.dispose();
			UserLockCacheManager.clear();
		}
	}

	/**
	 * Collects one deliver request per eligible element into a single deliver operation and runs
	 * it once at the end, with 90% of the progress. Each request uses a sync report fetched from
	 * SyncCache with the current compareToFlags. An unsupported element throws
	 * IllegalArgumentException before run, so nothing is delivered. An empty collection still
	 * calls run.
	 */
	public void deliver(Collection syncModelElements, DeliverDilemmaHandler handler, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		final IDeliverOperation deliverOp = IOperationFactory.instance.getDeliverOperation(handler);
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		// The first 10 units are split evenly across the elements. A workspace context then
		// divides its share among its component contexts.
		final SubMonitor loopProgress = progress.newChild(10).setWorkRemaining(syncModelElements.size());
		for (Iterator it = syncModelElements.iterator(); it.hasNext();) {
			final Object object = it.next();
			if(object instanceof IWorkspaceSyncContext){
				final IWorkspaceSyncContext wsc = (IWorkspaceSyncContext) object;
				final IComponentSyncContext[] contexts = wsc.getComponentSyncContexts();
				final SubMonitor componentsProgress = loopProgress.newChild(1).setWorkRemaining(contexts.length);
				for (IComponentSyncContext context : contexts){
					// Component contexts whose getType() returns 1 are skipped, in this loop and
					// in the single-context branch below.
					if (context.getType() == 1)
						continue;
					final IChangeHistorySyncReport report = SyncCache.get().fetch(context.getOutgoingTeamPlace(), context.getIncomingTeamPlace(), compareToFlags, componentsProgress.newChild(1)).syncReport;
					// Passes true for component contexts reached through a workspace context and
					// false for those selected directly below.
					deliverOp.deliver(context.getOutgoingTeamPlace(), context.getIncomingTeamPlace(), report, context.getComponent(), true);
				}
			}
			else if(object instanceof IComponentSyncContext || object instanceof IOutgoingActivitySource){
				final IComponentSyncContext context = ComponentSyncUtil.getContext(object);
				if (context.getType() == 1)
					continue;
				final IChangeHistorySyncReport report = SyncCache.get().fetch(context.getOutgoingTeamPlace(), context.getIncomingTeamPlace(), compareToFlags, loopProgress.newChild(1)).syncReport;
				deliverOp.deliver(context.getOutgoingTeamPlace(), context.getIncomingTeamPlace(), report, context.getComponent(), false);
			}
			else if (object instanceof IOutgoingRemoteActivity) {
				final IOutgoingRemoteActivity activity = (IOutgoingRemoteActivity) object;
				// For a single activity, only that activity's change set is delivered, and the
				// context comes from its activity source's model.
				final IComponentSyncContext context = activity.getActivitySource().getModel();
				final IChangeHistorySyncReport report = SyncCache.get().fetch(context.getOutgoingTeamPlace(), context.getIncomingTeamPlace(), compareToFlags, loopProgress.newChild(1)).syncReport;
				deliverOp.deliver(context.getOutgoingTeamPlace(), context.getIncomingTeamPlace(), report, Collections.singletonList(activity.getChangeSetHandle()));
			}
			else {
				throw new IllegalArgumentException("Deliver requires IWorkspaceSyncContext, IComponentSyncContext, OutgoingWorkspaceNode, IOutgoingRemoteActivity");
			}
		}
		deliverOp.run(progress.newChild(90));
	}


	/**
	 * Volatile, so later deliver calls on any thread use the new value for their sync report
	 * fetches.
	 */
	public void setCompareToFlags(int i) {
		compareToFlags = i;
	}
	
	public int getCompareToFlags() {
		return compareToFlags;
	}
	

	/**
	 * Stores the threshold that getInstance first read from the max_changes_per_change_set
	 * preference. It is volatile, like compareToFlags.
	 */
	public void setMaxChangesPerChangeSet(int i) {
		maxChangesPerChangeSet = i;
	}
	
	public int getMaxChangesPerChangeSet() {
		return maxChangesPerChangeSet;
	}


}
