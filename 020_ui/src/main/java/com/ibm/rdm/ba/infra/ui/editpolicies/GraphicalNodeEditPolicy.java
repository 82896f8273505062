package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.CreateConnectionRequest;
import org.eclipse.gef.requests.ReconnectRequest;

/**
 * Creates and reconnects the connections of its host; by default nothing can be connected, and
 * subclasses say which connections are allowed.
 */
public class GraphicalNodeEditPolicy extends org.eclipse.gef.editpolicies.GraphicalNodeEditPolicy {

	/**
	 * Whether a connection may start at the host.
	 */
	protected boolean canStartConnection(CreateConnectionRequest request) {
		// Returns false, so no connection may start here unless a subclass overrides it.
		return false;
	}

	/**
	 * Whether the connection of the request may end at the host.
	 */
	protected boolean canCompleteConnection(CreateConnectionRequest request) {
		return false;
	}

	/**
	 * The four command getters all return null, so GEF allows no creation or reconnection.
	 * Subclasses override them to allow it.
	 */
	@Override
	protected Command getConnectionCreateCommand(CreateConnectionRequest request) {
		return null;
	}

	@Override
	protected Command getConnectionCompleteCommand(CreateConnectionRequest request) {
		return null;
	}

	@Override
	protected Command getReconnectSourceCommand(ReconnectRequest request) {
		return null;
	}

	@Override
	protected Command getReconnectTargetCommand(ReconnectRequest request) {
		return null;
	}

	@Override
	public boolean understandsRequest(Request request) {
		// Keeps GEF's own set of connection request types.
		return super.understandsRequest(request);
	}
}
