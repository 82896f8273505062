/*
 * Deletes a connection in the same way ComponentEditPolicy deletes a shape: DeleteSupport decides
 * whether the semantic element is destroyed as well, and the semantic command is built around the
 * view-deleting command.
 */
package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;

/**
 * Deletes its host connection: the edge only, or the edge and its semantic element.
 */
public class ConnectionEditPolicy extends org.eclipse.gef.editpolicies.ConnectionEditPolicy {

	@Override
	protected Command getDeleteCommand(GroupRequest request) {
		if (shouldDeleteSemantic()) {
			return createDeleteSemanticCommand(request);
		}
		return createDeleteViewCommand(request);
	}

	protected boolean shouldDeleteSemantic() {
		return DeleteSupport.shouldDeleteSemantic(getHost());
	}

	protected Command createDeleteViewCommand(GroupRequest deleteRequest) {
		return DeleteSupport.createDeleteViewCommand(getHost());
	}

	protected Command createDeleteSemanticCommand(GroupRequest deleteRequest) {
		// The view-deleting command is built first and given to DeleteSupport, so destroying the
		// element also removes the edge.
		return DeleteSupport.createDeleteSemanticCommand(getHost(), deleteRequest, createDeleteViewCommand(deleteRequest));
	}
}
