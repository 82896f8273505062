package com.ibm.rdm.ba.infra.ui.editpolicies;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Deletes its host: the view only, or the view and its semantic element when the view has one of
 * its own.
 */
public class ComponentEditPolicy extends org.eclipse.gef.editpolicies.ComponentEditPolicy {

	@Override
	protected Command createDeleteCommand(GroupRequest deleteRequest) {
		// Whether the semantic element dies with the view is decided by DeleteSupport for the
		// host.
		if (shouldDeleteSemantic()) {
			return createDeleteSemanticCommand(deleteRequest);
		}
		return createDeleteViewCommand(deleteRequest);
	}

	/**
	 * The view of the host.
	 */
	protected View getView() {
		Object model = getHost().getModel();
		// Null when the host's model is not a view.
		return model instanceof View ? (View) model : null;
	}

	/**
	 * Whether deleting the host destroys its semantic element too.
	 */
	protected boolean shouldDeleteSemantic() {
		return DeleteSupport.shouldDeleteSemantic(getHost());
	}

	/**
	 * The command deleting the host's view.
	 */
	protected Command createDeleteViewCommand(GroupRequest deleteRequest) {
		return DeleteSupport.createDeleteViewCommand(getHost());
	}

	/**
	 * The command deleting the host's view and destroying its semantic element.
	 */
	protected Command createDeleteSemanticCommand(GroupRequest deleteRequest) {
		// The view delete command is built first and handed along, so the semantic delete also
		// carries the view's removal.
		return DeleteSupport.createDeleteSemanticCommand(getHost(), deleteRequest, createDeleteViewCommand(deleteRequest));
	}
}
