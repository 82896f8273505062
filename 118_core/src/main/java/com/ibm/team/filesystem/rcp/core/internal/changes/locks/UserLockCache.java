/*
 * A singleton lock cache that layers the current user's own locks over the locks kept by the
 * parent LockCache. updateUserLocks queues the report lists carried by a change event and
 * schedules a background job. That job refreshes the queued streams the model currently flows
 * with, fetches the user's locks from each team repository, rebuilds shareableUserCache from them,
 * and queues a "lock" event when anything changed. getLock answers from the user's reports first
 * and falls back to the inherited lookup. Both user caches are swapped whole through volatile
 * fields, and the queue is guarded by the instance monitor.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.locks;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.rcp.core.internal.FileSystemResourcesPlugin;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.repository.client.TeamPlatform;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.IPropertyChangeEvent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.NotLoggedInException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.client.SCMPlatform;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.core.runtime.jobs.Job;

public class UserLockCache extends LockCache {

	/**
	 * Created lazily by get and dropped by clear; both methods synchronize on the class.
	 */
	static UserLockCache INSTANCE;

	/**
	 * Get the singleton instance of the cache.
	 * 
	 * @return the instance of the cache
	 */
	synchronized static public UserLockCache get() {
		if (INSTANCE == null) {
			INSTANCE = new UserLockCache();
		}
		return INSTANCE;
	}

	/**
	 * Analog to dispose
	 */
	synchronized static public void clear() {
		// After this, the next call to get builds a fresh instance with empty caches and an empty
		// queue.
		INSTANCE = null;
	}

	/**
	 * Each run drains whatever the queue holds when it starts, so reports queued before that point
	 * are handled together.
	 */
	Job updateUserJob = new Job(Messages.UserLockCache_0) {
		@Override
		protected IStatus run(IProgressMonitor monitor) {
			return internalUserCacheUpdate(monitor);
		}
	};

	/**
	 * Keyed by the stream's item id. Replaced whole by internalUserCacheUpdate and never modified
	 * in place.
	 */
	volatile HashMap<UUID, IStreamLockReport> userCache = new HashMap<UUID, IStreamLockReport>();

	volatile ShareableCache shareableUserCache = new ShareableCache();

	List<IStreamLockReport> queue = new ArrayList<IStreamLockReport>();

	/**
	 * Gets the user cache. Reports the locks of the user
	 * 
	 * @return The collection of lock reports
	 */
	public Collection<IStreamLockReport> getStreamLockReportsUserCache() {
		return userCache.values();
	}

	/**
	 * Get the user shareable cache. This is a mapping of shareables to lock infos.
	 * 
	 * @return the user shareable cache
	 */
	public HashMap<IShareable, ShareableCache.ShareableInfo> getShareableUserCache() {
		// Returns the map currently held by shareableUserCache. A later update installs a new map,
		// so a caller holding this one keeps the older snapshot.
		return shareableUserCache.cache;
	}

	public IContributor getLock(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component) {
		IContributor contributor = null;
		// Copied to a local so that all three lookups use the same snapshot even if the job swaps
		// the field meanwhile.
		HashMap<UUID, IStreamLockReport> userCache = this.userCache;
		// Any hit down the chain of stream id, then component, then versionable means the user's
		// own report lists this lock, so the owner is the stream repository's logged-in
		// contributor.
		IStreamLockReport slr = userCache.get(stream.getResolvedWorkspace().getItemId());
		if (slr != null) {
			IComponentLockReport clr = slr.getComponentLockReport(component);
			if (clr != null) {
				IVersionableLock vl = clr.getLockReport(versionable);
				if (vl != null) {
					contributor = stream.teamRepository().loggedInContributor();
				}
			}
		}
		return contributor != null ? contributor : super.getLock(versionable, stream, component);
	}

	/**
	 * Holds information the locked shareable
	 */
	public class LockInfo {
		/**
		 * The stream
		 */
		public IWorkspaceConnection stream;
		/**
		 * The owner
		 */
		public IContributor owner;
	}

	/**
	 * Get the lock information for this shareable.
	 * 
	 * @param shareable
	 *            The shareable
	 * @return The lock information or null if not locked.
	 * @throws FileSystemException
	 */
	public LockInfo getLock(IShareable shareable) throws FileSystemException {
		// The user shareable cache is tried before the inherited shareableCache. The result is
		// null when neither knows the shareable or when getLock finds no owner.
		LockInfo result = null;
		ShareableCache.ShareableInfo info = shareableUserCache.getShareableInfo(shareable);
		if (info == null) {
			info = shareableCache.getShareableInfo(shareable);
		}
		if (info != null) {
			IContributor contributor = getLock(info.versionable, info.stream, info.component);
			if (contributor != null) {
				result = new LockInfo();
				result.owner = contributor;
				result.stream = info.stream;
			}
		}
		return result;
	}

	public void updateUserLocks(final IPropertyChangeEvent userLocksEvent) {
		synchronized (this) {
			if (userLocksEvent != null) {
				// Both old and new reports are queued, so streams that lost user locks and streams
				// that gained them are both refreshed. The unchecked casts assume the event values
				// are lists of stream lock reports.
				queue.addAll((List<IStreamLockReport>) userLocksEvent.getOldValue());
				queue.addAll((List<IStreamLockReport>) userLocksEvent.getNewValue());
			}
			// A null event, as passed by updateUserLockedShareables, queues nothing and only
			// schedules the job 1000 ms out.
			updateUserJob.schedule(1000);
		}
	}

	public void updateUserLockedShareables() {
		updateUserLocks(null);
	}

	private IStatus internalUserCacheUpdate(IProgressMonitor monitor) {
		// The work is reset below to twice the stream count: one unit per refresh plus an equal
		// block for the shareable rebuild. For example, 3 streams give 6 units.
		SubMonitor progress = SubMonitor.convert(monitor, Messages.LockCache_1, 100);
		Collection<IWorkspaceConnection> toRefresh = null;
		synchronized (this) {
			// The queue is drained under the monitor, so reports added while this run works go to
			// the next run.
			toRefresh = getConnections(queue);
			queue.clear();
		}
		progress.setWorkRemaining(toRefresh.size() * 2);
		for (IWorkspaceConnection stream : toRefresh) {
			try {
				stream.refresh(progress.newChild(1));
			} catch (NotLoggedInException e) {
				// not logged in
			} catch (TeamRepositoryException e) {
				// Any repository error other than not being logged in ends the run with an error
				// status, leaving both user caches as they were, although the queue has already
				// been cleared.
				return FileSystemStatusUtil.getStatusFor(e);
			}
		}
		// grab the user's locks from every repository
		HashMap<UUID, IStreamLockReport> userCache = new HashMap<UUID, IStreamLockReport>();
		// A repository the user is not logged into is skipped; other failures are logged and that
		// repository adds no reports.
		for (ITeamRepository repo : TeamPlatform.getTeamRepositoryService().getTeamRepositories()) {
			try {
				Collection<IStreamLockReport> locks = SCMPlatform.getWorkspaceManager(repo).getLocks();
				for (IStreamLockReport streamReport : locks) {
					// Keyed by stream item id, so a second report for the same stream replaces the
					// first.
					userCache.put(streamReport.getStream().getItemId(), streamReport);
				}
			} catch (NotLoggedInException e) {
				// not logged in
			} catch (TeamRepositoryException e) {
				StatusUtil.log(this, e);
			}
		}

		// The shareable mapping is compared first. The report maps are compared only when the
		// mapping is unchanged, because one difference is enough to fire the event.
		boolean changed = shareableUserCache.update(userCache.values(), FileSystemResourcesPlugin.getComponentSyncModel(),
				progress.newChild(toRefresh.size()));
		if (!changed) {
			changed = hasUserCacheChanged(this.userCache, userCache);
		}
		// Assigned only after the comparison, since hasUserCacheChanged needs the previous map.
		this.userCache = userCache;
		if (changed) {
			queueEvent(new Event(this, "lock")); //$NON-NLS-1$
		}
		return Status.OK_STATUS;
	}

	/**
	 * Keeps only queued reports whose stream is among the model's current flows, matched by item
	 * id. The HashSet collapses several reports for one stream into a single refresh.
	 */
	private Collection<IWorkspaceConnection> getConnections(List<IStreamLockReport> reports) {
		// compare the streams that have changed to what we manage
		HashSet<IWorkspaceConnection> currentFlows = CurrentFlowsManager.getCurrentFlows(FileSystemResourcesPlugin.getComponentSyncModel());
		HashMap<UUID, IWorkspaceConnection> streams = new HashMap<UUID, IWorkspaceConnection>();
		for (IWorkspaceConnection stream : currentFlows) {
			streams.put(stream.getResolvedWorkspace().getItemId(), stream);
		}
		HashSet<IWorkspaceConnection> result = new HashSet<IWorkspaceConnection>();
		for (IStreamLockReport slr : reports) {
			IWorkspaceConnection stream = streams.get(slr.getStream().getItemId());
			if (stream != null) {
				result.add(stream);
			}
		}
		return result;
	}

	private boolean hasUserCacheChanged(HashMap<UUID, IStreamLockReport> userCache, HashMap<UUID, IStreamLockReport> newUserCache) {
		// The size check plus the key lookups establish equal key sets; each stream's pair of
		// reports is then compared by the inherited hasCacheChanged.
		if (userCache.size() != newUserCache.size()) {
			return true;
		}

		for (Map.Entry<UUID, IStreamLockReport> newValue : newUserCache.entrySet()) {
			IStreamLockReport streamLockReport = userCache.get(newValue.getKey());
			if (streamLockReport == null) {
				return true;
			}
			if (hasCacheChanged(newValue.getKey(), streamLockReport, newValue.getValue())) {
				return true;
			}
		}
		return false;
	}

}
