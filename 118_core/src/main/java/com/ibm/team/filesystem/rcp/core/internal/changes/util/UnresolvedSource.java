/*
 * Builds the unresolved-work model for one component sync context. Local changes, outgoing
 * conflict items and patches from the registered item providers are merged into UnresolvedItem
 * objects. Those items are grouped by parent path into UnresolvedFolder objects and then merged
 * into the existing folders. update holds the source's lock across the whole rebuild, stores the
 * result in one assignment and queues a completion event. The getPath overloads supply both the
 * matching keys and the folder grouping keys, falling back to an unknown-path marker.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.common.ILogicalChange;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ComponentConflictUtil;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IComponentSyncContext;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IConflictItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItemProvider;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.UnresolvedItemInfo;
import com.ibm.team.repository.client.util.Event;
import com.ibm.team.repository.client.util.EventSource;
import com.ibm.team.repository.common.UUID;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class UnresolvedSource extends EventSource implements IUnresolvedSource {

	final ComponentSyncContext context;
	/**
	 * update replaces this collection as a whole and never changes it in place, so a view from
	 * getFolders keeps the collection it wrapped.
	 */
	volatile Collection<IUnresolvedFolder> folders;

	public UnresolvedSource(ComponentSyncContext context, EventSource parent) {
		super(parent);
		this.context = context;
		this.folders = new ArrayList<IUnresolvedFolder>();
	}

	public Collection<IUnresolvedFolder> getFolders() {
		return Collections.unmodifiableCollection(folders);
	}

	public IComponentSyncContext getModel() {
		return context;
	}

	public void update() {
		try {
			acquire();
			Collection<UnresolvedItem> newItems = createUnresolvedItems();
			Collection<UnresolvedFolder> newFolders = createFolders(newItems);
			// The merge runs on a copy so matching folder objects can be reused; the raw cast lets
			// this copy go to update(Collection<UnresolvedFolder>, ...).
			Collection<IUnresolvedFolder> folders = new ArrayList(this.folders);
			update((Collection) folders, newFolders);
			this.folders = folders;
			queueEvent(new Event(this, "refreshedUnresolvedCompleted")); //$NON-NLS-1$
		} finally {
			release();
		}
	}

	public Collection<UnresolvedItem> createUnresolvedItems() {
		// Items are indexed two ways: by full path, and by item UUID, so a conflict on the same
		// item can join its local change even when the path strings differ.
		List<ILocalChange> localChanges = context.getLocalChangeSource().getLocalChanges();

		HashMap<String, UnresolvedItem> unresolvedItems = new HashMap<String, UnresolvedItem>();
		HashMap<UUID, UnresolvedItem> unresolvedItemsPerUUID = new HashMap<UUID, UnresolvedItem>();

		for (ILocalChange localChange : localChanges) {
			// Local changes with equal full paths share one item; only the first change for a path
			// records its target UUID.
			String key = getPath(localChange, true);
			UnresolvedItem value = unresolvedItems.get(key);
			if (value == null) {
				value = new UnresolvedItem();
				unresolvedItems.put(key, value);
				unresolvedItemsPerUUID.put(localChange.getTarget().getItemId(), value);
			}
			value.localChanges.add(localChange);
		}

		Collection<IConflictItem> conflicts = context.getOutgoingActivitySource().getConflictItems();
		for (IConflictItem conflictItem : conflicts) {
			UUID key = conflictItem.getItem().getItemId();
			String path = getPath(conflictItem, true);
			// The UUID match is tried first and the path second; a conflict gets a new item only
			// when neither finds one.
			UnresolvedItem value = unresolvedItemsPerUUID.get(key);
			if (value == null) {
				value = unresolvedItems.get(path);
			}
			if (value == null) {
				value = new UnresolvedItem();
				unresolvedItems.put(path, value);
				unresolvedItemsPerUUID.put(key, value);
			}
			value.conflictItems.add(conflictItem);
		}
		
		ComponentSyncModel componentSyncModel = (ComponentSyncModel) context.getComponentSyncModel();
		// Once the model is disposed, an empty list is returned and the local changes and
		// conflicts gathered so far are dropped.
		if (componentSyncModel.isDisposed())
			return Collections.EMPTY_LIST;
		
		Collection<IUnresolvedItemProvider> providers = componentSyncModel.getEventManager().getItemProviders();
		for (IUnresolvedItemProvider provider : providers) {
			// Provider patches match only by full path and are never added to the UUID index.
			Collection<UnresolvedItemInfo> items = provider.unresolvedItems(context.getOutgoingTeamPlace(), context.getComponent());
			for (UnresolvedItemInfo itemInfo : items) {
				String key = getPath(itemInfo, true);
				UnresolvedItem value = unresolvedItems.get(key);
				if (value == null) {
					value = new UnresolvedItem();
					unresolvedItems.put(key, value);
				}
				value.patches.add(itemInfo);
			}
		}
		return unresolvedItems.values();
	}

	public Collection<UnresolvedFolder> createFolders(Collection<UnresolvedItem> items) {
		// The key drops the name, so items in the same parent folder share one folder; each item's
		// folder back-reference is set here.
		HashMap<String, UnresolvedFolder> newFolders = new HashMap<String, UnresolvedFolder>();
		for (UnresolvedItem item : items) {
			String key = getPath(item, false);
			UnresolvedFolder value = newFolders.get(key);
			if (value == null) {
				value = new UnresolvedFolder(this, key);
				newFolders.put(key, value);
			}
			item.folder = value;
			value.items.add(item);
		}
		return newFolders.values();
	}

	/**
	 * Get the path from the local change, falling back to the conflict item and then the patch.
	 * @return the path, or the unknown path marker if none is available
	 */
	static String getPath(UnresolvedItem item, boolean includeName) {

		// Only the first element of the first non-empty list counts; a null path from it gives the
		// marker and does not fall through to the next list.
		Collection<ILocalChange> localChanges = item.getLocalChanges();
		if (!localChanges.isEmpty()) {
			ILocalChange localChange = localChanges.iterator().next();
			String path = getPath(localChange, includeName);
			return path != null ? path : UnresolvedFolder.UNKNOWN_PATH;
		}

		Collection<IConflictItem> conflictItems = item.getConflictItems();
		if (!conflictItems.isEmpty()) {
			IConflictItem conflictItem = conflictItems.iterator().next();
			String path = getPath(conflictItem, includeName);
			return path != null ? path : UnresolvedFolder.UNKNOWN_PATH;
		}

		Collection<UnresolvedItemInfo> itemInfos = item.patches;
		if (!itemInfos.isEmpty()) {
			UnresolvedItemInfo itemInfo = itemInfos.iterator().next();
			String path = getPath(itemInfo, includeName);
			return path != null ? path : UnresolvedFolder.UNKNOWN_PATH;
		}
		
		return UnresolvedFolder.UNKNOWN_PATH;
	}

	static String getPath(UnresolvedItemInfo itemInfo, boolean includeName) {
		// With folderPath "a/b" and name "c.txt" this gives "a/b/c.txt", or just "a/b" when
		// includeName is false.
		String result = itemInfo.folderPath;
		if (includeName) {
			result = result + '/' + itemInfo.name;
		}
		return result;
	}

	static String getPath(ILocalChange localChange, boolean includeName) {
		// Joins the segments with '/', dropping the last one when includeName is false. For [proj,
		// src, A.java] that is "proj/src/A.java", or "proj/src" without the name. A lone segment
		// with no name gives length 0 and yields "/", and no segments gives "".
		IRelativeLocation relativeLocation = localChange.getPath();
		String[] path = relativeLocation.segments();
		int length = path.length;
		if (!includeName) {
			length--;
		}
		StringBuffer result = new StringBuffer();

		if (length > 0) {
			for (int i = 0; i < length; i++) {
				result.append(path[i]);
				if (i < length - 1) {
					result.append('/');
				}
			}
		} else if (path.length > 0) {
			result.append('/');
		}
		return result.toString();
	}

	static String getPath(IConflictItem conflictItem, boolean includeName) {
		// A null conflict item or logical change gives null, which getPath(UnresolvedItem) turns
		// into the unknown-path marker.
		ILogicalChange logicalChange = conflictItem != null ? conflictItem.getLogicalChange() : null;
		return logicalChange != null ? getPath(logicalChange, includeName) : null;
	}

	static String getPath(ILogicalChange logicalChange, boolean includeName) {
		StringBuffer result = null;
		String[] path = logicalChange.getPathHint();
		result = new StringBuffer();
		// Uses the same join as for local changes, but an empty result becomes null. The root "/"
		// is written only when the single hint is not ILogicalChange.UNKNOWN_PATH; for example,
		// the hint [proj, x] gives "proj" without the name.
		int length = includeName ? path.length : path.length - 1;

		if (length != 0) {
			for (int i = 0; i < length; i++) {
				result.append(path[i]);
				if (i < length - 1) {
					result.append('/');
				}
			}
		} else if (path.length > 0 && !path[0].equals(ILogicalChange.UNKNOWN_PATH)) {
			result.append('/');
		}
		return result != null && result.length() > 0 ? result.toString() : null;
	}

	/**
	 * Follows the same priority as getPath: the local change's name, then the conflict's resource
	 * name, then the patch name, then a fixed placeholder.
	 */
	static String getResourceName(UnresolvedItem item) {

		Collection<ILocalChange> localChanges = item.localChanges;
		ILocalChange localChange = !localChanges.isEmpty() ? localChanges.iterator().next() : null;
		if (localChange != null) {
			return localChange.getPath().getName();
		}

		IConflictItem conflictItem = !item.getConflictItems().isEmpty() ? item.getConflictItems().iterator().next() : null;
		if (conflictItem != null) {
			return conflictItem.getResourceName(false);
		}

		Collection<UnresolvedItemInfo> patches = item.patches;
		UnresolvedItemInfo itemInfo = !patches.isEmpty() ? patches.iterator().next() : null;
		if (itemInfo != null) {
			return itemInfo.name;
		}

		return "<unknown name>";
	}

	public static void update(Collection<UnresolvedFolder> oldFolders, Collection<UnresolvedFolder> newFolders) {
		// Items match when their ids, their full paths, are equal; a matched existing item takes
		// the new lists, so the object itself stays the same.
		ComponentConflictUtil.UpdateItem updateItem = new ComponentConflictUtil.UpdateItem() {
			public boolean sameItem(Object object, Object other) {
				return ((IUnresolvedItem) object).getId().equals(((IUnresolvedItem) other).getId());
			}

			public void updateSameItem(Object object, Object other) {
				UnresolvedItem existing = (UnresolvedItem) object;
				UnresolvedItem updated = (UnresolvedItem) other;
				existing.conflictItems = updated.conflictItems;
				existing.localChanges = updated.localChanges;
				existing.patches = updated.patches;
			}
		};
		ComponentConflictUtil.UpdateItem updateFolder = new ComponentConflictUtil.UpdateItem() {
			public boolean sameItem(Object object, Object other) {
				// Folders match by path; for a matched folder the items are merged into a copy
				// that is then assigned, so views from earlier getItems calls keep the old list.
				return ((IUnresolvedFolder) object).getPath().equals(((IUnresolvedFolder) other).getPath());
			}

			public void updateSameItem(Object object, Object other) {
				UnresolvedFolder existingFolder = (UnresolvedFolder) object;
				UnresolvedFolder updatedFolder = (UnresolvedFolder) other;
				existingFolder.setPath(updatedFolder.getPath());
				Collection<IUnresolvedItem> items = new ArrayList(existingFolder.items);
				ComponentConflictUtil.update(items, updatedFolder.items, updateItem);
				existingFolder.items = items;
			}
		};
		ComponentConflictUtil.update(oldFolders, newFolders, updateFolder);
	}

}
