/*
 * Maps local shareables to the versionable, stream connection and component of a lock, and
 * rebuilds that map from stream lock reports. update goes through every stream report, its
 * component reports and their versionable locks. For each one it uses findWorkspaces to pick the
 * local workspaces whose incoming flow is the report's stream for that component, then asks
 * ComponentSyncUtil for the matching shareable in each workspace. The finished map replaces the
 * old one in a single assignment. The two hasChanged overloads compare old and new maps so the
 * caller can decide whether to announce a change.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.locks;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.rcp.core.internal.Messages;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentSyncUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncModel;
import com.ibm.team.repository.rcp.core.utils.StatusUtil;
import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;
import com.ibm.team.scm.common.IWorkspaceHandle;
import com.ibm.team.scm.common.dto.IComponentLockReport;
import com.ibm.team.scm.common.dto.IStreamLockReport;
import com.ibm.team.scm.common.dto.IVersionableLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class ShareableCache {

	/**
	 * Public, mutable holder for the lock's versionable, the incoming stream connection and the
	 * component of one shareable.
	 */
	static public class ShareableInfo {
		public IVersionableHandle versionable;
		public IWorkspaceConnection stream;
		public IComponentHandle component;

		ShareableInfo(IVersionableHandle versionable, IWorkspaceConnection stream, IComponentHandle component) {
			this.versionable = versionable;
			this.stream = stream;
			this.component = component;
		}
	}

	/**
	 * Never modified after it is published; update builds a new map and swaps the reference. A
	 * reader therefore sees either the old map or the new one, and volatile makes the new
	 * reference visible to other threads.
	 */
	volatile HashMap<IShareable, ShareableInfo> cache = new HashMap<IShareable, ShareableInfo>();

	/**
	 * Get a locking info for the shareable
	 * 
	 * @param shareable
	 *            The shareable
	 * @return The lock info
	 */
	public ShareableInfo getShareableInfo(IShareable shareable) {
		// Returns null for any shareable not found during the last update, including every
		// shareable before the first update.
		return cache.get(shareable);
	}

	/**
	 * Updates the cache based on the provided stream lock reports and the managed streams in the model. The old information is replaced
	 * 
	 * @param reports
	 *            The stream lock reports
	 * @param model
	 *            The model from which we get the managed streams
	 * @param monitor
	 *            The progress moinitor
	 * @return True if the cache has changed, False otherwise.
	 */
	public boolean update(Collection<IStreamLockReport> reports, IComponentSyncModel model, IProgressMonitor monitor) {
		// Progress is split in layers: one unit per stream report, then one per component report,
		// one per lock, and finally one per candidate workspace.
		SubMonitor progress = SubMonitor.convert(monitor, Messages.LockCache_1, reports.size());
		// This local map shadows the field, so readers keep seeing the old map until the swap at
		// the end.
		HashMap<IShareable, ShareableInfo> cache = new HashMap<IShareable, ShareableInfo>();
		IComponentSyncContext[] contexts = model.getComponentSyncContexts();
		for (IStreamLockReport slr : reports) {
			final Collection<IComponentLockReport> clrs = slr.getComponentLocks();
			SubMonitor componentProgress = progress.newChild(1);
			componentProgress.setWorkRemaining(clrs.size());
			for (IComponentLockReport clr : clrs) {
				final Collection<IVersionableLock> locks = clr.getLocks();
				SubMonitor versionableProgress = componentProgress.newChild(1);
				versionableProgress.setWorkRemaining(locks.size());
				IComponentHandle component = clr.getComponent();
				// One-element array used as an out-parameter so findWorkspaces can also hand back
				// the incoming connection. It stays null when no context matches, but then the
				// workspace list is empty and no entry is built with it.
				IWorkspaceConnection[] streamConnection = new IWorkspaceConnection[1];
				final Collection<IWorkspaceHandle> workspaces = findWorkspaces(slr.getStream(), component, contexts, streamConnection);
				for (IVersionableLock vl : locks) {
					SubMonitor workspaceProgress = versionableProgress.newChild(1);
					workspaceProgress.setWorkRemaining(workspaces.size());
					IVersionableHandle versionable = vl.getVersionable();
					for (IWorkspaceHandle workspace : workspaces) {
						IShareable shareable = null;
						try {
							shareable = ComponentSyncUtil.findShareable(workspace, component, versionable, workspaceProgress.newChild(1));
						} catch (FileSystemException e) {
							// A failed lookup in one workspace is logged, and the next workspace
							// is still tried.
							StatusUtil.log(this, e);
						}
						// The first workspace that yields a shareable wins and the rest are
						// skipped. If two locks resolve to the same shareable, the later put
						// overwrites the earlier one.
						if (shareable != null) {
							cache.put(shareable, new ShareableInfo(versionable, streamConnection[0], component));
							// one is enough
							break;
						}
					}
					workspaceProgress.done();
				}
				versionableProgress.done();
			}
			componentProgress.done();
		}

		// The comparison must run before the assignment, because this.cache still holds the
		// previous map here.
		boolean result = hasChanged(this.cache, cache);
		this.cache = cache;
		progress.done();
		return result;
	}

	/*
	 * Just finds the currently managed workspaces that we have locks for
	 */
	private List<IWorkspaceHandle> findWorkspaces(IWorkspaceHandle stream, IComponentHandle component, IComponentSyncContext[] contexts,
			IWorkspaceConnection[] streamConnection) {
		// A context contributes its outgoing workspace only when it is local, its component
		// matches, and its incoming team place resolves to the report's stream. When several
		// contexts match, streamConnection ends up holding the last match's incoming connection.
		List<IWorkspaceHandle> workspaces = new ArrayList<IWorkspaceHandle>();
		for (IComponentSyncContext context : contexts) {
			if (context.isLocal()) {
				IWorkspaceConnection incomingTeamPlace = context.getIncomingTeamPlace();
				// The incoming team place is null-checked before it is resolved, so contexts
				// without one are skipped.
				if (context.getComponent().sameItemId(component)
						&& (incomingTeamPlace != null && (stream.sameItemId(incomingTeamPlace.getResolvedWorkspace())))) {
					workspaces.add(context.getOutgoingTeamPlace().getResolvedWorkspace());
					streamConnection[0] = context.getIncomingTeamPlace();
				}
			}
		}
		return workspaces;
	}

	private boolean hasChanged(HashMap<IShareable, ShareableInfo> cache, HashMap<IShareable, ShareableInfo> newCache) {
		// With equal sizes, requiring each new key to exist in the old map makes the key sets
		// equal. For example, old {a,b} and new {a,c} pass the size check but fail on c.
		if (cache.size() != newCache.size()) {
			return true;
		}
		for (Map.Entry<IShareable, ShareableInfo> newEntry : newCache.entrySet()) {
			ShareableInfo info = cache.get(newEntry.getKey());
			if (info == null) {
				return true;
			}
			if (hasChanged(info, newEntry.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Versionable and component are compared by item id, while the stream connection is compared
	 * by reference identity.
	 */
	private boolean hasChanged(ShareableInfo info, ShareableInfo newInfo) {
		if (!info.versionable.sameItemId(newInfo.versionable)) {
			return true;
		}
		if (!info.component.sameItemId(newInfo.component)) {
			return true;
		}
		if (info.stream != newInfo.stream) {
			return true;
		}
		return false;
	}

}
