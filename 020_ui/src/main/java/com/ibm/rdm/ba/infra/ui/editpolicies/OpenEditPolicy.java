/*
 * Answers only open requests, returning the host as their target and the subclass's open command;
 * any other request gets null for both.
 */
package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * Answers the request to open its host (a double click).
 */
public abstract class OpenEditPolicy extends AbstractEditPolicy {

	@Override
	public boolean understandsRequest(Request request) {
		return RequestConstants.REQ_OPEN.equals(request.getType());
	}

	@Override
	public Command getCommand(Request request) {
		// The request is passed on unchanged, so getOpenCommand sees only open requests.
		return understandsRequest(request) ? getOpenCommand(request) : null;
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		return understandsRequest(request) ? getHost() : null;
	}

	/**
	 * The command opening the host.
	 */
	protected abstract Command getOpenCommand(Request request);
}
