/*
 * Groups unresolved items that share one parent folder path. UnresolvedSource.createFolders fills
 * the items list directly through the package-visible field. Callers get only a read-only view of
 * it. A refresh swaps in a new items list and path, so the same folder object stays in use across
 * refreshes.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedFolder;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedItem;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.IUnresolvedSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class UnresolvedFolder implements IUnresolvedFolder {

	volatile String path;
	volatile Collection<IUnresolvedItem> items;
	final UnresolvedSource source;
	
	/**
	 * Used by UnresolvedSource when an item yields no path from its local changes, conflicts or
	 * patches.
	 */
	static final String UNKNOWN_PATH = "<unknown path>"; 

	public UnresolvedFolder(UnresolvedSource source, String path) {
		this.source = source;
		this.path = path;
		this.items = new ArrayList<IUnresolvedItem>();

	}
	
	public Collection<IUnresolvedItem> getItems() {
		return Collections.unmodifiableCollection(this.items);
	}

	public String getPath() {
		return path;
	}
	
	public IUnresolvedSource getUnresolvedSource() {
		return source;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

}
