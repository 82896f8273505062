package com.ibm.rdm.ba.infra.ui.editpolicies;

import com.ibm.rdm.ba.infra.ui.commands.DestroyElementCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.requests.AbstractEditCommandRequest;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;

/**
 * Answers the requests to change the semantic model (destroy, move, reorient) made to its host.
 * By default it destroys the host's semantic element; subclasses answer the other requests.
 */
public class SemanticEditPolicy extends AbstractEditPolicy {

	@Override
	public boolean understandsRequest(Request request) {
		// Every AbstractEditCommandRequest is understood, so the host is their target even when
		// getSemanticCommand returns null.
		return request instanceof AbstractEditCommandRequest;
	}

	@Override
	public Command getCommand(Request request) {
		if (!understandsRequest(request)) {
			return null;
		}
		return getSemanticCommand(request);
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		return understandsRequest(request) ? getHost() : null;
	}

	/**
	 * The command for the semantic request.
	 */
	protected Command getSemanticCommand(Request request) {
		// The request is completed first, so a destroy request made without an element destroys
		// the host's own element.
		Request completed = completeRequest(request);
		if (completed instanceof DestroyElementRequest) {
			return new ICommandProxy(new DestroyElementCommand((DestroyElementRequest) completed));
		}
		// Requests other than destroy get no command here; subclasses answer them.
		return null;
	}

	/**
	 * Fills in what the request leaves to the host: the element to destroy is the host's semantic
	 * element.
	 */
	protected Request completeRequest(Request request) {
		// An element already set is kept. Only IGraphicalEditPart hosts can fill one in, and the
		// request object itself is changed.
		if (request instanceof DestroyElementRequest && ((DestroyElementRequest) request).getElementToDestroy() == null
				&& getHost() instanceof IGraphicalEditPart) {
			EObject element = ((IGraphicalEditPart) getHost()).resolveSemanticElement();
			((DestroyElementRequest) request).setElementToDestroy(element);
		}
		return request;
	}
}
