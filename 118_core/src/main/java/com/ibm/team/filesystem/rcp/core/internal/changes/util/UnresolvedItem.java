/*
 * Holds one unresolved resource: the local changes, conflict items and patches that
 * UnresolvedSource matched to the same path or item id. Its id and resource name come from those
 * lists through UnresolvedSource, taking local changes first, then conflicts, then patches. The
 * lists are package-visible and volatile, so a refresh can swap whole new lists into an item that
 * already exists.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.UnresolvedItemInfo;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UnresolvedItem implements IUnresolvedItem {

	volatile IUnresolvedFolder folder;
	volatile List<ILocalChange> localChanges;
	volatile List<UnresolvedItemInfo> patches;
	volatile List<IConflictItem> conflictItems;

	public UnresolvedItem() {
		localChanges = new ArrayList<ILocalChange>();
		patches = new ArrayList<UnresolvedItemInfo>();
		conflictItems = new ArrayList<IConflictItem>();
	}

	public Collection<IConflictItem> getConflictItems() {
		return Collections.unmodifiableCollection(conflictItems);
	}

	public String getId() {
		return UnresolvedSource.getPath(this, true);
	}

	public IUnresolvedFolder getFolder() {
		return folder;
	}

	public Collection<IVersionableHandle> getHandles() {
		final List<IVersionableHandle> result = new ArrayList<IVersionableHandle>();
		// Only the target of the first local change counts; with no local changes there is no
		// local handle.
		final IVersionableHandle localHandle = localChanges.size() > 0 ? localChanges.get(0).getTarget() : null;
		if (localHandle != null) {
			result.add(localHandle);
		}

		for (final IConflictItem conflictItem : conflictItems) {
			final ILogicalChange logicalChange = conflictItem.getLogicalChange();
			final IVersionableHandle conflictedHandle = logicalChange.item();
			// A handle is added only if its item id is new, so a local target with id X plus two
			// conflicts on X gives one handle.
			if (!ModelUtil.containsSameItemId(result, conflictedHandle)) {
				result.add(conflictedHandle);
			}
		}
		return result;
	}

	public Collection<ILocalChange> getLocalChanges() {
		return Collections.unmodifiableCollection(localChanges);
	}

	public Collection getPatches() {
		// Builds a new list holding each patch info's item field, not the info objects themselves.
		List result = new ArrayList();
		for (UnresolvedItemInfo itemInfo : patches) {
			result.add(itemInfo.item);
		}
		return result;
	}

	public String getResourceName() {
		return UnresolvedSource.getResourceName(this);
	}

}
