package com.ibm.rdm.ba.infra.ui.editpolicies;

import com.ibm.rdm.ba.infra.ui.commands.DeleteCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.requests.DestroyElementRequest;

import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.UnexecutableCommand;
import org.eclipse.gef.requests.GroupRequest;
import org.eclipse.gmf.runtime.notation.View;

/**
 * The deletion of a diagram element: its view only, or its view and its semantic element.
 */
final class DeleteSupport {

	private DeleteSupport() {
	}

	/**
	 * Whether deleting the view also destroys its semantic element: true when the view has an
	 * element of its own (not that of its container view, and not an annotation).
	 */
	static boolean shouldDeleteSemantic(EditPart host) {
		// Models that are not notation views never take their semantic element with them.
		View view = host.getModel() instanceof View ? (View) host.getModel() : null;
		if (view == null) {
			return false;
		}
		EObject element = view.getElement();
		// No element, or an annotation as the element, means the view is notation only; deleting
		// it leaves the semantic model as it is.
		if (element == null || element instanceof EAnnotation) {
			return false;
		}
		// A view sharing its container view's element is part of that container, such as a
		// compartment or a label. Destroying the element there would also remove the container's
		// element.
		EObject container = view.eContainer();
		return !(container instanceof View && ((View) container).getElement() == element);
	}

	/**
	 * Null for hosts that are not IGraphicalEditPart; otherwise a command deleting the host's
	 * notation view.
	 */
	static Command createDeleteViewCommand(EditPart host) {
		if (!(host instanceof IGraphicalEditPart)) {
			return null;
		}
		IGraphicalEditPart part = (IGraphicalEditPart) host;
		return new ICommandProxy(new DeleteCommand(part.getEditingDomain(), part.getNotationView()));
	}

	/**
	 * Deletes the view, then asks the host for the command destroying its semantic element.
	 */
	static Command createDeleteSemanticCommand(EditPart host, GroupRequest deleteRequest, Command deleteView) {
		if (!(host instanceof IGraphicalEditPart)) {
			return null;
		}
		IGraphicalEditPart part = (IGraphicalEditPart) host;
		DestroyElementRequest destroy = new DestroyElementRequest(part.getEditingDomain(), part.resolveSemanticElement());
		// Carries the delete request's extended data over, so the destroy request sees the same
		// options.
		destroy.getExtendedData().putAll(deleteRequest.getExtendedData());
		Command semantic = host.getCommand(destroy);
		// If the host has no destroy command, the whole delete is refused; the view is not deleted
		// on its own.
		if (semantic == null) {
			return UnexecutableCommand.INSTANCE;
		}
		return deleteView == null ? semantic : deleteView.chain(semantic);
	}
}
