package com.ibm.team.filesystem.rcp.core.internal.changes.locks;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.ActivityIterator;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivityFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IActivitySource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteActivity;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IRemoteChangeSummary;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * Focused on querying the locks of versionables.
 */
public class LockQuery {

	/**
	 * Result for {@link LockQuery#countLocks(Object)}.
	 */
	public static class LockCount {
		/**
		 * Number of locks owned by self
		 */
		public int locksOwned;
		/**
		 * Number of locks locked by others
		 */
		public int locksBlocking;
	}

	/**
	 * Compute number of locks for a given activity.
	 * 
	 * @param element
	 *            the activity element
	 * @return the lock count or <code>null</code> if no model available
	 */
	public static LockCount countLocks(Object element) {
		IComponentSyncContext context = null;
		Collection<IVersionableHandle> versionables = null;
		// Tests are not exclusive; if an element implements several of these types, the last
		// matching block decides the context and versionables.
		if (element instanceof IActivityFolder) {
			context = ComponentSyncUtil.getContext(element);
			versionables = getVersionables((IActivityFolder) element);
		}
		if (element instanceof IRemoteActivity) {
			context = ComponentSyncUtil.getContext(element);
			versionables = getVersionables((IRemoteActivity) element);
		}
		if (element instanceof IActivitySource) {
			IActivitySource source = (IActivitySource) element;
			// For sources and unresolved elements the owning model serves as the sync context.
			context = source.getModel();
			// Keyed by item id so a versionable touched by several activities is counted only
			// once.
			HashMap<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
			getVersionables(source, result);
			versionables = result.values();
		}
		if (element instanceof IComponentSyncContext) {
			context = (IComponentSyncContext) element;
			HashMap<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
			getVersionables(context, result);
			versionables = result.values();
		}
		if (element instanceof IUnresolvedSource) {
			IUnresolvedSource source = (IUnresolvedSource) element;
			context = source.getModel();
			HashMap<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
			getVersionables(source, result);
			versionables = result.values();
		}
		if (element instanceof IUnresolvedFolder) {
			IUnresolvedFolder folder = (IUnresolvedFolder) element;
			context = folder.getUnresolvedSource().getModel();
			HashMap<UUID, IVersionableHandle> result = new HashMap<UUID, IVersionableHandle>();
			getVersionables(folder, result);
			versionables = result.values();
		}
		// Elements of any other type yield null instead of a zero count.
		if (context != null && versionables != null) {
			return countLocks(context, versionables);
		} else {
			return null;
		}
	}

	/**
	 * Fast calculation of number of locks for the given set of versionables.
	 * 
	 * @param context
	 *            the sync context
	 * @param versionables
	 *            the set of versionables
	 * @return the lock count
	 */
	public static LockCount countLocks(IComponentSyncContext context, Collection<IVersionableHandle> versionables) {
		LockCount result = new LockCount();
		IWorkspaceConnection stream = context.getIncomingTeamPlace();
		// Without an incoming team place there is no stream to look up, so every count stays zero.
		if (stream != null) {
			IComponentHandle component = context.getComponent();
			// Locks held by the logged-in user count as owned; any other holder counts as
			// blocking.
			IContributor contributor = context.remoteTeamRepository().loggedInContributor();
			UserLockCache cache = UserLockCache.get();
			for (IVersionableHandle versionable : versionables) {
				// Unlock state and locks whose contributor details have not been fetched yet both
				// count as unlocked.
				IContributor lock = cache.getLock(versionable, stream, component);
				if (lock != null) {
					if (lock.sameItemId(contributor)) {
						result.locksOwned++;
					} else {
						result.locksBlocking++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Get the versionables changed in an activity folder.
	 * 
	 * @param folder
	 *            the folder
	 * @return the versionables
	 */
	private static Collection<IVersionableHandle> getVersionables(IActivityFolder folder) {
		// A list, not a map: a versionable changed more than once in the folder is counted once
		// per change.
		List<IVersionableHandle> result = new ArrayList<IVersionableHandle>();
		for (IRemoteChangeSummary rcs : (List<IRemoteChangeSummary>) folder.getActivity().getChanges(folder)) {
			result.add(rcs.getItem());
		}
		return result;
	}

	/**
	 * Get the versionables changed in an activity.
	 * 
	 * @param activity
	 *            the activity
	 * @return the versionables
	 */
	private static Collection<IVersionableHandle> getVersionables(IRemoteActivity activity) {
		List<IVersionableHandle> result = new ArrayList<IVersionableHandle>();
		for (IRemoteChangeSummary rcs : (List<IRemoteChangeSummary>) activity.getChanges()) {
			result.add(rcs.getItem());
		}
		return result;
	}

	/**
	 * Get set of versionables from an activity source.
	 * 
	 * @param source
	 *            the source
	 * @param result
	 *            resulting set of versionables
	 */
	private static void getVersionables(IActivitySource source, final HashMap<UUID, IVersionableHandle> result) {
		new ActivityIterator(source) {
			@Override
			public void visit(IRemoteActivity activity) {
				for (IRemoteChangeSummary rcs : (List<IRemoteChangeSummary>) activity.getChanges()) {
					IVersionableHandle versionable = rcs.getItem();
					result.put(versionable.getItemId(), versionable);
				}
			}
		}.iterate();
	}

	/**
	 * Get set of versionables from a context.
	 * 
	 * @param context
	 *            the context
	 * @param result
	 *            resulting set of versionables
	 */
	private static void getVersionables(IComponentSyncContext context, final HashMap<UUID, IVersionableHandle> result) {
		new ActivityIterator(context) {
			@Override
			public void visit(IRemoteActivity activity) {
				for (IRemoteChangeSummary rcs : (List<IRemoteChangeSummary>) activity.getChanges()) {
					IVersionableHandle versionable = rcs.getItem();
					result.put(versionable.getItemId(), versionable);
				}
			}
		}.iterate();
		// A context also counts versionables from its unresolved changes, merged into the same
		// map, so overlaps with activity changes are counted once.
		getVersionables(context.getUnresolvedSource(), result);
	}

	/**
	 * Get set of versionables from an unresolved folder.
	 * 
	 * @param folder
	 *            the folder
	 * @param result
	 *            resulting set of versionables
	 */
	private static void getVersionables(IUnresolvedFolder folder, HashMap<UUID, IVersionableHandle> result) {
		for (IUnresolvedItem item : folder.getItems()) {
			for (IVersionableHandle versionable : item.getHandles()) {
				result.put(versionable.getItemId(), versionable);
			}
		}
	}

	/**
	 * Get set of versionables from an unresolved source.
	 * 
	 * @param source
	 *            the source
	 * @param result
	 *            resulting set of versionables
	 */
	private static void getVersionables(IUnresolvedSource source, HashMap<UUID, IVersionableHandle> result) {
		for (IUnresolvedFolder folder : source.getFolders()) {
			getVersionables(folder, result);
		}
	}
}
