/*
 * Adds to the folder path a link back to the owning unresolved source and the items grouped under
 * the folder.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import java.util.Collection;

public interface IUnresolvedFolder extends ISyncFolder {
	public IUnresolvedSource getUnresolvedSource();
	public Collection<IUnresolvedItem> getItems();
}
