package com.ibm.team.filesystem.rcp.core.internal.changes.locks;

import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.client.util.IListener;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Manager for current flows.
 */
public class CurrentFlowsManager extends EventSource implements IListener {

	IComponentSyncModel model;

	/**
	 * Notification for {@link #getCurrentFlows()} change.
	 */
	public static final String CURRENT_FLOWS = "current_flows"; //$NON-NLS-1$

	/**
	 * Notification for {@link #getCurrentFlowsAndComponents()} change.
	 */
	public static final String CURRENT_FLOWS_AND_COMPONENTS = "current_flows_components"; //$NON-NLS-1$

	/**
	 * Replaced as a whole by the background update and never modified in place, so readers that
	 * take a reference keep a consistent snapshot while a newer map is published.
	 */
	volatile HashMap<IWorkspaceConnection, HashSet<UUID>> stream2ComponentItemIds;

	/**
	 * Creates and starts to manage the current flows of the given model. The
	 * manager is also maintaining a set of all components for each stream.
	 * 
	 * @param model
	 *            the model
	 */
	public CurrentFlowsManager(IComponentSyncModel model) {
		this.model = model;
		// Computed synchronously so the getters return real data before the first background
		// update has run.
		this.stream2ComponentItemIds = getCurrentFlowsAndComponents(model);
		// Only these two model notifications trigger a resync; other model events leave the cached
		// mapping untouched.
		model.addGenericListener("refreshedRemoteCompleted", this); //$NON-NLS-1$
		model.addGenericListener("componentSyncContexts", this); //$NON-NLS-1$
	}

	/**
	 * Get the flows currently monitored in the model. The flows are sync in
	 * background.
	 * 
	 * @return collection of flows
	 */
	public Collection<IWorkspaceConnection> getCurrentFlows() {
		// Returns the key view of the map current at call time; a later update swaps in a new map
		// and this view does not follow it.
		return stream2ComponentItemIds.keySet();
	}

	/**
	 * Get a mapping of current flows to a set of item ids of components in each
	 * flow. The flows are sync in background.
	 * 
	 * @return mapping from stream to set of component item ids
	 */
	public HashMap<IWorkspaceConnection, HashSet<UUID>> getCurrentFlowsAndComponents() {
		return stream2ComponentItemIds;
	}

	@Override
	public void handleEvents(List events) {
		// Rescheduling an already waiting job does not queue a second run, so a burst of events
		// within the one second delay collapses into a single update.
		updateJob.schedule(1000);
	}

	/**
	 * Stop observing the model.
	 */
	public void dispose() {
		// Must mirror the two listener registrations in the constructor; a scheduled update may
		// still run once after disposal.
		model.removeGenericListener("refreshedRemoteCompleted", this); //$NON-NLS-1$
		model.removeGenericListener("componentSyncContexts", this); //$NON-NLS-1$
	}

	/**
	 * Get a mapping of current flows to a set of item ids of components in each
	 * flow.
	 * 
	 * @param model
	 *            the model
	 * @return the mapping from stream to set of component item ids
	 */
	public static HashMap<IWorkspaceConnection, HashSet<UUID>> getCurrentFlowsAndComponents(IComponentSyncModel model) {
		HashMap<IWorkspaceConnection, HashSet<UUID>> result = new HashMap<IWorkspaceConnection, HashSet<UUID>>();
		IComponentSyncContext[] componentSyncContexts = model.getComponentSyncContexts();
		for (IComponentSyncContext context : componentSyncContexts) {
			IWorkspaceConnection wc = context.getIncomingTeamPlace();
			// Only incoming team places that are streams are tracked; contexts with no incoming
			// place or a workspace as incoming place are skipped.
			if (wc != null && wc.isStream()) {
				HashSet<UUID> value = result.get(wc);
				// Several contexts can share one stream, so component ids are merged into one set
				// per stream; two components on stream S give S -> {c1, c2}.
				if (value == null) {
					value = new HashSet<UUID>();
					result.put(wc, value);
				}
				value.add(context.getComponent().getItemId());
			}
		}
		return result;
	}

	/**
	 * Get a set of flows (streams) currently observed in the model.
	 * 
	 * @param model
	 *            the model
	 * @return set of streams
	 */
	public static HashSet<IWorkspaceConnection> getCurrentFlows(IComponentSyncModel model) {
		HashSet<IWorkspaceConnection> streams = new HashSet<IWorkspaceConnection>();
		IComponentSyncContext[] componentSyncContexts = model.getComponentSyncContexts();
		for (IComponentSyncContext context : componentSyncContexts) {
			IWorkspaceConnection wc = context.getIncomingTeamPlace();
			if (wc != null && wc.isStream()) {
				streams.add(wc);
			}
		}
		return streams;
	}

	Job updateJob = new Job(Messages.LockCache_0) {
		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.core.runtime.jobs.Job#run(org.eclipse.core.runtime.
		 * IProgressMonitor)
		 */
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			return update(monitor);
		}
	};

	/**
	 * Sync latest state from current model.
	 * 
	 * @param monitor
	 *            progress monitor
	 * @return status
	 */
	private IStatus update(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, Messages.LockCache_1, 100);
		HashMap<IWorkspaceConnection, HashSet<UUID>> newStream2ComponentItemIds = getCurrentFlowsAndComponents(model);
		// Map equality compares keys and component sets, so no event fires when nothing changed.
		if (!newStream2ComponentItemIds.equals(stream2ComponentItemIds)) {
			// Must be computed before the field is replaced, since it compares the old key set
			// with the new one.
			boolean sameStreams = stream2ComponentItemIds.keySet().equals(newStream2ComponentItemIds.keySet());
			stream2ComponentItemIds = newStream2ComponentItemIds;
			queueEvent(new Event(this, CURRENT_FLOWS_AND_COMPONENTS));
			// CURRENT_FLOWS fires only when streams were added or removed; a change limited to
			// components raises CURRENT_FLOWS_AND_COMPONENTS alone.
			if (!sameStreams) {
				queueEvent(new Event(this, CURRENT_FLOWS));
			}
		}
		progress.done();
		return Status.OK_STATUS;
	}
}
