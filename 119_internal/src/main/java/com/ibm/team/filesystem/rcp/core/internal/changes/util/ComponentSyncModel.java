/*
 * Keeps one process-wide synchronization model that tracks workspace, component and baseline-set
 * sync contexts and their repositories, and runs refresh, deliver and reverse deliver over them.
 * getInstance builds the single instance lazily from plugin preferences, connects the lock and
 * port caches to it and queues an init event; clear detaches that instance and disposes it. The
 * private constructor creates the owned managers in a fixed order, and dispose tears them down.
 * Context sets are synchronized sets, and each reader copies one into an array while holding that
 * set's monitor. refresh runs between acquire and release and then waits on the update manager,
 * while both deliver variants collect sync reports into one deliver operation and run it once.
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
import com.ibm.team.filesystem.rcp.core.internal.changes.model.CompareInput;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IBaselineSetSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingBaselineGroup;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IIncomingRemoteActivity;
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
import com.ibm.team.scm.common.IComponent;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.dto.IChangeHistorySyncReport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeoutException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.osgi.util.NLS;

@SuppressWarnings("restriction")
public class ComponentSyncModel extends EventSource implements IComponentSyncModel {
	/**
	 * Event type that requests the model to be (re-)initialized.
	 */
	public static final String REQUEST_INIT = "requestInit";//$NON-NLS-1$
	
	/**
	 * These four flags are read once, when the class loads, from system properties;
	 * Boolean.getBoolean yields true only when the property is set to "true" (case ignored), so an
	 * unset property gives false.
	 */
	public static final boolean DEGRADED_NOCHANGES;
	public static final boolean DEGRADED_NOWORKITEMS;
	public static final boolean DEGRADED_NOSOURCES;
	public static final boolean DEGRADED_NOMULTIPLEUPDATEJOBS;
	
	static {
		DEGRADED_NOCHANGES = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noChanges");//$NON-NLS-1$
		DEGRADED_NOWORKITEMS = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noWorkItems");//$NON-NLS-1$
		DEGRADED_NOSOURCES = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noSources");//$NON-NLS-1$
		DEGRADED_NOMULTIPLEUPDATEJOBS = Boolean.getBoolean("com.ibm.team.filesystem.rcp.core.degraded.noMultipleUpdateJobs");//$NON-NLS-1$
	}
	
	/**
	 * Read and written only while holding the ComponentSyncModel.class monitor, in getInstance and
	 * clear.
	 */
	static ComponentSyncModel INSTANCE;
	/**
	 * When set and no baseline-set context exists, this becomes the only result of
	 * getMultiComponentSyncContexts.
	 */
	public IMultiComponentSyncContext multiContext = null;
	/**
	 * Only the field reference is volatile; the set's contents are guarded by its own monitor,
	 * which every iteration in this class holds.
	 */
	public volatile Set<IWorkspaceSyncContext> workspaceContexts = Collections.synchronizedSet(new HashSet<IWorkspaceSyncContext>());
	public volatile Set<IComponentSyncContext> componentContexts = Collections.synchronizedSet(new HashSet<IComponentSyncContext>());
	public volatile Set<ITeamRepository> teamRepositories = Collections.synchronizedSet(new HashSet<ITeamRepository>());
	/**
	 * Takes precedence over multiContext and the workspace contexts in
	 * getMultiComponentSyncContexts.
	 */
	public IBaselineSetSyncContext baselineSetSyncContext;

	/**
	 * When null, a full refresh marks active outgoing activities dirty and builds a QueryCache
	 * before the per-component pass.
	 */
	public volatile CompareInput input;
	/**
	 * Passed to every SyncCache fetch in deliver and reverseDeliver; set by the public
	 * constructors after the private one returns.
	 */
	volatile int compareToFlags;
	volatile int maxChangesPerChangeSet;
	final UpdateManager updateManager;
	final ComponentSyncManager syncManager;
	final LocalSynchronizationManager localSynchronizationManager;
	volatile EventManager eventManager;
	volatile boolean isDisposed;
	/**
	 * Non-null only during the full-refresh component pass; the finally block in refresh resets it
	 * to null, including on cancel or error.
	 */
	public QueryCache cache;
	private boolean modelingAllFlows;
	
	/**
	 * The active workspace manager is looked up before the class lock is taken. INSTANCE is
	 * assigned only after the model is fully wired, so if any init step throws, INSTANCE stays
	 * null and the next call starts again. show_all_flow_targets falls back to false when the
	 * preference is absent.
	 */
	public static IComponentSyncModel getInstance() {
		IActiveWorkspaceManager iawm = FileSystemResourcesPlugin.getActiveWorkspaceManager();
		synchronized (ComponentSyncModel.class) {
			if(INSTANCE == null) {
				boolean isShowAllBaselines = FileSystemResourcesPlugin.getDefault()
						.getPluginPreferences().getBoolean("show_all_baselines"); //$NON-NLS-1$
				int maxChangesPerChangeSet = FileSystemResourcesPlugin.getDefault()
						.getPluginPreferences().getInt("max_changes_per_change_set"); //$NON-NLS-1$
				
				boolean isShowAllFlow = Platform.getPreferencesService().getBoolean(
                        "com.ibm.team.filesystem.rcp.core", //$NON-NLS-1$
                        "show_all_flow_targets", //$NON-NLS-1$
                        false,
                        null);				

				ComponentSyncModel model = new ComponentSyncModel(iawm, isShowAllBaselines, maxChangesPerChangeSet );
				model.setModelingAllFlows(isShowAllFlow);
				UserLockCacheManager.init(model);
				PortsManager.init(model);
				// Initialization is requested by queuing an event on the new model, not carried
				// out within this method.
				model.queueEvent(new Event(model, ComponentSyncModel.REQUEST_INIT));
				INSTANCE = model;
			}
			return INSTANCE;
		}
	}
	
	/**
	 * Uses the caller's flag value as given, skipping the preference-based derivation in
	 * updateCompareToFlags.
	 */
	public ComponentSyncModel(IActiveWorkspaceManager iawm, int compareToFlags, int maxChangesPerChangeSet) {
		this(iawm, maxChangesPerChangeSet);
		setCompareToFlags(compareToFlags);
	}
	
	/**
	 * Derives compareToFlags from the show-all-baselines choice; see updateCompareToFlags for the
	 * values.
	 */
	public ComponentSyncModel(IActiveWorkspaceManager iawm, boolean isShowAllBaselines, int maxChangesPerChangeSet) {
		this(iawm, maxChangesPerChangeSet);
		updateCompareToFlags(isShowAllBaselines);
	}
	
	/**
	 * Three of the managers receive this model before construction finishes, so during their
	 * constructors maxChangesPerChangeSet is still 0 and compareToFlags is not yet set. Keep any
	 * new field assignment in mind if those constructors start reading the model.
	 */
	private ComponentSyncModel(IActiveWorkspaceManager iawm, int maxChangesPerChangeSet) {
		localSynchronizationManager = new LocalSynchronizationManager(this);
		updateManager = new UpdateManager(this, iawm);
		syncManager = new ComponentSyncManager(iawm);
		eventManager = new EventManager(this, iawm);
		this.maxChangesPerChangeSet = maxChangesPerChangeSet;
	}
	
	@Override
	public IUpdateManager getUpdateManager() {
		return updateManager;
	}
	
	@Override
	public IComponentSyncManager getComponentSyncManager() {
		return syncManager;
	}
	
	public EventManager getEventManager() {
    	return eventManager;
    }
	
	@Override
	public ILocalSynchronizationManager getLocalSynchronizationManager() {
		return localSynchronizationManager;
	}
	
	/**
	 * Precedence is baseline-set context, then multiContext, then every workspace context; the
	 * first two cases give a one-element array, and the last may give an empty one.
	 */
	@Override
	public IMultiComponentSyncContext[] getMultiComponentSyncContexts() {
		if(baselineSetSyncContext != null) {
			return new IMultiComponentSyncContext[] {baselineSetSyncContext};
		}
		if(multiContext != null) {
			return new IMultiComponentSyncContext[] {multiContext};
		}
		synchronized(workspaceContexts) {
			return workspaceContexts.toArray(new IMultiComponentSyncContext[workspaceContexts.size()]);
		}
	}
	
	@Override
	public IWorkspaceSyncContext[] getWorkspaceSyncContexts() {
		synchronized(workspaceContexts) {
			return workspaceContexts.toArray(new IWorkspaceSyncContext[workspaceContexts.size()]);
		}
	}
	
	@Override
	public IWorkspaceSyncContext getWorkspaceSyncContext(IWorkspaceConnection wc) {
		synchronized(workspaceContexts) {
			for (IWorkspaceSyncContext wsc : workspaceContexts) {
				if(wsc.getLocal().equals(wc)) {
					return wsc;
				}
			}
			return null;
		}
	}
	
	@Override
	public IBaselineSetSyncContext getBaselineSetSyncContext() {
		return baselineSetSyncContext;
	}
	
	@Override
	public IComponentSyncContext[] getComponentSyncContexts() {
		synchronized(componentContexts) {
			return componentContexts.toArray(new IComponentSyncContext[componentContexts.size()]);
		}
	}
	
	/**
	 * Returns whichever match comes first in the set's iteration order, which is arbitrary when
	 * one component has several contexts; returns null when there is none.
	 */
	@Override
	public IComponentSyncContext getComponentSyncContext(IConnection connection, IComponentHandle componentHandle) {
		IComponentSyncContext[] contexts = getComponentSyncContexts(connection, componentHandle);
		return contexts.length == 0 ? null : contexts[0];
	}
	
	/**
	 * The map is seeded with the handle's UUID, so it holds exactly one entry and
	 * iterator().next() always finds a list, possibly an empty one.
	 */
	@Override
	public IComponentSyncContext[] getComponentSyncContexts(IConnection connection, IComponentHandle componentHandle) {
		Map<UUID, List<IComponentSyncContext>> map = getComponentSyncContexts(connection, Collections.singletonList(componentHandle));
		Collection<IComponentSyncContext> result = map.values().iterator().next();
		return result.toArray(new IComponentSyncContext[result.size()]);
	}
	
	/**
	 * Every requested UUID gets a list, even with no matching context, and duplicate handles
	 * collapse into one key. For example, with handles A and B, contexts A@conn1, A@conn2 and
	 * C@conn1, and connection conn1, the result is {A:[A@conn1], B:[]}.
	 */
	@Override
	public Map<UUID, List<IComponentSyncContext>> getComponentSyncContexts(IConnection connection, Collection<IComponentHandle> componentHandles) {
		Map<UUID, List<IComponentSyncContext>> componentContextMap = new HashMap<UUID, List<IComponentSyncContext>>();
		Set<UUID> componentUuids = new HashSet<UUID>();
		for (IComponentHandle componentHandle : componentHandles) {
			UUID componentUuid = componentHandle.getItemId();
			componentUuids.add(componentUuid);
			componentContextMap.put(componentUuid, new ArrayList<IComponentSyncContext>());
		}
		synchronized(componentContexts) {
			for (IComponentSyncContext context : componentContexts) {
				UUID componentUuid = context.getComponent().getItemId();
				// A null connection matches every context, whatever its outgoing connection.
				boolean keepOutgoing = connection == null || context.getOutgoingConnection().equals(connection);
				boolean keepComponent = componentUuids.contains(componentUuid);
				if (!keepOutgoing || !keepComponent) {
					continue;
				}
				List<IComponentSyncContext> contexts = componentContextMap.get(componentUuid);
				contexts.add(context);
			}
			return componentContextMap;
		}
	}
	
	@Override
	public ITeamRepository[] getTeamRepositories() {
		synchronized(teamRepositories) {
			return teamRepositories.toArray(new ITeamRepository[teamRepositories.size()]);
		}
	}
	
	@Override
	public boolean isDisposed() {
		return isDisposed;
	}
	
	/**
	 * The flag makes a second call return at once. It is set before anything is disposed, so
	 * refresh loops that check isDisposed stop early. Component contexts are disposed first, then
	 * the update, sync, local synchronization and event managers.
	 */
	@Override
	public void dispose() {
		if(isDisposed) {
			return;
		}
		isDisposed = true;
		for (IComponentSyncContext context : getComponentSyncContexts()) {
			if(!context.isDisposed()) {
				context.dispose();
			}
		}
		if(updateManager != null) {
			updateManager.dispose();
		}
		if(syncManager != null) {
			syncManager.dispose();
		}
		if(localSynchronizationManager != null) {
			localSynchronizationManager.dispose();
		}
		if(eventManager != null) {
			eventManager.dispose();
		}
		// After disposal, getEventManager returns null.
		eventManager = null;
	}
	
	/**
	 * A partial refresh asks each component context for a non-full refresh. A full refresh updates
	 * the component sync manager (10 of 100 units), then spends 90 units on preloading components,
	 * optional dirty-marking and cache building, and refreshing each context. In both cases the
	 * work is bracketed by acquire and release.
	 */
	@Override
	public void refresh(boolean full, IProgressMonitor monitor) throws FileSystemException, TeamRepositoryException {
		long start = 0;
		try {
			acquire();
			if(ModelUtil.TRACE_REFRESH) {
				start = ModelUtil.logBegin(new StringBuilder("ComponentSyncModel.refresh full ").append(full).toString()); //$NON-NLS-1$
			}
			SubMonitor progress = SubMonitor.convert(monitor, (full ? Messages.ComponentSyncModel_23 : Messages.ComponentSyncModel_24), 100);
			try {
				// The check sits inside the try, so the trace end, progress.done and release still
				// run. An early return here also skips the updateManager.block call after the
				// finally blocks.
				if (isDisposed)
					return;
				if (!full) {
					IComponentSyncContext[] contexts = getComponentSyncContexts();
					SubMonitor ml = progress.newChild(100);
					try {
						ml.beginTask(NLS.bind(Messages.ComponentSyncModel_26, contexts.length), contexts.length);
	
						// Each context gets one unit, and cancellation is checked after every
						// context, not before the first one.
						for (int i = 0; i < contexts.length; i++) {
							ml.subTask(NLS.bind(Messages.ComponentSyncModel_27, contexts[i].getComponent().getName()));
							contexts[i].refresh(false, ml.newChild(1));
							if (ml.isCanceled())
								throw new OperationCanceledException();
						}
					} finally {
						ml.done();
					}
				} else {
					// Runs before the contexts are snapshotted, so contexts it adds or removes are
					// reflected in the loop below.
					getComponentSyncManager().update(progress.newChild(10));
					if (progress.isCanceled())
						throw new OperationCanceledException();
		
					final IComponentSyncContext[] contexts = getComponentSyncContexts();
		
					SubMonitor ml = progress.newChild(90);
					try {
						ml.beginTask(NLS.bind(Messages.ComponentSyncModel_25, contexts.length), 100); 

						// preload the components, grouped by repository
						final Map<ITeamRepository, Map<UUID, IComponentHandle>> componentsToFetch = new HashMap<ITeamRepository, Map<UUID,IComponentHandle>>();
						// Components are grouped per repository and keyed by item id, so a
						// component shared by several contexts is fetched only once. Contexts
						// lacking a repository or component are left out of the preload.
						for (IComponentSyncContext context : contexts) {
							ITeamRepository repo = context.localTeamRepository();
							IComponent component = context.getComponent();
							if(repo != null && component != null) {
								Map<UUID, IComponentHandle> components = componentsToFetch.get(repo);
								if(components == null) {
									components = new HashMap<UUID, IComponentHandle>();
									componentsToFetch.put(repo, components);
								}
								components.put(component.getItemId(), component);
							}
						}
						// One batched fetch per repository; the 10 units are split evenly across
						// repositories.
						SubMonitor loopProgress = ml.newChild(10).setWorkRemaining(componentsToFetch.size());
						for (Map.Entry<ITeamRepository, Map<UUID, IComponentHandle>> entry : componentsToFetch.entrySet()) {
							ITeamRepository repo = entry.getKey();
							repo.itemManager().fetchCompleteItemsPermissionAware(new ArrayList<IComponentHandle>(entry.getValue().values()), 1, loopProgress.newChild(1));
						}

						if(input == null) {
							// mark active outgoing items dirty
							for(IComponentSyncContext context : contexts) {
								// The cast below requires every active outgoing activity to
								// implement IMutate, or a ClassCastException ends the refresh.
								Collection<IRemoteActivity> acts = context.getOutgoingActivitySource().getActivities();
								for (IRemoteActivity remoteActivity : acts) {
									if(context.isActive(remoteActivity)) {
										((IMutate)remoteActivity).markDirty();
									}
								}
							}
							
							// Of the remaining 55 units, 2 go to finding new change sets and 3 to
							// link summaries; the remaining units are reset to the context count
							// below.
							ml.setWorkRemaining(55);
							Collection<IChangeSetHandle> changeSets = ModelUtil.newChangeSetsAfterBasis(Arrays.asList(contexts), true, ml.newChild(2));
							// The fresh cache is populated with link summaries for the change sets
							// found above, for use during this pass, and is cleared when the pass
							// ends.
							cache = new QueryCache();
							cache.getChangeSetLinkSummary(changeSets, ml.newChild(3));
						}
		
						ml.setWorkRemaining(contexts.length);
						for (int i = 0; i < contexts.length; i++) {
							ml.subTask(Messages.ComponentSyncModel_16+contexts[i].getComponent().getName());
		
							// A context may lack a local change source, which is skipped, but its
							// local conflict source is always updated.
							ILocalChangeSource local = contexts[i].getLocalChangeSource();
							if(local != null) {
								local.update();
							}
							contexts[i].getLocalConflictSource().update();
		
							ml.subTask("Synchronizing component "+contexts[i].getComponent().getName()); //$NON-NLS-1$
							// A context whose workspace context has a change input gets a full
							// refresh; every other context gets refreshCompare. Both paths require
							// the context to be a ComponentSyncContext.
							boolean isCompareInput = contexts[i].getWorkspaceSyncContext() != null && contexts[i].getWorkspaceSyncContext().getChangeInput() != null;
							if(isCompareInput) {
								((ComponentSyncContext)contexts[i]).refresh(true, ml.newChild(1));
							} else {
								((ComponentSyncContext)contexts[i]).refreshCompare(ml.newChild(1));
							}
		
							if (ml.isCanceled())
								throw new OperationCanceledException();
		
							// Disposal during the loop stops the pass; the finally block still
							// clears the cache and completes the monitor.
							if (isDisposed)
								return;
						}
					} finally {
						cache = null;
						ml.done();
					}
					// Runs only after every context has been refreshed, and only on the full path.
					ILocalSynchronizationManager lsm = getLocalSynchronizationManager();
					if (lsm != null) {
						lsm.update();
					}
				}
			} finally {
				if(ModelUtil.TRACE_REFRESH) {
					ModelUtil.logEnd("ComponentSyncModel.refresh", start); //$NON-NLS-1$
				}
				progress.done();
			}
		} finally {
			release();
		}
		// Runs after release, so only a normal completion waits here. A TimeoutException is
		// swallowed, and refresh still returns normally.
		try {
			updateManager.block(-1);
		} catch (TimeoutException e) {
		}
	}
	
	/**
	 * Registers the same listener for twelve event types on this model and one on the update
	 * manager; removeGenericListener must list exactly the same types to undo this fully.
	 */
	@Override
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
	
	@Override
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
	 * The instance is detached under the class lock but cleaned up outside it, so getInstance may
	 * build a new model while the old one is being disposed. The sync manager is cleared before
	 * dispose, and the lock cache is cleared afterwards.
	 */
	public static void clear() {
		ComponentSyncModel oldModel = null;
		synchronized(ComponentSyncModel.class) {
			oldModel = INSTANCE;
			INSTANCE = null;
		}
		if(oldModel != null) {
			oldModel.syncManager.clear();
			oldModel.dispose();
			UserLockCacheManager.clear();
		}
	}

	/**
	 * A workspace context expands to all of its component contexts, a component context or
	 * outgoing source resolves to one context, and an outgoing activity delivers only its own
	 * change set. Each report compares the outgoing place with the remote outgoing place using
	 * compareToFlags. Gathering takes 10 of 100 units and running takes 90.
	 */
	@Override
	public void deliver(@SuppressWarnings("rawtypes") Collection syncModelElements, DeliverDilemmaHandler handler, IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		IDeliverOperation deliverOp = IOperationFactory.instance.getDeliverOperation(handler);		
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		
		SubMonitor loopProgress = progress.newChild(10).setWorkRemaining(syncModelElements.size());
		for(Object object : syncModelElements) {
			if(object instanceof IWorkspaceSyncContext) {
				IWorkspaceSyncContext wsc = (IWorkspaceSyncContext)object;
				IComponentSyncContext[] contexts = wsc.getComponentSyncContexts();
				SubMonitor componentsProgress = loopProgress.newChild(1).setWorkRemaining(contexts.length);
				for (IComponentSyncContext context : contexts) {
					// Contexts of type 1 are skipped here and in the component-context branch, but
					// the activity branch does not check the type.
					if(context.isOfType(1)) continue;
					IChangeHistorySyncReport report = SyncCache.get().fetch(
							context.getOutgoingTeamPlace(), context.getRemoteOutgoingTeamPlace(),
							compareToFlags, componentsProgress.newChild(1)).syncReport;
					deliverOp.deliver(context.getOutgoingTeamPlace(), context.getRemoteOutgoingTeamPlace(), report, context.getComponent(), true);
				}
			} else if(object instanceof IComponentSyncContext || object instanceof IOutgoingActivitySource) {
				IComponentSyncContext context = ComponentSyncUtil.getContext(object);
				if(context.isOfType(1)) continue;
				IChangeHistorySyncReport report = SyncCache.get().fetch(
						context.getOutgoingTeamPlace(), context.getRemoteOutgoingTeamPlace(),
						compareToFlags, loopProgress.newChild(1)).syncReport;
				deliverOp.deliver(context.getOutgoingTeamPlace(), context.getRemoteOutgoingTeamPlace(), report, context.getComponent(), false);
			} else if(object instanceof IOutgoingRemoteActivity) {
				IOutgoingRemoteActivity activity = (IOutgoingRemoteActivity)object;
				IComponentSyncContext context = activity.getActivitySource().getModel();
				IChangeHistorySyncReport report = SyncCache.get().fetch(
						context.getOutgoingTeamPlace(), context.getRemoteOutgoingTeamPlace(),
						compareToFlags, loopProgress.newChild(1)).syncReport;
				deliverOp.deliver(context.getOutgoingTeamPlace(), context.getRemoteOutgoingTeamPlace(), report, Collections.singletonList(activity.getChangeSetHandle()));
			} else {
				// Thrown while gathering, before deliverOp.run, so an unsupported element means
				// nothing in the collection is delivered.
				throw new IllegalArgumentException("Deliver requires IWorkspaceSyncContext, IComponentSyncContext, OutgoingWorkspaceNode, IOutgoingRemoteActivity"); //$NON-NLS-1$
			}
		}

		deliverOp.run(progress.newChild(90));
	}

	/**
	 * Same shape as deliver, but each report runs from the remote incoming place to the outgoing
	 * place. The extra baseline-group case delivers a single baseline with empty lists for the
	 * remaining arguments.
	 */
	@Override
	public void reverseDeliver(@SuppressWarnings("rawtypes") Collection syncModelElements, DeliverDilemmaHandler handler, IProgressMonitor monitor) throws FileSystemException,
			TeamRepositoryException {
		IDeliverOperation deliverOp = IOperationFactory.instance.getDeliverOperation(handler);		
		SubMonitor progress = SubMonitor.convert(monitor, 100);
		SubMonitor loopProgress = progress.newChild(10).setWorkRemaining(syncModelElements.size());
		for(Object object : syncModelElements) {
			if(object instanceof IWorkspaceSyncContext) {
				IWorkspaceSyncContext wsc = (IWorkspaceSyncContext)object;
				IComponentSyncContext[] contexts = wsc.getComponentSyncContexts();
				SubMonitor componentsProgress = loopProgress.newChild(1).setWorkRemaining(contexts.length);
				for (IComponentSyncContext context : contexts) {
					if(context.isOfType(1)) continue;
					IChangeHistorySyncReport report = SyncCache.get().fetch(
							context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(),
							compareToFlags, componentsProgress.newChild(1)).syncReport;
					deliverOp.deliver(context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, context.getComponent(), true);
				}
			} else if(object instanceof IComponentSyncContext || object instanceof IIncomingActivitySource) {
				IComponentSyncContext context= ComponentSyncUtil.getContext(object);
				if(context.isOfType(1)) continue;
				IChangeHistorySyncReport report = SyncCache.get().fetch(
						context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(),
						compareToFlags, loopProgress.newChild(1)).syncReport;
				deliverOp.deliver(context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, context.getComponent(), false);
			} else if(object instanceof IIncomingRemoteActivity) {
				IIncomingRemoteActivity activity = (IIncomingRemoteActivity)object;
				IComponentSyncContext context = activity.getActivitySource().getModel();
				IChangeHistorySyncReport report = SyncCache.get().fetch(
						context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(),
						compareToFlags, loopProgress.newChild(1)).syncReport;
				deliverOp.deliver(context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, Collections.singletonList(activity.getChangeSetHandle()));
			} else if(object instanceof IIncomingBaselineGroup) {
				IIncomingBaselineGroup bg = (IIncomingBaselineGroup)object;
				IComponentSyncContext context = bg.getActivitySource().getModel();
				IChangeHistorySyncReport report = SyncCache.get().fetch(
						context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(),
						compareToFlags, loopProgress.newChild(1)).syncReport;
				// Only the group's baseline is passed; the two empty lists fill the remaining
				// arguments of this deliver overload.
				deliverOp.deliver(context.getRemoteIncomingTeamPlace(), context.getOutgoingTeamPlace(), report, Collections.singletonList(bg.getBaseline()), Collections.emptyList(),Collections.emptyList());
			} else {
				// Thrown while gathering, before deliverOp.run, so an unsupported element means no
				// reverse delivery happens.
				throw new IllegalArgumentException("Reverse Deliver requires IWorkspaceSyncContext, IComponentSyncContext, IIncomingActivitySource, IIncomingRemoteActivity, IIncomingBaselineGroup"); //$NON-NLS-1$
			}
		}

		deliverOp.run(progress.newChild(90));
	}
	
	private void setCompareToFlags(int compareToFlags) {
		this.compareToFlags = compareToFlags;
	}
	
	/**
	 * Starts from 45 and adds one more bit. Showing all baselines gives 45 | 2 = 47, and otherwise
	 * 45 | 0x10 = 61.
	 */
	public void updateCompareToFlags(boolean showAllBaselines) {
		int flags = 45;
		if(showAllBaselines) {
			flags |= 2;
		} else {
			flags |= 0x10;
		}
		setCompareToFlags(flags);
	}
	
	public int getCompareToFlags() {
		return compareToFlags;
	}
	
	/**
	 * Stores the new value without firing any event; the field is volatile, so other threads see
	 * it on their next read.
	 */
	public void setMaxChangesPerChangeSet(int nChanges) {
		this.maxChangesPerChangeSet = nChanges;
	}
	
	@Override
	public int getMaxChangesPerChangeSet() {
		return maxChangesPerChangeSet;
	}

	@Override
	public boolean isModelingAllFlows() {
		return modelingAllFlows;
	}
	/**
	 * The field is not volatile; getInstance sets it before publishing the model under the class
	 * lock.
	 */
	public void setModelingAllFlows(boolean allFlows) {
		this.modelingAllFlows = allFlows;
	}
	
}
