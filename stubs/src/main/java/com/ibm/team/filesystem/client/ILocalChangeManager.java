/*
 * Stand-in for the file-system client library's ILocalChangeManager: tracks the local (not yet checked-in)
 * changes of sandboxes; refreshChanges recomputes them for a shareable.
 */
package com.ibm.team.filesystem.client;

import org.eclipse.core.runtime.IProgressMonitor;

public interface ILocalChangeManager {

	/** How far a refresh looks: the given resource only, or its whole subtree, recomputing known changes too. */
	enum RefreshType {
		NON_RECURSIVE, TRAVERSE_ALL, TRAVERSE_ALL_WITH_RECOMPUTE_OF_KNOWN
	}

	void refreshChanges(IShareable shareable, RefreshType type, IProgressMonitor monitor) throws FileSystemException;
}
