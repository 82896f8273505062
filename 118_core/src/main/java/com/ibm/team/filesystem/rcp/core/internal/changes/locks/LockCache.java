package com.ibm.team.filesystem.rcp.core.internal.changes.locks;

import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.ConnectionException;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.ILockSearchResult;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Cache for "check-out" state including all lock information, owners of locks,
 * and enhanced shareable information about folders and resources in workspace.
 * 
 * The states in this cache can be compared to what the user has (on demand)
 * requested as workspaces and components in the IComponentSyncModel, i.e.
 * locking state for local shareable resources are looked up in this cache.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class LockCache extends EventSource {

	volatile HashMap<IWorkspaceConnection, ILockSearchResult> cache = new HashMap<IWorkspaceConnection, ILockSearchResult>();

	volatile HashMap<UUID, IContributor> contributorsCache = new HashMap<UUID, IContributor>();

	volatile ShareableCache shareableCache = new ShareableCache();

	public static final String LOCK = "lock"; //$NON-NLS-1$

	/**
	 * Get locking user for a versionable wrt a given component in a given
	 * stream from locking cache.
	 * 
	 * @param versionable
	 *            the versionable handle
	 * @param stream
	 *            the stream
	 * @param component
	 *            the component
	 * @return the contributor locking the versionable, or <code>null</code>
	 */
	public IContributor getLock(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component) {
		// Local copies pin one snapshot of each map, since the background job may replace the
		// fields while this lookup runs.
		HashMap<IWorkspaceConnection, ILockSearchResult> cache = this.cache;
		HashMap<UUID, IContributor> contributorsCache = this.contributorsCache;
		ILockSearchResult lsr = cache.get(stream);
		IContributorHandle contributorHandle = null;
		if (lsr != null) {
			// The first report holding a lock on the versionable for this component wins; later
			// reports are not consulted.
			for (IStreamLockReport slr : lsr.getReports()) {
				IComponentLockReport clr = slr.getComponentLockReport(component);
				if (clr != null) {
					IVersionableLock vl = clr.getLockReport(versionable);
					if (vl != null) {
						contributorHandle = vl.getContributor();
						break;
					}
				}
			}
		}
		// Yields null when the contributor details have not been fetched yet, even if a lock
		// exists.
		return contributorHandle != null ? contributorsCache.get(contributorHandle.getItemId()) : null;
	}

	/**
	 * Update the cache for the given stream.
	 * 
	 * @param stream
	 *            the stream
	 */
	public void update(IWorkspaceConnection stream) {
		synchronized (this) {
			// The queue is a set, so asking for the same stream repeatedly before the job runs
			// refreshes it only once.
			queue.add(stream);
			updateJob.schedule(1000);
		}
	}

	/**
	 * Queue the given stream for a refresh of its lock information.
	 * 
	 * @param stream
	 */
	public void remove(IWorkspaceConnection stream) {
		synchronized (this) {
			// Does not drop the stream's entry directly; it queues a refetch just like update, and
			// a stream no longer found is then dropped from the cache.
			queue.add(stream);
			updateJob.schedule(1000);
		}
	}

	/**
	 * Schedule a rebuild of the cached shareable information.
	 */
	public void updateLockedShareables() {
		synchronized (this) {
			// Schedules without queuing a stream, so the job only recomputes the shareable cache
			// from the existing lock results.
			updateJob.schedule(1000);
		}
	}

	/**
	 * Get the lock information of the streams currently being looked after. The
	 * map is lazily updated in the background via
	 * {@link #update(IWorkspaceConnection)} and
	 * {@link #remove(IWorkspaceConnection)}.
	 * 
	 * @return mapping from stream to its lock search result
	 */
	public HashMap<IWorkspaceConnection, ILockSearchResult> getStreamLockReportsCache() {
		return cache;
	}

	/**
	 * Get the set of shareables with additional information like if it is under
	 * or partially under a lock.
	 * 
	 * @return set of shareables
	 */
	public HashMap<IShareable, ShareableCache.ShareableInfo> getShareableCache() {
		return shareableCache.cache;
	}

	/**
	 * Get set of owners of locks currently being looked after.
	 * 
	 * @return set of contributors
	 */
	public Collection<IContributor> getOwnersCache() {
		return contributorsCache.values();
	}

	HashSet<IWorkspaceConnection> queue = new HashSet<IWorkspaceConnection>();

	Job updateJob = new Job(Messages.LockCache_0) {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			return internalCacheUpdate(monitor);
		}

		@Override
		public boolean shouldRun() {
			// Running or scheduling is refused once the plugin instance is gone, so no fetch
			// starts during shutdown.
			return !isShuttingDown();
		}

		protected boolean isShuttingDown() {
			if (FileSystemResourcesPlugin.getDefault() == null)
				return true;
			return false;
		}

		@Override
		public boolean shouldSchedule() {
			return !isShuttingDown();
		}
	};

	/**
	 * Update all caches by fetching new state of locking for workspaces queued
	 * via {@link #update(IWorkspaceConnection)} or
	 * {@link #remove(IWorkspaceConnection)}.
	 * 
	 * @param monitor
	 *            progress monitor
	 * @return status
	 */
	private IStatus internalCacheUpdate(IProgressMonitor monitor) {
		SubMonitor progress = SubMonitor.convert(monitor, Messages.LockCache_1, 100);
		// Work is done on copies and published afterwards, so readers never see a half-updated
		// map.
		HashMap<IWorkspaceConnection, ILockSearchResult> cache = new HashMap<IWorkspaceConnection, ILockSearchResult>(this.cache);
		HashMap<UUID, IContributor> contributorsCache = new HashMap<UUID, IContributor>(this.contributorsCache);

		HashSet<IWorkspaceConnection> queue;
		boolean changed;
		synchronized (this) {
			// The queue is taken and cleared under the lock; streams queued while the job runs
			// wait for the next run.
			queue = new HashSet<IWorkspaceConnection>(this.queue);
			this.queue.clear();
			changed = false;
		}

		try {
			// Three units per stream: one for fetching locks, one for fetching contributors, and
			// one share of the shareable cache update.
			progress.setWorkRemaining(queue.size() * 3);
			for (IWorkspaceConnection stream : queue) {
				ILockSearchResult result;
				try {
					result = stream.getLocks(progress.newChild(1));
				} catch (ItemNotFoundException e) {
					// A stream that no longer exists is dropped from this run and from the cache.
					cache.remove(stream);
					continue;
				} catch (NotLoggedInException e) {
					synchronized (this) {
						// Login and connection failures put the stream back on the queue, but
						// nothing reschedules the job; the retry only happens on the next
						// scheduled run.
						this.queue.add(stream);
						continue;
					}
				} catch (ConnectionException e) {
					synchronized (this) {
						this.queue.add(stream);
						continue;
					}
				}
				cache.put(stream, result);

				// lock info contains no contributor details, so need to fetch
				// details
				HashMap<UUID, IContributorHandle> contributorHandles = new HashMap<UUID, IContributorHandle>();
				for (IStreamLockReport streamReport : result.getReports()) {
					for (IComponentLockReport componentReport : streamReport.getComponentLocks()) {
						for (IVersionableLock versionableLock : componentReport.getLocks()) {
							IContributorHandle contributor = versionableLock.getContributor();
							// Keyed by item id so each contributor is fetched only once per
							// stream, however many locks it holds.
							contributorHandles.put(contributor.getItemId(), contributor);
						}
					}
				}
				List<IContributor> contributors = stream.teamRepository().itemManager()
						.fetchCompleteItems(new ArrayList(contributorHandles.values()), 0, progress.newChild(1));
				contributorHandles = null; // dispose
				for (IContributor contributor : contributors) {
					contributorsCache.put(contributor.getItemId(), contributor);
				}
				contributors = null; // dispose
			}

			// compute new shareables cache
			List<IStreamLockReport> reports = new ArrayList<IStreamLockReport>();
			for (ILockSearchResult lsr : cache.values()) {
				reports.addAll(lsr.getReports());
			}
			// Recomputed from all cached streams, not only the ones refreshed in this run.
			changed = shareableCache.update(reports, FileSystemResourcesPlugin.getComponentSyncModel(), progress.newChild(queue.size()));
		} catch (TeamRepositoryException e) {
			return FileSystemStatusUtil.getStatusFor(e);
		}

		synchronized (this) { // update cache
			// Checks short-circuit: a shareable change alone is enough, and the cheaper map
			// comparisons are skipped once any change is found.
			if (!changed) {
				changed = hasContributorsCacheChanged(this.contributorsCache, contributorsCache);
				if (!changed) {
					changed = hasCacheChanged(this.cache, cache);
				}
			}
			// Both maps are published together under the lock, which keeps them consistent with
			// each other for code that synchronizes on this object.
			this.contributorsCache = contributorsCache;
			this.cache = cache;
		}

		if (changed) {
			queueEvent(new Event(this, LOCK));
		}

		return Status.OK_STATUS;
	}

	/**
	 * Test if cached lock information has changed.
	 * 
	 * @param cache
	 *            previous set
	 * @param newCache
	 *            new set
	 * @return <code>true</code> if changed, otherwise <code>false</code>
	 */
	private boolean hasCacheChanged(HashMap<IWorkspaceConnection, ILockSearchResult> cache, HashMap<IWorkspaceConnection, ILockSearchResult> newCache) {
		if (cache.size() != newCache.size()) {
			return true;
		}
		for (Map.Entry<IWorkspaceConnection, ILockSearchResult> newEntry : newCache.entrySet()) {
			ILockSearchResult newLockSearchResult = newEntry.getValue();
			ILockSearchResult lockSearchResult = cache.get(newEntry.getKey());
			if (lockSearchResult == null) {
				return true;
			}
			Collection<IStreamLockReport> streamLockReports = lockSearchResult.getReports();
			Collection<IStreamLockReport> newStreamLockReports = newLockSearchResult.getReports();
			if (streamLockReports.size() != newStreamLockReports.size()) {
				return true;
			}
			if (streamLockReports.size() == 0) {
				continue;
			}
			// Only a single report per stream is compared in detail; two or more reports always
			// count as changed, which at worst raises an extra event.
			if (streamLockReports.size() == 1) {
				IStreamLockReport streamLockReport = (IStreamLockReport)streamLockReports.toArray()[0];
				IStreamLockReport newStreamLockReport = (IStreamLockReport)newStreamLockReports.toArray()[0];
				// The resolved workspace id of the connection must match each report's stream,
				// otherwise the per-report check throws.
				if (hasCacheChanged(newEntry.getKey().getResolvedWorkspace().getItemId(), streamLockReport, newStreamLockReport)) {
					return true;
				}
			} else {
				return true;
			}
		}
		return false;
	}

	boolean hasCacheChanged(UUID workspaceItemId, IStreamLockReport streamLockReport, IStreamLockReport newStreamLockReport) {
		// Rejects reports that belong to a different stream; both reports must describe the
		// connection being compared.
		if (!streamLockReport.getStream().getItemId().equals(workspaceItemId)) {
			throw new IllegalArgumentException();
		}
		if (!newStreamLockReport.getStream().getItemId().equals(workspaceItemId)) {
			throw new IllegalArgumentException();
		}

		if (streamLockReport.getComponentLocks().size() != newStreamLockReport.getComponentLocks().size()) {
			return true;
		}

		for (IComponentLockReport newComponentLockReport : newStreamLockReport.getComponentLocks()) {
			IComponentLockReport componentLockReport = streamLockReport.getComponentLockReport(newComponentLockReport.getComponent());
			if (componentLockReport == null) {
				return true;
			}
			if (newComponentLockReport.getLocks().size() != componentLockReport.getLocks().size()) {
				return true;
			}
			for (IVersionableLock newVersionableLock : newComponentLockReport.getLocks()) {
				IVersionableLock versionableLock = componentLockReport.getLockReport(newVersionableLock.getVersionable());
				if (versionableLock == null) {
					return true;
				}

				// Same lock holder is compared by item id, so a contributor whose details changed
				// is caught by the contributor comparison instead.
				if (!newVersionableLock.getContributor().sameItemId(versionableLock.getContributor())) {
					return true;
				}
			}
		}

		return false;
	}

	private boolean hasContributorsCacheChanged(HashMap<UUID, IContributor> contributorsCache, HashMap<UUID, IContributor> newContributorsCache) {
		if (contributorsCache.size() != newContributorsCache.size()) {
			return true;
		}
		for (Map.Entry<UUID, IContributor> newEntry : newContributorsCache.entrySet()) {
			IContributor contributor = contributorsCache.get(newEntry.getKey());
			if (contributor == null) {
				return true;
			}
			// Equal state ids mean the fetched contributor details are unchanged; a rename or
			// other edit gives a new state id.
			if (!contributor.sameStateId(newEntry.getValue())) {
				return true;
			}
		}
		return false;
	}

}
