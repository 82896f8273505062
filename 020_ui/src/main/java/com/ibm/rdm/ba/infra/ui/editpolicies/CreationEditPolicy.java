package com.ibm.rdm.ba.infra.ui.editpolicies;

import com.ibm.rdm.ba.infra.ui.commands.AddViewCommand;
import com.ibm.rdm.ba.infra.ui.commands.CommandProxy;
import com.ibm.rdm.ba.infra.ui.commands.CompositeCommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommand;
import com.ibm.rdm.ba.infra.ui.commands.ICommandProxy;
import com.ibm.rdm.ba.infra.ui.commands.UnexecutableCommand;
import com.ibm.rdm.ba.infra.ui.editparts.IGraphicalEditPart;
import com.ibm.rdm.ba.infra.ui.l10n.DiagramUIMessages;
import com.ibm.rdm.ba.infra.ui.requests.MoveRequest;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RequestConstants;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editpolicies.AbstractEditPolicy;
import org.eclipse.gef.requests.ChangeBoundsRequest;
import org.eclipse.gmf.runtime.notation.View;

/**
 * Moves the views (and, where needed, the semantic elements) of the edit parts added to its host
 * into the host's view (and semantic element).
 */
public class CreationEditPolicy extends AbstractEditPolicy {

	@Override
	public boolean understandsRequest(Request request) {
		// Only add requests are handled, which lets getCommand cast to ChangeBoundsRequest.
		return RequestConstants.REQ_ADD.equals(request.getType());
	}

	@Override
	public Command getCommand(Request request) {
		if (understandsRequest(request)) {
			return getReparentCommand((ChangeBoundsRequest) request);
		}
		return null;
	}

	@Override
	public EditPart getTargetEditPart(Request request) {
		return understandsRequest(request) ? getHost() : null;
	}

	/**
	 * The command moving the added parts into the host: their semantic element when it belongs
	 * elsewhere, and their view.
	 */
	protected Command getReparentCommand(ChangeBoundsRequest request) {
		CompositeCommand cc = new CompositeCommand(DiagramUIMessages.AddCommand_Label);
		// When the host has no semantic element, only the views are moved.
		EObject context = ((IGraphicalEditPart) getHost()).resolveSemanticElement();
		for (Object o : request.getEditParts()) {
			EditPart ep = (EditPart) o;
			// Parts that are refused or are not IGraphicalEditPart are skipped without failing the
			// whole add.
			if (!canReparentEditPart(ep) || !(ep instanceof IGraphicalEditPart)) {
				continue;
			}
			IGraphicalEditPart gep = (IGraphicalEditPart) ep;
			EObject semantic = gep.resolveSemanticElement();
			if (semantic != null && context != null && shouldReparent(semantic, context)) {
				cc.compose(getReparentCommand(gep));
			} else {
				cc.compose(getReparentViewCommand(gep));
			}
		}
		// Null when no part could be moved. Otherwise the composite is reduced before being
		// wrapped.
		return cc.isEmpty() ? null : new ICommandProxy(cc.reduce());
	}

	/**
	 * Whether the part may be moved into the host.
	 */
	protected boolean canReparentEditPart(EditPart ep) {
		return true;
	}

	/**
	 * Whether the element must move into the new context: it is not the context, not already in it
	 * and does not contain it.
	 */
	protected boolean shouldReparent(EObject element, EObject newContext) {
		// An element already directly in the context stays put. An element that contains the
		// context is not moved, since that would put it inside itself.
		return element != null && newContext != null && element != newContext && element.eContainer() != newContext
				&& !EcoreUtil.isAncestor(element, newContext);
	}

	/**
	 * Moves the part's semantic element into the host's (through the host's semantic policy) and
	 * its view into the host's view.
	 */
	protected ICommand getReparentCommand(IGraphicalEditPart gep) {
		CompositeCommand cc = new CompositeCommand(DiagramUIMessages.AddCommand_Label);
		IGraphicalEditPart host = (IGraphicalEditPart) getHost();
		EObject element = gep.resolveSemanticElement();
		if (element != null) {
			// The host itself is asked to move the semantic element. If it gives no command, the
			// whole reparent is unexecutable, so the view is never moved without its element.
			Command move = getHost().getCommand(new MoveRequest(host.getEditingDomain(), host.resolveSemanticElement(), element));
			if (move == null) {
				return UnexecutableCommand.INSTANCE;
			}
			cc.compose(new CommandProxy(move));
		}
		// The view is moved after the semantic element.
		cc.compose(getReparentViewCommand(gep));
		return cc;
	}

	/**
	 * Moves the part's view into the host's view.
	 */
	protected ICommand getReparentViewCommand(IGraphicalEditPart gep) {
		IGraphicalEditPart host = (IGraphicalEditPart) getHost();
		View container = host.getNotationView();
		View view = gep.getNotationView();
		// The part's view is added to the host's view within the host's editing domain.
		return new AddViewCommand(host.getEditingDomain(), container, view);
	}
}
