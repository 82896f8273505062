/*
 * A singleton listener that keeps UserLockCache in step with the component sync model. init
 * registers listeners on a CurrentFlowsManager for the model, on the model itself and on each
 * current flow stream, then updates the cache per stream. clear removes those listeners, disposes
 * the helpers and drops both singletons. handleEvents routes flow changes, model refreshes,
 * per-stream lock changes and user lock changes to the matching cache updates. currentFlows
 * records exactly which streams carry a "stream locks" listener, so it must change whenever
 * listeners are added or removed.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.locks;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.repository.client.util.IEvent;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.IWorkspaceManager;

import java.util.Collection;
import java.util.List;

public class UserLockCacheManager implements IListener {
	static UserLockCacheManager INSTANCE = null;

	/**
	 * Inits the UserLockCacheManager. This initializes a lock cache that updates with a {@link UserLockDelegate}.
	 * 
	 * @param model
	 *            Is used to get the streams of interests
	 */
	synchronized static public void init(IComponentSyncModel model) {
		// A second init call is ignored, even when it passes a different model.
		if (INSTANCE != null) {
			return;
		}
		INSTANCE = new UserLockCacheManager();
		INSTANCE.model = model;

		INSTANCE.cfm = new CurrentFlowsManager(model);
		// This snapshot is what updateCurrentFlows later diffs against and what clear uses to
		// remove stream listeners.
		INSTANCE.currentFlows = INSTANCE.cfm.getCurrentFlows();
		INSTANCE.cfm.addGenericListener("current_flows_components", INSTANCE); //$NON-NLS-1$
		model.addGenericListener("shareablesChangedRefreshed", INSTANCE); //$NON-NLS-1$
		model.addGenericListener("refreshedRemoteCompleted", INSTANCE); //$NON-NLS-1$
		// The delegate is built with this manager and disposed in clear.
		INSTANCE.delegate = new UserLockDelegate(INSTANCE);
		for (IWorkspaceConnection stream : INSTANCE.currentFlows) {
			stream.addGenericListener("stream locks", INSTANCE); //$NON-NLS-1$
			UserLockCache.get().update(stream);
		}
	}

	synchronized static public void clear() {
		if (INSTANCE == null) {
			return;
		}
		// Listeners are removed from exactly the streams in currentFlows, which is why
		// updateCurrentFlows keeps that field in step.
		for (IWorkspaceConnection workspaceConnection : INSTANCE.currentFlows) {
			workspaceConnection.removeGenericListener("stream locks", INSTANCE); //$NON-NLS-1$
		}

		INSTANCE.cfm.dispose();
		INSTANCE.cfm.removeGenericListener("current_flows_components", INSTANCE); //$NON-NLS-1$
		INSTANCE.model.removeGenericListener("shareablesChangedRefreshed", INSTANCE); //$NON-NLS-1$
		INSTANCE.model.removeGenericListener("refreshedRemoteCompleted", INSTANCE); //$NON-NLS-1$
		INSTANCE.delegate.dispose();
		// Drops the cache singleton as well, so a later init works with a new, empty cache.
		UserLockCache.clear();
		INSTANCE.model = null;
		INSTANCE = null;
	}

	IComponentSyncModel model;

	CurrentFlowsManager cfm;

	Collection<IWorkspaceConnection> currentFlows;

	UserLockDelegate delegate;

	@SuppressWarnings("unchecked")
	@Override
	public void handleEvents(List events) {
		for (IEvent event : (List<IEvent>) events) {
			String type = event.getEventType();
			// A flow change first adjusts the stream listeners and then recomputes both shareable
			// mappings.
			if (type.equals("current_flows_components")) { //$NON-NLS-1$
				updateCurrentFlows();
				updateShareables();
			}
			if (type.equals("refreshedRemoteCompleted") || type.equals("shareablesChangedRefreshed")) { //$NON-NLS-1$ //$NON-NLS-2$
				updateShareables();
			}
			if (event instanceof IPropertyChangeEvent) {
				IPropertyChangeEvent pce = (IPropertyChangeEvent) event;
				// A lock change on one stream updates only that stream's entry in the cache.
				if (event.getEventSource() instanceof IWorkspaceConnection && pce.getCategories().contains("stream locks")) { //$NON-NLS-1$
					IWorkspaceConnection stream = (IWorkspaceConnection) event.getEventSource();
					UserLockCache.get().update(stream);
				}
				// A user_locks change from a workspace manager passes its old and new report lists
				// to updateUserLocks.
				if (event.getEventSource() instanceof IWorkspaceManager && pce.getCategories().contains("user_locks")) { //$NON-NLS-1$
					IWorkspaceManager eventSource = (IWorkspaceManager) event.getEventSource();
					UserLockCache.get().updateUserLocks(pce);
				}
			}
		}
	}

	private void updateCurrentFlows() {
		// Diffs old against new flows using the collections' contains. Dropped streams lose their
		// listener and their cache entry; added streams gain a listener and get an update.
		final Collection<IWorkspaceConnection> currentFlows = cfm.getCurrentFlows();
		for (IWorkspaceConnection stream : this.currentFlows) {
			if (!currentFlows.contains(stream)) {
				stream.removeGenericListener("stream locks", this); //$NON-NLS-1$
				UserLockCache.get().remove(stream);
			}
		}
		for (IWorkspaceConnection stream : currentFlows) {
			if (!this.currentFlows.contains(stream)) {
				stream.addGenericListener("stream locks", this); //$NON-NLS-1$
				UserLockCache.get().update(stream);
			}
		}

		// Replaced only after both loops, since each loop needs the old set for its check.
		this.currentFlows = currentFlows;
	}

	private void updateShareables() {
		// Refreshes the inherited shareable mapping and then schedules the user-lock job, which
		// rebuilds the user mapping in the background.
		UserLockCache.get().updateLockedShareables();
		UserLockCache.get().updateUserLockedShareables();
	}

}
