/*
 * Holds a default connection for a workspace plus per-component overrides keyed by component item
 * id. Lookups return the override when there is one and fall back to the default otherwise.
 * resetCollaboration replaces the default and drops every override.
 */
package com.ibm.team.filesystem.rcp.core.internal.changes;

import com.ibm.team.filesystem.client.internal.utils.ConnectionFacade;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.client.IConnection;
import com.ibm.team.scm.common.IComponentHandle;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;

class WorkspaceCollaboration {
	private ConnectionFacade collaboration;
	
	private final Map<UUID, ConnectionFacade> componentCollaborations = new HashMap<UUID, ConnectionFacade>();

	public WorkspaceCollaboration(ConnectionFacade desc) {
		Assert.isNotNull(desc);
		collaboration = desc;
	}
	
	public ConnectionFacade getCollaboration() {
		return collaboration;
	}

	public void setComponentCollaboration(IComponentHandle component,
			ConnectionFacade descriptor) {
		// A null descriptor, or one equal to the default, removes the entry, so the map keeps only
		// real overrides.
		if (descriptor != null && !descriptor.equals(collaboration)) {
			componentCollaborations.put(component.getItemId(), descriptor);
		} else {
			componentCollaborations.remove(component.getItemId());
		}
	}
	
	/**
	 * @return the outgoing older collaboration or null
	 */
	public IConnection resetCollaboration(
			IConnection newCollaboration, IProgressMonitor monitor) {
		IConnection old;
		try {
			// A failure to resolve the old connection gives null instead of an exception.
			old = collaboration == null ? null : collaboration.getConnection(monitor);
		} catch (TeamRepositoryException e) {
			old = null;
		}
		// Overrides are cleared even when newCollaboration is null; the default then stays null
		// and lookups return null for every component.
		componentCollaborations.clear();
		collaboration = null;
		if (newCollaboration != null) {
			collaboration = new ConnectionFacade(newCollaboration);
		}
		return old;
	}


	public ConnectionFacade getCollaboration(IComponentHandle component) throws TeamRepositoryException {
		final ConnectionFacade collaboration = componentCollaborations.get(component.getItemId());
		return collaboration != null ? collaboration : this.collaboration;
	}
	
	public void setComponentCollaboration(IComponentHandle component,
			IConnection connection) {
		// The connection is always wrapped, so it goes through the same equality check against the
		// default.
		setComponentCollaboration(component, new ConnectionFacade(connection));
	}
}
