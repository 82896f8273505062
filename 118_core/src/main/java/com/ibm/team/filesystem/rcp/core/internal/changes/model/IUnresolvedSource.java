/*
 * Root of the unresolved tree: it links to its component context and returns the top-level
 * folders.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import java.util.Collection;

public interface IUnresolvedSource {

	/**
	 * Its value is its name in camel case, in the same pattern as the component context keys.
	 */
	final static String REFRESHED_UNRESOLVED_COMPLETED = "refreshedUnresolvedCompleted";
	public IComponentSyncContext getModel();
	public Collection<IUnresolvedFolder> getFolders();
}
