/*
 * Represents a display folder for local changes, identified by its relative path and the
 * LocalChangeSource that built it. contains accepts only direct children. add uses contains to
 * create at most one folder per parent path while LocalChangeSource.update collects changes.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.util;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalChangeSource;
import com.ibm.team.filesystem.rcp.core.internal.changes.model.ILocalFolder;

import java.util.Iterator;
import java.util.List;

public class LocalFolderNode implements ILocalFolder {

	final IRelativeLocation path;
	final LocalChangeSource localchangeSource;

	public LocalFolderNode(IRelativeLocation path, LocalChangeSource localChangeSource) {
		this.path = path;
		this.localchangeSource = localChangeSource;
	}
	
	public ILocalChangeSource getLocalChangeSource() {
		return localchangeSource;
	}

	public String getPath() {
		// A null path gives an empty string.
		if (path == null) {
			return ""; //$NON-NLS-1$
		}
		return path.toString();
	}

	public boolean contains(ILocalChange change) {
		IRelativeLocation otherPath = change.getPath();
		// Direct children only: the change must be exactly one segment deeper and start with this
		// path. For example, "a/b" holds "a/b/c.txt" but not "a/b/c/d.txt".
		if (otherPath.segmentCount() != path.segmentCount() + 1)
			return false;
		return path.isPrefixOf(otherPath);
	}
	
	boolean contains(IRelativeLocation otherPath) {
		if (otherPath.segmentCount() != path.segmentCount() + 1)
			return false;
		return path.isPrefixOf(otherPath);
	}	

	static void add(List folders, ILocalChange change, LocalChangeSource localChangeSource) {
		// Look to see if there's a parent for the change
		IRelativeLocation path = change.getPath();
		// If an existing folder already directly contains the path, its parent is listed and
		// nothing is added.
		for (Iterator iter = folders.iterator(); iter.hasNext();) {
			LocalFolderNode folder = (LocalFolderNode) iter.next();
			if (folder.contains(path))
				return;
		}
		// Otherwise a new folder for the change's parent is appended.
		LocalFolderNode folder = new LocalFolderNode(path.getParent(), localChangeSource);
		folders.add(folder);
	}

}
