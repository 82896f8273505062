/*
 * Describes one unresolved entry identified by a string id. It gathers the versionable handles,
 * local changes, conflict items and patches involved, plus its parent folder and a display name.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.filesystem.client.ILocalChange;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Collection;

public interface IUnresolvedItem {
	public String getId();
	public Collection<IVersionableHandle> getHandles();
	public Collection<ILocalChange> getLocalChanges();
	public Collection<IConflictItem> getConflictItems();
	/**
	 * A raw Collection, unlike the typed getters above, so element types are unchecked.
	 */
	public Collection getPatches();
	public IUnresolvedFolder getFolder();
	public String getResourceName();
}
