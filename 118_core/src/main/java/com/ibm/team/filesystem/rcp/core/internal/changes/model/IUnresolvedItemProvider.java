/*
 * Strategy for listing unresolved item info for a workspace connection and component pair;
 * implementations decide how the collection is built.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes.model;

import com.ibm.team.scm.client.IWorkspaceConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.Collection;

public interface IUnresolvedItemProvider {
	public Collection<UnresolvedItemInfo> unresolvedItems(IWorkspaceConnection connection, IComponentHandle component);
}
